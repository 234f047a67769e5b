package assays.hibernate;

/**
 * A technology: identifier prefix, FTP subdirectory of the protocol and data directories,
 * transfer type and three flags (public, identifier generation, view levels shown).
 */
public final class Technology extends AssayPersistent {

  private String idPrefix;
  private String ftpDirectory;
  private TransferType transferType;
  private Integer publicX;
  private Integer useIdGenerationX;
  private Integer showViewLevelsX;

  public String getIdPrefix() {
    return idPrefix;
  }

  public String getFtpDirectory() {
    return ftpDirectory;
  }

  /**
   * Null becomes "" for display and for the directory names built from it.
   */
  public String getVisibleFtpDirectory() {
    if (ftpDirectory != null) {
      return ftpDirectory;
    }
    else {
      return "";
    }
  }

  public TransferType getTransferType() {
    return transferType;
  }

  public Integer getPublicX() {
    return publicX;
  }

  public Integer getUseIdGenerationX() {
    return useIdGenerationX;
  }

  public Integer getShowViewLevelsX() {
    return showViewLevelsX;
  }

  /**
   * The flags read like the other X flags: only a positive low byte counts.
   */
  public boolean isPublic() {
    return publicX != null && publicX.byteValue() > 0;
  }

  public boolean useIdGeneration() {
    return useIdGenerationX != null && useIdGenerationX.byteValue() > 0;
  }

  public boolean showViewLevels() {
    return showViewLevelsX != null && showViewLevelsX.byteValue() > 0;
  }

  public void setIdPrefix(String val) {
    this.idPrefix = val;
  }

  public void setFtpDirectory(String val) {
    this.ftpDirectory = val;
  }

  public void setTransferType(TransferType val) {
    this.transferType = val;
  }

  public void setPublicX(Integer val) {
    this.publicX = val;
  }

  public void setUseIdGenerationX(Integer val) {
    this.useIdGenerationX = val;
  }

  public void setShowViewLevelsX(Integer val) {
    this.showViewLevelsX = val;
  }

}
