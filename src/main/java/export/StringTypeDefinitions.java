/*
 * Reformats a string according to its input format id, returning the output in slot 0 and an error
 * text, or an empty string, in slot 1. Format 0 passes the value through, and only output format 0
 * exists. Ids outside the format tables leave the value untouched.
 */
package export;

public class StringTypeDefinitions {
	
	private static String typeName="string"; 	// Name of type	

	// Input and output string formats
	private static String[] stringInputFormat = {"", "tableIndex tableValue", " \rsuffix\rfilename\rtypid\r... "};
	private static String[] stringOutputFormat = {""};

	// Method return current name of type 
	public static String getName() { return typeName; }   
	
	// Method for data and data format conversion   
	protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage) {		

		String [] result = new String[2];
		result[0] = value;

		result[1] = "";
		// 1 = value after a double space
		// 2 = '\r'-separated entries of suffix, filename and type id

   	    if ( fromTypeId >= 0 && toTypeId >= 0 && fromTypeId < stringInputFormat.length && toTypeId < stringOutputFormat.length && value != null) 	{
    		
    		if (fromTypeId ==2) {	
    			try {
    				int pos=1;
    				int documentCount=0;
    				int firstIndex=0;
    				int lastIndex=0;
    				
    		        // If the value is shorter than five characters or does not start with '\r',
    		        // the result is cleared; if it then holds no complete record, the final trim
    		        // throws and the Problem-1 message is set.
    		        if (value == null || value.length() < 5 || value.charAt(0) != '\r' )
    		        	result[0] = "";
    		        // The first pass counts records, each needing three more '\r' after pos, for
    		        // suffix, filename and type id; a trailing partial record is not counted.
    		        while (pos < value.length()) {
    		        	firstIndex = value.indexOf('\r', pos);
    		    		if ( firstIndex < 0 ) break;
    	        		pos=firstIndex+1;
    		    		firstIndex = value.indexOf('\r', pos);
    		    		if ( firstIndex < 0 ) break;
    	        		pos=firstIndex+1;
    		    		firstIndex = value.indexOf('\r', pos);
    		    		if ( firstIndex < 0 ) break;
    	        		pos=firstIndex+1;
       		    		documentCount++;
    		        }
    		    	String[] names = new String[documentCount] ;
    		    	documentCount=0;
    		        pos=1;
    		        // The second pass breaks at the same points as the first, so it fills exactly
    		        // documentCount names, taking the text between the first and second '\r' of
    		        // each record.
    		        while (pos < value.length()) {
    		        	firstIndex = value.indexOf('\r', pos);
    		    		if ( firstIndex < 0 ) break;
    	        		pos=firstIndex+1;
    		    		firstIndex = value.indexOf('\r', pos);
    		    		if ( firstIndex < 0 ) break;
    		    		lastIndex=firstIndex;
    		    		// For "\rtxt\rdoc1\r3\r" the name runs from 5 to 9, giving "doc1", and pos
    		    		// ends at 12, the string's length.
    		    		names[documentCount] = value.substring(pos, lastIndex);
    		    		pos=lastIndex+1;
    		     		firstIndex = value.indexOf('\r', pos);
    		    		if ( firstIndex < 0 ) break;
    	        		pos=firstIndex+1;
    		    		documentCount++;
    		        }
    		        if (names.length > 0)
    		        	result[0]="";
    		        
    		    	for (int m=0; m<names.length; m++) {	
			    		result[0] =  result[0] + names[m] + ", ";				    		
    		        }	
    		    	// Drops the ", " left after the last name.
    		    	result[0] = result[0].substring(0, result[0].length()-2);

    			}
    		    catch (Exception e) {
    		    	result[1] = "String Conversion Problem-1: Wrong input data value:: '" + value + "';  " +
                    "fromType ='"+stringInputFormat[fromTypeId]+"'; toType = '"+ stringOutputFormat[toTypeId]+  
                    "'; outputMessage = '" + outputMessage+ "';" ;     			
    		    }		
    		}  		            

    		if (fromTypeId ==1) {		
    		    try {
    				// For "7  red" the index is 1 and the result is "red"; without a double space
    				// the value stays unchanged.
    				int index = value.indexOf("  ");
    				if (index != -1) {    			
    					result[0] = result[0].substring(index+2);
    				}	    		
    		    }
    		    catch (Exception e) {
    		    	result[1] = "String Conversion Problem-2: Wrong input data value:: '" + value + "';  " +
                    "fromType ='"+stringInputFormat[fromTypeId]+"'; toType = '"+ stringOutputFormat[toTypeId]+  
                    "'; outputMessage = '" + outputMessage+ "';" ;     			
    		    }		
    		}  
    		
		} 				
		return result;
	}
   
}
