/*
 * Holds a group's default flag as an Integer, read as a boolean through isDefault.
 */
package assays.hibernate;

public final class UserGroup extends AssayPersistent {

  private Integer defaultX;

  public Integer getDefaultX() {
    return defaultX;
  }

  public boolean isDefault() {
    // Only the low byte counts: null, zero or negative means not default.
    if (defaultX != null && defaultX.byteValue() > 0) {
      return true;
    }
    return false;
  }

  public void setDefaultX(Integer val) {
    this.defaultX = val;
  }

}
