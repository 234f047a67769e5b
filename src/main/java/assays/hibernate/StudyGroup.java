package assays.hibernate;

import assays.com.Util;

import java.util.List;

/**
 * Middle level object; owned by a user and a user group, holds its assays. The custom columns
 * F001..F063 are found by reflection ("set" + Util.getFieldNameL(n)) and mapped as the properties
 * f001..f063; their values are kept in fValues, indexed by the column number (index 0 is not used).
 */
public final class StudyGroup extends TechnologyData {
  private AssayUser owner;
  private UserGroup ownerGroup;
  private List assays;

  public AssayUser getOwner() {
    return owner;
  }

  public UserGroup getOwnerGroup() {
    return ownerGroup;
  }

  /**
   * The assays of the group (inverse of Assay.studyGroup), read from the database.
   */
  public List getAssays() {
    return assays;
  }

  public void setOwner(AssayUser val) {
    owner = val;
  }

  public void setOwnerGroup(UserGroup val) {
    ownerGroup = val;
  }

  public void setAssays(List val) {
    assays = val;
  }

  public String getVisibleIdentifString() {
    return Util.getHTMLString(getIdentifString());
  }

  /**
   * User prefix, technology prefix and running number joined by '-', e.g. "ABC-XY-12"; the
   * technology prefix follows the first '-' (see UserHttpSession.updateTechnologyIdentifiers).
   */
  public static String makeIdentifString(String userPrefix, String technPrefix, int max) {
    return userPrefix + "-" + technPrefix + "-" + max;
  }

  @Override
  public String[] getValueArray(byte indexArray[], int viewSize) {
    return getValueArray(indexArray, viewSize, 1, this);
  }

}
