package assays.export;

public class FloatTypeDefinitions {
    private static String typeName = "float";

    public static String getName() {
        return typeName;
    }

    /**
     * Equal ids return the value unchanged. Otherwise the value must parse with Double.valueOf,
     * so "abc" gets the Problem-2 message and is returned as is. The result is the value times
     * getCoef(from, to), formatted by formatDoubleString with -1.
     */
    protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage)
    {
        String[] result = new String[2];
        result[0] = value;
        result[1] = "";
        if(unitConvertDefinitions.isValidId(fromTypeId, toTypeId) && value != null)
        {       
            try { 
                if(fromTypeId != toTypeId) {
                    Double inputValue = Double.valueOf(value);
                    if(inputValue != null) {
                        if(unitConvertDefinitions.isValidId(fromTypeId, toTypeId))
                            result[0] = unitConvertDefinitions.formatDoubleString(Double.toString(inputValue.doubleValue()*unitConvertDefinitions.getCoef(fromTypeId, toTypeId)),-1);
                        else 
                            result[1] = unitConvertDefinitions.getValidIdMessage(fromTypeId, toTypeId);
                    }
                    else
                        result[1] = "Float Conversion Problem-1: Wrong input data value:: '"+value+"';  fromTypeId ='"+fromTypeId+"'; toTypeId = '"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
                }
            }
            catch(Exception e) {
                result[1] = "Float Conversion Problem-2: Wrong input data value:: '"+value+"';  fromTypeId ='"+fromTypeId+"'; toTypeId = '"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
            }
        }
        return result;
    }
   
}
