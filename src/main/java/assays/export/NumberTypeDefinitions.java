/*
 * Converts an integer string between two number unit ids and returns a pair: the converted or
 * original value, then an error message or "". If unitConvertDefinitions.isValidId accepts the
 * pair and the ids differ, the value is multiplied by getCoef for the pair and formatted;
 * otherwise the input comes back unchanged.
 */
package assays.export;

public class NumberTypeDefinitions {

	private static String typeName = "number";

	public static String getName(){
  	 return typeName;
 	}

	protected static String[] convert(String value, int fromTypeId,
			int toTypeId, String outputMessage) {
		String[] result = new String[2];
		result[0] = value;
		result[1] = "";
		// Check input
		if (unitConvertDefinitions.isValidId(fromTypeId, toTypeId) && value != null) {
			try {
				if (fromTypeId != toTypeId) {
					// Integer.valueOf rejects decimals such as "2.5" and non-numbers, so the catch
					// sets the Problem-2 message and result[0] stays the input.
					Integer inputValue = Integer.valueOf(value);
					if (inputValue != null) {
						if (unitConvertDefinitions.isValidId(fromTypeId,toTypeId)) {
							result[0] = unitConvertDefinitions.formatDoubleString(
									Double.toString((double) inputValue
											* unitConvertDefinitions.getCoef(fromTypeId, toTypeId)),
									-1);
						} else {
							result[1] = unitConvertDefinitions
									.getValidIdMessage(fromTypeId, toTypeId);
						}
					} else {
						result[1] = "Number Conversion Problem-1: Wrong input data value:: '"
								+ value
								+ "';  fromTypeId ='"
								+ fromTypeId
								+ "'; toTypeId = '"
								+ toTypeId
								+ "'; outputMessage = '"
								+ outputMessage
								+ "';";
					}
				}
			} catch (Exception e) {
				result[1] = "Number Conversion Problem-2: Wrong input data value:: '"+
					    value+"';  fromTypeId ='"+fromTypeId+"'; toTypeId = '"
					    +toTypeId+"'; outputMessage = '"+outputMessage+"';";
			}
		}
                return result;
	}
} /* end public class NumberTypeDefinitions */
