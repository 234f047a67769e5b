/*
 * Persistent record pairing one StudyView with one StudyGroup, exposing both ends through plain
 * getters and setters.
 */
package assays.hibernate;

public final class ViewStudyMembership extends AssayPersistent {
  private StudyView theView;
  private StudyGroup theGroup;

  public StudyView getTheView() {
    return theView;
  }
  public StudyGroup getTheGroup() {
    return theGroup;
  }

  public void setTheView(StudyView val) {
    theView = val;
  }
  public void setTheGroup(StudyGroup val) {
    theGroup = val;
  }
}
