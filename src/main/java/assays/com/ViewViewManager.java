package assays.com;

public class ViewViewManager {
    //associated user session
    private UserHttpSession userSession;
    // total count of listed views, -1 until counted
    private int total;
    // view level (getTopNum) the total was counted for
    private int topNum;

    /** Creates a new instance of ViewViewManager
     * @param session associated UserHttpSession object
     */
    public ViewViewManager(UserHttpSession session) {
        userSession = session;
        clearValues();
    }

    /**
     * Forget the total (technology or filter changed)
     */
    public void clearValues() {
        total = -1;
    }

    /**
     * Return integer, count of the views listed on the pages (the current filter, or all views
     * of the technology at the current view level); counted once for each view level, then kept
     * up to date by changeViewTotal
     */
    public int getViewTotal() {
        if(total < 0 || topNum != userSession.getTopNum()) {
            try {
                topNum = userSession.getTopNum();
                total = userSession.getAllViewsCount(userSession.getCurrentTechnologyId());
            }
            catch(Exception ex) { total = -1; return 0; }
        }
        return total;
    }

    /**
     * Add to the total (views added or deleted)
     * @param count int, negative for deleted views
     */
    public void changeViewTotal(int count) {
        if(total >= 0)
            total += count;
    }
}
