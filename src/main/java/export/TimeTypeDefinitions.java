/*
 * Converts a time string from one pattern to another, both picked by index from two aligned
 * pattern tables, and reports how it went. The result is a two-element array: the converted or
 * unchanged value first, then an empty string on success or a "Time Conversion Problem" text that
 * names the value, both patterns and the caller's outputMessage.
 */
package export;

import java.text.SimpleDateFormat;

public class TimeTypeDefinitions {

	private static String typeName="time";		// Name of type
	
	// Matrix of java date/time formats
	private static String[] timeInputFormat = {"", ",,ss,", ",mm,,", ",mm,ss,", "HH,,,", "", "HH,mm,,", "HH,mm,ss,"};
	/**
	 * Output patterns share their indexes with timeInputFormat; index 7 reads "HH,mm,ss," and
	 * writes "HH:mm:ss".
	 */
	private static String[] timeOutputFormat = {"", "ss", "mm", "mm:ss", "HH", "", "HH:mm", "HH:mm:ss"};
	
	
	// Method return current type name 
	public static String getName() { return typeName; }   	
	
	// Method for data and data format conversion    
	protected static String[] convert(String dateValue, int fromTypeId, int toTypeId, String outputMessage) {		

		String [] result = new String[2];
		result[0] = dateValue;
		result[1] = "";
		
		SimpleDateFormat fromDateFormat;
		
		
    	// Out-of-range ids or a null value skip the conversion: the input comes back unchanged
    	// with an empty message.
    	if ( fromTypeId >= 0 && toTypeId >= 0 && fromTypeId < timeInputFormat.length && toTypeId < timeOutputFormat.length && dateValue != null) {			
 			try {
				// SimpleDateFormat treats the commas in these patterns as literal characters; a
				// pattern it rejects throws here and ends as Problem-3.
				fromDateFormat =new SimpleDateFormat (timeInputFormat[fromTypeId]);
				try {
	   			    // Example: from 7 to 6, "13,45,20," is parsed with "HH,mm,ss," and formatted
	   			    // as "13:45". A ParseException is reported as Problem-2.
	   			    String parsedDateValue= new SimpleDateFormat(timeOutputFormat[toTypeId]).format(fromDateFormat.parse(dateValue));
	      		    if (parsedDateValue != null)		   			    
		    		    result[0] = parsedDateValue;
	      		    else
		                result[1] = "Time Conversion Problem-1: Wrong input data value:: '" + dateValue + "';  " +
	                                "fromType ='"+timeInputFormat[fromTypeId]+"'; toType = '"+ timeOutputFormat[toTypeId]+  
	                                "'; outputMessage = '" + outputMessage+ "';" ;     			
				}
			    catch (Exception e) {
			    	result[1] = "Time Conversion Problem-2: Wrong input data value:: '" + dateValue + "';  " +
                                "fromType ='"+timeInputFormat[fromTypeId]+"'; toType = '"+ timeOutputFormat[toTypeId]+  
                                "'; outputMessage = '" + outputMessage+ "';" ;     			
			    }		
		    }
		    catch (Exception e) {
		    	result[1] = "Time Conversion Problem-3: Wrong input data value:: '" + dateValue + "';  " +
                           "fromType ='"+timeInputFormat[fromTypeId]+"'; toType = '"+ timeOutputFormat[toTypeId]+  
                            "'; outputMessage = '" + outputMessage+ "';" ;     			
		    }		
		}  		            
    		

    
		return result;
		
	}  
	
}
