/*
 * Persistent record of the rights one UserGroup grants to another: an access level and a
 * define-view flag, both stored as nullable Integers. The access level maps onto four ordered
 * labels by finding the highest threshold it reaches. That mapping drives both the text shown for
 * a record and which HTML option is preselected.
 */
package assays.hibernate;

public final class UserGroupRights extends AssayPersistent {
  private UserGroup grantedBy;
  private UserGroup grantedTo;
  private Integer   accessRights;
  private Integer   defineViewRights;

  public UserGroup getGrantedBy() {
    return grantedBy;
  }
  public UserGroup getGrantedTo() {
    return grantedTo;
  }
  public Integer getAccessRights() {
    return accessRights;
  }
  public Integer getDefineViewRights() {
    return defineViewRights;
  }
  /**
   * Treats a missing value as 0, unlike the getter above, which returns null.
   */
  public int getDefineViewRightsValue() {
    return defineViewRights == null ? 0 : defineViewRights.intValue();
  }

  public void setGrantedBy(UserGroup val) {
    grantedBy = val;
  }
  public void setGrantedTo(UserGroup val) {
    grantedTo = val;
  }
  public void setAccessRights(Integer val) {
    accessRights = val;
  }
  public void setDefineViewRights(Integer val) {
    defineViewRights = val;
  }

  private static final String accessVariants[] =
      { "non-accessible",
        "view only, data files non-accessible",
        "view only, data files accessible",
        "full access"
      };
  /**
   * Thresholds parallel to accessVariants and ascending; a rights value maps to the label of the
   * highest threshold not above it.
   */
  private static final int accessValues[] = {0, 1000, 2000, 3000};

  /**
   * Emits the same four options as getAccessRightSelection with none preselected, so it needs no
   * record and is static.
   */
  public static String getAccessRightSelectionNew() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < accessVariants.length; ++i) {
      sb.append("<option ");
      sb.append("value=\"").append(accessValues[i]).append("\">").
           append(accessVariants[i]);
    }
    return sb.toString();
  }

  public String getAccessRightSelection() {
    StringBuffer sb = new StringBuffer();
    int selectedIndex = 1;
    int rights = accessRights != null ? accessRights.intValue() : 0;
    // Example: rights 1500 passes 1000 but not 2000, so the loop stops at 2 and the decrement
    // selects index 1; null or 0 ends at index 0, and 5000 runs to 4 and ends at 3.
    while (selectedIndex < accessValues.length &&
           rights >= accessValues[selectedIndex]) {
      ++selectedIndex;
    }
    --selectedIndex;

    for (int i = 0; i < accessVariants.length; ++i) {
      sb.append("<option ");
      if(i == selectedIndex) {
        sb.append("selected ");
      }
      sb.append("value=\"").append(accessValues[i]).append("\">").
           append(accessVariants[i]);
    }
    return sb.toString();
  }

  public String getAccessRightText() {
    int index = 1;
    int rights = accessRights != null ? accessRights.intValue() : 0;
    while (index < accessValues.length &&
           rights >= accessValues[index]) {
      ++index;
    }
    return accessVariants[--index];
  }

  public String getDefineViewRightText() {
    int rights = defineViewRights != null ? defineViewRights.intValue() : 0;
    // Null and 0 read "no"; every other value reads "yes".
    return rights == 0 ? "no" : "yes";
  }

  public boolean canDefineView() {
    // True only when the value is set and positive.
    return defineViewRights != null && defineViewRights.intValue() > 0;
  }
}
