package assays.com;

public class ViewAssayManager {
    //associated user session
    private UserHttpSession userSession;
    // total count of listed assays, -1 until counted
    private int total;
    // study group whose assays are listed, null for the assays of all groups
    private Long groupId;

    /** Creates a new instance of ViewAssayManager
     * @param session associated UserHttpSession object
     */
    public ViewAssayManager(UserHttpSession session) {
        userSession = session;
        clearValues();
    }

    /**
     * Forget the group and the total (technology or filter changed)
     */
    public void clearValues() {
        groupId = null;
        total = -1;
    }

    /**
     * Return integer, count of the assays listed on the pages (the current filter, or the
     * assays of the group, or all assays of the technology); counted once, then kept up to date
     * by changeAssayTotal
     */
    public int getAssayTotal() {
        if(total < 0) {
            try {
                total = userSession.getAllAssaysCount(userSession.getCurrentTechnologyId(), null, groupId);
            }
            catch(Exception ex) { return 0; }
        }
        return total;
    }

    /**
     * Add to the total (assays added or deleted)
     * @param count int, negative for deleted assays
     */
    public void changeAssayTotal(int count) {
        if(total >= 0)
            total += count;
    }

    public Long getAssayGroupId() {
        return groupId;
    }

    /**
     * Set the group whose assays are listed; the total is counted anew
     * @param id Long, id of the study group, null for all groups
     */
    public void setAssayGroupId(Long id) {
        groupId = id;
        total = -1;
    }
}
