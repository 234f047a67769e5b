package assays.hibernate;

/**
 * One instance puts a single user into a single user group.
 */
public final class UserGroupMembership extends AssayPersistent {
  private AssayUser theUser;
  private UserGroup belongsTo;

  public AssayUser getTheUser() {
    return theUser;
  }
  public UserGroup getBelongsTo() {
    return belongsTo;
  }

  public void setTheUser(AssayUser val) {
    theUser = val;
  }
  public void setBelongsTo(UserGroup val) {
    belongsTo = val;
  }
}
