/*
 * Converts an integer string from one unit id to another in the same unit group, using the
 * coefficients and formatting of unitConvertDefinitions. It returns the new value in slot 0 and an
 * error text, or an empty string, in slot 1.
 */
package export;

public class NumberTypeDefinitions {
	
	private static String typeName="number"; 		// Name of type	



	// Method return current type name 
	public static String getName() { return typeName; }   
	
	// Method for data and data format conversion   
	protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage) {		
		Integer inputValue;

		String [] result = new String[2];
		result[0] = value;
		result[1] = "";
		
		// If the ids are invalid or from different groups, or the value is null, the input comes
		// back unchanged with an empty message.
		if (unitConvertDefinitions.isValidId(fromTypeId,toTypeId) && value != null) {
			try {
				if ( fromTypeId !=toTypeId ) {
					// Integer.valueOf rejects decimals such as "1.5", and its
					// NumberFormatException produces the Problem-2 message.
					inputValue = Integer.valueOf(value);

					if (inputValue != null) {
					    if (unitConvertDefinitions.isValidId( fromTypeId, toTypeId) ) {
							// For "2" from km (6) to m (1) the coefficient is 1000/1, so 2000.0
							// becomes "2000" once the -1 format strips ".0".
							result[0] = unitConvertDefinitions.formatDoubleString(
									Double.toString( inputValue.doubleValue()*
									unitConvertDefinitions.getCoef(fromTypeId, toTypeId)),-1);
						}
						else {
							result[1] = unitConvertDefinitions.getValidIdMessage(fromTypeId,toTypeId);  						
						}							  
					}
					else   
						result[1] = "Number Conversion Problem-1: Wrong input data value:: '" + value + "';  " +
						          "fromTypeId ='"+fromTypeId+"'; toTypeId = '"+ toTypeId+  
	                              "'; outputMessage = '" + outputMessage+ "';" ;     			
				}
			}
		    catch (Exception e) {
		    	result[1] = "Number Conversion Problem-2: Wrong input data value:: '" + value + "';  " +
                            "fromTypeId ='"+fromTypeId+"'; toTypeId = '"+ toTypeId+  
                            "'; outputMessage = '" + outputMessage+ "';" ;     			
		    }	
		} 				
		return result;
	}
   
}
