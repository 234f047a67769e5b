package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
import assays.hibernate.TechnologyData;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ViewBatchManager {
    //associated user session
    private UserHttpSession userSession;
    // total count of selected objects
    private int total;
    // list of objects currently selected (checked on the form)
    private HashSet<Long> batch;
    // flag indicating that the 'list' is some 'unchecked'
    private boolean checked;
    // top (0), middle (1), Bottom (2), By owner (3)
    private int level;
    // topic (1) or ownership (2)
    private int cause;

    /** Creates a new instance of ViewBatchManager
     * @param session associated UserHttpSession object
         * @param count integer, total number of selected objects
         * @param level 0, 1, 2, 3 (see above)
     * @param cause 1: topic, 2: ownership
     */
    public ViewBatchManager(UserHttpSession session, int count, int level, int cause) {
        total = count;
        userSession = session;
        batch = new HashSet<Long>(count);
        // set checked
        checked = true;
        this.level = level;
        this.cause = cause;
    }

    /**
     * Check all operation, actually meaning 'set unchecked all visible items'
     */
    public void checkAll() {
        checked = false;
        batch.clear();
        // get all visible records
        List objList = null;
        final Long technId = userSession.getCurrentTechnologyId();

        try {
                // making list of all visible records
            if(level == 2) {
                ViewAssayManager vam = userSession.getViewAssayManager();
                Long groupId = vam.getAssayGroupId();
                objList = userSession.getAllAssays(technId, null, groupId, -1);
            }
            else if(level == 1) {
                ViewGroupManager vgm = userSession.getViewGroupManager();
                Long viewId = vgm.getGroupViewId();
                objList = userSession.getAllGroups(technId, viewId, -1);
            }
            else if(level == 0) {
                objList = userSession.getAllViews(technId, -1);
            }
            else if(level == 3) {
                return;
            }
            // loop through
            Iterator rowIter = objList.iterator();
            // check for rights according to cause
            int myRights;
            Long objId;
            if(level == 2) {
                Assay assay;
                while(rowIter.hasNext()) {
                    assay = (Assay)rowIter.next();
                    myRights = userSession.getGrantedRights(assay.getStudyGroup());
                    objId = assay.getId();
                    // add if rights are insufficient for the given pivot (topic or ownership)
                    if(cause == 1 & myRights < 3000 | cause == 2 & myRights < 1000)
                        batch.add(objId);
                }
            }
            else if(level == 1) {
                StudyGroup group;
                while(rowIter.hasNext()) {
                    group = (StudyGroup)rowIter.next();
                    myRights = userSession.getGrantedRights(group);
                    objId = group.getId();
                    // add if rights are insufficient for the given pivot (topic or ownership)
                    if(cause == 1 & myRights < 3000 | cause == 2 & myRights < 1000)
                        batch.add(objId);
                }
            }
            else if(level == 0) {
                StudyView view;
                while(rowIter.hasNext()) {
                    view = (StudyView)rowIter.next();
                    myRights = userSession.getGrantedRights(view.getOwner(), view.getOwnerGroup());
                    objId = view.getId();
                    // add if rights are insufficient for the given pivot (topic or ownership)
                    if(cause == 1 & myRights < 3000 | cause == 2 & myRights < 1000)
                        batch.add(objId);
                }
            }
        }
        catch(Exception ex) { uncheckAll(); }

    }

        /**
         * Uncheck all  operation, actually meaning 'set checked all items'
         */
        public void uncheckAll() {
                checked = true;
                batch.clear();
        }

    /**
     * Set/unset given bject id in the batch list
     * @param objId Long, Id of the object
     */
    public void changeCheck(Long objId) {
        if(! batch.add(objId))
            batch.remove(objId);
    }

    /**
     * Return integer, count of selected items
     */
    public int getSelectedCount() {
        int size = batch.size();
        return checked ? size : total - size;
    }

    /**
     * Check if given array element corresponds to a selected object
     * @param objId Long id of a check box
     * @return boolean, true if corresponding object is selected
     */
    public boolean isSelected(Long objId) {
        return checked ? batch.contains(objId) : ! batch.contains(objId);
    }

    /**
     * Return array containing Ids of selected objects
     * @return Long[]
     */
    public Long[] getBatchArray() {
        // get count and check for non-zero
        int size = getSelectedCount();
        if(size < 1)
            return null;
        // allocate the array
        Long[] result = new Long[size];
        int index = 0;
        if(checked) {
            // easy - get all elements one-by-one
            Iterator<Long> batchIter = batch.iterator();
            while(batchIter.hasNext())
                result[index++] = batchIter.next();
       }
        // selected are all visible objects that are not in the batch list
       else {
            List objList = null;
            final Long technId = userSession.getCurrentTechnologyId();
            try {
                    // making list of all visible records
                if(level == 2) {
                    ViewAssayManager vam = userSession.getViewAssayManager();
                    Long groupId = vam.getAssayGroupId();
                    objList = userSession.getAllAssays(technId, null, groupId, -1);
                }
                else if(level == 1) {
                    ViewGroupManager vgm = userSession.getViewGroupManager();
                    Long viewId = vgm.getGroupViewId();
                    objList = userSession.getAllGroups(technId, viewId, -1);
                }
                else if(level == 0) {
                    objList = userSession.getAllViews(technId, -1);
                }
                else if(level == 3) {
                    objList = userSession.getAllGroups(technId, null, -1);
                }
                // loop through
                Iterator rowIter = objList.iterator();
                Long objId;
                TechnologyData techData;
                while(rowIter.hasNext()) {
                    techData = (TechnologyData)rowIter.next();
                    objId = techData.getId();
                    if(! batch.contains(objId))
                        result[index++] = objId;
                }
            }
            catch(Exception ex) { return null; }

        }
        return result;
    }
}
