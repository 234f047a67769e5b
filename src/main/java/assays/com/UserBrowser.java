package assays.com;

import assays.hibernate.Assay;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.StudyGroup;
import assays.hibernate.TechnologyAccess;

import java.util.Iterator;
import java.util.List;

public final class UserBrowser implements Iterator { // iterator object for UserBrowser.jsp
    private UserHttpSession session;
    private Iterator objIterator;
    private List objList;
    // local user id and findings of 'me' in a tested role
    private AssayUser me = null;
    private Class curClass; // current class
    public UserBrowser(final UserHttpSession session, final AssayUser user) {
        this.session = session;
        me = user;
    }

    /**
     * Process StudyGroups table: get list of StudyGroup records in which current user is
     * either creator or modifier, or onwer. The list is loaded only for fewer than 1000 records.
     * @return count of records, or -1 (usual failure marker)
     */
    public int processStudyTable() {
        int cnt = -1;
        curClass = StudyGroup.class;
        final Long userId = me.getId();
        try {
            cnt = session.getAllUserGroupsCount(userId);
            if(cnt < 1000)
                objList = session.getAllUserGroups(userId);
        }
        catch(Exception ex) {
            Util.writeLog("UserBrowser", ex.getMessage(), "");
            cnt = -1;
        }
        return cnt;
    }

    /**
     * Process Assay table: get list of Assay records in which current user is either
     * creator or modifier. The list is loaded only for fewer than 1000 records.
     * @return count of records, or -1 (usual failure marker)
     */
    public int processAssayTable() {
        int cnt = -1;
        curClass = Assay.class;
        final Long userId = me.getId();
        try {
            cnt = session.getAllUserAssaysCount(userId);
            if(cnt < 1000)
                objList = session.getAllUserAssays(userId);
        }
        catch(Exception ex) {
            Util.writeLog("UserBrowser", ex.getMessage(), "");
            cnt = -1;
        }
        return cnt;
    }

    /**
     * Generic getter for PersistentAssay extensions
     * @param tableClass
     * @return true if no error
     */
    public boolean processTable(final Class tableClass) {
        curClass = tableClass;
        try {
            objList = session.getAllObjects(tableClass);
        }
        catch(Exception ex) {
            Util.writeLog("UserBrowser", ex.getMessage(), "");
            return false;
        }

        return true;
    }

    /* *********** Implementation of the Iterator *************** */
    public Iterator iterator() {
        objIterator = objList.iterator();
        return this;
    }
    public boolean hasNext() {
        return objIterator.hasNext();
    }
    public Object next() {
        boolean empty = true;
        final AssayPersistent obj = (AssayPersistent)objIterator.next();
        // get 'me's rights to this object
        final AssayUser creator = obj.getCreator();
        final AssayUser modifier = obj.getModifier();
        final StringBuffer sb = new StringBuffer();
        sb.append(obj.toString()).append("\t");
        if(me.isEqual(creator)) {
            sb.append("creator");
            empty = false;
        }
        sb.append("\t");
        if(me.isEqual(modifier)) {
            sb.append("modifier");
            empty = false;
        }
        sb.append("\t");
        if(curClass.equals(StudyGroup.class)) {
            if(me.isEqual(((StudyGroup)obj).getOwner())) {
                sb.append("owner");
                empty = false;
            }
        }
        else if(curClass.equals(AssayUserRights.class)) { // granted by/to
            if(me.isEqual(((AssayUserRights)obj).getGrantedBy())) {
                sb.append("granted by");
                empty = false;
            }
            sb.append("\t");
            if(me.isEqual(((AssayUserRights)obj).getGrantedTo())) {
                sb.append("granted to");
                empty = false;
            }
        }
        else if(curClass.equals(TechnologyAccess.class)) {
            if(me.isEqual(((TechnologyAccess)obj).getUser())) {
                sb.append("user");
                empty = false;
            }
        }
        return empty ? null : sb.toString();
    }

    public void remove() {
        return;
    }

}
