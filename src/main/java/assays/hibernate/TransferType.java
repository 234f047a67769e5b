/*
 * Holds a transfer type's abbreviation, data directory and transfer-from level as plain
 * properties; TechnologyData shows its visible name next to the export status.
 */
package assays.hibernate;

public final class TransferType extends AssayPersistent {

  private String abbr;
  private String dataDirectory;
  private Integer transferFromLevel;

  public String getDataDirectory() {
    return dataDirectory;
  }

  public String getAbbr() {
    return abbr;
  }

  public Integer getTransferFromLevel() {
    return transferFromLevel;
  }

  /**
   * Returns an empty string in place of a null directory, so callers need no null check.
   */
  public String getVisibleDataDirectory() {
    if (dataDirectory != null) {
      return dataDirectory;
    }
    else {
      return "";
    }

  }

  public void setDataDirectory(String val) {
    this.dataDirectory = val;
  }

  public void setAbbr(String val) {
    this.abbr = val;
  }

  public void setTransferFromLevel(Integer val) {
    this.transferFromLevel = val;
  }

}
