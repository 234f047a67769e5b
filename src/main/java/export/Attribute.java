package export;

import assays.export.ReflectionMethod;
import convertors.FN;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
	Objects of class Attribute represents DB, constants and functions elements
*/
public class Attribute
{
  /**
    reflection access to the convertor functions of convertors.FN
  */
  private static ReflectionMethod rfConvertor = new ReflectionMethod("convertors.FN");

  /**
    name of the Attribute element
  */
  public String name;  
  /**
    value for the constants element (type "const")<br />
    value for the function element (type "func"), "N/A" until converted <br />
    value for the db element (type "db")
  */
  public String val;  
  /**
    name of database column (type "db")
  */
  public String col;
  /**
    format to the convert the value (type "db") <br />
    name of the function (type "func")
  */
  public String format;
  /**
    type of the attribute <br />
    "db" <br />
    "const" <br />
    "func"
  */
  public String type;

  /**
   * log
   */
  private Logger log;

  /**
    attibutes which hold up array of the direct parameter values for one function 
  */
  public Vector<String> param = new Vector<String>();    
  
  /**
    Creates new Attribute object with parametres
		@param nameVal - name attribute field (db field alias or function alias)
		@param colVal - db field name, or function name for non-db attributes
		@param formatVal - attribute format, or ';'-separated function parameters for non-db attributes
		@param typeVal - attribute type (db - db field attribute, func - function attribute)
		@param logger - log 
  */
  Attribute(String nameVal, String colVal,  String formatVal, String typeVal, Logger logger)
  {
    // Type "db" keeps colVal as the column and formatVal as the convertor type string. Any other
    // type stores colVal as the FN method name in format and splits formatVal on ';' into param.
    if(typeVal.equals("db"))
    {
      this.type = "db";
      this.name = nameVal;
      this.col = colVal;
      this.format = formatVal;
      this.log = logger;
    }
    else
    {
      this.type = typeVal;
      this.name = nameVal;
      this.format = colVal;
      this.log = logger;
      this.val   = "N/A";
  
      String p = formatVal;
  
      int j, i = 0;        
      j = p.indexOf(";");
  
      // Example: "a;b;c" gives param ["a","b","c"]. Each pass cuts the leading segment off p and
      // searches again from position 0.
      while(j > 0)    
      {
        param.addElement(p.substring(i, j));
        i = j + 1;
        p = p.substring(i);
        i = 0;
        j = p.indexOf(";");
      }
          // The text after the last ';' is always added, so a formatVal with no ';' gives exactly
          // one parameter and param is never empty.
          param.addElement(p);
    }
  }
  
  
  /**
   * Creates new Attrubite oject with constant attributes (name and value)
   * @param nameVal - name attribute field (constant alias)
   * @param valVal - attribute value (const value)
   * @param logger - log 
   */
  Attribute(String nameVal, String valVal, Logger logger)
  {
   // Const attributes set only name and val; col and format stay null.
   this.type = "const";
   this.name = nameVal;
   this.val = valVal;
   this.log = logger;
  }

  /**
   * Set value for DB attribute
   */
  public void setVal(String valVal)
  {
    // A null DB value is stored as "", so getVal skips conversion and returns an empty string.
    if(valVal == null) this.val = "";
    else this.val = valVal;
  }

  /**
   * Set value for Direct parameter
   */
  public void setParamVal(Vector<String> paramVal)
  {
    // Values replace param entries by position, so paramVal must not be longer than param or
    // Vector.set throws. Entries past paramVal's size keep their earlier values.
    int b;
    for ( b = 0; b < paramVal.size(); b++)
      this.param.set(b, paramVal.get(b));
  }

  
  /**
   * Converter for DB element value 
   * return converted value with reserved characters replaced
   */
  public String getVal()
  {
    String[] result = new String[2];
    result[0] = "";    // converted value
    result[1] = "";    // notification
    // Conversion runs only when both val and format are non-empty (a constant has no format).
    // Otherwise the stored val is returned, escaped. The converted value replaces val.
    if((this.val.length() > 0) && (this.format != null) && ((this.format.length() > 0)) )
    {
      // For "func" the FN method named by format gets the stored param values as one String[]; val
      // itself is not passed.
      if(this.type.equals("func"))
      { 
        try
        {
        FN fn = new FN();
        ArrayList<Class<String[]>> types = new ArrayList<Class<String[]>>(); 
        types.add(String[].class);
        ArrayList<String[]> args = new ArrayList<String[]>();
        String[] p = new String[this.param.size()];
        for (int b = 0; b < this.param.size(); b++) 
          p[b] = this.param.get(b).toString();
        // The String[] is wrapped in a one-element list so that invoke receives it as the single
        // argument. Passing p directly as the Object[] would spread its elements into separate
        // arguments.
        args.add(p);
        // Looks up the FN method whose signature is (String[]).
        Class[] argTypes = types.toArray(new Class[1]); 
        Object[] argValues = args.toArray();
        
        result = (String[]) rfConvertor.getMethod(this.format, argTypes).invoke(fn, argValues);

        this.val = result[0];
        // Notifications one character long or shorter are not logged.
        if(result[1].length() > 1) this.log.warn( result[1]);
        }
        catch (Exception e)
        {
          // On failure val keeps its previous value and the error is both printed and logged.
          System.out.println("ERROR:" + e.getMessage());          
          this.log.error(e.getMessage()); 
        }
      }
      else
      {
        // format is a "name_input_output" type string. col goes in as the message text that the
        // definitions classes embed in their notifications.
        Convertor c=new Convertor();
        result = c.getResult(this.format, this.val, this.col);
        this.val = result[0];
        if(result[1].length() > 1) this.log.warn( result[1]);
      }
    }

    return ReplaceReservedCharacters(this.val);
  }
    

  /**
   * Converter for FUNCTION element value 
   * return value 
   */
  public String getFuncVal(Vector paramVal)
  {
    // Unlike getVal, this uses the given parameters instead of param, passes null entries as null
    // and leaves val unchanged. On failure it returns the escaped empty string.
    String[] result = new String[2];
    result[0] = "";    // converted value
    result[1] = "";    // notification

    try
    {
    FN fn = new FN();
    ArrayList<Class<String[]>> types = new ArrayList<Class<String[]>>(); 
    types.add(String[].class);
    ArrayList<String[]> args = new ArrayList<String[]>();
    String[] p = new String[paramVal.size()];
    for (int b = 0; b < paramVal.size(); b++) 
      p[b] = paramVal.get(b) != null ? paramVal.get(b).toString() : null;
    args.add(p);
    Class[] argTypes = types.toArray(new Class[1]); 
    Object[] argValues = args.toArray();
    
    result = (String[]) rfConvertor.getMethod(this.format, argTypes).invoke(fn, argValues);
    if(result[1].length() > 1) this.log.warn( result[1]);
    }
    catch (Exception e)
    {
      this.log.error(e.getMessage()); 
    }

    return ReplaceReservedCharacters(result[0]);
  }    

      
  /**
   * Converter for FUNCTION element value and return value as ARRAY
   * return value (Vector)
   */
  public Vector<String> getFuncValArray(String formatVal, Vector paramVal)
  {
    // The function is named by formatVal, not by format, and must return a Vector. On failure the
    // result is an empty Vector.
    Vector<String> result = new Vector<String>();
    Vector<String> result2 = new Vector<String>();
    String[] p = new String[paramVal.size()];

	   try
 	    {
 	      FN fn = new FN();
	      ArrayList<Class<String[]>> types = new ArrayList<Class<String[]>>();     
	      types.add(String[].class);
	      ArrayList<String[]> args = new ArrayList<String[]>();
	     
	      for (int b = 0; b < paramVal.size(); b++) 
          p[b] = paramVal.get(b) != null ? paramVal.get(b).toString() : null;
	      args.add(p);
	     
	      Class[] argTypes = types.toArray(new Class[1]); 
	      Object[] argValues = args.toArray();

	      result2 = (Vector) rfConvertor.getMethod(formatVal, argTypes).invoke(fn, argValues);
	    }
		    catch (Exception e)
	    {
  		    e.printStackTrace();
	    }
	    // Every element is escaped separately before it is returned.
	    for (int b = 0; b < result2.size(); b++) 
      result.add(ReplaceReservedCharacters(result2.get(b)));
	   
	   return result;
   }	

  /**
   * Replace special character with it replacements
   */
  private static String ReplaceReservedCharacters(String val)
  {
    // replaceAll takes regular expressions, but these five characters and their replacements carry
    // no regex or replacement meaning, so they act literally. Example: a<b & 'c' becomes a&lt;b
    // &amp; &apos;c&apos;.
    String result= val;
    // '&' first so that the other entities are not escaped twice
    result = result.replaceAll("&","&amp;");
    result = result.replaceAll(">","&gt;");
    result = result.replaceAll("<","&lt;");
    result = result.replaceAll("\"","&quot;");
    result = result.replaceAll("'","&apos;");
    return result;
  }


}
