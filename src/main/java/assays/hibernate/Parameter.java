/*
 * Describes one parameter: its group, its type, a required flag, row numbers for the assay, stgr
 * and view layouts, and a display note. Column names from AbstractParameter can be returned with a
 * leading upper- or lower-case F. getFieldCount reads the base type and first attribute of the
 * parameter type to tell how many fields the parameter occupies.
 */
package assays.hibernate;

public final class Parameter extends AbstractParameter	
{//relations
 private ParameterGroup parameterGroup; 
 private ParameterType parameterType;
 //extentions
 private Integer  requiredX;
 /**
  * Row numbers start at 0, and requiredX starts at 0 in the constructor, so isRequired is false
  * until it is set.
  */
 private Integer  assayRowNumber = Integer.valueOf(0);
 private Integer  stgrRowNumber = Integer.valueOf(0);
 private Integer  viewRowNumber = Integer.valueOf(0);

 private String noteToDisplay;
			 
		
public Parameter() {requiredX = Integer.valueOf(0);} //default to '0' (false)

public String getNoteToDisplay() {return noteToDisplay;} 
public String getVisibleNoteToDisplay() {return noteToDisplay == null ? "" : noteToDisplay;} 

public void setNoteToDisplay(String val) {noteToDisplay = val;}

public ParameterGroup getParameterGroup() {return parameterGroup;}
public ParameterType getParameterType() {return parameterType;}
public Integer getAssayRowNumber() {return assayRowNumber;}
public Integer getStgrRowNumber() {return stgrRowNumber;}
/**
 * A null view row reads as 0, while the assay and stgr getters return null as stored.
 */
public Integer getViewRowNumber() {return viewRowNumber == null ? 0 : viewRowNumber.intValue();}
public Integer getRequiredX() {return requiredX;}
public boolean isRequired () {return requiredX != null && requiredX.byteValue() > 0;}      


/**
 * Names of four or more characters get their first character replaced, so "X123" becomes "F123";
 * shorter names and null pass through. The lower-case variants below work the same way with "f".
 */
public String getAssayColumnNameF()
   { String c = super.getAssayColumnName(); 
     return (c != null  && c.length() >= 4 ? "F"+c.substring(1) : c);
   }

public String getStgrColumnNameF()
   { String c = super.getStgrColumnName(); 
     return (c != null  && c.length() >= 4 ? "F"+c.substring(1) : c);
   }

public String getViewColumnNameF()
   { String c = super.getViewColumnName(); 
     return (c != null  && c.length() >= 4 ?  "F"+c.substring(1) : c);
   }

public String getAssayColumnNamef()
 { String c = super.getAssayColumnName(); 
   return (c != null  && c.length() >= 4 ? "f"+c.substring(1) : c);
  }
  
public String getStgrColumnNamef()
  { String c = super.getStgrColumnName(); 
    return (c != null  && c.length() >= 4 ?  "f"+c.substring(1) : c);
   }

public String getViewColumnNamef()
	{String c = super.getViewColumnName(); 
	 return (c != null  && c.length() >= 4 ? "f"+c.substring(1) : c);
    }


//number of fields the parameter occupies, depending on its type
public int getFieldCount()
{int result=1;  //default
 // The parameter type must be set, and its base type is unboxed to int, so it must be non-null
 // too.
 ParameterType paramType = getParameterType();
 int m, baseType = paramType.getBaseType();
  // Array types take their count from attribute 1, which is 0 when display1 is null. DATETIME
  // gives 3 fields for attribute 2 and 5 for attribute 3. TIME gives 2 for attribute 3 or 6 and 3
  // for attribute 7. Every other case stays at 1.
  if(baseType==AssayTypeName.FLOAT_ARRAY||baseType==AssayTypeName.NUMBER_ARRAY) result=paramType.getAttribute1(); 
  else if (baseType == AssayTypeName.DATETIME)
	{m = paramType.getAttribute1();
	  switch(m)  
	  {case 2:result=3; break;
	   case 3: result = 5;     
	  }	   
	} 
  else if(baseType==AssayTypeName.TIME)
  	{m = paramType.getAttribute1();
     switch(m)  
      {  case 3: result=2; break;
		 case 6: result=2; break;
         case 7: result=3;
      } 
    }	
 return result;
}

public void setParameterGroup(ParameterGroup group) {parameterGroup = group;}
public void setParameterType(ParameterType type) {parameterType = type;}
public void setRequiredX(Integer val){requiredX = val;}
public void setAssayRowNumber(Integer num) {assayRowNumber = num;}
public void setStgrRowNumber(Integer num) {stgrRowNumber = num;}
public void setViewRowNumber(Integer num) {viewRowNumber = num;}

} //Parameter
