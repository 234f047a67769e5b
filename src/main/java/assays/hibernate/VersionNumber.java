/*
 * Holds a version number with its comment; getVisualComment returns the comment converted by
 * Util.getHTMLString, while getComment returns it unchanged.
 */
package assays.hibernate;

import assays.com.Util;

public class VersionNumber {

  private Long versionNumber;
  private String comment;

  public Long getVersionNumber() {
    return versionNumber;
  }
  public String getComment() {
    return comment;
  }
  public String getVisualComment() {
    return Util.getHTMLString(comment);
  }

  public void setVersionNumber(Long val) {
    versionNumber = val;
  }
  public void setComment(String val) {
    comment = val;
  }
}
