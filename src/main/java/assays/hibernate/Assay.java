package assays.hibernate;

/**
 * Bottom level object; belongs to one study group. The custom columns F001..F063 are found by
 * reflection ("set" + Util.getFieldNameL(n)) and mapped as the properties f001..f063; their
 * values are kept in fValues, indexed by the column number (index 0 is not used).
 */
public final class Assay extends TechnologyData {
  private StudyGroup studyGroup;

  public StudyGroup getStudyGroup() {
    return studyGroup;
  }

  public void setStudyGroup(StudyGroup val) {
    studyGroup = val;
  }

  /**
   * The identifier of an assay is the identifier of its group, a '-' and the running number,
   * e.g. "ABC-XY-12-3".
   */
  public static String makeIdentifString(String groupIdentif, int max) {
    return groupIdentif + "-" + max;
  }

  @Override
  public String[] getValueArray(byte indexArray[], int viewSize) {
    return getValueArray(indexArray, viewSize, 2, studyGroup);
  }

}
