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
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

public final class UserHttpSession {

    private Session hibSess = null; 

    private FileString protocolFileString = null;
    private FileString dataFileString = null;

    private TechnologyData tempTechnologyData = null;
    private String tempSysId = null;
    private boolean tempMultiple = false;

    /************   User info *********************/

    private AssayUser currentUser = null;

    /************ Header View Managers ******************/

    private ViewAssayManager vam = null;
    private ViewGroupManager vgm = null;
    private ViewViewManager vvm = null;
    private ViewBatchManager batchMan = null;


    /************* Main Html and Displayed DB Objects ************/

    private Technology currentTechnology = null;
    private StudyView currentStudyView = null;
    private StudyGroup currentStudyGroup = null;
    private Assay currentAssay = null;

    private StudyView tempStudyView = null;
    private StudyGroup tempStudyGroup = null;

    public int ProcessStudyViewMembership(Long viewId) throws Exception {
        Long[] studyArray = batchMan.getBatchArray();
        StudyView stView = (StudyView) getObjectById(StudyView.class, viewId);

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
                        Object[] xy = (Object[]) memList.get(i);
                        ViewStudyMembership uvz = (ViewStudyMembership) xy[0];
                        hibSess.delete(uvz);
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

        HashSet<Long> xyz = new HashSet<Long> (studyArray.length);
        for (int i = 0; i < studyArray.length; i++) {
            xyz.add(studyArray[i]);
        }

        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            for (int i = 0; i < memList.size(); i++) {
                Object[] xy = (Object[]) memList.get(i);
                Long stId = (Long) xy[1];
                if (xyz.contains(stId)) {
                    xyz.remove(stId);
                } else {
                    ViewStudyMembership uvz = (ViewStudyMembership) xy[0];
                    hibSess.delete(uvz);
                }
            }

            Iterator iter = xyz.iterator();
            while (iter.hasNext()) {
                Long studyId = (Long) iter.next();

                StudyGroup stGroup = (StudyGroup) getObjectById(StudyGroup.class, studyId);
                
                ViewStudyMembership uvz = new ViewStudyMembership();
                uvz.setTheView(stView);
                uvz.setTheGroup(stGroup);
                uvz.setCreateInfo(currentUser);
                uvz.setComment("");
                uvz.setVisibleName("");
                hibSess.save(uvz);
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

        if (viewId.equals(vgm.getGroupViewId())) {
            vgm.setGroupViewId(null);
        }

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

            if (tmpView.isPending() || tmpView.isFileError()) {
                deletePendingTask(tmpView);
            }
            deletePendingExport(tmpView);
            hibSess.delete(tmpView);

            tx.commit();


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
            Method xyz = StudyView.class.getMethod("set" + fieldName, paramTypes);
            xyz.invoke(tempStudyView, args);
        }

        tempStudyView.setViewIdentif(new Long(getTopNum()));

        tempStudyView.setTechnology(currentTechnology);
        tempStudyView.setCreateInfo(currentUser);
        tempStudyView.setComment(getComment(request));
        tempStudyView.setVisibleName(request.getParameter("stgrId"));
        tempStudyView.setIdentif(new Long(request.getParameter("identif")));
        if (isStudyIdGener()) {
            tempStudyView.setIdentifString(request.getParameter("identifString"));
        } else {
            String identifString = request.getParameter("identifStringUser");
            int x = checkStudyViewId(identifString);
            if (x > 0) { 
                setInvalidFields("identifStringUser", x);
            } else {
                tempStudyView.setIdentifString(identifString);
            }

        }

        tempStudyView.setProtocolFiles(getProtocolFileString().getContents(request));
        tempStudyView.setDataFiles(getDataFileString().getContents(request));
        tempStudyView.setOwner(currentUser);
        tempStudyView.setOwnerGroup(currentUser.getDefaultUserGroup());
        processSimsRef(request, tempStudyView);

        if (isInvalidField()) {
            rezult = 2;
        } else {
            Transaction tx = null;
            try {
                tx = hibSess.beginTransaction();
                hibSess.save(tempStudyView);
                tx.commit();
                tx = null;

                vvm.changeViewTotal(1);
                renameTempFile(tempStudyView.getId());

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
            Method xyz = StudyView.class.getMethod("set" + fieldName, paramTypes);
            xyz.invoke(tmpView, args);
        }

        tmpView.setModifInfo(currentUser);
        tmpView.setComment(getComment(request));
        tmpView.setVisibleName(request.getParameter("stgrId"));

        if (!isStudyIdGener()) {
            String identifString = request.getParameter("identifStringUser");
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
            Method xyz = StudyView.class.getMethod("set" + fieldName, paramTypes);
            xyz.invoke(tempStudyView, args);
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
            Method xyz = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
            xyz.invoke(tempStudyGroup, args);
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
            Method xyz = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
            xyz.invoke(tmpGroup, args);
        }

        tmpGroup.setModifInfo(currentUser);
        tmpGroup.setComment(getComment(request));
        tmpGroup.setVisibleName(request.getParameter("stgrId"));

        if (!isStudyIdGener()) {
            String identifString = request.getParameter("identifStringUser");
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
            Method xyz = StudyGroup.class.getMethod("set" + fieldName, paramTypes);
            xyz.invoke(tempStudyGroup, args);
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

        if (groupId.equals(vam.getAssayGroupId())) {
            vam.setAssayGroupId(null);
        }

        hibSess.refresh(tmpGroup);

        Query q = hibSess.createQuery(
            "from Assay as myAssay where myAssay.studyGroup = :group");
        q.setLong("group", groupId.longValue());

        List assayList = q.list();
        
        int assayCount = assayList.size();

        Object[] prootoclFileNames = null;
        Object[] dataFileNames = null;

        try {
            tx = hibSess.beginTransaction();
            int index = 0;
            if (assayCount > 0) {
                prootoclFileNames = new Object[assayCount];
                dataFileNames = new Object[assayCount];
                Assay tmpAssay = null;
                Iterator assayIterator = assayList.iterator();
                while (assayIterator.hasNext()) {
                    tmpAssay = (Assay) assayIterator.next();
                    prootoclFileNames[index] = FileString.getAllFileNames(2, 
                        false, tmpAssay.getProtocolFiles(), tmpAssay.getId());
                    dataFileNames[index] = FileString.getAllFileNames(2, 
                        true, tmpAssay.getDataFiles(), tmpAssay.getId());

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

            for (int i = 0; i < assayCount; ++i) {
                deleteProtocolFile((String[]) prootoclFileNames[i]);
                deleteDataFile((String[]) dataFileNames[i]);
            }
            deleteProtocolFile(protocolFileString.getAllFileNames());
            deleteDataFile(dataFileString.getAllFileNames());

            vam.changeAssayTotal(-assayCount);
            vgm.changeGroupTotal(-1);
        } catch (Exception e) {
            if (tx != null) {
                tx.rollback();
            }
            throw e;
        } finally {
            hibSess.close();

            currentAssay = null;
            currentStudyGroup = null;
            resetTransactionObjects();
        }


        return 0;
    }

}
