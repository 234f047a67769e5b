/*
 * Holds the upload metadata of one assay at three levels, each kept as a map from column name to
 * TempMetaData: level 2 is assay, level 1 is study group and level 0 is study view. It also holds
 * static tables of upload names, level titles, strings, properties and admin-table names, read
 * from two XML constant files. The build methods fill a level's map from common and custom
 * parameter lists, then turn each entry's temporary column number into a compact view column
 * number. The array, index and header methods read those view column numbers. Column editing works
 * on the temporary number: copy the view numbers into it, overwrite it from a request, check the
 * required fields, then save it back. The static tables are shared by every instance, and before
 * processConstants fills the upload-name table, getUploadName returns "" for every number.
 */
package assays.hibernate;

import assays.com.Util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is the MetadataManager class.
 * This class reads assay MetaData and handles related methods.
 */
public final class MetadataManager implements Comparator<TempMetaData> {

	/**
	 * All three maps start null, so a level's build method must run before any other instance
	 * method reads that level; those methods use the map without a null check.
	 */
	public MetadataManager() {
		try	{ jbInit();	}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Level 2 entries are keyed by assay column name, and the synthetic protocol-type and
	 * data-files-type entries are stored here under their own column-name keys.
	 */
	private HashMap<String, TempMetaData> assayData = null;
	private HashMap<String, TempMetaData> groupData = null;
	private HashMap<String, TempMetaData> viewData = null;
	/**
	 * Each of these counts the entries of its level that have a positive view column number, and
	 * it sizes the view-ordered arrays. The build methods set it and the save methods recount it.
	 */
	private int assayViewSize = 0;
	private int groupViewSize = 0;
	private int viewViewSize = 0;

	/************* Upload names *************/

	private static int myUplCount = 0;
	/**
	 * The upload name at position i belongs to the common value number at the same position of
	 * myParamNum.
	 */
	private static String[] myParamName;
    private static int[] myParamNum;

	/**
	 * Searches the first myUplCount pairs in order, so the first match wins; "" means no upload
	 * name is configured for that number.
	 */
	public static String getUploadName(int paramNum) {
		for (int i = 0; i < myUplCount; i++) {
			if (myParamNum[i] == paramNum)
				return myParamName[i];
		}
		return "";
	}

	/**
	 * Turns the common column name into its value number through AssayFieldname first. A name that
	 * AssayFieldname does not know gives a negative number and returns "", as does a number with
	 * no configured upload name.
	 */
	public static String getUploadName(String colName) {
		int paramNum = AssayFieldname.getCommonColumnNameNumeric(colName);
		if (paramNum >= 0) {
			for (int i = 0; i < myUplCount; i++) {
				if (myParamNum[i] == paramNum)
					return myParamName[i];
			}
		}
		return "";
	}

	/**
	 * Gives the value number of a custom column name. An 'F' or 'f' followed by an integer n gives
	 * n + COMMON_PARAM_COUNT, which places custom fields after the common ones in the index
	 * arrays; for example "F7" gives 7 + COMMON_PARAM_COUNT. Any other first letter gives 0. The
	 * name must be non-empty because charAt(0) is read first, and the build methods skip empty
	 * keys before calling this.
	 */
	private static int getColumnNameNumeric(String colName) {
		int result = 0;
		if (colName.charAt(0) != 'F' && colName.charAt(0) != 'f')
			return result;
		// A suffix that does not parse is swallowed here, so result stays 0.
		try {
				result = Integer.parseInt(colName.substring(1)) + AssayTypeName.COMMON_PARAM_COUNT;
		} catch(Exception e) {}
		return result;
	}


	/************* metadata of the three levels: assay (2), study group (1), study view (0) *************/

	public void buildAssayData(List assayCommonMD, List assayMD) {
		// Builds the level 2 map in two passes, common parameters first and custom ones second. A
		// key that is already present is skipped, so the first occurrence wins and common entries
		// take precedence over custom entries with the same key. viewSize tracks the largest
		// temporary column number seen, and it bounds the numbering loop at the end. The elements
		// of the two lists are cast to CommonParameter and to Parameter respectively.
		int viewSize = 0;
		assayData = new HashMap(assayCommonMD.size() + assayMD.size());

		Iterator commonIter = assayCommonMD.iterator();
		while (commonIter.hasNext()) {
			CommonParameter metadata = (CommonParameter )commonIter.next();
			String key = metadata.getAssayColumnName();
			if (key == null || key.equals("") || (assayData.get(key) != null))
				continue;
			int pm = AssayFieldname.getCommonColumnNameNumeric(key);
			// A negative number means AssayFieldname does not know this column name, so the
			// parameter gets no entry.
			if (pm < 0)
				continue;
			TempMetaData meta = new TempMetaData(metadata, 2, false);
			assayData.put(key, meta);
			meta.setUploadName(getUploadName(pm));
			meta.setValueNumber(pm);
			int n = meta.getTempColumnNumber();
			if (n > viewSize)
				viewSize = n;
			// The protocol and data-files columns each bring a second, synthetic entry for their
			// type column, labelled "PT" or "DT". Its temporary column number is set to 0, so the
			// numbering loop below never reaches it. The put replaces any entry already stored
			// under that type key.
			if (pm == AssayFieldname.PROTOCOLnum) {
				meta = new TempMetaData(metadata, 2, false);
				meta.setUploadName(getUploadName(AssayFieldname.PROTOCOLTYPEnum));
				meta.setShortName("PT");
				meta.setLongName("PT");
				meta.setColumnName(AssayFieldname.PROTOCOLTYPE);
				meta.setValueNumber(AssayFieldname.PROTOCOLTYPEnum);
				meta.setTempColumnNumber(0);
				assayData.put(AssayFieldname.PROTOCOLTYPE, meta);
			} else if (pm == AssayFieldname.DATAFILESnum) {
				meta = new TempMetaData(metadata, 2, false);
				meta.setUploadName(getUploadName(AssayFieldname.DATAFILESTYPEnum));
				meta.setShortName("DT");
				meta.setLongName("DT");
				meta.setColumnName(AssayFieldname.DATAFILESTYPE);
				meta.setValueNumber(AssayFieldname.DATAFILESTYPEnum);
				meta.setTempColumnNumber(0);
				assayData.put(AssayFieldname.DATAFILESTYPE, meta);
			}
		}

		Iterator paramIter = assayMD.iterator();
		while (paramIter.hasNext())	{
			Parameter metadata = (Parameter)paramIter.next();
			String key = metadata.getAssayColumnNamef();
			if (key == null || key.equals("") || assayData.get(key) != null)
				continue;
			// Custom entries also carry their base type, group names, attributes and required
			// flag, which the header, lookup and required-field checks read.
			TempMetaData meta = new TempMetaData(metadata, 2, true);
			assayData.put(key, meta);
			ParameterType paramType = metadata.getParameterType();
			int baseType = paramType.getBaseType();
			meta.setBaseType(baseType);
			ParameterGroup paramGroup = metadata.getParameterGroup();
			meta.setGroupName(paramGroup.getShortName());
			meta.setGroupLongName(paramGroup.getVisibleName());
			meta.setAttribute1(paramType.getAttribute1());
			meta.setAttribute2(paramType.getAttribute2());
			meta.setRequired(metadata.isRequired());
			// A vocabulary id is recorded only for the table type.
			if (baseType == AssayTypeName.TABLE && paramType.getVocabulary() != null)
				meta.setVocabularyId(paramType.getVocabulary().getId());
			// The custom value number comes from the F-number in the key; for example "F3" gives 3
			// + COMMON_PARAM_COUNT, and a key not of that form gives 0.
			meta.setValueNumber(getColumnNameNumeric(key));
			int n = meta.getTempColumnNumber();
			if (n > viewSize)
				viewSize = n;
		}

		// Compacts the temporary column numbers into consecutive view numbers starting at 1,
		// scanning the temporary numbers in ascending order. For example, temporary numbers 4, 4
		// and 9 become view numbers 1, 2 and 3, with the two 4s numbered in HashMap iteration
		// order. Entries whose temporary number is 0 are neither numbered nor counted. The loop
		// makes viewSize passes over the map.
		int target = 0; 	// view order Number
		for (int destin = 1; destin <= viewSize; destin++) { // temp col Number
			Iterator iter = assayData.values().iterator();
			while (iter.hasNext()) {
				TempMetaData meta = (TempMetaData )iter.next();
				if (meta.getTempColumnNumber() == destin) {
					++target;
					meta.setViewColumnNumber(target);
				}
			}
		}
		// target now equals the number of entries that received a view column, and this count
		// sizes the arrays from getAssayParameterArray and getAssayGroupNames.
		assayViewSize = target;
	}

	/**
	 * Uses the same two-pass build and compaction as buildAssayData for the level 1 map. Keys come
	 * from getStgrColumnName and getStgrColumnNamef, and every entry is built for level 1.
	 */
	public void buildStudyGroupData(List stgrCommonMD, List stgrMD)	{
		int viewSize = 0;
		groupData = new HashMap(stgrCommonMD.size() + stgrMD.size());

		Iterator commonIter = stgrCommonMD.iterator();
		while (commonIter.hasNext()) {
			CommonParameter metadata = (CommonParameter )commonIter.next();
			String key = metadata.getStgrColumnName();
			if (key == null || key.equals("") || (groupData.get(key) != null))
				continue;
			int pm = AssayFieldname.getCommonColumnNameNumeric(key);
			if (pm < 0)
				continue;
			TempMetaData meta = new TempMetaData(metadata, 1, false);
			groupData.put(key, meta);
			meta.setUploadName(getUploadName(pm));
			meta.setValueNumber(pm);
			int n = meta.getTempColumnNumber();
			if (n > viewSize)
				viewSize = n;
			if (pm == AssayFieldname.PROTOCOLnum) {
				meta = new TempMetaData(metadata, 1, false);
				meta.setUploadName(getUploadName(AssayFieldname.PROTOCOLTYPEnum));
				meta.setShortName("PT");
				meta.setLongName("PT");
				meta.setColumnName(AssayFieldname.PROTOCOLTYPE);
				meta.setValueNumber(AssayFieldname.PROTOCOLTYPEnum);
				meta.setTempColumnNumber(0);
				groupData.put(AssayFieldname.PROTOCOLTYPE, meta);
			} else if (pm == AssayFieldname.DATAFILESnum) {
				meta = new TempMetaData(metadata, 1, false);
				meta.setUploadName(getUploadName(AssayFieldname.DATAFILESTYPEnum));
				meta.setShortName("DT");
				meta.setLongName("DT");
				meta.setColumnName(AssayFieldname.DATAFILESTYPE);
				meta.setValueNumber(AssayFieldname.DATAFILESTYPEnum);
				meta.setTempColumnNumber(0);
				groupData.put(AssayFieldname.DATAFILESTYPE, meta);
			}
		}

		Iterator paramIter = stgrMD.iterator();
		while (paramIter.hasNext()) {
			Parameter metadata = (Parameter)paramIter.next();
			String key = metadata.getStgrColumnNamef();
			if (key == null || key.equals("") || groupData.get(key) != null)
				continue;
			TempMetaData meta = new TempMetaData(metadata, 1, true);
			groupData.put(key, meta);
			ParameterType paramType = metadata.getParameterType();
			int baseType = paramType.getBaseType();
			meta.setBaseType(baseType);
			ParameterGroup paramGroup = metadata.getParameterGroup();
			meta.setGroupName(paramGroup.getShortName());
			meta.setGroupLongName(paramGroup.getVisibleName());
			meta.setAttribute1(paramType.getAttribute1());
			meta.setAttribute2(paramType.getAttribute2());
			meta.setRequired(metadata.isRequired());
			if (baseType == AssayTypeName.TABLE	&& paramType.getVocabulary() != null)
				meta.setVocabularyId(paramType.getVocabulary().getId());
			meta.setValueNumber(getColumnNameNumeric(key));
			int n = meta.getTempColumnNumber();
			if (n > viewSize)
				viewSize = n;
		}

		// Ties in temporary number are numbered in HashMap iteration order, exactly as in
		// buildAssayData.
		int target = 0; 	// view order Number
		for (int destin = 1; destin <= viewSize; destin++) {	// temp col Number
			Iterator iter = groupData.values().iterator();
			while (iter.hasNext()) {
				TempMetaData meta = (TempMetaData )iter.next();
				if (meta.getTempColumnNumber() == destin) {
					++target;
					meta.setViewColumnNumber(target);
				}
			}
		}
		groupViewSize = target;
	}

	/**
	 * Uses the same two-pass build and compaction as buildAssayData for the level 0 map. Keys come
	 * from getViewColumnName and getViewColumnNamef, and every entry is built for level 0.
	 */
	public void buildStudyViewData(List stvwCommonMD,	List	stvwMD)	{
		int viewSize = 0;
		viewData = new HashMap(stvwCommonMD.size() + stvwMD.size());

		Iterator commonIter = stvwCommonMD.iterator();
		while (commonIter.hasNext()) {
			CommonParameter metadata = (CommonParameter )commonIter.next();
			String key = metadata.getViewColumnName();
			if (key == null || key.equals("") || (viewData.get(key) != null))
				continue;
			int pm = AssayFieldname.getCommonColumnNameNumeric(key);
			if (pm < 0)
				continue;
			TempMetaData meta = new TempMetaData(metadata, 0, false);
			viewData.put(key, meta);
			meta.setUploadName(getUploadName(pm));
			meta.setValueNumber(pm);
			int n = meta.getTempColumnNumber();
			if (n > viewSize)
				viewSize = n;
			if (pm == AssayFieldname.PROTOCOLnum) {
				meta = new TempMetaData(metadata, 0, false);
				meta.setUploadName(getUploadName(AssayFieldname.PROTOCOLTYPEnum));
				meta.setShortName("PT");
				meta.setLongName("PT");
				meta.setColumnName(AssayFieldname.PROTOCOLTYPE);
				meta.setValueNumber(AssayFieldname.PROTOCOLTYPEnum);
				meta.setTempColumnNumber(0);
				viewData.put(AssayFieldname.PROTOCOLTYPE, meta);
			} else if (pm == AssayFieldname.DATAFILESnum) {
				meta = new TempMetaData(metadata, 0, false);
				meta.setUploadName(getUploadName(AssayFieldname.DATAFILESTYPEnum));
				meta.setShortName("DT");
				meta.setLongName("DT");
				meta.setColumnName(AssayFieldname.DATAFILESTYPE);
				meta.setValueNumber(AssayFieldname.DATAFILESTYPEnum);
				meta.setTempColumnNumber(0);
				viewData.put(AssayFieldname.DATAFILESTYPE, meta);
			}
		}

		Iterator paramIter = stvwMD.iterator();
		while (paramIter.hasNext())	{
			Parameter metadata = (Parameter)paramIter.next();
			String key = metadata.getViewColumnNamef();
			if (key == null || key.equals("") || viewData.get(key) != null)
				continue;
			TempMetaData meta = new TempMetaData(metadata, 0, true);
			viewData.put(key, meta);
			ParameterType paramType = metadata.getParameterType();
			int baseType = paramType.getBaseType();
			meta.setBaseType(baseType);
			ParameterGroup paramGroup = metadata.getParameterGroup();
			meta.setGroupName(paramGroup.getShortName());
			meta.setGroupLongName(paramGroup.getVisibleName());
			meta.setAttribute1(paramType.getAttribute1());
			meta.setAttribute2(paramType.getAttribute2());
			meta.setRequired(metadata.isRequired());
			if (baseType == AssayTypeName.TABLE	&& paramType.getVocabulary() != null)
				meta.setVocabularyId(paramType.getVocabulary().getId());
			meta.setValueNumber(getColumnNameNumeric(key));
			int n = meta.getTempColumnNumber();
			if (n > viewSize)
				viewSize = n;
		}

		int target = 0; 	// view order Number
		for (int destin = 1; destin <= viewSize; destin++) { // temp col Number
			Iterator iter = viewData.values().iterator();
			while (iter.hasNext())	{
				TempMetaData meta = (TempMetaData )iter.next();
				if (meta.getTempColumnNumber() == destin) {
					++target;
					meta.setViewColumnNumber(target);
				}
			}
		}
		viewViewSize = target;
	}

	/**
	 * Test to see if a field is present in this assay upload specification
	 */
	public boolean isAssayFieldPresent(String key) {
		// A key with no entry, such as a common column that AssayFieldname did not know, gives
		// false.
		TempMetaData metadata = assayData.get(key);
		return metadata != null;
	}

	/**
	 * Test to see if a field is present in this study group upload specification
	 */
	public boolean isStudyGroupFieldPresent(String key)	{
		TempMetaData metadata = groupData.get(key);
		return	metadata != null;
	}

	/**
	 * Test to see if a field is present in this study view upload specification
	 */
	public boolean isStudyViewFieldPresent( String key) {
		TempMetaData metadata = viewData.get(key);
		return	metadata != null;
	}

	/**
	 * lookup long Name by key
	 */
	public String getAssayLongName(String key)	{
		TempMetaData metadata = assayData.get(key);
		// An unknown key falls back to the key itself, so the caller still has a label to show.
		return metadata != null ? metadata.getLongName() : key;
	}

	/**
	 * lookup long Name by key
	 */
	public String getStudyGroupLongName(String key)	{
		TempMetaData metadata = groupData.get(key);
		return metadata != null ? metadata.getLongName() : key;
	}

	/**
	 * lookup long Name by key
	 */
	public String getStudyViewLongName( String key) {
		TempMetaData metadata = viewData.get(key);
		return metadata != null ? metadata.getLongName() : key;
	}

	/**
	 * return the array of TempMetaData in View order
	 */
	public TempMetaData[] getAssayParameterArray() {
		// Slot i holds the entry whose view column number is i + 1. Entries with view number 0 are
		// left out, so the array lists only the shown fields in view order.
		TempMetaData[] typeArray = new TempMetaData[assayViewSize];
		Iterator iter = assayData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData)iter.next();
			if (metadata.getViewColumnNumber() > 0)
				typeArray[metadata.getViewColumnNumber()-1] = metadata;
		}
		return typeArray;
	}

	/**
	 * return the array of TempMetaData in View order
	 */
	public TempMetaData[] getStudyGroupParameterArray()	{
		TempMetaData[] typeArray = new TempMetaData[groupViewSize];
		Iterator iter = groupData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData)iter.next();
			if (metadata.getViewColumnNumber() > 0)
				typeArray[metadata.getViewColumnNumber()-1] = metadata;
		}
		return typeArray;
	}


	/**
	 * return the array of TempMetaData in View order
	 */
	public TempMetaData[] getStudyViewParameterArray() {
		TempMetaData[] typeArray = new TempMetaData[viewViewSize];
		Iterator iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				typeArray[metadata.getViewColumnNumber()-1] = metadata;
		}
		return typeArray;
	}


	/**
	 * return assay group names of each column, in View order
	 */

	public String[] getAssayGroupNames() {
		// Returns the group short names in the same slot order as getAssayParameterArray; the
		// result is the kind of array that getGroupAlternation takes.
		String[] groupArray = new String[assayViewSize];
		Iterator iter = assayData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				groupArray[metadata.getViewColumnNumber()-1] = metadata.getGroupName();
		}
		return groupArray;
	}

	/**
	 * Prints a debug dump to standard output. Each entry is printed as its column name, followed
	 * by '=' view number '=' value number if it has a view column, and ends with ';'. The order
	 * follows HashMap iteration, not view order.
	 */
	public void printAssayIndexArray() {
		System.out.println("---get Assay Index Array");
		Iterator iter = assayData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			String key = metadata.getColumnName();
			if (key != null && !key.equals(""))
				System.out.print(key);
			int n = metadata.getViewColumnNumber();
			if (n > 0) {
				System.out.print("=");
				System.out.print(n);
				System.out.print("=");
				System.out.print(metadata.getValueNumber());
			}
			System.out.print(";");
		}
		System.out.println(";");
	}

	/**
	 * Prints a debug dump with one line per entry: column name, long name and value number.
	 */
	public void printAssayData() {
		System.out.println("---get Assay Data");
		Iterator iter = assayData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			String key = metadata.getColumnName();
			if (key != null && !key.equals(""))
				System.out.print(key);
			System.out.print("=");
			System.out.print(metadata.getLongName());
			System.out.print("=");
			System.out.print(metadata.getValueNumber());
			System.out.println(";");
		}
	}

	/**
	 * Maps value numbers to view columns. Slot v holds the view column number of the entry whose
	 * value number is v, and 0 for fields that are not shown. For example, a custom field keyed
	 * "F2" in view column 5 puts 5 at index COMMON_PARAM_COUNT + 2. The view number is narrowed to
	 * a byte, and each shown entry's value number must be below COMMON_PARAM_COUNT + PARAM_COUNT.
	 */
	public byte[] getAssayIndexArray() {
		byte[] indexArray = new byte[AssayTypeName.COMMON_PARAM_COUNT + AssayTypeName.PARAM_COUNT];
		Iterator iter = assayData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				indexArray[metadata.getValueNumber()] = (byte)metadata.getViewColumnNumber();
		}
		return indexArray;
	}

	/**
	 * return stgr group names of each column, in View order
	 */

	public String[]	getStudyGroupGroupNames()	{
		// Returns the study group group short names in view order, with slot i holding view column
		// i + 1.
		String[] groupArray = new String[groupViewSize];
		Iterator iter = groupData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				groupArray[metadata.getViewColumnNumber()-1] = metadata.getGroupName();
		}
		return groupArray;
	}

	/**
	 * return stgr index array.
	 */
	public byte[] getStudyGroupIndexArray()	{
		// Works like getAssayIndexArray for the study group map: the index is the value number and
		// the content is the view column, with 0 where a field is not shown.
		byte[] indexArray = new byte[AssayTypeName.COMMON_PARAM_COUNT + AssayTypeName.PARAM_COUNT];
		Iterator iter = groupData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				indexArray[metadata.getValueNumber()] = (byte)metadata.getViewColumnNumber();
		}
		return	indexArray;
	}

	/**
	 * return stvw/strep group names of each column, in View order
	 */

	public String[]	getStudyViewGroupNames() {
		// Returns the study view group short names in view order, with slot i holding view column
		// i + 1.
		String[] groupArray = new String[viewViewSize];
		Iterator iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				groupArray[metadata.getViewColumnNumber()-1] = metadata.getGroupName();
		}
		return groupArray;
	}

	/**
	 * return stvw/strep index array.
	 */

	public byte[]	getStudyViewIndexArray() {
		// Works like getAssayIndexArray for the study view map.
		byte[] indexArray = new byte[AssayTypeName.COMMON_PARAM_COUNT + AssayTypeName.PARAM_COUNT];
		Iterator iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getViewColumnNumber() > 0)
				indexArray[metadata.getValueNumber()] = (byte)metadata.getViewColumnNumber();
		}
		return	indexArray;
	}

	/**
	 * return the array for giving the number of children for each group
	 */
	public int[] getGroupAlternation(String[] groupArray) {

		// Run-length encodes adjacent equal group names, so each result element is the length of
		// one run. For example, {"A","A","B","A"} gives {2,1,1}, because the last "A" starts a new
		// run. Every element must be non-null because equals is called on it, and an empty input
		// gives an empty array.
		int size = groupArray.length;
		String	current	=	null;
		int	asize	=	0;
		for (int i = 0; i < size; i++) {
			// current starts as null, so the first element always opens a run.
			if (!groupArray[i].equals(current)) {
				current = groupArray[i];
				++asize;
			}
		}

		int[] altArray = new int[asize];
		if (asize > 0) {
			int k, l;
			// In the second pass, l counts the current run and is stored when the name changes;
			// the last run is stored after the loop.
			current = groupArray[0];
			k = 0;
			l = 0;
			for (int i = 0; i < size; i++) {
				if (!groupArray[i].equals(current)) {
					altArray[k++] = l;
					l = 1;
					current = groupArray[i]; } else ++l;
			}
			altArray[k] = l;
		}
		return altArray;
	}

	/**
	 * Returns null for an unknown key, as do the other two lookups.
	 */
	public TempMetaData getStudyGroupMetadata(String key) {
		return groupData.get(key);
	}

	public TempMetaData getAssayMetadata(String key) {
		return assayData.get(key);
	}

	public TempMetaData getStudyViewMetadata(String key) {
		return viewData.get(key);
	}

	/**
	 * An unknown key gives 0, the same value as a field that has no view column.
	 */
	public int getStudyGroupViewColumnNumber(String key) {
		TempMetaData metadata = groupData.get(key);
		return metadata != null ? metadata.getViewColumnNumber() : 0;
	}

	public int getAssayViewColumnNumber(String key) {
		TempMetaData metadata = assayData.get(key);
		return metadata != null ? metadata.getViewColumnNumber() : 0;
	}

	public int getStudyViewViewColumnNumber(String key) {
		TempMetaData metadata = viewData.get(key);
		return metadata != null ? metadata.getViewColumnNumber() : 0;
	}

	/**
	 * Copy column number to temporary field
	 */
	public void copyStudyGroupColumnNumbers() {
		// After this, getStudyGroupMetadataOrdered and getInputParameterArray see the current view
		// layout, until processStudyGroupColumns or clearTempColumnNumber overwrites it.
		Iterator iter = groupData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			metadata.setTempColumnNumber(metadata.getViewColumnNumber());
		}
	}

	/**
	 * Copy column number to temporary field
	 */
	public void copyAssayColumnNumbers() {
		// After this, getAssayMetadataOrdered sorts by the current view layout.
		Iterator iter = assayData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			metadata.setTempColumnNumber(metadata.getViewColumnNumber());
		}
	}

	/**
	 * Copy column number to temporary field
	 */
	public void copyStudyViewColumnNumbers() {
		// After this, getStudyViewMetadataOrdered sorts by the current view layout.
		Iterator iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			metadata.setTempColumnNumber(metadata.getViewColumnNumber());
		}
	}

	/**
	 * save column number from temporary field
	 */
	public void saveStudyGroupColumnNumbers() {
		// Commits the temporary numbers as view numbers and recounts groupViewSize as the number
		// of positive ones. The view arrays rely on those numbers being 1 to groupViewSize, which
		// processStudyGroupColumns and the build method produce.
		Iterator iter = groupData.values().iterator();
		groupViewSize = 0;
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			int num = metadata.getTempColumnNumber();
			if (num > 0)
				++groupViewSize;
			metadata.setViewColumnNumber(num);
		}
	}

	/**
	 * save column number from temporary field
	 */
	public void saveAssayColumnNumbers() {
		// Commits the temporary numbers as view numbers and recounts assayViewSize in the same
		// way.
		Iterator iter = assayData.values().iterator();
		assayViewSize = 0;
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			int num = metadata.getTempColumnNumber();
			if (num > 0)
				++assayViewSize;
			metadata.setViewColumnNumber(num);
		}
	}

	/**
	 * save column number from temporary field
	 */
	public void saveStudyViewColumnNumbers() {
		// Commits the temporary numbers as view numbers and recounts viewViewSize in the same way.
		Iterator iter = viewData.values().iterator();
		viewViewSize = 0;
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			int num = metadata.getTempColumnNumber();
			if (num > 0)
				++viewViewSize;
			metadata.setViewColumnNumber(num);
		}
	}

	/**
	 * returns the list of assay metadata in column order
	 */
	public List getAssayMetadataOrdered() {
		// Returns a new list on each call, sorted by temporary column number through compare with
		// the fields that have no column at the end. It reflects the intended layout only after
		// the temporary numbers have been set, for example by copyAssayColumnNumbers or
		// processAssayColumns.
		ArrayList<TempMetaData> dataList = new ArrayList(assayData.values());
		Collections.sort(dataList, this);
		return dataList;
	}

	/**
	 * returns the list of group metadata in column order
	 */
	public List getStudyGroupMetadataOrdered() {
		ArrayList<TempMetaData> dataList = new ArrayList(groupData.values());
		Collections.sort(dataList, this);
		return dataList;
	}

	/**
	 * returns the list of view metadata in column order
	 */
	public List getStudyViewMetadataOrdered() {
		ArrayList<TempMetaData> dataList = new ArrayList(viewData.values());
		Collections.sort(dataList, this);
		return dataList;
	}

	/**
	 * returns the compare of TempMetaData based on column number.
	 */
	@Override
	public int compare(TempMetaData data1, TempMetaData data2) {
		// Sorts by temporary column number in ascending order, with 0 placed after every positive
		// number; for example 3, 0, 1 sorts to 1, 3, 0. Equal numbers compare as 0, and
		// Collections.sort is stable, so such entries keep their order from the map's values.
		if (data1.getTempColumnNumber() != data2.getTempColumnNumber()) {
			if (data1.getTempColumnNumber() == 0)	return 1;
			if (data2.getTempColumnNumber() == 0)	return -1;
			return data1.getTempColumnNumber() - data2.getTempColumnNumber();
		} else	return 0;
	}

	/**
	 * assigns colun numbers to assay metadata fields (temporary) based on input.
	 */
	public void processAssayColumns(HttpServletRequest request) {
		// Reads parallel request arrays. "key" names a field, and the "column" and "column_10"
		// values at the same index are joined as strings and converted by Util.getIntegerValue to
		// give that field's requested column. Nothing changes unless at least two keys are sent.
		// Both number arrays need at least as many values as "key", and each key must be in the
		// assay map, because the lookup result is used without a check.
		String[] keyArray = request.getParameterValues("key");
		if (keyArray != null && keyArray.length > 1) {
			String[] num1Array = request.getParameterValues("column");
			String[] num2Array = request.getParameterValues("column_10");
			int[] numArray = new int[keyArray.length];
			int max = 0;
			for (int i = 0; i < keyArray.length; i++) {
				numArray[i] = Util.getIntegerValue(num1Array[i]+num2Array[i]);
				if (numArray[i] > max)
					max = numArray[i];
			}
			// Clearing first makes every field that is absent from the request end up with column
			// 0.
			clearTempColumnNumber(2);
			// Renumbers the requested columns to consecutive positions from 1, breaking ties in
			// request order. For example, requests 5, 2 and 5 for keys a, b and c give b=1, a=2
			// and c=3, while a request of 0 or less leaves that field at 0.
			int target = 0;
			for (int destin = 1; destin <= max; destin++) {
				for (int i = 0; i < keyArray.length; i++) {
					if (numArray[i] == destin) {
						TempMetaData metadata = getAssayMetadata(keyArray[i]);
						++target;
						metadata.setTempColumnNumber(target);
					}
				}
			}
		}
	}

	/**
	 * assigns colun numbers to study group metadata fields (temporary) based on input.
	 */
	public void processStudyGroupColumns(HttpServletRequest request) {
		// Works like processAssayColumns, but clears and renumbers the study group map.
		String[] keyArray = request.getParameterValues("key");
		if (keyArray != null && keyArray.length > 1) {
			String[] num1Array = request.getParameterValues("column");
			String[] num2Array = request.getParameterValues("column_10");
			int[] numArray = new int[keyArray.length];
			int max = 0;
			for (int i = 0; i < keyArray.length; i++) {
				numArray[i] = Util.getIntegerValue(num1Array[i]+num2Array[i]);
				if (numArray[i] > max)
					max = numArray[i];
			}
			clearTempColumnNumber(1);
			int target = 0;
			for (int destin = 1; destin <= max; destin++) {
				for (int i = 0; i < keyArray.length; i++) {
					if (numArray[i] == destin) {
						TempMetaData metadata = getStudyGroupMetadata(keyArray[i]);
						++target;
						metadata.setTempColumnNumber(target);
					}
				}
			}
		}
	}

	/**
	 * assigns colun numbers to study view metadata fields (temporary) based on input.
	 */
	public void processStudyViewColumns(HttpServletRequest request) {
		// Works like processAssayColumns, but clears and renumbers the study view map.
		String[] keyArray = request.getParameterValues("key");
		if (keyArray != null && keyArray.length > 1) {
			String[] num1Array = request.getParameterValues("column");
			String[] num2Array = request.getParameterValues("column_10");
			int[] numArray = new int[keyArray.length];
			int max = 0;
			for (int i = 0; i < keyArray.length; i++) {
				numArray[i] = Util.getIntegerValue(num1Array[i]+num2Array[i]);
				if (numArray[i] > max)
					max = numArray[i];
			}
			clearTempColumnNumber(0);
			int target = 0;
			for (int destin = 1; destin <= max; destin++) {
				for (int i = 0; i < keyArray.length; i++) {
					if (numArray[i] == destin) {
						TempMetaData metadata = getStudyViewMetadata(keyArray[i]);
						++target;
						metadata.setTempColumnNumber(target);
					}
				}
			}
		}
	}

	/**
	 * returns the metadata with the given group long name and upload name
	 */

	public TempMetaData findParameter(int level, String gName, String pName) {
		// Scans the level's map for the first entry whose group long name and upload name both
		// match, returning null if there is none. Level 2 selects the assay map, 1 the study group
		// map, and any other value the study view map. Iteration follows HashMap order, so when
		// several entries match, which one is returned is not fixed.
		Iterator iter;
		if (level == 2)
			iter = assayData.values().iterator();
		else if (level == 1)
			iter = groupData.values().iterator();
		else iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData)iter.next();
			if (metadata.getGroupLongName().equals(gName) && metadata.getUploadName().equals(pName))
				return metadata;
		}
		return null;
	}

	/**
	 * Splits a header name into a base and a suffix. The base is the text before '#' when '#' is
	 * at index 3 or later, and the whole name otherwise. If the base equals a configured upload
	 * name, the text after that name is returned; for example "abcd#2" returns "#2" when "abcd" is
	 * an upload name. "ab#2" keeps the whole name as its base, so a match returns "", which is
	 * also the result when nothing matches.
	 */
	public String findKey(String pName) {
		int j = pName.indexOf('#');
		String key = (j < 3) ? pName : pName.substring(0, j);
		for (int i = 0; i < myParamName.length; i++) {
			if (key.equals(myParamName[i])) {
				int k = myParamName[i].length();
				return pName.substring(k);
			}
		}
		return "";
	}

	/**
	 * Extracts the base the same way as findKey and resolves it to its value number. It then
	 * returns the first entry of the level that carries that number, or null if the base is not an
	 * upload name or no entry carries the number.
	 */
	public TempMetaData findParameter(int level, String pName) {
		int j = pName.indexOf('#');
		String key = (j < 3) ? pName : pName.substring(0, j);
		int num = -1;
		for (int i = 0; i < myParamName.length; i++) {
			if (key.equals(myParamName[i])) {
				num = myParamNum[i];
				break;	}
		}
		if (num < 0)
			return null;

		Iterator iter;
		if (level == 2)
			iter = assayData.values().iterator();
		else if (level == 1)
			iter = groupData.values().iterator();
		else iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData)iter.next();
			if (metadata.getValueNumber() == num)
				return metadata;
		}
		return null;
	}

	/**
	 * Reverses the upload-name table: it returns the upload name of a value number, or null where
	 * getUploadName would return "".
	 */
	public String getParameterHeaderName(int num) {
		for (int i = 0; i < myParamName.length; i++) {
			if (num == myParamNum[i])
				return myParamName[i];
		}
		return null;
	}

	private boolean checkParamNum(int paramNum) {
		// These value numbers are left out of the upload header; every other upload name of a
		// common field the level has appears in it.
		boolean result =
			(paramNum == AssayFieldname.CREATORnum) ? false :
				(paramNum == AssayFieldname.CREATEDATEnum) ? false :
					(paramNum == AssayFieldname.MODIFDATEnum) ? false :
						(paramNum == AssayFieldname.MODIFIERnum) ? false :
							(paramNum == AssayFieldname.DATAFILESTYPEnum) ? false :
								(paramNum == AssayFieldname.EXPORTSTATUSnum) ? false :
									(paramNum == AssayFieldname.PROTOCOLTYPEnum) ? false :
										(paramNum != AssayFieldname.SIMSREFIDnum);
		return result;
	}

	/**
	 * Builds the header of the assay upload file. A common field appears, in upload-name table
	 * order, only when checkParamNum allows it and the assay map has an entry with its value
	 * number. Custom fields follow in the order of params. For example, with the default prefix,
	 * upload names "Name" and "Owner" plus a custom "Size" in group "Dims" give
	 * "Assay.Name\tAssay.Owner\tAssay.Dims.Size".
	 */
	public String getAssayParameterHeader(List params) {
		StringBuffer buf = new StringBuffer();
		boolean flag = true;

		// The header is tab separated with no leading tab. It lists the upload names of the
		// common fields first, then custom fields as group long name '.' upload name, each with
		// the level prefix: the columns that the batch import finds for the level.
		for (int i = 0; i < myParamName.length; i++) {
			// flag stays true until the first column is written, so tabs go only between columns.
			if (checkParamNum(myParamNum[i]) && findParameter(2, myParamName[i]) != null) {
				if (flag)
					flag = false;
				else
					buf.append('\t');
				buf.append(getBottomPrefix()).append(myParamName[i]);
			}
		}
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			Parameter param = (Parameter)iter.next();
			String key = param.getAssayColumnNamef();
			TempMetaData metadata = assayData.get(key);
			// A custom entry is listed only when its value number is above COMMON_PARAM_COUNT,
			// which means its key must be F followed by a number of at least 1.
			if (metadata != null && metadata.getValueNumber() > AssayTypeName.COMMON_PARAM_COUNT) {
				if (flag)
					flag = false;
				else buf.append('\t');
				buf.append(getBottomPrefix()).append(metadata.getGroupLongName()).append('.').append(metadata.getUploadName());
			}
		}
		return (buf.toString());
	}

	/**
	 * Builds the study group header in the same way as getAssayParameterHeader, using the
	 * middle-level prefix and the study group column names of params.
	 */
	public String getStudyGroupParameterHeader(List params) {
		StringBuffer buf = new StringBuffer();
		boolean flag = true;

		for (int i = 0; i < myParamName.length; i++) {
			if (checkParamNum(myParamNum[i]) && findParameter(1, myParamName[i]) != null) {
				if (flag)
					flag = false;
				else buf.append('\t');
				buf.append(getMiddlePrefix()).append(myParamName[i]);
			}
		}
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			Parameter param = (Parameter)iter.next();
			String key = param.getStgrColumnNamef();
			TempMetaData metadata = groupData.get(key);
			if (metadata != null && metadata.getValueNumber() > AssayTypeName.COMMON_PARAM_COUNT) {
				if (flag)
					flag = false;
				else buf.append('\t');
				buf.append(getMiddlePrefix()).append(metadata.getGroupLongName()).append('.').append(metadata.getUploadName());

			}
		}
		return (buf.toString());
	}

	/**
	 * Builds the study view header in the same way, with every column taking the prefix of the
	 * first top-level view, getTopPrefix(0).
	 */
	public String getStudyViewParameterHeader(List params) {
		StringBuffer buf = new StringBuffer();
		boolean flag = true;

		for (int i = 0; i < myParamName.length; i++) {
			if (checkParamNum(myParamNum[i]) && findParameter(0, myParamName[i]) != null) {
				if (flag)
					flag = false;
				else buf.append('\t');
				buf.append(getTopPrefix(0)).append(myParamName[i]);
			}
		}
		Iterator iter = params.iterator();
		while (iter.hasNext()) {
			Parameter param = (Parameter)iter.next();
			String key = param.getViewColumnNamef();
			TempMetaData metadata = viewData.get(key);
			if (metadata != null && metadata.getValueNumber() > AssayTypeName.COMMON_PARAM_COUNT) {
				if (flag)
					flag = false;
				else
					buf.append('\t');
				buf.append(getTopPrefix(0)).append(metadata.getGroupLongName()).append('.').append(metadata.getUploadName());
			}
		}
		return (buf.toString());
	}

	/**
	 * Sets every temporary column number of the chosen level to 0, selecting the level the same
	 * way as findParameter.
	 */
	public void clearTempColumnNumber(int level) {
		Iterator iter;
		if (level == 2)
			iter = assayData.values().iterator();
		else if (level == 1)
			iter = groupData.values().iterator();
		else
			iter = viewData.values().iterator();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData)iter.next();
			metadata.setTempColumnNumber(0);
		}
	}

	/**
	 * Slot n holds the entry whose temporary column number is n, so slot 0 stays null and size
	 * must exceed the largest temporary number. For example, temporary numbers 1 to 4 need a size
	 * of 5.
	 */
	public TempMetaData[] getInputParameterArray(int level, int size) {
		Iterator iter;
		if (level == 2)
			iter = assayData.values().iterator();
		else if (level == 1)
			iter = groupData.values().iterator();
		else iter = viewData.values().iterator();
		TempMetaData[] paramArray = new TempMetaData[size];
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.getTempColumnNumber() > 0)
				paramArray[metadata.getTempColumnNumber()] = metadata;
		}
		return	paramArray;
	}

	/**
	 * check if upload has any required parameter
	 * if any required parameter exists, check if column number is 0
	 */
	public String checkRequiredParameter(int level) {
		// Reports the first required field of the level that has no temporary column, as prefix +
		// group long name + '.' + upload name, or null when every required field has one. The
		// prefix is the bottom prefix for level 2 and the middle prefix for levels 1 and 0. When
		// several fields are missing, which one is reported follows HashMap order.
		Iterator	iter;
		if (level == 2)
			iter = assayData.values().iterator();
		else if (level == 1)
			iter = groupData.values().iterator();
		else
			iter = viewData.values().iterator();
		String prefix = (level == 2) ? getBottomPrefix() : getMiddlePrefix();
		while (iter.hasNext()) {
			TempMetaData metadata = (TempMetaData )iter.next();
			if (metadata.isRequired() && metadata.getTempColumnNumber() == 0)
				return prefix + metadata.getGroupLongName() + '.' + metadata.getUploadName();
		}
		return	null;
	}

	/**
	 * Holds the default super-level plural, singular and prefix; processMainNames overwrites these
	 * entries in place.
	 */
	private static String[] mySuperName = {"Technologies", "Technology", "Technology:" };
	/**
	 * Holds the default level names, with rows top, middle and bottom and columns plural, singular
	 * and prefix; processMainNames replaces the whole table.
	 */
	private static String[][] myLevelName = {
		{"Views", "View", "View."}, {"Studies", "Study", "Study."}, {"Assays", "Assay", "Assay."} } ; // Top, Mid, Low
	/**
	 * Holds the default per-view names, with a fourth column for the name prefix; after loading
	 * there is one row per View element.
	 */
	private static String[][] myTopLevelNameNew = { {"Views", "View", "View.", "VA-"},
		{"ViewsB", "ViewB", "ViewB.", "VB-"}, {"ViewsC", "ViewC", "ViewC.", "VC-"} }; // Top

	/**
	 * Records how many View rows processMainNames loaded; until then it is 1, while the default
	 * per-view table has three rows.
	 */
	private static int viewCount = 1;
	public static final int MAX_VIEW_COUNT = 4;

	public static int getViewCount() {
		return viewCount;
	}

	public static String getTopPlural(int num) {
		// num selects a row of the per-view table, and a value outside its rows throws
		// ArrayIndexOutOfBoundsException.
		return myTopLevelNameNew[num][0];
	}

	public static String getTopSingular(int num) {
		return myTopLevelNameNew[num][1];
	}

	public static String getTopPrefix(int num) {
		return myTopLevelNameNew[num][2];
	}

	public static String getTopNamePrefix(int num) {
		return myTopLevelNameNew[num][3];
	}

	public static String getTopPlural() {
		// These getters read myLevelName; after loading, its top row holds the names of the first
		// View element.
		return myLevelName[0][0];
	}

	public static String getMiddlePlural() {
		return myLevelName[1][0];
	}

	public static String getMiddleSingular() {
		return myLevelName[1][1];
	}

	public static String getMiddlePrefix() {
		return myLevelName[1][2];
	}

	public static String getBottomPlural() {
		return myLevelName[2][0];
	}

	public static String getBottomSingular() {
		return myLevelName[2][1];
	}

	public static String getBottomPrefix() {
		return myLevelName[2][2];
	}

	public static String getSuperPlural() {
		return mySuperName[0];
	}

	public static String getSuperSingular() {
		return	mySuperName[1];
	}

	public static String getSuperPrefix() {
		return	mySuperName[2];
	}

	/******************************************************************************/

	private static int processMainNames(Element root) throws Exception {
		// Fills the level, per-view and super names from the Bottom, Middle, Top and Super
		// elements. Each must occur exactly once, and Top needs at least one View. A bad section
		// is logged and sets the result to 1, but the other sections are still read.
		// getElementsByTagName matches descendants at any depth.
		int result = 0;
		// The table is replaced before any check, so a bad Bottom, Middle or Top section leaves
		// its row null instead of the defaults.
		myLevelName = new String[3][3];

		NodeList nodeLst1 = root.getElementsByTagName("Bottom");
		int k = nodeLst1.getLength();
		if (k != 1) {
			result = 1;
			Util.writeAccessLog("System constants:", "Invalid Bottom name", "");
		} else {
			Element bottom = (Element)nodeLst1.item(0);
			myLevelName[2][0] = bottom.getAttribute("plural");
			myLevelName[2][1] = bottom.getAttribute("singular");
			myLevelName[2][2] = bottom.getAttribute("prefix");
		}

		nodeLst1 = root.getElementsByTagName("Middle");
		k = nodeLst1.getLength();
		if (k != 1) {
			result = 1;
			Util.writeAccessLog("System constants:", "Invalid Middle name", "");
		} else {
			Element middle = (Element)nodeLst1.item(0);
			myLevelName[1][0] = middle.getAttribute("plural");
			myLevelName[1][1] = middle.getAttribute("singular");
			myLevelName[1][2] = middle.getAttribute("prefix");
		}

		nodeLst1 = root.getElementsByTagName("Top");
		k = nodeLst1.getLength();
		if (k != 1) {
			result = 1;
			Util.writeAccessLog("System constants:", "Invalid Top name", "");
		} else { // k == 1
			Element top = (Element)nodeLst1.item(0);
			nodeLst1 = top.getElementsByTagName("View");
			k = nodeLst1.getLength();
			if (k < 1) {
				result = 1;
				Util.writeAccessLog("System constants:", "Too few View names", "");
			} else { // k >= 1
				Element view = (Element)nodeLst1.item(0);
				myLevelName[0][0] = view.getAttribute("plural");	// plural
				myLevelName[0][1] = view.getAttribute("singular");	// singular
				myLevelName[0][2] = view.getAttribute("prefix");	// prefix
				// viewCount and the per-view table change only when at least one View is found,
				// and the table is then sized to exactly k rows.
				viewCount = k;
				myTopLevelNameNew = new String[k][4];
				for (int i = 0; i < k; i++) {
					view = (Element)nodeLst1.item(i);
					myTopLevelNameNew[i][0] = view.getAttribute("plural");	// plural
					myTopLevelNameNew[i][1] = view.getAttribute("singular");// singular
					myTopLevelNameNew[i][2] = view.getAttribute("prefix");	// prefix
					myTopLevelNameNew[i][3] = view.getAttribute("name_prefix"); // name prefix
				}
			}
		}

		nodeLst1 = root.getElementsByTagName("Super");
		k = nodeLst1.getLength();
		if (k != 1) {
			result = 1;
			Util.writeAccessLog("System constants:", "Invalid Super name", "");
		} else {
			// mySuperName keeps its previous values when Super is missing or repeated.
			Element mysuper = (Element)nodeLst1.item(0);
			mySuperName[0] = mysuper.getAttribute("plural");	// plural
			mySuperName[1] = mysuper.getAttribute("singular");	// singular
			mySuperName[2] = mysuper.getAttribute("prefix");	// prefix
		}

		return result;
	}

	private static int processUploadNames(Element root) throws Exception {
		// Loads the upload-name table from UploadName elements, each with a column attribute
		// naming a common column and an upload attribute holding the upload name. An entry with an
		// unknown column is logged, sets the result to 2 and is skipped, so the valid entries are
		// packed at the front. With no UploadName at all the result is 1, myUplCount is 0 and the
		// previous arrays remain.
		int result = 0;
		myUplCount = 0;

		NodeList nodeLst1 = root.getElementsByTagName("UploadName");
		int k = nodeLst1.getLength();
		if (k < 1) {
			result = 1;
			Util.writeAccessLog("System constants:", "Too few uploadname", "");
		} else {
			myParamName = new String[k];
			myParamNum = new int[k];
			for (int i = 0; i < k; i++) {
				Element group = (Element)nodeLst1.item(i);
				String columnname = group.getAttribute("column");	// column name
				String uploadname = group.getAttribute("upload");	// upload name
				int m = AssayFieldname.getCommonColumnNameNumeric(columnname);
				if (m < 0) {
					Util.writeAccessLog("System constants:", "Invalid column name", columnname);
					result = 2;
				} else {
					myParamNum[myUplCount] = m;
					myParamName[myUplCount] = uploadname;
					++myUplCount;
				}
			}
		}
		return result;
	}

	/**
	 * These lookup tables are keyed by id: processStrings fills strings and properties, and
	 * processConstants fills adminTables and adminItems. Each is null until it is loaded, and
	 * until then its getters return fallback text.
	 */
	private static HashMap<String, String> strings = null;			// text constants
	private static HashMap<String, String> adminTables = null;		// AdminTables constants part 1
	private static HashMap<String, String> adminItems = null;		// AdminTables constants part 2
	private static HashMap<String, String> properties = null;		// Properties constants

	private static int processAdminTables(Element root) throws Exception
	{
		int result = 0;

			// Each AdminTable puts its table attribute into adminTables and its item attribute
			// into adminItems under the same id. A duplicate id is logged and the later value
			// wins. With no AdminTable elements both maps are left as they were, and the result is
			// always 0.
			NodeList nodeLst1 = root.getElementsByTagName("AdminTable");
			int myCount = nodeLst1.getLength();
			if (myCount > 0) {
				adminTables = new HashMap<String, String>(myCount);
				adminItems = new HashMap<String, String>(myCount);
				for (int i = 0; i < myCount; i++) {
					Element group = (Element)nodeLst1.item(i);
					String id = group.getAttribute("id");
					String table = group.getAttribute("table");
					String item = group.getAttribute("item");
					if (adminTables.put(id, table) != null)
						Util.writeAccessLog("AdminTables constants:", "duplicate", id);
					if (adminItems.put(id, item) != null)
						Util.writeAccessLog("AdminTables constants:", "duplicate", id);
				}
			}
		return result;
	}

	/**
	 * Reads the system-constants root element. The version attribute must equal "1.17", and there
	 * must be exactly one AssayUploadNames and one AssayMainNames; otherwise 1 is returned before
	 * any later section is read. AssayAdminTables is optional, and its result is not used.
	 */
	private static int processRoot(Element root) throws Exception {
		int result = 0;
		String	version = root.getAttribute("version");
		if (version == null || !version.equals("1.17")) {
			Util.writeAccessLog("System constants:", "Invalid version", "");
			return 1;
		}

		NodeList nodeLst1 = root.getElementsByTagName("AssayUploadNames");
		int num = nodeLst1.getLength();
		if (num != 1) {
			Util.writeAccessLog("System constants:", "Invalid upload names", "");
			return 1;
		}
		result = processUploadNames((Element)nodeLst1.item(0));

		nodeLst1 = root.getElementsByTagName("AssayMainNames");
		num = nodeLst1.getLength();
		if (num != 1) {
			Util.writeAccessLog("System constants:", "Invalid main names", "");
			return 1;
		}
		result = processMainNames((Element)nodeLst1.item(0));

		nodeLst1 = root.getElementsByTagName("AssayAdminTables");
		num = nodeLst1.getLength();
		if (num == 1) {
			processAdminTables((Element)nodeLst1.item(0));
		}
		return result;
	}

	/**
	 * Parses the system-constants file with external general and parameter entities turned off,
	 * then hands the root element to processRoot, whose status it returns, 0 meaning success. Any
	 * exception, such as a parse error or a file that cannot be read, is written to the access log
	 * with its stack trace and gives 1.
	 */
	public static int processConstants(File systemConst) {
		int result = 0;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(systemConst);

			Element root = doc.getDocumentElement();
			root.normalize();
			result = processRoot(root);
		} catch(Exception e) {
			if (e != null) {
				// The stack trace is captured as text so that it can go through
				// Util.writeAccessLog.
				CharArrayWriter cw = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(cw, true);
				e.printStackTrace(pw);
				Util.writeAccessLog(cw.toString(), "", "");
			}
			result = 1;
		}
		return result;
	}

	public static String getLevelName(Integer level)
	{
		// Uses the selector numbering shared with getLevelPrompter: 1 is bottom, 2 is middle and 3
		// is top, using the first view's singular. This differs from the 2/1/0 levels of the
		// instance methods, and null or any other number gives "no".
		if (level != null) {
			switch(level.intValue()) {
				case 3: return getTopSingular(0);
				case 2: return getMiddleSingular();
				case 1: return getBottomSingular();
				default: break;
			}
		}
		return "no";
	}

	public static String getLevelPrompter(Integer level)	{
		// Builds HTML option tags for values 0 to 3, numbered as in getLevelName, and marks the
		// given level as selected; null is treated as 0.
		int lValue = (level == null) ? 0 : level.intValue();
		StringBuffer buf = new StringBuffer();
		buf.append("<option ");
		if (lValue == 0)	buf.append("selected ");
		buf.append("value='0'>no");
		buf.append("<option ");
		if (lValue == 1)	buf.append("selected ");
		buf.append("value='1'>").append(getBottomSingular());
		buf.append("<option ");
		if (lValue == 2)	buf.append("selected ");
		buf.append("value='2'>").append(getMiddleSingular());
		buf.append("<option ");
		if (lValue == 3)	buf.append("selected ");
		buf.append("value='3'>").append(getTopSingular(0));
		return buf.toString();
	}

	public static String getPropertyName(String id) {
		// Returns the property text, or "-not-found-" followed by the id when properties is not
		// loaded or has no such id.
		if (properties != null) {
			String value = properties.get(id);
			if (value != null)
				return value;
		}
		return "-not-found-"+id;
	}

	public static String getPropertyName(String id, String insert) {
		// Replaces only the first '%' of the property text with insert; for example "Remove % now"
		// with insert "x" gives "Remove x now". Any later '%' stays as it is, and text with no '%'
		// gives a "-missing-%-" marker that includes the id and insert.
		if (properties != null) {
			String value = properties.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0)
					return value.substring(0, i) + insert + value.substring(i + 1);
				else
					return "-missing-%-"+id+'-'+insert;
			}
		}
		return "-not-found-"+id+'-'+insert;
	}

	public static String getAdminTableName(String id) {
		// Uses the same lookup and fallback as getPropertyName, applied to the table names from
		// AssayAdminTables.
		if (adminTables != null) {
			String value = adminTables.get(id);
			if (value != null)
				return value;
		}
		return "-not-found-"+id;
	}

	public static String getAdminTableName(String id, String insert) {
		// Uses the same single '%' substitution as getPropertyName(id, insert), applied to admin
		// table names.
		if (adminTables != null) {
			String value = adminTables.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0)
					return value.substring(0, i) + insert + value.substring(i + 1);
				else
					return "-missing-%-"+id+'-'+insert;
			}
		}
		return "-not-found-"+id+'-'+insert;
	}

	public static String getAdminItemName(String id) {
		// Uses the same lookup and fallback as getPropertyName, applied to the item names from
		// AssayAdminTables.
		if (adminItems != null) {
			String value = adminItems.get(id);
			if (value != null)
				return value;
		}
		return "-not-found-"+id;
	}

	public static String getAdminItemName(String id, String insert) {
		// Uses the same single '%' substitution, applied to admin item names.
		if (adminItems != null) {
			String value = adminItems.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0)
					return value.substring(0, i) + insert + value.substring(i + 1);
				else
					return "-missing-%-"+id+'-'+insert;
			}
		}
		return "-not-found-"+id+'-'+insert;
	}

	public static String getString(String id) {
		// Returns the text of a Vocable, or "-not-found-" followed by the id when strings is not
		// loaded or has no such id.
		if (strings != null) {
			String value = strings.get(id);
			if (value != null)
				return value;
		}
		return "-not-found-"+id;
	}

	public static String getString(String id, String insert) {
		// Replaces the first '%' of the Vocable text with insert, as getPropertyName(id, insert)
		// does.
		if (strings != null) {
			String value = strings.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0)
					return value.substring(0, i) + insert + value.substring(i + 1);
				else
					return "-missing-%-"+id+'-'+insert;
			}
		}
		return "-not-found-"+id+'-'+insert;
	}

	public static String getString(String id, String insert1, String insert2) {
		// Fills the first two '%' signs in order with insert1 and insert2 and keeps the text after
		// the second one; for example "% of %" with "3" and "5" gives "3 of 5". Text with fewer
		// than two '%' gives "-missing-%-" plus the id, without the inserts.
		if (strings != null) {
			String value = strings.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0) {
					StringBuffer textBuf = new StringBuffer();
					textBuf.append(value.substring(0, i)).append(insert1);
					++i;
					// The search starts after the first '%', so the same sign is not found again.
					int j = value.indexOf('%', i);
					if (j >= 0)
						return textBuf.append(value.substring(i, j)).append(insert2).append(value.substring(j + 1)).toString();
				}
				return "-missing-%-"+id;
			}
		}
		return "-not-found-"+id;
	}

	public static String getString(String id, String insert1, String insert2, String insert3) {
		// Uses the same in-order filling for three '%' signs; text with fewer than three gives the
		// "-missing-%-" marker.
		if (strings != null) {
			String value = strings.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0) {
					StringBuffer textBuf = new StringBuffer();
					textBuf.append(value.substring(0, i)).append(insert1);
					++i;
					int j = value.indexOf('%', i);
					if (j >= 0) {
						textBuf.append(value.substring(i, j)).append(insert2);
						++j;
						int k = value.indexOf('%', j);
						if (k >= 0)
							return textBuf.append(value.substring(j, k)).append(insert3).append(value.substring(k + 1)).toString();
					}
				}
				return "-missing-%-"+id;
			}
		}
		return "-not-found-"+id;
	}

	public static String getString(String id, String insert1, String insert2, String insert3, String insert4) {
		// Uses the same in-order filling for four '%' signs; each search starts just past the
		// previous sign.
		if (strings != null) {
			String value = strings.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0) {
					StringBuffer textBuf = new StringBuffer();
					textBuf.append(value.substring(0, i)).append(insert1);
					++i;
					int j = value.indexOf('%', i);
					if (j >= 0) {
						textBuf.append(value.substring(i, j)).append(insert2);
						++j;
						int k = value.indexOf('%', j);
						if (k >= 0) {
							textBuf.append(value.substring(j, k)).append(insert3);
							++k;
							int l = value.indexOf('%', k);
							if (l >= 0)
								return textBuf.append(value.substring(k, l)).append(insert4).append(value.substring(l + 1)).toString();
						}
					}
				}
				return "-missing-%-"+id;
			}
		}
		return "-not-found-"+id;
	}

	public static String getString(String id, String insert1, String insert2, String insert3, String insert4, String insert5) {
		// Uses the same in-order filling for five '%' signs; any '%' after the fifth is kept as
		// literal text.
		if (strings != null) {
			String value = strings.get(id);
			if (value != null) {
				int i = value.indexOf('%');
				if (i >= 0) {
					StringBuffer textBuf = new StringBuffer();
					textBuf.append(value.substring(0, i)).append(insert1);
					++i;
					int j = value.indexOf('%', i);
					if (j >= 0) {
						textBuf.append(value.substring(i, j)).append(insert2);
						++j;
						int k = value.indexOf('%', j);
						if (k >= 0) {
							textBuf.append(value.substring(j, k)).append(insert3);
							++k;
							int l = value.indexOf('%', k);
							if (l >= 0) {
								textBuf.append(value.substring(k, l)).append(insert4);
								++l;
								int m = value.indexOf('%', l);
								if (m >= 0)
									return textBuf.append(value.substring(l, m)).append(insert5).append(value.substring(m + 1)).toString();
							}
						}
					}
				}
				return "-missing-%-"+id;
			}
		}
		return "-not-found-"+id;
	}

	private static int processStringRoot(Element	root) throws Exception {
		// Reads the string-constants root element. The version must be "1.17", there must be
		// exactly one Vocables with at least one Vocable, and exactly one Properties with at least
		// one Property; each failure is logged and returns 1. Each Vocable and Property element
		// gives an id-to-text pair, and a duplicate id is logged with the later text winning.
		int result = 0;
		String version = root.getAttribute("version");
		if (version == null || !version.equals("1.17")) {
			Util.writeAccessLog("String constants:", "invalid version", version);
			return 1;
		}

		NodeList nodeLst1 = root.getElementsByTagName("Vocables");
		int myCount = nodeLst1.getLength();
		if (myCount != 1) {
			Util.writeAccessLog("String constants:", String.valueOf(myCount), "Vocables");
			return 1;
		}
		Element vocables = (Element)nodeLst1.item(0);
		nodeLst1 = vocables.getElementsByTagName("Vocable");
		myCount = nodeLst1.getLength();
		if (myCount < 1) {
			Util.writeAccessLog("String constants:", String.valueOf(myCount), "Vocables");
			return 1;
		}
		// strings is replaced here, before Properties is checked, so a bad Properties section
		// still leaves the new strings loaded.
		strings = new HashMap<String, String>(myCount);
		for (int i = 0; i < myCount; i++) {
			Element group = (Element)nodeLst1.item(i);
			String id = group.getAttribute("id");
			String text = group.getAttribute("text");
			if (strings.put(id, text) != null)
				Util.writeAccessLog("String constants:", "duplicate", id);
		}

		// Properties is searched from the root, whereas Vocable was searched only inside the
		// Vocables element.
		nodeLst1 = root.getElementsByTagName("Properties");
		myCount = nodeLst1.getLength();
		if (myCount != 1) {
			Util.writeAccessLog("Properties constants:", String.valueOf(myCount), "Properties");
			return 1;
		}
		Element propert = (Element)nodeLst1.item(0);
		nodeLst1 = propert.getElementsByTagName("Property");
		myCount = nodeLst1.getLength();
		if (myCount < 1) {
			Util.writeAccessLog("Properties constants:", String.valueOf(myCount), "Properties");
			return 1;
		}
		properties = new HashMap<String, String>(myCount);
		for (int i = 0; i < myCount; i++) {
			Element group = (Element)nodeLst1.item(i);
			String id = group.getAttribute("id");
			String text = group.getAttribute("text");
			if (properties.put(id, text) != null)
				Util.writeAccessLog("Properties constants:", "duplicate", id);
		}
		return result;
	}

    public static int processStrings(File stringConst) {
		// Parses the string-constants file the same way as processConstants and returns
		// processStringRoot's status, or 1 after logging any exception with its stack trace.
		int result = 0;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(stringConst);

			Element root = doc.getDocumentElement();
			root.normalize();
			result = processStringRoot(root);
		} catch(Exception e) {
			if (e != null) {
				CharArrayWriter cw = new CharArrayWriter();
				PrintWriter pw = new PrintWriter(cw, true);
				e.printStackTrace(pw);
				Util.writeAccessLog(cw.toString(), "", "");
			}
			result = 1;
		}
		return result;
	}

	/**
	 * Has an empty body; the constructor calls it inside a try that prints the stack trace of any
	 * exception.
	 */
	private void jbInit() throws Exception {
	}
}
