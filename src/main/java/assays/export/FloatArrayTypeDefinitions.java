package assays.export;

public class FloatArrayTypeDefinitions {
    private static String typeName = "floatarray";
    private static String delimiter = ",";

    public static String getName() {
        return typeName;
    }

    protected static String[] convert(String value, int fromTypeId, int toTypeId, String outputMessage)
    {
        String[] result = new String[2];
        result[0] = value;
        result[1] = "";
        result[0] = getElement(value, toTypeId);
        // The element is chosen by toTypeId. An empty or "0" result is flagged, so a genuine "0"
        // element is reported too.
        if(result[0].equals("") || result[0].equals("0"))
            result[1] = "FloatArray Conversion Problem-1: Wrong element index: '"+value+"'; Element ='"+toTypeId+"'; outputMessage = '"+outputMessage+"';";
        return result;
    }
    
    /**
     * Returns the index-th field (0-based), which must be followed by a comma. With "1.5,2,,",
     * index 0 gives "1.5", index 2 gives "0" (empty field), and index 3 gives "" (no closing
     * comma), as does an index past the last comma.
     */
    public static String getElement(String value, int index)
    {
        int beginIndex = 0;
        int endIndex = -1;
        for(int i = 0; i <= index && (i == 0 || endIndex >= 0); i++)
        {
            beginIndex = endIndex + 1;
            endIndex = value.indexOf(delimiter, beginIndex);
        }
        if( beginIndex < endIndex )
            return value.substring(beginIndex, endIndex);
        if( beginIndex == endIndex)
            return "0";
        return "";
    }
   
   
 
   
}
