/*
 * Defines integer codes for parameter data types and maps each code to a display name, an icon
 * name prefix and an HTML option list. Codes 1 to 11 index two parallel arrays whose slot 0 is a
 * blank placeholder, so a new type needs a constant and an entry in both arrays at the same index.
 */
package assays.hibernate;

public final class AssayTypeName {

    public static final int PARAM_COUNT = 64; // максимальное кол-во юзер-дефайн параметров определяет ячейки для хранения номеров столбцов!!!
    public static final int COMMON_PARAM_COUNT = 20; // максимальное кол-во общих для классов полей

    public static final int STRING = 1;
    public static final int NUMBER = 2;
    public static final int FLOAT = 3;
    public static final int TABLE = 4;
    public static final int BIGSTRING = 5;
    public static final int DATETIME = 6;
    public static final int BOOLEAN = 7;
    public static final int TIME = 8;
    public static final int FLOAT_ARRAY = 9;
    public static final int NUMBER_ARRAY = 10;
    public static final int HTML_REF = 11;

    private static final String[] myType = {"", "string", "number", "float", "table", "bigstring",
        "datetime", "boolean", "time", "array of float", "array of number", "href"};
    private static final String[] myIcon = {"", "Text_", "Integer_", "Float_", "", "Text_", "DateTime_",
                                            "", "Time_", "Float_", "Integer_", "Hyperlink_"};

    /**
     * Emits one option per code from 1 to 11 and marks the code equal to typeId as selected; a
     * null or out-of-range typeId leaves none selected.
     */
    public static String getTypePrompter(Integer typeId) {
      StringBuffer buf = new StringBuffer();
      int j = typeId == null ? 0 : typeId.intValue();
      for(int i = STRING; i < myType.length; i++)
      {
        buf.append("<option ");
        if( i == j )
          buf.append("selected ");
        buf.append("value=\"").append(i).append("\">").append(myType[i]);
      }
      return buf.toString();
    }

    public static String getVisibleName(Integer typeId) {
        int j = typeId == null ? 0 : typeId.intValue();
        if (j > 0 && j < myType.length)
            return myType[j];
        else return "undefined";
    }

    /**
     * The bound uses myType, which has the same length as myIcon; the table and boolean codes give
     * "".
     */
    public static String getIconName(int typeId) {
        if(typeId > 0 && typeId < myType.length)
            return myIcon[typeId];
        else
            return "";
    }

    /**
     * Linear search over the names. An unmatched name returns myType.length, 12: "float" gives 3,
     * but "text" gives 12. A null name throws.
     */
    public static Integer getBaseType(String typename) {
        int j = 0;
        for (j = STRING; (j < myType.length) && (!typename.equals(myType[j])); j++);
        return new Integer(j);
    }

}
