package assays.hibernate;

import assays.com.Util;

/**
 * Top level object; owned by a user and a user group. viewIdentif is the number of the top level
 * kind (MetadataManager.getTopNamePrefix). The custom columns F001..F063 are found by reflection
 * ("set" + Util.getFieldNameL(n)) and mapped as the properties f001..f063; their values are kept
 * in fValues, indexed by the column number (index 0 is not used).
 */
public final class StudyView extends TechnologyData {
  private AssayUser owner;
  private UserGroup ownerGroup;
  private Long viewIdentif;

  public AssayUser getOwner() {
    return owner;
  }

  public UserGroup getOwnerGroup() {
    return ownerGroup;
  }

  public Long getViewIdentif() {
    return viewIdentif;
  }

  public void setOwner(AssayUser val) {
    owner = val;
  }

  public void setOwnerGroup(UserGroup val) {
    ownerGroup = val;
  }

  public void setViewIdentif(Long val) {
    viewIdentif = val;
  }

  public String getVisibleIdentifString() {
    return Util.getHTMLString(getIdentifString());
  }

  /**
   * Name prefix of the top level kind (e.g. "VA-"), then user prefix, technology prefix and
   * running number joined by '-', e.g. "VA-ABC-XY-12".
   */
  public static String makeIdentifString(String namePrefix, String userPrefix, String technPrefix,
                                         int max) {
    return namePrefix + userPrefix + "-" + technPrefix + "-" + max;
  }

  @Override
  public String[] getValueArray(byte indexArray[], int viewSize) {
    return getValueArray(indexArray, viewSize, 0, null);
  }

}
