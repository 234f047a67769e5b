/*
 * Holds one user's rights on one technology: a Technology reference, the AssayUser, and seven
 * Integer right values. Each field has a pass-through getter and setter with no logic, so the
 * meaning of the values rests entirely on their readers.
 */
package assays.hibernate;

/**
 * Rights of one user on one technology (or, with no technology, on every technology he has no
 * own row for); the values are read by UserHttpSession.initializeRights.
 */
public final class TechnologyAccess extends AssayPersistent {
  /**
   * No check here ties technology and user together, so this type does not stop a second row for
   * the same pair.
   */
  private Technology technology;
  private AssayUser user;
  /**
   * Every right is a boxed Integer, so an unset column arrives as null rather than 0. A reader
   * must test for null before unboxing, or a NullPointerException follows.
   */
  private Integer canCreateSGX;
  private Integer canCreateViewX;
  private Integer vocabularyAccess;
  private Integer configurationAccess;
  private Integer dataExportRights;
  private Integer dataFileExportRightsX;
  private Integer dataTransferRightsX;

  public Technology getTechnology() {
    return technology;
  }
  public AssayUser getUser() {
    return user;
  }
  public Integer getCanCreateSGX() {
    return canCreateSGX;
  }
  public Integer getCanCreateViewX() {
    return canCreateViewX;
  }
  public Integer getVocabularyAccess() {
    return vocabularyAccess;
  }
  public Integer getConfigurationAccess() {
    return configurationAccess;
  }
  public Integer getDataExportRights() {
    return dataExportRights;
  }
  public Integer getDataFileExportRightsX() {
    return dataFileExportRightsX;
  }
  public Integer getDataTransferRightsX() {
    return dataTransferRightsX;
  }

  public void setTechnology(Technology val) {
    technology = val;
  }
  public void setUser(AssayUser val) {
    user = val;
  }
  public void setCanCreateSGX(Integer val) {
    canCreateSGX = val;
  }
  public void setCanCreateViewX(Integer val) {
    canCreateViewX = val;
  }
  public void setVocabularyAccess(Integer val) {
    vocabularyAccess = val;
  }
  public void setConfigurationAccess(Integer val) {
    configurationAccess = val;
  }
  public void setDataExportRights(Integer val) {
    dataExportRights = val;
  }
  public void setDataFileExportRightsX(Integer val) {
    dataFileExportRightsX = val;
  }
  public void setDataTransferRightsX(Integer val) {
    dataTransferRightsX = val;
  }
}
