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

    protected static String[] convert(String dateValue, int fromTypeId, int toTypeId, String outputMessage)
    {
        String[] result = new String[2];
        result[0] = dateValue;
        result[1] = "";
        if(toTypeId >=0 && toTypeId < booleanOutputFormat.length/2 && dateValue != null)
        {       
            try { 
                // Only "0" and "1" are converted. Any other value is returned unchanged with no
                // message. fromTypeId appears only in messages.
                if(dateValue.equals("0") || dateValue.equals("1")) {
                    Integer inputValue = Integer.valueOf(dateValue);
                    if(inputValue != null) {
                        result[0] = booleanOutputFormat[toTypeId*2+inputValue.intValue()];
                    }
                    else
                        result[1] = "Boolean Conversion Problem-1: Wrong input data value:: '"+dateValue+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+booleanOutputFormat[toTypeId]+"'; outputMessage = '"+outputMessage+"';";
                }
            }
            catch(Exception e) {
                result[1] = "Boolean Conversion Problem-2: Wrong input data value:: '"+dateValue+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+booleanOutputFormat[toTypeId]+"'; outputMessage = '"+outputMessage+"';";
            }
        }
        else {
            if(dateValue != null)
                result[1] = "Boolean Conversion Problem-3: Wrong input data value:: '"+dateValue+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
            else
                result[1] = "Boolean Conversion Problem-3: Wrong input data value:: '"+dateValue+"';  fromTypeId ='"+fromTypeId+"'; toType = '"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
        }
        
        return result;
    }
   
    
 
   
}
