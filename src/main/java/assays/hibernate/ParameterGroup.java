/*
 * Stored parameter group with a short name and positions for the assay, stgr and view layouts,
 * each starting at 0; a null view position reads as 0, while the other two getters return null as
 * stored.
 */
package assays.hibernate;

public final class ParameterGroup extends AssayPersistent
{//extentions
 private String  shortName;
 
 private Integer  assayPosition = Integer.valueOf(0);
 private Integer  stgrPosition = Integer.valueOf(0);
 private Integer  viewPosition = Integer.valueOf(0);
		
public  String getShortName() {return shortName;}
public  Integer getAssayPosition() {return assayPosition;}
public  Integer getStgrPosition() {return stgrPosition;}
public  Integer getViewPosition() {return viewPosition == null ? 0 : viewPosition.intValue();}

public  void setShortName(String val) {shortName = val;}
public void setAssayPosition(Integer val) {assayPosition = val;}
public  void setStgrPosition(Integer val)  {stgrPosition = val;}
public void setViewPosition(Integer val) {viewPosition = val;}
}
