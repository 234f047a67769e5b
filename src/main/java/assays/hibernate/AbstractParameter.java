/*
 * Holds the naming and display settings of a parameter: a long and an upload name, and, for each
 * of three displays (assay, stgr, view), a column name, a column number, a sortable flag and a
 * sequential number. The flags are Integers that the is-methods read as booleans. CopyTo hands the
 * settings to another parameter after the superclass has copied its own part.
 */
package assays.hibernate;

public abstract class AbstractParameter extends TechnologyPersistent {

    private String longName;
    private String uploadName;
    /**
     * Column names start as empty strings and the Integer settings as 0, so a new object reports
     * no column name, column 0 and every flag false until set.
     */
    private String assayColumnName = "";
    private String stgrColumnName = "";
    private String viewColumnName = "";
    private Integer assayViewColumnNumber = new Integer(0);
    private Integer stgrViewColumnNumber = new Integer(0);
    private Integer viewViewColumnNumber = new Integer(0);
    private Integer assaySortableX = new Integer(0);
    private Integer stgrSortableX = new Integer(0);
    private Integer viewSortableX = new Integer(0);
    private Integer showInFilterX = new Integer(0);
    private int valueAssayNumber;       // squentional number from param Assay set
    private int valueStgrNumber;        // squentional number from param Stgr set
    private int valueViewNumber;        // squentional number from param in view set

    public String getLongName() {
        return longName;
    }

    public String getUploadName() {
        return uploadName;
    }
    /**
     * Maps a null upload name to "", so text built from it never contains "null".
     */
    public String getVisualUploadName() {
        String retval = "";
        if (uploadName != null)
            retval = uploadName;
        return retval;
    }

    public String getAssayColumnName() {
        return assayColumnName;
    }

    public String getStgrColumnName() {
        return stgrColumnName;
    }

    public String getViewColumnName() {
        return viewColumnName;
    }

    /**
     * Returns null if a caller stored null; only the view getters below replace null by 0.
     */
    public Integer getAssayViewColumnNumber() {
        return assayViewColumnNumber;
    }

    public Integer getStgrViewColumnNumber() {
        return stgrViewColumnNumber;
    }

    /**
     * A null field comes back as 0, boxed again through the Integer return type.
     */
    public Integer getViewViewColumnNumber() {
        return viewViewColumnNumber == null ? 0 : viewViewColumnNumber.intValue();
    }

    public int getValueAssayNumber() {
        return valueAssayNumber;
    }
    public int getValueStgrNumber() {
        return valueStgrNumber;
    }
    public int getValueViewNumber() {
        return valueViewNumber;
    }

    public Integer getAssaySortableX(){
        return assaySortableX;
    }
    public Integer getStgrSortableX(){
        return stgrSortableX;
    }
    /**
     * Like getViewViewColumnNumber, turns null into 0, while the assay and stgr versions return
     * the field as stored.
     */
    public Integer getViewSortableX(){
        return viewSortableX == null ? 0 : viewSortableX.intValue();
    }

    public Integer getShowInFilterX(){
        return showInFilterX;
    }

    /**
     * A flag counts as set only when it is non-null and its low 8 bits, read as a signed byte, are
     * positive. So 1 to 127 give true, while 0, 128 (byte -128) and 256 (byte 0) give false.
     */
    public boolean isAssaySortable() {
        return assaySortableX != null && assaySortableX.byteValue() > 0;
    }
    public boolean isStgrSortable() {
        return stgrSortableX != null && stgrSortableX.byteValue() > 0;
    }
    public boolean isViewSortable() {
        return viewSortableX != null && viewSortableX.byteValue() > 0;
    }

    /**
     * Uses the same non-null and positive-byte test as the sortable flags.
     */
    public boolean isShowInFilter() {
        return showInFilterX != null && showInFilterX.byteValue() > 0;
    }

    /**
     * Sets the longName.
     * @param val The longName to set
     */
    public void setLongName(String val) {
        this.longName = val;
    }

    /**
     * Sets the uploadName.
     * @param val The uploadName to set
     */
    public void setUploadName(String val) {
        this.uploadName = val;
    }

    /**
     * Sets the assayColumnName.
     * @param colname The assayColumnName to set
     */
    public void setAssayColumnName(String colname) {
        this.assayColumnName = colname;
    }

    /**
     * Sets the stgrColumnName.
     * @param colname The stgrColumnName to set
     */
    public void setStgrColumnName(String colname) {
        this.stgrColumnName = colname;
    }

    /**
     * Sets the viewColumnName.
     * @param colname The viewColumnName to set
     */
    public void setViewColumnName(String colname) {
        this.viewColumnName = colname;
    }

    /**
     * Sets the assayViewColumnNumber.
     * @param num The assayViewColumnNumber to set
     */
    public void setAssayViewColumnNumber(Integer num) {
        this.assayViewColumnNumber = num;
    }

    /**
     * Sets the stgrViewColumnNumber.
     * @param num The stgrViewColumnNumber to set
     */
    public void setStgrViewColumnNumber(Integer num) {
        this.stgrViewColumnNumber = num;
    }

    /**
     * Sets the viewViewColumnNumber.
     * @param num The viewViewColumnNumber to set
     */
    public void setViewViewColumnNumber(Integer num) {
        this.viewViewColumnNumber = num;
    }

    /**
     * Any Integer is stored, null included, and isAssaySortable reads null as false.
     */
    public void setAssaySortableX(Integer sort) {
        this.assaySortableX = sort;
    }

    public void setStgrSortableX(Integer sort) {
        this.stgrSortableX = sort;
    }

    public void setViewSortableX(Integer sort) {
        this.viewSortableX = sort;
    }

    /**
     * These plain ints default to 0, and CopyTo does not carry them over, so a target keeps its
     * own numbers.
     */
    public void setValueAssayNumber(int cNumber) {
        this.valueAssayNumber = cNumber;
    }
    public void setValueStgrNumber(int cNumber) {
        this.valueStgrNumber = cNumber;
    }
    public void setValueViewNumber(int cNumber) {
        this.valueViewNumber = cNumber;
    }

    public void setShowInFilterX(Integer show) {
        this.showInFilterX = show;
    }

    /**
     * Strings and Integers are immutable, so the references copied here let neither object change
     * the other's values.
     */
    public void CopyTo(AbstractParameter target) {
        super.CopyTo(target);
        target.setLongName(this.longName);
        target.setUploadName(this.uploadName);
        target.setAssayColumnName(this.assayColumnName);
        target.setStgrColumnName(this.stgrColumnName);
        target.setViewColumnName(this.viewColumnName);
        target.setAssayViewColumnNumber(this.assayViewColumnNumber);
        target.setStgrViewColumnNumber(this.stgrViewColumnNumber);
        target.setViewViewColumnNumber(this.viewViewColumnNumber);
        target.setAssaySortableX(this.assaySortableX);
        target.setStgrSortableX(this.stgrSortableX);
        target.setViewSortableX(this.viewSortableX);
        target.setShowInFilterX(this.showInFilterX);
    }
}
