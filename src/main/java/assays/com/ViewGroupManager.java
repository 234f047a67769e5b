package assays.com;

public class ViewGroupManager {
    //associated user session
    private UserHttpSession userSession;
    // total count of listed study groups, -1 until counted
    private int total;
    // view whose study groups are listed, null for the groups of all views
    private Long viewId;

    /** Creates a new instance of ViewGroupManager
     * @param session associated UserHttpSession object
     */
    public ViewGroupManager(UserHttpSession session) {
        userSession = session;
        clearValues();
    }

    /**
     * Forget the view and the total (technology or filter changed)
     */
    public void clearValues() {
        viewId = null;
        total = -1;
    }

    /**
     * Return integer, count of the study groups listed on the pages (the current filter, or the
     * groups of the view, or all groups of the technology); counted once, then kept up to date
     * by changeGroupTotal
     */
    public int getGroupTotal() {
        if(total < 0) {
            try {
                total = userSession.getAllGroupsCount(userSession.getCurrentTechnologyId(), viewId);
            }
            catch(Exception ex) { return 0; }
        }
        return total;
    }

    /**
     * Add to the total (groups added or deleted)
     * @param count int, negative for deleted groups
     */
    public void changeGroupTotal(int count) {
        if(total >= 0)
            total += count;
    }

    public Long getGroupViewId() {
        return viewId;
    }

    /**
     * Set the view whose study groups are listed; the total is counted anew
     * @param id Long, id of the study view, null for all views
     */
    public void setGroupViewId(Long id) {
        viewId = id;
        total = -1;
    }
}
