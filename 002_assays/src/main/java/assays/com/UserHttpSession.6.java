package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.CommonParameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.TransferType;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.pri.WebappConfig;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Request handlers that maintain user groups, group memberships, users,
 * technology access and technologies.
 */
public final class UserHttpSession {

  private Session hibSess = null;
  private AssayUser currentUser = null;
	private Technology currentTechnology = null;

  /* CONTROLLERS */

  // UserGroupRights - controller
  public boolean updateUserGroupRights(HttpServletRequest request) throws Exception {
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
    currentUser=(AssayUser)getObjectById(AssayUser.class,getCurrentUserId());
    currentUser.importSettings(WebappConfig.getViewLimit(),false);
    UserGroup dGroup=currentUser.getDefaultUserGroup();
    long did=dGroup!=null?dGroup.getId().longValue():0;
    String defaultGroup=request.getParameter("defaultgroup");
    UserGroup uGroup=(UserGroup)getObjectById(UserGroup.class,defaultGroup);
    if(uGroup!=null) {
      long uid=uGroup.getId().longValue();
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
    if(currentUser==null)
      return false;

		currentUser=(AssayUser)getObjectById(AssayUser.class,getCurrentUserId());
		currentUser.importSettings(WebappConfig.getViewLimit(),false);

		String usviewlim = request.getParameter("viewlim");
		currentUser.setViewLimit(Util.getIntegerValue(usviewlim));
		String usshowfid = request.getParameter("showfid");
		currentUser.setShowFullId(usshowfid!=null&&usshowfid.equals("true"));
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
    String technolId=request.getParameter("technology");
    String userId=request.getParameter("user");
    String createSG=request.getParameter("createSG");
    String createView=request.getParameter("createView");
    String vocabAcc=request.getParameter("vocabAccess");
    String configAcc=request.getParameter("configAccess");
    String dataExport=request.getParameter("dataExport");
    String fileExport=request.getParameter("fileExport");
    String dataTransfer=request.getParameter("dataTransfer");
 	  TechnologyAccess tmpObj=(TechnologyAccess)TechnologyAccess.class.newInstance();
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
    return currentTechnology!=null&&currentTechnology.useIdGeneration();
	}

  public int addTechnology(HttpServletRequest request) throws Exception{
    String visname=request.getParameter("visname").trim();
		if(visname.equals(""))
			return 10;
    String prefix=request.getParameter("idPrefix").trim();
		if(prefix.equals(""))
			return 10;
 	  Technology tmpObj=(Technology)Technology.class.newInstance();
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
      hibSess=WebappConfig.getAssaySessionFactory().openSession();
	    Transaction tx = null;
		  try {
		  	tx=hibSess.beginTransaction();

        // copy the common parameters without technology to the new technology
        List cpList=getAllObjectsForTechnology(CommonParameter.class,null);
        for(Iterator cpIterator=cpList.iterator();cpIterator.hasNext();) {
        	CommonParameter source=(CommonParameter)cpIterator.next();
        	CommonParameter target=(CommonParameter)CommonParameter.class.newInstance();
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

			if(flag&&result)
				result=updateTechnologyIdentifiers(tmpObj,oldPrefix,prefix);
			return 0;
		}
    return 1;
	}

}
