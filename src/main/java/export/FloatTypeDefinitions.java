/*
 * Converts a number string between two unit ids by multiplying it by the coefficient that
 * unitConvertDefinitions gives for the pair. Convertor calls it for the type name "float", and it
 * returns the converted value and a notification.
 */
package export;

/**
  contain information about an objects used for conversion in the application
*/
public class FloatTypeDefinitions
{
  private static String typeName = "float";

  public static String getName()
  {
    return typeName;
  }


  /**
   * A null value, or an id pair that fails isValidId, comes back unchanged with an empty
   * notification. Equal ids also return the value untouched, even when it is not a number.
   */
  protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage)
  {
    String [] result = new String[2];
    result[0] = value;// converted value
    result[1] = "";// notification
    Double inputValue;

    if((unitConvertDefinitions.isValidId(fromTypeId, toTypeId)) && (value != null))
    {
      try
      {
        if(fromTypeId == toTypeId)
        {// no conversion
        }
        else
        {
          // Only number text is accepted here; "abc" throws and ends in the Problem-2
          // notification.
          inputValue = Double.valueOf(value);

          if(inputValue != null)
          {// Converting
          if(unitConvertDefinitions.isValidId(fromTypeId, toTypeId))
          {
          
            // Example: "2.5" with a coefficient of 1000 gives Double.toString(2500.0) = "2500.0",
            // which formatDoubleString then shapes.
            result[0] = unitConvertDefinitions.formatDoubleString(Double.toString( inputValue.doubleValue() * unitConvertDefinitions.getCoef(fromTypeId, toTypeId)), -1);
          }
          else
          {
            result[1] = unitConvertDefinitions.getValidIdMessage(fromTypeId, toTypeId);
          }
          }
          else
          {
            result[1] = "Float Conversion Problem-1: Wrong input data value:: '" + value + "';  fromTypeId ='" + fromTypeId + "'; toTypeId = '" + toTypeId+ "'; outputMessage = '" + outputMessage + "';" ;
          }
        }
      }
      catch(Exception e)
      {
        result[1] = "Float Conversion Problem-2: Wrong input data value:: '" + value + "';  fromTypeId ='" + fromTypeId + "'; toTypeId = '" + toTypeId+ "'; outputMessage = '" + outputMessage + "';" ;
      }
    }
    return result;
  }
 
}
