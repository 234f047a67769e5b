/*
 * Reformats a date string between fixed SimpleDateFormat patterns chosen by index: fromTypeId
 * picks the input pattern and toTypeId the output pattern. With a non-null fromYear it instead
 * returns how many calendar years lie between the value's year and fromYear. It returns the same
 * two-element value-and-message array as the other definitions classes. On any failure the value
 * comes back unchanged, together with a message.
 */
package assays.export;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class DateTypeDefinitions {
    private static String typeName = "datetime";
    /**
     * The comma patterns match comma-separated fields, so 2001,05,17,, with input 2 and output 2
     * gives 17/05/2001; index 6 exists only on the input side.
     */
    private static String[] dateInputFormat= {"", "yyyy,,,,", "yyyy,MM,dd,,", "yyyy,MM,dd,HH,mm","yyyy-MM-dd HH:mm:ss.S","HH,mm,,","yyyy"};
    private static String[] dateOutputFormat = {"", "yyyy","dd/MM/yyyy","dd/MM/yyyy HH:mm","dd/MM/yyyy HH:mm.S","HH:mm"};

    public static String getName() {
        return typeName;
    }

    protected static String[] convert(String dateValue, int fromTypeId, int toTypeId, String outputMessage, String fromYear)
    {
        String[] result = new String[2];
        result[0] = dateValue;
        result[1] = "";
        // An id outside either array's range, or a null value, returns the input with an empty
        // message.
        if(fromTypeId >= 0 && toTypeId >= 0 && fromTypeId < dateInputFormat.length && toTypeId < dateOutputFormat.length && dateValue != null)
        {       
            try { 
                SimpleDateFormat fromDateFormat = new SimpleDateFormat(dateInputFormat[fromTypeId]);
                SimpleDateFormat fromYearFormat = fromYear != null ? (new SimpleDateFormat("yyyy")): null;
                try {
                    String parsedDateValue = (new SimpleDateFormat(dateOutputFormat[toTypeId])).format(fromDateFormat.parse(dateValue));
                    if(parsedDateValue != null) {
                        if(fromYear != null) {
                            Calendar c = new GregorianCalendar();
                            c.setTime(fromDateFormat.parse(dateValue));
                            int toY = c.get(Calendar.YEAR);
                            c.setTime(fromYearFormat.parse(fromYear));
                            int fromY = c.get(Calendar.YEAR);
                            // The difference is clamped at zero: a value year of 1990 with
                            // fromYear 2020 gives 30, and with fromYear 1980 gives 0.
                            if(fromY >= toY)
                                result[0] = Integer.toString(fromY - toY);
                            else
                                result[0] = "0";
                        }
                        else
                            result[0] = parsedDateValue;
                    }
                    else
                        result[1] = "Date Conversion Problem-3: Wrong input data value:: '"+dateValue+"';  fromType ='"+dateInputFormat[fromTypeId]+"'; toType = '"+dateOutputFormat[toTypeId]+"'; fromYear = '"+fromYear+"'; outputMessage = '"+outputMessage+"';";
                }
                catch(Exception e) {
                    // A value that does not fit the input pattern, or a fromYear that cannot be
                    // parsed, lands here.
                    result[1] = "Date Conversion Problem-4: Wrong output data value:: '"+dateValue+"';  fromType ='"+dateInputFormat[fromTypeId]+"'; toType = '"+dateOutputFormat[toTypeId]+"'; fromYear = '"+fromYear+"'; outputMessage = '"+outputMessage+"';";
                }
            }
            catch(Exception e) {
                result[1] = "Date Conversion Problem-5: Wrong input data value:: '"+dateValue+"';  fromType ='"+dateInputFormat[fromTypeId]+"'; toType = '"+dateOutputFormat[toTypeId]+"'; fromYear = '"+fromYear+"'; outputMessage = '"+outputMessage+"';";
            }
        }
        return result;
    }
   
   
}
