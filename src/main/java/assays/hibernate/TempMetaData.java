package assays.hibernate;

/**
 * Working copy of the metadata of one field at one level (assay 2, study group 1, study view 0),
 * built by MetadataManager from a CommonParameter or a Parameter. The temp column number is the
 * column being edited or read from an upload file; the view column number is the column shown.
 */
public final class TempMetaData {

	private String shortName;
	private String longName;
	private String uploadName;
	private String columnName;
	private String groupName = "";
	private String groupLongName = "";
	private int valueNumber = 0;
	private int tempColumnNumber = 0;
	private int viewColumnNumber = 0;
	private int baseType = 0;
	private int attribute1 = 0;
	private int attribute2 = 0;
	private boolean required = false;
	private Long vocabularyId = null;

	/**
	 * Takes names, the column name of the level and its view column number (as temp column
	 * number) from the parameter. The column name of a Parameter is the key MetadataManager
	 * files it under ("f..."), that of a CommonParameter its common column name.
	 * @param metadata CommonParameter or Parameter
	 * @param level 2 assay, 1 study group, 0 study view
	 * @param isParameter true for a Parameter
	 */
	public TempMetaData(AbstractParameter metadata, int level, boolean isParameter) {
		shortName = metadata.getVisibleName();
		longName = metadata.getLongName();
		uploadName = metadata.getVisualUploadName();
		Integer num;
		if (level == 2) {
			columnName = isParameter ? ((Parameter)metadata).getAssayColumnNamef() : metadata.getAssayColumnName();
			num = metadata.getAssayViewColumnNumber();
		} else if (level == 1) {
			columnName = isParameter ? ((Parameter)metadata).getStgrColumnNamef() : metadata.getStgrColumnName();
			num = metadata.getStgrViewColumnNumber();
		} else {
			columnName = isParameter ? ((Parameter)metadata).getViewColumnNamef() : metadata.getViewColumnName();
			num = metadata.getViewViewColumnNumber();
		}
		tempColumnNumber = num == null ? 0 : num.intValue();
	}

	public String getShortName() { return shortName; }
	public String getLongName() { return longName; }
	public String getUploadName() { return uploadName; }
	public String getColumnName() { return columnName; }
	public String getGroupName() { return groupName; }
	public String getGroupLongName() { return groupLongName; }
	public int getValueNumber() { return valueNumber; }
	public int getTempColumnNumber() { return tempColumnNumber; }
	public int getViewColumnNumber() { return viewColumnNumber; }
	public int getBaseType() { return baseType; }
	public int getAttribute1() { return attribute1; }
	public int getAttribute2() { return attribute2; }
	public boolean isRequired() { return required; }
	public Long getVocabularyId() { return vocabularyId; }

	public void setShortName(String val) { shortName = val; }
	public void setLongName(String val) { longName = val; }
	public void setUploadName(String val) { uploadName = val; }
	public void setColumnName(String val) { columnName = val; }
	public void setGroupName(String val) { groupName = val; }
	public void setGroupLongName(String val) { groupLongName = val; }
	public void setValueNumber(int val) { valueNumber = val; }
	public void setTempColumnNumber(int val) { tempColumnNumber = val; }
	public void setViewColumnNumber(int val) { viewColumnNumber = val; }
	public void setBaseType(int val) { baseType = val; }
	public void setAttribute1(int val) { attribute1 = val; }
	public void setAttribute2(int val) { attribute2 = val; }
	public void setRequired(boolean val) { required = val; }
	public void setVocabularyId(Long val) { vocabularyId = val; }
}
