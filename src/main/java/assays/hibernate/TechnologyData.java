/*
 * Holds the data shared by a technology's assay records: protocol and data file lists, pending and
 * export status flags, an identifier string with its derived number, a sims collection name and
 * reference id placed on a bottom, middle or top level, and 63 custom string columns. The status
 * checks read the raw flag fields directly. getValueArray and getValueArrayForExport both start
 * from the superclass row, fill the file and status columns, and then call setValues for the
 * identifier, sims and custom columns, each placed by its 1-based position in indexArray.
 * compareWith supports batch editing by clearing the flags of custom columns that differ between
 * two records.
 */
package assays.hibernate;

import assays.com.FileString;
import assays.com.Util;

public abstract class TechnologyData extends TechnologyPersistent {


  /**
   * simsRefId is shared by the three level references: whichever level Long is set decides under
   * which of the three level columns the id shows.
   */
  private String simsCollectionName;
  private String simsRefId;
  /**
   * setSimsReference keeps at most one of these three non-null, but the separate setters below do
   * not enforce that.
   */
  private Long simsBottomRef;
  private Long simsMiddleRef;
  private Long simsTopRef;

  private String uuId;
  private String protocolFiles;
  private String dataFiles;
  /**
   * Positive means pending, negative means a file error, and null or zero means neither; only the
   * low byte is tested.
   */
  private Integer pendingX;
  /**
   * Null or 0 means neither exported nor pending, and any positive value counts as exported.
   */
  private Integer exportStatus;
  /**
   * Derived from identifString by setIdentifFromString; setting the string alone does not update
   * this number.
   */
  private Long identif;
  private String identifString;
  // custom columns F001..F063, indexed by the column number (index 0 is not used)
  private String[] fValues = new String[AssayTypeName.PARAM_COUNT];
  private String batchId;

  // export status codes 1000..2000 count as pending, as does a pending file flag
  public boolean isPendingStatus()
  {
    int expStat = exportStatus == null ? 0 : exportStatus.intValue();
    // Example: exportStatus 1500 gives true; 2500 gives true only if pendingX is positive; null is
    // treated as 0 and so depends on pendingX alone.
    if (expStat >= 1000 && expStat <= 2000  || isPending()) {
      return true;
    }
    return false;
  }

  /**
   * A status in the pending range 1000..2000 is also positive, so such a record counts as both
   * pending and exported.
   */
  public boolean isExported()
  {
    if (exportStatus != null && exportStatus.intValue() > 0) {
      return true;
    }
    return false;
  }

  public String getBatchId() {
    return batchId;
  }

  public void setBatchId(String val) {
    batchId = val;
  }

  public Long getIdentif() {
    return identif;
  }

  public String getIdentifString() {
  return identifString;
  }

  public void setIdentif(Long val) {
    identif = val;
  }

  public void setIdentifString(String val) {
    identifString = val;
  }

  public String getProtocolFiles() {
    return protocolFiles;
  }

  public String getDataFiles() {
    return dataFiles;
  }

  public void setProtocolFiles(String protfiles) {
    protocolFiles = protfiles;
  }

  public void setDataFiles(String datfiles) {
    dataFiles = datfiles;
  }

  public Integer getPendingX() {
    return pendingX;
 }

  public void setPendingX(Integer isp) {
   pendingX = isp;
  }

  public boolean isPending() {
    // byteValue() keeps only the low 8 bits, so 1 and 127 count as pending while 256 tests as 0
    // and does not.
    if (pendingX != null && pendingX.byteValue() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Shares pendingX with isPending, so a value of -1 is a file error and not pending, and the two
   * are never true together.
   */
  public boolean isFileError() {
  if (pendingX != null && pendingX.byteValue() < 0) {
    return true;
  }
  return false;
  }


  public Integer getExportStatus() {
    return exportStatus;
  }

  public void setExportStatus(Integer isp) {
    exportStatus = isp;
  }

  // a file list counts only if it is longer than 5 characters and starts with '\r'
  private boolean hasDataFiles() {
    // Example: a 7-character list starting with a carriage return counts, while one starting with
    // any other character, or only 5 characters long, does not.
    if (dataFiles != null && dataFiles.length() > 5 && dataFiles.charAt(0) == '\r') {
      return true;
    }
    return false;
  }

  private boolean hasProtocolFiles() {
    // Same length and leading carriage-return test as hasDataFiles, applied to protocolFiles.
    if (protocolFiles != null && protocolFiles.length() > 5 && protocolFiles.charAt(0) == '\r') {
      return true;
    }
    return false;
  }

  /**
   * True when at least one of the two lists passes its test; null lists count as absent.
   */
  public boolean hasFiles() {
    if (!hasDataFiles() && !hasProtocolFiles()) {
      return false;
    }
    return true;
  }

  public String getSimsCollectionName() {
    return simsCollectionName;
  }

  public String getSimsRefId() {
    return simsRefId;
  }

  public String getUuId() {
    return uuId;
  }


  public Long getSimsBottomRef() {
    return simsBottomRef;
  }

  public Long getSimsMiddleRef() {
    return simsMiddleRef;
  }

  public Long getSimsTopRef() {
    return simsTopRef;
  }

  public String getSimsBottomReference() {
    // Returns simsRefId, which may itself be null, when the bottom level is set, and an empty
    // string otherwise, so only the active level's column shows the id.
    return simsBottomRef != null ? simsRefId : "";
  }

  public String getSimsMiddleReference() {
    return simsMiddleRef != null ? simsRefId : "";
  }

  public String getSimsTopReference() {
    return simsTopRef != null ? simsRefId : "";
  }

  /**
   * Type 0 clears all five sims fields, including the collection name and ref id. Types 1 to 3 set
   * only the chosen level to id, null the other two, and leave the collection name and ref id as
   * they are. Any other value changes nothing. Example: type 2 with id 7 gives middle 7 with
   * bottom and top null, and getSimsReferenceType then returns 2.
   */
  public void setSimsReference(Long id, int simsReferenceType) {
    //1 - top, 2-middle 3-bottom
    switch (simsReferenceType){
      case 0:
        simsCollectionName = null;
        simsRefId = null;
        simsBottomRef = null;
        simsMiddleRef = null;
        simsTopRef = null;
        break;
      case 1:
        simsBottomRef = null;
        simsMiddleRef = null;
        simsTopRef = id;
        break;
      case 2:
        simsBottomRef = null;
        simsMiddleRef = id;
        simsTopRef = null;
        break;
      case 3:
        simsBottomRef = id;
        simsMiddleRef = null;
        simsTopRef = null;
        break;
      default:
        break;

    }

  }


  /**
   * Reverse of setSimsReference. It checks bottom, then middle, then top, so if the separate
   * setters left several levels set, the bottom level wins; it returns 0 when none is set.
   */
  public int getSimsReferenceType() {
    int result = 0;
    if (simsBottomRef != null){
      result = 3;
    }
    else if (simsMiddleRef != null){
      result = 2;
    }
    else if (simsTopRef != null){
      result = 1;
    }
    return result;

   }


  public void setSimsCollectionName(String val) {
    simsCollectionName = val;
  }

  /**
   * Changing the ref id changes what every level column shows, because all three level reference
   * getters return this one value.
   */
  public void setSimsRefId(String val) {
    simsRefId = val;
  }

  public void setUuId(String id) {
    uuId = id;
  }

  public void setSimsBottomRef(Long id) {
    simsBottomRef = id;
  }

  public void setSimsMiddleRef(Long id) {
    simsMiddleRef = id;
  }

  public void setSimsTopRef(Long id) {
    simsTopRef = id;
  }

  /**
   * Takes the running number after the last '-' of identifString as identif; an identifier
   * without '-' or without a number there gives 0.
   */
  public void setIdentifFromString() {
    String identifString = getIdentifString();
    // Example: "AB-X-17" has its last '-' at index 4, so l is 5 and "17" is handed to
    // Util.getIntegerValue; a null string gives l 0 and identif 0.
    int l = identifString == null ? 0 : identifString.lastIndexOf('-') + 1;
    setIdentif(new Long(l > 0 ? Util.getIntegerValue(identifString.substring(l)) : 0));
  }

  /**
   * Batch edit: clears the flag of every custom column (index = column number) whose value
   * differs between this object and other; flags already cleared stay cleared.
   */
  public void compareWith(boolean[] batchBools, TechnologyData other) {
    // The loop stops at the shorter of the two arrays, so flags beyond fValues stay untouched;
    // index 0 is never compared, and other must not be null.
    for (int i = 1; i < fValues.length && i < batchBools.length; i++) {
      // a missing value and an empty one count as equal
      String a = fValues[i] == null ? "" : fValues[i];
      String b = other.fValues[i] == null ? "" : other.fValues[i];
      if (!a.equals(b)) {
        batchBools[i] = false;
      }
    }
  }

  /**
   * Table row: indexArray is indexed by the value number (AssayFieldname numbers, custom column n
   * at 20 + n) and holds the 1-based view column, 0 for columns not shown. level and study are
   * those of FileString.getFileListPF/DF.
   */
  protected String[] getValueArray(byte indexArray[], int viewSize, int level, StudyGroup study) {
    // The superclass fills the common columns first; the file and status entries below then set
    // their own slots, and setValues fills the rest.
    String valueArray[] = super.getValueArray(indexArray, viewSize);
    int colnum = indexArray[AssayFieldname.PROTOCOLnum];
    // A colnum of 0 means the column is not in the view; otherwise slot colnum - 1 of the row is
    // written.
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileListPF(level, getProtocolFiles(), getId(), study,
                                                        isPending(), colnum);
    }
    colnum = indexArray[AssayFieldname.DATAFILESnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileListDF(level, getDataFiles(), getId(), study,
                                                        isPending(), colnum);
    }
    colnum = indexArray[AssayFieldname.EXPORTSTATUSnum];
    if (colnum > 0) {
      Technology techn = getTechnology();
      // A missing technology or a technology without a transfer type both yield an empty name
      // rather than null, so getExportStatusImage always gets a string.
      TransferType transfer = techn == null ? null : techn.getTransferType();
      valueArray[colnum - 1] = FileString.getExportStatusImage(getExportStatus(),
          transfer == null ? "" : transfer.getVisibleName());
    }
    setValues(valueArray, indexArray);
    return valueArray;
  }

  /**
   * Same columns as getValueArray, with plain text: the user file names, comma separated, and
   * the export status number.
   */
  @Override
  public String[] getValueArrayForExport(byte indexArray[], int viewSize) {
    // Starts from the same two-argument superclass row as getValueArray, so the common columns
    // match between the view and the export.
    String valueArray[] = super.getValueArray(indexArray, viewSize);
    int colnum = indexArray[AssayFieldname.PROTOCOLnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileList(getProtocolFiles());
    }
    colnum = indexArray[AssayFieldname.DATAFILESnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = FileString.getFileList(getDataFiles());
    }
    colnum = indexArray[AssayFieldname.EXPORTSTATUSnum];
    // A null export status leaves whatever the superclass put in that slot instead of writing
    // text.
    if (colnum > 0 && getExportStatus() != null) {
      valueArray[colnum - 1] = getExportStatus().toString();
    }
    setValues(valueArray, indexArray);
    return valueArray;
  }

  // identifier, sims references and custom columns, shared by both value arrays
  protected void setValues(String valueArray[], byte indexArray[]) {
    // Value numbers absent from the view hold 0 in indexArray and are skipped; null getter values
    // are copied into the row as null.
    int colnum = indexArray[AssayFieldname.IDENTIFSTRINGnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = getIdentifString();
    }
    colnum = indexArray[AssayFieldname.SIMSCOLLECTIONnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = getSimsCollectionName();
    }
    colnum = indexArray[AssayFieldname.SIMSREFIDnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = getSimsRefId();
    }
    colnum = indexArray[AssayFieldname.SIMSBOTTOMnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = getSimsBottomReference();
    }
    colnum = indexArray[AssayFieldname.SIMSMIDDLEnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = getSimsMiddleReference();
    }
    colnum = indexArray[AssayFieldname.SIMSTOPnum];
    if (colnum > 0) {
      valueArray[colnum - 1] = getSimsTopReference();
    }
    // Custom column i reads its view position from indexArray[COMMON_PARAM_COUNT + i]. The loop
    // ends at whichever of fValues and indexArray runs out first, so a short indexArray leaves the
    // higher custom columns out of the row.
    for (int i = 1; i < fValues.length && AssayTypeName.COMMON_PARAM_COUNT + i < indexArray.length; i++) {
      colnum = indexArray[AssayTypeName.COMMON_PARAM_COUNT + i];
      if (colnum > 0) {
        valueArray[colnum - 1] = fValues[i];
      }
    }
  }

  /**
   * Each pair maps custom column n straight to fValues[n]. F063 uses index 63, so PARAM_COUNT must
   * be at least 64 or these accessors throw ArrayIndexOutOfBoundsException.
   */
  public String getF001() {return fValues[1];}
  public void setF001(String val) {fValues[1] = val;}
  public String getF002() {return fValues[2];}
  public void setF002(String val) {fValues[2] = val;}
  public String getF003() {return fValues[3];}
  public void setF003(String val) {fValues[3] = val;}
  public String getF004() {return fValues[4];}
  public void setF004(String val) {fValues[4] = val;}
  public String getF005() {return fValues[5];}
  public void setF005(String val) {fValues[5] = val;}
  public String getF006() {return fValues[6];}
  public void setF006(String val) {fValues[6] = val;}
  public String getF007() {return fValues[7];}
  public void setF007(String val) {fValues[7] = val;}
  public String getF008() {return fValues[8];}
  public void setF008(String val) {fValues[8] = val;}
  public String getF009() {return fValues[9];}
  public void setF009(String val) {fValues[9] = val;}
  public String getF010() {return fValues[10];}
  public void setF010(String val) {fValues[10] = val;}
  public String getF011() {return fValues[11];}
  public void setF011(String val) {fValues[11] = val;}
  public String getF012() {return fValues[12];}
  public void setF012(String val) {fValues[12] = val;}
  public String getF013() {return fValues[13];}
  public void setF013(String val) {fValues[13] = val;}
  public String getF014() {return fValues[14];}
  public void setF014(String val) {fValues[14] = val;}
  public String getF015() {return fValues[15];}
  public void setF015(String val) {fValues[15] = val;}
  public String getF016() {return fValues[16];}
  public void setF016(String val) {fValues[16] = val;}
  public String getF017() {return fValues[17];}
  public void setF017(String val) {fValues[17] = val;}
  public String getF018() {return fValues[18];}
  public void setF018(String val) {fValues[18] = val;}
  public String getF019() {return fValues[19];}
  public void setF019(String val) {fValues[19] = val;}
  public String getF020() {return fValues[20];}
  public void setF020(String val) {fValues[20] = val;}
  public String getF021() {return fValues[21];}
  public void setF021(String val) {fValues[21] = val;}
  public String getF022() {return fValues[22];}
  public void setF022(String val) {fValues[22] = val;}
  public String getF023() {return fValues[23];}
  public void setF023(String val) {fValues[23] = val;}
  public String getF024() {return fValues[24];}
  public void setF024(String val) {fValues[24] = val;}
  public String getF025() {return fValues[25];}
  public void setF025(String val) {fValues[25] = val;}
  public String getF026() {return fValues[26];}
  public void setF026(String val) {fValues[26] = val;}
  public String getF027() {return fValues[27];}
  public void setF027(String val) {fValues[27] = val;}
  public String getF028() {return fValues[28];}
  public void setF028(String val) {fValues[28] = val;}
  public String getF029() {return fValues[29];}
  public void setF029(String val) {fValues[29] = val;}
  public String getF030() {return fValues[30];}
  public void setF030(String val) {fValues[30] = val;}
  public String getF031() {return fValues[31];}
  public void setF031(String val) {fValues[31] = val;}
  public String getF032() {return fValues[32];}
  public void setF032(String val) {fValues[32] = val;}
  public String getF033() {return fValues[33];}
  public void setF033(String val) {fValues[33] = val;}
  public String getF034() {return fValues[34];}
  public void setF034(String val) {fValues[34] = val;}
  public String getF035() {return fValues[35];}
  public void setF035(String val) {fValues[35] = val;}
  public String getF036() {return fValues[36];}
  public void setF036(String val) {fValues[36] = val;}
  public String getF037() {return fValues[37];}
  public void setF037(String val) {fValues[37] = val;}
  public String getF038() {return fValues[38];}
  public void setF038(String val) {fValues[38] = val;}
  public String getF039() {return fValues[39];}
  public void setF039(String val) {fValues[39] = val;}
  public String getF040() {return fValues[40];}
  public void setF040(String val) {fValues[40] = val;}
  public String getF041() {return fValues[41];}
  public void setF041(String val) {fValues[41] = val;}
  public String getF042() {return fValues[42];}
  public void setF042(String val) {fValues[42] = val;}
  public String getF043() {return fValues[43];}
  public void setF043(String val) {fValues[43] = val;}
  public String getF044() {return fValues[44];}
  public void setF044(String val) {fValues[44] = val;}
  public String getF045() {return fValues[45];}
  public void setF045(String val) {fValues[45] = val;}
  public String getF046() {return fValues[46];}
  public void setF046(String val) {fValues[46] = val;}
  public String getF047() {return fValues[47];}
  public void setF047(String val) {fValues[47] = val;}
  public String getF048() {return fValues[48];}
  public void setF048(String val) {fValues[48] = val;}
  public String getF049() {return fValues[49];}
  public void setF049(String val) {fValues[49] = val;}
  public String getF050() {return fValues[50];}
  public void setF050(String val) {fValues[50] = val;}
  public String getF051() {return fValues[51];}
  public void setF051(String val) {fValues[51] = val;}
  public String getF052() {return fValues[52];}
  public void setF052(String val) {fValues[52] = val;}
  public String getF053() {return fValues[53];}
  public void setF053(String val) {fValues[53] = val;}
  public String getF054() {return fValues[54];}
  public void setF054(String val) {fValues[54] = val;}
  public String getF055() {return fValues[55];}
  public void setF055(String val) {fValues[55] = val;}
  public String getF056() {return fValues[56];}
  public void setF056(String val) {fValues[56] = val;}
  public String getF057() {return fValues[57];}
  public void setF057(String val) {fValues[57] = val;}
  public String getF058() {return fValues[58];}
  public void setF058(String val) {fValues[58] = val;}
  public String getF059() {return fValues[59];}
  public void setF059(String val) {fValues[59] = val;}
  public String getF060() {return fValues[60];}
  public void setF060(String val) {fValues[60] = val;}
  public String getF061() {return fValues[61];}
  public void setF061(String val) {fValues[61] = val;}
  public String getF062() {return fValues[62];}
  public void setF062(String val) {fValues[62] = val;}
  public String getF063() {return fValues[63];}
  public void setF063(String val) {fValues[63] = val;}
}
