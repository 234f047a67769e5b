package sims.hibernate;

/**
 * The common part of Top, Middle and Bottom. pendingX counts the files still waiting to be
 * moved for the object; a negative value marks a file error.
 */
public abstract class SimsData extends Persistent {

  private STechnology technology;
  private Identificy type;
  private Integer pendingX;

  public STechnology getTechnology() {
    return technology;
  }

  public Identificy getType() {
    return type;
  }

  public Integer getPendingX() {
    return pendingX;
  }

  public void setTechnology(STechnology val) {
    technology = val;
  }

  public void setType(Identificy val) {
    type = val;
  }

  public void setPendingX(Integer val) {
    pendingX = val;
  }

}
