package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.MetadataManager;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyData;
import assays.hibernate.VersionNumber;
import assays.pri.WebappConfig;
import assays.services.RequestTechnology;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

import sims.hibernate.BottomMetaData;
import sims.hibernate.MiddleMetaData;
import sims.hibernate.TopMetaData;

public final class UserHttpSession {

  public UserHttpSession() {
    try {
      jbInit();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private HttpSession httpSess = null;
  private String httpSessId = null;
  private Session hibSess = null;
  private Session sampleSess = null;
  // temp file objects include input and export files
  private File protocolTempFile = null;
  private File dataTempFile = null;
  private File parameterTempFile = null;
  private File XMLTempFile = null;
  private File zipTempFile = null;
  private File exportcfgTempFile = null;
  // file strings for protocol and data input
  private FileString protocolFileString = null;
  private FileString dataFileString = null;
  // protocol directory
  private File protTechnDirectory = null;
  // data directory
  private File dataTechnDirectory = null;
  // batch treatment objects
  private BatchAnalyser ban = null;
  private int assayBatchLevel = 0; // 0 = no batch, 1 = edit, 2 = export
  private int studyBatchLevel = 0; // 0 = no batch, 1 = edit, 2 = export, 3 = define view
  private int viewBatchLevel = 0;  // 0 = no batch, 1 = edit, 2 = export
  // reference identifiers for sims
  private String[] additionalSimsRef = null;
  private int simsRefType = 0;
  // session-specific temporary data
  private TechnologyData tempTechnologyData = null;
  private Long tempBottomId;
  private Long tempMiddleId;
  private Long tempTopId;
  private String tempSysId = null;
  private boolean tempMultiple = false;
  private String tempAliquotName;
  private String tempCohortName;
  // rights information
  private AssayUser currentUser = null;
  private int[] grantingOwners = null;
  private int[] grantedRights = null;
  private int[] grantedDefineView = null;
  private int grantingUserCount = 0;
  private int[] grantingGroups = null;
  private int[] grantedGroupRights = null;
  private int[] grantedGroupDefineView = null;
  private int grantingGroupCount = 0;
  private int technolCount = 0;
  //services
  private MetadataManager mdm = null;
  private ViewAssayManager vam = null;
  private ViewGroupManager vgm = null;
  private ViewViewManager vvm = null;
  private ViewBatchManager batchMan = null;
  private RequestTechnology srt = null;
  // current and temporary form objects
  private Technology currentTechnology = null;
  private StudyView currentStudyView = null;
  private StudyGroup currentStudyGroup = null;
  private Assay currentAssay = null;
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
  private FilterObject filter = null;
  private HashMap<String, String> filterValues = null;
  private HashMap aliquotFilterValues = null;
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
  private int topNum = 0;

  public void setTopNum(int val) {
    topNum = val;
  }

  public int getTopNum() {
    return topNum;
  }

  // session rights, derived from the current user's administrator flags
  private int dataTransferRights = 0;
  private int dataExportRights = 0;
  private int dataFileExportRights = 0;
  private int createRights = 0;
  private int vocabularyRights = 0;
  private int configurationRights = 0;

  /**
   * Requires currentUser to be set. A write administrator gets power-level create, vocabulary and
   * configuration rights. A plain administrator gets only the 1000 read level for vocabulary and
   * configuration, so isVocabSession is true but isWriteVocabSession is false. Both get export
   * 2000, which passes both export checks.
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
   * Arguments run create, vocabulary, configuration, export, file export, transfer, which is not
   * the order of the fields below; a swapped pair silently changes the thresholds checked by the
   * is*Session and has*Rights methods.
   */
  private void initializeRights(int creat, int vocab, int config, int export, int fexport, int transf) {
    configurationRights = config;
    vocabularyRights = vocab;
    createRights = creat;
    dataExportRights = export;
    dataFileExportRights = fexport;
    dataTransferRights = transf;
  }

  public boolean hasExportRights() {
    // True if any one of the three export rights is set.
    return dataExportRights > 0 || dataTransferRights > 0 || dataFileExportRights > 0;
  }

  public boolean hasDataTransferRights() {
    return dataTransferRights > 0;
  }

  public boolean hasDataFileExportRights() {
    return dataFileExportRights > 0;
  }

  public boolean hasPredefinedExportRights() {
    return dataExportRights >= 1000;
  }

  public boolean hasUserDefinedExportRights() {
    return dataExportRights >= 2000;
  }

  public boolean isVocabSession() {
    return vocabularyRights >= 1000;
  }

  public boolean isWriteVocabSession() {
    return vocabularyRights >= 2000;
  }

  public boolean isPowerVocabSession() {
    return vocabularyRights >= 3000;
  }

  public boolean isConfigSession() {
    return configurationRights >= 1000;
  }

  public boolean isWriteConfigSession() {
    return configurationRights >= 2000;
  }

  public boolean isPowerConfigSession() {
    return configurationRights >= 3000;
  }

  public boolean isCreateSession() {
    return createRights > 0;
  }



  public RequestTechnology getRequestTechnology() {
    // Created lazily; resetRequestTechnology forces a new instance on the next call.
    if (srt == null)
      srt = new RequestTechnology();
    return srt;
  }

  public void resetRequestTechnology() {
    srt = null;
  }

  public void setAliquotFilter(HttpServletRequest request) {
    AliquotFilterObject afo = new AliquotFilterObject();
    aliquotFilterValues = afo.setAliquotFilter(request);
    aliquotSearchString = afo.getAliquotString();
  }

  public void resetAliquotFilter() {
    aliquotFilterValues = null;
    aliquotSearchString = null;
  }

  public void setFilter(HttpServletRequest request) {
    filter = new FilterObject();
    filterValues = filter.setFilter(request);
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  /**
   * Requires an active filter from setFilter. Every filter change is followed by clearing all
   * three view managers.
   */
  public void setFilterViewId(String idValue) {
    filter.setViewId(idValue, filterValues);
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public void clearFilterViewId() {
    filter.clearViewId(filterValues);
    // Dropping the filter once no values remain keeps isFilter false for an empty filter.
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
    filter.clearGroupId(filterValues);
    if (filterValues.isEmpty())
      filter = null;
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public String getFilterValue(String key) {
    String xyz = null;
    if (filterValues != null)
      xyz = filterValues.get(key);
    return xyz;
  }

  public void cancelFilter() {
    filter = null;
    vvm.clearValues();
    vgm.clearValues();
    vam.clearValues();
  }

  public boolean isFilter() {
    // Needs both a filter object and at least one value.
    return filter != null && !filterValues.isEmpty();
  }

  public String getFilterText() {
    return filter != null ? filter.getFilterText() : "";
  }

  public boolean isFiltered(int level) {
    return filter != null && filter.isFiltered(level);
  }

  public boolean isBatchAvailable() {
    return batchMan != null && batchMan.getSelectedCount() > 0;
  }

  public Long[] getSelectedBatchArray() {
    return batchMan.getBatchArray();
  }

  public List getSelectedBatchList() {
    return Arrays.asList(batchMan.getBatchArray());
  }

  public void setAssayBatchForEdit() throws Exception {
    assayBatchLevel = 1;
    // Only one batch manager exists at a time; starting any assay, study or view batch replaces
    // the previous one.
    batchMan = new ViewBatchManager(this, vam.getAssayTotal(), 2, assayBatchLevel);
  }

  public void setAssayBatchForExport() throws Exception {
    assayBatchLevel = 2;
    batchMan = new ViewBatchManager(this, vam.getAssayTotal(), 2, assayBatchLevel);
  }

  public void changeAssayBatch() throws Exception {
    // Keeps the current level and rebuilds the manager with a freshly read total.
    batchMan = new ViewBatchManager(this, vam.getAssayTotal(), 2, assayBatchLevel);
  }

  public void setStudyBatchForEdit() throws Exception {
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

  /**
   * Builds a fresh batch manager, then checks the groups that already belong to the view, so the
   * page starts from the current membership.
   */
  public void setStudyBatchForViewDefine(Long viewId) throws Exception {
    // The total counts all groups of the current technology, not the filtered group total used by
    // the other study batches.
    int total = getAllGroupsCount(getCurrentTechnologyId(), null);
    studyBatchLevel = 3;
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
    assayBatchLevel = 0;
    batchMan = null;
    studyBatchLevel = 0;
    viewBatchLevel = 0;
  }

  public void resetAssayBatch() {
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
    return assayBatchLevel > 0;
  }

  public boolean isAssayBatchForEdit() {
    return assayBatchLevel == 1;
  }

  public boolean isAssayBatchForExport() {
    return assayBatchLevel == 2;
  }

  public boolean isStudyBatch() {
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
    // Valid indexes are 0 to 14; any other number throws ArrayIndexOutOfBoundsException.
    return myMessage[messageNum];
  }

  public static void init() {
    // Failures are logged and not rethrown, so constants processed before the failure stay in
    // effect.
    try {
      // read config data
      MetadataManager.processConstants(WebappConfig.getSystemConstants());
      MetadataManager.processStrings(WebappConfig.getStringConstants());
      // build aliquot data
      if (WebappConfig.isUseSamples()) {
        Session samplSes = WebappConfig.getSamplesSessionFactory().openSession();
        List list = samplSes.createQuery("from " +
            BottomMetaData.class.getName()).list();
        AliquotMetadataManager.buildAliquotData(list);
        list = samplSes.createQuery("from " + MiddleMetaData.class.getName()).list();
        AliquotMetadataManager.buildSampleData(list);
        list = samplSes.createQuery("from " + TopMetaData.class.getName()).list();
        AliquotMetadataManager.buildPersonData(list);
        samplSes.close();
      }
    }
    catch (Exception ex) {
      Util.writeLog("Init sample metadata", ex.getMessage(), "");
    }
  }

  // session applications
  public void buildMetaData() throws HibernateException {
    // Opens a session of its own in hibSess and closes it afterwards, so later queries need
    // openHibSession first.
    hibSess = WebappConfig.getAssaySessionFactory().openSession();
    buildMetaDataI();
    hibSess.close();
  }

  private void buildMetaDataI() throws HibernateException {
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
    // Both the common and the technology-specific parameter lists feed all three builders.
    mdm.buildAssayData(list1, list2);
    mdm.buildStudyGroupData(list1, list2);
    mdm.buildStudyViewData(list1, list2);
  }

  public MetadataManager getMetadataManager() {
    return mdm;
  }

  public int getViewLimit() {
    // Without a logged-in user the configured default limit applies.
    return currentUser == null ? WebappConfig.getViewLimit() : currentUser.getViewLimit();
  }

  public boolean showFullId() {
    return currentUser == null ? false : currentUser.isShowFullId();
  }

  public static boolean useSamples() {
    return WebappConfig.isUseSamples();
  }

  public void setViewSortCol(String sortCol) {
    // Choosing the same column again reverses the direction; a new column always starts with
    // direction true.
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
    // Columns other than the sort column get "normal"; the sort column gets "normalu" for
    // direction true and "normalo" otherwise.
    return !viewSortCol.equals(sortCol) ? "normal" : (viewSortDir ? "normalu" : "normalo");
  }

  public String getGroupSortId(String sortCol) {
    return !groupSortCol.equals(sortCol) ? "normal" : (groupSortDir ? "normalu" : "normalo");
  }

  public String getAssaySortId(String sortCol) {
    return !assaySortCol.equals(sortCol) ? "normal" : (assaySortDir ? "normalu" : "normalo");
  }

  /**
   * The three view managers are created only here; the filter and batch methods call them, so the
   * no-argument constructor leaves those methods unusable.
   */
  public UserHttpSession(HttpSession s) {
    httpSess = s;
    httpSessId = s.getId();
    vam = new ViewAssayManager(this);
    vgm = new ViewGroupManager(this);
    vvm = new ViewViewManager(this);
  }

  // hibernate session
  public void openHibSession() throws HibernateException {
    // Reuses an open session and opens a new one only when none exists or the old one is closed.
    if (hibSess == null || !hibSess.isOpen())
      hibSess = WebappConfig.getAssaySessionFactory().openSession();
  }

  public void openSampleSession() throws HibernateException {
    // Does nothing when samples are not in use, leaving sampleSess null.
    if (WebappConfig.isUseSamples() && (sampleSess == null || !sampleSess.isOpen()))
      sampleSess = WebappConfig.getSamplesSessionFactory().openSession();
  }

  public void flushHibSession() throws HibernateException {
    if (hibSess != null && hibSess.isOpen())
      hibSess.flush();
  }

  public void closeHibSession() {
    // The temporary form objects are dropped together with the session, even if closing fails.
    tempTechnologyData = null;
    tempStudyView = null;
    tempStudyGroup = null;
    tempAssay = null;
    try {
      if (hibSess != null && hibSess.isOpen())
        hibSess.close();
    }
    catch (Exception ex) {
      // Close errors are logged only and never reach the caller.
      Util.writeLog("Close assay session", ex.getMessage(), httpSessId);
    }
  }

  public void closeAllSessions() {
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
    // Sessions close before the access log entry is written; the transaction objects are reset
    // last.
    closeSampleSession();
    closeHibSession();
    if (currentUser != null)
      Util.writeAccessLog(currentUser.getVisibleName(),
          "End of session " + Util.truncateTime(accessTime), httpSessId);
    resetTransactionObjects();
  }

  /**
   * Returns "OK" on a match. It returns "NOK" when the VersionNumber table has no rows, and
   * "Inappropriate db version 4" when the caller expects "5" but the first row holds 4. After an
   * exception it returns that exception's message. Only the first row is compared, and every
   * result but "OK" is logged.
   */
  public String checkDataBaseVersion(String dbVersion) {
    String result = "NOK";
    String actVers = "none";
    List list = null;
    try {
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
    if (!result.equals("OK"))
      Util.writeLog(result, dbVersion, actVers);
    return result;
  }

}
