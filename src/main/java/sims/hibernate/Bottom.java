package sims.hibernate;

/**
 * The bottom level (an aliquot), taken from a Middle.
 */
public final class Bottom extends SimsData {

  private Middle parent;

  public Middle getParent() {
    return parent;
  }

  public void setParent(Middle val) {
    parent = val;
  }

}
