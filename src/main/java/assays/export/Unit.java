/*
 * Holds one unit's name, parent name, attribute list and table, and whether it has a select
 * statement; a non-empty listVal sets list and becomes selectStatement, otherwise that stays "".
 * printStructureUnit prints the fields and each attribute's name and col, so every entry of attr
 * must be an Attribute.
 */
package assays.export;

import java.util.Vector;

public class Unit {    
    public String name; 
    public String parent; 
    public Vector attr;
    public boolean list;
    public String selectStatement="";
    public String table; 

    Unit(String nameVal, String parentVal, String listVal, Vector attrVal, String tableVal){
      name=nameVal;
      if(listVal.length()>0){
        list=true;
        selectStatement=listVal;
      }else{
        list=false;
      }
      
      attr=attrVal;
      table=tableVal;
      parent=parentVal;
    }

    public void printStructureUnit(){
	System.out.println("Name "+name);
	System.out.println("Parent "+parent);
	System.out.println("selectStatement "+selectStatement);
	System.out.println("table "+table);
	System.out.println("list? "+list);

	System.out.println("Attributes ");
	for(int i=0; i<attr.size(); i++){
		 Attribute element = (Attribute) attr.elementAt(i);
		 System.out.println(element.name+" "+element.col);
	   }
    }

}
