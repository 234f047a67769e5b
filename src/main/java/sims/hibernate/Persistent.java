package sims.hibernate;

/**
 * Root of the sims objects: every one has an id and a visible name.
 */
public abstract class Persistent {

  private Long id;
  private String visibleName;

  public Long getId() {
    return id;
  }

  public String getVisibleName() {
    return visibleName;
  }

  public void setId(Long val) {
    id = val;
  }

  public void setVisibleName(String val) {
    visibleName = val;
  }

}
