package export;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
  contain information about an objects used for conversion in the application
*/
public class DateTypeDefinitions
{
  /**
    string variable represent the type of the datetype.
  */
  private static String typeName = "datetime";
  /**
    array contain values of date input formats
  */

  private static String [] dateInputFormat= {"", "yyyy,,,,", "yyyy,MM,dd,,", "yyyy,MM,dd,HH,mm", "yyyy-MM-dd HH:mm:ss.S", "HH,mm,,", "yyyy" };
   /**
    array contain values of date output formats
  */

  private static String [] dateOutputFormat= {"", "yyyy", "dd/MM/yyyy", "dd/MM/yyyy HH:mm", "dd/MM/yyyy HH:mm.S", "HH:mm"};

 /**
    Returns the name of the datetype.
  */
  public static String getName()
  {
    return typeName;
  }


  /**
   * Convert input data value to output format
   * 
   */

  protected static String[] convert(String dateValue, int fromTypeId, int toTypeId, String outputMessage, String fromYear)
  {
    String [] result = new String[2];
    result[0] = dateValue;// converted value
    result[1] = "";// notification
    
    // A null value or an id outside the tables returns the input unchanged with no notification.
    if((fromTypeId >= 0) && (toTypeId >= 0) && (fromTypeId < dateInputFormat.length) && (toTypeId < dateOutputFormat.length) && (dateValue != null))
    {
      try
      {
        SimpleDateFormat fromDateFormat, fromYearFormat;
        
        // Input formats use ',' as separator. Example: "2004,05,17,," with input 2 and output 2
        // gives "17/05/2004".
        fromDateFormat = new SimpleDateFormat(dateInputFormat[fromTypeId]);
        // A non-null fromYear switches the result from a formatted date to a number of years.
        fromYearFormat = (fromYear != null)? new SimpleDateFormat("yyyy"): null;
        
        try
        {
          SimpleDateFormat toDateFormat = new SimpleDateFormat(dateOutputFormat[toTypeId]);
          String parsedDateValue;
          
          // A parse failure here lands in the inner catch, so it gets the Problem-4 notification.
          parsedDateValue = toDateFormat.format( fromDateFormat.parse(dateValue) );
          
          if(parsedDateValue != null)
          {// Converting
            if(fromYear != null)
            {// diff in Year
              Calendar c = new GregorianCalendar();
              int toY, fromY;
              
              c.setTime(fromDateFormat.parse(dateValue));
              toY = c.get(Calendar.YEAR);
              c.setTime(fromYearFormat.parse(fromYear));
              fromY = c.get(Calendar.YEAR);
              // Result is fromYear minus the date's year, never below zero. Example: a 1990 date
              // with fromYear "2004" gives "14"; a date after fromYear gives "0".
              if( fromY >= toY)
              {
                result[0] = Integer.toString((fromY - toY));
              }
              else
              {
                result[0] = "0";
              }
            }
            else
            {
              result[0] = parsedDateValue;
            }
          }
          else
          {
            result[1] = "Date Conversion Problem-3: Wrong input data value:: '" + dateValue 
            + "';  fromType ='" + dateInputFormat[fromTypeId] + "'; toType = '" + dateOutputFormat[toTypeId]+ "'; fromYear = '" + fromYear + "'; outputMessage = '" + outputMessage + "';" ;
          }
        }
        catch (Exception e)
        {      
          result[1] = "Date Conversion Problem-4: Wrong output data value:: '" + dateValue 
          + "';  fromType ='" + dateInputFormat[fromTypeId] + "'; toType = '" + dateOutputFormat[toTypeId]+ "'; fromYear = '" + fromYear + "'; outputMessage = '" + outputMessage + "';" ;
        }
      }
      catch (Exception e)
      {
        result[1] = "Date Conversion Problem-5: Wrong input data value:: '" + dateValue 
        + "';  fromType ='" + dateInputFormat[fromTypeId] + "'; toType = '" + dateOutputFormat[toTypeId]+ "'; fromYear = '" + fromYear + "'; outputMessage = '" + outputMessage + "';" ;
      }
      
    }

    return result;
  }

}
