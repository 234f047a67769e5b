package assays.hibernate;

/**
 * Holds at most one sims reference level at a time when set through setSimsReference. The
 * level-specific setters can leave several levels set.
 */
public abstract class TechnologyData extends TechnologyPersistent {


  private String simsCollectionName;
  private String simsRefId;
  private Long simsBottomRef;
  private Long simsMiddleRef;
  private Long simsTopRef;

  private String uuId;
  private String protocolFiles;
  private String dataFiles;
  private Integer pendingX;
  private Integer exportStatus;
  private Long identif;
  private String identifString;
  private String batchId;

  // export status codes 1000..2000 count as pending, as does a pending file flag
  public boolean isPendingStatus()
  {
    // A null status counts as 0, so only the pending flag can make the result true.
    int expStat = exportStatus == null ? 0 : exportStatus.intValue();
    // && binds tighter than ||, so a positive pending flag gives true whatever the status.
    if (expStat >= 1000 && expStat <= 2000  || isPending()) {
      return true;
    }
    return false;
  }

  public boolean isExported()
  {
    if (exportStatus != null && exportStatus.intValue() > 0) {
      return true;
    }
    return false;
  }

  public String getBatchId() {
    return batchId;
  }

  public void setBatchId(String val) {
    batchId = val;
  }

  public Long getIdentif() {
    return identif;
  }

  public String getIdentifString() {
  return identifString;
  }

  public void setIdentif(Long val) {
    identif = val;
  }

  public void setIdentifString(String val) {
    identifString = val;
  }

  public String getProtocolFiles() {
    return protocolFiles;
  }

  public String getDataFiles() {
    return dataFiles;
  }

  public void setProtocolFiles(String protfiles) {
    protocolFiles = protfiles;
  }

  public void setDataFiles(String datfiles) {
    dataFiles = datfiles;
  }

  public Integer getPendingX() {
    return pendingX;
 }

  public void setPendingX(Integer isp) {
   pendingX = isp;
  }

  public boolean isPending() {
    // byteValue keeps only the low 8 bits. For example, 256 reads as 0 (not pending) and 255 reads
    // as -1 (a file error).
    if (pendingX != null && pendingX.byteValue() > 0) {
      return true;
    }
    return false;
  }

  public boolean isFileError() {
  if (pendingX != null && pendingX.byteValue() < 0) {
    return true;
  }
  return false;
  }


  public Integer getExportStatus() {
    return exportStatus;
  }

  public void setExportStatus(Integer isp) {
    exportStatus = isp;
  }

  // a file list counts only if it is longer than 5 characters and starts with '\r'
  private boolean hasDataFiles() {
    if (dataFiles != null && dataFiles.length() > 5 && dataFiles.charAt(0) == '\r') {
      return true;
    }
    return false;
  }

  private boolean hasProtocolFiles() {
    if (protocolFiles != null && protocolFiles.length() > 5 && protocolFiles.charAt(0) == '\r') {
      return true;
    }
    return false;
  }

  public boolean hasFiles() {
    // Either list qualifying is enough. If neither does, including when both are null, this
    // returns false.
    if (!hasDataFiles() && !hasProtocolFiles()) {
      return false;
    }
    return true;
  }

  public String getSimsCollectionName() {
    return simsCollectionName;
  }

  public String getSimsRefId() {
    return simsRefId;
  }

  public String getUuId() {
    return uuId;
  }


  public Long getSimsBottomRef() {
    return simsBottomRef;
  }

  public Long getSimsMiddleRef() {
    return simsMiddleRef;
  }

  public Long getSimsTopRef() {
    return simsTopRef;
  }

  public String getSimsBottomReference() {
    // Gives the shared simsRefId only when this level is set, otherwise "". The result can still
    // be null if simsRefId was never set.
    return simsBottomRef != null ? simsRefId : "";
  }

  public String getSimsMiddleReference() {
    return simsMiddleRef != null ? simsRefId : "";
  }

  public String getSimsTopReference() {
    return simsTopRef != null ? simsRefId : "";
  }

  /**
   * Type 0 clears every sims field, including the collection name and ref id. Types 1 to 3 keep
   * the name and id and set only that level. Any other value changes nothing.
   */
  public void setSimsReference(Long id, int simsReferenceType) {
    //1 - top, 2-middle 3-bottom
    switch (simsReferenceType){
      case 0:
        simsCollectionName = null;
        simsRefId = null;
        simsBottomRef = null;
        simsMiddleRef = null;
        simsTopRef = null;
        break;
      case 1:
        simsBottomRef = null;
        simsMiddleRef = null;
        simsTopRef = id;
        break;
      case 2:
        simsBottomRef = null;
        simsMiddleRef = id;
        simsTopRef = null;
        break;
      case 3:
        simsBottomRef = id;
        simsMiddleRef = null;
        simsTopRef = null;
        break;
      default:
        break;

    }

  }


  /**
   * Bottom is tested first, so it wins if the individual setters left more than one level set.
   * This reverses setSimsReference for single-level states.
   */
  public int getSimsReferenceType() {
    int result = 0;
    if (simsBottomRef != null){
      result = 3;
    }
    else if (simsMiddleRef != null){
      result = 2;
    }
    else if (simsTopRef != null){
      result = 1;
    }
    return result;

   }


  public void setSimsCollectionName(String val) {
    simsCollectionName = val;
  }

  public void setSimsRefId(String val) {
    simsRefId = val;
  }

  public void setUuId(String id) {
    uuId = id;
  }

  /**
   * This does not clear the other levels, unlike setSimsReference.
   */
  public void setSimsBottomRef(Long id) {
    simsBottomRef = id;
  }

  public void setSimsMiddleRef(Long id) {
    simsMiddleRef = id;
  }

  public void setSimsTopRef(Long id) {
    simsTopRef = id;
  }

}
