package assays.export;

import java.util.ArrayList;
import java.util.Vector;

public class Attribute {
     /**
     * provide data for one attribute:
     * type 1: get data from database (db, column, format)
     * type 2: define constant (const, name, value)
     * type 3: calculate by routine (func, ID routine, params)
     **/
     public String val;
     public String col;
     public String name;
     public String format;
     public String type;
     /**
      * For routine types, format holds the routine ID passed to rfConvertor.getMethod.
      */
     private ReflectionMethod rfConvertor = new ReflectionMethod("convertors.FN");
     private String sessionID;
     public Vector<String> param = new Vector<String>();
     Attribute(String nameVal, String colVal, String formatVal, String typeVal, String sessId)
            /** get data from database and translate using format, or prepare a routine call
             * @param nameVal - field name in the SIMS structure
             * @param colVal - database column ("db") or routine ID (other types)
             * @param formatVal - format ID ("db") or routine parameters, delimiter = ";" (other types)
             * @param typeVal - "db" or routine type
             * @param sessId - session ID
             */
            {
                sessionID = sessId;
                int i;
                int j;
                String p;
                // For "db", format keeps the format ID. Otherwise the column argument becomes the
                // routine ID in format, and formatVal is split on ";" into param.
                if (typeVal.equals("db")) {
                    type = "db";
                    name = nameVal;
                    col = colVal;
                    format = formatVal;
                }
                else {
                    type = typeVal;
                    name = nameVal;
                    format = colVal;
                    // Routine attributes start at "N/A", so getVal's empty-value shortcut does not
                    // apply until setVal changes val.
                    val = "N/A";
                    // get parameters
                    i = 0;
                    p = formatVal;
                    j = p.indexOf(";");
                    // Example: "a;b;c" gives [a, b, c]. The last piece is always added, so ""
                    // gives one empty parameter. Splitting stops at a leading ";": "a;;b" gives
                    // [a, ";b"].
                    while (j > 0) {
                        param.addElement(p.substring(i, j));
                        i = j + 1;
                        p = p.substring(i);
                        i = 0;
                        j = p.indexOf(";");
                    }
                    param.addElement(p);
                }
            }
    /**
     * Constant attributes leave col and format unset.
     */
    Attribute(String nameVal, String valVal, String sessId)
            /**
             * get constant
             * @param nameVal - field name in the SIMS structure
             * @param valVal - value of the attribute
             * @param sessId - session ID
             */
            {
                type = "const";
                name = nameVal;
                val = valVal;
                sessionID = sessId;
            }
    /**
     * A null value is stored as "", so the length check in getVal can be applied to it.
     */
    public void setVal(String valVal) {
        if (valVal == null)
            val = "";
        else
            val = valVal;
    }
    /**
     * Overwrites param by position. If paramVal is longer than param, Vector.set throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setParamVal(Vector<String> paramVal) {
        for (int b = 0; b < paramVal.size(); b++)
            param.set(b, paramVal.get(b));
    }
    public String getVal() {
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";
        // An empty value or empty format skips conversion and only escapes the value; a constant
        // has no format.
        if (val.length() <= 0 || format == null || format.length() <= 0) {
           return ReplaceReservedCharacters(val);
        }
        // The routine gets all params as one String[] argument. result[0] becomes val, and
        // result[1] is logged when longer than one character. On an exception the message is
        // logged and val keeps its previous value.
        if (type.equals("func")) { // routine result
            try {
                convertors.FN fn = new convertors.FN();
                ArrayList<Class<String[]>> types = new ArrayList<Class<String[]>>();
                types.add(String[].class);
                ArrayList<Object[]> args = new ArrayList<Object[]>();
                String[] p = new String[param.size()];
                for (int b = 0; b < param.size(); b++) {
                    p[b] = param.get(b).toString();
                }
                args.add(p);
                Class[] argTypes = types.toArray(new Class[1]);
                Object[] argValues = args.toArray();
                result = (String[]) rfConvertor.getMethod(format, argTypes).invoke(fn, argValues);
                val = result[0];
                if (result[1].length() > 1)
                    assays.com.Util.writeLog("AIMS/SIMS export - Attribute class", result[1], sessionID);
            }
            catch (Exception e) {
                assays.com.Util.writeLog("AIMS/SIMS export - Attribute class", e.getMessage(), sessionID);
            }
        }
        else {
            // Every type other than "func" goes through Convertor, with format as the type spec
            // and col as the message text.
            Convertor c = new Convertor();
            result = c.getResult(format, val, col);
            val = result[0];
            if (result[1].length() > 1)
                assays.com.Util.writeLog("AIMS/SIMS export - Attribute class", result[1], sessionID);
        }
        return ReplaceReservedCharacters(val);
    }
    
    /**
     * Same call as the "func" branch, but with the caller's parameters, null elements passed as
     * null, and val left untouched. On failure it returns "".
     */
    public String getFuncVal(Vector paramVal) {
        String[] result = new String[2];
        result[0] = "";
        result[1] = "";
        try {
            convertors.FN fn = new convertors.FN();
            ArrayList<Class<String[]>> types = new ArrayList<Class<String[]>>();
            types.add(String[].class);
            ArrayList<Object[]> args = new ArrayList<Object[]>();
            String[] p = new String[paramVal.size()];
            for (int b = 0; b < paramVal.size(); b++) {
                p[b] = paramVal.get(b) != null ? paramVal.get(b).toString() : null;
            }
            args.add(p);
            Class[] argTypes = types.toArray(new Class[1]);
            Object[] argValues = args.toArray();
            result = (String[]) rfConvertor.getMethod(format, argTypes).invoke(fn, argValues);
            if (result[1].length() > 1)
                assays.com.Util.writeLog("AIMS/SIMS export - Attribute class", result[1], sessionID);
        }
        catch (Exception e) {
            assays.com.Util.writeLog("AIMS/SIMS export - Attribute class", e.getMessage(), sessionID);
        }
        return ReplaceReservedCharacters(result[0]);
        
    }
    
    /**
     * Returns each element of the routine's Vector escaped. On failure the stack trace is printed
     * and an empty Vector is returned.
     */
    public Vector<String> getFuncValArray(String formatVal, Vector paramVal) {
        Vector<String> result = new Vector<String>();
        Vector<String> result2 = new Vector<String>();
        String[] p = new String[paramVal.size()];
        try {
            convertors.FN fn = new convertors.FN();
            ArrayList<Class<String[]>> types = new ArrayList<Class<String[]>>();
            types.add(String[].class);
            ArrayList<Object[]> args = new ArrayList<Object[]>();
            for (int b = 0; b < paramVal.size(); b++) {
                p[b] = paramVal.get(b) != null ? paramVal.get(b).toString() : null;
            }
            args.add(p);
            Class[] argTypes = types.toArray(new Class[1]);
            Object[] argValues = args.toArray();
            result2 = (Vector) rfConvertor.getMethod(formatVal, argTypes).invoke(fn, argValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (int b = 0; b < result2.size(); b++) {
            result.add(ReplaceReservedCharacters(result2.get(b)));
        }
        return result;
        
    }
                     
                     
    private static String ReplaceReservedCharacters(String val) {
        // Reserved chars are " ' < > &; "&" goes first so the other entities are not escaped twice
        String result = val;
        // replaceAll takes a regex, but none of these five characters is special there, so they
        // match literally. Example: a<b&c becomes a&lt;b&amp;c.
        result = result.replaceAll("&","&amp;");
        result = result.replaceAll(">","&gt;");
        result = result.replaceAll("<","&lt;");
        result = result.replaceAll("\"","&quot;");
        result = result.replaceAll("'","&apos;");
        return result;
    }
}
