package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayUser;
import assays.hibernate.Parameter;
import assays.hibernate.PendingExport;
import assays.hibernate.PendingTask;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.TechnologyData;
import assays.pri.WebappConfig;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.servlet.http.HttpServletRequest;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Per-user state: the Hibernate session, the current technology, view, group and assay, and
 * objects staged between requests. Methods that return an int use 0 for done, 1 for rejected and 2
 * for invalid fields.
 */
public final class UserHttpSession {

      private Session hibSess = null;
      private FileString protocolFileString = null;
      private FileString dataFileString = null;
      private File protTechnDirectory = null;
      private File dataTechnDirectory = null;
      private String[] additionalSimsRef = null;
      private int simsRefType = 0;
      private TechnologyData tempTechnologyData = null;
      private String tempSysId = null;
      private boolean tempMultiple = false;
      private String tempCohortName;
      private AssayUser currentUser = null;
      private int technolCount = 0;
      private ViewAssayManager vam = null;
      private ViewGroupManager vgm = null;
      private ViewViewManager vvm = null;
     
      private Technology currentTechnology = null;
      private StudyView currentStudyView = null;
      private StudyGroup currentStudyGroup = null;
      private Assay currentAssay = null;                  

      // Sessions transaction objects used in implementation
      private StudyGroup tempStudyGroup = null;
      private Assay tempAssay = null;
    
      private HashMap<String,String> filterValues = null;

/**
 * Assay creation
 *
 * @throws Exception
 */
    private int addAssayAdditional(RequestParser request, boolean newGroup) throws Exception {
        // Always returned as 0.
        int rezult = 0;
        int currentMax = currentAssay.getIdentif().intValue();
        String curentStgrId = currentStudyGroup.getIdentifString();
        if (additionalSimsRef != null) {
            // Starts at 1, so the first reference is not turned into an extra assay here. Each
            // entry must have the form "id/name"; an entry without '/' makes substring throw.
            for (int i = 1; i < additionalSimsRef.length; i++) {
                tempAssay = new Assay();
                tempAssay.setVisibleName(request.getParameter("assayId"));
 // process sims reference
                String idAndName = additionalSimsRef[i];
                int j = idAndName.indexOf('/');
                String id = idAndName.substring(0,j);
                String name = idAndName.substring(j+1);
                tempAssay.setSimsRefId(name);
                tempAssay.setSimsCollectionName(tempCohortName);
                tempAssay.setSimsReference(new Long(id),simsRefType);
                // Numbers continue from the current assay. If its identif is 5 and there are three
                // references, the two extra assays get 6 and 7.
                currentMax++;
                tempAssay.setIdentif(new Long(currentMax));
                tempAssay.setIdentifString(Assay.makeIdentifString(curentStgrId,currentMax));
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
                        // When a new group was requested and the parameter also has a group
                        // column, the assay takes the value read from the "sg_" field instead of
                        // its own field.
                        if (!fromGroup) {
                            value = getParameterValue(fieldName, param, request);
                        }
                        Object[] args = new Object[] { value };
                        // The setter must exist on Assay as set<column> taking one String;
                        // otherwise getMethod throws NoSuchMethodException.
                        Method setMethod = Assay.class.getMethod("set" + fieldName, paramTypes);
                        setMethod.invoke(tempAssay, args);
                    }
                }
                tempAssay.setTechnology(currentTechnology);
                tempAssay.setCreateInfo(currentUser);
                tempAssay.setComment(getComment(request));
// Database interaction
                Transaction tx = null;
                try {
                    // Each extra assay commits in its own transaction, so a failure rolls back
                    // only that assay, and those saved before it stay.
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
        int rezult = 0;
        // Cleared first so the invalid-field check below reflects only this request.
        clearInvalidFields();
        if (currentUser == null)
            return 1;
        Assay tmpAssay = getCurrentAssay();
        if (tmpAssay == null)
            return 1;
        String sysId = request.getParameter("sysId");
        // The request must carry sysId, and it must match the current assay's id, or nothing is
        // changed.
        if (!sysId.equals(tmpAssay.getId().toString()))
            return 1;
        tmpAssay.setVisibleName(request.getParameter("assayId"));
        processSimsRef(request,tmpAssay);
        String identifString = tmpAssay.getIdentifString();
        // An assay that already has an identif string keeps its identifiers.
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
                // Cleared after the commit so that a failure while deleting or renaming files does
                // not roll back a transaction that has already committed; the exception still
                // propagates.
                tx = null;
                deleteProtocolFile(protocolFileString.getDeletedFileNames());
                deleteDataFile(dataFileString.getDeletedFileNames());
                renameTempFile(tmpAssay.getId());
            } catch (Exception e) {
                if (tx != null)
                    tx.rollback();
                throw e;
            } finally {
                // The session is closed after every update that reached the database, successful
                // or not.
                hibSess.close();
                resetTransactionObjects();
            }
        }
        return rezult;
    }

    public void saveAssay(RequestParser request, boolean newGroup) throws Exception {
        // Stages the new assay, and a new group when asked, in the session fields without touching
        // the database.
        tempAssay = new Assay();
        if (newGroup)
            tempStudyGroup = new StudyGroup();
        // Both fields refer to the same staged assay.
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
        // A sysId of "0" marks the staged save as multiple.
        tempMultiple = tempSysId.equals("0");
        tempAssay.setIdentif(new Long(request.getParameter("identif")));
        tempAssay.setIdentifString(request.getParameter("identifString"));
        tempAssay.setComment(getComment(request));
        tempAssay.setVisibleName(request.getParameter("assayId"));
        tempAssay.setProtocolFiles(getProtocolFileString().getContents(request));
        tempAssay.setDataFiles(getDataFileString().getContents(request));
        Assay curAssay = getCurrentAssay();
        // The staged assay keeps the group and the creation and modification data of the current
        // assay.
        if (curAssay != null) {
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
            // A staged group starts with no protocol or data files.
            tempStudyGroup.setProtocolFiles(null);
            tempStudyGroup.setDataFiles(null);
        }
    }

    public int importBatchAssay() throws Exception {
        int rezult = 0;
        boolean start = true;
        String batchId = null;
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
            // Invalid rows are skipped and the result becomes 2, but the loop goes on.
            if (isInvalidField()) {
                rezult = 2;
                continue;
            }

            // The identif string of the first valid assay becomes the batch id of every assay in
            // this import.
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
                // Files are processed inside the transaction, so a failure there also rolls back
                // this assay's insert; assays imported earlier remain.
                analyser.ProcessFiles(tempAssay);
                tx.commit();
                vam.changeAssayTotal(1);
                // After the loop this holds the last assay imported.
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
        // Returns the new id, or 0 when no user is logged in.
        Long rezult = new Long(0);
        if (currentUser == null)
            return rezult;
        Transaction tx = null;
        try {
            // A null id makes save insert a new row and assign a fresh id.
            ape.setId(null);
            ape.setCreateInfo(currentUser);
            tx = hibSess.beginTransaction();
            hibSess.save(ape);
            tx.commit();
            rezult = ape.getId();
            // The id is known only after the first commit, so top-level exports point exportId at
            // themselves in a second transaction. A saved id of 42 gives an exportId of 42. If
            // this second step fails, the first row stays committed.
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

    /**
     * Level 0 links a view, 1 a group and 2 an assay; techDat must be of that type or the cast
     * throws. Any other level saves the task with no link. No transaction is begun here.
     */
    public void addPendingTask(PendingTask pending, TechnologyData techDat, int level) {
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

    /**
     * Deletes every pending task that references the assay. It runs inside the caller's
     * transaction and rolls back with it.
     */
    private void deletePendingTask(Assay assay) {
        Query q = hibSess.createQuery("select myPen from PendingTask as myPen" +
                " where myPen.assay = :kid");
        q.setLong("kid", assay.getId().longValue());
        List pens = (List) q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingTask pen = (PendingTask) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    /**
     * Same as for an assay, keyed on the study group.
     */
    private void deletePendingTask(StudyGroup study) {
        Query q = hibSess.createQuery("select myPen from PendingTask as myPen" +
                " where myPen.studyGroup = :kid");
        q.setLong("kid", study.getId().longValue());
        List pens = (List) q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingTask pen = (PendingTask) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    /**
     * Same as for an assay, keyed on the study view.
     */
    private void deletePendingTask(StudyView view) {
        Query q = hibSess.createQuery("select myPen from PendingTask as myPen" +
                " where myPen.studyView = :kid");
        q.setLong("kid", view.getId().longValue());
        List pens = (List) q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingTask pen = (PendingTask) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    /**
     * Deletes every pending export that references the assay, inside the caller's transaction.
     */
    private void deletePendingExport(Assay assay) {
        Query q = hibSess.createQuery("select myPen from PendingExport as myPen" +
                " where myPen.assay = :kid");
        q.setLong("kid", assay.getId().longValue());
        List pens = (List) q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingExport pen = (PendingExport) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    /**
     * Same as for an assay, keyed on the study group.
     */
    private void deletePendingExport(StudyGroup study) {
        Query q = hibSess.createQuery("select myPen from PendingExport as myPen" +
                " where myPen.studyGroup = :kid");
        q.setLong("kid", study.getId().longValue());
        List pens = (List) q.list();
        if (pens.size() > 0) {
            Iterator penIterator = pens.iterator();
            while (penIterator.hasNext()) {
                PendingExport pen = (PendingExport) penIterator.next();
                hibSess.delete(pen);
            }
        }
    }

    /**
     * Same as for an assay, keyed on the study view.
     */
    private void deletePendingExport(StudyView view) {
        Query q = hibSess.createQuery("select myPen from PendingExport as myPen" +
                " where myPen.studyView = :kid");
        q.setLong("kid", view.getId().longValue());
        List pens = (List) q.list();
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
        if (currentUser == null || assayArray == null)
            return null;
        // An empty array makes this index throw.
        Assay firstAssay = (Assay) getObjectById(Assay.class, assayArray[0]);
        if (firstAssay == null)
            return null;
        // Every flag starts true, and the first assay is compared with each of the others; ids
        // that are not found are skipped.
        boolean[] batchBools = new boolean[64];
        for (int i = 0; i < 64; i++)
            batchBools[i] = true;
        for (int i = 1; i < assayArray.length; i++) {
            Assay tmpAssay = (Assay) getObjectById(Assay.class, assayArray[i]);
            if (tmpAssay != null)
                firstAssay.compareWith(batchBools, tmpAssay);
        }
        return batchBools;
    }

    public int checkAssaysBatchEdit(Long[] assayArray, HttpServletRequest request) throws Exception {
        int rezult = 0;
        clearInvalidFields();
        if (currentUser == null || assayArray == null)
            return 1;
        // The request values are applied to the first assay in memory only, for validation;
        // nothing is saved here.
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
                String value = getParameterValue0(fieldName, param, request);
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
        int rezult = 0;
        if (currentUser == null || assayArray == null)
            return 1;
        Transaction tx = null;
        try {
            List paramList = getAllObjectsForTechnology(Parameter.class);
            // One transaction covers every assay, so a failure leaves all of them unchanged.
            tx = hibSess.beginTransaction(); // Begin Transaction
            for (int i = 0; i < assayArray.length; i++) {
                // Ids with no assay are skipped.
                Assay tmpAssay = (Assay) getObjectById(Assay.class, assayArray[i]);
                if (tmpAssay != null) {
                    Iterator paramIterator = paramList.iterator();
                    Class[] paramTypes = { String.class };
                    while (paramIterator.hasNext()) {
                        Parameter param = (Parameter) paramIterator.next();
                        String fieldName = param.getAssayColumnNameF();
                        if (fieldName != null && !fieldName.equals("")) {
                            // A null value means the field keeps its current content.
                            String value = getParameterValue0(fieldName, param, request);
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
        if (currentUser == null)
            return 1;
        Assay tmpAssay = getCurrentAssay();
        if (tmpAssay == null)
            return 1;
        if (!selfId.equals(tmpAssay.getId().toString()))
            return 1;

        // Reloaded from the database so the pending, file error and exported flags used below are
        // current.
        hibSess.refresh(tmpAssay);

// Database interaction
        Transaction tx = null;
        try {
            tx = hibSess.beginTransaction();
            // Dependent pending tasks and exports are removed in the same transaction and before
            // the assay itself.
            if (tmpAssay.isPending() || tmpAssay.isFileError())
                deletePendingTask(tmpAssay);
            if (tmpAssay.isExported())
                deletePendingExport(tmpAssay);
            hibSess.delete(tmpAssay);
            tx.commit();
            vam.changeAssayTotal(-1);
            // Files are removed only after the commit, so a failed delete leaves them on disk.
            deleteProtocolFile(protocolFileString.getAllFileNames());
            deleteDataFile(dataFileString.getAllFileNames());

        } catch (Exception e) {
            if (tx != null)
                tx.rollback();
            throw e;
        } finally {
            hibSess.close();
            resetTransactionObjects();
            // Cleared even when the delete fails.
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
        // If the id is not found, the current assay becomes null and the current group is left as
        // it was.
        currentAssay = (Assay) getObjectById(Assay.class, assayId);
        if (currentAssay != null)
            currentStudyGroup = currentAssay.getStudyGroup();
    }

    public void setCurrentStudyGroup(String groupId) throws Exception {
        // Cleared so the selected assay cannot belong to a group other than the one selected.
        currentAssay = null;
        currentStudyGroup = (StudyGroup) getObjectById(StudyGroup.class, groupId);
    }

    public void setCurrentStudyView(String viewId) throws Exception {
        currentAssay = null;
        currentStudyGroup = null;
        // Group and assay are cleared because they may not belong to the new view.
        currentStudyView = (StudyView) getObjectById(StudyView.class, viewId);
    }

    public void setCurrentTechnology(String technologyId) throws Exception {
        // All filters, batch state, manager values and the group and assay selection are cleared
        // before the new technology is loaded, even if it is not found.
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
        if (currentTechnology != null) {
            initializeRights();
            // currentUser must be set here. For non-write-administrators, the defaults set above
            // are replaced by their access row for this technology, or else by their row with no
            // technology. Only the first matching row is used, and with neither the defaults
            // stand.
            if (!currentUser.isWriteAdministrator()) {
                Query q = hibSess.createQuery("from TechnologyAccess rights " +
                        "where rights.user = :current and rights.technology = :technol");
                q.setLong("current", currentUser.getId().longValue());
                q.setLong("technol", currentTechnology.getId().longValue());
                List list = (List) q.list();
                if (list.size() > 0) {
                    TechnologyAccess access = (TechnologyAccess) list.get(0);
                    initializeRights(access.getCanCreateSGX().intValue(), access.getVocabularyAccess().intValue(), access.getConfigurationAccess().intValue(), access.getDataExportRights().intValue(), access.getDataFileExportRightsX().intValue(), access.getDataTransferRightsX().intValue());
                } else {
                    q = hibSess.createQuery("from TechnologyAccess rights " +
                            "where rights.user = :current and rights.technology is null");
                    q.setLong("current", currentUser.getId().longValue());
                    list = (List) q.list();
                if (list.size() >0) {
                    TechnologyAccess access = (TechnologyAccess) list.get(0);
                    initializeRights(access.getCanCreateSGX().intValue(), access.getVocabularyAccess().intValue(), access.getConfigurationAccess().intValue(), access.getDataExportRights().intValue(), access.getDataFileExportRightsX().intValue(), access.getDataTransferRightsX().intValue());
                    }
                }
            }
            String technDir = getTechnologyFtpDirectory();
            protTechnDirectory = new File(WebappConfig.getProtocolDirectory(), technDir);
            // mkdir creates only the last directory level and its result is ignored. An existing
            // directory is accepted, but the configured parent must already exist.
            protTechnDirectory.mkdir();
            dataTechnDirectory = new File(WebappConfig.getDataDirectory(), technDir);
            dataTechnDirectory.mkdir();
            buildMetaDataI();
        }
    }

    public boolean withTechnologies() throws Exception {
        // A non-admin with exactly one technology gets no technology choice.
        return isAdminSession() || technolCount != 1;

    }

    public String getTechnologyPrompter() throws Exception{
        if (isWriteAdminSession()) {
            return getObjectPrompter(Technology.class, null);
        } else {
            Query q = hibSess.createQuery("from TechnologyAccess rights " +
                    "where rights.user = :current");
            q.setLong("current", currentUser.getId().longValue());
            List list1 = (List) q.list();
            // A negative count makes the prompter combine the access rows with the full technology
            // list.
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
}
