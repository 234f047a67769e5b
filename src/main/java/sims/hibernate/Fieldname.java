/*
 * Maps property-name strings to fixed row numbers through getRowNumber. Every name constant except
 * TOP, MIDDLE and BOTTOM has a matching num constant, and getRowNumber compares the key against
 * each such name in turn. The class keeps no state, so calls can come in any order.
 */
package sims.hibernate;

/**
 * Holds only static constants and one static lookup, so callers use it without an instance.
 */
public final class Fieldname {

  /**
   * TOP, MIDDLE and BOTTOM have no row number, so getRowNumber returns -1 for them.
   */
  public static final String TOP = "top";
  public static final String MIDDLE = "middle";
  public static final String BOTTOM = "bottom";
  public static final String VISIBLENAME = "visibleName";
  public static final String COMMENT = "comment";
  public static final String CREATOR = "creator";
  public static final String CREATEDATE = "createDate";
  public static final String MODIFIER = "modifier";
  public static final String MODIFDATE = "modifDate";
  public static final String DATAFILES = "dataFiles";
  public static final String PROTOCOL = "protocolFiles";
  public static final String DATAFILESTYPE = "dataFilesType";
  public static final String PROTOCOLTYPE = "protocolFilesType";
  public static final String PARENT = "parent";
  public static final String TYPE = "type";
  public static final String QUALITYFILENAME = "qualityFileName";
  public static final String OWNER = "owner";
  public static final String OWNERGROUP = "ownerGroup";
  public static final String RELATIONS1 = "relations1";
  public static final String PENDINGX = "pendingX";
  public static final String BATCHID = "batchId";
  public static final String TECHNOLOGY = "technology";

  /**
   * Row numbers run without gaps from 0 to 18, one for each name from VISIBLENAME to TECHNOLOGY,
   * which makes 19 rows. A new name needs its own number here and its own branch in getRowNumber,
   * or the lookup returns -1 for it.
   */
  public static final int VISIBLENAMEnum = 0;
  public static final int COMMENTnum = 1;
  public static final int CREATORnum = 2;
  public static final int CREATEDATEnum = 3;
  public static final int MODIFIERnum = 4;
  public static final int MODIFDATEnum = 5;
  public static final int DATAFILESnum = 6;
  public static final int PROTOCOLnum = 7;
  public static final int DATAFILESTYPEnum = 8;
  public static final int PROTOCOLTYPEnum = 9;
  public static final int PARENTnum = 10;
  public static final int TYPEnum = 11;
  public static final int QUALITYFILENAMEnum = 12;
  public static final int OWNERnum = 13;
  public static final int OWNERGROUPnum = 14;
  public static final int RELATIONS1num = 15;
  public static final int PENDINGXnum = 16;
  public static final int BATCHIDnum = 17;
  public static final int TECHNOLOGYnum = 18;

  /**
   * Matching is exact and case-sensitive. An unknown name gives -1, and a null key throws
   * NullPointerException.
   */
  public static int getRowNumber(String key) {
    // The order of the tests does not matter because all names are distinct. That is why
    // PROTOCOLTYPE can come before DATAFILESTYPE.
    int rowNumber =
        key.equals(VISIBLENAME) ? VISIBLENAMEnum : key.equals(COMMENT) ? COMMENTnum :
        key.equals(CREATOR) ? CREATORnum : key.equals(CREATEDATE) ? CREATEDATEnum :
        key.equals(MODIFIER) ? MODIFIERnum : key.equals(MODIFDATE) ? MODIFDATEnum :
        key.equals(DATAFILES) ? DATAFILESnum : key.equals(PROTOCOL) ? PROTOCOLnum :
        key.equals(PROTOCOLTYPE) ? PROTOCOLTYPEnum : key.equals(DATAFILESTYPE) ? DATAFILESTYPEnum :
        key.equals(PARENT) ? PARENTnum : key.equals(TYPE) ? TYPEnum :
        key.equals(QUALITYFILENAME) ? QUALITYFILENAMEnum : key.equals(OWNER) ? OWNERnum :
        key.equals(OWNERGROUP) ? OWNERGROUPnum : key.equals(RELATIONS1) ? RELATIONS1num :
        key.equals(PENDINGX) ? PENDINGXnum : key.equals(BATCHID) ? BATCHIDnum :
        key.equals(TECHNOLOGY) ? TECHNOLOGYnum : -1;

    // For example, "batchId" gives 17, while "Batchid" and "top" both give -1, so a caller that
    // uses this value as an index must handle -1 first.
    return rowNumber;
  }
}
