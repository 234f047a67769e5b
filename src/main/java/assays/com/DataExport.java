/*
 * Produces tab-separated text rows for exporting the views, groups or assays of the session's
 * current technology. getHeader must be called first. It picks the level, loads the object list
 * and column metadata through the session's MetadataManager, and returns the header line.
 * iterator() then restarts over that list and returns the exporter itself. hasNext skips objects
 * not selected in the batch manager when batch mode is on, and next formats the object that
 * hasNext found. Rows the user lacks rights to come back as null.
 */
package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayTypeName;
import assays.hibernate.MetadataManager;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.TechnologyData;
import assays.hibernate.TempMetaData;
import assays.hibernate.Vocabulary;

import java.util.Iterator;
import java.util.List;

/**
 * Class to support text data export
 */
public final class DataExport implements Iterator {

    private UserHttpSession session = null;
    private Iterator objIterator = null;

    /**
     * Column index table from the metadata manager; it is passed to getValueArrayForExport to pick
     * each column's value.
     */
    private byte [] valueIndexArray;
    private int colCount;
    /**
     * Column metadata in output order; its length is stored in colCount.
     */
    private TempMetaData [] typeArray;
    private List objList;

    /**
     * When true, only objects selected in the session's ViewBatchManager are exported.
     */
    private boolean isBatch = false;

    /**
     * Object found by the last hasNext. next formats this object, so each next relies on a
     * preceding hasNext that returned true.
     */
    private TechnologyData currentObj = null;
    private ViewBatchManager batchMan;

    /**
     * 0 for views, 1 for groups, 2 for assays. It is set by the header method, and next uses it to
     * choose how rights are checked.
     */
    private int level;

    /**
     * Creates an exporter for the given session
     */
    public DataExport(UserHttpSession tmpHttpSessObj, boolean isBatch) {
	session = tmpHttpSessObj;
	this.isBatch = isBatch;
	batchMan = session.getViewBatchManager();
    }

    /**
     * Returns the table header depending
     * on current select name
     */
    public String getHeader(String selectName) {
	// Returns null for any other name, and also when building the header throws.
	if (selectName.equals("groups"))
	    return getGroupHeader();
	else if (selectName.equals("assays"))
	    return getAssayHeader();
	else if (selectName.equals("views"))
	    return getViewHeader();
	else return null;
    }

    /**
     * Initialize the view table header
     */
    private String getViewHeader() {
	try {
	    level = 0;
	    StringBuffer sb = new StringBuffer();
	    MetadataManager mdm = session.getMetadataManager();

	    Long technId = session.getCurrentTechnologyId();

	    objList = session.getAllViews(technId, -1);

	    typeArray = mdm.getStudyViewParameterArray();
	    colCount = typeArray.length;

	    valueIndexArray = mdm.getStudyViewIndexArray();

	    for (int i=0; i < colCount; i++) {
		if (i > 0)
		    sb.append("\t");
		TempMetaData type = typeArray[i];

		// Each column header starts with a level prefix. Parameters numbered above
		// COMMON_PARAM_COUNT then get the group long name, a dot and the upload name. Common
		// parameters use the metadata manager's header name when it exists, and continue skips the
		// upload name; otherwise the upload name is used.
		sb.append(MetadataManager.getTopPrefix(session.getTopNum()));
		if (type.getValueNumber() > AssayTypeName.COMMON_PARAM_COUNT)
		    sb.append(type.getGroupLongName()).append(".");
		else {
		    String name = mdm.getParameterHeaderName(type.getValueNumber());
		    if (name != null) {
			sb.append(name);
			continue;
		    }
		}
		sb.append(type.getUploadName());
	    }
	    return sb.toString();
	}
	catch (Exception ex) {
	    // Any exception yields a null header, and fields assigned before it keep their new values.
	    return null;
	}
    }

    /**
     * Initialize the group table header
     */
    private String getGroupHeader() {
	try {
	    level = 1;
	    StringBuffer sb = new StringBuffer();

	    MetadataManager mdm = session.getMetadataManager();
	    ViewGroupManager vgm = session.getViewGroupManager();

	    Long technId = session.getCurrentTechnologyId();
	    // Groups are listed for the view currently chosen in the group manager.
	    Long viewId = vgm.getGroupViewId();

	    objList = session.getAllGroups(technId, viewId, -1);

	    typeArray = mdm.getStudyGroupParameterArray();
	    colCount = typeArray.length;

	    valueIndexArray = mdm.getStudyGroupIndexArray();

	    for (int i=0; i < colCount; i++) {
		if (i > 0)
		    sb.append("\t");
		TempMetaData type = typeArray[i];
		sb.append(MetadataManager.getMiddlePrefix());
		if (type.getValueNumber() > AssayTypeName.COMMON_PARAM_COUNT)
		    sb.append(type.getGroupLongName()).append(".");
		else {
		    String name = mdm.getParameterHeaderName(type.getValueNumber());
		    if (name != null) {
			sb.append(name);
			continue;
		    }
		}
		sb.append(type.getUploadName());
	    }
	    return sb.toString();
	}
	catch (Exception ex) {
	    return null;
	}
    }

    /**
     * Initialize the assay table header
     */
    private String getAssayHeader() {
	try {
	    level = 2;
	    StringBuffer sb = new StringBuffer();

	    MetadataManager mdm = session.getMetadataManager();
	    ViewAssayManager vam = session.getViewAssayManager();

	    Long technId = session.getCurrentTechnologyId();
	    // Assays are listed for the group currently chosen in the assay manager.
	    Long groupId = vam.getAssayGroupId();

	    objList = session.getAllAssays(technId, null, groupId, -1);

	    typeArray = mdm.getAssayParameterArray();
	    colCount = typeArray.length;

	    valueIndexArray = mdm.getAssayIndexArray();
	    for (int i=0; i < colCount; i++) {
		if (i > 0)
		    sb.append("\t");
		TempMetaData type = typeArray[i];
		sb.append(MetadataManager.getBottomPrefix());
		if (type.getValueNumber() > AssayTypeName.COMMON_PARAM_COUNT)
		    sb.append(type.getGroupLongName()).append(".");
		else {
		    String name = mdm.getParameterHeaderName(type.getValueNumber());
		    if (name != null) {
			sb.append(name);
			continue;
		    }
		}
		sb.append(type.getUploadName());
	    }
	    return sb.toString();
	}
	catch (Exception ex) {
	    return null;
	}
    }

    /**
     * Returns the objects iterator
     */
    public Iterator iterator() {
	// Relies on getHeader having set objList.
	objIterator = objList.iterator();
	return this;
    }

    /**
     * Returns true if iterator has more elements.
     */
    public boolean hasNext() {
	// Consumes objects until one passes the batch filter and stores it in currentObj. Unselected
	// objects are skipped and never reach next.
	while (objIterator.hasNext()) {
	    currentObj = (TechnologyData)objIterator.next();
	    if (!isBatch || batchMan.isSelected(currentObj.getId())) {
		return true;
	    }
	}
	return  false;
    }

    /**
     * Returns the next element in the iteration.
     */
    public Object next() {

	int myRights = 0;

	if (currentObj == null) {
	    return null;
	}

	// Depending on level, rights come from the view's owner and owner group, from the group
	// itself, or from the assay's study group.
	if (level == 0)
	    myRights = session.getGrantedRights(((StudyView)currentObj).getOwner(),
			                        ((StudyView)currentObj).getOwnerGroup());
	else if (level == 1)
	    myRights = session.getGrantedRights(((StudyGroup)currentObj));
	else if (level == 2)
	    myRights = session.getGrantedRights(((Assay)currentObj).getStudyGroup());

	// Below 1000 the row is withheld and null is returned, so callers get null rows.
	if (myRights < 1000)
	    return null;

	StringBuffer sb = new StringBuffer();
	String value = null;
	// Values come back in column order, one per column.
	String [] values =  currentObj.getValueArrayForExport(valueIndexArray, colCount);

	for (int i=0; i < colCount; i++) {
	    if (i > 0)
		sb.append("\t");
	    TempMetaData type = typeArray[i];

	    value = values[i];
	    // Table-typed columns hold a vocabulary id, which is replaced by its value when the
	    // vocabulary is found. Datetime columns are formatted using the type's first attribute.
	    if (type.getBaseType() == AssayTypeName.TABLE) {
		Vocabulary vocab = (Vocabulary)session.getObjectById(Vocabulary.class, type.getVocabularyId());
		if (vocab != null)
		    value = vocab.getValueById(value);
	    } else if (type.getBaseType() == AssayTypeName.DATETIME) {
		value = Util.getDateStringForExport(value, type.getAttribute1());
	    }
	    // Null values and the HTML placeholder &nbsp; are exported as empty cells.
	    sb.append(((value != null) && !value.equals("&nbsp;")) ? value : "");
	}
	return sb.toString();
    }
    /**
     * Does nothing, so iteration never changes the list.
     */
    public void remove() {
    }
}
