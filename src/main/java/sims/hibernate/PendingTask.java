package sims.hibernate;

/**
 * A file waiting to be moved for a Top, Middle or Bottom (cp.DBProcessing -sims). taskType 0 or
 * less moves fromFile to toFile; a positive taskType N extracts the Nth entry of the zip file
 * fromFile, which must be named attribute1, to toFile. Only one of top, middle and bottom is set.
 */
public final class PendingTask {

  private Long id;
  private String batchId;
  private String fromFile;
  private String toFile;
  private Integer taskType;
  private String attribute1;
  private Top top;
  private Middle middle;
  private Bottom bottom;

  public Long getId() {
    return id;
  }

  public String getBatchId() {
    return batchId;
  }

  public String getFromFile() {
    return fromFile;
  }

  public String getToFile() {
    return toFile;
  }

  public Integer getTaskType() {
    return taskType;
  }

  public String getAttribute1() {
    return attribute1;
  }

  public Top getTop() {
    return top;
  }

  public Middle getMiddle() {
    return middle;
  }

  public Bottom getBottom() {
    return bottom;
  }

  public void setId(Long val) {
    id = val;
  }

  public void setBatchId(String val) {
    batchId = val;
  }

  public void setFromFile(String val) {
    fromFile = val;
  }

  public void setToFile(String val) {
    toFile = val;
  }

  public void setTaskType(Integer val) {
    taskType = val;
  }

  public void setAttribute1(String val) {
    attribute1 = val;
  }

  public void setTop(Top val) {
    top = val;
  }

  public void setMiddle(Middle val) {
    middle = val;
  }

  public void setBottom(Bottom val) {
    bottom = val;
  }

}
