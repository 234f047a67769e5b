/*
 * Stored parameter type holding a base type, two display attributes, an optional vocabulary and a
 * popup name. getAttribute1 and getAttribute2 turn a null display value into 0, while getDisplay1
 * and getDisplay2 return the raw value. Parameter.getFieldCount reads the base type and attribute
 * 1.
 */
package assays.hibernate;

/**
 * references to vocabulary
 */

public final class ParameterType extends TechnologyPersistent
{private Integer baseType;
 private Integer display1; //to display based upon baseType
 private Integer display2; //may be null
 private Vocabulary vocabulary;
 private String popupName;
 

        
public int getAttribute1(){return display1 == null ? 0 : display1.intValue();}
public int getAttribute2(){return display2 == null ? 0 : display2.intValue();}
public Integer getBaseType(){return baseType;}
public Integer getDisplay1(){return display1;}
public Integer getDisplay2(){return display2;}
public String getPopupName () {return popupName;}
public Vocabulary getVocabulary(){return vocabulary;}

public void setBaseType(Integer type){baseType = type;}
public void setDisplay1(Integer displ1){display1 = displ1;}
public void setDisplay2(Integer displ2) {display2 = displ2;}
public void setPopupName(String val) {popupName = val;}
public void setVocabulary(Vocabulary val) {vocabulary = val;}

}
