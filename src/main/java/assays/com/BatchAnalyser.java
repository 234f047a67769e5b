/*
 * Validates a tab-separated batch upload in two passes and then turns the accepted rows into
 * StudyView, StudyGroup or Assay objects. takeRequest sets the options first. startOfAnalysis
 * reads the single header line, maps each column to a metadata parameter and collects header error
 * codes. endOfAnalysis reads the data lines from the same open stream and stores each row with a
 * parallel array of error codes. The results are read back as HTML preview rows through the
 * Iterator methods, as marked text through the export iterator, or as filled objects through
 * startIterator, hasNextElement and nextElement, after which ProcessFiles copies or queues the
 * files each row names.
 */
package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayFieldname;
import assays.hibernate.AssayTypeName;
import assays.hibernate.DataType;
import assays.hibernate.MetadataManager;
import assays.hibernate.PendingTask;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.TechnologyData;
import assays.hibernate.TempMetaData;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

// /////////////////////////////////////////////////////////////////////////
public final class BatchAnalyser implements Iterator { // //////////////

    // //////////////////////// C O M M O N /////////////////////////////////
    private UserHttpSession session;

    // // I N P U T /////////////////////////////////////////////////////////
    private FileInputStream fis = null;

    /**
     * Index of the next unread byte in buffer. readByte refills the buffer once head reaches tail,
     * and getStartOfLine steps it back by one to push a byte back.
     */
    private int head = 0;

    /**
     * Count of valid bytes from the last read. It is zero or -1 once the stream is exhausted, so
     * head >= tail stays true and every later call tries to read again.
     */
    private int tail = 0;

    /**
     * Chunk size passed to each fis.read call. It also sizes buffer, so the two must stay equal.
     */
    private int bufSize = 16334;

    private byte buffer[] = new byte[bufSize];

    /**
     * Set by getLexem and flashLine when a CR, LF or end of input ends the current line, and
     * cleared by getStartOfLine. Both the header loop and the data column loop stop taking cells
     * once it is true.
     */
    private boolean eol = false; // end of line

    /**
     * Once true, endOfAnalysis stops reading data lines. getLexem and getStartOfLine set it on end
     * of stream, and flashLine also sets it on a zero byte.
     */
    private boolean eof = false; // end of file

    /**
     * Sticky flag raised by any header or row error. No method shown ever resets it, so one object
     * serves one upload.
     */
    private boolean isError = false; // total error detection

    /**
     * Starts true, so the header counts as failed until startOfAnalysis finishes. If the parameter
     * file is missing, the method returns before the assignment at its end, and the flag stays
     * true.
     */
    private boolean isHeaderError = true; // header error detection

    /**
     * Raised when a row names a file but no zip reader could be opened. The row itself gets no
     * error code for this.
     */
    private boolean isZipError = false; // no zip file uploaded

    private boolean isFtpFile = false; // file from ftp

    private boolean isFtpDirec = false; // directory from ftp

    /**
     * Set by takeRequest when the parent element comes from the request and not from each row. The
     * parent is the StudyView at level 1 and the StudyGroup at level 2.
     */
    private boolean underFix = false; // under a fixed item

    private boolean underView = false; // under a study view

    /**
     * Name returned by checkRequiredParameter. It is appended to message 17 in the header output.
     */
    private String missingFieldName = null; // missing mandatory field

    /**
     * 0, 1 or 2, matching the top, middle and bottom prefixes in the header. startIterator and the
     * nextElement overloads use it to choose StudyView, StudyGroup or Assay handling.
     */
    private int level; // level of this loader

    /**
     * Read once from the session and passed to the top prefix and top singular lookups.
     */
    private int topNum; // topNum for study session

    /**
     * Caps the header at maxcolumncount - 1 columns, so index sizeNum always fits the arrays sized
     * by this value.
     */
    private int maxcolumncount = 128; // limit of number of fields

    /**
     * Sizes the key and type tables in startOfAnalysis. At most this many distinct '#' keys per
     * kind fit.
     */
    private int maxcolumncount05 = 64; // half of maxcolumncount

    /**
     * -1 while no such column exists. If several header cells map to the same field, the last one
     * wins.
     */
    private int simsCollectNum = -1; // index of sims collection names

    private int simsBottomNum = -1; // index of sims assay reference ids

    private int simsMiddleNum = -1; // index of sims study group reference ids

    private int simsTopNum = -1; // index of sims study view reference ids

    /**
     * Lookup table indexed by error code. Codes above 100 are warnings and use the message at code
     * - 100, so 123 shows "Unused field" and 102 shows "Unknown keyword in header". Code 0 means
     * no error and is never looked up.
     */
    private static final String[] errorMessage = { "ALIQUOT",
            "Parameter file read error", "Unknown keyword in header",
            "Unknown file type", "Invalid structure of header",
            "Missing field", "Too many fields", "Duplicate ID",
            "Zip file not uploaded", "File not in zip",
            "Invalid SIMS reference", "Duplicate id in data base",
            "Unzip error", "Invalid value", "Sorry, unsupported type",
            "File not in directory", "Mandatory value missing",
            "Mandatory keyword missing:", "File used repeatedly",
            "Object doesn't exist", "Missing top id", // 20
            "Missing middle id", "Missing bottom id", "Unused field",
            "Duplicate file type", "Insufficient user rights",
            "Insufficient user rights for file read" };

    /**
     * Columns 0-4 of every record are reserved. Slot 0 holds "DUPL" or "", slot 1 the top element
     * id, slot 2 the middle element id, slot 3 the rights mark ("0", "OK" or "INSUF") and slot 4
     * the SIMS reference id. Header cells therefore start at index 5.
     */
    private int startNum = 5; // first data column number

    /**
     * Grows by one per header cell, so afterwards it is one past the last column. Index sizeNum in
     * headerError and in each row's error array holds errors for the whole line, not for one cell.
     */
    private int sizeNum = startNum; // number of columns in input

    /**
     * Parameter for each column. It is null for unrecognised cells and for cells of another level,
     * except identifier columns.
     */
    private TempMetaData paramArray[]; // parameter array

    /**
     * Parallel to errorList. Entry i of each list belongs to the same data line.
     */
    private List recordList = null; // data records

    private List errorList = null; // error codes of data records

    /**
     * Shared by the preview, export and element iteration. Starting any of them resets this
     * iterator for the others.
     */
    private Iterator recordIterator; // data record iterator

    private Iterator errorIterator; // error record iterator

    private byte headerError[]; // error type in header

    private String headerRecord[]; // header texts

    /**
     * Set by hasNextElement and read by getStudyView and the nextElement overloads. hasNextElement
     * must therefore run before each of them.
     */
    private String myNextRecord[]; // next data record

    /**
     * Column of the top-level identifier. 0 means no such column, since column 0 is never a header
     * column; studyNum and assayNum use the same convention.
     */
    private int viewNum = 0; // view identifier column num.

    private int studyNum = 0; // study identifier column num.

    private int assayNum = 0; // assay identifier column num.

    /**
     * Header count of data-file columns. Together with protocolFileNum it sizes the per-row file
     * list in endOfAnalysis and dataFileNames in startIterator.
     */
    private int dataFileNum = 0; // number of data files

    /**
     * Non-empty data-file cells in the record last passed to nextElement. ProcessFiles reads this
     * count, so it must follow nextElement for the same record.
     */
    private int dataFileNum1; // data files in current record

    private String dataFileNames[]; // aggregated data file names

    private int protocolFileNum = 0; // number of protocol files

    private int protocolFileNum1; // protocol files in current record

    private String protocolFileNames[]; // aggregated protocol file names

    /**
     * During header parsing it holds a '#' key index for file columns. The resolving pass then
     * turns that into the column number of the matching type column, or -1. For a type column that
     * some file column uses, the entry is set to 1; an unused type column keeps -1.
     */
    private int fileToTypeKey[]; // keys for protocol data types

    /**
     * Type name passed to FileString when a data-file column has no linked type column;
     * protocolType serves protocol files the same way.
     */
    private String dataType = "0";

    private String protocolType = "0"; // general protocol file type

    /**
     * Read from "gener_ids" in takeRequest. When above zero, identifier columns become warnings
     * and nextElement numbers new objects from generNum.
     */
    private int generIds = 0; // 0 - identifiers taken from data

    // 1 - generates new aly identifiers

    private int unrecIds = 0; // 0 - unrecognized fields generate error

    // 1 - unrecognized fields generate warning

    private int duplicIds = 0; // 0 - duplicate ids generate error

    // 1 - duplicate ids generate warning

    private File ftpFile = null;

    /**
     * Resolved under the FTP root in takeRequest. Each file cell is then looked up inside this
     * directory.
     */
    private File ftpDirec = null;

    /**
     * Raw id string from the request. endOfAnalysis copies it into slot 1 of every row; middleId
     * goes into slot 2 the same way.
     */
    private String topId = null;

    private String middleId = null;

    /**
     * Fixed parent elements loaded in takeRequest. They stay null unless underFix was set and the
     * lookup found the object.
     */
    private StudyView topEl = null;

    private StudyGroup middleEl = null;

    /**
     * Seeded by startIterator from the session maximum for the level. Each nextElement call that
     * generates an id takes the current value and then increments it.
     */
    private int generNum = 0; // for creating new object identifiers

    // ////////////////////////////////////////////////////////////////////////
    // constructor //
    // ////////////////////////////////////////////////////////////////////////
    public BatchAnalyser(UserHttpSession userSession, int level) {
        // The constructor only stores the session and level and reads topNum. Options still have
        // to come from takeRequest before startOfAnalysis runs.
        session = userSession;
        this.level = level;
        topNum = session.getTopNum();
    }

    // //////////////////////////////////////////////////////////////////////////
    // 1) read one byte from parameter or data file //
    // //////////////////////////////////////////////////////////////////////////
    private int readByte() throws IOException {
        // The buffer is empty once head reaches tail. fis.read then returns up to bufSize bytes,
        // or -1 at end of stream.
        if (head >= tail) { // read next buffer
            head = 0;
            tail = fis.read(buffer, head, bufSize);
            // A read of 0 or -1 bytes reports end of input, and head stays 0. Later calls
            // therefore keep returning -1.
            if (tail < 1) {
                return -1;
            }
        }
        // unsigned, so that only end of file gives a negative value
        return buffer[head++] & 0xff;
    }

    // /////////////////////////////////////////////////////////////////////////
    // 2) read next lexem from parameter or data header file //
    // /////////////////////////////////////////////////////////////////////////
    private String getLexem() throws IOException {
        // Reads one cell. A tab (9) ends the cell without ending the line, a CR or LF sets eol,
        // and end of stream sets eol and eof. A zero byte also ends the cell, without setting
        // either flag. For the input "a\tb\r\n", the first call returns "a" with eol false and the
        // second returns "b" with eol true; the LF stays in the stream for getStartOfLine.
        StringWriter sw = new StringWriter(100);
        int b = readByte();
        while (b > 0 && b != 9) {
            if (b == 0x0d || b == 0x0a) {
                eol = true;
                break;
            }
            // Each byte becomes one char with the same code, so multi-byte characters come through
            // as several chars.
            sw.write(b);
            b = readByte();
        }
        if (b < 0) {
            eol = true;
            eof = true;
        }
        return sw.toString();
    }

    // //////////////////////////////////////////////////////////////////////////
    // 3) find data line in a data file //
    // //////////////////////////////////////////////////////////////////////////
    private void getStartOfLine() throws IOException {
        // Skips every CR and LF, including blank lines, then pushes the first real byte back. The
        // initial 0x0d is there only to enter the loop.
        int b = 0x0d;
        while (b == 0x0d || b == 0x0a) {
            b = readByte();
        }
        // Only line breaks remained before the end, so no further line exists and both flags are
        // raised.
        if (b < 0) {
            eof = true;
            eol = true; // empty line at end of file
        } else {
            eol = false;
            // The byte was just taken from the current buffer, so head is at least 1 and stepping
            // back is in range even right after a refill.
            --head;
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // 4) flash line in data file //
    // ////////////////////////////////////////////////////////////////////////
    private void flashLine() throws IOException {
        // Throws away the rest of a line that has more cells than the header. The seed value 1
        // only enters the loop, which ends on CR, LF, end of stream or a zero byte.
        int b = 1;
        while (b > 0 && b != 0x0d && b != 0x0a) {
            b = readByte();
        }
        eol = true;
        // A zero byte is treated like end of stream here as well.
        if (b <= 0) {
            eof = true;
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // 5) find key of protocol type or data type //
    // ///////////////////////////////////////////////////////////////////////
    private String findKey(String pName) {
        // Returns the suffix from '#' onward as the grouping key, or "" when there is no '#' or it
        // sits before position 3. For example, "abcd#x" gives "#x", while "ab#x" and "abcd" both
        // give "". All columns without a key therefore share the key "".
        int j = pName.indexOf('#');
        String key = "";
        if (j >= 3) {
            key = pName.substring(j);
        }
        return key;
    }

    // ///////////////////////////////////////////////////////////////////////
    // 6) adds key of protocol type or data type //
    // ///////////////////////////////////////////////////////////////////////
    private int addTypeKey(String key, String keys[], int keyCount) {
        // Linear search through the keys seen so far. On a miss the key is stored at keyCount and
        // that index is returned, and the caller increments its count when the result equals the
        // old count.
        for (int i = 0; i < keyCount; i++) {
            if (key.equals(keys[i])) {
                return i;
            }
        }
        keys[keyCount] = key;
        return keyCount;
    }

    //
    // ////////////////////////////////////////////////////////////////////////
    // // 7) Analyses parameter file header and prepares for experiment files
    // //
    // ////////////////////////////////////////////////////////////////////////
    public void startOfAnalysis() throws Exception {
        // Reads the single header line of the parameter file, maps each column to a TempMetaData
        // and records header error codes. Depends on the options set by takeRequest. Leaves fis at
        // the first data line for endOfAnalysis, or closes it after a header error.
        File paramFile = session.getParameterTempFile();
        // All per-column tables are reallocated, so each call starts from empty state except for
        // sizeNum and the counters in fields.
        headerError = new byte[maxcolumncount];
        headerRecord = new String[maxcolumncount];
        paramArray = new TempMetaData[maxcolumncount];
        String dataTypeKey[] = new String[maxcolumncount05];
        String protTypeKey[] = new String[maxcolumncount05];
        fileToTypeKey = new int[maxcolumncount];
        // -1 marks a file column that has no linked type column.
        for (int k = 0; k < maxcolumncount; k++) {
            fileToTypeKey[k] = -1;
        }
        // Maps a data-type key index to the column that carries that type. -1 means no type column
        // for the key yet; keyToProtType below works the same way.
        int keyToDataType[] = new int[maxcolumncount05];
        for (int k = 0; k < maxcolumncount05; k++) {
            keyToDataType[k] = -1;
        }
        int keyToProtType[] = new int[maxcolumncount05];
        for (int k = 0; k < maxcolumncount05; k++) {
            keyToProtType[k] = -1;
        }
        int dataTypeKeyCount = 0;
        int protTypeKeyCount = 0;
        //
        MetadataManager mdm = session.getMetadataManager();
        // Column numbers from an earlier run are cleared before setTempColumnNumber records the
        // new ones.
        mdm.clearTempColumnNumber(level);
        //
        for (int i = 0; i < maxcolumncount; i++) {
            headerError[i] = 0;
        }
        //
        if (paramFile == null) {
            // Code 1 goes into the line slot, which is column 5 because sizeNum still equals
            // startNum. The early return leaves fis null, and endOfAnalysis checks for that.
            headerError[sizeNum] = 1; // cannot read parameter file
            isError = true;
            return;
        }
        //
        try {
            // The stream stays open on success, so endOfAnalysis can continue with the first data
            // line.
            fis = new FileInputStream(paramFile);
            getStartOfLine();
            //
            while (!eol) {
                TempMetaData tmd = null;
                String lex = getLexem();
                headerRecord[sizeNum] = lex;
                int myLevel = -1;
                // A dot at position 1 or later may end a level prefix, and the prefix kept
                // includes the dot. For example, if "P." equals the middle prefix, "P.Group.Name"
                // gives myLevel 1, lex becomes "Group.Name" and k becomes 5.
                int k = lex.indexOf('.');
                if (k > 0) {
                    String prefix = lex.substring(0, k + 1).trim();
                    if (prefix.equals(MetadataManager.getTopPrefix(topNum))) {
                        myLevel = 0;
                    } else if (prefix.equals(MetadataManager.getMiddlePrefix())) {
                        myLevel = 1;
                    } else if (prefix.equals(MetadataManager.getBottomPrefix())) {
                        myLevel = 2;
                    }
                    if (myLevel >= 0) { // prefix has been recognized
                        lex = lex.substring(k + 1);
                        k = lex.indexOf('.');
                    }
                }
                // Cells without a known prefix belong to this loader's own level.
                lex = lex.trim();
                if (myLevel < 0) {
                    myLevel = level;
                }
                //
                if (k > 0) {
                    // field name specified
                    if (myLevel == level) {
                        String gName = lex.substring(0, k).trim();
                        String pName = lex.substring(k + 1).trim();
                        tmd = mdm.findParameter(level, gName, pName);
                    }
                } else {
                    // The lookup always uses this loader's level, even for a cell prefixed with
                    // another level. That is how an identifier column of a parent or child level
                    // is recognised, because tmd is kept for identifier columns below.
                    tmd = mdm.findParameter(level, lex);
                    if (tmd != null && level == myLevel) {
                        int num = tmd.getValueNumber();
                        int wNum;
                        switch (num) {
                        case AssayFieldname.PROTOCOLnum: // protocol file name
                            // Each protocol-file column adds to the count, and its '#' key is
                            // stored so the resolving pass can link it to a protocol-type column
                            // with the same key.
                            ++protocolFileNum;
                            wNum = addTypeKey(findKey(lex), protTypeKey,
                                    protTypeKeyCount);
                            if (wNum == protTypeKeyCount) {
                                ++protTypeKeyCount;
                            }
                            fileToTypeKey[sizeNum] = wNum;
                            //
                            if (isFtpDirec && (!isInFtpDirectory(ftpDirec)
                                    || !ftpDirec.canRead())) {
                                isError = true;
                                headerError[sizeNum] = 26;
                            }
                            if (isFtpFile && (!isInFtpDirectory(ftpFile)
                                    || !ftpFile.canRead())) {
                                isError = true;
                                headerError[sizeNum] = 26;
                            }
                            break;
                        case AssayFieldname.DATAFILESnum: // data file name
                            // Data-file columns use the same key scheme as protocol files, but
                            // with their own key table.
                            ++dataFileNum;
                            wNum = addTypeKey(findKey(lex), dataTypeKey,
                                    dataTypeKeyCount);
                            if (wNum == dataTypeKeyCount) {
                                ++dataTypeKeyCount;
                            }
                            fileToTypeKey[sizeNum] = wNum;
                            //
                            if (isFtpDirec && (!isInFtpDirectory(ftpDirec)
                                    || !ftpDirec.canRead())) {
                                isError = true;
                                headerError[sizeNum] = 26;
                            }
                            if (isFtpFile && (!isInFtpDirectory(ftpFile)
                                    || !ftpFile.canRead())) {
                                isError = true;
                                headerError[sizeNum] = 26;
                            }
                            break;
                        case AssayFieldname.SIMSCOLLECTIONnum: // SIMS reference
                            simsCollectNum = sizeNum; // not unique
                            break;
                        case AssayFieldname.PROTOCOLTYPEnum: // protocol type
                            wNum = addTypeKey(findKey(lex), protTypeKey,
                                    protTypeKeyCount);
                            if (wNum == protTypeKeyCount) {
                                ++protTypeKeyCount;
                            }
                            // A second type column with the same '#' key gets code 24, "Duplicate
                            // file type"; only the first is linked.
                            if (keyToProtType[wNum] != -1) {
                                // duplicate found
                                isError = true;
                                headerError[sizeNum] = 24;
                            } else {
                                keyToProtType[wNum] = sizeNum;
                            }
                            break;
                        case AssayFieldname.DATAFILESTYPEnum: // data type
                            wNum = addTypeKey(findKey(lex), dataTypeKey,
                                    dataTypeKeyCount);
                            if (wNum == dataTypeKeyCount) {
                                ++dataTypeKeyCount;
                            }
                            if (keyToDataType[wNum] != -1) {
                                // duplicate found
                                isError = true;
                                headerError[sizeNum] = 24;
                            } else {
                                keyToDataType[wNum] = sizeNum;
                            }
                            break;
                        case AssayFieldname.SIMSBOTTOMnum: // assay reference id
                            simsBottomNum = sizeNum; // not unique
                            break;
                        case AssayFieldname.SIMSMIDDLEnum: // study reference id
                            simsMiddleNum = sizeNum; // not unique
                            break;
                        case AssayFieldname.SIMSTOPnum: // study view reference id
                            simsTopNum = sizeNum; // not unique
                            break;
                        }
                    }
                }
                // Records the column number on the parameter, then sorts identifier columns by the
                // level taken from their prefix.
                if (tmd != null) {
                    tmd.setTempColumnNumber(sizeNum);
                    int num = tmd.getValueNumber();
                    if (num == AssayFieldname.IDENTIFSTRINGnum) {
                        if (myLevel == 0) {
                            viewNum = sizeNum;
                        }
                        if (myLevel == 1) {
                            studyNum = sizeNum;
                        }
                        if (myLevel == 2) {
                            assayNum = sizeNum;
                        }
                        // With generated ids, identifier columns are kept but marked as the
                        // warning "Unused field".
                        if (generIds > 0) {
                            headerError[sizeNum] = 123; // unused column
                        }
                    } else {
                        // A non-identifier parameter from another level is dropped. It becomes
                        // error 2, or warning 102 when unrecIds allows unknown fields.
                        if (myLevel != level) {
                            tmd = null;
                            if (unrecIds == 0) {
                                isError = true;
                                headerError[sizeNum] = 2; // unknown text
                            } else {
                                headerError[sizeNum] = 102; // unknown text
                            }
                        }
                    }
                    paramArray[sizeNum] = tmd;
                } else {
                    if (unrecIds == 0) {
                        isError = true;
                        headerError[sizeNum] = 2; // unknown text
                    } else {
                        headerError[sizeNum] = 102; // unknown text
                    }
                }
                // Stops one short of the array size, so index sizeNum remains valid for the line
                // slot. Code 4 is set further down.
                if (++sizeNum == maxcolumncount - 1) {
                    break;
                }
            }
        } catch (Exception ex) {
            // The stream is closed before rethrowing, because no later step would close it.
            if (fis != null) {
                fis.close();
            }
            throw ex;
        }

        // update protocol file names
        for (int k = startNum; k <= sizeNum; k++) {
            TempMetaData param = paramArray[k];
            if (param != null) {
                int num = param.getValueNumber();
                if (num == AssayFieldname.DATAFILESnum) { // data file names
                    int j = fileToTypeKey[k]; // key of data type
                    int l = keyToDataType[j]; // column number for that
                    // type
                    fileToTypeKey[k] = l;
                    if (l >= 0) {
                        fileToTypeKey[l] = 1; // associate column exists
                    }
                } else if (num == AssayFieldname.PROTOCOLnum) { // protocol file names
                    int j = fileToTypeKey[k]; // key of protocol type
                    int l = keyToProtType[j]; // column number for that
                    // type
                    fileToTypeKey[k] = l;
                    if (l >= 0) {
                        fileToTypeKey[l] = 1; // associate column exists
                    }
                }
            }
        }

        // check for associated protocol or data type columns
        for (int k = startNum; k <= sizeNum; k++) {
            TempMetaData param = paramArray[k];
            if (param != null) {
                int num = param.getValueNumber();
                if (num == AssayFieldname.DATAFILESTYPEnum) { // data type
                    int j = fileToTypeKey[k]; // key of data type
                    if (j < 0) { // associate column does not exist
                        headerError[k] = 123; // unused column
                    }
                } else if (num == AssayFieldname.PROTOCOLTYPEnum) { // protocol type
                    int j = fileToTypeKey[k]; // key of protocol type
                    if (j < 0) { // associate column does not exist
                        headerError[k] = 123; // unused column
                    }
                }
            }
        }

        // check for missing fields etc.
        // . SIMS references
        if (simsCollectNum >= 0) { // if not a new collection
            if (simsBottomNum < 0 && simsMiddleNum < 0 && simsTopNum < 0) {
                headerError[simsCollectNum] = 10; // SIMS reference error
                isError = true; // missing SIMS reference in header
            }
        } else {
            // SIMS references not allowed for new collections
            if (simsBottomNum >= 0) {
                headerError[simsBottomNum] = 10; // SIMS reference error
                isError = true;
            }
            if (simsMiddleNum >= 0) {
                headerError[simsMiddleNum] = 10; // SIMS reference error
                isError = true;
            }
            if (simsTopNum >= 0) {
                headerError[simsTopNum] = 10; // SIMS reference error
                isError = true;
            }
        }
        //
        // . identifiers for elements in study sessions,
        if (underFix && level == 1 && topEl == null) {
            headerError[sizeNum] = 20; // missing top id
            isError = true;
        }
        if (underFix && level == 2 && middleEl == null) {
            headerError[sizeNum] = 21; // missing middle id
            isError = true;
        }
        // With ids taken from the data, each level needs its own identifier column. Level 1 also
        // needs a parent view column unless the view is fixed, and level 2 needs a group column
        // unless the group is fixed. Columns the level cannot use get 123. These line-slot codes
        // raise isError further down.
        if (generIds == 0) {
            if (level == 0) {
                if (viewNum == 0) {
                    headerError[sizeNum] = 20; // missing top id
                }
                // unused column
                if (studyNum != 0) {
                    headerError[studyNum] = 123;
                }
                // unused column
                if (assayNum != 0) {
                    headerError[assayNum] = 123;
                }
            } else if (level == 1) {
                if (underFix && viewNum != 0) { // unused column
                    headerError[viewNum] = 123;
                }
                if (studyNum == 0) {
                    headerError[sizeNum] = 21; // missing middle id
                }
                if (assayNum != 0) { // unused column
                    headerError[assayNum] = 123;
                }
            } else if (level == 2) {
                if (viewNum != 0) { // unused column
                    headerError[viewNum] = 123;
                }
                if (underFix) {
                    if (studyNum != 0) { // unused column
                        headerError[studyNum] = 123;
                    }
                } else if (studyNum == 0) {
                    headerError[sizeNum] = 21; // missing middle id
                }
                if (assayNum == 0) {
                    headerError[sizeNum] = 22; // missing id
                }
            }
        }
        // . too many columns
        if (sizeNum == maxcolumncount - 1) {
            headerError[sizeNum] = 4; // too many columns
        }
        // . check mandatory header fields, if any
        missingFieldName = mdm.checkRequiredParameter(level);
        if (missingFieldName != null) {
            headerError[sizeNum] = 17; // missing mandatory value
        }
        // Codes 20-22 and 4 were placed without raising isError, so this check makes any
        // line-level code fatal.
        if (headerError[sizeNum] > 0) {
            isError = true;
        }
        // On a header error the stream is closed here. endOfAnalysis reads from fis, so it depends
        // on a header without errors.
        isHeaderError = isError;
        if (isHeaderError) {
            fis.close();
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // // 8) Analyse data lines of parameter file
    // //
    // ////////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void endOfAnalysis() throws Exception {
        // The sample session opens once, on the first row that names a SIMS collection.
        boolean simsOpen = false;
        // Files named in earlier accepted rows. Rows marked "DUPL" do not add their files, so
        // later rows may use them.
        HashSet<String> fileNames = new HashSet<String>();
        String filex[] = null;
        // Files come from nowhere when a whole FTP directory is used, from the chosen FTP file, or
        // else from the uploaded temporary zip.
        File zipFile = isFtpDirec ? null : isFtpFile ? ftpFile : session
                .getZipTempFile();
        ZipProcessor zipProc = null;

        // create record lists
        recordList = new ArrayList();
        errorList = new ArrayList();

        // fis is null only when startOfAnalysis found no parameter file.
        if (fis == null) {
            return;
        }
        //
        if (dataFileNum > 0 || protocolFileNum > 0) {
            // One slot per file column, the most non-empty file cells a single row can hold.
            filex = new String[dataFileNum + protocolFileNum];
            // An FTP zip outside the FTP root gets no reader. Rows that name files then raise
            // isZipError.
            if (zipFile != null && (!isFtpFile || isInFtpDirectory(zipFile))) {
                zipProc = new ZipProcessor(zipFile);
            }
        }
        StudyView myView;
        StudyGroup myGroup;
        String viewIdent;
        String studyIdent;
        String assayIdent;
        String record[];
        String myRecord[];
        byte myError[];
        try {
            getStartOfLine();
            while (!eof) {
                // Every row starts with the fixed parent ids from the request. Slot 3 stays "0"
                // until a view lookup fills in "OK" or "INSUF".
                myRecord = new String[sizeNum];
                myRecord[0] = "";
                myRecord[1] = topId;
                myRecord[2] = middleId;
                myRecord[3] = "0";
                myRecord[4] = "";
                // One extra slot at index sizeNum holds the line-level error code.
                myError = new byte[sizeNum + 1];
                int iFilex = 0;
                for (int k = 0; k <= sizeNum; k++) {
                    myError[k] = 0;
                }
                String lex;
                // Once the line has run out, each remaining column gets code 5 and the text
                // "error".
                for (int k = startNum; k < sizeNum; k++) {
                    if (eol) {
                        myError[k] = 5; // too few columns in line
                        isError = true;
                        myRecord[k] = "error";
                        continue;
                    }
                    lex = getLexem().trim();
                    // Identifier cells are stored raw here and checked after the whole line is
                    // read. They are marked unused where the level or a fixed parent makes them
                    // unnecessary.
                    if (k == viewNum) {
                        if (topEl != null || level == 2) {
                            myError[viewNum] = 123; // unused field
                        }
                        myRecord[k] = lex;
                        continue;
                    }
                    if (k == studyNum) {
                        if (middleEl != null || level == 0) {
                            myError[studyNum] = 123; // unused field
                        }
                        myRecord[k] = lex;
                        continue;
                    }
                    if (k == assayNum) {
                        if (level < 2) { // unused field
                            myError[assayNum] = 123;
                        }
                        myRecord[k] = lex;
                        continue;
                    }
                    // get column parameter
                    TempMetaData param = paramArray[k];
                    // Unknown columns keep their text for the preview but are not validated.
                    if (param == null) {
                        if (unrecIds == 0) {
                            isError = true;
                            myError[k] = 2; // unknown text
                        } else {
                            myError[k] = 102; // unknown text
                        }
                        myRecord[k] = lex;
                        continue;
                    }
                    int num = param.getValueNumber();
                    switch (num) {
                    // Empty file cells are skipped. A name used by an earlier accepted row gets
                    // code 18 and is not added to this row's list.
                    case AssayFieldname.PROTOCOLnum: // protocol file names
                        if (lex.equals("")) {
                            break;
                        }
                        if (fileNames.contains(lex)) {
                            // file already used
                            myError[k] = 18; // file used repeatedly
                            isError = true;
                            break;
                        }
                        // This break leaves only the inner loop, so the repeated name is still
                        // appended to filex.
                        for (int i = 0; i < iFilex; i++) {
                            if (lex.equals(filex[i])) {
                                myError[k] = 18; // file used again
                                isError = true;
                                break;
                            }
                        }
                        filex[iFilex++] = lex;
                        // In directory mode the name must resolve inside the directory and exist
                        // (otherwise code 15), and must be readable (otherwise code 26).
                        if (isFtpDirec) {
                            File tfile = new File(ftpDirec, lex);
                            if (!isWithin(ftpDirec, tfile) || !tfile.exists()) {
                                myError[k] = 15; // not in directory
                                isError = true;
                            } else if (!tfile.canRead()) {
                                myError[k] = 26; // no read rights
                                isError = true;
                            }
                            break;
                        }
                        // Without a zip reader the row gets no code; only isZipError is raised.
                        if (zipProc == null) {
                            // error - no zip file
                            isZipError = true;
                            break;
                        }
                        Integer zipNum = zipProc.existsFile(lex);
                        if (zipNum == null) {
                            // error - file does not exist in zip
                            myError[k] = 9;
                            isError = true;
                            break;
                        }
                        // For an FTP zip the entry number is kept after a CR so ProcessFiles can
                        // queue the extraction. For example, "a.txt" at entry 4 becomes
                        // "a.txt\r4".
                        if (isFtpFile) {
                            lex = lex + (char) 0x0d + zipNum.toString();
                        }
                        break;
                    case AssayFieldname.DATAFILESnum: // experiment file names
                        if (lex.equals("")) {
                            break;
                        }
                        if (fileNames.contains(lex)) {
                            // file already used
                            myError[k] = 18; // file previously used
                            isError = true;
                            break;
                        }
                        for (int i = 0; i < iFilex; i++) {
                            if (lex.equals(filex[i])) {
                                myError[k] = 18; // file used again
                                isError = true;
                                break;
                            }
                        }
                        filex[iFilex++] = lex;
                        if (isFtpDirec) {
                            File tfile = new File(ftpDirec, lex);
                            if (!isWithin(ftpDirec, tfile) || !tfile.exists()) {
                                myError[k] = 15; // not in directory
                                isError = true;
                            } else if (!tfile.canRead()) {
                                myError[k] = 26; // can't read
                                isError = true;
                            }
                            break;
                        }
                        if (zipProc == null) {
                            // error - no zip file
                            isZipError = true;
                            break;
                        }
                        zipNum = zipProc.existsFile(lex);
                        if (zipNum == null) {
                            // error - file does not exist in zip
                            myError[k] = 9;
                            isError = true;
                            break;
                        }
                        if (isFtpFile) {
                            lex = lex + (char) 0x0d + zipNum.toString();
                        }
                        break;
                    case AssayFieldname.PROTOCOLTYPEnum: // protocol type
                        if (lex.equals("")) {
                            break;
                        }
                        // The type name is resolved for the current technology and stored as name
                        // + CR + id. The preview shows the name, and nextElement passes the id on
                        // to FileString.
                        ProtocolType obj1 = (ProtocolType) session
                                .getObjectByNameForCurrentTechnology(
                                        ProtocolType.class, lex);
                        if (obj1 == null) {
                            myError[k] = 3; // unknown type
                            isError = true;
                            break;
                        }
                        lex = lex + (char) 0x0d + String.valueOf(obj1.getId());
                        break;
                    case AssayFieldname.DATAFILESTYPEnum: // data type
                        if (lex.equals("")) {
                            break;
                        }
                        DataType obj2 = (DataType) session
                                .getObjectByNameForCurrentTechnology(
                                        DataType.class, lex);
                        if (obj2 == null) {
                            myError[k] = 3; // unknown type
                            isError = true;
                            break;
                        }
                        lex = lex + (char) 0x0d + String.valueOf(obj2.getId());
                        break;
                    // Empty values fail only for required parameters. Only parameters numbered
                    // above COMMON_PARAM_COUNT get type checks.
                    default: // other than files and ids
                        if (lex.equals("")) {
                            if (param.isRequired()) {
                                myError[k] = 16; // required value missing
                                isError = true;
                            }
                            break;
                        }
                        if (num > AssayTypeName.COMMON_PARAM_COUNT) {
                            int baseType = param.getBaseType();
                            if (baseType == AssayTypeName.NUMBER) {
                                if (!Util.checkIntegerValue(lex)) {
                                    myError[k] = 13; // invalid integer
                                    isError = true;
                                }
                            } else if (baseType == AssayTypeName.FLOAT) {
                                if (!Util.checkFloatValue(lex)) {
                                    myError[k] = 13; // invalid float
                                    isError = true;
                                }
                            } else if (baseType == AssayTypeName.BOOLEAN) {
                                if (!Util.checkBooleanValue(lex)) {
                                    myError[k] = 13; // invalid boolean
                                    isError = true;
                                }
                            } else if (baseType == AssayTypeName.FLOAT_ARRAY) {
                                // The array checks receive the value with a trailing comma, and on
                                // success the stored form is text + CR + that string. For example,
                                // "1,2" is checked as "1,2," and stored as "1,2\r1,2,".
                                String alex = lex + ',';
                                if (!Util.checkFloatArray(alex)) {
                                    myError[k] = 13; // invalid array
                                    isError = true;
                                } else {
                                    lex = lex + (char) 0x0d + alex;
                                }
                            } else if (baseType == AssayTypeName.NUMBER_ARRAY) {
                                String alex = lex + ',';
                                if (!Util.checkIntegerArray(alex)) {
                                    myError[k] = 13; // invalid array
                                    isError = true;
                                } else {
                                    lex = lex + (char) 0x0d + alex;
                                }
                            } else if (baseType == AssayTypeName.DATETIME) {
                                // Date-times are checked against the format in attribute1, and the
                                // form returned by Util is stored after the CR.
                                String alex = Util.checkDateTimeValue(lex,
                                        param.getAttribute1());
                                if (alex == null) {
                                    myError[k] = 13; // invalid date
                                    isError = true;
                                } else {
                                    lex = lex + (char) 0x0d + alex;
                                }
                            } else if (baseType == AssayTypeName.TIME) {
                                // Here the comma is appended to lex itself, so the shown text
                                // before the CR also ends with a comma.
                                lex = lex + ',';
                                String alex = Util.checkTimeValue(lex,
                                        param.getAttribute1());
                                if (alex == null) {
                                    myError[k] = 13; // invalid time
                                    isError = true;
                                } else {
                                    lex = lex + (char) 0x0d + alex;
                                }
                            } else if (baseType == AssayTypeName.TABLE) {
                                // An unknown vocabulary value yields the id "0". The value and
                                // that id are stored even though the cell is flagged.
                                Vocabulary vocabulary = (Vocabulary) session
                                        .getObjectById(Vocabulary.class, param
                                                .getVocabularyId());
                                String id = vocabulary.getIdByValue(lex);
                                if (id.equals("0")) {
                                    myError[k] = 13; // invalid value
                                    isError = true;
                                }
                                lex = lex + (char) 0x0d + id;
                            }
                        }
                    }
                    myRecord[k] = lex; // add value
                }
                // Cells left over after the last column are discarded, and the line slot gets code
                // 6.
                if (!eol) {
                    flashLine();
                    myError[sizeNum] = 6; // too many columns in line
                    isError = true;
                }
                //
                if (simsCollectNum >= 0) {
                    String collectId = myRecord[simsCollectNum];
                    if (collectId.equals("")) {
                        if (simsTopNum >= 0) {
                            if (!myRecord[simsTopNum].equals("")) {
                                myError[simsTopNum] = 10; // SIMS reference
                                // error
                                isError = true;
                            }
                        }
                        if (simsMiddleNum >= 0) {
                            if (!myRecord[simsMiddleNum].equals("")) {
                                myError[simsMiddleNum] = 10; // SIMS reference
                                // error
                                isError = true;
                            }
                        }
                        if (simsBottomNum >= 0) {
                            if (!myRecord[simsBottomNum].equals("")) {
                                myError[simsBottomNum] = 10; // SIMS reference
                                // error
                                isError = true;
                            }
                        }
                    } else {
                        if (!simsOpen) {
                            session.openSampleSession();
                            simsOpen = true;
                        }
                        boolean flag = false;
                        if (simsTopNum >= 0) {
                            Long aid = session.checkSimsId(collectId,
                                    myRecord[simsTopNum], 1);
                            if (aid != null) { // not null value
                                flag = true;
                                if (aid.longValue() == 0) {
                                    myError[simsTopNum] = 10; // SIMS reference
                                    // error
                                    isError = true;
                                } else {
                                    myRecord[4] = aid.toString();
                                }
                            }
                        }
                        if (simsMiddleNum >= 0) {
                            Long aid = session.checkSimsId(collectId,
                                    myRecord[simsMiddleNum], 2);
                            if (aid != null) { // not null value
                                if (flag) {
                                    myError[simsMiddleNum] = 10; // SIMS
                                    // reference
                                    // error
                                    isError = true;
                                } else {
                                    flag = true;
                                    if (aid.longValue() == 0) {
                                        myError[simsMiddleNum] = 10; // SIMS
                                        // reference
                                        // error
                                        isError = true;
                                    } else {
                                        myRecord[4] = aid.toString();
                                    }
                                }
                            }
                        }
                        if (simsBottomNum >= 0) {
                            Long aid = session.checkSimsId(collectId,
                                    myRecord[simsBottomNum], 3);
                            if (aid != null) { // not null value
                                if (flag) {
                                    myError[simsBottomNum] = 10; // SIMS
                                    // reference
                                    // error
                                    isError = true;
                                } else {
                                    flag = true;
                                    if (aid.longValue() == 0) {
                                        myError[simsBottomNum] = 10; // SIMS
                                        // reference
                                        // error
                                        isError = true;
                                    } else {
                                        myRecord[4] = aid.toString();
                                    }
                                }
                            }
                        }
                        if (!flag) {
                            myError[simsCollectNum] = 10; // SIMS reference
                            // error
                            isError = true;
                        }
                    }
                }
                viewIdent = null;
                studyIdent = null;
                assayIdent = null;
                // With generated ids the identifier cells carry no meaning, so all of them become
                // warnings.
                if (generIds > 0) { // new identifiers ==> no useful values
                    // in analyser
                    if (viewNum > 0) {
                        myError[viewNum] = 123; // viewNum field not used
                    }
                    if (studyNum > 0) {
                        myError[studyNum] = 123; // studyNum field not used
                    }
                    if (assayNum > 0) {
                        myError[assayNum] = 123; // assayNum field not used
                    }
                } else {
                    // The view id is checked at levels 0 and 1 unless the top is fixed. At level 0
                    // a result of 3 is a duplicate and any other non-zero result is error 20. At
                    // level 1 any result other than 3 is error 20. The remaining cases fall
                    // through to the search below.
                    if (viewNum > 0 && !underFix && level < 2) { // check
                        // viewNum
                        // id
                        viewIdent = myRecord[viewNum];
                        int checkP = session.checkStudyViewId(viewIdent);
                        if (level == 0 && checkP == 3) {
                            // duplicate id in study view, must check next
                            if (duplicIds > 0) {
                                myError[viewNum] = 107; // dup. ids in data file
                                myRecord[0] = "DUPL";
                            } else {
                                myError[viewNum] = 7; // dup. ids in data file
                                isError = true;
                            }
                        } else if (level == 0 && checkP != 0) {
                            myError[viewNum] = 20; // problems with id
                            isError = true;
                        } else if (level > 0 && checkP != 3) {
                            myError[viewNum] = 20; // problems with id
                            isError = true;
                        } else { // new id in study view or old in assay
                            // An earlier row with the same view id gives its resolved id and
                            // rights mark to this row. At level 0 that is a duplicate in the file;
                            // at level 1 the copied values must show an existing view with rights
                            // "OK".
                            Iterator iter = recordList.iterator();
                            boolean found = false;
                            while (iter.hasNext()) {
                                record = (String[]) iter.next();
                                if (record[viewNum].equals(viewIdent)) {
                                    myRecord[1] = record[1];
                                    myRecord[3] = record[3];
                                    found = true;
                                    if (level == 0) {
                                        if (duplicIds > 0) {
                                            // id already used before
                                            myError[viewNum] = 107; // dup.
                                            // ids in
                                            // data
                                            // file
                                            myRecord[0] = "DUPL";
                                        } else {
                                            // id already used before
                                            myError[viewNum] = 7; // dup. ids
                                            // in data
                                            // file
                                            isError = true;
                                        }
                                    } else if (myRecord[1] == null) {
                                        // id not found
                                        myError[viewNum] = 19; // object not
                                        // found
                                        isError = true;
                                    } else if (myRecord[3] == null
                                            || !myRecord[3].equals("OK")) {
                                        // id not found
                                        myError[viewNum] = 25; // insufficient
                                        // user rights
                                        isError = true;
                                    }
                                    break;
                                }
                            }
                            if (!found) { // not used before in this file
                                // The first use in the file looks the view up. Rights below 3000
                                // are marked "INSUF". At level 0 an existing view is a database
                                // duplicate (11, or warning 111); at level 1 it must carry "OK".
                                myView = session.getStudyViewFromId(viewIdent);
                                if (myView == null) {
                                    myRecord[1] = null;
                                    if (level > 0) {
                                        // id not found
                                        myError[viewNum] = 19; // object not
                                        // found
                                        isError = true;
                                    }
                                } else { // object exists in data base
                                    myRecord[1] = myView.getId().toString();
                                    myRecord[3] = session
                                            .getGrantedRights(myView) < 3000 ? "INSUF"
                                            : "OK";
                                    if (level == 0) {
                                        if (duplicIds > 0) {
                                            // id already used in data base
                                            myError[viewNum] = 111; // dup.
                                            // ids in
                                            // data
                                            // file
                                            myRecord[0] = "DUPL";
                                        } else {
                                            // id already used in data base
                                            myError[viewNum] = 11; // dup. ids
                                            // in data
                                            // file
                                            isError = true;
                                        }
                                    } else if (myRecord[3] == null
                                            || !myRecord[3].equals("OK")) {
                                        // id not found
                                        myError[viewNum] = 25; // insufficient
                                        // user rights
                                        isError = true;
                                    }
                                }
                            }
                        }
                    }
                    // The group id is checked at level 1, or at level 2 when the group is not
                    // fixed. At level 1 an existing id, in this file or in the database, is a
                    // duplicate. At level 2 the id must resolve, or the row gets code 19.
                    if (studyNum > 0 && (level == 1 || level == 2 && !underFix)) {
                        studyIdent = myRecord[studyNum];
                        if (studyIdent == null || studyIdent.equals("")) {
                            // missing id
                            myError[studyNum] = 21;
                            isError = true;
                        } else {
                            Iterator iter = recordList.iterator();
                            boolean found = false;
                            while (iter.hasNext()) {
                                record = (String[]) iter.next();
                                if (record[studyNum].equals(studyIdent)) {
                                    myRecord[2] = record[2];
                                    found = true;
                                    if (level == 1) {
                                        if (duplicIds > 0) {
                                            // id already used before
                                            myError[studyNum] = 107; // dup.
                                            // ids in
                                            // data
                                            // file
                                            myRecord[0] = "DUPL";
                                        } else {
                                            // id already used before
                                            myError[studyNum] = 7; // dup. ids
                                            // in data
                                            // file
                                            isError = true;
                                        }
                                    } else if (myRecord[2] == null
                                            && level == 2) {
                                        // id not found
                                        myError[studyNum] = 19; // object not
                                        // found
                                        isError = true;
                                    }
                                    break;
                                }
                            }
                            if (!found) { // not used before in this file
                                myGroup = session.getStudyGroupFromId(studyIdent);
                                if (myGroup == null) {
                                    myRecord[2] = null;
                                    if (level == 2) {
                                        // id not found
                                        myError[studyNum] = 19; // object not
                                        // found
                                        isError = true;
                                    }
                                } else { // object exists in data base
                                    myRecord[2] = myGroup.getId().toString();
                                    if (level == 1) {
                                        if (duplicIds > 0) {
                                            // id already used in data base
                                            myError[studyNum] = 111; // dup.
                                            // ids in
                                            // data
                                            // file
                                            myRecord[0] = "DUPL";
                                        } else {
                                            // id already used in data base
                                            myError[studyNum] = 11;
                                            isError = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Assay ids are checked only once slot 2 holds the group's database id,
                    // because duplicates count only within the same group.
                    if (assayNum > 0 && level > 1 && myRecord[2] != null) {
                        assayIdent = myRecord[assayNum];
                        if (assayIdent == null || assayIdent.equals("")) {
                            // missing id
                            myError[assayNum] = 22;
                            isError = true;
                        } else {
                            Iterator iter = recordList.iterator();
                            boolean found = false;
                            while (iter.hasNext()) {
                                record = (String[]) iter.next();
                                // The loop does not stop at a match, so each earlier row with the
                                // same id and group sets the same code again.
                                if (record[assayNum].equals(assayIdent)
                                        && myRecord[2].equals(record[2])) {
                                    found = true;
                                    if (duplicIds > 0) {
                                        // id already used before
                                        myError[assayNum] = 107; // dup. ids in
                                        // data
                                        // file
                                        myRecord[0] = "DUPL";
                                    } else {
                                        // id already used before
                                        myError[assayNum] = 7; // dup. ids in
                                        // data
                                        // file
                                        isError = true;
                                    }
                                }
                            }
                            if (!found) { // not used before in this file
                                // Slot 2 holds the numeric group id as text. A result of 3 marks
                                // the id as taken in the database.
                                int checkP = session.checkAssayId(new Long(
                                        myRecord[2]), assayIdent);
                                if (checkP == 3) {
                                    if (duplicIds > 0) {
                                        // id already used in data base
                                        myError[assayNum] = 111; // dup. ids in
                                        // data
                                        // file
                                        myRecord[0] = "DUPL";
                                    } else {
                                        // id already used in data base
                                        myError[assayNum] = 11;
                                        isError = true;
                                    }
                                }
                            }
                        }
                    }
                }
                // Only rows that will be imported claim their file names for later rows.
                if (!myRecord[0].equals("DUPL")) {
                    for (int i = 0; i < iFilex; i++) {
                        fileNames.add(filex[i]);
                    }
                }
                recordList.add(myRecord);
                errorList.add(myError);
                // Moves to the next non-blank line, or sets eof.
                getStartOfLine();
            }
        } finally {
            // The stream and zip are closed whether the loop ended or threw.
            fis.close();
            if (zipProc != null) {
                zipProc.closeFile();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////
    // // 9) set BatchAnalyser according to request attributes of //
    // // batch upload page //
    // ////////////////////////////////////////////////////////////////////////
    public void takeRequest(RequestParser request) {
        // At level 2, "understd" equal to "0" fixes the group from the "middle" id for every row.
        if (level == 2) {
            String val1 = request.getParameter("understd");
            if (val1 != null && val1.equals("0")) {
                underFix = true;
                middleId = request.getParameter("middle");
                middleEl = (StudyGroup) session.getObjectById(StudyGroup.class,
                        middleId);
            }
        } else if (level == 1) {
            // At level 1 the view can be fixed only when "undervw" is positive and "understd" is
            // "0"; the view is then loaded from the "top" id.
            underView = Util.getIntegerValue(request.getParameter("undervw")) > 0;
            if (underView) {
                String val1 = request.getParameter("understd");
                if (val1 != null && val1.equals("0")) {
                    underFix = true;
                    topId = request.getParameter("top");
                    topEl = (StudyView) session.getObjectById(StudyView.class,
                            topId);
                }
            }
        }
        // The name is resolved under the FTP root. Whether it stays inside the root is checked
        // later by isInFtpDirectory.
        String val1 = request.getParameter("ftpfile");
        if (val1 != null && !val1.equals("")) {
            isFtpFile = true;
            ftpFile = new File(WebappConfig.getFtpDirectory(), val1);
        }
        val1 = request.getParameter("ftpdirec");
        // Any non-null value turns on directory mode, and an empty one points at the FTP root
        // itself.
        if (val1 != null) {
            isFtpDirec = true;
            ftpDirec = new File(WebappConfig.getFtpDirectory(), val1);
        }
        //
        generIds = Util.getIntegerValue(request.getParameter("gener_ids"));
        unrecIds = Util.getIntegerValue(request.getParameter("unrec_ids"));
        duplicIds = Util.getIntegerValue(request.getParameter("duplic_ids"));
    }

    public boolean getUnderFix() {
        return underFix;
    }

    // //////////////////////////////////////////////////////////////////////////
    // // 9) gets topEl object //
    // //////////////////////////////////////////////////////////////////////////
    public StudyView getTopElement() {
        return topEl;
    }

    // //////////////////////////////////////////////////////////////////////////
    // // 10) gets middleEl object //
    // //////////////////////////////////////////////////////////////////////////
    public StudyGroup getMiddleElement() {
        return middleEl;
    }

    // //////////////////////////////////////////////////////////////////////////
    // // 11) get flag for generating identifiers //
    // //////////////////////////////////////////////////////////////////////////
    public int getGenerIds() {
        return generIds;
    }

    // /////////////////////////////////////////////////////////////////////////
    // check that a file lies within a base directory //
    // /////////////////////////////////////////////////////////////////////////
    private static boolean isWithin(File base, File file) {
        // Canonical paths resolve "." and ".." before comparing. The separator appended to the
        // base keeps a sibling such as "/ftp/ab" from matching the base "/ftp/a". A path that
        // cannot be resolved counts as outside.
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath
                    : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        } catch (IOException ex) {
            return false;
        }
    }

    private static boolean isInFtpDirectory(File file) {
        // A child of "" gives the FTP root itself as the base.
        return isWithin(new File(WebappConfig.getFtpDirectory(), ""), file);
    }

    // /////////////////////////////////////////////////////////////////////////
    // 12) append string to StringBuffer converting < and > signs //
    // /////////////////////////////////////////////////////////////////////////
    private void appendString(StringBuffer sb, String value) {
        // Only '<' and '>' are escaped. '&' and quotes pass through unchanged.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            default:
                sb.append(c);
            }
        }
    }

    // ///////////////////////////////////////////////////////////////////////
    // 13) get header HTML for most experiment data set table //
    // ///////////////////////////////////////////////////////////////////////
    public String getHeaderHTML() {
        StringBuffer sb = new StringBuffer();
        // One cell per header column. Warnings get id "bridin" and errors get id "kluda", each
        // with the message as its title.
        for (int i = startNum; i < sizeNum; i++) { // for header line
            if (headerError[i] > 100) {
                sb.append("<th id=\"bridin\" title=\"").append(
                        errorMessage[headerError[i] - 100]).append("\">");
            } else if (headerError[i] > 0) {
                sb.append("<th id=\"kluda\" title=\"").append(
                        errorMessage[headerError[i]]).append("\">");
            } else {
                sb.append("<th>");
            }
            appendString(sb, headerRecord[i]);
            sb.append("</th>");
        }
        // A line-level code adds one extra "error" cell. Codes 20-22 name the missing level with
        // its singular label instead of the table text.
        if (headerError[sizeNum] > 0) {
            sb.append("<th id=\"kluda\" title=\"");
            if (headerError[sizeNum] == 22) {
                sb.append("Missing ").append(MetadataManager.getBottomSingular())
                        .append(" id");
            } else if (headerError[sizeNum] == 21) {
                sb.append("Missing ").append(MetadataManager.getMiddleSingular())
                        .append(" id");
            } else if (headerError[sizeNum] == 20) {
                sb.append("Missing ").append(
                        MetadataManager.getTopSingular(topNum)).append(" id");
            } else {
                sb.append(errorMessage[headerError[sizeNum]]);
            }
            // Message 17 ends with a colon, and the missing parameter name follows it.
            if (headerError[sizeNum] == 17) {
                sb.append(missingFieldName);
            }
            sb.append("\">error</th>");
        }
        return sb.toString();
    }

    // ///////////////////////////////////////////////////////////////////////
    // 14) get header text with error marks //
    // ///////////////////////////////////////////////////////////////////////
    public String getHeaderString() {
        // Header cells separated by tabs, each followed by a warning or error mark. When there is
        // no line-level code, "OK" or "NOK" closes the line, and warnings alone still give "OK".
        StringBuffer sb = new StringBuffer();
        boolean ef = false;
        for (int i = startNum; i < sizeNum; i++) { // for header line
            sb.append(headerRecord[i]);
            if (headerError[i] > 100) {
                sb
                        .append("<warning:")
                        .append(errorMessage[headerError[i] - 100])
                        .append(">");
            } else if (headerError[i] > 0) {
                ef = true;
                sb.append("<error:").append(errorMessage[headerError[i]])
                        .append(">");
            }
            sb.append('\t');
        }
        if (headerError[sizeNum] > 0) {
            if (headerError[sizeNum] == 22) {
                sb.append("<error:Missing ").append(
                        MetadataManager.getBottomSingular()).append(" id");
            } else if (headerError[sizeNum] == 21) {
                sb.append("<error:Missing ").append(
                        MetadataManager.getMiddleSingular()).append(" id");
            } else if (headerError[sizeNum] == 20) {
                sb.append("<error:Missing ").append(
                        MetadataManager.getTopSingular(topNum)).append(" id");
            } else {
                sb.append("<error:").append(errorMessage[headerError[sizeNum]]);
            }
            if (headerError[sizeNum] == 17) {
                sb.append(missingFieldName);
            }
            sb.append(">");
        } else {
            if (ef) {
                sb.append("NOK");
            } else {
                sb.append("OK");
            }
        }
        return sb.toString();
    }

    //
    // /////////////////////////////////////////////////////////////////////
    // // 15) get rows of records for preview table
    // //
    // /////////////////////////////////////////////////////////////////////
    public Iterator iterator() {
        // Resets both iterators and returns this object. Only one traversal can run at a time, and
        // it also resets what the export and element methods use.
        recordIterator = recordList.iterator();
        errorIterator = errorList.iterator();
        return this;
    }

    //
    public boolean hasNext() {
        return recordIterator.hasNext();
    }

    //
    public Object next() {
        // Returns one HTML table row. Empty cells get "&nbsp;" so the cell is still drawn.
        StringBuffer sb = new StringBuffer();
        String myRecord[] = (String[]) recordIterator.next();
        byte myError[] = (byte[]) errorIterator.next();
        for (int i = startNum; i < sizeNum; i++) { // for header line
            if (myError[i] > 100) {
                sb.append("<td id=\"bridin\" title=\"").append(
                        errorMessage[myError[i] - 100]).append("\">");
            } else if (myError[i] > 0) {
                sb.append("<td id=\"kluda\" title=\"").append(
                        errorMessage[myError[i]]).append("\">");
            } else {
                sb.append("<td>");
            }
            // Only the text before a CR is shown, so type ids and normalised values stay hidden. A
            // CR at position 0 is shown as part of the text.
            String value = myRecord[i];
            if (value.equals("")) {
                sb.append("&nbsp;");
            } else {
                int l = value.indexOf((char) 0x0d);
                if (l > 0) {
                    appendString(sb, value.substring(0, l));
                } else {
                    appendString(sb, value);
                }
            }
            sb.append("</td>");
        }
        // The line slot is rendered only as an error, even for codes above 100.
        if (myError[sizeNum] > 0) {
            sb.append("<td id=\"kluda\" title=\"").append(
                    errorMessage[myError[sizeNum]]).append("\">error</td>");
        }
        return sb.toString();
    }

    //
    public void remove() {
    }

    //
    public boolean isError() {
        return isError;
    }

    public boolean isHeaderError() {
        return isHeaderError;
    }

    //
    public boolean isZipError() {
        return isZipError;
    }

    // ////////////////////////////////////////////////////////////////////
    // // 16) initialise iterator to input data //
    // ////////////////////////////////////////////////////////////////////
    public void startIterator() {
        // Resets only the record iterator. The file arrays get one slot per file column, enough
        // for the most files a single row can name.
        recordIterator = recordList.iterator();
        if (dataFileNum > 0) {
            dataFileNames = new String[dataFileNum];
        }
        if (protocolFileNum > 0) {
            protocolFileNames = new String[protocolFileNum];
        }
        // New numbers continue from the current maximum for the level. At level 2 that maximum is
        // per group and uses middleEl.
        if (level == 0 && generIds > 0) {
            generNum = session.getStudyViewMax();
        }
        if (level == 1 && generIds > 0) {
            generNum = session.getStudyGroupMax();
        }
        if (level == 2 && generIds > 0) {
            generNum = session.getAssayMax(middleEl.getId());
        }
    }

    //
    // /////////////////////////////////////////////////////////////////////
    // // 17) check next element in parameter file
    // //
    // /////////////////////////////////////////////////////////////////////
    public boolean hasNextElement() {
        // Skips rows marked "DUPL". When it returns false, myNextRecord still holds the last row
        // read.
        boolean hasMore = recordIterator.hasNext();
        while (hasMore) {
            myNextRecord = (String[]) recordIterator.next();
            if (!myNextRecord[0].equals("DUPL")) {
                break;
            }
            hasMore = recordIterator.hasNext();
        }
        return hasMore;
    }

    //
    // /////////////////////////////////////////////////////////////////////
    // // 18) get top StudyView element for next record
    // //
    // /////////////////////////////////////////////////////////////////////
    public StudyView getStudyView() {
        // A fixed top element wins; otherwise the id resolved into slot 1 by endOfAnalysis is
        // loaded. Without either, the result is null.
        StudyView stw = topEl;
        if (topEl == null) {
            if (myNextRecord[1] != null) {
                stw = (StudyView) session.getObjectById(StudyView.class,
                        myNextRecord[1]);
            }
        }
        return stw;
    }

    // ////////////////////////////////////////////////////////////////////
    // // 19) get next Assay element
    // //
    // ////////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void nextElement(Assay tempAssay) throws Exception {
        // Reads the row chosen by the last hasNextElement. Both file strings start with a CR, and
        // each file adds an entry through FileString.
        String myRecord[] = myNextRecord;
        String dataFiles = "" + (char) 0x0d;
        String protocolFiles = "" + (char) 0x0d;
        this.dataFileNum1 = 0;
        this.protocolFileNum1 = 0;
        String value;
        TempMetaData param;
        int pendingCount = 0; // files to be copied later
        //
        if (middleEl != null) {
            // The group comes from the request when fixed, else from slot 2. A null slot 2 leaves
            // the assay without a group.
            tempAssay.setStudyGroup(middleEl); // assign tempAssay to
            // studyGroup
        } else {
            if (myRecord[2] != null) {
                StudyGroup stg = (StudyGroup) session.getObjectById(
                        StudyGroup.class, myRecord[2]);
                tempAssay.setStudyGroup(stg); // assign tempAssay to
                // studyGroup
            }
        }
        for (int k = startNum; k < sizeNum; k++) {
            value = myRecord[k];
            param = paramArray[k];
            // Unknown and other-level columns have no parameter and are skipped.
            if (param == null) {
                continue;
            }
            int num = param.getValueNumber();
            switch (num) {
            case AssayFieldname.VISIBLENAMEnum: // visible name
                tempAssay.setVisibleName(value);
                break;
            case AssayFieldname.COMMENTnum: // comment
                tempAssay.setComment(value);
                break;
            case AssayFieldname.PROTOCOLnum: // protocol file name
                // The full cell, including any "\r<entry>" suffix, is kept for ProcessFiles; only
                // the name is written into the entry. The counter is incremented first, so file
                // indexes start at 1.
                if (!value.equals("")) {
                    protocolFileNames[protocolFileNum1++] = value;
                    if (isFtpFile) {
                        int l = value.indexOf((char) 0x0d);
                        value = value.substring(0, l);
                    }
                    // A linked type cell holds name + CR + id, and the id after the CR becomes the
                    // type. An empty cell passes "", and with no linked column the default
                    // protocolType is used.
                    String typname = protocolType;
                    int m = fileToTypeKey[k];
                    if (m >= 0) {
                        typname = myRecord[m];
                        if (!typname.equals("")) {
                            int l = typname.indexOf((char) 0x0d);
                            if (l > 0) {
                                typname = typname.substring(l + 1);
                            }
                        }
                    }
                    protocolFiles = protocolFiles
                            + FileString.getNewContents(value, typname,
                                    protocolFileNum1);
                    // Files from FTP are copied later by pending tasks, so they are counted for
                    // setPendingX.
                    if (isFtpDirec || isFtpFile) {
                        pendingCount++;
                    }
                }
                break;
            case AssayFieldname.DATAFILESnum: // data file names
                if (!value.equals("")) {
                    dataFileNames[dataFileNum1++] = value;
                    if (isFtpFile) {
                        int l = value.indexOf((char) 0x0d);
                        value = value.substring(0, l);
                    }
                    String typname = dataType;
                    int m = fileToTypeKey[k];
                    if (m >= 0) {
                        typname = myRecord[m];
                        if (!typname.equals("")) {
                            int l = typname.indexOf((char) 0x0d);
                            if (l > 0) {
                                typname = typname.substring(l + 1);
                            }
                        }
                    }
                    dataFiles = dataFiles
                            + FileString.getNewContents(value, typname,
                                    dataFileNum1);
                    if (isFtpDirec || isFtpFile) {
                        pendingCount++;
                    }
                }
                break;
            // When ids come from the file, the cell is stored as the identifier string and
            // setIdentifFromString is called on it.
            case AssayFieldname.IDENTIFSTRINGnum: // assay identifier
                if (generIds == 0) {
                    tempAssay.setIdentifString(value);
                    tempAssay.setIdentifFromString();
                }
                break;
            case AssayFieldname.SIMSCOLLECTIONnum: // SIMS collection name
                if (!value.equals("")) {
                    tempAssay.setSimsCollectionName(value);
                }
                break;
            // Slot 4 holds the id found by endOfAnalysis. The last argument is the same level code
            // used there (1 top, 2 middle, 3 bottom).
            case AssayFieldname.SIMSBOTTOMnum: // sims assay ref. id
                if (!value.equals("")) {
                    tempAssay.setSimsRefId(value);
                    tempAssay.setSimsReference(new Long(myRecord[4]), 3);
                }
                break;
            case AssayFieldname.SIMSMIDDLEnum: // sims assay group ref. id
                if (!value.equals("")) {
                    tempAssay.setSimsRefId(value);
                    tempAssay.setSimsReference(new Long(myRecord[4]), 2);
                }
                break;
            case AssayFieldname.SIMSTOPnum: // sims study view ref. id
                if (!value.equals("")) {
                    tempAssay.setSimsRefId(value);
                    tempAssay.setSimsReference(new Long(myRecord[4]), 1);
                }
                break;
            default: // other than files, visible name, and identifier
                // Custom values are reduced to their normalised form after the CR. A String setter
                // is then looked up by name; any exception from the lookup or the call is
                // swallowed, so a missing setter leaves the field unset.
                if (num > AssayTypeName.COMMON_PARAM_COUNT) {
                    int l = value.indexOf((char) 0x0d);
                    if (l > 0) {
                        value = value.substring(l + 1);
                    }
                    Class paramTypes[] = new Class[1];
                    paramTypes[0] = String.class;
                    String fieldName = Util.getFieldNameL(num - AssayTypeName.COMMON_PARAM_COUNT);
                    Object args[] = new Object[1];
                    args[0] = value;
                    Method setter = null;
                    try {
                        setter = Assay.class.getMethod("set" + fieldName,
                                paramTypes);
                        setter.invoke(tempAssay, args);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // Generated ids use the counter directly, and the identifier string is built from the
        // fixed group's identifier. The post-increment prepares the next row.
        if (generIds > 0) {
            tempAssay.setIdentif(new Long(generNum));
            tempAssay.setIdentifString(Assay.makeIdentifString(middleEl
                    .getIdentifString(), generNum++));
        }
        //
        // add files
        if (protocolFileNum1 > 0) {
            // The file strings are set only when the row named at least one file. Otherwise the
            // object's existing value stays.
            tempAssay.setProtocolFiles(protocolFiles);
        }
        if (dataFileNum1 > 0) {
            tempAssay.setDataFiles(dataFiles);
        }
        // Records how many files still wait for a pending copy.
        tempAssay.setPendingX(new Integer(pendingCount));
    }

    //
    // //////////////////////////////////////////////////////////////////
    // // 20) get next Assay group element //
    // //////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void nextElement(StudyGroup tempStudyGroup) throws Exception {
        // Same steps as the Assay variant, but with no parent assignment. Generated identifier
        // strings come from makeStudyGroupIdentif.
        String myRecord[] = myNextRecord;
        String dataFiles = "" + (char) 0x0d;
        String protocolFiles = "" + (char) 0x0d;
        this.dataFileNum1 = 0;
        this.protocolFileNum1 = 0;
        String value;
        TempMetaData param;
        int pendingCount = 0; // files to be copied later
        //
        for (int k = startNum; k < sizeNum; k++) {
            value = myRecord[k];
            param = paramArray[k];
            if (param == null) {
                continue;
            }
            int num = param.getValueNumber();
            switch (num) {
            case AssayFieldname.VISIBLENAMEnum: // visible name
                tempStudyGroup.setVisibleName(value);
                break;
            case AssayFieldname.COMMENTnum: // comment
                tempStudyGroup.setComment(value);
                break;
            case AssayFieldname.PROTOCOLnum: // protocol file names
                if (!value.equals("")) {
                    // The index after the increment is the 1-based number that both FileString and
                    // ProcessFiles use for this file.
                    protocolFileNames[protocolFileNum1++] = value;
                    if (isFtpFile) {
                        int l = value.indexOf((char) 0x0d);
                        value = value.substring(0, l);
                    }
                    // An empty linked type cell passes "", while a missing link falls back to
                    // protocolType.
                    String typname = protocolType;
                    int m = fileToTypeKey[k];
                    if (m >= 0) {
                        typname = myRecord[m];
                        if (!typname.equals("")) {
                            int l = typname.indexOf((char) 0x0d);
                            if (l > 0) {
                                typname = typname.substring(l + 1);
                            }
                        }
                    }
                    protocolFiles = protocolFiles
                            + FileString.getNewContents(value, typname,
                                    protocolFileNum1);
                    if (isFtpDirec || isFtpFile) {
                        pendingCount++;
                    }
                }
                break;
            case AssayFieldname.DATAFILESnum: // data file names
                if (!value.equals("")) {
                    // The stored cell still carries the entry number for an FTP zip, so
                    // ProcessFiles can read it back.
                    dataFileNames[dataFileNum1++] = value;
                    if (isFtpFile) {
                        int l = value.indexOf((char) 0x0d);
                        value = value.substring(0, l);
                    }
                    String typname = dataType;
                    int m = fileToTypeKey[k];
                    if (m >= 0) {
                        typname = myRecord[m];
                        if (!typname.equals("")) {
                            int l = typname.indexOf((char) 0x0d);
                            if (l > 0) {
                                typname = typname.substring(l + 1);
                            }
                        }
                    }
                    dataFiles = dataFiles
                            + FileString.getNewContents(value, typname,
                                    dataFileNum1);
                    if (isFtpDirec || isFtpFile) {
                        pendingCount++;
                    }
                }
                break;
            case AssayFieldname.IDENTIFSTRINGnum: // study identifier
                if (generIds == 0) {
                    // The cell is taken as the identifier only when ids come from the file.
                    tempStudyGroup.setIdentifString(value);
                    tempStudyGroup.setIdentifFromString();
                }
                break;
            case AssayFieldname.SIMSCOLLECTIONnum: // SIMS collection Name
                if (!value.equals("")) {
                    tempStudyGroup.setSimsCollectionName(value);
                }
                break;
            case AssayFieldname.SIMSBOTTOMnum: // sims assay ref. id
                if (!value.equals("")) {
                    tempStudyGroup.setSimsRefId(value);
                    // Slot 4 is parsed as a long, so it must hold the id found during the SIMS
                    // check.
                    tempStudyGroup.setSimsReference(new Long(myRecord[4]), 3);
                }
                break;
            case AssayFieldname.SIMSMIDDLEnum: // sims assay group ref. id
                if (!value.equals("")) {
                    tempStudyGroup.setSimsRefId(value);
                    tempStudyGroup.setSimsReference(new Long(myRecord[4]), 2);
                }
                break;
            case AssayFieldname.SIMSTOPnum: // sims study view ref. id
                if (!value.equals("")) {
                    tempStudyGroup.setSimsRefId(value);
                    tempStudyGroup.setSimsReference(new Long(myRecord[4]), 1);
                }
                break;
            default: // other than files, visible name, and identifier
                // The setter lookup runs against StudyGroup, and a failed lookup or call leaves
                // the field unset without any error.
                if (num > AssayTypeName.COMMON_PARAM_COUNT) {
                    int l = value.indexOf((char) 0x0d);
                    if (l > 0) {
                        value = value.substring(l + 1);
                    }
                    Class paramTypes[] = new Class[1];
                    paramTypes[0] = String.class;
                    String fieldName = Util.getFieldNameL(num - AssayTypeName.COMMON_PARAM_COUNT);
                    Object args[] = new Object[1];
                    args[0] = value;
                    Method setter = null;
                    try {
                        setter = StudyGroup.class.getMethod("set" + fieldName,
                                paramTypes);
                        setter.invoke(tempStudyGroup, args);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // The counter starts from getStudyGroupMax in startIterator and moves on by one per
        // generated group.
        if (generIds > 0) {
            tempStudyGroup.setIdentif(new Long(generNum));
            tempStudyGroup.setIdentifString(session
                    .makeStudyGroupIdentif(generNum++));
        }
        //
        // add files
        if (protocolFileNum1 > 0) {
            tempStudyGroup.setProtocolFiles(protocolFiles);
        }
        if (dataFileNum1 > 0) {
            tempStudyGroup.setDataFiles(dataFiles);
        }
        tempStudyGroup.setPendingX(new Integer(pendingCount));
    }

    //
    // //////////////////////////////////////////////////////////////////
    // // 21) get next StudyView element //
    // //////////////////////////////////////////////////////////////////
    @SuppressWarnings("unchecked")
    public void nextElement(StudyView tempStudyView) throws Exception {
        // Same steps as the other overloads for a StudyView. Generated identifiers come from
        // makeStudyViewIdentif.
        String myRecord[] = myNextRecord;
        String dataFiles = "" + (char) 0x0d;
        String protocolFiles = "" + (char) 0x0d;
        this.dataFileNum1 = 0;
        this.protocolFileNum1 = 0;
        String value;
        TempMetaData param;
        int pendingCount = 0; // files to be copied later
        //
        for (int k = startNum; k < sizeNum; k++) {
            value = myRecord[k];
            param = paramArray[k];
            if (param == null) {
                continue;
            }
            int num = param.getValueNumber();
            switch (num) {
            case AssayFieldname.VISIBLENAMEnum: // visible name
                tempStudyView.setVisibleName(value);
                break;
            case AssayFieldname.COMMENTnum: // comment
                tempStudyView.setComment(value);
                break;
            case AssayFieldname.PROTOCOLnum: // protocol filenames
                if (!value.equals("")) {
                    // protocolFileNames is shared by all overloads. It is overwritten from index 0
                    // for each record, and ProcessFiles reads only the first protocolFileNum1
                    // entries.
                    protocolFileNames[protocolFileNum1++] = value;
                    if (isFtpFile) {
                        int l = value.indexOf((char) 0x0d);
                        value = value.substring(0, l);
                    }
                    // The type id after the CR in the linked cell replaces the default
                    // protocolType.
                    String typname = protocolType;
                    int m = fileToTypeKey[k];
                    if (m >= 0) {
                        typname = myRecord[m];
                        if (!typname.equals("")) {
                            int l = typname.indexOf((char) 0x0d);
                            if (l > 0) {
                                typname = typname.substring(l + 1);
                            }
                        }
                    }
                    protocolFiles = protocolFiles
                            + FileString.getNewContents(value, typname,
                                    protocolFileNum1);
                    if (isFtpDirec || isFtpFile) {
                        pendingCount++;
                    }
                }
                break;
            case AssayFieldname.DATAFILESnum: // data filenames
                if (!value.equals("")) {
                    // dataFileNames is refilled from index 0 for each record, in the same way.
                    dataFileNames[dataFileNum1++] = value;
                    if (isFtpFile) {
                        int l = value.indexOf((char) 0x0d);
                        value = value.substring(0, l);
                    }
                    String typname = dataType;
                    int m = fileToTypeKey[k];
                    if (m >= 0) {
                        typname = myRecord[m];
                        if (!typname.equals("")) {
                            int l = typname.indexOf((char) 0x0d);
                            if (l > 0) {
                                typname = typname.substring(l + 1);
                            }
                        }
                    }
                    dataFiles = dataFiles
                            + FileString.getNewContents(value, typname,
                                    dataFileNum1);
                    if (isFtpDirec || isFtpFile) {
                        pendingCount++;
                    }
                }
                break;
            case AssayFieldname.IDENTIFSTRINGnum: // identifier
                if (generIds == 0) {
                    // setIdentifFromString is called right after the string is stored, as in the
                    // other overloads.
                    tempStudyView.setIdentifString(value);
                    tempStudyView.setIdentifFromString();
                }
                break;
            case AssayFieldname.SIMSCOLLECTIONnum: // SIMS collection name
                if (!value.equals("")) {
                    tempStudyView.setSimsCollectionName(value);
                }
                break;
            case AssayFieldname.SIMSBOTTOMnum: // sims assay ref. id
                if (!value.equals("")) {
                    tempStudyView.setSimsRefId(value);
                    // The reference level passed here matches the column kind, not the level of
                    // this loader.
                    tempStudyView.setSimsReference(new Long(myRecord[4]), 3);
                }
                break;
            case AssayFieldname.SIMSMIDDLEnum: // sims assay group ref. id
                if (!value.equals("")) {
                    tempStudyView.setSimsRefId(value);
                    tempStudyView.setSimsReference(new Long(myRecord[4]), 2);
                }
                break;
            case AssayFieldname.SIMSTOPnum: // sims study view ref. id
                if (!value.equals("")) {
                    tempStudyView.setSimsRefId(value);
                    tempStudyView.setSimsReference(new Long(myRecord[4]), 1);
                }
                break;
            default: // other than files, visible name, and identifier
                // The reflective setter lookup runs against StudyView; failures are ignored as in
                // the other overloads.
                if (num > AssayTypeName.COMMON_PARAM_COUNT) {
                    int l = value.indexOf((char) 0x0d);
                    if (l > 0) {
                        value = value.substring(l + 1);
                    }
                    Class paramTypes[] = new Class[1];
                    paramTypes[0] = String.class;
                    String fieldName = Util.getFieldNameL(num - AssayTypeName.COMMON_PARAM_COUNT);
                    Object args[] = new Object[1];
                    args[0] = value;
                    Method setter = null;
                    try {
                        setter = StudyView.class.getMethod("set" + fieldName,
                                paramTypes);
                        setter.invoke(tempStudyView, args);
                    } catch (Exception ex) {
                    }
                }
            }
        }
        // The counter starts from getStudyViewMax in startIterator.
        if (generIds > 0) {
            tempStudyView.setIdentif(new Long(generNum));
            tempStudyView.setIdentifString(session
                    .makeStudyViewIdentif(generNum++));
        }
        //
        // add files
        if (protocolFileNum1 > 0) {
            // File strings are set only when the row named at least one file.
            tempStudyView.setProtocolFiles(protocolFiles);
        }
        if (dataFileNum1 > 0) {
            tempStudyView.setDataFiles(dataFiles);
        }
        tempStudyView.setPendingX(new Integer(pendingCount));
    }

    //
    // ////////////////////////////////////////////////////////////////////
    // // 22) iterate records for export //
    // ////////////////////////////////////////////////////////////////////
    public void startExportIterator() {
        // Resets both iterators, so the preview iteration must not run at the same time.
        recordIterator = recordList.iterator();
        errorIterator = errorList.iterator();
    }

    public boolean hasNextExportElement() {
        return recordIterator.hasNext();
    }

    //
    public String nextExportElement() {
        // Each cell shows its text before any CR, followed by a warning or error mark. Unlike the
        // preview, '<' and '>' are escaped here too, and empty cells stay empty.
        StringBuffer sb = new StringBuffer();
        String myRecord[] = (String[]) recordIterator.next();
        byte myError[] = (byte[]) errorIterator.next();
        boolean ef = false;
        for (int i = startNum; i < sizeNum; i++) { // for header line
            String value = myRecord[i];
            if (!value.equals("")) {
                int l = value.indexOf((char) 0x0d);
                if (l > 0) {
                    appendString(sb, value.substring(0, l));
                } else {
                    appendString(sb, value);
                }
            }
            if (myError[i] > 100) {
                sb
                        .append("<warning:")
                        .append(errorMessage[myError[i] - 100])
                        .append(">");
            } else if (myError[i] > 0) {
                ef = true;
                sb.append("<error:").append(errorMessage[myError[i]]).append(
                        ">");
            }
            sb.append('\t');
        }
        // Unlike the HTML row, a line-level code above 100 is written as a warning. When there is
        // no line-level code, "OK" or "NOK" closes the line.
        if (myError[sizeNum] > 0) {
            if (myError[sizeNum] > 100) {
                sb.append("<warning:").append(
                        errorMessage[myError[sizeNum] - 100]);
            } else {
                sb.append("<error:").append(errorMessage[myError[sizeNum]]);
            }
            sb.append(">");
        } else {
            if (ef) {
                sb.append("NOK");
            } else {
                sb.append("OK");
            }
        }
        return sb.toString();
    }

    // /////////////////////////////////////////////////////////////////////
    // 23) unzip and move selected protocol and data files //
    // in zip archive file as well as normal files and dirs //
    // /////////////////////////////////////////////////////////////////////
    public void ProcessFiles(TechnologyData top) {
        // Works on the file lists of the record last given to nextElement, so it must follow that
        // call. Target names come from the level, the file kind, the id of top and the 1-based
        // index.
        String fileName;
        String value;
        File permFile;
        // Zip extraction uses the FTP zip in FTP-file mode, else the uploaded temporary zip.
        File zipFile = isFtpFile ? ftpFile : session.getZipTempFile();
        PendingTask pendingProtocol, pendingData;
        //
        File directory = session.getProtTechnDirectory();
        int i = 0;
        // i is incremented before getNewFileName, so the first file gets index 1, matching the
        // index used in the file string.
        while (i < protocolFileNum1) {
            value = protocolFileNames[i++];
            fileName = FileString.getNewFileName(level, false, top.getId(), i);
            permFile = new File(directory, fileName);
            // In directory mode the copy is queued as a pending task of type 0 from the file's
            // absolute path. Files outside the directory, or a directory outside the FTP root, are
            // skipped.
            if (isFtpDirec) {
                File tfile = new File(ftpDirec, value);
                if (!isInFtpDirectory(ftpDirec) || !isWithin(ftpDirec, tfile)) {
                    continue;
                }
                pendingProtocol = new PendingTask();
                pendingProtocol.setTaskType(new Long(0));
                pendingProtocol.setFromFile(tfile.getAbsolutePath());
                pendingProtocol.setToFile(permFile.getAbsolutePath());
                session.addPendingTask(pendingProtocol, top, level);
                continue;
            }
            // The cell holds name + CR + entry number. The entry number becomes the task type and
            // the name goes into attribute1, so the pending task can extract that entry from the
            // FTP zip later.
            if (isFtpFile) {
                int l = value.indexOf((char) 0x0d);
                String zipNum = value.substring(l + 1);
                value = value.substring(0, l);
                if (!isInFtpDirectory(ftpFile)) {
                    continue;
                }
                pendingProtocol = new PendingTask();
                pendingProtocol.setTaskType(new Long(zipNum));
                pendingProtocol.setFromFile(ftpFile.getAbsolutePath());
                pendingProtocol.setAttribute1(value);
                pendingProtocol.setToFile(permFile.getAbsolutePath());
                session.addPendingTask(pendingProtocol, top, level);
                continue;
            }
            // For an uploaded zip the file is extracted immediately into the protocol directory.
            ZipProcessor.getFile(zipFile, value, permFile);
        }
        //
        directory = session.getDataTechnDirectory();
        i = 0;
        while (i < dataFileNum1) {
            value = dataFileNames[i++];
            fileName = FileString.getNewFileName(level, true, top.getId(), i);
            permFile = new File(directory, fileName);
            // The directory and containment checks repeat here, so a name outside the directory is
            // skipped rather than queued.
            if (isFtpDirec) {
                File tfile = new File(ftpDirec, value);
                if (!isInFtpDirectory(ftpDirec) || !isWithin(ftpDirec, tfile)) {
                    continue;
                }
                pendingData = new PendingTask();
                pendingData.setTaskType(new Long(0));
                pendingData.setFromFile(tfile.getAbsolutePath());
                pendingData.setToFile(permFile.getAbsolutePath());
                session.addPendingTask(pendingData, top, level);
                continue;
            }
            // The entry number kept since endOfAnalysis becomes the task type here as well.
            if (isFtpFile) {
                int l = value.indexOf((char) 0x0d);
                String zipNum = value.substring(l + 1);
                value = value.substring(0, l);
                if (!isInFtpDirectory(ftpFile)) {
                    continue;
                }
                pendingData = new PendingTask();
                pendingData.setTaskType(new Long(zipNum));
                pendingData.setFromFile(ftpFile.getAbsolutePath());
                pendingData.setAttribute1(value);
                pendingData.setToFile(permFile.getAbsolutePath());
                session.addPendingTask(pendingData, top, level);
                continue;
            }
            // An uploaded zip's data file is extracted at once to its permanent name.
            ZipProcessor.getFile(zipFile, value, permFile);
        }
    }
}
