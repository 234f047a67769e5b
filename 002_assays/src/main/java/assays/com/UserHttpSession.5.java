package assays.com;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayProjectPartner;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.DataType;
import assays.hibernate.MetadataManager;
import assays.hibernate.ProtocolType;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyPersistent;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;

import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public final class UserHttpSession {
  private Session    hibSess         = null;
  private AssayUser  currentUser     = null;

  private Technology currentTechnology = null;

  public boolean deletePersistentSimple(AssayPersistent myObj) throws Exception {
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

    DataType tmpObj = (DataType)DataType.class.newInstance();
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

    ProtocolType tmpObj = (ProtocolType)ProtocolType.class.newInstance();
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
    int result = 0;
    
    if (tId.equals(getCurrentTechnologyId()) && uId.equals(getCurrentUserId()) && m <= m) {
      result = 1;
    }

    return result;
  }  

  public String makeStudyViewIdentif(int max) {
    String usr = currentUser.getIdPrefix();
    String techn = currentTechnology.getIdPrefix(); 

    return StudyView.makeIdentifString(MetadataManager.getTopNamePrefix(getTopNum()), usr, techn, max);
  }

  public int getIdentifMaxFromList(List idList) {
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
    int result = 0;
    
    if (tId.equals(getCurrentTechnologyId()) && uId.equals(getCurrentUserId()) && m <= m) {
      result = 1;
    }

    return result;
  }  

  public String makeStudyGroupIdentif(int max) {
    String usr = currentUser.getIdPrefix();
    String techn = currentTechnology.getIdPrefix(); 

    return StudyGroup.makeIdentifString(usr, techn, max);
  }

  public int getAssayMax(Long groupId) {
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
    addPersistentWithoutClose(tmpMemb, "", "");
      
    return tmpUser;
  }    

  public int addUser(HttpServletRequest request)
                        throws Exception {
    if (currentUser == null) return 1;

    String visname = request.getParameter("visname");    

    if (visname.equals("")) return 10;

    String prefix = request.getParameter("idPrefix").trim();

    if (prefix.equals("")) return 10;

    String psswd = request.getParameter("password").trim();

    if (psswd.equals("")) return 10;

    String loginName = request.getParameter("loginName");

    if (loginName.equals("")) return 10;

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
    UserGroup defaultGroupO = (UserGroup)getObjectById(UserGroup.class, defaultGroup);

    if (defaultGroupO == null) {
      return 10;
    }

    tmpUser.setDefaultUserGroup(defaultGroupO);

    String    projectPartner = request.getParameter("projectpartner");
    AssayProjectPartner partner = (AssayProjectPartner)getObjectById(AssayProjectPartner.class, projectPartner);
    tmpUser.setProjectPartner(partner);
      
    addPersistentWithoutClose(tmpUser, visname, request.getParameter("comment"));

    UserGroupMembership tmpMemb = new UserGroupMembership();
    tmpMemb.setTheUser(tmpUser);
    tmpMemb.setBelongsTo(defaultGroupO);
    addPersistent(tmpMemb, "", "");
      
    return 0;
  }      

  public int updateUser(HttpServletRequest request)
                        throws Exception {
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
      boolean  flag = ! prefix.equals(oldPrefix);

      if (flag)
        tmpUser.setIdPrefix(prefix);

      String psswd = request.getParameter("password");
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
        result = updateUserIdentifiers(tmpUser, oldPrefix, prefix);
      }
    }        
      
    return 0;
  }        

  public boolean addUserRights(HttpServletRequest request)
                        throws Exception {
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

}
