package export;

/**
  contain information about an objects used for conversion in the application
*/
public class BooleanTypeDefinitions
{
  private static String typeName = "boolean";

  /**
   * Entries come in false/true pairs, read at index toTypeId*2 + input. Pair 0 is empty, and valid
   * toTypeId is 0 to 5.
   */
  private static String [] booleanOutputFormat = { "", "", "0", "1", "false", "true", "FALSE", "TRUE", "f", "t", "F", "T" };

  public static String getName()
  {
    return typeName;
  }


  protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage)
  {
    String [] result = new String[2];
    result[0] = value;
    result[1] = "";
    Integer inputValue;

    // toTypeId must select one of the six pairs and the value must be non-null. Otherwise the
    // input is returned with a notification, which names the id itself.
    if( (toTypeId < 0) || (toTypeId >= booleanOutputFormat.length/2) || (value == null) )
    {
      result[1] = "Boolean Conversion Problem-3: Wrong input data value:: '" + value 
      + "';  fromTypeId ='" + fromTypeId + "'; toType = '" + toTypeId + "'; outputMessage = '" + outputMessage + "';" ;
      return result;
    }

    try
    {
      // Only "0" and "1" are converted; any other value comes back unchanged with no notification.
      // Example: toTypeId 3 and "1" read index 7, giving "TRUE".
      if( value.equals("0") || value.equals("1"))
      {
        inputValue = Integer.valueOf(value);

        if(inputValue != null)
        {// Converting
          result[0] = booleanOutputFormat [(toTypeId * 2) + inputValue.intValue()];
        }
        else
        {
          result[1] = "Boolean Conversion Problem-1: Wrong input data value:: '" + value 
          + "';  fromTypeId ='" + fromTypeId + "'; toType = '" + booleanOutputFormat[toTypeId]+ "'; outputMessage = '" + outputMessage + "';" ;
        }
      }
    }
    catch(Exception e)
    {
      result[1] = "Boolean Conversion Problem-2: Wrong input data value:: '" + value 
      + "';  fromTypeId ='" + fromTypeId + "'; toType = '" + booleanOutputFormat[toTypeId]+ "'; outputMessage = '" + outputMessage + "';" ;
    }
    
    return result;
  }

 
}
