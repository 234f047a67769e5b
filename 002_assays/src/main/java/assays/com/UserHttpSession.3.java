package assays.com;

import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayProjectPartner;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.TechnologyData;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.pri.WebappConfig;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpSession;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import sims.hibernate.STechnology;

public final class UserHttpSession {

    private HttpSession httpSess   = null;
    private String    httpSessId = null;  // cached id, in order to be able to log out
    private Session   hibSess    = null;
    private Session   sampleSess = null;

    private String[] additionalSimsRef = null;
    private int      simsRefType = 0;

    private TechnologyData tempTechnologyData = null;

    private Long   tempBottomId; // these are used to select the
    private Long   tempMiddleId; // existing sims reference values      
    private Long   tempTopId;    // for bottoms, middles and tops; for additional refs string value is contained in additionalSimsRef array.

    private String tempSysId = null;
    private boolean tempMultiple = false;

    private String tempAliquotName;
    private String tempCohortName;


    private AssayUser  currentUser = null;

    private int[] grantingOwners   = null;
    private int[] grantedRights    = null;
    private int[] grantedDefineView = null;
    private int   grantingUserCount = 0;

    private int[] grantingGroups    = null;
    private int[] grantedGroupRights = null;
    private int[] grantedGroupDefineView = null;
    private int   grantingGroupCount = 0;

    public String createGrantedRightsTemp(Long defGroupL) throws Exception {
	Session ses1 = WebappConfig.getAssaySessionFactory().openSession();
	long defGroupId = defGroupL.longValue();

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
	    int iOwner = obj.getGrantedTo().getId().intValue();
	    int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();

	    setSValue(iRights, iOwner, grantoGroups, grantoGroupRights);
            setSValue(dwRights, iOwner, grantoGroups, grantoGroupDefineView);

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
		setSValue(iGroup,  iUser, grantoOwners, grantoGroupsA);
	    }
	}         

	StringBuffer textBuf = new StringBuffer();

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
		    textBuf.append("</td><tr>");

		} else {
		    textBuf.append("&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><tr>");
		}
	    }
	}
	textBuf.append("</table>");
	ses1.close();
	return textBuf.toString();
    }

    private int getGrantedRights(int iGrantor) {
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

    public int getGrantedRights(StudyView grantor) {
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
	int result = 0;
        if (!grantor.equals("0") && !this.isWriteAdminSession()) {	
	    result = getGrantedRights(Util.getIntegerValue(grantor));
	} else result = 3000;
	return result;
    }

    public int getGrantedGroupRights(String grantor) {
	int result = 0;
        if (!grantor.equals("0")) {
	    result = getGrantedGroupRights(Util.getIntegerValue(grantor));
	}
	return result;
    }

    public String getStudyGroupPrompterFromList(List list, int rights) {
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
	if (currentUser != null) {
	    assays.com.Util.writeAccessLog(currentUser.getVisibleName(),
			            "End of session", httpSessId);
	    if (WebappConfig.getLogoutProc() != null) {
		LogoutProc.execLogoutProc(WebappConfig.getLogoutProc());
	    }
        }
        this.resetCurrents();
	return true;
    }

    public String getUserString() {
	return currentUser == null ? "NONE" : currentUser.getVisibleName();
    }

    public AssayUser getCurrentUser() {
	return currentUser;
    }

    public Long getCurrentUserId() {
	return currentUser == null? null : currentUser.getId();
    }

    public String getCurrentUserPartnerName() {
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
	return httpSess == null ? "NONE" : httpSess.getId();
    }

    public List getAllObjects(String className) throws Exception {
        requireEntityName(className);
        return hibSess.createQuery("from " + className).list();
    }

    private static void requireEntityName(String name) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Invalid entity name");
        }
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
        return hibSess.createQuery("from " + cl.getName()).list();
    }

    public List getAllObjectsSafe(Class cl) {
        List list = null;
	try {
            list = hibSess.createQuery("from " + cl.getName()).list();
        } catch (org.hibernate.HibernateException ex) {
        }
        return list;
    }


    public void setAdditionalSimsRef(String[] val, int refType) {
        additionalSimsRef = val;
        simsRefType = refType;
    }

    public void setAdditionalSimsRef(String val, int refType) {
        String[] xyz = new String[1];
        xyz[0] = val;
        additionalSimsRef = xyz;
        simsRefType = refType;
    }

    public String[] getAdditionalSimsRef() {
        return additionalSimsRef;
    }


    public TechnologyData getTempTechnologyData() throws Exception {
	return tempTechnologyData;
    }


    public void setTempTechnologyData(TechnologyData val) throws Exception {
	if (val == null) {
    
	    simsRefType = 0;
	    tempBottomId = null; // these are used to select the
	    tempMiddleId = null; // existing sims reference values      
	    tempTopId    = null; // for bottoms, middles and tops; for additional refs string value is contained in additionalSimsRef array.
	    tempAliquotName = null;
	    tempCohortName = null;

	} else {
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
	return sampleSess.createQuery("select myObj.id, myObj.visibleName from " +
				      cl.getName() + " myObj").list();
    }
    
    public List getAllBottoms(Long technId) throws HibernateException {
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
	String orderClause = " order by myCollect.visibleName";
	Query q = sampleSess.createQuery("select myCollect.id, myCollect.visibleName from STechnology myCollect" + orderClause);
	return q.list();    
    }


    public String getSimsPrompterTemp(String collectId, String dependent, String objTable, String multiple) {
	String orderClause = " order by myObj.visibleName";
	StringBuffer xyz = new StringBuffer();
	requireEntityName(objTable);
	Session ses1 = WebappConfig.getSamplesSessionFactory().openSession();

	// the collection id is bound as a parameter instead of being pasted into the query
	Long collectKey = collectId == null ? null : Long.valueOf(collectId.trim());
	Query q = ses1.createQuery("select myObj.id, myObj.visibleName from " + objTable + " myObj" +
				    " where myObj.technology = :collectid" +  orderClause);
	q.setParameter("collectid", collectKey, Hibernate.LONG);
	List cList = q.list();
	
	xyz.append("<select name=\"").append(dependent).append("\" size=\"30\" onchange=\"changeXYZ();\" style=\"width:200:\"");
	if (multiple.equals("new")) xyz.append(" multiple ");
	xyz.append(">\r\n");
        if (cList != null) {
            Iterator iter = cList.iterator();
            while (iter.hasNext()) {
                Object[] obj = (Object[]) (Object[]) iter.next();
                Long id = (Long) obj[0];
                String name = (String) obj[1];
		xyz.append("<option value=\"");
		xyz.append(id).append("/").append(name).append("\">").append(name);
            }
        }
	xyz.append("\r\n</select>");

	ses1.close();

        return xyz.toString();
    }


    public String getAssayUserPrompter(Long objId) throws Exception {
	Query q = hibSess.createQuery("select myUser.id, myUser.loginName from AssayUser myUser order by myUser.loginName");
	return PromptUtil.getNamePrompter(q.list(), objId);
    }

    public String getUserGroupPrompter() throws Exception {
	Query q = hibSess.createQuery("from UserGroup myGroup order by myGroup.visibleName");
	return PromptUtil.getUserGroupPrompter(q.list());
    }

    public String getUserGroupPrompter(Long objId, Long userId) throws Exception {
	Query q = hibSess.createQuery("select myGroup.id, myGroup.visibleName from UserGroup myGroup, UserGroupMembership myMemb where myMemb.theUser = :usr and myGroup.id = myMemb.belongsTo");
	q.setLong("usr", userId.longValue());
	return PromptUtil.getNamePrompter(q.list(), objId);
    }

    public List getAllObjectsForTechnology(Class cl) throws Exception {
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


}
