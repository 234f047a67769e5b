/*
 * Converts one value according to a type string of the form name_in_out, such as float_1_2.
 * getResult calls isValidTypeValue, which splits the type string and stores the datatype index and
 * the two numeric ids in instance fields. getResult then routes the value by that index to the
 * matching definitions class. Every result is a two-element array holding the converted value and
 * a message, which is empty when nothing went wrong. The parsed ids live in fields, so they
 * persist between calls on one instance, and a failed parse can leave ids from an earlier call in
 * place.
 */
package assays.export;

public class Convertor
{
    private boolean valid = false;
    private int datatypeId;
    private int inputTypeId = -1;
    private int outputTypeId = -1;

    /**
     * The order of this array sets datatypeId, and that index picks the branch in getResult, so
     * reordering it changes which converter a name reaches.
     */
    private static String[] typeNames = {"datetime","time","number","float","boolean","numberarray","floatarray","string"};

    public String[] getResult(String typeVal, String dataVal, String outputMessage)
    {
        valid = false;
        String[] result = new String[2];
        // Removes each run of five commas, so 2001,,,,, becomes 2001; this stripped value is what
        // comes back when no branch converts it.
        result[0] = dataVal.replaceAll(",,,,,", "");
        result[1] = "";
        if(isValidTypeValue(typeVal))
        {
            if( datatypeId == 0 ) {// datetime
                // A branch converts only when its definitions class reports the same name as
                // typeNames; otherwise the stripped value falls through with an empty message.
                if(DateTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    // Only this branch passes the comma-stripped value and a null fromYear, so the
                    // date is reformatted rather than turned into a year difference.
                    result = DateTypeDefinitions.convert(dataVal.replaceAll(",,,,,", ""),inputTypeId,outputTypeId,outputMessage,null);
                    return result;
                }
             }
            else if( datatypeId == 1 ) {// time
                if(TimeTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = TimeTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
            else if( datatypeId == 2 ) {// number
                if(NumberTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = NumberTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
            else if( datatypeId == 3 ) {// float
                if(FloatTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = FloatTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
            else if( datatypeId == 4 ) {// boolean
                if(BooleanTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = BooleanTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
            else if( datatypeId == 5 ) {// numberarray
                if(NumberArrayTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = NumberArrayTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
            else if( datatypeId == 6 ) {// floatarray
                if(FloatArrayTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = FloatArrayTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
             else if( datatypeId == 7 ) {// string
                if(StringTypeDefinitions.getName().equals(typeNames[datatypeId])) {
                    result = StringTypeDefinitions.convert(dataVal,inputTypeId,outputTypeId,outputMessage);
                    return result;
                }
             }
        }
        else
            result[1] = "### Convertor:5: Wrong datatype:: incorrect datatype name '"+typeVal+"'";
        return result;
    }

    private boolean isValidTypeValue(String typeVal)
    {
        int i, typeLength = typeVal.length();
        // Trace for float_1_2: the first underscore is at 5, giving the name float, found at index
        // 3. The next underscore is at 7, so the input id is 1, and with no third underscore the
        // rest of the string gives an output id of 2.
        int typeNameEndIndex = typeVal.indexOf("_");
        int typeInputEndIndex;
        int typeOutputEndIndex;
        String typeName;
        
        if(typeNameEndIndex >=0 && typeNameEndIndex < typeLength)
        {
            typeName = typeVal.substring(0,typeNameEndIndex);
            // The search runs from the end, and when nothing matches the loop leaves i at -1, so
            // datatypeId becomes -1.
            for(i = typeNames.length - 1; i >= 0; i--)
            {
                if(typeName.equals(typeNames[i]))
                    break;
            }
            datatypeId = i;
            if(datatypeId >= 0)
            {
                typeInputEndIndex = typeVal.indexOf("_", typeNameEndIndex+1);
                if(typeInputEndIndex >=0 && typeInputEndIndex < typeLength)
                {
                    try
                    {
                        typeOutputEndIndex = typeVal.indexOf("_", typeInputEndIndex+1);
                        // A third underscore, as in float_1_2_3, leaves valid false, so exactly
                        // two ids are accepted.
                        if(typeOutputEndIndex < 0)
                        {
                            // Ids are not range-checked here; DateTypeDefinitions, for example,
                            // checks them against its own pattern arrays.
                            inputTypeId = Integer.parseInt(typeVal.substring(typeNameEndIndex+1, typeInputEndIndex));
                            try
                            {
                                // A bad output id after a good input id leaves inputTypeId updated
                                // but valid false.
                                outputTypeId = Integer.parseInt(typeVal.substring(typeInputEndIndex+1, typeLength));
                                valid=true;
                            }
                            catch (NumberFormatException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    
                }
            }
        }
        return valid;
    }
   
 
   
}
