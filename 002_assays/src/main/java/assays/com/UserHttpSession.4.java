package assays.com;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.Technology;
import assays.hibernate.TransferType;
import assays.hibernate.UserGroupMembership;
import assays.pri.WebappConfig;
import java.util.List;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import sims.hibernate.Dependency;
import sims.hibernate.Persistent;

public final class UserHttpSession 
{
    private Session hibSess = null;
    private AssayUser currentUser = null;

    private String  viewSortCol   = "identifString";
    private String  groupSortCol  = "identifString";
    private String  assaySortCol  = "identifString";

    private boolean viewSortDir   = true;
    private boolean groupSortDir  = true;
    private boolean assaySortDir  = true;

    private FilterObject filter = null;
    private java.util.HashMap aliquotFilterValues = null;

    public List getAllObjectsForTechnology(Class cl, Technology techn) throws Exception {
        Query q;
        if(techn == null)
            q = hibSess.createQuery("from "+cl.getName()+" myObj where myObj.technology is null");
        else
            q = hibSess.createQuery("from "+cl.getName()+" myObj where myObj.technology = '"+techn.getId().toString()+"'");
        java.util.List list = q.list();
        return list;
    }


    public List getAllObjectsForTechnologyAll(Class cl) throws Exception {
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
        Long technologyId = getCurrentTechnologyId();
        Query q = hibSess.createQuery("select myParam from Parameter as myParam, ParameterGroup as myGroup where "+
                                       "myParam.technology = :techn and myParam.parameterGroup = myGroup.id "+
                                       "order by myGroup." + 
                                       (level==0?"viewPosition":(level==1?"stgrPosition":"assayPosition"))+
                                       ",myParam." +
                                       (level==0?"viewRowNumber":(level==1?"stgrRowNumber":"assayRowNumber")));
        q.setLong("techn",technologyId.longValue());
        return q.list();
    }  

    public List getAllParametersSorted(long technologyId, int level) throws Exception { /** sorted by groups & rows */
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
        Long technologyId = getCurrentTechnologyId();
        String orderClause = " order by myView."+(viewSortDir?viewSortCol:viewSortCol+" desc");
        String qText = "select myView from StudyView as myView where myView.technology = '"+
                            technologyId.toString()+"' and myView.viewIdentif = '"+getTopNum()+"'";
        Query q = hibSess.createQuery(qText+orderClause);
        java.util.List list = q.list();
        return list;
    }
    
    public List getAllViews(Long technologyId, int startPosition) throws Exception {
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
        if(viewL > 0 && startPosition >= 0) {
            q.setFirstResult(startPosition);
            q.setMaxResults(viewL);
        }
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllViewsCount(Long technologyId) throws Exception {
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
        int count = ((Long)q.iterate().next()).intValue();
        return count;
    }
    
    public List getAllGroups(Long technologyId, Long viewId, int startPosition) throws Exception {
        String orderClause = " order by myGroup."+(groupSortDir?groupSortCol:groupSortCol+" desc");
        String prefix = "select distinct myGroup from StudyGroup as myGroup";
        Query q; 
        if(isFilter())
            q = hibSess.createQuery(prefix+
                                    filter.getGroupString(technologyId)+orderClause);
        else {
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
        if(viewL > 0 && startPosition >= 0) {
            q.setFirstResult(startPosition);
            q.setMaxResults(viewL);
        }
        java.util.List list = q.list();
        return list;
    }
    
    public int getAllAssaysCount(Long technologyId, Long viewId, Long groupId) throws Exception {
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
        String quer = promptNames ? "select obj.id, obj.visibleName from StudyGroup obj "+
                                   "where obj.technology = :technid order by obj.visibleName" : 
            "select obj.id, obj.identifString from StudyGroup obj where obj.technology = :technid "+
            "order by obj.identifString";
        Query q = hibSess.createQuery(quer);
        q.setLong("technid", technologyId.longValue());
        return q.list();
    }

    public List promptGroupsForView(Long viewId, boolean promptNames) throws Exception {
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
        java.util.List list1 = getAllObjectsForTechnology(cl,null); /** objects without technology */
        java.util.List list2 = getAllObjectsForTechnology(cl); /** current technology */
        return PromptUtil.getObjectPrompterFrom2Lists(list1, list2, objId);
    }

    public String getObjectPrompterForTechnologyAll(Class cl, Long objId) throws Exception {
        java.util.List list1 = getAllObjectsForTechnology(cl,null); /** objects without technology */
        return PromptUtil.getObjectPrompterFromList(list1, objId);
    }

    public String getAliquotSearchPrompter(Class cl, String fieldName) throws Exception {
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
        xyz.append("</select></td>"); 
        return xyz.toString();
    }

    public String getAliquotSearchDatePrompter(String fieldName) {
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
        StringBuffer xyz = new StringBuffer();
        if(!isEntityName(depTable))
            throw new IllegalArgumentException("Invalid entity name: "+depTable);
        long serverId = Long.parseLong(indepId.trim());
        Session ses11 = WebappConfig.getSamplesSessionFactory().openSession();

        Query q = ses11.createQuery("from "+depTable+" myObj where myObj.server = :server");
        q.setLong("server", serverId);

        java.util.List list = q.list();
        xyz.append("<select name=\"").append(dependent).append("\"");
        xyz.append(">\r\n");
        if(optional) xyz.append("<option value=\"0\">"); /** empty first item */        
        if(list != null) {
            java.util.Iterator iter = list.iterator();
            while (iter.hasNext()) {
                Dependency dep = (Dependency)iter.next();
                Persistent obj = dep.getClient();
                xyz.append("<option value=\"").append(obj.getId()).append("\">").append(obj.getVisibleName());
            }
        }
        xyz.append("\r\n</select>");
        ses11.close();
        return xyz.toString();
    }


    private static boolean isEntityName(String name) {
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

        java.util.List depList = null;        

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
                if(obj.getId().equals(objId)) xyz.append("<option selected value=\"");
                else                          xyz.append("<option value=\"");
                xyz.append(obj.getId()).append("\">").append(obj.getLoginName());
            }    
        } else {      
            depList = ses11.createQuery("from AssayUser").list();
            xyz.append(PromptUtil.getUserPrompterFromList(depList, objId));
        }
        ses11.close();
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
                xyz.append(obj.getId()).append("\">").append(obj.getLoginName());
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
}
