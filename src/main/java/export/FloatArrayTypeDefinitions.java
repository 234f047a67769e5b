package export;

/**
  contain information about an objects used for conversion in the application
*/
public class FloatArrayTypeDefinitions
{
  private static String typeName = "floatarray";
  private static String delimiter = ",";

  public static String getName()
  {
    return typeName;
  }


  protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage)
  {
    String [] result = new String[2];
    result[0] = value;// converted value
    result[1] = "";// notification

    // Elements are counted from 0, and each must be followed by ','. Example: "1.5,2,," gives
    // "1.5" for 0, "2" for 1, "0" for 2 and "" for 3.
    result[0] = getElement(value, toTypeId);

    // An element that is literally "0" cannot be told apart from an empty one here and also gets
    // the notification.
    if( result[0].equals("") || result[0].equals("0")  )
    {
      result[1] = "FloatArray Conversion Problem-1: Wrong element index: '" + value 
      + "'; Element ='" + toTypeId + "'; outputMessage = '" + outputMessage + "';" ;
    }
    return result;
  }

  /**
   * Returns element from value string by input index as string
   *
   */
  public static String getElement(String value, int index)
  {
    // value must be non-null.
    int beginIndex = 0;
    int endIndex = -1;
    // the search stops once no ',' is left, so an index past the last element gives ""
    for(int i = 0; i <= index && (i == 0 || endIndex >= 0); ++i )
    {
      beginIndex = endIndex + 1;
      endIndex = value.indexOf(delimiter, beginIndex);
    }
    if(beginIndex < endIndex)
    {// Converting
      return value.substring(beginIndex, endIndex);
    }
    else if(beginIndex == endIndex)
    {// Empty data
      return "0";
    }
    else
    {
      return "";
    }
  }

}
