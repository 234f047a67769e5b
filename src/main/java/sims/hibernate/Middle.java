package sims.hibernate;

/**
 * The middle level (a sample), taken from a Top.
 */
public final class Middle extends SimsData {

  private Top parent;

  public Top getParent() {
    return parent;
  }

  public void setParent(Top val) {
    parent = val;
  }

}
