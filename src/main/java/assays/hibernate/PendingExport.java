/*
 * Keeps the columns of one export request as plain properties, each field with one getter and one
 * setter that pass the value through unchanged, with no checks or defaults. Every field therefore
 * starts as null until a setter or a database read fills it. The request points at its data twice:
 * once as entity references (studyView, studyGroup, assay) and once as the text names in viewName,
 * groupName and assayName. Nothing here keeps the two in step.
 */
package assays.hibernate;

/**
 * One row of table pending_exports, read and moved to processed_exports by solsalia.SolsaLia and
 * elnelor.ElneLor_Creator. A top-level row (isTopLevel 3 view, 2 group, 1 assay) has its own id
 * as exportId; its child rows (isTopLevel 0) carry the parent's id.
 */
public final class PendingExport extends AssayPersistent {
  /**
   * Numeric columns are boxed Longs, so a value that was never set is null rather than 0, and
   * unboxing it throws a NullPointerException.
   */
  private Long exportId;
  private Long exportType;
  private AssayUser exportedBy;
  private Long processingStatus;
  /**
   * Nothing here enforces which of the three references is filled, so a row may carry any
   * combination of them, including none.
   */
  private StudyView studyView;
  private StudyGroup studyGroup;
  private Assay assay;
  private String technologyName;
  private String viewName;
  private String groupName;
  private String assayName;
  private String dataFileDirectory;
  private String metadataDirectory;
  private String metadataFiles;
  private String supplementaryFileDirectory;
  /**
   * The value is a Long, so comparing it with a level number must go through longValue() or
   * equals. With == the boxed values are compared by identity, not by value.
   */
  private Long isTopLevel;
  private String mailForFeedback;
  private String transferName;
  private String fileExportXML;

  public Long getExportId() {
    return exportId;
  }
  public Long getExportType() {
    return exportType;
  }
  public AssayUser getExportedBy() {
    return exportedBy;
  }
  public Long getProcessingStatus() {
    return processingStatus;
  }
  public StudyView getStudyView() {
    return studyView;
  }
  public StudyGroup getStudyGroup() {
    return studyGroup;
  }
  public Assay getAssay() {
    return assay;
  }
  public String getTechnologyName() {
    return technologyName;
  }
  public String getViewName() {
    return viewName;
  }
  public String getGroupName() {
    return groupName;
  }
  public String getAssayName() {
    return assayName;
  }
  public String getDataFileDirectory() {
    return dataFileDirectory;
  }
  public String getMetadataDirectory() {
    return metadataDirectory;
  }
  public String getMetadataFiles() {
    return metadataFiles;
  }
  public String getSupplementaryFileDirectory() {
    return supplementaryFileDirectory;
  }
  public Long getIsTopLevel() {
    return isTopLevel;
  }
  public String getMailForFeedback() {
    return mailForFeedback;
  }
  public String getTransferName() {
    return transferName;
  }
  public String getFileExportXML() {
    return fileExportXML;
  }

  public void setExportId(Long val) {
    exportId = val;
  }
  public void setExportType(Long val) {
    exportType = val;
  }
  public void setExportedBy(AssayUser val) {
    exportedBy = val;
  }
  public void setProcessingStatus(Long val) {
    processingStatus = val;
  }
  public void setStudyView(StudyView val) {
    studyView = val;
  }
  public void setStudyGroup(StudyGroup val) {
    studyGroup = val;
  }
  public void setAssay(Assay val) {
    assay = val;
  }
  public void setTechnologyName(String val) {
    technologyName = val;
  }
  public void setViewName(String val) {
    viewName = val;
  }
  public void setGroupName(String val) {
    groupName = val;
  }
  public void setAssayName(String val) {
    assayName = val;
  }
  public void setDataFileDirectory(String val) {
    dataFileDirectory = val;
  }
  public void setMetadataDirectory(String val) {
    metadataDirectory = val;
  }
  public void setMetadataFiles(String val) {
    metadataFiles = val;
  }
  public void setSupplementaryFileDirectory(String val) {
    supplementaryFileDirectory = val;
  }
  public void setIsTopLevel(Long val) {
    isTopLevel = val;
  }
  public void setMailForFeedback(String val) {
    mailForFeedback = val;
  }
  public void setTransferName(String val) {
    transferName = val;
  }
  public void setFileExportXML(String val) {
    fileExportXML = val;
  }
}
