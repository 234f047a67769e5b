/*
 * Maps a "0" or "1" string to one of six boolean spellings selected by toTypeId and returns the
 * value with a problem message; any input it cannot convert comes back unchanged.
 */
package assays.export;

public class BooleanTypeDefinitions {
    private static String typeName = "boolean";
    /**
     * Pairs of outputs for 0 and 1, indexed toTypeId*2+value, so toTypeId 0..5 is accepted.
     * Example: toTypeId 2 with "1" gives index 5, "true".
     */
    private static String[] booleanOutputFormat= {"", "", "0","1","false","true","FALSE","TRUE","f","t","F","T"};

    public static String getName() {
        return typeName;
    }

    protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage)
    {
        // Starting result[0] at the input makes every unconverted case return the original value,
        // and an empty result[1] means no problem was found.
        String[] result = new String[2];
        result[0] = value;
        result[1] = "";
        // The table holds 12 entries, so toTypeId must be 0 to 5; for example, toTypeId 6 or a
        // null value falls to the Problem-3 branch.
        if(toTypeId >=0 && toTypeId < booleanOutputFormat.length/2 && value != null)
        {       
            try { 
                // Only "0" and "1" are converted. Any other value is returned unchanged with no
                // message. fromTypeId appears only in messages.
                if(value.equals("0") || value.equals("1")) {
                    Integer inputValue = Integer.valueOf(value);
                    if(inputValue != null) {
                        // Here intValue is 0 or 1, so toTypeId 0 maps both inputs to "".
                        result[0] = booleanOutputFormat[toTypeId*2+inputValue.intValue()];
                    }
                    else
                        result[1] = "Boolean Conversion Problem-1: Wrong input data value:: '"+value+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+booleanOutputFormat[toTypeId]+"'; outputMessage = '"+outputMessage+"';";
                }
            }
            catch(Exception e) {
                result[1] = "Boolean Conversion Problem-2: Wrong input data value:: '"+value+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+booleanOutputFormat[toTypeId]+"'; outputMessage = '"+outputMessage+"';";
            }
        }
        else {
            // String concatenation prints a null value as "null".
            if(value != null)
                result[1] = "Boolean Conversion Problem-3: Wrong input data value:: '"+value+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
            else
                result[1] = "Boolean Conversion Problem-3: Wrong input data value:: '"+value+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
        }
        
        return result;
    }
   
    
 
   
}
