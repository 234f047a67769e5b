/*
 * Converts a comma-separated time value to a colon-separated one with SimpleDateFormat, picking
 * input and output patterns by id from 0 to 7. It returns a pair: the converted or original value,
 * then an error message or "". Ids out of range or a null value return the input unchanged with an
 * empty message.
 */
package assays.export;

import java.text.SimpleDateFormat;

public class TimeTypeDefinitions{	 
	private static String typeName = "time";

	private static String[] timeInputFormat  = { // inputTypeId
	   "", // 0
	   ",,ss,", // 1
	   ",mm,,", // 2
	   ",mm,ss,", // 3
	   "HH,,,", // 4
	   "", // 5
	   "HH,mm,,", // 6
	   "HH,mm,ss,", // 7
	 };

	private static String[] timeOutputFormat  = { // outTypeId
	   "", // 0
	   "ss", // 1
	   "mm", // 2
	   "mm:ss", // 3
	   "HH", // 4
	   "", // 5
	   "HH:mm", // 6
	   "HH:mm:ss", // 7
	 };


	public static String getName(){
  	  return typeName;
	}

	protected static String[] convert(String dateValue, int fromTypeId,
			int toTypeId,String outputMessage){
		  String[] result = new String[2];
		  result[0]=dateValue;
		  result[1]="";
		  // Check input
		  if(fromTypeId>=0 && toTypeId>=0 && fromTypeId<timeInputFormat.length
			&& toTypeId<timeOutputFormat.length
			&& dateValue != null){
		    // Check input type
		    SimpleDateFormat fromDateFormat;
		    try {
		      fromDateFormat = new SimpleDateFormat(timeInputFormat[fromTypeId]);
		      try{
			// Convert
                    	SimpleDateFormat toDateFormat = new SimpleDateFormat(timeOutputFormat[toTypeId]);
    			// Example: fromTypeId 6 and toTypeId 7 turn "13,45,," into "13:45:00"; the
    			// trailing commas are literals the pattern requires. Parsing is lenient by
    			// default, so "0,90,," gives "01:30" for toTypeId 6. Input that does not match,
    			// such as "13:45", throws and gets the Problem-2 message.
    			String parsedDateValue = toDateFormat.format(fromDateFormat.parse(dateValue));
			    if(parsedDateValue != null){
			      result[0]=parsedDateValue;
			    }else{
			    result[1]="Time Conversion Problem-1: Wrong input data value:: '"+
				dateValue+"';  fromType ='"+timeInputFormat[fromTypeId]+
					"'; toType = '"+timeOutputFormat[toTypeId]+"'; outputMessage = '"+
					outputMessage+"';";
			  }
			}catch (Exception e){
			    result[1]="Time Conversion Problem-2: Wrong input data value:: '"+
			      dateValue+"';  fromType ='"+timeInputFormat[fromTypeId]+"'; toType = '"+
					timeOutputFormat[toTypeId]+"'; outputMessage = '"+outputMessage+"';";
			}
		    }catch (Exception e){
			    result[1]="Time Conversion Problem-3: Wrong input data value:: '"+
			    dateValue+"';  fromType ='"+timeInputFormat[fromTypeId]+
			    "'; toType = '"+timeOutputFormat[toTypeId]+"'; outputMessage = '"+outputMessage+"';";
		    }
		  }
		  return result;
	}
} /* end public class TimeTypeDefinitions */
