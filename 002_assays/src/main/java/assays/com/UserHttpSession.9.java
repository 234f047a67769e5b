package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.Parameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyData;
import assays.hibernate.UserGroup;
import assays.hibernate.ViewStudyMembership;
import assays.pri.WebappConfig;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public final class UserHttpSession {

  private Session hibSess = null;
  private Session sampleSess = null;
  
  private int simsRefType = 0;
  
  private Long tempBottomId;
  private Long tempMiddleId;
  private Long tempTopId;
  
  private String tempAliquotName;
  private String tempCohortName;

  private AssayUser currentUser = null;
  
  private ViewAssayManager vam = null;
  private ViewGroupManager vgm = null;
  private ViewViewManager vvm = null;
  
  /**
   * Current technology for all operations
   */  
  private Technology currentTechnology = null;
  private StudyView currentStudyView = null;
  private StudyGroup currentStudyGroup = null;
  private Assay currentAssay = null;
  private StudyView tempStudyView = null;
  private StudyGroup tempStudyGroup = null;
  private Assay tempAssay = null;



/**
 * Imports a batch of study groups, resets all objects from transaction at the end
 */
  public int importBatchStudyGroup() throws Exception {
    int rezult = 0;
    boolean start = true;
    String batchId = null;
    StudyView stView;
    Transaction tx;
    if (currentUser == null) return 1;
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
            analyser.ProcessFiles(tempStudyGroup);
            stView = analyser.getStudyView();
            if (stView != null) {
              ViewStudyMembership uvz = new ViewStudyMembership();
                uvz.setTheView(stView);
                uvz.setTheGroup(tempStudyGroup);
                uvz.setCreateInfo(currentUser);
                uvz.setComment("");
                uvz.setVisibleName("");
                hibSess.save(uvz);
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
    hibSess.close();
    resetTransactionObjects();
    return rezult;
  }

/**
 * Imports a batch of study views, resets all objects from transaction at the end
 */
  public int importBatchStudyView() throws Exception {
    int rezult = 0;
    boolean start = true;
    String batchId = null;
    Transaction tx;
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
    if (currentUser == null || studyArray == null) return null;
    StudyGroup firstStudy = (StudyGroup)getObjectById(StudyGroup.class, studyArray[0]);
    if (firstStudy == null) return null;
    StudyGroup tmpStudy;
    boolean[] batchBools = new boolean[64];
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
        String value = getParameterValue0(fieldName,param, request);
        if (value != null) {
          Object[] args = {value};
          Method xyz = StudyGroup.class.getMethod("set"+fieldName,paramTypes);
          xyz.invoke(tempStudyGroup, args);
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
            String value = getParameterValue0(fieldName,param, request);
            if (value != null) {
              Object[] args = {value};
              Method xyz = StudyGroup.class.getMethod("set"+fieldName,paramTypes);
              xyz.invoke(tmpStudy, args);
            }
          }
        }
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
    if (currentUser == null || viewArray == null) return null;
    StudyView firstView = (StudyView)getObjectById(StudyView.class, viewArray[0]);
    if (firstView == null) return null;
    StudyView tmpView;
    boolean[] batchBools = new boolean[64];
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
        String value = getParameterValue0(fieldName,param, request);
        if (value != null) {
          Object[] args = {value};
          Method xyz = StudyView.class.getMethod("set"+fieldName,paramTypes);
          xyz.invoke(tempStudyView, args);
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
            String value = getParameterValue0(fieldName,param, request);
            if (value != null) {
              Object[] args = {value};
              Method xyz = StudyView.class.getMethod("set"+fieldName,paramTypes);
              xyz.invoke(tmpView, args);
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
    int rezult = 0;
    clearInvalidFields();
    if (currentUser == null) return 1;
    tempAssay = new Assay();
    tempAssay.setVisibleName(request.getParameter("assayId")); //for view
    processSimsRef(request, tempAssay);
    tempAssay.setIdentif(new Long(request.getParameter("identif")));
    tempAssay.setIdentifString(request.getParameter("identifString"));
    StudyGroup stGr=currentStudyGroup;
    if (newGroup) {
      tempStudyGroup = new StudyGroup();
      tempStudyGroup.setVisibleName(request.getParameter("stgrId")); //for view
      tempStudyGroup.setIdentif(new Long(request.getParameter("sgIdentif")));
      tempStudyGroup.setIdentifString(request.getParameter("sgIdentifString"));
      tempStudyGroup.setTechnology(currentTechnology);
      tempStudyGroup.setCreateInfo(currentUser);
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
      if (newGroup) {
        fieldName = param.getStgrColumnNameF();
        if (fieldName!= null && ! fieldName.equals("")) {
          value = getParameterValue("sg_"+fieldName,param,request);
          fromGroup = true;
          Object[] args={value};
          Method xyz;
          xyz = StudyGroup.class.getMethod("set"+fieldName,paramTypes);
          xyz.invoke(tempStudyGroup, args);
        }
      }
      fieldName = param.getAssayColumnNameF();
      if (fieldName!= null && ! fieldName.equals("")) {
        if (! fromGroup) value = getParameterValue(fieldName,param,request);
        Object[] args={value};
        Method xyz;
        xyz = Assay.class.getMethod("set"+fieldName,paramTypes);
        xyz.invoke(tempAssay, args);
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
          hibSess.save(tempStudyGroup);
          vgm.changeGroupTotal(1);
        }
        tempAssay.setStudyGroup(stGr);
        hibSess.save(tempAssay);
        tx.commit();
        tx = null;
        vam.changeAssayTotal(1);
        renameTempFile(tempAssay.getId());
        currentAssay = tempAssay;
        currentStudyGroup = stGr;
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



}
