package export;

public class NumberArrayTypeDefinitions {
	
	private static String typeName="numberarray";		// Name of type
	private static String delimiter=",";			// Delimiter of elements of NumberArrays
	
	// Method return current type name 
	public static String getName() { return typeName; }   
	
	// Method for data and data format conversion   
	protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage) {		
		String [] result = new String[2];
		result[0] = value;
		result[1] = "";
		

	
	    // toTypeId is used as the zero-based element index, not as a type id.
	    result[0] = getElement(value,toTypeId);
	    if (result[0].equals("") || result[0].equals("0") )
			result[1] = "NumberArray Conversion Problem-1: Wrong element index: '" + value + "'; " +
			       "Element ='"+toTypeId+"'; outputMessage = '" + outputMessage+ "';" ;
        return result;
	}

	
	/**
	 * Each element must end with a delimiter: for "5,7," index 1 gives start 2 and stop 3, so "7".
	 * An empty element gives "0"; an element with no delimiter after it, or past the last one, gives "".
	 */
	public static String getElement(String value, int index) {				
	    int start=0;
  	    int stop=-1;
  	    for (int k=0; k<=index && (k==0 || stop>=0); k++) {
  	    	start=stop+1;
  	        stop=value.indexOf(delimiter,start);
  	    }
  	    if (start < stop)
  	    	return (value.substring(start,stop));
  	    else if (start == stop)
  	    	return "0";
  	    else
  	    	return "";
	}

}
