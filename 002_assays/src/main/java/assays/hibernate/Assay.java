package assays.hibernate;

import assays.com.FileString;

/**
 * Bottom level object; belongs to one study group. The custom columns F001..F063 are found by
 * reflection ("set" + Util.getFieldNameL(n)) and mapped as the properties f001..f063; their
 * values are kept in fValues, indexed by the column number (index 0 is not used).
 */
public final class Assay extends TechnologyData {
  private StudyGroup studyGroup;

  public StudyGroup getStudyGroup() {
    return studyGroup;
  }

  public void setStudyGroup(StudyGroup val) {
    studyGroup = val;
  }

  /**
   * The identifier of an assay is the identifier of its group, a '-' and the running number,
   * e.g. "ABC-XY-12-3".
   */
  public static String makeIdentifString(String groupIdentif, int max) {
    return groupIdentif + "-" + max;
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
      valueArray[colnum - 1] = FileString.getFileListPF(2, getProtocolFiles(), getId(), studyGroup,
                                                        isPending(), colnum);
    }
    colnum = indexArray[AssayFieldname.DATAFILESnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileListDF(2, getDataFiles(), getId(), studyGroup,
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
