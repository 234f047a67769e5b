/*
 * Project partner record adding a long name and an external-partner flag to the shared persistent
 * fields; isExternalPartner reads the Integer flag as true only when non-null and its low byte is
 * positive.
 */
package assays.hibernate;

public class AssayProjectPartner extends AssayPersistent {

  private Integer externalPartnerX;
  private String longName;

  public Integer getExternalPartnerX(){
    return externalPartnerX;
  }

  public boolean isExternalPartner() {
    return externalPartnerX != null && externalPartnerX.byteValue() > 0;
  }

  public void setExternalPartnerX(Integer val) {
    this.externalPartnerX = val;
  }
  public String getLongName() {
    return longName;
  }
  public void setLongName(String val) {
    this.longName = val;
  }
}
