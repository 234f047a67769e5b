package assays.hibernate;

import assays.com.FileString;
import assays.com.Util;

import java.util.List;

/**
 * Middle level object; owned by a user and a user group, holds its assays. The custom columns
 * F001..F063 are found by reflection ("set" + Util.getFieldNameL(n)) and mapped as the properties
 * f001..f063; their values are kept in fValues, indexed by the column number (index 0 is not used).
 */
public final class StudyGroup extends TechnologyData {
  private AssayUser owner;
  private UserGroup ownerGroup;
  private List assays;

  public AssayUser getOwner() {
    return owner;
  }

  public UserGroup getOwnerGroup() {
    return ownerGroup;
  }

  /**
   * The assays of the group (inverse of Assay.studyGroup), read from the database.
   */
  public List getAssays() {
    return assays;
  }

  public void setOwner(AssayUser val) {
    owner = val;
  }

  public void setOwnerGroup(UserGroup val) {
    ownerGroup = val;
  }

  public void setAssays(List val) {
    assays = val;
  }

  public String getVisibleIdentifString() {
    return Util.getHTMLString(getIdentifString());
  }

  /**
   * User prefix, technology prefix and running number joined by '-', e.g. "ABC-XY-12"; the
   * technology prefix follows the first '-' (see UserHttpSession.updateTechnologyIdentifiers).
   */
  public static String makeIdentifString(String userPrefix, String technPrefix, int max) {
    return userPrefix + "-" + technPrefix + "-" + max;
  }

  /**
   * Table row: indexArray is indexed by the value number (AssayFieldname numbers, custom column n
   * at 20 + n) and holds the 1-based view column, 0 for columns not shown.
   */
  @Override
  public String[] getValueArray(byte indexArray[], int viewSize) {
    String valueArray[] = super.getValueArray(indexArray, viewSize);
    int colnum = indexArray[AssayFieldname.PROTOCOLnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileListPF(1, getProtocolFiles(), getId(), this,
                                                        isPending(), colnum);
    }
    colnum = indexArray[AssayFieldname.DATAFILESnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileListDF(1, getDataFiles(), getId(), this,
                                                        isPending(), colnum);
    }
    colnum = indexArray[AssayFieldname.EXPORTSTATUSnum];
    if (colnum > 0) {
      Technology techn = getTechnology();
      TransferType transfer = techn == null ? null : techn.getTransferType();
      valueArray[colnum - 1] = FileString.getExportStatusImage(getExportStatus(),
          transfer == null ? "" : transfer.getVisibleName());
    }
    setValues(valueArray, indexArray);
    return valueArray;
  }

}
