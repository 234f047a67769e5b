/*
 * Maps assay field property names to string constants and integer ids, lists those names as HTML
 * select options, and checks names sent from a web form. getCommonColumnNameNumeric turns a name
 * into its id. getFieldnamePrompter builds the option list with the current name marked.
 * checkAimsFieldname accepts exactly the names that list offers. AssayPersistent.getValueArray
 * uses ids 0 to 5 as positions in its index array.
 */
package assays.hibernate;

public final class AssayFieldname {

    /**
     * Each string is a property name. The first six (visibleName, comment, creator, createDate,
     * modifier, modifDate) match the names that AssayPersistent.getPropertyValue and
     * getPropertyObject test literally, so changing one of these strings breaks those lookups.
     */
    public final static String VISIBLENAME = "visibleName";
    public final static String COMMENT = "comment";
    public final static String CREATOR = "creator";
    public final static String CREATEDATE = "createDate";
    public final static String MODIFIER = "modifier";
    public final static String MODIFDATE = "modifDate";
    public final static String PROTOCOL = "protocolFiles";
    public final static String DATAFILES = "dataFiles";
    public final static String IDENTIFSTRING = "identifString";
    public final static String SIMSCOLLECTION = "simsCollectionName";
    public final static String SIMSREFID = "simsRefId";
    public final static String SIMSBOTTOM = "simsBottomRef";
    public final static String SIMSMIDDLE = "simsMiddleRef";
    public final static String SIMSTOP = "simsTopRef";
    public final static String PROTOCOLTYPE = "protocolFilesPT";
    public final static String DATAFILESTYPE = "dataFilesDT";
    public final static String EXPORTSTATUS = "exportStatus";

    /**
     * These ids are not in declaration order. The two type names take 11 and 12, and the three
     * sims refs take 13 to 15.
     */
    public final static int VISIBLENAMEnum = 0;
    public final static int COMMENTnum = 1;
    public final static int CREATORnum = 2;
    public final static int CREATEDATEnum = 3;
    public final static int MODIFIERnum = 4;
    public final static int MODIFDATEnum = 5;
    public final static int PROTOCOLnum = 6;
    public final static int DATAFILESnum = 7;
    public final static int IDENTIFSTRINGnum = 8;
    public final static int SIMSCOLLECTIONnum = 9;
    public final static int SIMSREFIDnum = 10;
    public final static int SIMSBOTTOMnum = 13;
    public final static int SIMSMIDDLEnum = 14;
    public final static int SIMSTOPnum = 15;
    public final static int PROTOCOLTYPEnum = 11;
    public final static int DATAFILESTYPEnum = 12;
    public final static int EXPORTSTATUSnum = 16;

    /**
     * An unknown key gives -1, and a null key throws NullPointerException.
     */
    public static int getCommonColumnNameNumeric(String key) {
        // Tests the constants one by one in declaration order and returns the id of the first
        // match, with case-sensitive matching. For example, "simsBottomRef" fails the first eleven
        // tests and returns 13, "protocolFilesPT" returns 11, and "SimsBottomRef" returns -1.
        return
            key.equals(VISIBLENAME)
                ? VISIBLENAMEnum
                : key.equals(COMMENT)
                ? COMMENTnum
                : key.equals(CREATOR)
                ? CREATORnum
                : key.equals(CREATEDATE)
                ? CREATEDATEnum
                : key.equals(MODIFIER)
                ? MODIFIERnum
                : key.equals(MODIFDATE)
                ? MODIFDATEnum
                : key.equals(PROTOCOL)
                ? PROTOCOLnum
                : key.equals(DATAFILES)
                ? DATAFILESnum
                : key.equals(IDENTIFSTRING)
                ? IDENTIFSTRINGnum
                : key.equals(SIMSCOLLECTION)
                ? SIMSCOLLECTIONnum
                : key.equals(SIMSREFID)
                ? SIMSREFIDnum
                : key.equals(SIMSBOTTOM)
                ? SIMSBOTTOMnum
                : key.equals(SIMSMIDDLE)
                ? SIMSMIDDLEnum
                : key.equals(SIMSTOP)
                ? SIMSTOPnum
                : key.equals(PROTOCOLTYPE)
                ? PROTOCOLTYPEnum
                : key.equals(DATAFILESTYPE)
                ? DATAFILESTYPEnum
                : key.equals(EXPORTSTATUS)
                ? EXPORTSTATUSnum
                : -1;
    }

    /**
     * Writes one HTML option entry with no closing tag. It is marked selected only when val equals
     * current. A null current selects nothing.
     */
    private static void append(StringBuffer buf, String val, String current) {
        // Calling equals on val rather than on current keeps a null current from throwing. This
        // works because the only caller, getFieldnamePrompter, always passes a non-null constant
        // as val.
        if (val.equals(current)) {
            buf.append("<option selected value=\"").append(val).append(
                "\">").append(
                val);
        }
        else {
          buf.append(
              "<option value=\"").append(val).append(
              "\">").append(
              val);
      }
    }

    /**
     * The order of the calls sets the order of the list, which differs from the numeric order.
     * PROTOCOLTYPE and DATAFILESTYPE are not offered.
     */
    public static String getFieldnamePrompter(String current) {
        // Each entry is an unclosed option tag followed by its name, and entries are joined with
        // no separator. For current "comment", the eighth of the fifteen entries carries selected.
        // A name that is not in the list leaves every entry unselected.
        StringBuffer buf = new StringBuffer();
        append(buf, IDENTIFSTRING, current);
        append(buf, VISIBLENAME, current);
        append(buf, SIMSCOLLECTION, current);
        append(buf, SIMSREFID, current);
        append(buf, SIMSBOTTOM, current);
        append(buf, SIMSMIDDLE, current);
        append(buf, SIMSTOP, current);
        append(buf, COMMENT, current);
        append(buf, CREATOR, current);
        append(buf, CREATEDATE, current);
        append(buf, MODIFIER, current);
        append(buf, MODIFDATE, current);
        append(buf, PROTOCOL, current);
        append(buf, DATAFILES, current);
        append(buf, EXPORTSTATUS, current);
        return buf.toString();
    }
/*
 *  проверка имени поля, которое предлагают из WEB интерфейса
 */
    public static boolean checkAimsFieldname(String current) {
      // Accepts the same fifteen names that getFieldnamePrompter offers, so the two methods must
      // change together. A null name throws NullPointerException.
      if (current.equals(IDENTIFSTRING)) {
            return true;
        }
      if (current.equals(VISIBLENAME)) {
          return true;
      }
      if (current.equals(SIMSCOLLECTION)) {
            return true;
        }
      if (current.equals(SIMSREFID)) {
            return true;
        }
      if (current.equals(COMMENT)) {
            return true;
        }
      if (current.equals(CREATOR)) {
            return true;
        }
      if (current.equals(CREATEDATE)) {
            return true;
        }
      if (current.equals(MODIFIER)) {
            return true;
        }
      if (current.equals(MODIFDATE)) {
            return true;
        }
       if (current.equals(PROTOCOL)) {
            return true;
        }
       if (current.equals(DATAFILES)) {
            return true;
        }
       if (current.equals(SIMSBOTTOM)) {
            return true;
        }
       if (current.equals(SIMSMIDDLE)) {
            return true;
        }
       if (current.equals(SIMSTOP)) {
            return true;
        }
      if (current.equals(EXPORTSTATUS)) {
            return true;
        }
        // Any other name returns false, including protocolFilesPT and dataFilesDT, even though
        // getCommonColumnNameNumeric still maps those two to 11 and 12.
        return false;
    }
}
