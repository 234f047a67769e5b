package assays.hibernate;

import assays.com.FileString;
import assays.com.Util;

/**
 * Top level object; owned by a user and a user group. viewIdentif is the number of the top level
 * kind (MetadataManager.getTopNamePrefix). The custom columns F001..F063 are found by reflection
 * ("set" + Util.getFieldNameL(n)) and mapped as the properties f001..f063; their values are kept
 * in fValues, indexed by the column number (index 0 is not used).
 */
public final class StudyView extends TechnologyData {
  private AssayUser owner;
  private UserGroup ownerGroup;
  private Long viewIdentif;

  public AssayUser getOwner() {
    return owner;
  }

  public UserGroup getOwnerGroup() {
    return ownerGroup;
  }

  public Long getViewIdentif() {
    return viewIdentif;
  }

  public void setOwner(AssayUser val) {
    owner = val;
  }

  public void setOwnerGroup(UserGroup val) {
    ownerGroup = val;
  }

  public void setViewIdentif(Long val) {
    viewIdentif = val;
  }

  public String getVisibleIdentifString() {
    return Util.getHTMLString(getIdentifString());
  }

  /**
   * Name prefix of the top level kind (e.g. "VA-"), then user prefix, technology prefix and
   * running number joined by '-', e.g. "VA-ABC-XY-12".
   */
  public static String makeIdentifString(String namePrefix, String userPrefix, String technPrefix,
                                         int max) {
    return namePrefix + userPrefix + "-" + technPrefix + "-" + max;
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
      valueArray[colnum - 1] = FileString.getFileListPF(0, getProtocolFiles(), getId(), null,
                                                        isPending(), colnum);
    }
    colnum = indexArray[AssayFieldname.DATAFILESnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileListDF(0, getDataFiles(), getId(), null,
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
