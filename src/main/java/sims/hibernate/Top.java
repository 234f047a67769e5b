package sims.hibernate;

import java.util.Date;

/**
 * The top level (a person); it has no parent.
 */
public final class Top extends SimsData {

  private Date age;

  public Date getAge() {
    return age;
  }

  public void setAge(Date val) {
    age = val;
  }

}
