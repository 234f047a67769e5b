package export;

/**
  contain information about an objects used for conversion in the application
*/
public class Convertor

{
  /**
    boll variable. If true the object is valid else it is not
  */
  private boolean valid;
  /**
    integer variable represent the type of the datetype.
  */
  private int datatypeId;
   /**
    integer variable represent the input datetype.
  */
  private int inputTypeId;
  /**
    integer variable represent the output datetype.
  */
  private int outputTypeId;
  /**
    array contain values of datetype names
  */
  private static String typeNames []= { "datetime", "time", "number", "float", "boolean", "numberarray", "floatarray","string"};
  
/**
  Creates a Convertor object.
*/
  public Convertor()
  {
    this.valid  = false ;   // valid flag, true if convertor valid
    this.inputTypeId  = -1;    // input data type index in the type array
    this.outputTypeId  = -1;   // output data type index in the type array
  }
  /**
    Converts dataVal according to the type string typeVal ("name_input_output").
    Returns the converted value and a notification.
  */
  public String[] getResult(String typeVal, String dataVal, String outputMessage)
  {
    // Reset on every call because the same Convertor may be reused; isValidTypeValue only ever
    // sets it to true.
    this.valid = false;
    String [] result = new String[2];
    result[0] = dataVal;// converted value
    result[1] = "";// notification

    // typeVal must look like "name_input_output", for example "datetime_2_2" gives datatypeId 0,
    // inputTypeId 2, outputTypeId 2.
    if(!this.isValidTypeValue(typeVal))
    {
      result[1] = "### Convertor:5: Wrong datatype:: incorrect datatype name '" + typeVal + "'" ;
      return result;
    }

    // datatypeId is the index into typeNames, so these branch numbers must follow the array order.
    if( datatypeId == 0)
    {
      if( DateTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        // A null fromYear makes the date class format the date instead of computing a year
        // difference.
        result = DateTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage, null);
        return result;
      }
    }
    else if( datatypeId == 1)
    {
     
      if( TimeTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = TimeTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    }
    else if( datatypeId == 2)
    {
      if( NumberTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = NumberTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    }
    else if( datatypeId == 3)
    {
      if( FloatTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = FloatTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    }
    else if( datatypeId == 4)
    {
      if( BooleanTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = BooleanTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    }
    else if( datatypeId == 5)
    {
      if( NumberArrayTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = NumberArrayTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    }
    else if( datatypeId == 6)
    {
      if( FloatArrayTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = FloatArrayTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    } 
    else if( datatypeId == 7)
    {
      if( StringTypeDefinitions.getName().equals(this.typeNames[datatypeId]) )
      {
        result = StringTypeDefinitions.convert(dataVal, this.inputTypeId, this.outputTypeId, outputMessage);
        return result;
      }
    }
    // When the name check fails, dataVal comes back unchanged with an empty notification.
    return result;
  }

  /**
    Returns true if the typeVal string is valid convertor typre string
  */  
  private boolean isValidTypeValue(String typeVal)
  {
    // typeVal must be non-null.
    int typeLength = typeVal.length();
    int typeNameEndIndex = typeVal.indexOf("_");
    int i;
    if( (typeNameEndIndex >= 0) && (typeNameEndIndex < typeLength) )
    {// check valid type name
      String typeName = typeVal.substring(0, typeNameEndIndex);

      // Searches backwards and leaves -1 when the name is not in typeNames.
      for( i = this.typeNames.length - 1; (i >= 0) && !typeName.equals(this.typeNames[i]); --i);

      this.datatypeId = i;
      
      if( this.datatypeId >= 0)
      {// check valid from-input type 
        int typeInputEndIndex = typeVal.indexOf("_", typeNameEndIndex + 1);
        if( (typeInputEndIndex >= 0) && (typeInputEndIndex < typeLength) )
        {// check valid to-output type 
          try
          {
          int typeOutputEndIndex = typeVal.indexOf("_", typeInputEndIndex + 1);
          // Exactly three '_'-separated parts are accepted; a fourth part leaves the value
          // invalid. The ids are not range-checked here; each definitions class checks its own.
          if( typeOutputEndIndex < 0)
          {
            this.inputTypeId = Integer.parseInt( typeVal.substring(typeNameEndIndex + 1, typeInputEndIndex) );
            try {
            // The output id runs to the end of the string.
            this.outputTypeId = Integer.parseInt( typeVal.substring(typeInputEndIndex + 1, typeLength) );
            this.valid = true;
            }
            catch (NumberFormatException e)
            {
              e.printStackTrace();
            }
          }
          }
          catch (NumberFormatException e)
          {
            e.printStackTrace();
          }
        }
      }
    }
    return this.valid;
  }
}
