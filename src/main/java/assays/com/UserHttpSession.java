package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayProjectPartner;
import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.MetadataManager;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.PendingExport;
import assays.hibernate.PendingTask;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.TechnologyData;
import assays.hibernate.TechnologyPersistent;
import assays.hibernate.TransferType;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.hibernate.VersionNumber;
import assays.hibernate.ViewStudyMembership;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;
import assays.services.RequestTechnology;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

import sims.hibernate.BottomMetaData;
import sims.hibernate.Dependency;
import sims.hibernate.MiddleMetaData;
import sims.hibernate.Persistent;
import sims.hibernate.STechnology;
import sims.hibernate.TopMetaData;

public final class UserHttpSession {

  /**
   * The no-argument constructor builds the three view managers through jbInit but leaves httpSess
   * and httpSessId null; only the HttpSession constructor sets them, and the temp-file methods,
   * the logs and getRealPath read those two fields.
   */
  public UserHttpSession() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      // A failure is only printed, so the object is still constructed even if a manager could not
      // be created.
      ex.printStackTrace();
    }
  }

  private HttpSession httpSess = null;
  /**
   * Copied from the HttpSession at construction; temp file names and log entries use it.
   */
  private String httpSessId = null;
  /**
   * Assay-database session used by most methods here; openHibSession reopens it only when it is
   * null or closed, and many add, update and delete methods close it in their finally blocks.
   */
  private Session hibSess = null;
  /**
   * Sample-database session; it stays null while samples are disabled, because openSampleSession
   * does nothing then.
   */
  private Session sampleSess = null;
  // temp file objects include input and export files
  private File protocolTempFile = null;
  /**
   * Session-specific upload file for data; renameTempFile moves it to its permanent name and
   * resetTransactionObjects deletes it.
   */
  private File dataTempFile = null;
  /**
   * The work-directory files below are named after the session id with the extensions .par, .xml,
   * .zip and .cfg; each new*TempFile call replaces the reference and resetTransactionObjects
   * deletes the files.
   */
  private File parameterTempFile = null;
  private File XMLTempFile = null;
  private File zipTempFile = null;
  private File exportcfgTempFile = null;
  // file strings for protocol and data input
  private FileString protocolFileString = null;
  /**
   * File-list parsers for the record being edited; newProtocolFileString and newDataFileString
   * must create them before add, update or delete, and resetTransactionObjects drops them again.
   */
  private FileString dataFileString = null;
  // protocol directory
  private File protTechnDirectory = null;
  // data directory
  private File dataTechnDirectory = null;
  // batch treatment objects
  private BatchAnalyser ban = null;
  /**
   * Only one batchMan exists, so starting an assay, study or view batch replaces any earlier
   * selection while each level field keeps its own value until one of the reset methods runs.
   */
  private int assayBatchLevel = 0; // 0 = no batch, 1 = edit, 2 = export
  private int studyBatchLevel = 0; // 0 = no batch, 1 = edit, 2 = export, 3 = define view
  private int viewBatchLevel = 0;  // 0 = no batch, 1 = edit, 2 = export
  // reference identifiers for sims
  private String[] additionalSimsRef = null;
  /**
   * 0 means no sample reference; 1, 2 and 3 make processSimsRef store tempTopId, tempMiddleId or
   * tempBottomId.
   */
  private int simsRefType = 0;
  // session-specific temporary data
  private TechnologyData tempTechnologyData = null;
  /**
   * Ids of the chosen sample objects at the three levels, filled by setTempTechnologyData or the
   * setters and read by processSimsRef.
   */
  private Long tempBottomId;
  private Long tempMiddleId;
  private Long tempTopId;
  /**
   * sysId of the form captured by a save* method.
   */
  private String tempSysId = null;
  /**
   * True only when saveAssay received the sysId "0".
   */
  private boolean tempMultiple = false;
  /**
   * Sample reference name and sample collection name copied into each assay or study by
   * processSimsRef and addAssayAdditional.
   */
  private String tempAliquotName;
  private String tempCohortName;
  // rights information
  /************   User info *********************/
  private AssayUser currentUser = null;
  /**
   * Sorted ascending by grantor user id by logIn; the same index in grantedRights and
   * grantedDefineView holds the highest value that grantor gave. Only the first grantingUserCount
   * slots are in use, and the binary searches below depend on the order.
   */
  private int[] grantingOwners = null;
  private int[] grantedRights = null;
  /**
   * Define-view rights per grantor, parallel to grantingOwners.
   */
  private int[] grantedDefineView = null;
  /**
   * Number of used slots in the three user arrays; it stays 0 for write administrators, whose
   * arrays are never built.
   */
  private int grantingUserCount = 0;
  /**
   * Parallel arrays keyed by the id of the granting group, sorted ascending by logIn and searched
   * by getGrantedGroupRights and getGrantedGroupDefineView.
   */
  private int[] grantingGroups = null;
  private int[] grantedGroupRights = null;
  private int[] grantedGroupDefineView = null;
  /**
   * Number of used slots in the group arrays; 0 means no group grants apply.
   */
  private int grantingGroupCount = 0;
  /**
   * Count of the user's TechnologyAccess rows taken at login; a row without technology drives it
   * negative, exactly 1 makes logIn select that technology, and withTechnologies and
   * getTechnologyPrompter read it later.
   */
  private int technolCount = 0;
  //services
  private MetadataManager mdm = null;
  /************ Header View Managers ******************/
  private ViewAssayManager vam = null;
  /**
   * The three view managers are created by both constructors and are assumed present by the filter
   * and batch methods.
   */
  private ViewGroupManager vgm = null;
  private ViewViewManager vvm = null;
  /**
   * Current batch selection; null when no batch is active.
   */
  private ViewBatchManager batchMan = null;
  /**
   * Created lazily by getRequestTechnology.
   */
  private RequestTechnology srt = null;
  // current and temporary form objects
  /************* Main Html and Displayed DB Objects ************/
  private Technology currentTechnology = null;
  /**
   * The current view, group and assay form the selection path; the setCurrent* methods keep it
   * consistent, with an assay implying its study group.
   */
  private StudyView currentStudyView = null;
  private StudyGroup currentStudyGroup = null;
  private Assay currentAssay = null;
  /**
   * Objects built from a request but not yet saved, or loaded for a batch check; closeHibSession
   * drops them together with the session.
   */
  private StudyView tempStudyView = null;
  private StudyGroup tempStudyGroup = null;
  private Assay tempAssay = null;
  // sort columns and directions in view pages
  private String viewSortCol = "identifString";
  private String groupSortCol = "identifString";
  private String assaySortCol = "identifString";
  private boolean viewSortDir = true;
  private boolean groupSortDir = true;
  private boolean assaySortDir = true;
  // forms
  private HashMap<String, Integer> invalidFields = null;
  /**
   * Active listing filter; null when no filter is set.
   */
  private FilterObject filter = null;
  private HashMap<String, String> filterValues = null;
  /**
   * Bound values of the aliquot filter keyed by HQL parameter name; the search prompters also look
   * up fieldName+id and fieldName+"a"/"b" in it.
   */
  private HashMap aliquotFilterValues = null;
  /**
   * HQL text of the aliquot filter, run on sampleSess by getFilteredAliquots; null when no aliquot
   * filter is set.
   */
  private String aliquotSearchString = null;
  // messages
  private static final String[] myMessage = {"",
    "Internal error",
    "Invalid or missing identifier",
    "Duplicate identifier in database",
    "Error while retrieving data",
    "Invalid or missing date",
    "You have read rights only",
    "Invalid or missing number",
    "(position mouse on highlighted field).",
    "Length of string exceeds 200 characters",
    "Mandatory value missing",
    "Invalid or missing time",
    "Misuse of \"Back\" command",
    "Length of comment exceeds 4000 characters",
    "Data non-accessible"
  };
  /**
   * Current view level: stored as viewIdentif on new and imported views, used to restrict view
   * listings and counts, and passed to MetadataManager for the name prefix in
   * makeStudyViewIdentif.
   */
  private int topNum = 0;

  public void setTopNum(int val) {
    topNum = val;
  }

  public int getTopNum() {
    return topNum;
  }

  // session rights, derived from the current user's administrator flags
  private int dataTransferRights = 0;
  /**
   * Each rights field holds a graded value tested below against 0, 1000, 2000 or 3000.
   */
  private int dataExportRights = 0;
  private int dataFileExportRights = 0;
  private int createRights = 0;
  private int vocabularyRights = 0;
  private int configurationRights = 0;

  /**
   * Defaults from the administrator flags: a write administrator gets create, vocabulary and
   * configuration 3000, export 2000 and file export and transfer 1000; an administrator gets no
   * create right and 1000 for vocabulary and configuration; anyone else gets zeros. A
   * TechnologyAccess row can then override them through the six-argument form.
   */
  private void initializeRights() {
    if (currentUser.isWriteAdministrator())
      initializeRights(3000, 3000, 3000, 2000, 1000, 1000);
    else if (currentUser.isAdministrator())
      initializeRights(0, 1000, 1000, 2000, 1000, 1000);
    else
      initializeRights(0, 0, 0, 0, 0, 0);
  }

  /**
   * The argument order is create, vocabulary, configuration, export, file export, transfer, which
   * differs from the field order; callers pass the TechnologyAccess getters in this order.
   */
  private void initializeRights(int creat, int vocab, int config, int export, int fexport, int transf) {
    configurationRights = config;
    vocabularyRights = vocab;
    createRights = creat;
    dataExportRights = export;
    dataFileExportRights = fexport;
    dataTransferRights = transf;
  }

  /**
   * True when any of the three export kinds is above 0; with the administrator defaults (export
   * 2000) it is true.
   */
  public boolean hasExportRights() {
    return dataExportRights > 0 || dataTransferRights > 0 || dataFileExportRights > 0;
  }

  public boolean hasDataTransferRights() {
    return dataTransferRights > 0;
  }

  public boolean hasDataFileExportRights() {
    return dataFileExportRights > 0;
  }

  /**
   * 1000 allows predefined export; user-defined export needs 2000, so a value of 1000 passes only
   * this check.
   */
  public boolean hasPredefinedExportRights() {
    return dataExportRights >= 1000;
  }

  public boolean hasUserDefinedExportRights() {
    return dataExportRights >= 2000;
  }

  /**
   * Vocabulary rights are graded: 1000 opens vocabulary pages, 2000 passes isWriteVocabSession and
   * 3000 passes isPowerVocabSession; the administrator default of 1000 passes only this first
   * check.
   */
  public boolean isVocabSession() {
    return vocabularyRights >= 1000;
  }

  public boolean isWriteVocabSession() {
    return vocabularyRights >= 2000;
  }

  public boolean isPowerVocabSession() {
    return vocabularyRights >= 3000;
  }

  /**
   * Configuration rights use the same 1000, 2000 and 3000 steps as vocabulary rights.
   */
  public boolean isConfigSession() {
    return configurationRights >= 1000;
  }

  public boolean isWriteConfigSession() {
    return configurationRights >= 2000;
  }

  public boolean isPowerConfigSession() {
    return configurationRights >= 3000;
  }

  /**
   * Any positive create value counts, e.g. 3000 for a write administrator.
   */
  public boolean isCreateSession() {
    return createRights > 0;
  }



  /**
   * Created on first use and kept until resetRequestTechnology or resetCurrents sets it back to
   * null.
   */
  public RequestTechnology getRequestTechnology() {
    if (srt == null)
      srt = new RequestTechnology();
    return srt;
  }

  public void resetRequestTechnology() {
    srt = null;
  }

  public void setAliquotFilter(HttpServletRequest request) {
    // A fresh AliquotFilterObject parses the request; both its value map and the HQL text it
    // builds are kept for getFilteredAliquots.
    AliquotFilterObject afo = new AliquotFilterObject();
    aliquotFilterValues = afo.setAliquotFilter(request);
    aliquotSearchString = afo.getAliquotString();
  }

  /**
   * Clearing both fields switches the aliquot filter off, so getFilteredAliquots returns null
   * again.
   */
  public void resetAliquotFilter() {
    aliquotFilterValues = null;
    aliquotSearchString = null;
  }

  // the aliquots (id, name) that the aliquot filter leaves, its values bound; null without a filter
  public List getFilteredAliquots() throws HibernateException {
    // Without a filter the result is null rather than an empty list.
    if (aliquotSearchString == null)
      return null;
    // Runs on sampleSess, so openSampleSession must have opened it first.
    Query q = sampleSess.createQuery(aliquotSearchString);
    String[] names = q.getNamedParameters();
    // Every named parameter of the filter HQL is bound from the value map under the same name; a
    // name missing from the map binds null.
    for (int i = 0; i < names.length; i++)
      q.setParameter(names[i], aliquotFilterValues.get(names[i]));
    return q.list();
  }

  public void setFilter(HttpServletRequest request) {
    // Replaces the filter with one parsed from the request and clears the cached values of all
    // three view managers, as every filter change below does.
    filter = new FilterObject();
    filterValues = filter.setFilter(request);
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public void setFilterViewId(String idValue) {
    // Needs an existing filter: filter and filterValues are used without a null check.
    filter.setViewId(idValue, filterValues);
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public void clearFilterViewId() {
    // If removing the view id leaves no filter values, the filter is dropped, so isFilter and
    // getFilterText report none.
    filter.clearViewId(filterValues);
    if (filterValues.isEmpty())
      filter = null;
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public void setFilterGroupId(String idValue) {
    filter.setGroupId(idValue, filterValues);
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public void clearFilterGroupId() {
    // Same rule for the group id: an emptied value map ends the filter.
    filter.clearGroupId(filterValues);
    if (filterValues.isEmpty())
      filter = null;
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public String getFilterValue(String key) {
    String xyz = null;
    // Null when no filter values exist or the key is absent.
    if (filterValues != null)
      xyz = filterValues.get(key);
    return xyz;
  }

  public void cancelFilter() {
    // Only the filter object is dropped; filterValues stay until the next setFilter or
    // setCurrentTechnology.
    filter = null;
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public boolean isFilter() {
    // A filter whose value map became empty counts as no filter, which keeps the listing queries
    // on their unfiltered where clause.
    return filter != null && !filterValues.isEmpty();
  }

  public String getFilterText() {
    // Empty text when no filter is set.
    return filter != null ? filter.getFilterText() : "";
  }

  public boolean isFiltered(int level) {
    return filter != null && filter.isFiltered(level);
  }

  public boolean isBatchAvailable() {
    // A batch is available only when a ViewBatchManager exists and at least one entry is checked.
    return batchMan != null && batchMan.getSelectedCount() > 0;
  }

  public Long[] getSelectedBatchArray() {
    // batchMan is used directly, so a batch must exist; isBatchAvailable checks that.
    return batchMan.getBatchArray();
  }

  public List getSelectedBatchList() {
    // Same array as getSelectedBatchArray, wrapped as a fixed-size list.
    return Arrays.asList(batchMan.getBatchArray());
  }

  public void setAssayBatchForEdit() throws Exception {
    // The manager is built with the assay total and the value 2, its batch level 1 marking an edit
    // batch; study batches pass 1 with the group total and view batches 0 with the view total.
    assayBatchLevel = 1;
    batchMan = new ViewBatchManager(this, vam.getAssayTotal(), 2, assayBatchLevel);
  }

  public void setAssayBatchForExport() throws Exception {
    // Level 2 marks an export batch of assays.
    assayBatchLevel = 2;
    batchMan = new ViewBatchManager(this, vam.getAssayTotal(), 2, assayBatchLevel);
  }

  public void changeAssayBatch() throws Exception {
    // Rebuilds the selection from the current assay total while keeping the assay batch level.
    batchMan = new ViewBatchManager(this, vam.getAssayTotal(), 2, assayBatchLevel);
  }

  public void setStudyBatchForEdit() throws Exception {
    // Study group batches take their total from the group manager.
    studyBatchLevel = 1;
    batchMan = new ViewBatchManager(this, vgm.getGroupTotal(), 1, studyBatchLevel);
  }

  public void setStudyBatchForExport() throws Exception {
    studyBatchLevel = 2;
    batchMan = new ViewBatchManager(this, vgm.getGroupTotal(), 1, studyBatchLevel);
  }

  public void changeStudyBatch() throws Exception {
    batchMan = new ViewBatchManager(this, vgm.getGroupTotal(), 1, studyBatchLevel);
  }

  public void setViewBatchForEdit() throws Exception {
    // View batches take their total from the view manager.
    viewBatchLevel = 1;
    batchMan = new ViewBatchManager(this, vvm.getViewTotal(), 0, viewBatchLevel);
  }

  public void setViewBatchForExport() throws Exception {
    viewBatchLevel = 2;
    batchMan = new ViewBatchManager(this, vvm.getViewTotal(), 0, viewBatchLevel);
  }

  public void changeViewBatch() throws Exception {
    batchMan = new ViewBatchManager(this, vvm.getViewTotal(), 0, viewBatchLevel);
  }

  public void setStudyBatchForViewDefine(Long viewId) throws Exception {
    // Counts every group of the current technology regardless of view (viewId null), through the
    // active filter when one is set; a current technology is needed when no filter is active.
    int total = getAllGroupsCount(getCurrentTechnologyId(), null);
    studyBatchLevel = 3;
    // Level 3 is the view-definition batch, tested by isStudyBatchForView.
    batchMan = new ViewBatchManager(this, total, 3, studyBatchLevel);
    // pre-check the groups that are already members of the view
    Query q = hibSess.createQuery("select distinct myMemb.theGroup.id from ViewStudyMembership myMemb where myMemb.theView = :vie");
    q.setLong("vie", viewId);
    List memList = q.list();
    Iterator iter = memList.iterator();
    while (iter.hasNext())
      batchMan.changeCheck((Long) iter.next());
  }

  public void resetAllBatch() {
    // Clears every batch level and the shared manager.
    assayBatchLevel = 0;
    batchMan = null;
    studyBatchLevel = 0;
    viewBatchLevel = 0;
  }

  public void resetAssayBatch() {
    // Clearing one kind of batch also drops the shared batchMan, so any other active batch loses
    // its selection while its level field stays set.
    assayBatchLevel = 0;
    batchMan = null;
  }

  public void resetStudyBatch() {
    studyBatchLevel = 0;
    batchMan = null;
  }

  public void resetViewBatch() {
    viewBatchLevel = 0;
    batchMan = null;
  }

  public boolean isAssayBatch() {
    // Any level above 0 means an assay batch is active.
    return assayBatchLevel > 0;
  }

  public boolean isAssayBatchForEdit() {
    return assayBatchLevel == 1;
  }

  public boolean isAssayBatchForExport() {
    return assayBatchLevel == 2;
  }

  public boolean isStudyBatch() {
    // Levels 1, 2 and 3 all count as an active study batch.
    return studyBatchLevel > 0;
  }

  public boolean isStudyBatchForEdit() {
    return studyBatchLevel == 1;
  }

  public boolean isStudyBatchForExport() {
    return studyBatchLevel == 2;
  }

  public boolean isStudyBatchForView() {
    return studyBatchLevel == 3;
  }

  public boolean isViewBatch() {
    return viewBatchLevel > 0;
  }

  public boolean isViewBatchForEdit() {
    return viewBatchLevel == 1;
  }

  public boolean isViewBatchForExport() {
    return viewBatchLevel == 2;
  }

  public static String getMyMessage(int messageNum) {
    // Indices 0 to 14 exist, 0 being the empty message; a number outside that range throws
    // ArrayIndexOutOfBoundsException. The validation codes stored in invalidFields are such
    // indices.
    return myMessage[messageNum];
  }

  public static void init() {
    // Static start-up step: pushes the configured system and string constants into MetadataManager
    // and, when samples are enabled, reads the bottom, middle and top metadata tables into
    // AliquotMetadataManager.
    try {
      // read config data
      MetadataManager.processConstants(WebappConfig.getSystemConstants());
      MetadataManager.processStrings(WebappConfig.getStringConstants());
      // build aliquot data
      if (WebappConfig.isUseSamples()) {
        // Uses a samples session of its own, closed after the three reads.
        Session samplSes = WebappConfig.getSamplesSessionFactory().openSession();
        List list = samplSes.createQuery("from " +
            BottomMetaData.class.getName()).list();
        // Each list holds every row of its metadata class; the three build calls receive them one
        // level at a time.
        AliquotMetadataManager.buildAliquotData(list);
        list = samplSes.createQuery("from " + MiddleMetaData.class.getName()).list();
        AliquotMetadataManager.buildSampleData(list);
        list = samplSes.createQuery("from " + TopMetaData.class.getName()).list();
        AliquotMetadataManager.buildPersonData(list);
        samplSes.close();
      }
    }
    catch (Exception ex) {
      // Failures are only logged, so start-up continues without sample metadata.
      Util.writeLog("Init sample metadata", ex.getMessage(), "");
    }
  }

  // session applications
  public void buildMetaData() throws HibernateException {
    // Replaces hibSess with a freshly opened session, builds the metadata in it and closes it.
    hibSess = WebappConfig.getAssaySessionFactory().openSession();
    buildMetaDataI();
    hibSess.close();
  }

  private void buildMetaDataI() throws HibernateException {
    // Reads the common parameters and parameters of the current technology and gives both lists to
    // a new MetadataManager, once for each of the assay, study group and view levels.
    Long technolId = getCurrentTechnologyId();
    mdm = new MetadataManager();
    List list1 = null;
    List list2 = null;
    list1 = hibSess.createQuery(
        "from CommonParameter myP where myP.technology = '" +
        technolId + "'").list();
    list2 = hibSess.createQuery(
        "from Parameter myP where myP.technology = '" +
        technolId + "'").list();
    // All three builds receive the same two lists.
    mdm.buildAssayData(list1, list2);
    mdm.buildStudyGroupData(list1, list2);
    mdm.buildStudyViewData(list1, list2);
  }

  public MetadataManager getMetadataManager() {
    return mdm;
  }

  public int getViewLimit() {
    // A logged-in user's own limit wins over the configured default.
    return currentUser == null ? WebappConfig.getViewLimit() : currentUser.getViewLimit();
  }

  public boolean showFullId() {
    // False without a logged-in user.
    return currentUser == null ? false : currentUser.isShowFullId();
  }

  public static boolean useSamples() {
    return WebappConfig.isUseSamples();
  }

  public void setViewSortCol(String sortCol) {
    // Choosing the current column again reverses the direction; a new column starts ascending.
    // Example: identifString (true), identifString again gives false, then visibleName gives
    // visibleName with true.
    if (viewSortCol.equals(sortCol))
      viewSortDir = !viewSortDir;
    else {
      viewSortCol = sortCol;
      viewSortDir = true;
    }
  }

  public void setGroupSortCol(String sortCol) {
    if (groupSortCol.equals(sortCol))
      groupSortDir = !groupSortDir;
    else {
      groupSortCol = sortCol;
      groupSortDir = true;
    }
  }

  public void setAssaySortCol(String sortCol) {
    if (assaySortCol.equals(sortCol))
      assaySortDir = !assaySortDir;
    else {
      assaySortCol = sortCol;
      assaySortDir = true;
    }
  }

  public String getViewSortId(String sortCol) {
    // Returns "normal" for a column that is not the sort column, "normalu" when it is sorted
    // ascending and "normalo" when descending.
    return !viewSortCol.equals(sortCol) ? "normal" : (viewSortDir ? "normalu" : "normalo");
  }

  public String getGroupSortId(String sortCol) {
    return !groupSortCol.equals(sortCol) ? "normal" : (groupSortDir ? "normalu" : "normalo");
  }

  public String getAssaySortId(String sortCol) {
    return !assaySortCol.equals(sortCol) ? "normal" : (assaySortDir ? "normalu" : "normalo");
  }

  public UserHttpSession(HttpSession s) {
    // The HttpSession is kept for getRealPath and getHttpSessId, and its id for temp files and
    // logs.
    httpSess = s;
    httpSessId = s.getId();
    // Creates the same three view managers as jbInit.
    vam = new ViewAssayManager(this);
    vgm = new ViewGroupManager(this);
    vvm = new ViewViewManager(this);
  }

  // hibernate session
  public void openHibSession() throws HibernateException {
    // Opens a new assay session only when none is open, so callers can invoke it before each use;
    // methods that closed hibSess rely on the next caller reopening it here.
    if (hibSess == null || !hibSess.isOpen())
      hibSess = WebappConfig.getAssaySessionFactory().openSession();
  }

  public void openSampleSession() throws HibernateException {
    // Does nothing while samples are disabled, leaving sampleSess null.
    if (WebappConfig.isUseSamples() && (sampleSess == null || !sampleSess.isOpen()))
      sampleSess = WebappConfig.getSamplesSessionFactory().openSession();
  }

  public void flushHibSession() throws HibernateException {
    // Flushes only an open session; otherwise nothing happens.
    if (hibSess != null && hibSess.isOpen())
      hibSess.flush();
  }

  public void closeHibSession() {
    // The temporary entities are dropped with the session they were attached to; a failure while
    // closing is logged, not thrown.
    tempTechnologyData = null;
    tempStudyView = null;
    tempStudyGroup = null;
    tempAssay = null;
    try {
      if (hibSess != null && hibSess.isOpen())
        hibSess.close();
    }
    catch (Exception ex) {
      Util.writeLog("Close assay session", ex.getMessage(), httpSessId);
    }
  }

  public void closeAllSessions() {
    // Unlike closeHibSession, the temporary entities are kept here.
    try {
      if (hibSess != null && hibSess.isOpen())
        hibSess.close();
      if (sampleSess != null && sampleSess.isOpen())
        sampleSess.close();
    }
    catch (Exception ex) {
      Util.writeLog("Close all sessions", ex.getMessage(), httpSessId);
    }
  }

  public void closeSampleSession() {
    try {
      if (sampleSess != null && sampleSess.isOpen())
        sampleSess.close();
    }
    catch (Exception ex) {
      Util.writeLog("Close sample session", ex.getMessage(), httpSessId);
    }
  }

  public void destroySession(long accessTime) {
    // Called with the last access time: closes both sessions, logs the end only for a logged-in
    // user, and deletes every temporary file of the session.
    closeSampleSession();
    closeHibSession();
    if (currentUser != null)
      Util.writeAccessLog(currentUser.getVisibleName(),
          "End of session " + Util.truncateTime(accessTime), httpSessId);
    resetTransactionObjects();
  }

  public String checkDataBaseVersion(String dbVersion) {
    // Compares the first VersionNumber row with dbVersion. Returns "OK" on a match, "NOK" when the
    // table is empty, "Inappropriate db version" plus the stored value on a mismatch, or the
    // exception message when the query fails.
    String result = "NOK";
    String actVers = "none";
    List list = null;
    try {
      // Uses hibSess, which must be open.
      list = getAllObjects(VersionNumber.class);
      if (list != null && list.size() > 0) {
        VersionNumber obj = (VersionNumber) list.get(0);
        actVers = obj.getVersionNumber().toString();
        if (dbVersion.equals(actVers))
          result = "OK";
        else
          result = "Inappropriate db version " + actVers;
      }
    }
    catch (Exception ex) {
      result = ex.getMessage();
    }
    // Anything other than "OK" is logged together with the expected and the stored version.
    if (!result.equals("OK"))
      Util.writeLog(result, dbVersion, actVers);
    return result;
  }


  /*
   * Returns -1 when the credentials are missing or no user matches,
   * 0 when a non-administrator has no technology assigned,
   * 2 when the welcome screen or the pending instances are to be shown,
   * 1 otherwise.
   */
  public int logIn(String userName, String pswwd) throws Exception {
    // Starts from a clean state, so a failed login leaves no user, technology, filter or batch
    // from an earlier one.
    resetCurrents();
    int answer = -1;
    if ((pswwd != null) && (userName != null)) {
      // Passwords are stored in the form Util.criptString produces, so the typed password is
      // converted before the query.
      String pswd = Util.criptString(pswwd);
      Query q = hibSess.createQuery("from AssayUser user"
          + " where user.loginName = :username"
          + " and user.password = :pswd");
      q.setString("username", userName);
      q.setString("pswd", pswd);
      List list = q.list();
      // No matching user: an empty user table makes this the first user, created with the given
      // credentials; otherwise a configured second-user string equal to login name, '/', password
      // lets one more user be created.
      if (list.size() == 0) {
        q = hibSess.createQuery("select count(*) from  AssayUser");
        // count(*) comes back as a Long in the single result row.
        int count = ((Long) q.iterate().next()).intValue();
        if (count == 0) {
          // The private addUser saves the user, makes it currentUser and gives it the default
          // group, keeping hibSess open for the rest of the login.
          currentUser = addUser("First user", userName, pswwd);
        } else if ((WebappConfig.getSecondUser() != null)
            && (WebappConfig.getSecondUser()).equals(userName + '/'
                + pswwd)) {
          currentUser = addUser("Second user", userName, pswwd);
          WebappConfig.setSecondUser(null);// to be done once
        }
      } else {
        // When several users match, the first one is taken.
        currentUser = (AssayUser) list.get(0);
      }
      if (currentUser != null) {
        // Settings stored in the user are loaded first, with the configured view limit passed
        // along.
        currentUser.importSettings(WebappConfig.getViewLimit(), false);
        currentUser.importSettingsFileExport();
        // Rights start from the administrator defaults; an access row may override them below.
        initializeRights();
        // Write administrators skip the rights tables: the public getGrantedRights methods return
        // 3000 for them without a lookup.
        if (!currentUser.isWriteAdministrator()) {
          // Rights granted to this user plus rights granted to everyone, i.e. rows with no
          // grantee.
          q = hibSess.createQuery("from AssayUserRights rights"
                  + " where rights.grantedTo = :current"
                  + " or rights.grantedTo is null");
          q.setLong("current", currentUser.getId().longValue());
          list = q.list();
          // One slot more than the rows, for the user's own entry; each row adds at most one
          // owner, so the arrays cannot overflow.
          grantingUserCount = list.size() + 1;
          grantingOwners = new int[grantingUserCount];
          grantedRights = new int[grantingUserCount];
          grantedDefineView = new int[grantingUserCount];
          // The user always has full rights (3000) and define-view right 1 on records they own.
          grantingOwners[0] = currentUser.getId().intValue();
          grantedRights[0] = 3000;
          grantedDefineView[0] = 1;
          grantingUserCount = 1;
          Iterator useriter = list.iterator();
          while (useriter.hasNext()) {
            AssayUserRights obj = (AssayUserRights) useriter.next();
            int iOwner = obj.getGrantedBy().getId().intValue();
            int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();
            int i = 0;
            boolean toBe = true;
            // Insertion into the sorted arrays: walk until a larger owner (shift the tail right by
            // one) or an equal owner (keep the larger values). Example: own id 7, rows from owner
            // 9 (1000), owner 3 (2000) and owner 9 (2000) give owners [3, 7, 9] and rights [2000,
            // 3000, 2000].
            while (i < grantingUserCount) {
              if (iOwner < grantingOwners[i]) {
                for (int k = grantingUserCount; k > i; k--) {
                  grantingOwners[k] = grantingOwners[k-1];
                  grantedRights[k] = grantedRights[k-1];
                  grantedDefineView[k] = grantedDefineView[k-1];
                }
                break;
              } else if (iOwner == grantingOwners[i]) {
                // Duplicate grants from one owner merge by keeping the highest access and
                // define-view values separately.
                if (iRights > grantedRights[i]) {
                  grantedRights[i] = iRights;
                }
                if (dwRights > grantedDefineView[i]) {
                  grantedDefineView[i] = dwRights;
                }
                toBe = false;
                break;
              }
              i++;
            }
            // A new owner goes to slot i, which the shift has freed, or which equals the count
            // when iOwner is the largest so far.
            if (toBe) {
              grantingUserCount++;
              grantingOwners[i] = iOwner;
              grantedRights[i] = iRights;
              grantedDefineView[i] = dwRights;
            }
          }
          // Group grants reaching the user through any of their groups, or granted to every group;
          // the cross join can return a row several times, which the merge below absorbs.
          q = hibSess.createQuery("select rights from UserGroupRights rights, "
                  + "UserGroupMembership memb"
                  + " where (memb.theUser = :current"
                  + " and rights.grantedTo = memb.belongsTo)"
                  + " or rights.grantedTo is null");
          q.setLong("current", currentUser.getId().longValue());
          list = q.list();
          // No own entry here, so the count restarts at 0; entries are keyed by the granting
          // group's id, which getGrantedGroupRights compares with a record's owner group.
          grantingGroupCount = list.size() + 1;
          grantingGroups = new int[grantingGroupCount];
          grantedGroupRights = new int[grantingGroupCount];
          grantedGroupDefineView = new int[grantingGroupCount];
          grantingGroupCount = 0;
          Iterator groupiter = list.iterator();
          while (groupiter.hasNext()) {
            UserGroupRights obj = (UserGroupRights) groupiter.next();
            int iOwner = obj.getGrantedBy().getId().intValue();
            int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();
            int i = 0;
            boolean toBe = true;
            while (i < grantingGroupCount) {
              // Same sorted insertion and max-merge as for user grants.
              if (iOwner < grantingGroups[i]) {
                for (int k = grantingGroupCount; k > i; k--) {
                  grantingGroups[k] = grantingGroups[k-1];
                  grantedGroupRights[k] = grantedGroupRights[k-1];
                  grantedGroupDefineView[k] = grantedGroupDefineView[k-1];
                }
                break;
              } else if (iOwner == grantingGroups[i]) {
                if (iRights > grantedGroupRights[i]) {
                  grantedGroupRights[i] = iRights;
                }
                if (dwRights > grantedGroupDefineView[i]) {
                  grantedGroupDefineView[i] = dwRights;
                }
                toBe = false;
                break;
              }
              i++;
            }
            if (toBe) {
              grantingGroupCount++;
              grantingGroups[i] = iOwner;
              grantedGroupRights[i] = iRights;
              grantedGroupDefineView[i] = dwRights;
            }
          }
          // Access rows of this user, to count the technologies they may use.
          q = hibSess.createQuery("from TechnologyAccess rights"
              + " where rights.user = :current");
          q.setLong("current", currentUser.getId().longValue());
          list = q.list();
          // Reset because the count may be left over from an earlier login of this session object.
          technolCount = 0;
          Technology techn = null;
          TechnologyAccess access = null;
          Iterator techniter = list.iterator();
          while (techniter.hasNext()) {
            access = (TechnologyAccess) techniter.next();
            techn = access.getTechnology();
            // A row without technology makes the count negative for good, e.g. rows (none, A) give
            // -99; getTechnologyPrompter reads a negative count as access to every technology.
            if (techn == null) {
              technolCount = -100;
            } else {
              technolCount++;
            }
          }
          // Only a user with exactly one technology gets it selected, and access and techn then
          // hold that one access row.
          if ((technolCount == 1) && (access != null) && (techn != null)) {
            // The single technology becomes current, as setCurrentTechnology would do, but without
            // clearing filters.
            currentTechnology = techn;
            // Creates the protocol and data directories of the technology; mkdir just returns
            // false when they already exist.
            String technDir = getTechnologyFtpDirectory();
            protTechnDirectory = new File(WebappConfig.getProtocolDirectory(),
                technDir);
            protTechnDirectory.mkdir();
            dataTechnDirectory = new File(WebappConfig.getDataDirectory(),
                technDir);
            dataTechnDirectory.mkdir();
            // Metadata is built with the still-open hibSess before any page needs it.
            buildMetaDataI();
            // The access row's values replace the administrator defaults set by initializeRights.
            initializeRights(access.getCanCreateSGX().intValue(),
                access.getVocabularyAccess().intValue(), 
                access.getConfigurationAccess().intValue(), 
                access.getDataExportRights().intValue(), 
                access.getDataFileExportRightsX().intValue(), 
                access.getDataTransferRightsX().intValue());
          }
        }
        // Every successful login is written to the access log with visible and login name.
        Util.writeAccessLog(currentUser.getVisibleName(), 
            currentUser.getLoginName(), httpSessId);
        // Only administrators and users with some technology access stay logged in; anyone else is
        // logged out again with result 0.
        if (currentUser.isAdministrator() || (technolCount != 0)) { 
          // Administrators go to the welcome page when PendingTask or PendingExport rows exist;
          // both counts run on hibSess, which must still be open here.
          if (currentUser.isAdministrator() && 
              ((getInstanceCount(PendingTask.class) > 0) || 
               (getInstanceCount(PendingExport.class) > 0))) {
            answer = 2;
          } else if (currentUser.isWithWelcomeStart()) {
            answer = 2;
          } else {
            answer = 1;
          }
        } else {
          // Clearing currentUser makes every later call behave as not logged in.
          currentUser = null;
          answer = 0;
        }
        return answer;
      }
    }
    // Without both credentials -1 is returned without touching the database.
    return answer;
  }
  
  private int[] makeSArray(List objList) {
    // Returns the ids of the AssayPersistent objects in ascending order by insertion sort; equal
    // ids stay as separate entries. Example: ids 5, 2, 9 give [2, 5, 9].
    int sCount = objList.size();
    int[] sArray = new int[sCount];
    Iterator siter = objList.iterator();
    int tCount = 0;
    while (siter.hasNext()) {
      AssayPersistent obj = (AssayPersistent) siter.next();
      int iOwner = obj.getId().intValue();
      int i = 0;
      while (i < tCount) {
        // The first larger id marks the insertion point; the tail moves right by one to free it.
        if (iOwner < sArray[i]) {
          for (int k = tCount; k > i; k--) {
            sArray[k] = sArray[k-1];
          }
          break;
        }
        i++;
      }
      // If no larger id was found, i equals tCount and the id is appended.
      tCount++;
      sArray[i] = iOwner;
    }
    return sArray;
  }

  private boolean setSValue(int value, int subject, int[] sArray, 
      int[] vArray) {
    // Binary-searches subject in the sorted sArray and raises the matching vArray entry to value
    // when value is larger; returns true only when it raised something. An id not in sArray is
    // ignored. Example: sArray [2, 5, 9], vArray [0, 1000, 0], value 2000 for subject 5 sets
    // vArray[1] to 2000 and returns true; a second call with 1000 returns false.
    boolean rez = false;
    int low = 0;
    int high = sArray.length - 1;
    while (low <= high) {
      int mid = (low + high) >> 1;
      if (sArray[mid] > subject) {
        high = mid - 1;
      } else if (sArray[mid] < subject) {
        low = mid + 1;
      } else {
        if (value > vArray[mid]) {
          vArray[mid] = value;
          rez = true;
        }
        break;
      }
    }
    return rez;
  }

  private int getSValue(int subject, int[] sArray, int[] vArray) {
    // Same search, returning the stored value or 0 when subject is absent, so an unknown id reads
    // as no rights.
    int low = 0;
    int high = sArray.length - 1;
    while (low <= high) {
      int mid = (low + high) >> 1;
      if (sArray[mid] > subject) {
        high = mid - 1;
      } else if (sArray[mid] < subject) {
        low = mid + 1;
      } else {
        return vArray[mid];
      }
    }
    return 0;
  }

  public String createGrantedRights(long defGroupId) throws Exception {
    // Builds the HTML table of rights handed out to other users: the rights the current user
    // granted directly, and the rights reaching each user through groups, where group grants are
    // those made by group defGroupId. Users with nothing in any column are left out. Runs on
    // hibSess and leaves it open.
    List userList = getAllObjects(AssayUser.class);
    int grantoUserCount = userList.size();
    // Sorted ids of all users; every user array below is indexed in parallel with it.
    int[] grantoOwners = makeSArray(userList);
    int[] grantoRights = new int[grantoUserCount];
    int[] grantoGroupsA = new int[grantoUserCount];
    int[] grantoGroupsARights = new int[grantoUserCount];
    int[] grantoDefineView = new int[grantoUserCount];
    int[] grantoGroupsADefineView = new int[grantoUserCount];
    for (int i = 0; i < grantoUserCount; i++) {
      grantoRights[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoGroupsA[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoGroupsARights[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoDefineView[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoGroupsADefineView[i] = 0;
    }
    // The current user is the grantor of the direct grants and is skipped in the output.
    long currid = currentUser.getId().longValue();
    Query q = hibSess.createQuery("from AssayUserRights rights"
        + " where rights.grantedBy = :current");
    q.setLong("current", currid);
    List list = q.list();
    Iterator rightsiter = list.iterator();
    while (rightsiter.hasNext()) {
      AssayUserRights obj = (AssayUserRights) rightsiter.next();
      int iRights = obj.getAccessRights();
      int dwRights = obj.getDefineViewRightsValue();
      AssayUser grantedTo = obj.getGrantedTo();
      // A grant without grantee raises the value of every user.
      if (grantedTo == null) {
        for (int i = 0; i < grantoUserCount; i++) {
          // Each user is looked up by its own id, so every slot takes the larger of its old value
          // and this grant.
          setSValue(iRights, grantoOwners[i], grantoOwners, grantoRights);
          setSValue(dwRights, grantoOwners[i], grantoOwners, grantoDefineView);
        }
      } else {
        int iOwner = grantedTo.getId().intValue();
        setSValue(iRights, iOwner, grantoOwners, grantoRights);
        setSValue(dwRights, iOwner, grantoOwners, grantoDefineView);
      }
    }
    List groupList = getAllObjects(UserGroup.class);
    int grantoGroupCount = groupList.size();
    int[] grantoGroups = makeSArray(groupList);
    int[] grantoGroupRights = new int[grantoGroupCount];
    int[] grantoGroupDefineView = new int[grantoGroupCount];
    for (int i = 0; i < grantoGroupCount; i++) {
      grantoGroupRights[i] = 0;
    }
    for (int i = 0; i < grantoGroupCount; i++) {
      grantoGroupDefineView[i] = 0;
    }
    // Grants made by group defGroupId rather than by the current user.
    q = hibSess.createQuery("select rights from UserGroupRights rights"
        + " where (rights.grantedBy = :current)");
    q.setLong("current", defGroupId);
    list = q.list();
    Iterator groupiter = list.iterator();
    while (groupiter.hasNext()) {
      UserGroupRights obj = (UserGroupRights) groupiter.next();
      int iRights = obj.getAccessRights();
      int dwRights = obj.getDefineViewRightsValue();
      UserGroup grantedTo = obj.getGrantedTo();
      // A grant with no grantee applies to every group.
      if (grantedTo == null) {
        for (int i = 0; i < grantoGroupCount; i++) {
          setSValue(iRights, grantoGroups[i], grantoGroups, grantoGroupRights);
          setSValue(dwRights, grantoGroups[i], grantoGroups, grantoGroupDefineView);
        }
      } else {
        int iOwner = grantedTo.getId().intValue();
        setSValue(iRights, iOwner, grantoGroups, grantoGroupRights);
        setSValue(dwRights, iOwner, grantoGroups, grantoGroupDefineView);
      }
    }
    // Spreads group values to members: each member keeps the highest value among their groups, and
    // grantoGroupsA records the last group whose membership raised either of their two values,
    // shown later as the source group.
    List usergroupList = getAllObjects(UserGroupMembership.class);
    Iterator memberiter = usergroupList.iterator();
    while (memberiter.hasNext()) {
      UserGroupMembership obj = (UserGroupMembership) memberiter.next();
      int iUser = obj.getTheUser().getId().intValue();
      int iGroup = obj.getBelongsTo().getId().intValue();
      // A group that received no grant from defGroupId yields 0 here and raises nothing.
      int iValue = getSValue(iGroup, grantoGroups, grantoGroupRights);
      int dwValue = getSValue(iGroup, grantoGroups, grantoGroupDefineView);
      boolean f1 = setSValue(iValue, iUser, grantoOwners, grantoGroupsARights);
      boolean f2 = setSValue(dwValue, iUser, grantoOwners, 
          grantoGroupsADefineView);
      if (f1 || f2) {
        // binarySearch works because makeSArray sorted grantoOwners.
        grantoGroupsA[Arrays.binarySearch(grantoOwners, iUser)] = iGroup;
      }
    }
    Iterator useriter = userList.iterator();
    StringBuffer textBuf = new StringBuffer();
    textBuf.append("<span id=\"accessDiv\"><table border=\"1\">");
    textBuf.append("<tr><td class=\"larger\">User</td>");
    textBuf.append("<td class=\"larger\" colspan=\"2\">Granted by owner</td>");
    textBuf.append("<td class=\"larger\">Granted via group</td>");
    textBuf.append("<td class=\"larger\" colspan=\"2\">Granted by group</td>");
    textBuf.append("</tr>");
    while (useriter.hasNext()) {
      AssayUser obj = (AssayUser) useriter.next();
      long lUser = obj.getId().longValue();
      // The current user's own row is not listed.
      if (lUser == currid) {
        continue;
      }
      int iUser = obj.getId().intValue();
      int iValue = getSValue(iUser, grantoOwners, grantoRights);
      int rValue = getSValue(iUser, grantoOwners, grantoGroupsARights);
      int dwValue = getSValue(iUser, grantoOwners, grantoDefineView);
      int rwValue = getSValue(iUser, grantoOwners, grantoGroupsADefineView);
      // A user appears when any of the four values is above 0.
      if ((iValue > 0) || (rValue > 0) || (dwValue > 0) || (rwValue > 0)) {
        textBuf.append("<tr><td><b>");
        textBuf.append(htmlText(obj.getLoginName()));
        // The larger of direct and group access is highlighted; on a tie both cells are.
        if (iValue >= rValue) {
          textBuf.append("</b></td><td style=\"background-color:#C0C0FF;\">");
        } else {
          textBuf.append("</b></td><td>");
        }
        if (iValue > 0) {
          textBuf.append(AssayUserRights.getAccessRightText(iValue));
        } else {
          textBuf.append("&nbsp;");
        }
        if (dwValue >= rwValue) {
          textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
        } else {
          textBuf.append("</td><td>");
        }
        // The define-view text is written even for 0, unlike the access cell, which shows a blank.
        textBuf.append(AssayUserRights.getDefineViewRightText(dwValue));
        textBuf.append("</td><td>");
        if ((rValue > 0) || (rwValue > 0)) {
          // The source group recorded for the user is loaded to show its name.
          int gValue = getSValue(iUser, grantoOwners, grantoGroupsA);
          AssayPersistent gName = (AssayPersistent) hibSess.load(
              UserGroup.class, new Long(gValue));
          textBuf.append(htmlText(gName.getVisibleName()));
          if (rValue >= iValue) {
            textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
          } else {
            textBuf.append("</td><td>");
          }
          if (rValue > 0) {
            textBuf.append(AssayUserRights.getAccessRightText(rValue));
          } else {
            textBuf.append("&nbsp;");
          }
          if (rwValue >= dwValue) {
            textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
          } else {
            textBuf.append("</td><td>");
          }
          textBuf.append(AssayUserRights.getDefineViewRightText(rwValue));
          textBuf.append("</td></tr>");
        } else {
          // Without group rights the three group cells are filled with blanks.
          textBuf.append("&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>");
      }
    } }
    textBuf.append("</table></span>");
    return textBuf.toString();
  }

  private static String htmlText(String text) {
    // Escapes the five HTML-special characters; null comes back as null, which StringBuffer.append
    // then writes as the text "null".
    if (text == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

    public String createGrantedRightsTemp(Long defGroupL) throws Exception {
	// Same table as createGrantedRights but in a session of its own, so hibSess may be closed; the
	// table is headed by the name of group defGroupL and has no surrounding span.
	Session ses1 = WebappConfig.getAssaySessionFactory().openSession();
	long defGroupId = defGroupL.longValue();

	// All users are read in this method's own session.
	List userList = ses1.createQuery("from " + assays.hibernate.AssayUser.class.getName()).list();
        int grantoUserCount = userList.size();
        int[] grantoOwners   = makeSArray(userList);
        int[] grantoRights   = new int[grantoUserCount];  

	int[] grantoGroupsA = new int[grantoUserCount];
	// Rights from the default group 
        int[] grantoGroupsARights   = new int[grantoUserCount];

	int[] grantoDefineView = new int[grantoUserCount];
	int[] grantoGroupsADefineView = new int[grantoUserCount];

	int i;
        for (i=0; i< grantoUserCount; i++) grantoRights[i] = 0;
	for (i=0; i< grantoUserCount; i++) grantoGroupsA[i] = 0;
	for (i=0; i< grantoUserCount; i++) grantoGroupsARights[i] = 0;
	for (i=0; i< grantoUserCount; i++) grantoDefineView[i] = 0;
	for (i=0; i< grantoUserCount; i++) grantoGroupsADefineView[i] = 0;

	long currid = currentUser.getId();
	
	// individual rights
	Query q = ses1.createQuery("from AssayUserRights rights where rights.grantedBy = :current");
	q.setLong("current", currentUser.getId());
        List list = q.list();
	Iterator rightsiter = list.iterator();
	while (rightsiter.hasNext()) {
	    AssayUserRights obj = (AssayUserRights) rightsiter.next();
	    int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();
           
	    AssayUser grantedTo = obj.getGrantedTo();
	    int iOwner;
	    if (grantedTo == null) {
		for (i=0; i<grantoUserCount; i++) {
		    iOwner = grantoOwners[i];
		    setSValue(iRights, iOwner, grantoOwners, grantoRights);
                    setSValue(dwRights, iOwner, grantoOwners, grantoDefineView);

                }
	    } else {
		iOwner = grantedTo.getId().intValue();		
		setSValue(iRights, iOwner, grantoOwners, grantoRights);
                setSValue(dwRights, iOwner, grantoOwners, grantoDefineView);
	    }	    
	}

	// groups
	List groupList = ses1.createQuery("from " + UserGroup.class.getName()).list();
        int grantoGroupCount = groupList.size();
	
        int[] grantoGroups  = makeSArray(groupList);
        int[] grantoGroupRights   = new int[grantoGroupCount];
        int[] grantoGroupDefineView   = new int[grantoGroupCount];

	for (i=0; i< grantoGroupCount; i++) grantoGroupRights[i] = 0;
	for (i=0; i< grantoGroupCount; i++) grantoGroupDefineView[i] = 0;

        q = ses1.createQuery("select rights from UserGroupRights rights where (rights.grantedBy = :current)");
	q.setLong("current", defGroupId);
        list = q.list();
	Iterator groupiter = list.iterator();
	while (groupiter.hasNext()) {
	    UserGroupRights obj = (UserGroupRights) groupiter.next();
	    int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();

	    UserGroup grantedTo = obj.getGrantedTo();
	    if (grantedTo == null) {
		for (i=0; i<grantoGroupCount; i++) {
		    setSValue(iRights, grantoGroups[i], grantoGroups, grantoGroupRights);
                    setSValue(dwRights, grantoGroups[i], grantoGroups, grantoGroupDefineView);
                }
	    } else {
		int iOwner = grantedTo.getId().intValue();
		setSValue(iRights, iOwner, grantoGroups, grantoGroupRights);
                setSValue(dwRights, iOwner, grantoGroups, grantoGroupDefineView);
	    }
        }	    
	
	List usergroupList = ses1.createQuery("from " + UserGroupMembership.class.getName()).list();
	
	Iterator memberiter = usergroupList.iterator();
	while (memberiter.hasNext()) {
	    UserGroupMembership obj = (UserGroupMembership) memberiter.next();
	    int iUser = obj.getTheUser().getId().intValue();
	    int iGroup = obj.getBelongsTo().getId().intValue();

	    int iValue = getSValue(iGroup,  grantoGroups, grantoGroupRights);
            int dwValue = getSValue(iGroup,  grantoGroups, grantoGroupDefineView);

	    boolean f1 = setSValue(iValue,  iUser, grantoOwners, grantoGroupsARights);
            boolean f2 = setSValue(dwValue,  iUser, grantoOwners, grantoGroupsADefineView);

            if (f1 || f2) {
		grantoGroupsA[Arrays.binarySearch(grantoOwners, iUser)] = iGroup;
	    }
	}         

	StringBuffer textBuf = new StringBuffer();

	// The heading shows the visible name of the group whose grants are listed.
	AssayPersistent defGroup = (AssayPersistent) ses1.load(UserGroup.class, defGroupL);
	
	textBuf.append(defGroup.getVisibleName());

	textBuf.append("<table border=\"1\">");
	textBuf.append("<tr><td class=\"larger\">User</td>");
	textBuf.append("<td class=\"larger\" colspan=\"2\">Granted by owner</td>");
	textBuf.append("<td class=\"larger\">Granted via group</td>");
	textBuf.append("<td class=\"larger\" colspan=\"2\">Granted by group</td></tr>");

        Iterator useriter = userList.iterator();
	while (useriter.hasNext()) {
	    AssayUser obj = (AssayUser) useriter.next();
	    long  lUser = obj.getId();
	    
	    // The current user's own row is not listed.
	    if (lUser == currid) continue;

	    int  iUser = obj.getId().intValue();
            
	    int iValue = getSValue(iUser, grantoOwners, grantoRights);
	    int rValue = getSValue(iUser, grantoOwners, grantoGroupsARights);
	    int dwValue = getSValue(iUser, grantoOwners, grantoDefineView);
	    int rwValue = getSValue(iUser, grantoOwners, grantoGroupsADefineView);

            if (iValue > 0 || rValue >0 || dwValue > 0 || rwValue > 0) {
		textBuf.append("<tr><td><b>");
		textBuf.append(obj.getLoginName());
		if (iValue >= rValue) {
                    textBuf.append("</b></td><td style=\"background-color:#C0C0FF;\">");
                } else {
                    textBuf.append("</b></td><td>");
                }
		if (iValue > 0) {
		    textBuf.append(AssayUserRights.getAccessRightText(iValue));
		} else {
		    textBuf.append("&nbsp;");
		}
                 if (dwValue >= rwValue) {
                    textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
                } else {
                    textBuf.append("</td><td>");
                }
		textBuf.append(AssayUserRights.getDefineViewRightText(dwValue));
		textBuf.append("</td><td>");
		if (rValue > 0 || rwValue > 0) {
		    int gValue = getSValue(iUser, grantoOwners, grantoGroupsA);
		    AssayPersistent gName = (AssayPersistent) ses1.load(UserGroup.class, new Long(gValue));
		    textBuf.append(gName.getVisibleName());
		    if (rValue >= iValue) {
                        textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
                    } else {
                        textBuf.append("</td><td>");
                    }
		    if (rValue > 0) {
			textBuf.append(AssayUserRights.getAccessRightText(rValue));
		    } else {
			textBuf.append("&nbsp;");
		    }
                    if (rwValue >= dwValue) {
                        textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
                    } else {
                        textBuf.append("</td><td>");
                    }
		    textBuf.append(AssayUserRights.getDefineViewRightText(rwValue));
		    textBuf.append("</td></tr>");

		} else {
		    textBuf.append("&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>");
		}
	    }
	}
	textBuf.append("</table>");
	// The method's own session is closed only on this path.
	ses1.close();
	return textBuf.toString();
    }

    private int getGrantedRights(int iGrantor) {
        // Binary search over the first grantingUserCount entries built by logIn; 0 when the
        // grantor gave nothing. With a count of 0 the loop never runs, so arrays that were never
        // built are not touched.
        int low = 0;
        int high = grantingUserCount -1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
            if (grantingOwners[mid] > iGrantor) {
		high = mid -1;
	    } else if (grantingOwners[mid] < iGrantor) {
		low = mid +1;
            } else {
		return grantedRights[mid];
	    }
	}
	return 0;
    }	

    private int getGrantedGroupRights(int iGrantor) {
        // Same search over the group arrays, keyed by the granting group's id.
        int low = 0;
        int high = grantingGroupCount -1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
            if (grantingGroups[mid] > iGrantor) {
		high = mid -1;
	    } else if (grantingGroups[mid] < iGrantor) {
		low = mid +1;
            } else {
		return grantedGroupRights[mid];
	    }
	}
	return 0;
    }	

    private int getGrantedDefineView(int iGrantor) {
        // Define-view value of a grantor user, or 0.
        int low = 0;
        int high = grantingUserCount -1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
            if (grantingOwners[mid] > iGrantor) {
		high = mid -1;
	    } else if (grantingOwners[mid] < iGrantor) {
		low = mid +1;
            } else {
		return grantedDefineView[mid];
	    }
	}
	return 0;
    }	

    private int getGrantedGroupDefineView(int iGrantor) {
        // Define-view value of a granting group, or 0.
        int low = 0;
        int high = grantingGroupCount -1;
	while (low <= high) {
	    int mid = (low + high) >> 1;
            if (grantingGroups[mid] > iGrantor) {
		high = mid -1;
	    } else if (grantingGroups[mid] < iGrantor) {
		low = mid +1;
            } else {
		return grantedGroupDefineView[mid];
	    }
	}
	return 0;
    }	

    public int getGrantedRights(StudyGroup grantor) {
	// Effective rights on a study group: the larger of what its owner granted (3000 when it has no
	// owner or the session is a write administrator) and what its owner group granted. Example:
	// owner grant 1000 and owner group grant 2000 give 2000.
	int result1 = 0;
        int result2 = 0;
	AssayUser own = grantor.getOwner();
        if (own != null && !this.isWriteAdminSession()) {
	    result1 = getGrantedRights(own.getId().intValue());
	} else {
            result1 = 3000;
        }
        UserGroup ownGroup = grantor.getOwnerGroup();
	if (ownGroup != null) {
	    result2 = getGrantedGroupRights(ownGroup.getId().intValue());
	}
	// Whichever of the two sources gives more wins.
	return (result1 > result2) ? result1 : result2;
    }

    public int getGrantedRights(StudyView grantor) {
	// Same rule for a study view.
	int result1 = 0;
        int result2 = 0;
	AssayUser own = grantor.getOwner();
        if (own != null && !this.isWriteAdminSession()) {
	    result1 = getGrantedRights(own.getId().intValue());
	} else {
            result1 = 3000;
        }
        UserGroup ownGroup = grantor.getOwnerGroup();
	if (ownGroup != null) {
	    result2 = getGrantedGroupRights(ownGroup.getId().intValue());
	}
	return (result1 > result2) ? result1 : result2;
    }

    public int getGrantedDefineView(StudyView grantor) {
	// Define-view right on a view: 1 when it has no owner or the session is a write administrator,
	// otherwise the owner's grant, raised by the owner group's grant if larger.
	int result1 = 0;
        int result2 = 0;
	AssayUser own = grantor.getOwner();
        if (own != null && !this.isWriteAdminSession()) {
	    result1 = getGrantedDefineView(own.getId().intValue());
	} else {
            result1 = 1;
        }
        UserGroup ownGroup = grantor.getOwnerGroup();
	if (ownGroup != null) {
	    result2 = getGrantedGroupDefineView(ownGroup.getId().intValue());
	}
	return (result1 > result2) ? result1 : result2;
    }

    public int getGrantedRights(AssayUser own, UserGroup ownGroup) {
	// Same rule for an owner and an owner group given directly; either may be null.
	int result1 = 0;
        int result2 = 0;
	if (own != null && !this.isWriteAdminSession()) {
	    result1 = getGrantedRights(own.getId().intValue());
	} else {
            result1 = 3000;
        }
	if (ownGroup != null) {
	    result2 = getGrantedGroupRights(ownGroup.getId().intValue());
	}
	return (result1 > result2) ? result1 : result2;
    }

    public int getGrantedRights(String grantor) {
	// The string "0" yields 3000, as a missing owner does in the object forms, and so does a
	// write-administrator session; otherwise the id string is parsed with Util.getIntegerValue.
	int result = 0;
        if (!grantor.equals("0") && !this.isWriteAdminSession()) {	
	    result = getGrantedRights(Util.getIntegerValue(grantor));
	} else result = 3000;
	return result;
    }

    public int getGrantedGroupRights(String grantor) {
	// The string "0" yields 0, as a missing owner group does.
	int result = 0;
        if (!grantor.equals("0")) {
	    result = getGrantedGroupRights(Util.getIntegerValue(grantor));
	}
	return result;
    }

    public String getStudyGroupPrompterFromList(List list, int rights) {
	// One <option> per study group on which the session has at least the given rights; the options
	// are left unclosed, which HTML permits.
	StringBuffer xyz = new StringBuffer();
	
        if (list != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                StudyGroup obj = (StudyGroup) iter.next();
		if (getGrantedRights(obj) >= rights) {
		    xyz.append("<option value=\"");
		    xyz.append(obj.getId()).append("\">").append(obj.getVisibleIdentifString());
		}
            }
        }
        return xyz.toString();
    }

    public String getStudyViewPrompterForDefine(List list) {
	// Only views whose define-view right is above 0 are offered.
	StringBuffer xyz = new StringBuffer();

        if (list != null) {
            Iterator iter = list.iterator();
            while (iter.hasNext()) {
                StudyView obj = (StudyView) iter.next();
		if (getGrantedDefineView(obj) > 0) {
		    xyz.append("<option value=\"");
		    xyz.append(obj.getId()).append("\">").append(obj.getVisibleIdentifString());
		}
            }
        }
        return xyz.toString();
    }
    

    public boolean logOut() {
	// Logs the end and runs the configured logout procedure only for a logged-in user.
	if (currentUser != null) {
	    assays.com.Util.writeAccessLog(currentUser.getVisibleName(),
			            "End of session", httpSessId);
	    if (WebappConfig.getLogoutProc() != null) {
		LogoutProc.execLogoutProc(WebappConfig.getLogoutProc());
	    }
        }
        // Every current object is reset; the Hibernate sessions are left as they are. The method
        // always returns true.
        this.resetCurrents();
	return true;
    }

    public String getUserString() {
	// "NONE" without a logged-in user.
	return currentUser == null ? "NONE" : currentUser.getVisibleName();
    }

    public AssayUser getCurrentUser() {
	return currentUser;
    }

    public Long getCurrentUserId() {
	return currentUser == null? null : currentUser.getId();
    }

    public String getCurrentUserPartnerName() {
	// Reloads the user through hibSess to reach the project partner; "NONE" without user or
	// partner.
	if (currentUser != null) {
	    AssayUser us = (AssayUser) this.getObjectById(AssayUser.class, currentUser.getId());
	    AssayProjectPartner pp = us.getProjectPartner();	
	    if (pp != null) return pp.getVisibleName();
	}
	return "NONE";
    }

    public HttpSession getHttpSess() {
	return httpSess;
    }

    public String getHttpSessId() {
	// Reads the id from the live HttpSession rather than the stored field, and gives "NONE" for
	// the no-argument constructor.
	return httpSess == null ? "NONE" : httpSess.getId();
    }

    public List getAllObjects(String className) throws Exception {
        // The name is checked to be a dotted Java identifier before it is placed into the HQL
        // text.
        requireEntityName(className);
        return hibSess.createQuery("from " + className).list();
    }

    private static void requireEntityName(String name) {
        // Accepts only dot-separated Java identifiers such as "assays.hibernate.Assay" or "Assay";
        // null, an empty name, "a..b", a trailing dot or a space throw IllegalArgumentException.
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Invalid entity name");
        }
        // The limit -1 keeps trailing empty parts, so a trailing dot produces an empty part and is
        // rejected.
        String[] parts = name.split("\\.", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) {
                throw new IllegalArgumentException("Invalid entity name");
            }
            for (int j = 1; j < part.length(); j++) {
                if (!Character.isJavaIdentifierPart(part.charAt(j))) {
                    throw new IllegalArgumentException("Invalid entity name");
                }
            }
        }
    }

    public List getAllObjects(Class cl) throws Exception {
        // The class name comes from the Class object, so no name check is done here.
        return hibSess.createQuery("from " + cl.getName()).list();
    }

    public List getAllObjectsSafe(Class cl) {
        List list = null;
	try {
            // A HibernateException leaves the result null instead of propagating.
            list = hibSess.createQuery("from " + cl.getName()).list();
        } catch (org.hibernate.HibernateException ex) {
        }
        return list;
    }


    public void setAdditionalSimsRef(String[] val, int refType) {
        // Each entry has the form id, '/', name; addAssayAdditional creates one extra assay per
        // entry after the first.
        additionalSimsRef = val;
        simsRefType = refType;
    }

    public void setAdditionalSimsRef(String val, int refType) {
        // A single reference, which addAssayAdditional skips because it starts at entry 1.
        additionalSimsRef = new String[] {val};
        simsRefType = refType;
    }

    public String[] getAdditionalSimsRef() {
        return additionalSimsRef;
    }


    public TechnologyData getTempTechnologyData() throws Exception {
	return tempTechnologyData;
    }


    public void setTempTechnologyData(TechnologyData val) throws Exception {
	// A null argument clears the sample reference fields, otherwise they are copied from val;
	// additionalSimsRef is cleared in both cases, so extra references must be set again after this
	// call.
	tempTechnologyData = val;
	if (val == null) {
    
	    simsRefType = 0;
	    tempBottomId = null; // these are used to select the
	    tempMiddleId = null; // existing sims reference values      
	    tempTopId    = null; // for bottoms, middles and tops; for additional refs string value is contained in additionalSimsRef array.
	    tempAliquotName = null;
	    tempCohortName = null;

	} else {
 	    // The reference type decides which of the three ids processSimsRef will use.
 	    simsRefType = val.getSimsReferenceType();
	    tempBottomId = val.getSimsBottomRef();
	    tempMiddleId = val.getSimsMiddleRef();
	    tempTopId    = val.getSimsTopRef();
	    tempAliquotName = val.getSimsRefId();
	    tempCohortName = val.getSimsCollectionName();
	}

	additionalSimsRef = null;
    }

    
    public String getTempAliquotName() {
	return tempAliquotName;
    }

    public void setTempAliquotName(String val) {
	tempAliquotName = val;
    }

    
    public String getTempCohortName() {
	return tempCohortName;
    }

    public void setTempCohortName(String val) {
	tempCohortName = val;
    }


    public Long getTempBottomId() {
	return tempBottomId;
    }

    public Long getTempMiddleId() {
	return tempMiddleId;
    }

    public Long getTempTopId() {
	return tempTopId;
    }

    public void setTempBottomId(Long val) {
	tempBottomId = val;
    }

    public void setTempMiddleId(Long val) {
	tempMiddleId = val;
    }

    public void setTempTopId(Long val) {
	tempTopId = val;
    }


    public String getTempSysId() {
	return tempSysId;
    }

    public boolean getTempMultiple() {
	return tempMultiple;
    }

    private List getAllIdAndNamesFromSims(Class cl) throws HibernateException {
	// Id and visible name pairs of every row of the class in the sample database.
	return sampleSess.createQuery("select myObj.id, myObj.visibleName from " +
				      cl.getName() + " myObj").list();
    }
    
    public List getAllBottoms(Long technId) throws HibernateException {
	// Id and name pairs of the bottoms of one sample technology, ordered by name; technId must not
	// be null.
	String orderClause = " order by myBot.visibleName";
	Query q = sampleSess.createQuery("select myBot.id, myBot.visibleName from Bottom myBot where myBot.technology=:technid" + orderClause);
	q.setLong("technid", technId.longValue());
	return q.list();    
    }

    public List getAllMiddles(Long technId) throws HibernateException {
	String orderClause = " order by myMid.visibleName";
	Query q = sampleSess.createQuery("select myMid.id, myMid.visibleName from Middle myMid where myMid.technology=:technid" + orderClause);
	q.setLong("technid", technId.longValue());
	return q.list();    
    }

    public List getAllTops(Long technId) throws HibernateException {
	String orderClause = " order by myTop.visibleName";
	Query q = sampleSess.createQuery("select myTop.id, myTop.visibleName from Top myTop where myTop.technology=:technid" + orderClause);
	q.setLong("technid", technId.longValue());
	return q.list();    
    }


    public Long getTempCohortId(Long simsId, int type) throws HibernateException {
	// Finds the sample technology of a sample object: type 1 searches tops, 2 middles, any other
	// value bottoms. Returns that technology's id, or null for a null simsId or no match.
	Long rezult = null;
	if (simsId != null) {
	Query q = (type==1) ? 
	    sampleSess.createQuery("select obj.technology from Top obj where obj.id = :simsId") :
		(type==2) ? 
		sampleSess.createQuery("select obj.technology from Middle obj where obj.id = :simsId") :
		sampleSess.createQuery("select obj.technology from Bottom obj where obj.id = :simsId"); 
	q.setLong("simsId", simsId.longValue());
	List list = q.list();
	if (list.size() > 0) {
	    STechnology xyz =  (STechnology) list.get(0);
	    rezult = xyz.getId();
        }
	}
	return rezult;    
    }

    public List getAllCohorts() throws HibernateException {
	// Id and name pairs of every sample technology, ordered by name.
	String orderClause = " order by myCollect.visibleName";
	Query q = sampleSess.createQuery("select myCollect.id, myCollect.visibleName from STechnology myCollect" + orderClause);
	return q.list();    
    }


    public String getSimsPrompterTemp(String collectId, String dependent, String objTable, String multiple) {
	// Builds a <select> named dependent with the objTable rows of one sample technology, each
	// option valued id, '/', name; the value "new" for multiple makes it a multi-select. Uses a
	// samples session of its own, closed in finally.
	String orderClause = " order by myObj.visibleName";
	StringBuffer xyz = new StringBuffer();
	// The table name is checked before it is placed into the HQL.
	requireEntityName(objTable);
	Session ses1 = WebappConfig.getSamplesSessionFactory().openSession();
	try {
		// the collection id is bound as a parameter instead of being pasted into the query
		Long collectKey = collectId == null ? null : Long.valueOf(collectId.trim());
		Query q = ses1.createQuery("select myObj.id, myObj.visibleName from " + objTable + " myObj" +
					    " where myObj.technology = :collectid" +  orderClause);
		// collectId must be numeric or null; a non-number throws NumberFormatException before the
		// query.
		q.setParameter("collectid", collectKey, Hibernate.LONG);
		List cList = q.list();
	
		xyz.append("<select name=\"").append(dependent).append("\" size=\"30\" onchange=\"changeXYZ();\" style=\"width:200:\"");
		if (multiple.equals("new")) xyz.append(" multiple ");
		xyz.append(">\r\n");
                if (cList != null) {
                    Iterator iter = cList.iterator();
                    while (iter.hasNext()) {
                        Object[] obj = (Object[]) iter.next();
                        Long id = (Long) obj[0];
                        String name = (String) obj[1];
			xyz.append("<option value=\"");
			// The name is escaped with Util.getHTMLString both in the value and in the shown text.
			xyz.append(id).append("/").append(Util.getHTMLString(name)).append("\">").append(Util.getHTMLString(name));
                    }
                }
		xyz.append("\r\n</select>");

	} finally {
	    ses1.close();
	}

        return xyz.toString();
    }


    public String getAssayUserPrompter(Long objId) throws Exception {
	// Id and login name pairs ordered by login name; objId is passed on to PromptUtil.
	Query q = hibSess.createQuery("select myUser.id, myUser.loginName from AssayUser myUser order by myUser.loginName");
	return PromptUtil.getNamePrompter(q.list(), objId);
    }

    public String getUserGroupPrompter() throws Exception {
	Query q = hibSess.createQuery("from UserGroup myGroup order by myGroup.visibleName");
	return PromptUtil.getUserGroupPrompter(q.list());
    }

    public String getUserGroupPrompter(Long objId, Long userId) throws Exception {
	// Only the groups the given user belongs to.
	Query q = hibSess.createQuery("select myGroup.id, myGroup.visibleName from UserGroup myGroup, UserGroupMembership myMemb where myMemb.theUser = :usr and myGroup.id = myMemb.belongsTo");
	q.setLong("usr", userId.longValue());
	return PromptUtil.getNamePrompter(q.list(), objId);
    }

    public List getAllObjectsForTechnology(Class cl) throws Exception {
	// Objects of the current technology, or of every technology when none is selected.
	Long technologyId = getCurrentTechnologyId();
	Query q;
	if (technologyId == null) {
	    q = hibSess.createQuery("from " + cl.getName() + " myObj");
	}
	else {
	    q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.technology = '" + technologyId.toString () + "'");
	}
	return q.list();
    }

    public List getAllObjectsForTechnology(Class cl, Technology techn) throws Exception {
        // A null techn selects objects that have no technology.
        Query q;
        if(techn == null)
            q = hibSess.createQuery("from "+cl.getName()+" myObj where myObj.technology is null");
        else
            q = hibSess.createQuery("from "+cl.getName()+" myObj where myObj.technology = '"+techn.getId().toString()+"'");
        java.util.List list = q.list();
        return list;
    }


    public List getAllObjectsForTechnologyAll(Class cl) throws Exception {
        // Objects of the current technology together with those without technology; without a
        // current technology, all objects.
        Long technologyId = getCurrentTechnologyId();
        Query q;
        if(technologyId == null)
            q = hibSess.createQuery("from "+cl.getName()+" myObj");
        else
            q = hibSess.createQuery("from "+cl.getName()+" myObj where myObj.technology = '"+
                                    technologyId.toString()+"' or myObj.technology is null");
        java.util.List list = q.list();
        return list;
    }

    public List getAllParametersSorted(int level) throws Exception {	/** sorted by groups & rows */
        // level chooses the column set: 0 view, 1 study group, any other value assay. Parameters
        // come ordered by their group's position at that level and then by row number; a current
        // technology is required.
        Long technologyId = getCurrentTechnologyId();
        Query q = hibSess.createQuery("select myParam from Parameter as myParam, ParameterGroup as myGroup where "+
                                       "myParam.technology = :techn and myParam.parameterGroup = myGroup.id "+
                                       "order by myGroup." + 
                                       (level==0?"viewPosition":(level==1?"stgrPosition":"assayPosition"))+
                                       ",myParam." +
                                       (level==0?"viewRowNumber":(level==1?"stgrRowNumber":"assayRowNumber")));
        // Throws NullPointerException when no technology is current.
        q.setLong("techn",technologyId.longValue());
        return q.list();
    }  

    public List getAllParametersSorted(long technologyId, int level) throws Exception { /** sorted by groups & rows */
        // Same query for a technology given by id.
        Query q = hibSess.createQuery("select myParam from Parameter as myParam, ParameterGroup as myGroup where "+
                                       "myParam.technology = :techn and myParam.parameterGroup = myGroup.id "+
                                       "order by myGroup." + 
                                       (level==0?"viewPosition":(level==1?"stgrPosition":"assayPosition"))+
                                       ",myParam." +
                                       (level==0?"viewRowNumber":(level==1?"stgrRowNumber":"assayRowNumber")));
        q.setLong("techn",technologyId);
        return q.list();
    }  
    
    
    public List getAllParametersSorted_MO(int level) throws Exception {	/** parameters with a column name, sorted by column name */
        // Parameters with a non-empty column name at the given level, ordered by that name; levels
        // as in getAllParametersSorted.
        Long technologyId = getCurrentTechnologyId();
        Query q = hibSess.createQuery("select myParam from Parameter as myParam where "+
                                       "myParam.technology = :techn and "+
                                       (level==0?"viewColumnName":(level==1?"stgrColumnName":"assayColumnName"))+
                                       " is not null and "+
                                       (level==0?"viewColumnName":(level==1?"stgrColumnName":"assayColumnName"))+
                                       "<>'' "+
                                       "order by "+(level==0?"viewColumnName":(level==1?"stgrColumnName":"assayColumnName")));
        q.setLong("techn",technologyId.longValue());
        return q.list();
    }

    public List getAllViews() throws Exception {
        // Unpaged, unfiltered views of the current technology at level topNum, in the session's
        // view sort order.
        Long technologyId = getCurrentTechnologyId();
        // The sort column is appended to the HQL with "desc" when the direction is false.
        String orderClause = " order by myView."+(viewSortDir?viewSortCol:viewSortCol+" desc");
        String qText = "select myView from StudyView as myView where myView.technology = '"+
                            technologyId.toString()+"' and myView.viewIdentif = '"+getTopNum()+"'";
        Query q = hibSess.createQuery(qText+orderClause);
        java.util.List list = q.list();
        return list;
    }
    
    public List getAllViews(Long technologyId, int startPosition) throws Exception {
        // With an active filter the filter object supplies the whole where clause; otherwise
        // technology and topNum restrict the views.
        String orderClause = " order by myView."+(viewSortDir?viewSortCol:viewSortCol+" desc");
        String prefix = "select myView from StudyView as myView";
        Query q;
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getViewString(technologyId)+orderClause);
        else {
            String qText = " where myView.technology = '"+technologyId.toString()+
                           "' and myView.viewIdentif = '"+getTopNum()+"'";
            q = hibSess.createQuery(prefix+
                                    qText+orderClause);
        }
        int viewL = getViewLimit();
        // Paging applies only with a positive view limit and a non-negative start: limit 20 and
        // start 40 return rows 41 to 60.
        if(viewL > 0 && startPosition >= 0) {
            q.setFirstResult(startPosition);
            q.setMaxResults(viewL);
        }
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllViewsCount(Long technologyId) throws Exception {
        // Uses the same where clause as getAllViews so that totals and pages agree.
        String prefix = "select count(*) from StudyView as myView";
        Query q;
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getViewString(technologyId));
        else {
            String qText = " where myView.technology = '"+technologyId.toString()+
                           "' and myView.viewIdentif = '"+getTopNum()+"'";
            q = hibSess.createQuery(prefix+
                                    qText);
        }
        // count(*) comes back as a Long in the single result row.
        int count = ((Long)q.iterate().next()).intValue();
        return count;
    }
    
    public List getAllGroups(Long technologyId, Long viewId, int startPosition) throws Exception {
        // distinct keeps a group from appearing once per matching membership row.
        String orderClause = " order by myGroup."+(groupSortDir?groupSortCol:groupSortCol+" desc");
        String prefix = "select distinct myGroup from StudyGroup as myGroup";
        Query q; 
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getGroupString(technologyId)+orderClause);
        else {
            // A null viewId lists every group of the technology; otherwise only the members of
            // that view.
            String qText = viewId == null ? " where myGroup.technology = '"+technologyId.toString()+"'" :
                ", ViewStudyMembership myMembership where myGroup.technology = '"+technologyId.toString()+"' "+
                "and myMembership.theView = '"+viewId.toString()+"' and myMembership.theGroup = myGroup.id";
            q = hibSess.createQuery(prefix+
                                    qText+orderClause);
        }
        int viewL = getViewLimit();
        if(viewL > 0 && startPosition >= 0) {
            q.setFirstResult(startPosition);
            q.setMaxResults(viewL);
        }
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllGroupsCount(Long technologyId, Long viewId) throws Exception {
        // Counts distinct groups under the same conditions as getAllGroups.
        String prefix = "select count(distinct myGroup) from StudyGroup as myGroup";
        Query q;
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getGroupString(technologyId));
        else {
            String qText = viewId==null ? " where myGroup.technology = '"+technologyId.toString()+"'" :
                ", ViewStudyMembership myMembership where myGroup.technology = '"+technologyId.toString()+"' "+
                "and myMembership.theView = '"+viewId.toString()+"' and myMembership.theGroup = myGroup.id";
            q = hibSess.createQuery(prefix+
                                    qText);
        }
        int count = ((Long)q.iterate().next()).intValue();
        return count;
    }
    
    public List getAllAssays(Long technologyId, Long viewId, Long groupId, int startPosition) throws Exception {
        // Query choice, first match wins: active filter, then a given group (viewId is ignored),
        // then the member groups of a view, then every group of the technology.
        String orderClause = " order by myAssay."+(assaySortDir?assaySortCol:assaySortCol+" desc");
        String prefix = "select distinct myAssay from Assay as myAssay";
        Query q;
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getAssayString(technologyId)+orderClause);
        else if(groupId == null) {
            if (viewId == null)
                q = hibSess.createQuery(prefix+", StudyGroup as myGroup"+
                                        " where myAssay.studyGroup = myGroup.id"+
                                        " and myGroup.technology = '"+technologyId.toString()+"'"+orderClause);
            else
                q = hibSess.createQuery(prefix+", StudyGroup as myGroup"+
                                        ", ViewStudyMembership myMembership"+
                                        " where myAssay.studyGroup = myGroup.id"+
                                        " and myGroup.technology = '"+technologyId.toString()+"' "+
                                        "and myMembership.theView = '"+viewId.toString()+"' and myMembership.theGroup = myGroup.id"+
                                        orderClause);
        } else
            q = hibSess.createQuery(prefix+
                                    " where myAssay.studyGroup = '"+groupId.toString()+"'"+orderClause);

        int viewL = getViewLimit();
        // Same paging rule as for views.
        if(viewL > 0 && startPosition >= 0) {
            q.setFirstResult(startPosition);
            q.setMaxResults(viewL);
        }
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllAssaysCount(Long technologyId, Long viewId, Long groupId) throws Exception {
        // Counts with the same four-way choice as getAllAssays.
        String prefix = "select count(distinct myAssay) from Assay as myAssay";
        Query q;
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getAssayString(technologyId));
        else if(groupId == null) {
            if (viewId == null)
                q = hibSess.createQuery(prefix+", StudyGroup as myGroup"+
                                        " where myAssay.studyGroup = myGroup.id"+
                                        " and myGroup.technology = '"+technologyId.toString()+"'");
            else
                q = hibSess.createQuery(prefix+", StudyGroup as myGroup"+
                                        ", ViewStudyMembership myMembership"+
                                        " where myAssay.studyGroup = myGroup.id"+
                                        " and myGroup.technology = '"+technologyId.toString()+"' "+
                                        "and myMembership.theView = '"+viewId.toString()+"' and myMembership.theGroup = myGroup.id");
        } else
            q = hibSess.createQuery(prefix+
                                    " where myAssay.studyGroup = '"+groupId.toString()+"'");
        int count = ((Long)q.iterate().next()).intValue();
        return count;
    }
    
    public List getAllUserGroups(Long userId) throws Exception {
        // Study groups in which the user is owner, creator or modifier.
        String usr = userId.toString();
        String pref = "select myGroup from StudyGroup as myGroup where "+
                      "myGroup.owner = '"+usr+"' or "+
                      "myGroup.creator = '"+usr+"' or "+
                      "myGroup.modifier = '"+usr+"'";
        Query q = hibSess.createQuery(pref);
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllUserGroupsCount(Long userId) throws Exception {
        String usr = userId.toString();
        String pref = "select count(*) from StudyGroup as myGroup where "+
                      "myGroup.owner = '"+usr+"' or "+
                      "myGroup.creator = '"+usr+"' or "+
                      "myGroup.modifier = '"+usr+"'";
        Query q = hibSess.createQuery(pref);
        int count = ((Long)q.iterate().next()).intValue();
        return count;
    }
    
    public List getAllUserAssays(Long userId) throws Exception {
        // Assays the user created or modified.
        String usr = userId.toString();
        String pref = "select myAssay from Assay as myAssay where "+
                      "myAssay.creator = '"+usr+"' or "+
                      "myAssay.modifier = '"+usr+"'";
        Query q = hibSess.createQuery(pref);
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllUserAssaysCount(Long userId) throws Exception {
        String usr = userId.toString();
        String pref = "select count(*) from Assay as myAssay where "+
                      "myAssay.creator = '"+usr+"' or "+
                      "myAssay.modifier = '"+usr+"'";
        Query q = hibSess.createQuery(pref);
        int count = ((Long)q.iterate().next()).intValue();
        return count;
    }
    
    public List promptViewsForTechnology(Long technologyId) throws Exception {
        // Views of a technology ordered by identifier.
        return hibSess.createQuery("from StudyView obj "+
                                   " where obj.technology = '"+technologyId.toString()+"'"+
                                   " order by obj.identifString").list();
    }    
    
    public List promptGroupsForTechnology(Long technologyId) throws Exception {
        return hibSess.createQuery("from StudyGroup obj "+
                                   " where obj.technology = '"+technologyId.toString()+"'"+
                                   " order by obj.identifString").list();
    }

    public List promptGroupsForTechnology(Long technologyId, boolean promptNames) throws Exception {
        // promptNames chooses visible names instead of identifier strings, both for the second
        // column and for the order.
        String quer = promptNames ? "select obj.id, obj.visibleName from StudyGroup obj "+
                                   "where obj.technology = :technid order by obj.visibleName" : 
            "select obj.id, obj.identifString from StudyGroup obj where obj.technology = :technid "+
            "order by obj.identifString";
        Query q = hibSess.createQuery(quer);
        q.setLong("technid", technologyId.longValue());
        return q.list();
    }

    public List promptGroupsForView(Long viewId, boolean promptNames) throws Exception {
        // Id pairs of the members of one view, with the same name-or-identifier choice.
        String qText = (promptNames ? "select myGroup.id, myGroup.visibleName from StudyGroup myGroup," :
                "select myGroup.id, myGroup.identifString from StudyGroup myGroup,")+
                " ViewStudyMembership myMembership"+
                " where myMembership.theView = '"+viewId.toString()+"' and myMembership.theGroup = myGroup.id"+
                (promptNames ? " order by myGroup.visibleName" : " order by myGroup.identifString");        
        Query q = hibSess.createQuery(qText);
        return q.list();
    }

    public String getTransferTypePrompter(Long objId) throws Exception {
        java.util.List list = getAllObjects(TransferType.class);
        return PromptUtil.getTransferTypePrompterFromList(list, objId);
    }
    
    public String getObjectPrompter(Class cl, Long objId) throws Exception {
        java.util.List list = getAllObjects(cl);
        return PromptUtil.getObjectPrompterFromList(list, objId);
    }

    public String getObjectPrompterForTechnology(Class cl, Long objId) throws Exception {
        // The technology-free objects and the current technology's objects reach PromptUtil as
        // separate lists.
        java.util.List list1 = getAllObjectsForTechnology(cl,null); /** objects without technology */
        java.util.List list2 = getAllObjectsForTechnology(cl); /** current technology */
        return PromptUtil.getObjectPrompterFrom2Lists(list1, list2, objId);
    }

    public String getObjectPrompterForTechnologyAll(Class cl, Long objId) throws Exception {
        // Offers only objects without technology.
        java.util.List list1 = getAllObjectsForTechnology(cl,null); /** objects without technology */
        return PromptUtil.getObjectPrompterFromList(list1, objId);
    }

    public String getAliquotSearchPrompter(Class cl, String fieldName) throws Exception {
        // Multi-select over every row of the class in the sample database, as tall as the number
        // of rows; a row is preselected when the aliquot filter values hold the key fieldName
        // followed by its id.
        StringBuffer xyz = new StringBuffer();
        java.util.List list = getAllIdAndNamesFromSims(cl); 
        if(list != null) {
            xyz.append("<td><select name='").append(fieldName).
                append("' multiple size='").append(list.size()).append("' onchange='changeSelection()'>");
            java.util.Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Object obj[] = (Object[])iter.next();
                Long id = (Long)obj[0];
                String visibleName = (String)obj[1];  
                xyz.append("<option");
                if(aliquotFilterValues != null && aliquotFilterValues.containsKey(fieldName+id)) xyz.append(" selected");
                xyz.append(" value='").append(id).append("'>").append(visibleName);
            }
        }
        // The closing tags are written even when no list was read.
        xyz.append("</select></td>"); 
        return xyz.toString();
    }

    public String getAliquotSearchDatePrompter(String fieldName) {
        // Two four-digit year inputs named fieldName+"ayear" and fieldName+"byear", prefilled from
        // the dates stored under fieldName+"a" and fieldName+"b".
        StringBuffer xyz = new StringBuffer();
        java.util.Date aDate = null, bDate = null;
        if(aliquotFilterValues != null) {
            aDate = (java.util.Date)aliquotFilterValues.get(fieldName+"a");
            bDate = (java.util.Date)aliquotFilterValues.get(fieldName+"b");
        }        
        xyz.append("<td><table><tr><td class='dialh'>from(yyyy)</td>");
        xyz.append("<td><input type='text' name='").append(fieldName).
                                 append("ayear' maxlength='4' size='4' value='");
        if(aDate != null) xyz.append(Util.getYear(aDate));
        xyz.append("' onchange='changeSelection()'></td></tr>");    
        xyz.append("<tr><td class='dialh'>to(yyyy)</td>");
        xyz.append("<td><input type='text' name='").append(fieldName).
                                 append("byear' maxlength='4' size='4' value='");
        if(bDate != null) xyz.append(Util.getYear(bDate));
        xyz.append("' onchange='changeSelection()'></td></tr></table></td>");        
        return xyz.toString();
    }


    public String getDependentPrompterTemp(String indepId, String dependent, String depTable, boolean optional) {
        // Lists the clients of the Dependency rows of depTable whose server is indepId, in a
        // samples session of its own; optional adds a first option valued "0". indepId must parse
        // as a long.
        StringBuffer xyz = new StringBuffer();
        if(!isEntityName(depTable))
            throw new IllegalArgumentException("Invalid entity name: "+depTable);
        long serverId = Long.parseLong(indepId.trim());
        Session ses11 = WebappConfig.getSamplesSessionFactory().openSession();
        try {
            Query q = ses11.createQuery("from "+depTable+" myObj where myObj.server = :server");
            q.setLong("server", serverId);

            java.util.List list = q.list();
            xyz.append("<select name=\"").append(dependent).append("\"");
            xyz.append(">\r\n");
            // The empty first option lets the choice stay unset.
            if(optional) xyz.append("<option value=\"0\">"); /** empty first item */        
            if(list != null) {
                java.util.Iterator iter = list.iterator();
                while (iter.hasNext()) {
                    Dependency dep = (Dependency)iter.next();
                    Persistent obj = dep.getClient();
                    xyz.append("<option value=\"").append(obj.getId()).append("\">").append(Util.getHTMLString(obj.getVisibleName()));
                }
            }
            xyz.append("\r\n</select>");
        } finally {
            ses11.close();
        }
        return xyz.toString();
    }


    private static boolean isEntityName(String name) {
        // Boolean form of requireEntityName with the same rule.
        if(name == null || name.length() == 0) return false;
        String[] parts = name.split("\\.", -1);
        for(int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if(part.length() == 0 || !Character.isJavaIdentifierStart(part.charAt(0))) return false;
            for(int j = 1; j < part.length(); j++)
                if(!Character.isJavaIdentifierPart(part.charAt(j))) return false;
        }
        return true;
    }


    public String getUserPrompterTemp(String groupId, String userId) throws Exception {

        StringBuffer xyz = new StringBuffer();

        xyz.append("<span id=\"ow_userDiv\">"); 
        xyz.append("<select name=\"ow_user\"");
        xyz.append(">\r\n");
        xyz.append("<option value=\"\">--select value--");

        Session ses11 = WebappConfig.getAssaySessionFactory().openSession();
        try {
            java.util.List depList = null;        

            // An empty userId marks nothing; a non-numeric one throws NumberFormatException.
            Long objId = (userId != null && !userId.equals("")) ? new Long(userId) : null;

            if(groupId != null && !groupId.equals("")) {

                Long indepId = new Long(groupId);

                Query q = ses11.createQuery("from UserGroupMembership"+
                                            " myObj where myObj.belongsTo = :group");
                q.setLong("group",indepId.longValue());
                depList = q.list();
                java.util.Iterator iter = depList.iterator();
                while (iter.hasNext()) {
                    UserGroupMembership dep = (UserGroupMembership)iter.next();
                    AssayUser obj = dep.getTheUser();
                    // Long.equals against a null objId is false, so nothing is marked then.
                    if(obj.getId().equals(objId)) xyz.append("<option selected value=\"");
                    else                          xyz.append("<option value=\"");
                    xyz.append(obj.getId()).append("\">").append(Util.getHTMLString(obj.getLoginName()));
                }    
            } else {      
                depList = ses11.createQuery("from AssayUser").list();
                xyz.append(PromptUtil.getUserPrompterFromList(depList, objId));
            }
        } finally {
            ses11.close();
        }
        xyz.append("\r\n</select>"); 
        xyz.append("</span>");
        return xyz.toString();
    }



    public String getUserPrompter(String groupId, String userId, boolean disabled) throws Exception {

        StringBuffer xyz = new StringBuffer();

        xyz.append("<span id=\"ow_userDiv\">"); 
        xyz.append("<select name=\"ow_user\"");
        if(disabled) xyz.append(" disabled");
        xyz.append(">\r\n");
        xyz.append("<option value=\"\">--select value--");

        java.util.List depList = null;        

        Long objId = (userId != null && !userId.equals("")) ? new Long(userId) : null;

        if(groupId != null && !groupId.equals("")) {

            Long indepId = new Long(groupId);

            Query q = hibSess.createQuery("from UserGroupMembership"+
                                        " myObj where myObj.belongsTo = :group");
            q.setLong("group",indepId.longValue());

            depList = q.list();
            java.util.Iterator iter = depList.iterator();
            while (iter.hasNext()) {
                UserGroupMembership dep = (UserGroupMembership)iter.next();
                AssayUser obj = dep.getTheUser();
                if(obj.getId().equals(objId)) xyz.append("<option selected value=\"");
                else                          xyz.append("<option value=\"");
                xyz.append(obj.getId()).append("\">").append(Util.getHTMLString(obj.getLoginName()));
            }    
        } else {      
            depList = getAllObjects(AssayUser.class);
            xyz.append(PromptUtil.getUserPrompterFromList(depList, objId));
        }
        xyz.append("\r\n</select>"); 
        xyz.append("</span>");
        return xyz.toString();
    }



    public boolean addPersistentWithoutClose(AssayPersistent myObj, 
                                 String name, String comment) throws Exception {
        if(currentUser == null || myObj == null) return false;		
        myObj.setCreateInfo(currentUser);
        myObj.setVisibleName(name);
        myObj.setComment(comment);
        Transaction tx = null;
        try {
            // hibSess must be open; nothing here reopens it.
            tx = hibSess.beginTransaction();
            hibSess.save(myObj);
            tx.commit();
            return true;
        } catch (Exception e) {
            if(tx != null) tx.rollback();
            throw e;
        }
    }


    public boolean addPersistent(AssayPersistent myObj, 
                                 String name, String comment) throws Exception {
        if(currentUser == null || myObj == null) return false;		
        myObj.setCreateInfo(currentUser);
        myObj.setVisibleName(name);
        myObj.setComment(comment);
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            hibSess.save(myObj);
            tx.commit();
            return true;
        } catch (Exception e) {
            if(tx != null) tx.rollback();
            throw e;
        } finally {
            hibSess.close();
        }
    }

    private boolean updatePersistent(AssayPersistent myObj, 
                                 String name, String comment) throws Exception {
        if(currentUser == null || myObj == null) return false;		
        myObj.setModifInfo(currentUser);
        myObj.setVisibleName(name);
        myObj.setComment(comment);
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            hibSess.update(myObj);
            tx.commit();
            return true;
        } catch (Exception e) {
            if(tx != null) tx.rollback();
            throw e;
        } finally {
            hibSess.close();
        }
    }

    public boolean updatePersistent(AssayPersistent myObj) throws Exception {
        // Only the modifier stamp is added to what the caller set; closes hibSess.
        if(currentUser == null || myObj == null) return false;		
        myObj.setModifInfo(currentUser);
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            hibSess.update(myObj);
            tx.commit();
            return true;
        } catch (Exception e) {
            if(tx != null) tx.rollback();
            throw e;
        } finally {
            hibSess.close();
        }
    }


    public boolean updatePersistentSimple(AssayPersistent myObj) throws Exception {
        // No stamps and no close, for callers that go on using the session.
        if(currentUser == null || myObj == null) return false;		
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            hibSess.update(myObj);
            tx.commit();
            return true;
        } catch (Exception e) {
            if(tx != null) tx.rollback();
            throw e;
        }
    }

  public boolean deletePersistentSimple(AssayPersistent myObj) throws Exception {
    // Deletes in a transaction of its own without closing hibSess; false without user or object.
    if (currentUser != null && myObj != null) {
      Transaction tx = null;

      try {
        tx = hibSess.beginTransaction();
        hibSess.delete(myObj);
        tx.commit();

        return true;
      } catch (Exception e) {
        if (tx != null)
          tx.rollback(); // if rollback fails, the original exception will be masked.

        throw e;
      }

    // no close here
    }

    return false;
  }

  public Object getObjectByName(Class cl, String name)
                         throws Exception {
    Object obj = null;
    Query q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.visibleName = :name");
    q.setString("name", name);
    List list = q.list();

    if (list != null && list.size() > 0) {
      obj = list.get(0);
    }

    return obj;
  }

  public Object getObjectByNameForTechnology(Class cl, Technology techn, String name)
                         throws Exception {
    Object obj = null;
    Query q;

    if (techn == null) {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.visibleName = :name and myObj.technology is null");
    } else {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.visibleName = :name and myObj.technology = '" + techn.getId().toString() + "'");
    }
    q.setString("name", name);

    List list = q.list();

    if (list != null && list.size() > 0) {
      obj = list.get(0);
    }

    return obj;
  }

  public Object getObjectByNameForCurrentTechnology(Class cl, String name)
                         throws Exception {
    Object obj = null;

    Long technologyId = getCurrentTechnologyId();
    if (technologyId != null) {
      Query q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.visibleName = :name and myObj.technology = :techn");
      q.setString("name", name);
      q.setLong("techn", technologyId);

      List list = q.list();
      
      if (list != null && list.size() > 0) {
        obj = list.get(0);
      }
    }

    return obj;
  }

  public Object getParameterByAssayColumnName(Class cl, Technology techn, String name)
                         throws Exception {
    Object obj = null;
    Query q;

    if (techn == null) {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.assayColumnName = :name and myObj.technology is null");
    } else {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.assayColumnName = :name and myObj.technology = '" + techn.getId().toString() + "'");
    }
    q.setString("name", name);


    List list = q.list();

    if (list != null && list.size() > 0) {
      obj = list.get(0);
    }

    return obj;
  }

  public Object getParameterByStgrColumnName(Class cl, Technology techn, String name)
                         throws HibernateException {
    Object obj = null;
    Query q;

    if (techn == null) {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.stgrColumnName = :name and myObj.technology is null");
    } else {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.stgrColumnName = :name and myObj.technology = '" + techn.getId().toString() + "'");
    }
    q.setString("name", name);

    List list = q.list();

    if (list != null && list.size() > 0)
      obj = list.get(0);

    return obj;
  }

  public Object getParameterByViewColumnName(Class cl, Technology techn, String name)
                         throws HibernateException {
    Object obj = null;
    Query q;

    if (techn == null) {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.viewColumnName = :name and myObj.technology is null");
    } else {
      q = hibSess.createQuery("from " + cl.getName() + " myObj where myObj.viewColumnName = :name and myObj.technology = '" + techn.getId().toString() + "'");
    }
    q.setString("name", name);

    List list = q.list();

    if (list != null && list.size() > 0) {
      obj = list.get(0);
    }

    return obj;
  }

  public Object getObjectById(Class cl, String sysId)
                        throws HibernateException {
    Object obj = null;
    Long id = null;

    if (sysId == null || sysId.equals("") || sysId.equals("0") || sysId.equals("X"))
      return obj;

    id = new Long(sysId);
    // Session.load may return a proxy without reading the row, so a missing row shows up only when
    // the proxy is first used.
    obj = hibSess.load(cl, id);

    return obj;
  }

  public Object getObjectById(Class cl, Long sysId)
                        throws HibernateException {
    Object obj = null;

    if (sysId == null)
      return obj;

    obj = hibSess.load(cl, sysId);

    return obj;
  }

  public String getObjectNameById(Class cl, String sysId)
                        throws HibernateException {
    String myString = null;
    Long id = null;

    if (sysId == null || sysId.equals("0"))
      return myString;

    id = new Long(sysId);

    AssayPersistent obj = (AssayPersistent)hibSess.load(cl, id);
    if (obj != null)
      myString = obj.getVisibleName();

    return myString;
  }

  public String getObjectNameById(Class cl, Long sysId)
                        throws HibernateException {
    String myString = null;

    if (sysId == null || sysId.equals(0L))
      return myString;

    AssayPersistent obj = (AssayPersistent)hibSess.load(cl, sysId);
    if (obj != null)
      myString = obj.getVisibleName();

    return myString;
  }

  public boolean addPersistent(Class cl, HttpServletRequest request)
                        throws Exception {
    String   visname = request.getParameter("visname");

    if (visname == null || visname.trim().equals(""))
      return false;

    AssayPersistent tmpObj = (AssayPersistent) cl.newInstance();

    return addPersistent(tmpObj, visname, request.getParameter("comment"));
  }

  public int addTechnologyPersistent(Class cl, HttpServletRequest request,
                            Technology techn)
                        throws Exception {
    String visname = request.getParameter("visname");

    if (visname == null || visname.trim().equals("")) {
        return 10;
    }

    TechnologyPersistent tmpObj = (TechnologyPersistent) cl.newInstance();
    tmpObj.setTechnology(techn);

    if (addPersistent(tmpObj, visname, request.getParameter("comment"))) {
      return 0;
    }

    return 1;
  }

  public int updatePersistent(Class cl, HttpServletRequest request)
                        throws Exception {
    String    sysId = request.getParameter("sysId");
    String    visname = request.getParameter("visname");

    if (visname == null || visname.trim().equals("")) {
      return 10;
    }

    AssayPersistent tmpObj = (AssayPersistent)getObjectById(cl, sysId);
    if (updatePersistent(tmpObj, visname, request.getParameter("comment"))) {
      return 0;
    }

    return 1;
  }

  public boolean deletePersistent(Class cl, HttpServletRequest request)
                         throws Exception {
    String      sysId = request.getParameter("sysId");
    Object      myObj = getObjectById(cl, sysId);

    if (currentUser == null || myObj == null)
      return false;

    Transaction tx = null;

    try {
      tx = hibSess.beginTransaction();
      hibSess.delete(myObj);
      tx.commit();
          
      return true;
    } catch (Exception e) {
      if (tx != null) {
        tx.rollback (); // if rollback fails, the original exception will be masked.
      }
        
      throw e;
    } finally {
      hibSess.close();
    }
  }

  public int addDataType(HttpServletRequest request, Technology techn)
                        throws Exception {
    String visname = request.getParameter("visname");
    if (visname == null || visname.trim().equals("")) {
      return 10;
    }

    DataType tmpObj = DataType.class.newInstance();
    tmpObj.setTechnology(techn);
    String fileExt = request.getParameter("extension");
    tmpObj.setFileExtension(fileExt);

    if (addPersistent(tmpObj, visname, request.getParameter("comment"))) {
      return 0;
    }

    return 1;
  }

  public int updateDataType(HttpServletRequest request)
                        throws Exception {
    String sysId = request.getParameter("sysId");
    String visname = request.getParameter("visname");

    if (visname == null || visname.trim().equals("")) {
      return 10;
    }

    DataType tmpObj = (DataType)getObjectById(DataType.class, sysId);
    String fileExt = request.getParameter("extension");
    tmpObj.setFileExtension(fileExt);

    if (updatePersistent(tmpObj, visname, request.getParameter("comment"))) {
      return 0;
    }

    return 1;
  }

  public int addProtocolType(HttpServletRequest request, Technology techn)
                        throws Exception {
    String visname = request.getParameter("visname");
    if (visname == null || visname.trim().equals("")) {
      return 10;
    }

    ProtocolType tmpObj = ProtocolType.class.newInstance();
    tmpObj.setTechnology(techn);
    String fileExt = request.getParameter("extension");
    tmpObj.setFileExtension(fileExt);

    if (addPersistent(tmpObj, visname, request.getParameter("comment"))) {
      return 0;
    }

    return 1;
  }

  public int updateProtocolType(HttpServletRequest request)
                        throws Exception {
    String sysId = request.getParameter("sysId");
    String visname = request.getParameter("visname");

    if (visname == null || visname.trim().equals("")) {
      return 10;
    }

    ProtocolType tmpObj = (ProtocolType)getObjectById(ProtocolType.class, sysId);
    String fileExt = request.getParameter("extension");
    tmpObj.setFileExtension(fileExt);

    if (updatePersistent(tmpObj, visname, request.getParameter("comment"))) {
      return 0;
    }

    return 1;
  }

  public int getInstanceCount (Class cls) {
    // Row count of the entity; any error gives 0.
    Long cnts = null;

    try {
      Query q = hibSess.createQuery("select count(*) from " + cls.getName());
      Iterator iter = q.iterate();
      cnts = (Long)iter.next();

    } catch (Exception ex) {
    }    

    return cnts != null ? cnts.intValue() : 0;
  }

  public int usedByCount(Class cls, String fld, long objidval) {
    // Number of cls rows whose property fld equals objidval; errors give 0.
    Long cnts = null;

    try {
      Query q = hibSess.createQuery("select count(*) from " + cls.getName() + " obj where obj." + fld + "=:objid");
      q.setLong("objid", objidval);
      Iterator iter = q.iterate();
      cnts = (Long)iter.next();

    } catch (Exception ex) {
    }

    return cnts != null ? cnts.intValue() : 0;
  }

  public boolean notUsedBy (Class cls, String fld, AssayPersistent obj) {
    // True when no cls row refers to obj through fld; a failed query also gives true.
    Long    cnts = null;
    long    objid = obj.getId();

    try {
      Query q = hibSess.createQuery("select count(*) from " + cls.getName() + " obj where obj." + fld + "=:objid");
      q.setLong("objid", objid);
      Iterator iter = q.iterate();
      cnts = (Long)iter.next();

    } catch (Exception ex) {
    }    

    return cnts == null || cnts.intValue() == 0;
  }

  public boolean notProcessedByMe (Class cls, AssayUser obj) {
    // True when the user neither created nor modified any cls row; a failed query also gives true.
    Long    cnts = null;
    long    userid = obj.getId();

    try {
      Query q = hibSess.createQuery("select count(*) from " + cls.getName() + " obj where obj.creator=:creid or obj.modifier=:modid");

      q.setLong("creid", userid);
      q.setLong("modid", userid);
      Iterator iter = q.iterate();
      cnts = (Long)iter.next();

    } catch (Exception ex) {
    }
    
    return cnts == null || cnts.intValue() == 0;
  }

  public int getStudyViewMax() {
    // Next free number for a view identifier of the current user and technology: 1 plus the
    // largest number after the last '-' in their existing identifiers, e.g. endings 3 and 12 give
    // 13; no views or a query error give 1.
    int    max  = 0;
    long   userid = currentUser.getId();
    long   technid = currentTechnology.getId();

    try {
     Query q = hibSess.createQuery("select vwobj.identifString from StudyView as vwobj where vwobj.creator=:creid and vwobj.technology=:tecid");
     q.setLong("creid", userid);
     q.setLong("tecid", technid);
     max = getIdentifMaxFromList(q.list());

    } catch (Exception ex) {
    }
    
    return max+1;          
  }

  public int checkStudyViewMax(Long uId, Long tId, int m) {
    // Returns 1 when tId is the current technology's id and uId the current user's id, 0
    // otherwise; tId must not be null.
    int result = 0;
    
    if (tId.equals(getCurrentTechnologyId()) && uId.equals(getCurrentUserId()) && m <= m) {
      result = 1;
    }

    return result;
  }  

  public String makeStudyViewIdentif(int max) {
    // Joins the name prefix of level topNum, the user's and the technology's id prefixes and max
    // through StudyView.makeIdentifString.
    String usr = currentUser.getIdPrefix();
    String techn = currentTechnology.getIdPrefix(); 

    return StudyView.makeIdentifString(MetadataManager.getTopNamePrefix(getTopNum()), usr, techn, max);
  }

  public int getIdentifMaxFromList(List idList) {
    // Strings without '-' are skipped; each other string contributes the number after its last '-'
    // and the largest wins, 0 for an empty list. Example: "AB-XY-7" contributes 7.
    int max = 0;
    Iterator iter = idList.iterator();

    while (iter.hasNext()) {
      String idString = (String)iter.next();
      int  l = idString.lastIndexOf('-') + 1;
      if (l != 0) {
        int x = Util.getIntegerValue(idString.substring(l));
        if (x > max)
          max = x;
      }
    }

    return max;
  }

  public int getStudyGroupMax() {
    // Same rule for study groups the user created in the current technology.
    int    max  = 0;
    long   userid = currentUser.getId();
    long   technid = currentTechnology.getId();

    try {
     Query q = hibSess.createQuery("select grobj.identifString from StudyGroup as grobj where grobj.creator=:creid and grobj.technology=:tecid");
     q.setLong("creid", userid);
     q.setLong("tecid", technid);
     max = getIdentifMaxFromList(q.list());

    } catch (Exception ex) {
    }
    
    return max+1;          
  }

  public int checkStudyGroupMax(Long uId, Long tId, int m) {
    // Same check as checkStudyViewMax for study groups.
    int result = 0;
    
    if (tId.equals(getCurrentTechnologyId()) && uId.equals(getCurrentUserId()) && m <= m) {
      result = 1;
    }

    return result;
  }  

  public String makeStudyGroupIdentif(int max) {
    // Study group identifiers get no level prefix, only the user and technology prefixes and the
    // number.
    String usr = currentUser.getIdPrefix();
    String techn = currentTechnology.getIdPrefix(); 

    return StudyGroup.makeIdentifString(usr, techn, max);
  }

  public int getAssayMax(Long groupId) {
    // Without a group the first number, 1, is returned; otherwise the search runs over the group's
    // assays.
    if (groupId == null)
      return 1;

    int    max  = 0;
    long   grpid = groupId.longValue();

    try {
      Query q = hibSess.createQuery("select assay.identifString from Assay as assay where assay.studyGroup=:groupid");
      q.setLong("groupid", grpid);
      max = getIdentifMaxFromList(q.list());

    } catch (Exception ex) {
    }
    
    return max+1;          
  }

  private AssayUser addUser(String visName, String userName, String pasWord) throws Exception {
    // Creates a self-registered user with admin rights 2000 during logIn.
    AssayUser tmpUser = new AssayUser();
    tmpUser.setCreateDate(new Date());
    tmpUser.setModifDate(new Date());
    tmpUser.setLoginName(userName);
    tmpUser.setAdminRights(new Integer(2000));
    tmpUser.setIdPrefix("XYZ");
    tmpUser.setPassword(Util.criptString(pasWord));
    tmpUser.setFtpDirectory("XYZ");
    tmpUser.setVisibleName(visName);
    tmpUser.setComment("");

    Transaction tx = null;

    try { // first create user without default group and info
      // The first save gives the user an id before anything refers to it.
      tx = hibSess.beginTransaction();
      hibSess.save(tmpUser);
      tx.commit();
    } catch (Exception e) {
      if (tx != null)
        tx.rollback();

      throw e;
    }

    // now set the default group for the user
    this.currentUser = tmpUser;
 
    UserGroup defaultGroupO = getDefaultUserGroup();
    tmpUser.setDefaultUserGroup(defaultGroupO);
    tmpUser.setCreateInfo(this.currentUser);

    tx = null;
    try { // update user with default group and info
      tx = hibSess.beginTransaction();
      hibSess.update(tmpUser);
      tx.commit();
    } catch (Exception e) {
      if (tx != null)
        tx.rollback();

      throw e;
    }

    UserGroupMembership tmpMemb = new UserGroupMembership();
    tmpMemb.setTheUser(tmpUser);
    tmpMemb.setBelongsTo(defaultGroupO);
    // The WithoutClose form keeps hibSess open for the remaining steps of logIn.
    addPersistentWithoutClose(tmpMemb, "", "");
      
    return tmpUser;
  }    

  public int addUser(HttpServletRequest request)
                        throws Exception {
    // Returns 1 without login, 10 when a name, prefix, password or login name is empty or the
    // default group is missing, 3 when the login name is taken, else 0.
    if (currentUser == null) return 1;

    String visname = request.getParameter("visname");    

    if (visname.equals("")) return 10;

    String prefix = request.getParameter("idPrefix").trim();

    if (prefix.equals("")) return 10;

    String psswd = request.getParameter("password").trim();

    if (psswd.equals("")) return 10;

    String loginName = request.getParameter("loginName");

    if (loginName.equals("")) return 10;

    // Passing 0 as sysId means any user already holding the login name makes the check fail.
    if (! checkUserLoginName(loginName, 0L)) return 3;

    AssayUser tmpUser = new AssayUser();
    tmpUser.setLoginName(loginName);
    tmpUser.setAdminRights(Util.getInteger(request.getParameter("adminrights")));
    tmpUser.setIdPrefix(prefix);
    tmpUser.setPassword(Util.criptString(psswd));

    tmpUser.setStartWithWelcome(Util.getInteger(request.getParameter("startWithWelcome")));
    tmpUser.setFtpIsAllowed(Util.getInteger(request.getParameter("ftpAllow")));
    tmpUser.setFtpDirectory(request.getParameter("ftpDir"));

    String  defaultGroup = request.getParameter("defaultgroup");
    // An empty or "0" group id gives null, which returns 10.
    UserGroup defaultGroupO = (UserGroup)getObjectById(UserGroup.class, defaultGroup);

    if (defaultGroupO == null) {
      return 10;
    }

    tmpUser.setDefaultUserGroup(defaultGroupO);

    String    projectPartner = request.getParameter("projectpartner");
    AssayProjectPartner partner = (AssayProjectPartner)getObjectById(AssayProjectPartner.class, projectPartner);
    tmpUser.setProjectPartner(partner);
      
    // The user is saved with hibSess left open; the membership save that follows closes it.
    addPersistentWithoutClose(tmpUser, visname, request.getParameter("comment"));

    UserGroupMembership tmpMemb = new UserGroupMembership();
    tmpMemb.setTheUser(tmpUser);
    tmpMemb.setBelongsTo(defaultGroupO);
    addPersistent(tmpMemb, "", "");
      
    return 0;
  }      

  public int updateUser(HttpServletRequest request)
                        throws Exception {
    // Returns 1 without login, 10 for missing required values or an empty new password, 3 for a
    // login name used by another user, otherwise 0.
    if (currentUser == null) return 1;

    String sysId = request.getParameter("sysId");

    String visname = request.getParameter("visname");
    if (visname.equals("")) return 10;

    String prefix = request.getParameter("idPrefix").trim();

    if (prefix.equals("")) return 10;

    String loginName = request.getParameter("loginName");

    if (loginName.equals("")) return 10;

    if (! checkUserLoginName(loginName, Util.getLongValue(sysId))) return 3;

    AssayUser tmpUser = (AssayUser)getObjectById(AssayUser.class, sysId);
    String    oldPrefix;

    if (tmpUser != null) {
      tmpUser.setLoginName(loginName);
      tmpUser.setAdminRights(Util.getInteger(request.getParameter("adminrights")));

      oldPrefix = tmpUser.getIdPrefix();
      // A changed prefix is remembered so identifiers can be rewritten after the update.
      boolean  flag = ! prefix.equals(oldPrefix);

      if (flag)
        tmpUser.setIdPrefix(prefix);

      String psswd = request.getParameter("password");
      // A null password keeps the stored one; a submitted but blank one returns 10 before anything
      // is saved.
      if (psswd != null) {
        psswd = psswd.trim();
        if (psswd.equals("")) {
          return 10;
        }

        tmpUser.setPassword(Util.criptString(psswd));
      }

      tmpUser.setStartWithWelcome(Util.getInteger(request.getParameter("startWithWelcome")));
      tmpUser.setFtpIsAllowed(Util.getInteger(request.getParameter("ftpAllow")));
      tmpUser.setFtpDirectory(request.getParameter("ftpDir"));

      String  defaultGroup = request.getParameter("defaultgroup");
      UserGroup defaultGroupO = (UserGroup)getObjectById(UserGroup.class, defaultGroup);

      if (defaultGroupO == null) {
        return 10;
      }

      tmpUser.setDefaultUserGroup(defaultGroupO);

      String    projectPartner = request.getParameter("projectpartner");
      AssayProjectPartner partner = (AssayProjectPartner)getObjectById(AssayProjectPartner.class, projectPartner);
      tmpUser.setProjectPartner(partner);
      
      boolean result = updatePersistent(tmpUser, visname, request.getParameter("comment"));

      if (result && flag) {
        // updatePersistent has closed hibSess; updateUserIdentifiers opens its own.
        result = updateUserIdentifiers(tmpUser, oldPrefix, prefix);
      }
    }        
      
    return 0;
  }        

  public boolean addUserRights(HttpServletRequest request)
                        throws Exception {
    // grantby and grantto are user ids; an empty or "0" grantto leaves grantedTo null, which logIn
    // and createGrantedRights treat as a grant to every user.
    boolean result = false;

    if (currentUser == null) return false;

    String grantBy = request.getParameter("grantby");
    String grantTo = request.getParameter("grantto");
    String rights  = request.getParameter("rights");

    AssayUserRights tmpRights = new AssayUserRights();
    tmpRights.setAccessRights(Util.getInteger(rights));
    tmpRights.setDefineViewRights(Util.getInteger(request.getParameter("defineView")));
    tmpRights.setGrantedBy((AssayUser)getObjectById(AssayUser.class, grantBy));
    tmpRights.setGrantedTo((AssayUser)getObjectById(AssayUser.class, grantTo));
    result = addPersistent(tmpRights, "", request.getParameter("comment"));
      
    return result;
  }        

  public boolean updateUserRights(HttpServletRequest request)
                        throws Exception {
    // Same fields as addUserRights applied to an existing row; false without login or row.
    boolean result = false;

    if (currentUser == null) return false;

    String sysId = request.getParameter("sysId");
    String grantBy = request.getParameter("grantby");
    String grantTo = request.getParameter("grantto");
    String rights = request.getParameter("rights");

    AssayUserRights tmpRights = (AssayUserRights)getObjectById(AssayUserRights.class, sysId);
    if (tmpRights != null) {
      tmpRights.setAccessRights(Util.getInteger(rights));
      tmpRights.setDefineViewRights(Util.getInteger(request.getParameter("defineView")));
      tmpRights.setGrantedBy((AssayUser)getObjectById(AssayUser.class, grantBy));
      tmpRights.setGrantedTo((AssayUser)getObjectById(AssayUser.class, grantTo));
      result = updatePersistent(tmpRights, "", request.getParameter("comment"));
    }
      
    return result;
  }        

  public boolean addUserGroupRights(HttpServletRequest request)
                        throws Exception {
    // Group grant; a null grantee applies to every group in createGrantedRights and to every user
    // in logIn.
    boolean result = false;

    if (currentUser == null) return false;

    String grantBy = request.getParameter("grantby");
    String grantTo = request.getParameter("grantto");
    String rights = request.getParameter("rights");

    UserGroupRights tmpRights = new UserGroupRights();
    tmpRights.setAccessRights(Util.getInteger(rights));
    tmpRights.setDefineViewRights(Util.getInteger(request.getParameter("defineView")));
    tmpRights.setGrantedBy((UserGroup)getObjectById(UserGroup.class, grantBy));
    tmpRights.setGrantedTo((UserGroup)getObjectById(UserGroup.class, grantTo));
    result = addPersistent(tmpRights, "", request.getParameter("comment"));
      
    return result;
  }        

  /**
   * Request handlers that maintain user groups, group memberships, users,
   * technology access and technologies.
   */
  /* CONTROLLERS */

  // UserGroupRights - controller
  public boolean updateUserGroupRights(HttpServletRequest request) throws Exception {
    // Same fields as addUserGroupRights applied to an existing row; false without login or row.
    boolean result=false;
    if(currentUser==null)
      return false;
    String sysId=request.getParameter("sysId");
    String grantBy=request.getParameter("grantby");
    String grantTo=request.getParameter("grantto");
    String rights=request.getParameter("rights");
	  UserGroupRights tmpRights=(UserGroupRights)getObjectById(UserGroupRights.class,sysId);
    if(tmpRights!=null) {
      tmpRights.setAccessRights(Util.getInteger(rights));
      tmpRights.setDefineViewRights(Util.getInteger(request.getParameter("defineView")));
      tmpRights.setGrantedBy((UserGroup)getObjectById(UserGroup.class,grantBy));
      tmpRights.setGrantedTo((UserGroup)getObjectById(UserGroup.class,grantTo));
      result=updatePersistent(tmpRights,"",request.getParameter("comment"));
    }
    return result;
	}

  // UserGroup - controllers
  private boolean resetDefaultUserGroup() throws Exception {
    // Clears the default flag on every group that has it, inside a transaction begun here.
    boolean result=false;
    Transaction tx = null;
    try {
  	  tx=hibSess.beginTransaction();
      List gr=hibSess.createQuery("from UserGroup").list();
      for(Iterator groupIterator=gr.iterator();groupIterator.hasNext();) {
        UserGroup ugr=(UserGroup)groupIterator.next();
        if(ugr.isDefault()) {
          ugr.setDefaultX(new Integer(0));
          hibSess.update(ugr);
        }
      }
    } catch (Exception e) {
      if (tx!=null)  tx.rollback();
      throw e;
    }
    return result;
  }
  private UserGroup getDefaultUserGroup() throws Exception {
    // First group flagged default; when none exists, one named "default group" is created and
    // saved with hibSess kept open. Creation needs a currentUser for the stamp.
    UserGroup tmpUGroup=null;
    List gr=hibSess.createQuery("from UserGroup").list();
    for(Iterator groupIterator=gr.iterator();groupIterator.hasNext();) {
      UserGroup ugr=(UserGroup)groupIterator.next();
      if(ugr.isDefault()) {
        tmpUGroup=ugr;
        break;
      }
    }
    if(tmpUGroup==null) {
      tmpUGroup=new UserGroup();
      tmpUGroup.setDefaultX(new Integer(1));
      addPersistentWithoutClose(tmpUGroup, "default group", "");
    }
    return tmpUGroup;
  }

	public boolean addUserGroup(HttpServletRequest request) throws Exception {
		// A positive default value first clears the flag of the existing default groups.
		boolean result=false;
    if(currentUser==null)
      return false;
    String visname=request.getParameter("visname");
    Integer dx= Util.getInteger(request.getParameter("default"));
    if(dx.byteValue()>0)
      this.resetDefaultUserGroup();
    UserGroup tmpUGroup=new UserGroup();
    tmpUGroup.setDefaultX(dx);
    result=addPersistent(tmpUGroup, visname, request.getParameter("comment"));
    return result;
	}

  public boolean updateUserGroup(HttpServletRequest request) throws Exception {
    // A missing default field leaves the flag unchanged.
    boolean result=false;
    if(currentUser==null)
      return false;
    String visname=request.getParameter("visname");
    String defstr=request.getParameter("default");
    String sysId=request.getParameter("sysId");
    UserGroup tmpUGroup=(UserGroup)getObjectById(UserGroup.class,sysId);
    if(tmpUGroup!=null) {
      if(defstr!=null) {
        Integer dx=Util.getInteger(defstr);
        if(dx.byteValue()>0)
          this.resetDefaultUserGroup();
        tmpUGroup.setDefaultX(dx);
      }
      result=updatePersistent(tmpUGroup, visname, request.getParameter("comment"));
    }
    return result;
  }

  public boolean deleteUserGroup(HttpServletRequest request) throws Exception {
    // Deletes the rights the group gave or received, then the group, in one transaction, and
    // closes hibSess; false without user or group.
    String sysId=request.getParameter("sysId");
    UserGroup myObj=(UserGroup)getObjectById(UserGroup.class, sysId);
    if(currentUser!=null && myObj!=null) {
      Transaction tx = null;
   	  try {
   	  	tx=hibSess.beginTransaction();

        Query q1=hibSess.createQuery("from UserGroupRights myRights "+
        "where myRights.grantedBy = :grBy or myRights.grantedTo = :grTo");
        q1.setLong("grBy",myObj.getId().longValue());
        q1.setLong("grTo",myObj.getId().longValue());
	      List rList=q1.list();
        for(Iterator rIterator=rList.iterator();rIterator.hasNext();) {
          UserGroupRights myRights=(UserGroupRights)rIterator.next();
          hibSess.delete(myRights);
        }

        hibSess.delete(myObj);
   	  	tx.commit();
			return true;
   	  }
   	  catch (Exception e) {
   	    if (tx!=null)  tx.rollback();
        throw e;
   	  }
			finally{
	  	  hibSess.close();
			}
    }
    return false;
	}

  // UserGroupMembership - controllers
  public int addUserGroupMembership(HttpServletRequest request) throws Exception {
    // Returns 3 when the user is already in the group, 0 when saved, 1 otherwise; 0 as sysId means
    // no existing row counts as this one.
    String theUser=request.getParameter("theuser");
    String belongsTo=request.getParameter("belongsto");
    AssayUser user=(AssayUser)getObjectById(AssayUser.class,theUser);
    UserGroup group=(UserGroup)getObjectById(UserGroup.class,belongsTo);
		if(!checkUserGroupMembership(user,group,0))
			return 3;
    UserGroupMembership tmpMemb=new UserGroupMembership();
    tmpMemb.setTheUser(user);
    tmpMemb.setBelongsTo(group);
		if(addPersistent(tmpMemb, "", request.getParameter("comment")))
			return 0;
		else
			return 1;
	}

  public int updateUserGroupMembership(HttpServletRequest request) throws Exception {
    // The row's own id is passed so that keeping the same pair is not taken as a duplicate.
    String sysId=request.getParameter("sysId");
    String theUser=request.getParameter("theuser");
    String belongsTo=request.getParameter("belongsto");
    UserGroupMembership tmpMemb=(UserGroupMembership)getObjectById(UserGroupMembership.class,sysId);
    if(tmpMemb!=null) {
      AssayUser user=(AssayUser)getObjectById(AssayUser.class,theUser);
      UserGroup group=(UserGroup)getObjectById(UserGroup.class,belongsTo);
			if(!checkUserGroupMembership(user,group,tmpMemb.getId().longValue()))
				return 3;
      tmpMemb.setTheUser(user);
      tmpMemb.setBelongsTo(group);
      if(updatePersistent(tmpMemb, "", request.getParameter("comment")))
				return 0;
    }
    return 1;
	}

	private boolean checkUserGroupMembership(AssayUser user, UserGroup group, long sysId) {
		// True when the user has no membership in the group or the existing one is row sysId;
		// false for a different row or any error, such as a null user or group.
		try{
			Query q1=hibSess.createQuery(
				"from UserGroupMembership myMemb where myMemb.theUser = :grBy and "+
				"myMemb.belongsTo = :grTo");
			q1.setLong("grBy",user.getId().longValue());
			q1.setLong("grTo",group.getId().longValue());
			List rList=q1.list();		
			if(rList.size()<=0)
				return true;
			AssayPersistent memb=(AssayPersistent)rList.get(0);
			if(memb.getId().longValue()==sysId)
				return true;
			else
				return false;
		}
		catch (Exception e) {
			return false;
		}
	}

	private boolean checkUserLoginName(String lname, long sysId) {
		// True when no user has the login name or the one found is row sysId; false otherwise or
		// on error.
		try{
			Query q1=hibSess.createQuery(
				"from AssayUser user where user.loginName = :uln");
			q1.setString("uln",lname);
			List rList=q1.list();		
			if(rList.size()<=0)
				return true;
			AssayPersistent memb=(AssayPersistent)rList.get(0);
			if(memb.getId().longValue()==sysId)
				return true;
			else
				return false;
		}
		catch (Exception e) {
			return false;
		}
	}

  // AssayUser - controllers
  public int checkUserPassword(
  	String psswd0,
  	String psswd1,
  	String psswd2
  ) throws Exception {
    // Codes: 1 without login or for a wrong current password, 2 for a new password shorter than 3
    // characters, 3 when the repetition differs, 0 when accepted; nothing is stored here.
    if(currentUser==null)
      return 1;
		if(!currentUser.getPassword().equals(Util.criptString(psswd0)))
			return 1;
		if(psswd1.length()<3)
			return 2;
		if(!psswd1.equals(psswd2))
			return 3;
		return 0;
	}

  public boolean updateUserDefaultGroup(HttpServletRequest request) throws Exception {
    if(currentUser==null)
      return false;
    // The user is reloaded by id in the current session before being changed.
    currentUser=(AssayUser)getObjectById(AssayUser.class,getCurrentUserId());
    currentUser.importSettings(WebappConfig.getViewLimit(),false);
    UserGroup dGroup=currentUser.getDefaultUserGroup();
    long did=dGroup!=null?dGroup.getId().longValue():0;
    String defaultGroup=request.getParameter("defaultgroup");
    UserGroup uGroup=(UserGroup)getObjectById(UserGroup.class,defaultGroup);
    if(uGroup!=null) {
      long uid=uGroup.getId().longValue();
      // Writes only when a different group was chosen; hibSess is closed only on that path.
      if(uid!=did) {
        currentUser.setDefaultUserGroup(uGroup);
        currentUser.setModifDate(new Date());
        Transaction tx=null;
        try {
          tx=hibSess.beginTransaction();
          hibSess.update(currentUser);
          tx.commit();
        }
        catch (Exception ex) {
          if (tx!=null) tx.rollback();
          throw ex;
        }
        finally{
          hibSess.close();
        }
      }
    }
    return true;
  }

  public boolean updateUser(String psswd, HttpServletRequest request) throws Exception {
    // Saves the user's own settings: view limit, full-id display, welcome start, default group
    // and, when psswd is not null, the new password. A missing defaultgroup sets the default group
    // to null. Closes hibSess.
    if(currentUser==null)
      return false;

		currentUser=(AssayUser)getObjectById(AssayUser.class,getCurrentUserId());
		currentUser.importSettings(WebappConfig.getViewLimit(),false);

		String usviewlim = request.getParameter("viewlim");
		currentUser.setViewLimit(Util.getIntegerValue(usviewlim));
		String usshowfid = request.getParameter("showfid");
		currentUser.setShowFullId(usshowfid!=null&&usshowfid.equals("true"));
		// Settings are written back into the user before it is saved.
		currentUser.exportSettings();
		currentUser.setStartWithWelcome(Util.getInteger(request.getParameter("startWithWelcome")));

    String defaultGroup=request.getParameter("defaultgroup");
    UserGroup uGroup=(UserGroup)getObjectById(UserGroup.class,defaultGroup);
    currentUser.setDefaultUserGroup(uGroup);

    if(psswd!=null)
      currentUser.setPassword(Util.criptString(psswd));

    currentUser.setModifDate(new Date());
 	  Transaction tx = null;
 	  try {
 	  	tx=hibSess.beginTransaction();
 	  	hibSess.update(currentUser);
 	  	tx.commit();
 	  }
 	  catch (Exception e) {
 	    if (tx!=null)  tx.rollback();
 	    throw e;
 	  }
 	  finally {
 	  	hibSess.close();
 	  }
    return true;
  }

  public boolean updateUserSettingsFTP(RequestParserAjax request) throws Exception {
    // Only non-null values that differ from the stored ones count; nothing is written unless one
    // changed, and hibSess stays open.
    if(currentUser==null)
      return false;

    boolean modif=false;

    String value = request.getParameter("ftpusername");
    if(value!=null&&!value.equals(currentUser.getFtpUserName())) {
      currentUser.setFtpUserName(value);
      modif=true;
    }
    value = request.getParameter("ftppassword");
    if(value!=null&&!value.equals(currentUser.getFtpPassWord())) {
      currentUser.setFtpPassWord(value);
      modif=true;
    }
    value = request.getParameter("ftpserver");
    if(value!=null&&!value.equals(currentUser.getFtpServer())) {
      currentUser.setFtpServer(value);
      modif=true;
    }
    value = request.getParameter("ftpdirectory");
    if(value!=null&&!value.equals(currentUser.getFtpRemoteDirectory())) {
      currentUser.setFtpRemoteDirectory(value);
      modif=true;
    }

    if(modif) {
      // The FTP settings are exported into the user before the update.
      currentUser.exportSettingsFileExport();
      currentUser.setModifDate(new Date());
   	  Transaction tx = null;
   	  try {
   	  	tx=hibSess.beginTransaction();
   	  	hibSess.update(currentUser);
   	  	tx.commit();
   	  }
   	  catch (Exception e) {
   	    if (tx!=null)  tx.rollback();
   	    throw e;
   	  }
    }
    return true;
  }

  public boolean updateUserIdentifiers(
    AssayUser user,
    String oldA,
    String newA
  ) throws Exception {
    Query q=null;
    int oldL=oldA.length();
  	Transaction tx = null;
  	try {
      // Opens a new hibSess for the work; it is closed at the end.
      hibSess=WebappConfig.getAssaySessionFactory().openSession();
      tx=hibSess.beginTransaction();

      q=hibSess.createQuery(
        "select myStgr from StudyGroup as myStgr where myStgr.creator = '"+
        user.getId().toString()+"'");
      List groups=q.list();
      for(Iterator groupIterator=groups.iterator();groupIterator.hasNext();) {
      	StudyGroup stgr=(StudyGroup)groupIterator.next();
        String genId=stgr.getIdentifString();
        int k=genId.indexOf('-');
        if(k==oldL&&genId.substring(0,oldL).equals(oldA)) {
          genId=newA+genId.substring(k);
          stgr.setIdentifString(genId);
          hibSess.update(stgr);
        }
      }
      groups=null;

      q=hibSess.createQuery(
        "select myAssay from Assay as myAssay where myAssay.creator = '"+
        user.getId().toString()+"'");
      List assays=q.list();
      for(Iterator assayIterator=assays.iterator();assayIterator.hasNext();) {
      	Assay assay=(Assay)assayIterator.next();
        String genId=assay.getIdentifString();
        int k=genId.indexOf('-');
        if(k==oldL&&genId.substring(0,oldL).equals(oldA)) {
          genId=newA+genId.substring(k);
          assay.setIdentifString(genId);
          hibSess.update(assay);
        }
      }
      assays=null;
  	  // All changes commit together, so a failure leaves every identifier as it was.
  	  tx.commit();
    } catch (Exception e) {
   	  if (tx!=null)  tx.rollback();
	    throw e;
  	}
    finally {
  	  hibSess.close();
    }
    return true;
	}

  public boolean deleteUser(HttpServletRequest request) throws Exception{
    // Removes the rights the user gave or received and the user's memberships before the user, all
    // in one transaction, then closes hibSess.
    String sysId=request.getParameter("sysId");
    AssayUser myObj=(AssayUser)getObjectById(AssayUser.class, sysId);
    if(currentUser!=null && myObj!=null) {
      Transaction tx = null;
   	  try {
   	  	tx=hibSess.beginTransaction();

        Query q1=hibSess.createQuery("from AssayUserRights myRights "+
        "where myRights.grantedBy = :usrBy or myRights.grantedTo = :usrTo");
        q1.setLong("usrBy",myObj.getId().longValue());
        q1.setLong("usrTo",myObj.getId().longValue());
	      List rList=q1.list();
        for(Iterator rIterator=rList.iterator();rIterator.hasNext();) {
          AssayUserRights myRights=(AssayUserRights)rIterator.next();
          hibSess.delete(myRights);
        }
        Query q2=hibSess.createQuery("from UserGroupMembership myMemb "+
        "where myMemb.theUser = :usr");
        q2.setLong("usr",myObj.getId().longValue());
	      List mList = q2.list();
        for(Iterator mIterator=mList.iterator();mIterator.hasNext();) {
          UserGroupMembership myMemb=(UserGroupMembership)mIterator.next();
          hibSess.delete(myMemb);
        }

        hibSess.delete(myObj);
   	  	tx.commit();
   	    return true;
   	  }
   	  catch (Exception e) {
   	    if (tx!=null)  tx.rollback();
   	    throw e;
   	  }
			finally{
	  	  hibSess.close();
			}
    }
    return false;
  }

  // TechnologyAccess - controllers
  public boolean addTechnologyAccess(HttpServletRequest request) throws Exception{
    // The request values are stored through Util.getInteger; an empty or "0" technology id stores
    // a null technology, which logIn counts as access to every technology.
    String technolId=request.getParameter("technology");
    String userId=request.getParameter("user");
    String createSG=request.getParameter("createSG");
    String createView=request.getParameter("createView");
    String vocabAcc=request.getParameter("vocabAccess");
    String configAcc=request.getParameter("configAccess");
    String dataExport=request.getParameter("dataExport");
    String fileExport=request.getParameter("fileExport");
    String dataTransfer=request.getParameter("dataTransfer");
 	  TechnologyAccess tmpObj=TechnologyAccess.class.newInstance();
 	  if(tmpObj!=null) {
      Technology techn=(Technology)getObjectById(Technology.class,technolId);
      tmpObj.setTechnology(techn);
      AssayUser user=(AssayUser)getObjectById(AssayUser.class,userId);
  	  tmpObj.setUser(user);
      tmpObj.setCanCreateSGX(Util.getInteger(createSG));
      tmpObj.setCanCreateViewX(Util.getInteger(createView));
      tmpObj.setVocabularyAccess(Util.getInteger(vocabAcc));
      tmpObj.setConfigurationAccess(Util.getInteger(configAcc));
      tmpObj.setDataExportRights(Util.getInteger(dataExport));
      tmpObj.setDataFileExportRightsX(Util.getInteger(fileExport));
      tmpObj.setDataTransferRightsX(Util.getInteger(dataTransfer));
      return addPersistent(tmpObj, "", request.getParameter("comment"));
    }
		return false;
  }

  public boolean updateTechnologyAccess(HttpServletRequest request) throws Exception{
    String sysId=request.getParameter("sysId");
    String technolId=request.getParameter("technology");
    String userId=request.getParameter("user");
    String createSG=request.getParameter("createSG");
    String createView=request.getParameter("createView");
    String vocabAcc=request.getParameter("vocabAccess");
    String configAcc=request.getParameter("configAccess");
    String dataExport=request.getParameter("dataExport");
    String fileExport=request.getParameter("fileExport");
    String dataTransfer=request.getParameter("dataTransfer");
 	  TechnologyAccess tmpObj=(TechnologyAccess)getObjectById(TechnologyAccess.class,sysId);
 	  if(tmpObj!=null) {
      Technology techn=(Technology)getObjectById(Technology.class,technolId);
      tmpObj.setTechnology(techn);
      AssayUser user=(AssayUser)getObjectById(AssayUser.class,userId);
  	  tmpObj.setUser(user);
      tmpObj.setCanCreateSGX(Util.getInteger(createSG));
      tmpObj.setCanCreateViewX(Util.getInteger(createView));
      tmpObj.setVocabularyAccess(Util.getInteger(vocabAcc));
      tmpObj.setConfigurationAccess(Util.getInteger(configAcc));
      tmpObj.setDataExportRights(Util.getInteger(dataExport));
      tmpObj.setDataFileExportRightsX(Util.getInteger(fileExport));
      tmpObj.setDataTransferRightsX(Util.getInteger(dataTransfer));
      return updatePersistent(tmpObj, "", request.getParameter("comment"));
    }
		return false;
  }

  // Technology - controllers
  public boolean isStudyIdGener() {
    // False without a current technology.
    return currentTechnology!=null&&currentTechnology.useIdGeneration();
	}

  public int addTechnology(HttpServletRequest request) throws Exception{
    // Returns 10 for a blank name or prefix, 0 when the technology and its parameter copies are
    // saved, 1 when the technology was not saved.
    String visname=request.getParameter("visname").trim();
		if(visname.equals(""))
			return 10;
    String prefix=request.getParameter("idPrefix").trim();
		if(prefix.equals(""))
			return 10;
 	  Technology tmpObj=Technology.class.newInstance();
		String transfertype=request.getParameter("transfertype");
    TransferType transfer=(TransferType)getObjectById(TransferType.class,transfertype);
	  tmpObj.setTransferType(transfer);

		tmpObj.setIdPrefix(prefix);
		tmpObj.setFtpDirectory(request.getParameter("ftpDir"));

		tmpObj.setPublicX(Util.getInteger(request.getParameter("public")));
		tmpObj.setUseIdGenerationX(Util.getInteger(request.getParameter("useIdGener")));
		tmpObj.setShowViewLevelsX(Util.getInteger(request.getParameter("showViewB")));

    boolean result=addPersistent(tmpObj,visname, request.getParameter("comment"));

		if(result) {
      // addPersistent closed hibSess, so a new one is opened for copying the common parameters
      // without technology into the new technology.
      hibSess=WebappConfig.getAssaySessionFactory().openSession();
	    Transaction tx = null;
		  try {
		  	tx=hibSess.beginTransaction();

        // copy the common parameters without technology to the new technology
        List cpList=getAllObjectsForTechnology(CommonParameter.class,null);
        for(Iterator cpIterator=cpList.iterator();cpIterator.hasNext();) {
        	CommonParameter source=(CommonParameter)cpIterator.next();
        	CommonParameter target=CommonParameter.class.newInstance();
          // Each copy gets the new technology and the current user as creator before it is saved.
          source.CopyTo(target);
		  	  target.setTechnology(tmpObj);
		  	  target.setCreateInfo(currentUser);
		  	  hibSess.save(target);
        }

		  	tx.commit();
        return 0;
		  }
		  catch (Exception e) {
		    if (tx!=null)  tx.rollback();
		    throw e;
		  }
			finally{
		  	hibSess.close();
		  }
		}
    return 1;
	}

  public int updateTechnology(HttpServletRequest request) throws Exception {
    // Returns 10 for a blank name or prefix, 0 when updated, 1 otherwise; a changed prefix also
    // rewrites the identifiers of the technology's records.
    String sysId=request.getParameter("sysId");
		String visname=request.getParameter("visname").trim();
		if(visname.equals(""))
			return 10;
    String prefix=request.getParameter("idPrefix").trim();
		if(prefix.equals(""))
			return 10;

    Technology tmpObj=(Technology)getObjectById(Technology.class,sysId);
    if(tmpObj!=null) {
			String transfertype=request.getParameter("transfertype");
	    TransferType transfer=(TransferType)getObjectById(TransferType.class,transfertype);
		  tmpObj.setTransferType(transfer);

			String oldPrefix=tmpObj.getIdPrefix();
			boolean flag=!prefix.equals(oldPrefix);
			if(flag)
				tmpObj.setIdPrefix(prefix);

			tmpObj.setFtpDirectory(request.getParameter("ftpDir"));

			tmpObj.setPublicX(Util.getInteger(request.getParameter("public")));
			tmpObj.setUseIdGenerationX(Util.getInteger(request.getParameter("useIdGener")));
			tmpObj.setShowViewLevelsX(Util.getInteger(request.getParameter("showViewB")));

      boolean result=updatePersistent(tmpObj,visname, request.getParameter("comment"));

			// updatePersistent has closed hibSess; updateTechnologyIdentifiers opens its own.
			if(flag&&result)
				result=updateTechnologyIdentifiers(tmpObj,oldPrefix,prefix);
			return result ? 0 : 1;
		}
    return 1;
	}

    public int addTransferType(HttpServletRequest request)throws Exception{
        // Requires name, abbreviation and a from level other than "0"; returns 10 otherwise, 0
        // when saved and 1 when not.
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))return 10;
        String abbrev = request.getParameter("abbr").trim();
        if (abbrev.equals(""))return 10;
        // parse the fromlevel to an int
        String fromlev = request.getParameter("fromLevel");
        if (fromlev.equals("0"))return 10;
        TransferType tmpObj = TransferType.class.newInstance();
        tmpObj.setAbbr(abbrev);
            tmpObj.setTransferFromLevel(Util.getInteger(fromlev));
            tmpObj.setDataDirectory(request.getParameter("dataDir"));
            if(addPersistent( tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateTransferType(HttpServletRequest request)throws Exception{
        // Same checks as addTransferType applied to an existing row.
        String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname").trim();
            if (visname.equals(""))return 10;
        String abbrev = request.getParameter("abbr").trim();
            if (abbrev.equals(""))return 10;
        // parse the fromlevel to an int
        String fromlev = request.getParameter("fromLevel");
            if (fromlev.equals("0"))return 10;
            TransferType tmpObj =(TransferType) getObjectById(TransferType.class, sysId);
            if(tmpObj!= null){
            tmpObj.setAbbr(abbrev);
                tmpObj.setTransferFromLevel(Util.getInteger(fromlev));
                tmpObj.setDataDirectory(request.getParameter("dataDir"));
                if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
            return 1;
    }
    
    public boolean updateTechnologyIdentifiers(Technology techn, String oldA, String newA)
    throws Exception
    {
        Query q = null;
        int oldL = oldA.length();
        Transaction tx = null;
        try {
            hibSess = WebappConfig.getAssaySessionFactory().openSession();
            tx = hibSess.beginTransaction();
            String mysql = "select myStgr from StudyGroup as myStgr where myStgr.technology = '"
                + techn.getId().toString() +"'"; 
            q = hibSess.createQuery(mysql);
            List groups = q.list();
            String genId;
            StudyGroup stgr;
            int k;
            Iterator groupIterator = groups.iterator();
            while (groupIterator.hasNext()) {
                stgr = (StudyGroup)  groupIterator.next();
                genId = stgr.getIdentifString();
                // the technology abbreviation follows the first '-'
                k = genId.indexOf('-') + 1;
                // k > 1 skips identifiers without '-' and those starting with it.
                if (k > 1) {
                    // The length check keeps substring inside the identifier when it is shorter
                    // than the old prefix would need.
                    if ((k + oldL <= genId.length()) && genId.substring(k, k + oldL).equals(oldA)) {
                        genId = genId.substring(0, k) + newA + genId.substring(k + oldL);
                        stgr.setIdentifString(genId);
                        hibSess.update(stgr);
                    }
                }
            }
            groups = null;
            mysql = "select myAssay from Assay as myAssay where myAssay.technology = '"
                + techn.getId().toString() +"'"; 
            q = hibSess.createQuery(mysql);
            List assays1= q.list();
            Iterator assayIterator = assays1.iterator();
            Assay assay;
            while (assayIterator.hasNext()) {
                assay = (Assay)  assayIterator.next();
                genId = assay.getIdentifString();
                k = genId.indexOf('-') + 1;
                if (k > 1) {
                    if ((k + oldL <= genId.length()) && genId.substring(k, k + oldL).equals(oldA)) {
                        genId = genId.substring(0, k) + newA + genId.substring(k + oldL);
                        assay.setIdentifString(genId);
                        hibSess.update(assay);
                    }
                }
            }
            assays1 = null;
            // One commit covers groups and assays together.
            tx.commit();
            } catch (Exception e) {
                if (tx != null) tx.rollback();
                throw e;
            } finally {
                hibSess.close();
            }
            return true;
    }

    public int addParameterGroup(HttpServletRequest request)throws Exception{
        // A group carries a short name and a display position at each of the three levels; returns
        // 10 for a blank name.
        String visname = request.getParameter("visname");
        String shortname = request.getParameter("shortname");
        String assayPosition = request.getParameter("assayPosition");
        String stgrPosition = request.getParameter("stgrPosition");
        String viewPosition = request.getParameter("viewPosition");

        if(visname== null || visname.trim().equals(""))return 10;
            ParameterGroup tmpObj = ParameterGroup.class.newInstance();
            tmpObj.setShortName(shortname);
            tmpObj.setAssayPosition(Util.getInteger(assayPosition));
            tmpObj.setStgrPosition(Util.getInteger(stgrPosition));
            tmpObj.setViewPosition(Util.getInteger(viewPosition));
            if(addPersistent( tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateParameterGroup(HttpServletRequest request)throws Exception{
        String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname");
        String shortname = request.getParameter("shortname");
        String assayPosition = request.getParameter("assayPosition");
        String stgrPosition = request.getParameter("stgrPosition");
        String viewPosition = request.getParameter("viewPosition");
                
        if(visname== null || visname.trim().equals(""))return 10;
            ParameterGroup tmpObj = (ParameterGroup)getObjectById(ParameterGroup.class, sysId);
            if(tmpObj!= null){
            tmpObj.setShortName(shortname);
                tmpObj.setAssayPosition(Util.getInteger(assayPosition));
                tmpObj.setStgrPosition(Util.getInteger(stgrPosition));
                tmpObj.setViewPosition(Util.getInteger(viewPosition));
                if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
            return 1;
    }
    
    public int addParameterType(HttpServletRequest request, Technology techn)
    throws Exception 
    {
        String visname = request.getParameter("visname");
        String typeId = request.getParameter("type");
        String display1 = request.getParameter("display1");
        String display2 = request.getParameter("display2");
        String refTable = request.getParameter("refTable");
        String popupName = request.getParameter("popup");
        
        if(visname== null || visname.trim().equals(""))return 10;
        ParameterType tmpObj = ParameterType.class.newInstance();
        Integer ptn = new Integer(typeId);
        tmpObj.setTechnology(techn);
        tmpObj.setBaseType(ptn);
        tmpObj.setDisplay1(Util.getInteger(display1));
        tmpObj.setDisplay2(Util.getInteger(display2));
        // An empty or "0" refTable leaves the type without vocabulary.
        Vocabulary vocab = (Vocabulary)getObjectById(Vocabulary.class, refTable);
        tmpObj.setVocabulary(vocab);
        tmpObj.setPopupName(popupName);
        if(addPersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateParameterType(HttpServletRequest request)throws Exception
    {
        String sysId = request.getParameter("sysId");
        String typeId = request.getParameter("type");
        String visname = request.getParameter("visname");
        String display1 = request.getParameter("display1");
        String display2 = request.getParameter("display2");
        String refTable = request.getParameter("refTable");
        String popupName = request.getParameter("popup");

        if(visname== null || visname.trim().equals("")) return 10;
        ParameterType tmpObj = (ParameterType)getObjectById(ParameterType.class, sysId);
        if(tmpObj!= null){
            Integer ptn = new Integer(typeId);
            tmpObj.setBaseType(ptn);
            tmpObj.setDisplay1(Util.getInteger(display1));
            tmpObj.setDisplay2(Util.getInteger(display2));
            Vocabulary vocab = (Vocabulary)getObjectById(Vocabulary.class, refTable);
            tmpObj.setVocabulary(vocab);
            tmpObj.setPopupName(popupName);
            if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
        return 1;
    }

    public int addParameter(HttpServletRequest request, Technology techn)
    throws Exception 
    {
        String longname = request.getParameter("longname").trim();
        if (longname.equals("")) return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String uploadname = request.getParameter("uploadname").trim();
        if (uploadname.equals(""))uploadname = longname;
        String groupId = request.getParameter("group");
        String typeId = request.getParameter("type");
        String required = request.getParameter("required");
        String showInr = request.getParameter("rpshow");
        String notetd = request.getParameter("notetd");
        Parameter tmpObj = Parameter.class.newInstance();
        if(tmpObj!=null) {
            tmpObj.setTechnology(techn);
            ParameterGroup group = (ParameterGroup)
                getObjectById(ParameterGroup.class, groupId);
            tmpObj.setParameterGroup(group);
            ParameterType type = (ParameterType)
                getObjectById(ParameterType.class, typeId);
            tmpObj.setParameterType(type);
            tmpObj.setLongName(longname);
            tmpObj.setUploadName(uploadname);

            // The three column names decide on which levels the parameter appears: the view, group
            // and assay forms call set<column name> for each parameter with a non-empty name.
            String ascolname = request.getParameter("ascolname");
            tmpObj.setAssayColumnName(ascolname);
            String sgcolname = request.getParameter("sgcolname");
            tmpObj.setStgrColumnName(sgcolname);
            String v1colname = request.getParameter("v1colname");
            tmpObj.setViewColumnName(v1colname);

            tmpObj.setRequiredX(Util.getInteger(required));

            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            String asrownum = request.getParameter("asrownum");
            tmpObj.setAssayRowNumber(Util.getInteger(asrownum));
            String sgrownum = request.getParameter("sgrownum");
            tmpObj.setStgrRowNumber(Util.getInteger(sgrownum));
            String v1rownum = request.getParameter("v1rownum");
            tmpObj.setViewRowNumber(Util.getInteger(v1rownum));

            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            tmpObj.setNoteToDisplay(notetd);

            return addPersistent(tmpObj, visname, request.getParameter("comment")) ? 0 : 1;
        }
        return 1;
    }

    public int updateParameter(HttpServletRequest request) throws Exception {
        // Unlike addParameter, the column names change only when their request field is present.
        String sysId = request.getParameter("sysId");
        String longname = request.getParameter("longname").trim();
        if (longname.equals(""))return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String uploadname = request.getParameter("uploadname").trim();
        if (uploadname.equals(""))uploadname = longname;
        String groupId = request.getParameter("group");
        String typeId = request.getParameter("type");
        String required = request.getParameter("required");
        String showInr = request.getParameter("rpshow");
        Parameter tmpObj = (Parameter)getObjectById(Parameter.class, sysId);
        if(tmpObj!= null){
            ParameterGroup group = (ParameterGroup)
                getObjectById(ParameterGroup.class, groupId);
            tmpObj.setParameterGroup(group);
            ParameterType type = (ParameterType)
                getObjectById(ParameterType.class, typeId);
            tmpObj.setParameterType(type);
            tmpObj.setLongName(longname);
            tmpObj.setUploadName(uploadname);
            String ascolname = request.getParameter("ascolname");
            if (ascolname != null) tmpObj.setAssayColumnName(ascolname);
            String sgcolname = request.getParameter("sgcolname");
            if (sgcolname != null) tmpObj.setStgrColumnName(sgcolname);
            String v1colname = request.getParameter("v1colname");
            if (v1colname != null) tmpObj.setViewColumnName(v1colname);

            tmpObj.setRequiredX(Util.getInteger(required));
            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            String asrownum = request.getParameter("asrownum");
            tmpObj.setAssayRowNumber(Util.getInteger(asrownum));
            String sgrownum = request.getParameter("sgrownum");
            tmpObj.setStgrRowNumber(Util.getInteger(sgrownum));
            String v1rownum = request.getParameter("v1rownum");
            tmpObj.setViewRowNumber(Util.getInteger(v1rownum));
            
            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            
            String notetd = request.getParameter("notetd");
            tmpObj.setNoteToDisplay(notetd);

            return updatePersistent(tmpObj, visname, request.getParameter("comment")) ? 0 : 1;
        }
        return 1;
    }

    public int addCommonParameter(HttpServletRequest request, Technology techn)
    throws Exception   
    {
        String longname = request.getParameter("longname").trim();
        if (longname.equals("")) return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String showInr = request.getParameter("rpshow");
        CommonParameter tmpObj = 
            CommonParameter.class.newInstance();
        if(tmpObj!=null) {
            tmpObj.setTechnology(techn);
            tmpObj.setLongName(longname);
            String ascolname = request.getParameter("ascolname");
            int use = Util.getInteger(request.getParameter("botuse"));
            if (use > 0) tmpObj.setAssayColumnName(ascolname);
            use = Util.getInteger(request.getParameter("miduse"));
            if (use > 0) tmpObj.setStgrColumnName(ascolname);
            use = Util.getInteger(request.getParameter("topuse"));
            if (use > 0) tmpObj.setViewColumnName(ascolname);
            
            // The upload name is derived from the column name by MetadataManager.
            String uploadname = MetadataManager.getUploadName(ascolname);
            tmpObj.setUploadName(uploadname);

            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            return addPersistent(tmpObj, visname, request.getParameter("comment")) ? 0 : 1;
        }
        return 1;
    }
    
    public int updateCommonParameter(HttpServletRequest request)throws Exception
    {
        String sysId = request.getParameter("sysId");
        String longname = request.getParameter("longname").trim();
        if (longname.equals(""))return 10;
        String visname = request.getParameter("visname").trim();
        if (visname.equals(""))visname = longname;
        String showInr = request.getParameter("rpshow");
        CommonParameter tmpObj = 
            (CommonParameter)getObjectById(CommonParameter.class, sysId);
        if(tmpObj!= null) {
            tmpObj.setLongName(longname);
            String ascolname = request.getParameter("ascolname");
            int use = Util.getInteger(request.getParameter("botuse"));
            if (use > 0) tmpObj.setAssayColumnName(ascolname);
            else tmpObj.setAssayColumnName("");
            use = Util.getInteger(request.getParameter("miduse"));
            if (use > 0) tmpObj.setStgrColumnName(ascolname);
            else tmpObj.setStgrColumnName("");
            use = Util.getInteger(request.getParameter("topuse"));
            if (use > 0) tmpObj.setViewColumnName(ascolname);
            else tmpObj.setViewColumnName("");
            
            String uploadname = MetadataManager.getUploadName(ascolname);
            tmpObj.setUploadName(uploadname);

            String ascolnum = request.getParameter("ascolnum");
            tmpObj.setAssayViewColumnNumber(Util.getInteger(ascolnum));
            String assort = request.getParameter("assort");
            tmpObj.setAssaySortableX(Util.getInteger(assort));
            String sgcolnum = request.getParameter("sgcolnum");
            tmpObj.setStgrViewColumnNumber(Util.getInteger(sgcolnum));
            String sgsort = request.getParameter("sgsort");
            tmpObj.setStgrSortableX(Util.getInteger(sgsort));
            String v1colnum = request.getParameter("v1colnum");
            tmpObj.setViewViewColumnNumber(Util.getInteger(v1colnum));
            String v1sort = request.getParameter("v1sort");
            tmpObj.setViewSortableX(Util.getInteger(v1sort));
            
            tmpObj.setShowInFilterX(Util.getInteger(showInr));
            return updatePersistent(tmpObj, visname, request.getParameter("comment")) ? 0 : 1;
        }
        return 1;
    }
    
    public int addVocabulary(HttpServletRequest request, Technology techn)
    throws Exception
    {
        String visname = request.getParameter("visname");
            String longname = request.getParameter("longname");
        
        if(visname== null || visname.trim().equals(""))return 10;
        Vocabulary tmpObj = Vocabulary.class.newInstance();
        tmpObj.setTechnology(techn);
            tmpObj.setLongName(longname);
        if(addPersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        else return 1;
    }
    
    public int updateVocabulary(HttpServletRequest request)throws Exception{
            String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname");
        String longname = request.getParameter("longname");

        if(visname== null || visname.trim().equals("")) return 10;
        Vocabulary tmpObj = (Vocabulary)getObjectById(Vocabulary.class, sysId);
        if(tmpObj!= null){
                tmpObj.setLongName(longname);
        if(updatePersistent(tmpObj, visname, request.getParameter("comment")))return 0;
        }
        return 1;
    }
    
    public int addProjectPartner(HttpServletRequest request)throws Exception{
        // External-partner flag plus name and comment; 10 for a blank name.
        String visname = request.getParameter("visname").trim();
        if(visname== null || visname.trim().equals("")) return 10;
        AssayProjectPartner tmpObj =
            AssayProjectPartner.class.newInstance();
        if(tmpObj!=null){
            tmpObj.setExternalPartnerX(Util.getInteger(request.getParameter("isExternal")));
            return addPersistent(tmpObj, visname, request.getParameter("comment")) ? 0 : 1;
        }
        else return 1;
    }
    
    public int updateProjectPartner(HttpServletRequest request)throws Exception{
        String sysId = request.getParameter("sysId");
        String visname = request.getParameter("visname").trim();
        if(visname== null || visname.trim().equals("")) return 10;
        AssayProjectPartner tmpObj =
            (AssayProjectPartner)getObjectById(AssayProjectPartner.class, sysId);
        if(tmpObj!= null){
          tmpObj.setExternalPartnerX(Util.getInteger(request.getParameter("isExternal")));
          return updatePersistent(tmpObj, visname, request.getParameter("comment")) ? 0 : 1;
        }
        return 1;
    }

    // comments longer than 4000 characters mark the field as invalid
    private String getComment(RequestParser request){
        // 13 is the myMessage index of the comment-length message; the value is still returned and
        // set, but the save is refused while invalidFields holds an entry.
        String value = request.getParameter("comment");
        if(value!=null && value.length() > 4000)
            setInvalidFields("comment", 13);
        return value;
    }

    public int ProcessStudyViewMembership(Long viewId) throws Exception {
        // Makes the view's members equal the batch selection. No selection removes every
        // membership and returns 17; otherwise the result is 0. Example: members {1, 2} and
        // selection {2, 3} delete the row for 1, keep 2 and add 3.
        Long[] studyArray = batchMan.getBatchArray();
        StudyView stView = (StudyView) getObjectById(StudyView.class, viewId);

        // Each row holds the membership and its group's id.
        Query q = hibSess.createQuery(
            "select myMemb,myMemb.theGroup.id from ViewStudyMembership myMemb where myMemb.theView = :vie");
        q.setLong("vie", viewId.longValue());

        List memList = q.list();

        if (studyArray == null) {
            if (memList.size() > 0) {
                Transaction tx0 = null;
                try {
                    tx0 = hibSess.beginTransaction();
                    for (int i = 0; i < memList.size(); i++) {
                        Object[] row = (Object[]) memList.get(i);
                        ViewStudyMembership memb = (ViewStudyMembership) row[0];
                        hibSess.delete(memb);
                    }
                    tx0.commit();
                } catch (Exception e) {
                    if (tx0 != null) {
                        tx0.rollback();
                    }
                    throw e;
                } finally {
                    hibSess.close();
                }
            }
            return 17;
        }

        // Wanted group ids; ids that are already members are removed from it, so what remains must
        // be added.
        HashSet<Long> studySet = new HashSet<Long> (studyArray.length);
        for (int i = 0; i < studyArray.length; i++) {
            studySet.add(studyArray[i]);
        }

        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            for (int i = 0; i < memList.size(); i++) {
                Object[] row = (Object[]) memList.get(i);
                Long stId = (Long) row[1];
                if (studySet.contains(stId)) {
                    studySet.remove(stId);
                } else {
                    ViewStudyMembership memb = (ViewStudyMembership) row[0];
                    hibSess.delete(memb);
                }
            }

            Iterator iter = studySet.iterator();
            while (iter.hasNext()) {
                Long studyId = (Long) iter.next();

                // Each new membership is stamped with the current user and empty name and comment.
                StudyGroup stGroup = (StudyGroup) getObjectById(StudyGroup.class, studyId);
                
                ViewStudyMembership memb = new ViewStudyMembership();
                memb.setTheView(stView);
                memb.setTheGroup(stGroup);
                memb.setCreateInfo(currentUser);
                memb.setComment("");
                memb.setVisibleName("");
                hibSess.save(memb);
            }

            tx.commit();
        } catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            hibSess.close();
        }

        return 0;
    }

    public int deleteStudyView(String selfId) throws Exception {
        // Deletes the current view when selfId matches it. Returns 1 without login, without
        // current view or for a different id, else 0.
        if (currentUser == null) {
            return 1;
        }

        StudyView tmpView = currentStudyView;
        if (tmpView == null) {
            return 1;
        }
        Transaction tx = null;

        Long viewId = tmpView.getId();
        String viewIds = viewId.toString();
        if (!(selfId.equals(viewIds))) {
            return 1;
        }

        // Drops the group listing's view restriction if it points to the view being deleted.
        if (viewId.equals(vgm.getGroupViewId())) {
            vgm.setGroupViewId(null);
        }

        // The view is refreshed in the session before its dependants are read and deleted.
        hibSess.refresh(tmpView);

        Query q = hibSess.createQuery(
            "from ViewStudyMembership as myMemb where myMemb.theView = :vie");
        q.setLong("vie", viewId.longValue());

        List memberList = q.list();
        
        int memberCount = memberList.size();

        try {
            tx = hibSess.beginTransaction();
            if (memberCount > 0) {
                Iterator memberIterator = memberList.iterator();
                while (memberIterator.hasNext()) {
                    ViewStudyMembership tmpMemb = (ViewStudyMembership) memberIterator.next();

                    hibSess.delete(tmpMemb);
                }
            }

            // Pending tasks are removed only for a pending or file-error view; pending exports are
            // always searched.
            if (tmpView.isPending() || tmpView.isFileError()) {
                deletePendingTask(tmpView);
            }
            deletePendingExport(tmpView);
            hibSess.delete(tmpView);

            tx.commit();


            // Files are deleted only after a successful commit; protocolFileString and
            // dataFileString must describe this view.
            deleteProtocolFile(protocolFileString.getAllFileNames());
            deleteDataFile(dataFileString.getAllFileNames());

            vvm.changeViewTotal(-1);



        } catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            hibSess.close();

            // The current selection is cleared whether or not the delete succeeded.
            currentAssay = null;
            currentStudyGroup = null;
            currentStudyView = null;
            resetTransactionObjects();
        }


        return 0;
    }

    public int addStudyView(RequestParser request)
        throws Exception {

        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null) {
            return 1;
        }

        tempStudyView = new StudyView();

        // Every parameter of the technology with a view column name is validated by
        // getParameterValue and passed to StudyView.set<column name> by reflection.
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = new Class[] {String.class};
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getViewColumnNameF();
            if ((fieldName == null) || (fieldName.equals(""))) {
                continue;
            }
            String value = getParameterValue(fieldName, param, request);
            Object[] args = new Object[] {value};
            // getMethod throws NoSuchMethodException when no setter set<fieldName>(String) exists,
            // which aborts the request.
            Method setMethod = StudyView.class.getMethod("set" + fieldName, paramTypes);
            setMethod.invoke(tempStudyView, args);
        }

        // The view is placed on the current level topNum.
        tempStudyView.setViewIdentif(new Long(getTopNum()));

        tempStudyView.setTechnology(currentTechnology);
        tempStudyView.setCreateInfo(currentUser);
        tempStudyView.setComment(getComment(request));
        tempStudyView.setVisibleName(request.getParameter("stgrId"));
        // identif must be numeric; new Long throws otherwise.
        tempStudyView.setIdentif(new Long(request.getParameter("identif")));
        // With identifier generation the form's generated identifier is taken as is; otherwise the
        // typed one must be unique.
        if (isStudyIdGener()) {
            tempStudyView.setIdentifString(request.getParameter("identifString"));
        } else {
            String identifString = request.getParameter("identifStringUser");
            // checkStudyViewId gives 2 for a blank and 3 for a taken identifier, the myMessage
            // indices shown on the field.
            int x = checkStudyViewId(identifString);
            if (x > 0) { 
                setInvalidFields("identifStringUser", x);
            } else {
                tempStudyView.setIdentifString(identifString);
            }

        }

        // The file strings must have been set up with newProtocolFileString and newDataFileString,
        // or an exception with message 12 is thrown.
        tempStudyView.setProtocolFiles(getProtocolFileString().getContents(request));
        tempStudyView.setDataFiles(getDataFileString().getContents(request));
        tempStudyView.setOwner(currentUser);
        // The new view belongs to the current user and to the user's default group.
        tempStudyView.setOwnerGroup(currentUser.getDefaultUserGroup());
        processSimsRef(request, tempStudyView);

        // Any recorded validation error, including one from getComment, stops the save.
        if (isInvalidField()) {
            rezult = 2;
        } else {
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.save(tempStudyView);
                tx.commit();
                // tx is nulled after commit so that a later failure, such as in renameTempFile,
                // does not roll back a committed transaction.
                tx = null;

                // The listing total grows by one without a new count query.
                vvm.changeViewTotal(1);
                // Uploaded files get their final names from the new id.
                renameTempFile(tempStudyView.getId());

                // The new view becomes current and the group and assay selection below it is
                // cleared.
                currentStudyView = tempStudyView;
                currentStudyGroup = null;
                currentAssay = null;
            } catch (Exception e) {
                if (tx != null) {
                    tx.rollback();
                }
                throw e;
            } finally {
                hibSess.close();
                resetTransactionObjects();
            }
        }

        return rezult;
    }

    public int updateStudyView(RequestParser request)
        throws Exception {

        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null) {
            return 1;
        }

        StudyView tmpView = currentStudyView;
        if (tmpView == null) {
            return 1;
        }

        String sysId = request.getParameter("sysId");
        if (!(sysId.equals(tmpView.getId().toString()))) {
            return 1;
        }

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = new Class[] {String.class};
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getViewColumnNameF();
            if ((fieldName == null) || (fieldName.equals(""))) {
                continue;
            }
            String value = getParameterValue(fieldName, param, request);
            Object[] args = new Object[] {value};
            Method setMethod = StudyView.class.getMethod("set" + fieldName, paramTypes);
            setMethod.invoke(tmpView, args);
        }

        tmpView.setModifInfo(currentUser);
        tmpView.setComment(getComment(request));
        tmpView.setVisibleName(request.getParameter("stgrId"));

        if (!isStudyIdGener()) {
            String identifString = request.getParameter("identifStringUser");
            // The typed identifier is checked only when it differs from the stored one, so keeping
            // it does not count as a duplicate.
            if (!(identifString.equals(tmpView.getIdentifString()))) {
                int x = checkStudyViewId(identifString);
                if (x > 0) { 
                    setInvalidFields("identifStringUser", x);
                } else {
                    tmpView.setIdentifString(identifString);
                }
            } // changed
        }

        processSimsRef(request, tmpView);

        tmpView.setProtocolFiles(getProtocolFileString().getContents(request));
        tmpView.setDataFiles(getDataFileString().getContents(request));

        String ownerId = request.getParameter("ow_user");
        // Owner and owner group change only when the request names existing ones.
        AssayUser owner = (AssayUser) getObjectById(AssayUser.class, ownerId);
        if (owner != null) {
            tmpView.setOwner(owner);
        }

        String groupId = request.getParameter("ow_group");
        UserGroup group = (UserGroup) getObjectById(UserGroup.class, groupId);
        if (group != null) {
            tmpView.setOwnerGroup(group);
        }


        if (isInvalidField()) {
            rezult = 2;
        } else {
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.update(tmpView);
                tx.commit();
                tx = null;

                // Files the user removed from the list are deleted only after the commit.
                deleteProtocolFile(protocolFileString.getDeletedFileNames());
                deleteDataFile(dataFileString.getDeletedFileNames());
                renameTempFile(tmpView.getId());

            } catch (Exception e) {
                if (tx != null) {
                    tx.rollback();
                }
                throw e;
            } finally {
                hibSess.close();
                resetTransactionObjects();
            }
        }

        return rezult;
    }

    public void saveStudyView(RequestParser request)
        throws Exception {
        tempStudyView = new StudyView();

        tempTechnologyData = tempStudyView;

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = new Class[] {String.class};
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getViewColumnNameF();
            if ((fieldName == null) || (fieldName.equals(""))) {
                continue;
            }
            String value = getParameterValueForSave(fieldName, param, request);
            Object[] args = new Object[] {value};
            Method setMethod = StudyView.class.getMethod("set" + fieldName, paramTypes);
            setMethod.invoke(tempStudyView, args);
        }

        tempSysId = request.getParameter("sysId");
        tempMultiple = false;


        tempStudyView.setIdentif(new Long(request.getParameter("identif")));
        if (isStudyIdGener()) {
            tempStudyView.setIdentifString(request.getParameter("identifString"));
        } else {
            tempStudyView.setIdentifString(request.getParameter("identifStringUser"));
        }

        tempStudyView.setComment(getComment(request));
        tempStudyView.setVisibleName(request.getParameter("stgrId"));

        tempStudyView.setProtocolFiles(getProtocolFileString().getContents(request));
        tempStudyView.setDataFiles(getDataFileString().getContents(request));

        StudyView curStudyView = getCurrentStudyView();
        if (curStudyView != null) {
            tempStudyView.setCreator(curStudyView.getCreator());
            tempStudyView.setModifier(curStudyView.getModifier());
            tempStudyView.setCreateDate(curStudyView.getCreateDate());
            tempStudyView.setModifDate(curStudyView.getModifDate());
        }
    }

    public int addStudyGroup(RequestParser request)
        throws Exception {

        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null) {
            return 1;
        }

        tempStudyGroup = new StudyGroup();

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = new Class[] {String.class};
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getStgrColumnNameF();
            if ((fieldName == null) || (fieldName.equals(""))) {
                continue;
            }
            String value = getParameterValue(fieldName, param, request);
            Object[] args = new Object[] {value};
            Method setMethod = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
            setMethod.invoke(tempStudyGroup, args);
        }

        tempStudyGroup.setTechnology(currentTechnology);
        tempStudyGroup.setCreateInfo(currentUser);
        tempStudyGroup.setComment(getComment(request));
        tempStudyGroup.setVisibleName(request.getParameter("stgrId"));
        tempStudyGroup.setIdentif(new Long(request.getParameter("identif")));
        if (isStudyIdGener()) {
            tempStudyGroup.setIdentifString(request.getParameter("identifString"));
        } else {
            String identifString = request.getParameter("identifStringUser");
            // checkStudyGroupId gives 2 for a blank and 3 for a taken identifier in the current
            // technology.
            int x = checkStudyGroupId(identifString);
            if (x > 0) { 
                setInvalidFields("identifStringUser", x);
            } else {
                tempStudyGroup.setIdentifString(identifString);
            }
        }

        tempStudyGroup.setProtocolFiles(getProtocolFileString().getContents(request));
        tempStudyGroup.setDataFiles(getDataFileString().getContents(request));
        tempStudyGroup.setOwner(currentUser);
        tempStudyGroup.setOwnerGroup(currentUser.getDefaultUserGroup());
        processSimsRef(request, tempStudyGroup);

        if (isInvalidField()) {
            rezult = 2;
        } else {
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.save(tempStudyGroup);
                tx.commit();
                tx = null;

                // The group listing total grows by one.
                vgm.changeGroupTotal(1);
                renameTempFile(tempStudyGroup.getId());

                currentStudyGroup = tempStudyGroup;
                currentAssay = null;
            } catch (Exception e) {
                if (tx != null) {
                    tx.rollback();
                }
                throw e;
            } finally {
                hibSess.close();
                resetTransactionObjects();
            }
        }

        return rezult;
    }

    public int updateStudyGroup(RequestParser request)
        throws Exception {

        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null) {
            return 1;
        }

        StudyGroup tmpGroup = currentStudyGroup;
        if (tmpGroup == null) {
            return 1;
        }

        String sysId = request.getParameter("sysId");
        if (!(sysId.equals(tmpGroup.getId().toString()))) {
            return 1;
        }

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = new Class[] {String.class};
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getStgrColumnNameF();
            if ((fieldName == null) || (fieldName.equals(""))) {
                continue;
            }
            String value = getParameterValue(fieldName, param, request);
            Object[] args = new Object[] {value};
            Method setMethod = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
            setMethod.invoke(tmpGroup, args);
        }

        tmpGroup.setModifInfo(currentUser);
        tmpGroup.setComment(getComment(request));
        tmpGroup.setVisibleName(request.getParameter("stgrId"));

        if (!isStudyIdGener()) {
            String identifString = request.getParameter("identifStringUser");
            // The identifier is checked only when the user changed it.
            if (!(identifString.equals(tmpGroup.getIdentifString()))) {
                int x = checkStudyGroupId(identifString);
                if (x > 0) { 
                    setInvalidFields("identifStringUser", x);
                } else {
                    tmpGroup.setIdentifString(identifString);
                }
            } // changed
        }

        processSimsRef(request, tmpGroup);

        tmpGroup.setProtocolFiles(getProtocolFileString().getContents(request));
        tmpGroup.setDataFiles(getDataFileString().getContents(request));

        String ownerId = request.getParameter("ow_user");
        AssayUser owner = (AssayUser) getObjectById(AssayUser.class, ownerId);
        if (owner != null) {
            tmpGroup.setOwner(owner);
        }

        String groupId = request.getParameter("ow_group");
        UserGroup group = (UserGroup) getObjectById(UserGroup.class, groupId);
        if (group != null) {
            tmpGroup.setOwnerGroup(group);
        }


        if (isInvalidField()) {
            rezult = 2;
        } else {
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.update(tmpGroup);
                tx.commit();
                tx = null;

                deleteProtocolFile(protocolFileString.getDeletedFileNames());
                deleteDataFile(dataFileString.getDeletedFileNames());
                renameTempFile(tmpGroup.getId());
            } catch (Exception e) {
                if (tx != null) {
                    tx.rollback();
                }
                throw e;
            } finally {
                hibSess.close();
                resetTransactionObjects();
            }
        }

        return rezult;
    }

    public void saveStudyGroup(RequestParser request)
        throws Exception {
        tempStudyGroup = new StudyGroup();

        tempTechnologyData = tempStudyGroup;

        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = new Class[] {String.class};
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getStgrColumnNameF();
            if ((fieldName == null) || (fieldName.equals(""))) {
                continue;
            }
            String value = getParameterValueForSave(fieldName, param, request);
            Object[] args = new Object[] {value};
            Method setMethod = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
            setMethod.invoke(tempStudyGroup, args);
        }

        tempSysId = request.getParameter("sysId");
        tempMultiple = false;


        tempStudyGroup.setIdentif(new Long(request.getParameter("identif")));
        if (isStudyIdGener()) {
            tempStudyGroup.setIdentifString(request.getParameter("identifString"));
        } else {
            tempStudyGroup.setIdentifString(request.getParameter("identifStringUser"));
        }

        
        tempStudyGroup.setComment(getComment(request));
        tempStudyGroup.setVisibleName(request.getParameter("stgrId"));

        tempStudyGroup.setProtocolFiles(getProtocolFileString().getContents(request));
        tempStudyGroup.setDataFiles(getDataFileString().getContents(request));

        StudyGroup curStudyGroup = getCurrentStudyGroup();
        if (curStudyGroup != null) {
            tempStudyGroup.setCreator(curStudyGroup.getCreator());
            tempStudyGroup.setModifier(curStudyGroup.getModifier());
            tempStudyGroup.setCreateDate(curStudyGroup.getCreateDate());
            tempStudyGroup.setModifDate(curStudyGroup.getModifDate());
        }
    }

   public int deleteStudyGroup(String selfId) throws Exception {
        // Deletes the current study group with its assays, view memberships, pending tasks and
        // exports in one transaction, then the files of every assay and of the group. Returns 1
        // without login, without current group or for a different id.
        if (currentUser == null) {
            return 1;
        }

        StudyGroup tmpGroup = currentStudyGroup;
        if (tmpGroup == null) {
            return 1;
        }
        Transaction tx = null;

        Long groupId = tmpGroup.getId();
        String groupIds = groupId.toString();
        if (!(selfId.equals(groupIds))) {
            return 1;
        }

        // Drops the assay listing's group restriction if it points to the group being deleted.
        if (groupId.equals(vam.getAssayGroupId())) {
            vam.setAssayGroupId(null);
        }

        hibSess.refresh(tmpGroup);

        Query q = hibSess.createQuery(
            "from Assay as myAssay where myAssay.studyGroup = :group");
        q.setLong("group", groupId.longValue());

        List assayList = q.list();
        
        int assayCount = assayList.size();

        Object[] protocolFileNames = null;
        Object[] dataFileNames = null;

        try {
            tx = hibSess.beginTransaction();
            int index = 0;
            if (assayCount > 0) {
                // Assay file names are collected before the delete because the rows are gone
                // afterwards.
                protocolFileNames = new Object[assayCount];
                dataFileNames = new Object[assayCount];
                Assay tmpAssay = null;
                Iterator assayIterator = assayList.iterator();
                while (assayIterator.hasNext()) {
                    tmpAssay = (Assay) assayIterator.next();
                    // FileString.getAllFileNames is called with level 2 and false for protocol
                    // files, true for data files.
                    protocolFileNames[index] = FileString.getAllFileNames(2, 
                        false, tmpAssay.getProtocolFiles(), tmpAssay.getId());
                    dataFileNames[index] = FileString.getAllFileNames(2, 
                        true, tmpAssay.getDataFiles(), tmpAssay.getId());

                    // Pending tasks go only for pending or file-error assays; exports are always
                    // searched.
                    if (tmpAssay.isPending() || tmpAssay.isFileError()) {
                        deletePendingTask(tmpAssay);
                    }
                    deletePendingExport(tmpAssay);
                    hibSess.delete(tmpAssay);
                    ++index;
                }
            }

            Query qq = hibSess.createQuery(
                "from ViewStudyMembership as myMemb where myMemb.theGroup = :group");
            qq.setLong("group", groupId.longValue());

            List memberList = qq.list();
        
            int memberCount = memberList.size();

            if (memberCount > 0) {
                Iterator memberIterator = memberList.iterator();
                while (memberIterator.hasNext()) {
                    ViewStudyMembership tmpMemb = (ViewStudyMembership) memberIterator.next();

                    hibSess.delete(tmpMemb);
                }
            }

            if (tmpGroup.isPending() || tmpGroup.isFileError()) {
                deletePendingTask(tmpGroup);
            }

            deletePendingExport(tmpGroup);
            hibSess.delete(tmpGroup);
            tx.commit();

            // Disk files are removed only after the commit.
            for (int i = 0; i < assayCount; ++i) {
                deleteProtocolFile((String[]) protocolFileNames[i]);
                deleteDataFile((String[]) dataFileNames[i]);
            }
            deleteProtocolFile(protocolFileString.getAllFileNames());
            deleteDataFile(dataFileString.getAllFileNames());

            // Totals drop by the number of assays and by one group.
            vam.changeAssayTotal(-assayCount);
            vgm.changeGroupTotal(-1);
        } catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            hibSess.close();

            // The selection below the view level is cleared in every case.
            currentAssay = null;
            currentStudyGroup = null;
            resetTransactionObjects();
        }


        return 0;
    }

/**
 * Imports a batch of study groups, resets all objects from transaction at the end
 */
  public int importBatchStudyGroup() throws Exception {
    // Each element from the batch analyser becomes a new study group owned by the current user,
    // saved in its own transaction with its files. invalidFields is not cleared between elements,
    // so once one element is flagged every later one is skipped and the result is 2. Returns 1
    // without login.
    int rezult = 0;
    boolean start = true;
    String batchId = null;
    StudyView stView;
    Transaction tx;
    clearInvalidFields();
    if (currentUser == null) return 1;
    // getBatchAnalyser throws when newBatchAnalyser was not called first.
    BatchAnalyser analyser = getBatchAnalyser();
    analyser.startIterator();
    while(analyser.hasNextElement()) {
      tempStudyGroup = new StudyGroup();
      tempStudyGroup.setTechnology(currentTechnology);
      tempStudyGroup.setCreateInfo(currentUser);
      tempStudyGroup.setOwner(currentUser);
      tempStudyGroup.setOwnerGroup(currentUser.getDefaultUserGroup());
      analyser.nextElement(tempStudyGroup);
      if (start) {
        // The identifier of the first element becomes the batch id of all elements.
        batchId = tempStudyGroup.getIdentifString();
        start = false;
      }
      tempStudyGroup.setBatchId(batchId);
      if (isInvalidField()) rezult = 2;
      else {
        tx = null;
          try {
            tx = hibSess.beginTransaction();
            hibSess.save(tempStudyGroup);
            // The analyser handles the element's files inside the same transaction.
            analyser.ProcessFiles(tempStudyGroup);
            // When the analyser names a view, the new group is also made a member of it.
            stView = analyser.getStudyView();
            if (stView != null) {
              ViewStudyMembership memb = new ViewStudyMembership();
                memb.setTheView(stView);
                memb.setTheGroup(tempStudyGroup);
                memb.setCreateInfo(currentUser);
                memb.setComment("");
                memb.setVisibleName("");
                hibSess.save(memb);
            }
            tx.commit();
            vgm.changeGroupTotal(1);
            currentStudyGroup = tempStudyGroup;
          }
          catch (Exception e) {
            if (tx != null) tx.rollback();
              throw e;
          }
      }
    }
    // hibSess is closed and the temp objects reset only after the whole batch.
    hibSess.close();
    resetTransactionObjects();
    return rezult;
  }

/**
 * Imports a batch of study views, resets all objects from transaction at the end
 */
  public int importBatchStudyView() throws Exception {
    // Same import as importBatchStudyGroup for views on the current level; no membership is
    // created.
    int rezult = 0;
    boolean start = true;
    String batchId = null;
    Transaction tx;
    clearInvalidFields();
    if (currentUser == null) return 1;
    BatchAnalyser analyser = getBatchAnalyser();
    analyser.startIterator();
    while(analyser.hasNextElement()) {
      tempStudyView = new StudyView();
      tempStudyView.setViewIdentif(new Long(getTopNum()));
      tempStudyView.setTechnology(currentTechnology);
      tempStudyView.setCreateInfo(currentUser);
      tempStudyView.setOwner(currentUser);
      tempStudyView.setOwnerGroup(currentUser.getDefaultUserGroup());
      analyser.nextElement(tempStudyView);
      if (start) {
        batchId = tempStudyView.getIdentifString();
        start = false;
      }
      tempStudyView.setBatchId(batchId);
      if (isInvalidField()) rezult = 2;
      else {
        tx = null;
          try {
            tx = hibSess.beginTransaction();
            hibSess.save(tempStudyView);
            analyser.ProcessFiles(tempStudyView);
            tx.commit();
            vvm.changeViewTotal(1);
            currentStudyView = tempStudyView;
          }
          catch (Exception e) {
            if (tx != null) tx.rollback();
              throw e;
          }
      }
    }
    hibSess.close();
    resetTransactionObjects();
    return rezult;
  }

/**
 * For study batch changes
 */
  public boolean[] compareBatchStudies(Long studyArray[]) throws Exception {
    // Returns one flag per parameter slot (AssayTypeName.PARAM_COUNT), all true at first; each
    // later study is compared with the first through compareWith, which receives the flags.
    // Missing studies are skipped; null without user, array or first study.
    if (currentUser == null || studyArray == null) return null;
    StudyGroup firstStudy = (StudyGroup)getObjectById(StudyGroup.class, studyArray[0]);
    if (firstStudy == null) return null;
    StudyGroup tmpStudy;
    boolean[] batchBools = new boolean[AssayTypeName.PARAM_COUNT];
    Arrays.fill(batchBools,true);
    for(int i=1; i < studyArray.length; i++) {
      tmpStudy = (StudyGroup)getObjectById(StudyGroup.class, studyArray[i]);
      if (tmpStudy != null) firstStudy.compareWith(batchBools, tmpStudy);
    }
    return batchBools;
  }
  
/**
 * For study batch changes, first check, used to validate a current study
 */
  public int checkStudiesBatchEdit(Long studyArray[],HttpServletRequest request) throws Exception {
    // Validates the batch form against the first selected study: only parameters whose field was
    // submitted are applied to it. Returns 2 when a field failed, 1 without login or first study;
    // nothing is committed here.
    int rezult=0;
    clearInvalidFields();
    if (currentUser == null || studyArray == null) return 1;
    tempStudyGroup = (StudyGroup)getObjectById(StudyGroup.class, studyArray[0]);
    if (tempStudyGroup == null) return 1;
    List paramList = getAllObjectsForTechnology(Parameter.class);
    Iterator paramIterator = paramList.iterator();
    Class [] paramTypes={String.class};
    while (paramIterator.hasNext()) {
      Parameter param = (Parameter)paramIterator.next();
      String fieldName = param.getStgrColumnNameF();
      if (fieldName!= null && ! fieldName.equals("")) {
        String value = getBatchParameterValue(fieldName,param, request);
        // A null value means the field was not submitted, so that setting stays unchanged.
        if (value != null) {
          Object[] args = {value};
          Method setMethod = StudyGroup.class.getMethod("set"+fieldName,paramTypes);
          setMethod.invoke(tempStudyGroup, args);
        }
      }
    }
    if (isInvalidField()) rezult=2;
    return rezult;
  }

/**
 * For study batch changes, final update
 */
  public int updateBatchStudies(Long studyArray[],HttpServletRequest request) throws Exception {
    // Applies the submitted fields, owner and owner group to every selected study in a single
    // transaction, so one failure rolls back all of them; missing ids are skipped. Closes hibSess.
    int rezult = 0;
    if (currentUser == null || studyArray == null) return 1;
    StudyGroup tmpStudy;
    Transaction tx = null;
    try {
      List paramList = getAllObjectsForTechnology(Parameter.class);
      tx = hibSess.beginTransaction();
      for(int i=0; i < studyArray.length; i++) {
        tmpStudy = (StudyGroup)getObjectById(StudyGroup.class, studyArray[i]);
        if (tmpStudy == null) continue;
        Iterator paramIterator = paramList.iterator();
        Class [] paramTypes={String.class};
        while (paramIterator.hasNext()) {
          Parameter param = (Parameter)paramIterator.next();
          String fieldName = param.getStgrColumnNameF();
          if (fieldName!= null && ! fieldName.equals("")) {
            String value = getBatchParameterValue(fieldName,param, request);
            if (value != null) {
              Object[] args = {value};
              Method setMethod = StudyGroup.class.getMethod("set"+fieldName,paramTypes);
              setMethod.invoke(tmpStudy, args);
            }
          }
        }
        // Owner and owner group are applied only when the request names existing ones.
        String ownerId = request.getParameter("ow_user");
        AssayUser owner = (AssayUser)getObjectById(AssayUser.class,ownerId);
        if (owner != null) tmpStudy.setOwner(owner);
        String groupId = request.getParameter("ow_group");
        UserGroup group = (UserGroup)getObjectById(UserGroup.class,groupId);
        if (group != null) tmpStudy.setOwnerGroup(group);
        tmpStudy.setModifInfo(currentUser);
        hibSess.update(tmpStudy);
      }
      tx.commit();
    }
    catch (Exception e) {
      rezult = 1;
      if (tx != null) tx.rollback();
      throw e;
    }
    finally {
      hibSess.close();
    }
    return rezult;
  }

/**
 * For view batch changes
 */
  public boolean[] compareBatchViews(Long viewArray[]) throws Exception {
    // Same comparison as compareBatchStudies for views.
    if (currentUser == null || viewArray == null) return null;
    StudyView firstView = (StudyView)getObjectById(StudyView.class, viewArray[0]);
    if (firstView == null) return null;
    StudyView tmpView;
    boolean[] batchBools = new boolean[AssayTypeName.PARAM_COUNT];
    Arrays.fill(batchBools,true);
    for(int i=1; i < viewArray.length; i++) {
      tmpView = (StudyView)getObjectById(StudyView.class, viewArray[i]);
      if (tmpView != null) firstView.compareWith(batchBools, tmpView);
    }
    return batchBools;
  }

/**
 * For view batch changes, first check, used to validate a current view
 */
  public int checkViewsBatchEdit(Long viewArray[],HttpServletRequest request) throws Exception {
    // Same check as checkStudiesBatchEdit using the first selected view and the view columns.
    int rezult=0;
    clearInvalidFields();
    if (currentUser == null || viewArray == null) return 1;
    tempStudyView = (StudyView)getObjectById(StudyView.class, viewArray[0]);
    if (tempStudyView == null) return 1;
    List paramList = getAllObjectsForTechnology(Parameter.class);
    Iterator paramIterator = paramList.iterator();
    Class [] paramTypes={String.class};
    while (paramIterator.hasNext()) {
      Parameter param = (Parameter)paramIterator.next();
      String fieldName = param.getViewColumnNameF();
      if (fieldName!= null && ! fieldName.equals("")) {
        String value = getBatchParameterValue(fieldName,param, request);
        if (value != null) {
          Object[] args = {value};
          Method setMethod = StudyView.class.getMethod("set"+fieldName,paramTypes);
          setMethod.invoke(tempStudyView, args);
        }
      }
    }
    if (isInvalidField()) rezult=2;
    return rezult;
  }

/**
 * For view batch changes, final update
 */
  public int updateBatchViews(Long viewArray[],HttpServletRequest request) throws Exception {
    // Same single-transaction update as updateBatchStudies for views.
    int rezult = 0;
    if (currentUser == null || viewArray == null) return 1;
    StudyView tmpView;
    Transaction tx = null;
    try {
      List paramList = getAllObjectsForTechnology(Parameter.class);
      tx = hibSess.beginTransaction();
      for(int i=0; i < viewArray.length; i++) {
        tmpView = (StudyView)getObjectById(StudyView.class, viewArray[i]);
        if (tmpView == null) continue;
        Iterator paramIterator = paramList.iterator();
        Class [] paramTypes={String.class};
        while (paramIterator.hasNext()) {
          Parameter param = (Parameter)paramIterator.next();
          String fieldName = param.getViewColumnNameF();
          if (fieldName!= null && ! fieldName.equals("")) {
            String value = getBatchParameterValue(fieldName,param, request);
            if (value != null) {
              Object[] args = {value};
              Method setMethod = StudyView.class.getMethod("set"+fieldName,paramTypes);
              setMethod.invoke(tmpView, args);
            }
          }
        }
        String ownerId = request.getParameter("ow_user");
        AssayUser owner = (AssayUser)getObjectById(AssayUser.class,ownerId);
        if (owner != null) tmpView.setOwner(owner);
        String groupId = request.getParameter("ow_group");
        UserGroup group = (UserGroup)getObjectById(UserGroup.class,groupId);
        if (group != null) tmpView.setOwnerGroup(group);
        tmpView.setModifInfo(currentUser);
        hibSess.update(tmpView);
      }
      tx.commit();
    }
    catch (Exception e) {
      rezult = 1;
      if (tx != null) tx.rollback();
      throw e;
    }
    finally {
      hibSess.close();
    }
    return rezult;
  }


/**
 * Checks that the assay identifier is given and not yet used in the study group
 */
  public int checkAssayId(Long groupId, String assayId) throws HibernateException {
    // 0 when free, 2 for a blank identifier, 3 when already used in that study group; a null group
    // skips the duplicate check.
    int rezult=0;
    if (assayId==null || assayId.trim().equals("")) return 2;
    if (groupId != null) {
      Query q = hibSess.createQuery(
          "select count(*) from Assay obj where obj.identifString = :assayId and obj.studyGroup = :sgId");
        q.setString("assayId", assayId);
        q.setLong("sgId", groupId.longValue());
      int cnt = ((Long) q.iterate().next()).intValue();
      if (cnt > 0) rezult=3;
    }
    return rezult;
  }

  public int checkStudyGroupId(String studyId) {
    // 2 for a blank identifier, 3 when used in the current technology, else 0; a failed query,
    // such as without a current technology, also gives 0.
    int rezult=0;
    if (studyId==null || studyId.trim().equals("")) return 2;
    try {
      Long technologyId = getCurrentTechnologyId();
      Query q = hibSess.createQuery(
          "select count(*) from StudyGroup obj where obj.technology = :technolId and obj.identifString = :identif");
        q.setLong("technolId", technologyId.longValue());
        q.setString("identif", studyId);
      int cnt = ((Long) q.iterate().next()).intValue();
      if (cnt > 0) rezult=3;
    }
    catch (Exception s) {
    }
    return rezult;
  }

  public StudyGroup getStudyGroupFromId(String studyId) {
    // The study group with this identifier in the current technology, or null for a blank
    // identifier, no match or a failed query.
    StudyGroup rezult = null;
    if (studyId==null || studyId.trim().equals("")) return rezult;
    try {
      Long technologyId = getCurrentTechnologyId();
      Query q = hibSess.createQuery(
          "select obj from StudyGroup obj where obj.technology = :technolId and obj.identifString = :identif");
      q.setLong("technolId", technologyId.longValue());
      q.setString("identif", studyId);
      List list = q.list();
      if (list.size() > 0) rezult=(StudyGroup)list.get(0);
    }
    catch (Exception s) {
    }
    return rezult;
  }

  public int checkStudyViewId(String viewId) {
    // Same codes as checkStudyGroupId for view identifiers.
    int rezult=0;
    if (viewId==null || viewId.trim().equals("")) return 2;
    try {
      Long technologyId = getCurrentTechnologyId();
      Query q = hibSess.createQuery(
          "select count(*) from StudyView obj where obj.technology = :technolId and obj.identifString = :identif");
        q.setLong("technolId", technologyId.longValue());
        q.setString("identif", viewId);
      int cnt = ((Long) q.iterate().next()).intValue();
      if (cnt > 0) rezult=3;
    }
    catch (Exception s) {
    }
    return rezult;
  }

  public StudyView getStudyViewFromId(String viewId) {
    // The view with this identifier in the current technology, or null.
    StudyView rezult = null;
    if (viewId==null || viewId.trim().equals("")) return rezult;
    try {
      Long technologyId = getCurrentTechnologyId();
      Query q = hibSess.createQuery(
          "select obj from StudyView obj where obj.technology = :technolId and obj.identifString = :identif");
      q.setLong("technolId", technologyId.longValue());
      q.setString("identif", viewId);
      List list = q.list();
      if (list.size() > 0) rezult = (StudyView)list.get(0);
    }
    catch (Exception s) {
    }
    return rezult;
  }


  public Long checkSimsId(String collectId,String simsId, int type) {
    // Resolves a sample object by visible name within the sample technology named collectId: type
    // 1 tops, 2 middles, any other value bottoms. Returns its id, 0 when not found, or null when
    // samples are off, simsId is blank or the query fails; failures are logged.
    Long rezult=null;
    if (! WebappConfig.isUseSamples()) return rezult;
    if (simsId==null || simsId.trim().equals("")) return rezult;
    try {
      Query q;
      if (type == 1) {
      q = sampleSess.createQuery(
          "select obj.id from Top obj, STechnology collect where obj.visibleName=:simsId and collect.visibleName=:collectId and obj.technology=collect.id");
      }
      else if (type == 2) {
        q = sampleSess.createQuery(
            "select obj.id from Middle obj, STechnology collect where obj.visibleName=:simsId and collect.visibleName=:collectId and obj.technology=collect.id");
       }
      else {
        q = sampleSess.createQuery(
            "select obj.id from Bottom obj, STechnology collect where obj.visibleName=:simsId and collect.visibleName=:collectId and obj.technology=collect.id");
      }
      q.setString("simsId", simsId);
      q.setString("collectId", collectId);
      List list = q.list();
      if (list.size() > 0) rezult = (Long) list.get(0);
      else rezult = new Long(0);
    }
    catch (Exception s) {
      Util.writeLog("checkSimsId",simsId+'/'+collectId,s.getMessage());
    }
    return rezult;
  }

  /**
   * Copies the sample reference kept in the temp variables into the assay
   * @param request
   * @param assay
   */
  private void processSimsRef(RequestParser request, TechnologyData assay) {
    // The reference is kept only when the form sent a non-blank aliquotId and a type is set; types
    // 1, 2 and 3 store tempTopId, tempMiddleId or tempBottomId. Another type leaves the reference
    // untouched, while the two names are copied in every case.
    if (! WebappConfig.isUseSamples()) return;
    String aliquotId = request.getParameter("aliquotId"); 
    assay.setSimsRefId(tempAliquotName);
    assay.setSimsCollectionName(tempCohortName);
    if (aliquotId == null || aliquotId.trim().equals("") || simsRefType == 0) {
      assay.setSimsReference(null,0);
    }
    else {
      switch (simsRefType) {
      case 1: 
        assay.setSimsReference(tempTopId, 1);
        break;
      case 2: 
        assay.setSimsReference(tempMiddleId, 2);
        break;
      case 3: 
        assay.setSimsReference(tempBottomId, 3);
        break;
      }
    }
  }

  /**
   * Main add method, saves a new assay and optionally a new study group
   * @param request
   * @param newGroup
   * @throws Exception
   */
  public int addAssay(RequestParser request, boolean newGroup) throws Exception {
    // Builds an assay from the request and, with newGroup, a new study group from the fields
    // prefixed "sg_". Returns 1 without login, 2 on invalid fields, else 0.
    int rezult = 0;
    clearInvalidFields();
    if (currentUser == null) return 1;
    tempAssay = new Assay();
    tempAssay.setVisibleName(request.getParameter("assayId")); //for view
    processSimsRef(request, tempAssay);
    // identif must be numeric; new Long throws otherwise.
    tempAssay.setIdentif(new Long(request.getParameter("identif")));
    tempAssay.setIdentifString(request.getParameter("identifString"));
    StudyGroup stGr=currentStudyGroup;
    if (newGroup) {
      // The new group belongs to the current user and default group, like one made by
      // addStudyGroup.
      tempStudyGroup = new StudyGroup();
      tempStudyGroup.setVisibleName(request.getParameter("stgrId")); //for view
      tempStudyGroup.setIdentif(new Long(request.getParameter("sgIdentif")));
      tempStudyGroup.setIdentifString(request.getParameter("sgIdentifString"));
      tempStudyGroup.setTechnology(currentTechnology);
      tempStudyGroup.setCreateInfo(currentUser);
      tempStudyGroup.setOwner(currentUser);
      tempStudyGroup.setOwnerGroup(currentUser.getDefaultUserGroup());
      tempStudyGroup.setComment(request.getParameter("sgComment"));
      stGr=tempStudyGroup;
    }

    List paramList = getAllObjectsForTechnology(Parameter.class);
    Iterator paramIterator = paramList.iterator();
    Class [] paramTypes={String.class};
    while (paramIterator.hasNext()) {
      Parameter param = (Parameter)paramIterator.next();
      boolean fromGroup = false;
      String fieldName;
      String value=null;
      // For a parameter that has both a group and an assay column, the group's value is reused for
      // the assay, which getParameterHTML marks with the arrow icon.
      if (newGroup) {
        fieldName = param.getStgrColumnNameF();
        if (fieldName!= null && ! fieldName.equals("")) {
          value = getParameterValue("sg_"+fieldName,param,request);
          fromGroup = true;
          Object[] args={value};
          Method setMethod;
          setMethod = StudyGroup.class.getMethod("set"+fieldName,paramTypes);
          setMethod.invoke(tempStudyGroup, args);
        }
      }
      fieldName = param.getAssayColumnNameF();
      if (fieldName!= null && ! fieldName.equals("")) {
        // Parameters without a group column read their assay field directly.
        if (! fromGroup) value = getParameterValue(fieldName,param,request);
        Object[] args={value};
        Method setMethod;
        setMethod = Assay.class.getMethod("set"+fieldName,paramTypes);
        setMethod.invoke(tempAssay, args);
      }
    }
    tempAssay.setTechnology(currentTechnology);
    tempAssay.setCreateInfo(currentUser);
    tempAssay.setComment(getComment(request));
    tempAssay.setProtocolFiles(getProtocolFileString().getContents(request));
    tempAssay.setDataFiles(getDataFileString().getContents(request));
    
    if (isInvalidField()) rezult=2;
    else {
      Transaction tx = null;
      try {
        tx = hibSess.beginTransaction();
        if(newGroup) {
          // Group and assay are saved in one transaction, so neither exists without the other.
          hibSess.save(tempStudyGroup);
          vgm.changeGroupTotal(1);
        }
        tempAssay.setStudyGroup(stGr);
        hibSess.save(tempAssay);
        tx.commit();
        // tx is nulled after commit so that later failures do not roll back the saved records.
        tx = null;
        vam.changeAssayTotal(1);
        // Uploaded files get their final names from the new assay id.
        renameTempFile(tempAssay.getId());
        currentAssay = tempAssay;
        currentStudyGroup = stGr;
        // Runs after the commit with hibSess still open and the new assay and group current.
        addAssayAdditional(request, newGroup);
      }
      catch (Exception e) {
        if (tx != null) tx.rollback();
        throw e;
      }
      finally {
        hibSess.close();
        resetTransactionObjects();
      }
    }
    return rezult;
  }


/**
 * Assay creation
 *
 * @throws Exception
 */
    private int addAssayAdditional(RequestParser request, boolean newGroup) throws Exception {
        // Entry 0 of additionalSimsRef belongs to the main assay; each later entry gets an assay
        // numbered on from the main one. Example: main identif 4 and three entries give assays 5
        // and 6, with identifiers from Assay.makeIdentifString(group identifier, n).
        int rezult = 0;
        int currentMax = currentAssay.getIdentif().intValue();
        String currentStgrId = currentStudyGroup.getIdentifString();
        if (additionalSimsRef != null) {
            // Without extra references nothing happens and 0 is returned.
            for (int i = 1; i < additionalSimsRef.length; i++) {
                tempAssay = new Assay();
                tempAssay.setVisibleName(request.getParameter("assayId"));
 // process sims reference
                String idAndName = additionalSimsRef[i];
                // The text before the first '/' is the id, the rest the name; an entry without '/'
                // makes substring throw.
                int j = idAndName.indexOf('/');
                String id = idAndName.substring(0,j);
                String name = idAndName.substring(j+1);
                tempAssay.setSimsRefId(name);
                tempAssay.setSimsCollectionName(tempCohortName);
                tempAssay.setSimsReference(new Long(id),simsRefType);
                currentMax++;
                tempAssay.setIdentif(new Long(currentMax));
                tempAssay.setIdentifString(Assay.makeIdentifString(currentStgrId,currentMax));
                // The parameters are read again for every extra assay, with the same
                // group-to-assay rule as addAssay.
                List paramList = getAllObjectsForTechnology(Parameter.class);
                Iterator paramIterator = paramList.iterator();
                Class[] paramTypes = { String.class };
                while (paramIterator.hasNext()) {
                    Parameter param = (Parameter) paramIterator.next();
                    boolean fromGroup = false;
                    String value = null;
                    String fieldName = null;
                    if (newGroup) {
                        fieldName = param.getStgrColumnNameF();
                        if (fieldName != null && !fieldName.equals("")) {
                            value = getParameterValue("sg_" + fieldName, param, request);
                            fromGroup = true;
                        }
                    }
                    fieldName = param.getAssayColumnNameF();
                    if (fieldName != null && !fieldName.equals("")) {
                        if (!fromGroup) {
                            value = getParameterValue(fieldName, param, request);
                        }
                        Object[] args = new Object[] { value };
                        Method setMethod = Assay.class.getMethod("set" + fieldName, paramTypes);
                        setMethod.invoke(tempAssay, args);
                    }
                }
                tempAssay.setTechnology(currentTechnology);
                tempAssay.setCreateInfo(currentUser);
                tempAssay.setComment(getComment(request));
// Database interaction
                Transaction tx = null;
                // Each extra assay is saved in its own transaction; file lists are not set.
                try {
                    tx = hibSess.beginTransaction();
                    tempAssay.setStudyGroup(currentStudyGroup);
                    hibSess.save(tempAssay);
                    tx.commit();
                    vam.changeAssayTotal(1);
                } catch (Exception e) {
                    if (tx != null)
                        tx.rollback();
                    throw e;
                }
            }
        }
        return rezult;
    }

    public int updateAssay(RequestParser request) throws Exception {
        // Updates the current assay from the request. Returns 1 without login, without current
        // assay or for a different sysId, 2 on invalid fields, else 0.
        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null)
            return 1;
        Assay tmpAssay = getCurrentAssay();
        if (tmpAssay == null)
            return 1;
        String sysId = request.getParameter("sysId");
        if (!sysId.equals(tmpAssay.getId().toString()))
            return 1;
        tmpAssay.setVisibleName(request.getParameter("assayId"));
        processSimsRef(request,tmpAssay);
        // The identifier comes from the form only when the stored one is empty.
        String identifString = tmpAssay.getIdentifString();
        if (identifString == null || identifString.equals("")) {
            tmpAssay.setIdentif(new Long(request.getParameter("identif")));
            tmpAssay.setIdentifString(request.getParameter("identifString"));
        }
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = { String.class };
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getAssayColumnNameF();
            if (fieldName != null && !fieldName.equals("")) {
                String value = getParameterValue(fieldName, param, request);
                Object[] args = new Object[] { value };
                Method setMethod = Assay.class.getMethod("set" + fieldName, paramTypes);
                setMethod.invoke(tmpAssay, args);
            }
        }
        tmpAssay.setModifInfo(currentUser);
        tmpAssay.setComment(getComment(request));
        tmpAssay.setProtocolFiles(getProtocolFileString().getContents(request));
        tmpAssay.setDataFiles(getDataFileString().getContents(request));
        if (isInvalidField())
            rezult = 2;
        else {
// Database interaction
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.update(tmpAssay);
                tx.commit();
                tx = null;
                // Removed files are deleted and new ones moved only after the commit.
                deleteProtocolFile(protocolFileString.getDeletedFileNames());
                deleteDataFile(dataFileString.getDeletedFileNames());
                renameTempFile(tmpAssay.getId());
            } catch (Exception e) {
                if (tx != null)
                    tx.rollback();
                throw e;
            } finally {
                hibSess.close();
                resetTransactionObjects();
            }
        }
        return rezult;
    }

    public void saveAssay(RequestParser request, boolean newGroup) throws Exception {
        // Captures the form without validation into tempAssay and, with newGroup, into
        // tempStudyGroup; nothing is written to the database.
        tempAssay = new Assay();
        if (newGroup)
            tempStudyGroup = new StudyGroup();
        tempTechnologyData = tempAssay;
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = { String.class };
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            boolean fromGroup = false;
            String value = null;
            String fieldName = null;
            if (newGroup) {
                fieldName = param.getStgrColumnNameF();
                if (fieldName != null && !fieldName.equals("")) {
                    value = getParameterValueForSave("sg_" + fieldName, param, request);
                    fromGroup = true;
                    Object[] args = new Object[] { value };
                    Method setMethod = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
                    setMethod.invoke(tempStudyGroup, args);
                }
            }
            fieldName = param.getAssayColumnNameF();
            if (fieldName != null && !fieldName.equals("")) {
                if (!fromGroup) {
                    value = getParameterValueForSave(fieldName, param, request);
                }
                Object[] args = new Object[] { value };
                Method setMethod = Assay.class.getMethod("set" + fieldName, paramTypes);
                setMethod.invoke(tempAssay, args);
            }
        }
        tempSysId = request.getParameter("sysId");
        // tempMultiple is true only for the sysId "0".
        tempMultiple = tempSysId.equals("0");
        tempAssay.setIdentif(new Long(request.getParameter("identif")));
        tempAssay.setIdentifString(request.getParameter("identifString"));
        tempAssay.setComment(getComment(request));
        tempAssay.setVisibleName(request.getParameter("assayId"));
        tempAssay.setProtocolFiles(getProtocolFileString().getContents(request));
        tempAssay.setDataFiles(getDataFileString().getContents(request));
        Assay curAssay = getCurrentAssay();
        if (curAssay != null) {
            // The study group and the creation and modification info come from the current assay.
            tempAssay.setStudyGroup(curAssay.getStudyGroup());
            tempAssay.setCreator(curAssay.getCreator());
            tempAssay.setModifier(curAssay.getModifier());
            tempAssay.setCreateDate(curAssay.getCreateDate());
            tempAssay.setModifDate(curAssay.getModifDate());
        }
        if (newGroup) {
            tempStudyGroup.setIdentif(new Long(request.getParameter("sgIdentif")));
            tempStudyGroup.setIdentifString(request.getParameter("sgIdentifString"));
            tempStudyGroup.setComment(request.getParameter("sgComment"));
            tempStudyGroup.setVisibleName(request.getParameter("stgrId"));
            // The captured new group gets no file lists.
            tempStudyGroup.setProtocolFiles(null);
            tempStudyGroup.setDataFiles(null);
        }
    }

    public int importBatchAssay() throws Exception {
        // Invalid elements are skipped and set the result to 2; the batch id is the identifier of
        // the first element that was saved. invalidFields is not cleared between elements, so once
        // one element fails every later one is skipped as well.
        int rezult = 0;
        boolean start = true;
        String batchId = null;
        clearInvalidFields();
        if (currentUser == null){
            return 1;
        }

        BatchAnalyser analyser = getBatchAnalyser();
        analyser.startIterator();
        while (analyser.hasNextElement()) {
            tempAssay = new Assay();
            tempAssay.setTechnology(currentTechnology);
            tempAssay.setCreateInfo(currentUser);
            analyser.nextElement(tempAssay);
            // Skipping here happens before the batch id is taken, so a leading invalid element
            // does not name the batch.
            if (isInvalidField()) {
                rezult = 2;
                continue;
            }

            if (start) {
                batchId = tempAssay.getIdentifString();
                start = false;
            }
            tempAssay.setBatchId(batchId);
// Database interaction
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.save(tempAssay);
                analyser.ProcessFiles(tempAssay);
                tx.commit();
                vam.changeAssayTotal(1);
                currentAssay = tempAssay;
            } catch (Exception e) {
                if (tx != null)
                    tx.rollback();
                throw e;
            }
        }
        hibSess.close();
        resetTransactionObjects();
        return rezult;
    }

/**
 * Pendings and exports
 *
 * @throws Exception
 */
    public Long addPendingExport(PendingExport ape) throws Exception {
        // Saves ape as a new row, since its id is cleared first, and returns the new id, or 0
        // without login.
        Long rezult = new Long(0);
        if (currentUser == null)
            return rezult;
        Transaction tx = null;
        try {
            ape.setId(null);
            ape.setCreateInfo(currentUser);
            tx = hibSess.beginTransaction();
            hibSess.save(ape);
            tx.commit();
            rezult = ape.getId();
            // A top-level export gets its own id as exportId in a second transaction.
            if (ape.getIsTopLevel() > 0) {
                ape.setExportId(rezult);
                tx = hibSess.beginTransaction();
                hibSess.update(ape);
                tx.commit();
            }
        } catch (Exception e) {
            if (tx != null)
                tx.rollback();
            throw e;
        }
        return rezult;
    }

    public void addPendingTask(PendingTask pending, TechnologyData techDat, int level) {
        // Links the task to a view (level 0), study group (1) or assay (2), copies the batch id
        // and saves it in hibSess without a transaction of its own; it is written with the
        // caller's transaction or the next flush. Another level leaves every link unset.
        switch (level) {
            case 0:
                pending.setStudyView((StudyView)techDat);
                break;
            case 1:
                pending.setStudyGroup((StudyGroup)techDat);
                break;
            case 2:
                pending.setAssay((Assay)techDat);
        }
        pending.setBatchId(techDat.getBatchId());
        pending.setCreateInfo(currentUser);
        hibSess.save(pending);
    }

    private void deletePendingTask(Assay assay) {
        // Deletes every pending task of the assay inside the caller's transaction.
        Query q = hibSess.createQuery("select myPen from PendingTask as myPen" +
                " where myPen.assay = :kid");
        q.setLong("kid", assay.getId().longValue());
        List pens = q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingTask pen = (PendingTask) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    private void deletePendingTask(StudyGroup study) {
        // Deletes every pending task of the study group inside the caller's transaction.
        Query q = hibSess.createQuery("select myPen from PendingTask as myPen" +
                " where myPen.studyGroup = :kid");
        q.setLong("kid", study.getId().longValue());
        List pens = q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingTask pen = (PendingTask) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    private void deletePendingTask(StudyView view) {
        // Deletes every pending task of the view inside the caller's transaction.
        Query q = hibSess.createQuery("select myPen from PendingTask as myPen" +
                " where myPen.studyView = :kid");
        q.setLong("kid", view.getId().longValue());
        List pens = q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingTask pen = (PendingTask) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    private void deletePendingExport(Assay assay) {
        // Deletes every pending export of the assay inside the caller's transaction.
        Query q = hibSess.createQuery("select myPen from PendingExport as myPen" +
                " where myPen.assay = :kid");
        q.setLong("kid", assay.getId().longValue());
        List pens = q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingExport pen = (PendingExport) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    private void deletePendingExport(StudyGroup study) {
        // Deletes every pending export of the study group inside the caller's transaction.
        Query q = hibSess.createQuery("select myPen from PendingExport as myPen" +
                " where myPen.studyGroup = :kid");
        q.setLong("kid", study.getId().longValue());
        List pens = q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingExport pen = (PendingExport) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    private void deletePendingExport(StudyView view) {
        // Deletes every pending export of the view inside the caller's transaction.
        Query q = hibSess.createQuery("select myPen from PendingExport as myPen" +
                " where myPen.studyView = :kid");
        q.setLong("kid", view.getId().longValue());
        List pens = q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingExport pen = (PendingExport) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

/**
 * Batch edit
 *
 * @throws Exception
 */
    public boolean[] compareBatchAssays(Long[] assayArray) throws Exception {
        // Same comparison as compareBatchStudies for assays.
        if (currentUser == null || assayArray == null)
            return null;
        Assay firstAssay = (Assay) getObjectById(Assay.class, assayArray[0]);
        if (firstAssay == null)
            return null;
        boolean[] batchBools = new boolean[AssayTypeName.PARAM_COUNT];
        for (int i = 0; i < AssayTypeName.PARAM_COUNT; i++)
            batchBools[i] = true;
        for (int i = 1; i < assayArray.length; i++) {
            Assay tmpAssay = (Assay) getObjectById(Assay.class, assayArray[i]);
            if (tmpAssay != null)
                firstAssay.compareWith(batchBools, tmpAssay);
        }
        return batchBools;
    }

    public int checkAssaysBatchEdit(Long[] assayArray, HttpServletRequest request) throws Exception {
        // Same check as checkStudiesBatchEdit using the first selected assay and the assay
        // columns.
        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null || assayArray == null)
            return 1;
        tempAssay = (Assay) getObjectById(Assay.class, assayArray[0]);
        if (tempAssay == null){
            return 1;
        }
        
        List paramList = getAllObjectsForTechnology(Parameter.class);
        Iterator paramIterator = paramList.iterator();
        Class[] paramTypes = { String.class };
        while (paramIterator.hasNext()) {
            Parameter param = (Parameter) paramIterator.next();
            String fieldName = param.getAssayColumnNameF();
            if (fieldName != null && !fieldName.equals("")) {
                String value = getBatchParameterValue(fieldName, param, request);
                if (value != null) {
                    Object[] args = new Object[] { value };
                    Method setMethod = Assay.class.getMethod("set" + fieldName, paramTypes);
                    setMethod.invoke(tempAssay, args);
                }
            }
        }
        if (isInvalidField())
            rezult = 2;
        return rezult;
    }

    public int updateBatchAssays(Long[] assayArray, HttpServletRequest request) throws Exception {
        // Applies the submitted fields to every selected assay in one transaction; owner fields
        // are not involved for assays. Closes hibSess.
        int rezult = 0;
        if (currentUser == null || assayArray == null)
            return 1;
        Transaction tx = null;
        try {
            List paramList = getAllObjectsForTechnology(Parameter.class);
            tx = hibSess.beginTransaction(); // Begin Transaction
            for (int i = 0; i < assayArray.length; i++) {
                Assay tmpAssay = (Assay) getObjectById(Assay.class, assayArray[i]);
                if (tmpAssay != null) {
                    Iterator paramIterator = paramList.iterator();
                    Class[] paramTypes = { String.class };
                    while (paramIterator.hasNext()) {
                        Parameter param = (Parameter) paramIterator.next();
                        String fieldName = param.getAssayColumnNameF();
                        if (fieldName != null && !fieldName.equals("")) {
                            String value = getBatchParameterValue(fieldName, param, request);
                            if (value != null) {
                                Object[] args = new Object[] { value };
                                Method setMethod = Assay.class.getMethod("set" + fieldName, paramTypes);
                                setMethod.invoke(tmpAssay, args);
                            }
                        }
                    }
                    tmpAssay.setModifInfo(currentUser);
                    hibSess.update(tmpAssay);
                }
            }
            tx.commit();
        } catch (Exception e) {
            rezult = 1;
            if (tx != null)
                tx.rollback();
            throw e;
        } finally {
            hibSess.close();
        }
        return rezult;
    }

/**
* Assay delete
*
* @throws Exception
 */
    public int deleteAssay(String selfId) throws Exception {
        // Returns 1 without login, without current assay or for a different id, else 0 after
        // deleting.
        if (currentUser == null)
            return 1;
        Assay tmpAssay = getCurrentAssay();
        if (tmpAssay == null)
            return 1;
        if (!selfId.equals(tmpAssay.getId().toString()))
            return 1;

        hibSess.refresh(tmpAssay);

// Database interaction
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            // Pending tasks are removed only for a pending or file-error assay, exports only for
            // an exported one.
            if (tmpAssay.isPending() || tmpAssay.isFileError())
                deletePendingTask(tmpAssay);
            if (tmpAssay.isExported())
                deletePendingExport(tmpAssay);
            hibSess.delete(tmpAssay);
            tx.commit();
            vam.changeAssayTotal(-1);
            // Files are deleted only after the commit.
            deleteProtocolFile(protocolFileString.getAllFileNames());
            deleteDataFile(dataFileString.getAllFileNames());

        } catch (Exception e) {
            if (tx != null)
                tx.rollback();
            throw e;
        } finally {
            hibSess.close();
            resetTransactionObjects();
            // The current assay is cleared whether or not the delete succeeded.
            currentAssay = null;
        }
        return 0;
    }

/**
 * Work with current context
 *
 * @throws Exception
 */
    public void setCurrentAssay(String assayId) throws Exception {
        // Selecting an assay also makes its study group current; the current view stays.
        currentAssay = (Assay) getObjectById(Assay.class, assayId);
        if (currentAssay != null)
            currentStudyGroup = currentAssay.getStudyGroup();
    }

    public void setCurrentStudyGroup(String groupId) throws Exception {
        // Selecting a group clears the assay; the current view stays.
        currentAssay = null;
        currentStudyGroup = (StudyGroup) getObjectById(StudyGroup.class, groupId);
    }

    public void setCurrentStudyView(String viewId) throws Exception {
        // Selecting a view clears group and assay.
        currentAssay = null;
        currentStudyGroup = null;
        currentStudyView = (StudyView) getObjectById(StudyView.class, viewId);
    }

    public void setCurrentTechnology(String technologyId) throws Exception {
        // Switching technology clears the filters, batches and cached listings of the old one.
        cancelFilter();
        filterValues = null;
        resetAliquotFilter();
        resetAllBatch();
        vam.clearValues();
        vgm.clearValues();
        vvm.clearValues();
        currentStudyGroup = null;
        currentAssay = null;
        currentTechnology = (Technology) getObjectById(Technology.class, technologyId);
        // An unknown id leaves currentTechnology null and skips rights, directories and metadata.
        if (currentTechnology != null) {
            initializeRights();
            // Rights start from the administrator defaults; users who are not write administrators
            // then take the access row for this technology or, without one, their row without
            // technology. With neither row the defaults stay. A logged-in user is required.
            if (!currentUser.isWriteAdministrator()) {
                Query q = hibSess.createQuery("from TechnologyAccess rights " +
                        "where rights.user = :current and rights.technology = :technol");
                q.setLong("current", currentUser.getId().longValue());
                q.setLong("technol", currentTechnology.getId().longValue());
                List list = q.list();
                if (list.size() > 0) {
                    TechnologyAccess access = (TechnologyAccess) list.get(0);
                    initializeRights(access.getCanCreateSGX().intValue(), access.getVocabularyAccess().intValue(), access.getConfigurationAccess().intValue(), access.getDataExportRights().intValue(), access.getDataFileExportRightsX().intValue(), access.getDataTransferRightsX().intValue());
                } else {
                    q = hibSess.createQuery("from TechnologyAccess rights " +
                            "where rights.user = :current and rights.technology is null");
                    q.setLong("current", currentUser.getId().longValue());
                    list = q.list();
                if (list.size() >0) {
                    TechnologyAccess access = (TechnologyAccess) list.get(0);
                    initializeRights(access.getCanCreateSGX().intValue(), access.getVocabularyAccess().intValue(), access.getConfigurationAccess().intValue(), access.getDataExportRights().intValue(), access.getDataFileExportRightsX().intValue(), access.getDataTransferRightsX().intValue());
                    }
                }
            }
            // The protocol and data directories of the new technology are created and the metadata
            // rebuilt.
            String technDir = getTechnologyFtpDirectory();
            protTechnDirectory = new File(WebappConfig.getProtocolDirectory(), technDir);
            protTechnDirectory.mkdir();
            dataTechnDirectory = new File(WebappConfig.getDataDirectory(), technDir);
            dataTechnDirectory.mkdir();
            buildMetaDataI();
        }
    }

    public boolean withTechnologies() throws Exception {
        // True for administrators and for any user without exactly one technology; logIn
        // preselects a technology only for a count of 1.
        return isAdminSession() || technolCount != 1;

    }

    public String getTechnologyPrompter() throws Exception{
        // Write administrators see every technology; other users see their access rows, merged
        // with the full technology list when technolCount is negative.
        if (isWriteAdminSession()) {
            return getObjectPrompter(Technology.class, null);
        } else {
            Query q = hibSess.createQuery("from TechnologyAccess rights " +
                    "where rights.user = :current");
            q.setLong("current", currentUser.getId().longValue());
            List list1 = q.list();
            if (technolCount < 0) {
                List list2 =  getAllObjects(Technology.class);
                return PromptUtil.getTechnologyPrompterFromTechnologyList(list1, list2);
            } else {
                return PromptUtil.getTechnologyPrompterFromAccessList(list1);
            }
        }
    }

      public Technology getTechnologyById(String technologyId) {
          return (Technology) getObjectById(Technology.class, technologyId);
      }              


    /**
     * Возвращает <select> технологий: администратору - все технологии,
     * остальным - с учетом прав доступа текущего пользователя.
     * При ошибке возвращает пустую строку.
     */
    public  String getTechnologyPrompter(String field) throws Exception {
	    // field is the id to preselect and must parse as a long when given; any error prints its
	    // message and yields an empty string.
	    String s = "";
	    try {
			if( isWriteAdminSession() ) {
				if( field == null )
					{ return getObjectPrompter(Technology.class, null ); }
				else
					{ return getObjectPrompter(Technology.class, Long.parseLong(field) ); }
			}
			Query query1 = hibSess.createQuery("from TechnologyAccess rights where rights.user = :current");
			query1.setLong( "current", currentUser.getId() );
			List myAccess = query1.list();
			// A negative technolCount means the user has an access row without technology.
			if( technolCount < 0 ) {
				List allTechnologies = getAllObjects(Technology.class);
				s = PromptUtil.getTechnologyPrompterFromTechnologyList1( myAccess, allTechnologies, field);
			} else
				{ s = PromptUtil.getTechnologyPrompterFromAccessList1( myAccess, field); }
	    } catch ( Exception e) {
		    System.out.println( e.getMessage() );
		    System.out.flush();
    }
	    return s;
  } // getTechnologyPrompter

	public  Long getCurrentTechnologyId() {
		return currentTechnology == null ? null : currentTechnology.getId();
	}
	public  Technology getCurrentTechnology() {
		return currentTechnology;
	}

	public  Long getCurrentStudyViewId() {
		return currentStudyView == null ? null : currentStudyView.getId();
	}
	public  StudyView getCurrentStudyView() {
		return currentStudyView;
	}

	public  Long getCurrentStudyGroupId() {
		return currentStudyGroup == null ? null : currentStudyGroup.getId();
	}
	public  StudyGroup getCurrentStudyGroup() {
		return currentStudyGroup;
	}

	public  Long getCurrentAssayId() {
		return currentAssay == null ? null : currentAssay.getId();
	}
	public  Assay getCurrentAssay() {
		return currentAssay;
	}

	public StudyView getTempStudyView() {
		return tempStudyView;
	}
	public  StudyGroup getTempStudyGroup() {
		return tempStudyGroup;
	}
// Изменяемый assay; если его нет - исключение.
    public  Assay getTempAssay() throws Exception {
		// 12 is the myMessage index of the message thrown here.
		if( tempAssay == null ) { throw new Exception(getMyMessage( 12 ) ); }
		return tempAssay;
	}

// ====================================
// Сброс текущих объектов сессии.
	private boolean resetCurrents() {
		// Temporary files are deleted as part of the reset; the Hibernate sessions stay open.
		resetRequestTechnology();
		resetTransactionObjects();
		// The metadata belongs to the old technology and is rebuilt on the next selection.
		mdm = null;
		currentAssay = null;
		currentStudyGroup = null;
		currentStudyView = null;
		currentTechnology = null;
		currentUser = null;
		resetAliquotFilter();
		resetAllBatch();
		return true;
	} // resetCurrents

    private String getBatchParameterValue(String field_name, Parameter param, HttpServletRequest request) {
	// Batch-edit form of getParameterValue: a field that was not submitted returns null, which
	// callers take as leave unchanged, and validation runs only on submitted fields. There is no
	// checkbox default for BOOLEAN here.
	String mparam = request.getParameter( field_name );
	ParameterType ptd = param.getParameterType();
	int basetype = ptd.getBaseType();
	int numb = ptd.getAttribute1(); // количество значений, из двух и трех частей даты - сколько используется
	if( mparam != null )
	{
	  // A required field submitted empty is flagged with 10.
	  if( param.isRequired() && mparam.equals("") ) {
		setInvalidFields(field_name, 10);
	  } else if( basetype == AssayTypeName.BIGSTRING ) {
	    if( mparam.length() > 200 ) {
			  setInvalidFields(field_name, 9);
			}
	  } else if( basetype == AssayTypeName.NUMBER ) {
	    if( !Util.checkIntegerValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	  } else if( basetype == AssayTypeName.FLOAT ) { // float
	    if(       !Util.checkFloatValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	  } else if( basetype == AssayTypeName.FLOAT_ARRAY ) { // group of float
	    StringBuffer bufmfloat = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkFloatValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmfloat.append( mparam );
			}
			bufmfloat.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkFloatValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmfloat.append( mparam );
				}
				bufmfloat.append( ',' );
			}
			mparam = bufmfloat.toString();
		} else if( basetype == AssayTypeName.NUMBER_ARRAY ) { // group of int
	    StringBuffer bufmint = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkIntegerValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmint.append( mparam );
			}
			bufmint.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkIntegerValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmint.append( mparam );
				}
				bufmint.append( ',' );
			}
			mparam = bufmint.toString();
		} else if( basetype == AssayTypeName.DATETIME ) { // DATE
		  StringBuffer bufmdatetime = new StringBuffer();
		// Tracks whether any date part has been seen, with the same rules as in getParameterValue.
		boolean empty = true;
			if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
			  bufmdatetime.append( mparam ); // первое значение
				empty = false;
				if( !Util.checkInteger(mparam, 1900, Util.getThisYear() ) )
				    { setInvalidFields(field_name, 5); }
			}
			bufmdatetime.append( ',' ); // 1
			String prev_name = null;
			String name = null;
			if( numb > 1 ) {
				prev_name = field_name;
				name = field_name + '1';
				mparam = request.getParameter( name ); // mon
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,12 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // второе значение
					empty = false;
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5 );
				}
			}
			bufmdatetime.append( ',' ); // 2
			if( numb > 1 ) {
				prev_name = name;
				name = field_name + '2';
				mparam = request.getParameter( name ); // day
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,31 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // третье значение
					empty = false;
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 3
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '3';
				mparam = request.getParameter( name ); // hour
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,23 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // четвертое значение
					empty = false;
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 4
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '4';
				mparam = request.getParameter( name ); // min
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,59 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // пятое значение
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}// 5
			bufmdatetime.append( ',' ); 
			mparam = bufmdatetime.toString();
		} else if( basetype == AssayTypeName.TIME ) { // TIME частичное "h,m,s"
	    StringBuffer buft = new StringBuffer();
			String name = field_name;
			int count = 0;
			// TIME parts follow the same 4, 2, 1 scheme as in getParameterValue.
			if( numb >= 4 ) { // hour
				numb -= 4;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !Util.checkIntegerValue(mparam) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 1
			if( numb >= 2 ) { // min
				numb -= 2;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 2
			if( numb >= 1 ) { // sec
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
			} // 3
				buft.append( ',' );
			mparam = buft.toString();
		} else if( basetype == AssayTypeName.HTML_REF ) { // href
			StringBuffer bufhref = new StringBuffer();
			if( !(mparam == null || mparam.equals("")) ) {
				bufhref.append( mparam );
			}
				// The two href parts are joined with three backslashes, as in getParameterValue.
				bufhref.append( "\\\\\\" ); // разделитель
			mparam = request.getParameter( field_name + 'x' ); // кусочек href
			if( !(mparam == null || mparam.equals("")) ) {
				bufhref.append( mparam );
			}
			mparam = bufhref.toString();
		}
	}
	return mparam;
    } // getBatchParameterValue

    // Значение параметра из разобранного запроса с проверкой введенных значений
    private String getParameterValue( String field_name, Parameter param, RequestParser request) {
	// Reads and validates one parameter, joining multi-part inputs into a comma-terminated string;
	// part k is read from field_name followed by k. Failures go into invalidFields as myMessage
	// indices (5 date, 7 number, 9 long text, 10 missing, 11 time) while the value is still
	// returned.
	String mparam = request.getParameter( field_name );
	ParameterType ptd = param.getParameterType();
	int basetype = ptd.getBaseType();
	int numb = ptd.getAttribute1(); // количество значений, из двух и трех частей даты - сколько используется
	// An unchecked checkbox is not sent by the browser, so a single BOOLEAN that is missing
	// becomes "0" and is never flagged as missing.
	if( basetype == AssayTypeName.BOOLEAN && numb < 2 ) {
		if( mparam == null ) mparam = "0";
	} else if( param.isRequired() && ( mparam == null ||  mparam.equals("")) ) {
		// A missing required value skips the type handling below, so even array, date and time
		// types return the raw empty value instead of a comma string.
		setInvalidFields(field_name, 10);
	} else if( basetype == AssayTypeName.BIGSTRING ) {
	    if( mparam != null && mparam.length() > 200 ) {
			  setInvalidFields(field_name, 9);
			}
	} else if( basetype == AssayTypeName.NUMBER ) {
	    if( !Util.checkIntegerValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	} else if( basetype == AssayTypeName.FLOAT ) { // float
	    if(       !Util.checkFloatValue(mparam) )
		    { setInvalidFields(field_name, 7); }
	} else if( basetype == AssayTypeName.FLOAT_ARRAY ) { // group of float
	    // FLOAT_ARRAY with numb 3 and fields "1.5", "" and "2" gives "1.5,,2,"; an empty part
	    // keeps its comma so positions stay fixed.
	    StringBuffer bufmfloat = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkFloatValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmfloat.append( mparam );
			}
			bufmfloat.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkFloatValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmfloat.append( mparam );
				}
				bufmfloat.append( ',' );
			}
			mparam = bufmfloat.toString();
	} else if( basetype == AssayTypeName.NUMBER_ARRAY ) { // group of int
	    // Integer arrays use the same layout with checkIntegerValue instead of checkFloatValue.
	    StringBuffer bufmint = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
	      if( !Util.checkIntegerValue(mparam) )
			    { setInvalidFields(field_name, 7);  }
				bufmint.append( mparam );
			}
			bufmint.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
		      if( !Util.checkIntegerValue(mparam) )
				    { setInvalidFields( field_name+i, 7); }
				  bufmint.append( mparam );
				}
				bufmint.append( ',' );
			}
			mparam = bufmint.toString();
	} else if( basetype == AssayTypeName.DATETIME ) { // Дата-время
		  StringBuffer bufmdatetime = new StringBuffer();
		// empty stays true until some date part has been seen. A present part after an empty one
		// flags the previous field. A missing part after a present one flags the missing field. So
		// once a date is started, every later enabled part is required.
		boolean empty = true;
			// numb selects the parts: 1 year only, 2 adds month and day, 3 also hour and minute;
			// the result always has five commas and month, day, hour and minute are zero-padded.
			// Example numb 3 with 2005, 3, 14, 9, 5 gives "2005,03,14,09,05,", numb 1 with 2005
			// gives "2005,,,,,".
			if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
			  bufmdatetime.append( mparam ); // первое значение
				empty = false;
				// The year is checked with Util.checkInteger against 1900 and the current year.
				if( !Util.checkInteger(mparam, 1900, Util.getThisYear() ) )
				    { setInvalidFields(field_name, 5); }
			}
			bufmdatetime.append( ',' ); // 1
			String prev_name = null;
			String name = null;
			if( numb > 1 ) {
				prev_name = field_name;
				name = field_name + '1';
				mparam = request.getParameter( name ); // mon
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,12 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // второе значение
					empty = false;
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5 );
				}
			}
			bufmdatetime.append( ',' ); // 2
			if( numb > 1 ) {
				prev_name = name;
				name = field_name + '2';
				mparam = request.getParameter( name ); // day
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 1,31 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // третье значение
					empty = false;
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 3
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '3';
				mparam = request.getParameter( name ); // hour
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,23 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					bufmdatetime.append( mparam ); // четвертое значение
					empty = false;
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}
				bufmdatetime.append( ',' ); // 4
			if( numb > 2 ) {
				prev_name = name;
				name = field_name + '4';
				mparam = request.getParameter( name ); // min
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					if( empty ) { setInvalidFields(prev_name, 5); }
					if( !Util.checkInteger(mparam, 0,59 ) )
						{ setInvalidFields(name, 5); }
					else if( mparam.length() == 1 ) // Здесь добавляем нужный "0"
								{ bufmdatetime.append( '0' ); }
					// Minute is the last part, so empty is not updated here.
					bufmdatetime.append( mparam ); // пятое значение
				} else if( !empty ) { // Данное значение отсутствует, а предыдущее не отсутствует
					setInvalidFields(name, 5);
				}
			}// 5
			bufmdatetime.append( ',' ); 
			mparam = bufmdatetime.toString();
	} else if( basetype == AssayTypeName.TIME ) { // Время "h,m,s"
	    // numb adds up parts: 4 hour, 2 minute, 1 second. Enabled parts are read from field_name,
	    // field_name1 and field_name2 in that order, and the result always has three commas.
	    // Example numb 6 with 9 and 30 gives "9,30,,"; numb 3 with 30 and 15 gives ",30,15,".
	    StringBuffer buft = new StringBuffer();
			String name = field_name;
			int count = 0;
			if( numb >= 4 ) { // hour
				numb -= 4;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					// The hour is only checked to be an integer, without a range.
					if( !Util.checkIntegerValue(mparam) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 1
			if( numb >= 2 ) { // min
				numb -= 2;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					// Minutes and seconds must lie in 0 to 59; when such a part is the first
					// enabled one it also has to pass checkIntegerValue.
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
				count++;
			  name = field_name + count;
				mparam = request.getParameter( name );
			}
				buft.append( ',' ); // 2
			if( numb >= 1 ) { // sec
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
					if( !(count != 0 || Util.checkIntegerValue(mparam) ) ||
							!Util.checkInteger(mparam, 0,59 ) )
							{ setInvalidFields(name, 11); }
			  }
			}
				buft.append( ',' ); // 3
			mparam = buft.toString();
	} else if( basetype == AssayTypeName.HTML_REF ) { // href
		StringBuffer bufhref = new StringBuffer();
		// Joins the visible text and the field_name+"x" part with three backslashes, e.g. "A" and
		// "B" give A, three backslashes, B; an empty form still yields the separator alone.
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
			bufhref.append( "\\\\\\" ); // разделитель
		mparam = request.getParameter(field_name + 'x' ); // кусочек href
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
		mparam = bufhref.toString();
	}
	return mparam;
    } // getParameterValue


    private String getParameterValueForSave(String field_name, Parameter param, RequestParser request) {
	// Same string layouts as getParameterValue for the multi-part types, but without validation or
	// zero padding; other types return the raw field. Used by the save* methods, whose results are
	// not written to the database.
	String mparam = request.getParameter( field_name );
	ParameterType ptd = param.getParameterType();
	int basetype = ptd.getBaseType();
	int numb = ptd.getAttribute1(); // количество значений, из двух и трех частей даты - сколько используется
	if( basetype == AssayTypeName.DATETIME ) { // Дата-время
		  StringBuffer bufmdatetime = new StringBuffer();
			if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
			  bufmdatetime.append( mparam ); // первое значение
			}
				bufmdatetime.append( ',' ); // 1
			if( numb > 1 ) {
				mparam = request.getParameter( field_name + '1' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // второе значение
				}
			}
				bufmdatetime.append( ',' ); // 2
			if( numb > 1 ) {
			  mparam = request.getParameter( field_name + '2' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // третье значение
				}
			}
				bufmdatetime.append( ',' ); // 3
			if( numb > 2 ) {
			  mparam = request.getParameter( field_name + '3' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // четвертое значение
				}
			}
				bufmdatetime.append( ',' ); // 4
			if( numb > 2 ) {
			  mparam = request.getParameter( field_name + '4' );
				if( !(mparam == null || mparam.equals("")) ) { // Есть хоть что-то
					bufmdatetime.append( mparam ); // пятое значение
				}
			}// 5
			bufmdatetime.append( ',' ); 
			mparam = bufmdatetime.toString();
	} else if( basetype == AssayTypeName.TIME ) { // Время "h,m,s"
	    StringBuffer buft = new StringBuffer();
			int count = 0;
			// The same 4, 2, 1 part scheme as in getParameterValue decides which inputs are read.
			if( numb >= 4 ) { // hour
				numb -= 4;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
			  }
				count++;
				mparam = request.getParameter( field_name + count );
			}
				buft.append( ',' ); // 1
			if( numb >= 2 ) { // min
				numb -= 2;
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
			  }
				count++;
				mparam = request.getParameter( field_name + count );
			}
				buft.append( ',' ); // 2
			if( numb >= 1 ) { // sec
			  if( !(mparam == null || mparam.equals("")) ) {
					buft.append( mparam );
			  }
			}
				buft.append( ',' ); // 3
			mparam = buft.toString();
	} else if( basetype == AssayTypeName.FLOAT_ARRAY || basetype == AssayTypeName.NUMBER_ARRAY ) { // group of float or int
	    StringBuffer bufmfloat = new StringBuffer();
	    if( !(mparam == null || mparam.equals("")) ) {
				bufmfloat.append( mparam );
			}
			bufmfloat.append( ',' ); // отбиваем от следующего;
	    for( int i = 1; i < numb; i++ ) {
	      mparam = request.getParameter( field_name + i );
	      if( !(mparam == null || mparam.equals("")) ) {
				  bufmfloat.append( mparam );
				}
				bufmfloat.append( ',' );
			}
			mparam = bufmfloat.toString();
	} else if( basetype == AssayTypeName.HTML_REF ) { // href
		StringBuffer bufhref = new StringBuffer();
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
			bufhref.append( "\\\\\\" ); // разделитель
		mparam = request.getParameter(field_name + 'x' ); // кусочек href
		if( !(mparam == null || mparam.equals("")) ) {
			bufhref.append( mparam );
		}
		mparam = bufhref.toString();
	}
	return mparam;
    } // getParameterValueForSave


    private String getFigureError( String field_name ) {
	// Error attribute for the wrappers of radio and vocabulary groups: the id kluda with the
	// message as title, or an empty string when the field has no error.
	if( invalidFields != null ) {
		Integer rezult = invalidFields.get(field_name );
		if( rezult != null ) {
		return " id=\"kluda\" title=\""+  getMyMessage(rezult.intValue() )+ "\"";
	}}
	return "";
    } // getFigureError

    private String getFigureBackgr(int styl) {
	// styl 0 adds nothing, 1 disables with a white background, 2 disables with a grey-blue one,
	// and 3 or more keeps the field enabled with a reddish background.
	return styl < 1 ? "" : 
	    styl < 2 ? " disabled style=\"background-color:#FFFFFF;\"" : 
	    styl < 3 ? " disabled style=\"background-color:#E5EAF0;\""
		     : " style=\"background-color:#F0C0C0;\"";
   } // getFigureBackgr


public String getParameterHTML(String fieldName, Parameter param, String value, boolean forGroup, int styl) throws Exception
{
	// Renders the inputs of one parameter by base type, with names and value layout matching what
	// getParameterValue reads back: part k goes to fieldName followed by k and values are split at
	// commas. Type, mandatory and group-to-assay icons follow, then the parameter's note.
	StringBuffer html = new StringBuffer();
	ParameterType paramType = param.getParameterType();
	int baseType = paramType.getBaseType();
	// The value is HTML-escaped once here and used escaped in every branch.
	String myValue = Util.getHTMLString(value);
	if (baseType == AssayTypeName.TABLE)
	{
		// vocabulary choice
		Vocabulary vocab = paramType.getVocabulary();
		if (vocab != null)
		{
			int m = paramType.getAttribute1(); 
			// An empty vocabulary value reaches the prompter as "0".
			if (myValue.equals("")) myValue = "0";
			// attribute1 below 2 gives a single drop-down; otherwise the vocabulary renders its
			// own widget group inside a wrapper that carries the field's error.
			if (m < 2)
			{
				html.append("<select name=\"").append(fieldName).append("\"").append(getFieldBackgr(fieldName, styl)).append(">")
				.append(vocab.getObjectPrompter(myValue))
				.append("</select>");
			}
			else
			{
				html.append("<a ").append(getFigureError(fieldName)).append(">");
				html.append(vocab.getObjectPrompter(myValue, fieldName, styl));
				html.append("</a>");
			}
		}
	}
	else if (baseType == AssayTypeName.BIGSTRING)
	{
		html.append("<textarea cols=\"36\" rows=\"5\" name=\"").append(fieldName).append("\"")
		.append(getFieldBackgr(fieldName, styl)).append(">");
		html.append(myValue);
		html.append("</textarea>");
	}
	else if (baseType == AssayTypeName.NUMBER || baseType == AssayTypeName.FLOAT)
	{
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\" value=\"").append(myValue).append("\"");
		html.append(" size=\"6\" maxlength=\"12\"").append(getFieldBackgr(fieldName, styl)).append("/>");
	}
	else if (baseType == AssayTypeName.FLOAT_ARRAY || baseType == AssayTypeName.NUMBER_ARRAY)
	{
		// comma separated list of values, one input per value
		int m = paramType.getAttribute1();
		int k = 0;
		// Each slot takes the text up to the next comma. Example "1.5,,2," with three slots shows
		// 1.5, an empty box (l equals k), then 2; k moves only when a comma was found.
		for (int i = 0; i < m; i++)
		{
			String fname;
			if (i > 0)
			{
				fname = fieldName + i;
				html.append("<b>,</b>");
				// A line break follows every sixth input.
				if (i%6 == 0) html.append("<br>");
			}
			else fname = fieldName;
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			int l = myValue.indexOf(',', k);
			if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
			html.append(" size=\"6\" maxlength= \"12\"").append(getFieldBackgr(fname, styl)).append("/>");
			if (l >= k) k = l + 1;
		}
	}
	else if (baseType == AssayTypeName.DATETIME)
	{
		int m = paramType.getAttribute1();
		int k = 0;
		// The five comma-separated parts fill the year, the month and day when m > 1, and the hour
		// and minute when m > 2, in the order getParameterValue writes them.
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null)
		{
			int l = myValue.indexOf(',', k);
			if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
			k = l + 1;
		}
		html.append(" size=\"4\" maxlength=\"4\"").append(getFieldBackgr(fieldName, styl)).append("/>");
		if (m > 1)
		{
			String fname = fieldName + '1';
			html.append("<b>-</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			fname = fieldName + '2';
			html.append("<b>-</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
		}
		if (m > 2)
		{
			String fname = fieldName + '3';
			html.append("&nbsp;");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			fname = fieldName + '4';
			html.append("<b>:</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
		}
	}
	else if (baseType == AssayTypeName.BOOLEAN)
	{
		// With m below 3 the no button is checked whenever yes is not; with 3 or more it is
		// checked only for "0", so an empty value leaves both buttons clear.
		boolean yes = myValue != null && myValue.equals("1");
		int m = paramType.getAttribute1();
		if (m < 2)
		{
			html.append("<input type=\"checkbox\" name=\"").append(fieldName).append("\" value=\"1\"");
			if (yes) html.append(" checked");
			html.append(getFigureBackgr(styl)).append("/>");
		}
		else 
		{
			boolean no = m < 3 ? !yes : myValue != null && myValue.equals("0");
			html.append("<a ").append(getFigureError(fieldName)).append(">");
			html.append("<input type=\"radio\" name=\"").append(fieldName).append("\" value=\"1\"");
			if (yes) html.append(" checked");
			html.append(getFigureBackgr(styl)).append("/>yes");
			html.append("<input type=\"radio\" name=\"").append(fieldName).append("\" value=\"0\"");
			if (no) html.append(" checked");
			html.append(getFigureBackgr(styl)).append("/>no");
			html.append("</a>");
		}
	}
	else if (baseType == AssayTypeName.TIME)
	{
		int m = paramType.getAttribute1();
		int k = 0;
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null)
		{
			// TIME strings always hold hour, minute and second slots, so unused leading slots are
			// skipped: one without hour (m < 4), two without hour and minute (m < 2). Example m 3
			// with ",30,15," shows 30 and then 15.
			if (m < 4) k = myValue.indexOf(',', k) + 1;
			if (m < 2) k = myValue.indexOf(',', k) + 1;
			int l = myValue.indexOf(',', k);
			if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
			k = l + 1;
		}
		html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fieldName, styl)).append("/>");
		// Removing the part just shown from m tells whether another input follows.
		if (m >= 4) m -= 4;
		else if (m >= 2) m -= 2;
		else m--;
		if (m > 0)
		{
			String fname = fieldName + 1;
			html.append("<b>:</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			if (m >= 2) m -= 2;
			else m--;
			if (m > 0)
			{
				fname = fieldName + 2;
				html.append("<b>:</b>");
				html.append("<input type=\"text\" name=\"").append(fname).append("\"");
				if (myValue != null)
				{
					int l = myValue.indexOf(',', k);
					if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				}
				html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			}
		}
	}
	else if (baseType == AssayTypeName.HTML_REF)
	{
		// two parts separated by three backslashes
		int l = -1;
		// Without the three-backslash separator the whole value goes to the first input and the
		// second stays empty.
		if (myValue != null) l = myValue.indexOf("\\\\\\");
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null) html.append(" value=\"").append(l < 0 ? myValue : myValue.substring(0, l)).append("\"");
		html.append(" size=\"20\" maxlength=\"200\"").append(getFieldBackgr(fieldName, styl)).append("/>");
		html.append("&nbsp;&nbsp;&nbsp;");
		html.append("<input type=\"text\" name=\"").append(fieldName).append("x\"");
		if (l >= 0) html.append(" value=\"").append(myValue.substring(l + 3)).append("\"");
		html.append(" size=\"40\" maxlength=\"200\"").append(getFieldBackgr(fieldName, styl)).append("/>");
	}
	else
	{
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null) html.append(" value=\"").append(myValue).append("\"");
		html.append(" size=\"30\" maxlength=\"200\"").append(getFieldBackgr(fieldName, styl)).append("/>");
	}
	// The icon is shown only when AssayTypeName names one for the base type.
	String icon = AssayTypeName.getIconName(baseType);
	String title = paramType.getPopupName();
	// The popup name is the tooltip, falling back to the type's visible name.
	if (title == null || title.equals("")) title = paramType.getVisibleName();
	if (!icon.equals(""))
	{
		html.append("<img border=\"0\" src=\"./images/").append(icon)
		.append("a.gif\" onmouseover=\"this.src='./images/").append(icon)
		.append("b.gif'\" onmouseout=\"this.src='./images/").append(icon)
		.append("a.gif'\" title=\"").append(title).append("\" alt=\"\">");
	}
	// Required parameters get the star icon.
	if (param.isRequired())
		html.append("<img border=\"0\" src=\"./images/star_a.gif\"")
		.append(" onmouseover=\"this.src='./images/star_b.gif'\"")
		.append(" onmouseout=\"this.src='./images/star_a.gif'\"")
		.append(" title=\"mandatory value\" alt=\"\">");
	// The arrow marks a group-level parameter that also has an assay column, whose group value
	// addAssay copies into the assay.
	if (forGroup)
	{
		String columnName = param.getStgrColumnName();
		if (columnName != null && !columnName.equals(""))
		{
			columnName = param.getAssayColumnName();
			if (columnName != null && !columnName.equals(""))
				html.append("<img border=\"0\" src=\"./images/arrow_a.gif\"")
				.append(" onmouseover=\"this.src='./images/arrow_b.gif'\"")
				.append(" onmouseout=\"this.src='./images/arrow_a.gif'\"")
				.append(" title=\"default for assays\" alt=\"\">");
		}
	}
	String note = param.getNoteToDisplay();
	if (note != null && note.length() > 0)
	{
		html.append(" <font size=2 color=green>").append(note).append("</font>");
	}
	return html.toString();
}

public void clearInvalidField()
{
	invalidFields = null;
}

private void clearInvalidFields()
{
	invalidFields = null;
}

private boolean isInvalidField()
{
	return invalidFields != null;
}

private void setInvalidFields(String fieldName, int rezult)
{
	if (invalidFields == null) 
		invalidFields = new HashMap<String, Integer>();
	invalidFields.put(fieldName, new Integer(rezult));
}

public String getFieldBackgr(String fieldName, int styl)
{
	if (invalidFields != null)
	{
		Integer rezult = invalidFields.get(fieldName);
		if (rezult != null)
			return " id=\"kluda\" title=\"" + UserHttpSession.getMyMessage(rezult.intValue()) + "\"";
	}
	String myBackgr = styl < 1 ? " style=\"background-color:#FFFFFF;\"" :
		styl < 2 ? " disabled style=\"background-color:#FFFFFF;\"" :
		styl < 3 ? " disabled style=\"background-color:#E5EAF0;\"" :
				" style=\"background-color:#F0C0C0;\"";
	return myBackgr;
}

public File newProtocolTempFile()
{
	// One protocol temp file per session: its name is the session id inside the technology's
	// protocol directory, so every upload of the session uses the same path.
	protocolTempFile = new File(protTechnDirectory, httpSessId);
	return protocolTempFile;
}

public File newDataTempFile()
{
	// Data uploads use the session id inside the technology's data directory.
	dataTempFile = new File(dataTechnDirectory, httpSessId);
	return dataTempFile;
}

public File newParameterTempFile()
{
	// Parameter, XML, zip and export-configuration files live in the work directory under the
	// session id plus an extension.
	parameterTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".par");
	return parameterTempFile;
}

public File newXMLTempFile()
{
	XMLTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".xml");
	return XMLTempFile;
}

public File newZipTempFile()
{
	zipTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".zip");
	return zipTempFile;
}

public File newExportcfgTempFile()
{
	exportcfgTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".cfg");
	return exportcfgTempFile;
}

public File getParameterTempFile()
{
	return parameterTempFile;
}

public File getXMLTempFile()
{
	return XMLTempFile;
}

public File getZipTempFile()
{
	return zipTempFile;
}

public File getExportcfgTempFile()
{
	return exportcfgTempFile;
}

public File getProtTechnDirectory()
{
	return protTechnDirectory;
}

public File getDataTechnDirectory()
{
	return dataTechnDirectory;
}

private void renameTempFile(Long id)
{
	String knd = protocolFileString.getKindOfFile();
	if (knd != null)
	{
		String fileName = protocolFileString.getFileName(id);
		if (knd.equals("u"))
		{
			if (protocolTempFile != null) {
				if (fileName != null)
				{
					File permFile = new File(protTechnDirectory, fileName);
					// Any old file with the permanent name is deleted first so that renameTo can
					// take its place.
					permFile.delete();
					protocolTempFile.renameTo(permFile);
				}
				else protocolTempFile.delete();
				protocolTempFile = null;
			}
		}
		else if (knd.equals("f"))
		{
			// A null permanent name leaves the FTP file uncopied.
			if (fileName != null) {
				File ftpFile = new File(WebappConfig.getFtpDirectory(), protocolFileString.getUserFilePath());
				// The user's path is copied only when it resolves inside the FTP directory, so a
				// path such as "../x" is ignored.
				if (isInsideDirectory(new File(WebappConfig.getFtpDirectory(), ""), ftpFile))
				{
					File permFile = new File(protTechnDirectory, fileName);
					permFile.delete();
					Util.copyFile(ftpFile, permFile);
				}
			}
		}
	}

	knd = dataFileString.getKindOfFile();
	if (knd != null)
	{
		String fileName = dataFileString.getFileName(id);
		if (knd.equals("u"))
		{
			if (dataTempFile != null) {
				if (fileName != null)
				{
					File permFile = new File(dataTechnDirectory, fileName);
					permFile.delete();
					dataTempFile.renameTo(permFile);
				}
				else dataTempFile.delete();
				dataTempFile = null;
			}
		}
		else if (knd.equals("f"))
		{
			if (fileName != null) {
				File ftpFile = new File(WebappConfig.getFtpDirectory(), dataFileString.getUserFilePath());
				if (isInsideDirectory(new File(WebappConfig.getFtpDirectory(), ""), ftpFile))
				{
					File permFile = new File(dataTechnDirectory, fileName);
					permFile.delete();
					Util.copyFile(ftpFile, permFile);
				}
			}
		}
	}
}

private static boolean isInsideDirectory(File base, File file)
{
	try {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	} catch (IOException e) {
		return false;
	}
}

private void deleteProtocolFile(String[] names)
{
	if (names != null)
		for (int k = 0; k < names.length; k++)
		{
			File permFile = new File(protTechnDirectory, names[k]);
			permFile.delete();
		}
}

private void deleteDataFile(String[] names)
{
	if (names != null)
		for (int k = 0; k < names.length; k++)
		{
			File permFile = new File(dataTechnDirectory, names[k]);
			permFile.delete();
		}
}

public void newProtocolFileString(int level, String fileString, Long sysId) throws Exception
{
	protocolFileString = new FileString(level, false, fileString, sysId); 
	protocolFileString.setTypeBook(getAllObjectsForTechnology(ProtocolType.class));
}

public void newDataFileString(int level, String fileString, Long sysId) throws Exception
{
	// The data file string uses the technology's data types.
	dataFileString = new FileString(level, true, fileString, sysId); 
	dataFileString.setTypeBook(getAllObjectsForTechnology(DataType.class));
}

public FileString getProtocolFileString() throws Exception
{
	if (protocolFileString == null)
		throw new Exception(UserHttpSession.getMyMessage(12));
	return protocolFileString;
}

public FileString getDataFileString() throws Exception
{
	if (dataFileString == null)
		throw new Exception(UserHttpSession.getMyMessage(12));
	return dataFileString;
}

public void resetTransactionObjects()
{
	additionalSimsRef = null;
	ban = null;
	protocolFileString = null;
	dataFileString = null;
	if (protocolTempFile != null) protocolTempFile.delete();
	protocolTempFile = null;
	if (dataTempFile != null) dataTempFile.delete();
	dataTempFile = null;
	if (parameterTempFile != null) parameterTempFile.delete();
	parameterTempFile = null;
	if (XMLTempFile != null) XMLTempFile.delete();
	XMLTempFile = null;
	if (zipTempFile != null) zipTempFile.delete();
	zipTempFile = null;
	if (exportcfgTempFile != null) exportcfgTempFile.delete();
	exportcfgTempFile = null;
}

public void clearFileStrings() throws Exception
{
	getProtocolFileString().clearFileString();
	getDataFileString().clearFileString();
	if (protocolTempFile != null) protocolTempFile.delete();
	protocolTempFile = null;
	if (dataTempFile != null) dataTempFile.delete();
	dataTempFile = null;
}

public BatchAnalyser newBatchAnalyser(int level)
{
	ban = new BatchAnalyser(this, level);
	return ban;
}
public BatchAnalyser getBatchAnalyser() throws Exception
{
	if (ban == null)
		throw new Exception(UserHttpSession.getMyMessage(12));
	return ban;
}

public boolean isFtp()
{
	return currentUser == null ? false : WebappConfig.isFtp() && currentUser.isFtpAllowed();
}

public boolean isAdminSession()
{
	return currentUser != null && currentUser.isAdministrator();
}

public boolean isWriteAdminSession()
{
	return currentUser != null && currentUser.isWriteAdministrator();
}

public boolean isPowerAdminSession()
{
	return currentUser != null && currentUser.isPowerAdministrator();
}

public boolean withViews()
{
	return currentTechnology != null && currentTechnology.showViewLevels();
}

public String getUserFtpDirectory()
{
	return currentUser == null ? "" : currentUser.getFtpDirectory();
}

public String getTechnologyFtpDirectory()
{
	return currentTechnology == null ? "" : currentTechnology.getVisibleFtpDirectory();
}

public String getTechnologyName()
{
	return currentTechnology == null ? "" : currentTechnology.getVisibleName();
}

public boolean repair20090704() throws Exception
{
	Transaction tx = null;
	try {
		tx = hibSess.beginTransaction();
		
		// rename the column "aliquotId" to "simsRefId" in all common parameters
		List list = getAllObjects(CommonParameter.class);
		Iterator cpIterator = list.iterator();
		while (cpIterator.hasNext()) 
		{
			CommonParameter cp = (CommonParameter)cpIterator.next();
			boolean flag = false;
			String colname;
			colname = cp.getAssayColumnName();
			if ("aliquotId".equals(colname)) { flag = true; cp.setAssayColumnName("simsRefId"); }
			colname = cp.getStgrColumnName();
			if ("aliquotId".equals(colname)) { flag = true; cp.setStgrColumnName("simsRefId"); }
			colname = cp.getViewColumnName();
			if ("aliquotId".equals(colname)) { flag = true; cp.setViewColumnName("simsRefId"); }
			if (flag) hibSess.update(cp);
		}

		tx.commit();
	} catch (Exception e) { 
		if (tx != null) tx.rollback();
		throw e;
	} finally {
		hibSess.close();
	}
	return true;
}

public boolean repair20070215() throws Exception
{
	return true;
}

public ViewBatchManager getViewBatchManager()
{
	return batchMan;
}

public ViewAssayManager getViewAssayManager()
{
	return vam;
}

public ViewGroupManager getViewGroupManager()
{
	return vgm;
}

public ViewViewManager getViewViewManager()
{
	return vvm;
}

private void jbInit() throws Exception
{
	vam = new ViewAssayManager(this);
	vgm = new ViewGroupManager(this);
	vvm = new ViewViewManager(this);
}

public Session getAssaySess()
{
	openHibSession();
	return hibSess;
}

public Session getSampleSess()
{
	openSampleSession();
	return sampleSess;
}

public String getRealPath(String virtualPath)
{
	ServletContext sc = httpSess.getServletContext();
	return sc.getRealPath(virtualPath);
}

public StatelessSession openStatelessSession()
{
	return WebappConfig.getAssaySessionFactory().openStatelessSession();
}
}
