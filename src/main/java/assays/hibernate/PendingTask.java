package assays.hibernate;

/**
 * A file still to be moved (taskType 0 or less) or unzipped (taskType above 0, attribute1 is the
 * entry name) by cp.DBProcessing -aims into toFile; it points at the view, group or assay whose
 * pending count the move lowers.
 */
public final class PendingTask extends AssayPersistent {
  private Long taskType;
  private String fromFile;
  private String toFile;
  private String attribute1;
  private String batchId;
  private StudyView studyView;
  private StudyGroup studyGroup;
  private Assay assay;

  public Long getTaskType() {
    return taskType;
  }
  public String getFromFile() {
    return fromFile;
  }
  public String getToFile() {
    return toFile;
  }
  public String getAttribute1() {
    return attribute1;
  }
  public String getBatchId() {
    return batchId;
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

  public void setTaskType(Long val) {
    taskType = val;
  }
  public void setFromFile(String val) {
    fromFile = val;
  }
  public void setToFile(String val) {
    toFile = val;
  }
  public void setAttribute1(String val) {
    attribute1 = val;
  }
  public void setBatchId(String val) {
    batchId = val;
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
}
