/*
 * Holds one export unit's name, parent, table and attribute list; a non-empty listVal marks it as
 * a list and becomes its select statement. printStructureUnit prints these fields, reading each
 * attribute as an Attribute with name and col.
 */
package export;

import java.util.Vector;

public class Unit {
	public String name;
	public String selectStatement;
	public Vector attr;
	public boolean list;
    public String table;
    public String parent;
    
    
	Unit (String nameVal,String parent, String listVal, Vector attrVal, String tableVal) {
		this.selectStatement = "";
		name=nameVal;
		if (listVal.length()>0) {
			list=true;
			selectStatement=listVal;
		}
		else
			list=false;		
		attr=attrVal;
		table=tableVal;
		this.parent=parent;
	}
	
	public void printStructureUnit () {
		System.out.println ("Name "+name);
		System.out.println ("selectStatement "+selectStatement);
		System.out.println ("table "+table);
		System.out.println ("Attributes ");
		for (int i=0; i<attr.size(); i++) {
			Attribute atr=(Attribute)attr.elementAt(i);
			System.out.println (atr.name+" "+atr.col);
		}				
	}

}
