package assays.com;

import assays.hibernate.MetadataManager;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public final class FilterObject {
    public FilterObject() {
        try {
            jbInit();
        }
        catch(Exception ex){
           ex.printStackTrace();
        }
    }
    // text of filters for groups and assays (not including selected views and selected etc)
    // but including dynamic filter by Id; text does not include WHERE prefix
    private String viewString = null;
    private String groupString = null;
    private String assayString = null;
    // length of Id fragment for view and group
    private int viewIdLength = 0;
    private int groupIdLength = 0;
    // owner/ownerGroup strings for views and groups
    private String ownerStringForView = null;
    private String ownerStringForGroup = null;
    // hql string constructors
    public final static int LIKE = 1;
    public final static int EQUAL = 2;
    public final static int LESS_THAN = 3;
    public final static int GREATER_THAN = 4;
    private final static String[] myConstr = {"", "like", "equal", "less than", "greater than"};

    /**
     * Check if any item for tab correspond to the given level is actually filtered.
     * That is treated as an indication that the tab is visible.
     * Note that non-empty record for a filtered item may belong to an unfiltered item
     * because objects are organized into hierarchy and lower-level object may belong
     * to a unfiltered parent.
     * @param level integer, 0 - top, 1 - middle,...; 3 - view by owner
     * @return true if any item/owner is filtered at this level.
     */
    public boolean isFiltered(int level) {
        boolean filtered = false;
        switch(level) {
            case 0:
                filtered = viewString != null;
                break;
            case 1:
                filtered = groupString != null;
                break;
            case 2:
                filtered = assayString != null;
                break;
            case 3: // case "view by owner": check by owner
                filtered = ownerStringForView != null || ownerStringForGroup != null;
                break;
            default:
                break;
        }
        return filtered;
    }

    /**
     * Return list of currently filtered levels, comma-separated
     * @return text naming the filtered levels
     */
    public String getFilterText() {
        StringBuffer sb = new StringBuffer();
        boolean appended = false;
        sb.append(MetadataManager.getString("filter_on"));
        if(viewString != null) {
            sb.append(" ").append(MetadataManager.getTopPlural());
            appended = true;
        }
        if(groupString != null) {
            sb.append(appended ? ", " : " ").append(MetadataManager.getMiddlePlural());
            appended = true;
        }
        if(assayString != null) {
            sb.append(appended ? ", " : " ").append(MetadataManager.getBottomPlural());
            appended = true;
        }
        if(ownerStringForView != null || ownerStringForGroup != null) {
            sb.append(appended ? ", " : " ").append(MetadataManager.getString("owners"));
        }
        return sb.toString();
    }

    /**
     * Constructor for filter prompter
     * @param constrId integer contructor id (see above) or null for initial prompt
     * @return filter prompter
     */
    public static String getConstrPrompter(Integer constrId) {
        final StringBuffer sb = new StringBuffer();
        final int j = constrId == null ? 0 : constrId.intValue();
        for(int i=1; i<myConstr.length; i++) {
            sb.append("<option ");
            if(i == j)
                sb.append("selected ");
            sb.append("value=\"").append(i).append("\">").append(myConstr[i]);
        }
        return sb.toString();
    }

    private static boolean isPropertyName(final String name) {
        if(name == null || name.length() == 0)
            return false;
        boolean segmentStart = true;
        for(int i=0; i<name.length(); i++) {
            final char ch = name.charAt(i);
            if(segmentStart) {
                if(!Character.isJavaIdentifierStart(ch))
                    return false;
                segmentStart = false;
            }
            else if(ch == '.')
                segmentStart = true;
            else if(!Character.isJavaIdentifierPart(ch))
                return false;
        }
        return !segmentStart;
    }

    private static String processApostrophes(String input) {
        final StringBuffer sb = new StringBuffer();
        for(int i=0; i<input.length(); i++) {
            final char ch = input.charAt(i);
            sb.append(ch);
            if(ch == '\'')
                sb.append(ch);
        }
        return sb.toString();
    }

    public HashMap<String,String> setFilter(final HttpServletRequest request) {
        HashMap<String,String> filters = new HashMap<String,String>();
        StringBuffer sb = new StringBuffer();
        String idParam = request.getParameter("sw_id");
        String idValue;
        // views
        if(idParam != null && idParam.equals("0")) {
            // prompt for id; idValue is in sw_id11
            idValue = request.getParameter("sw_id11");
            if(idValue != null && !idValue.equals("0")) {
                filters.put("sw_id11", idValue);
                sb.append(" (myView.id = '").append(processApostrophes(idValue)).append("') and ");
            }
        }
        else { // prompt Id fragment; idValue is in sw_id12
            idValue = request.getParameter("sw_id12");
            if(idValue != null && !idValue.equals("")) {
                filters.put("sw_id12", idValue);
                sb.append(" (myView.").append("identifString").
                    append(" like '").append(processApostrophes(idValue)).append("%') and ");
            }
        }
        viewIdLength = sb.length(); // save Id fragment for future reference
        // other fields
        String[] keyArray = request.getParameterValues("sw_key");
        if(keyArray != null && keyArray.length > 1) {
            String[] valueArray = request.getParameterValues("sw_value");
            String key, value;
            for(int i=0; i<keyArray.length; i++) {
                value = valueArray[i];
                if(value != null && !value.equals("") && isPropertyName(keyArray[i])) {
                    key = "sw_" + keyArray[i]; // key name for param
                    String keyFlag = request.getParameter(key);
                    if(keyFlag != null && keyFlag.equals("1"))
                        value = value + '%';
                    filters.put(key, value);
                    if(value.indexOf('\'') >=0)
                        value = processApostrophes(value);
                    sb.append(" (myView.").append(keyArray[i]).
                        append(" like '").append(value).append("') and ");
                }
            } // for
        } //other fields
        int len = sb.length();
        if(len > 5) {
            sb.delete(len - 5, len);
            viewString = sb.toString();
        }
        else
            viewString = null;
        // groups
        sb.setLength(0);
        idParam = request.getParameter("sg_id");
        if(idParam != null && idParam.equals("0")) {
            // prompt for id; idValue is in sg_id11
            idValue = request.getParameter("sg_id11");
            if(idValue != null && !idValue.equals("0")) {
                filters.put("sg_id11", idValue);
                sb.append(" (myGroup.id = '").append(processApostrophes(idValue)).append("') and ");
            }
        }
        else { // prompt Id fragment; idValue is in sg_id12
            idValue = request.getParameter("sg_id12");
            if(idValue != null && !idValue.equals("")) {
                filters.put("sg_id12", idValue);
                sb.append(" (myGroup.").append("identifString").
                    append(" like '").append(processApostrophes(idValue)).append("%') and ");
            }
        }
        groupIdLength = sb.length(); // save Id fragment for future reference
        // other fields
        keyArray = request.getParameterValues("sg_key");
        if(keyArray != null && keyArray.length > 1) {
            String[] valueArray = request.getParameterValues("sg_value");
            String key, value;
            for(int i=0; i<keyArray.length; i++) {
                value = valueArray[i];
                if(value != null && !value.equals("") && isPropertyName(keyArray[i])) {
                    key = "sg_" + keyArray[i]; // key name for param
                    String keyFlag = request.getParameter(key);
                    if(keyFlag != null && keyFlag.equals("1"))
                        value = value + '%';
                    filters.put(key, value);
                    if(value.indexOf('\'') >=0)
                        value = processApostrophes(value);
                    sb.append(" (myGroup.").append(keyArray[i]).
                        append(" like '").append(value).append("') and ");
                }
            } // for
        } //other fields
        len = sb.length();
        if(len > 5) {
            sb.delete(len - 5, len);
            groupString = sb.toString();
        }
        else
            groupString = null;
         // assays
        sb.setLength(0);
        keyArray = request.getParameterValues("key");
        if(keyArray != null && keyArray.length > 1) {
            String[] valueArray = request.getParameterValues("value");
            String key, value;
            for(int i=0; i<keyArray.length; i++) {
                value = valueArray[i];
                if(value != null && !value.equals("") && isPropertyName(keyArray[i])) {
                    key = keyArray[i]; // key name for param
                    String keyFlag = request.getParameter(key);
                    if(keyFlag != null && keyFlag.equals("1"))
                        value = value + '%';
                    filters.put(key, value);
                    if(value.indexOf('\'') >=0)
                        value = processApostrophes(value);
                    sb.append(" (myAssay.").append(keyArray[i]).
                        append(" like '").append(value).append("') and ");
                }
            } // for
        }
        len = sb.length();
        if(len > 5) {
            sb.delete(len - 5, len);
            assayString = sb.toString();
        }
        else
            assayString = null;
        // owners for groups (owner group and owner user)
        sb.setLength(0);
        String ownerGroup = request.getParameter("ow_group");
        if(ownerGroup != null && !ownerGroup.equals("")) {
            filters.put("ow_group", ownerGroup);
            sb.append(" (myGroup.").append("ownerGroup").
                append(" = '").append(processApostrophes(ownerGroup)).append("') and ");
        }
        String ownerUser = request.getParameter("ow_user");
        if(ownerUser != null && !ownerUser.equals("")) {
            filters.put("ow_user", ownerUser);
            sb.append(" (myGroup.").append("owner").
                append(" = '").append(processApostrophes(ownerUser)).append("') and ");
        }
        len = sb.length();
        if(len > 5) {
            sb.delete(len - 5, len);
            ownerStringForGroup = sb.toString();
        }
        else
            ownerStringForGroup = null;
        // owners for views (owner group and owner user)
        sb.setLength(0);
        ownerGroup = request.getParameter("ow_group");
        if(ownerGroup != null && !ownerGroup.equals("")) {
            filters.put("ow_group", ownerGroup);
            sb.append(" (myView.").append("ownerGroup").
                append(" = '").append(processApostrophes(ownerGroup)).append("') and ");
        }
        ownerUser = request.getParameter("ow_user");
        if(ownerUser != null && !ownerUser.equals("")) {
            filters.put("ow_user", ownerUser);
            sb.append(" (myView.").append("owner").
                append(" = '").append(processApostrophes(ownerUser)).append("') and ");
        }
        len = sb.length();
        if(len > 5) {
            sb.delete(len - 5, len);
            ownerStringForView = sb.toString();
        }
        else
            ownerStringForView = null;
        return filters;
    }

    /**
     * Set filter constraint for View Id as given Id
     * @param idValue
     * @param filters
     */
    public void setViewId(final String idValue, HashMap<String,String> filters) {
        StringBuffer sb = new StringBuffer();
        int prefixLength = viewIdLength;
        boolean hasRest = viewString == null? false : viewString.length() > prefixLength;
        // remove previous Id query value(s)
        filters.remove("sw_id12");
        // add new value
        filters.put("sw_id11", idValue);
        sb.append(" (myView.id = '").append(processApostrophes(idValue)).append(hasRest ? "') and " : "')");
        // save length of id fragment
        viewIdLength = sb.length();
        // untouched rest of viewString
        if(hasRest)
            sb.append(viewString.substring(prefixLength));
        // finally save the new string
        viewString = sb.toString();
    }

    /**
     * Revert id value for View
     * @param filters
     */
    public void clearViewId(HashMap<String,String> filters) {
        StringBuffer sb = new StringBuffer();
        int prefixLength = viewIdLength;
        boolean hasRest = viewString == null? false : viewString.length() > prefixLength;
        // remove previous Id query value(s)
        filters.remove("sw_id12");
        filters.remove("sw_id11");
        viewIdLength = 0;
        // untouched rest of viewString
        if(hasRest)
            sb.append(viewString.substring(prefixLength));
        // finally save the new string; it still may be null!
        viewString = sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Set filter constraint for Group Id as given Id
     * @param idValue
     * @param filters
     */
    public void setGroupId(final String idValue, HashMap<String,String> filters) {
        StringBuffer sb = new StringBuffer();
        int prefixLength = groupIdLength;
        boolean hasRest = groupString == null? false : groupString.length() > prefixLength;
        // remove previous Id query value(s)
        filters.remove("sg_id12");
        // add new value
        filters.put("sg_id11", idValue);
        sb.append(" (myGroup.id = '").append(processApostrophes(idValue)).append(hasRest ? "') and " : "')");
        // save length of id fragment
        groupIdLength = sb.length();
        // untouched rest of groupString
        if(hasRest)
            sb.append(groupString.substring(prefixLength));
        // finally save the new string
        groupString = sb.toString();
    }

    /**
     * Revert id value for Group
     * @param filters
     */
    public void clearGroupId(HashMap<String,String> filters) {
        StringBuffer sb = new StringBuffer();
        int prefixLength = groupIdLength;
        boolean hasRest = groupString == null? false : groupString.length() > prefixLength;
        // remove previous Id query value(s)
        filters.remove("sg_id12");
        filters.remove("sg_id11");
        groupIdLength = 0;
        // untouched rest of groupString
        if(hasRest)
            sb.append(groupString.substring(prefixLength));
        // finally save the new string; it still may be null!
        groupString = sb.length() > 0 ? sb.toString() : null;
    }

    /* **************** Accessor methods ************** */
    private String myViewString() {
        StringBuffer sb = new StringBuffer();
        if(ownerStringForView != null)
            sb.append(" and ").append(ownerStringForView);
        if(viewString != null)
            sb.append(" and ").append(viewString);
        return sb.toString();
    }
    private String myGroupString() {
        StringBuffer sb = new StringBuffer();
        if(viewString != null) // implies that ownerString are incorporated in myView
            sb.append(myViewString());
        else if(ownerStringForGroup != null)
            sb.append(" and ").append(ownerStringForGroup);
        if(groupString != null)
            sb.append(" and ").append(groupString);
        return sb.toString();
    }
    private String myAssayString() {
        StringBuffer sb = new StringBuffer();
        sb.append(myGroupString());
        if(assayString != null)
            sb.append(" and ").append(assayString);
        return sb.toString();
    }

    public String getViewString(Long technologyId) {
        String prefix = (viewString != null || ownerStringForView != null) ? " where  myView.technology = '" +
                       technologyId.toString() + "'" + myViewString() :
                       " where myView.technology = '" + technologyId.toString() + "'";
        return prefix;
    }

    public String getGroupString(Long technologyId) {
        String prefix = (viewString != null) ? " ,ViewStudyMembership myMembership ,StudyView myView where myView.technology = '" +
                       technologyId.toString() + "' and myMembership.theView = myView.id"
                       + " and myMembership.theGroup = myGroup.id"
                       + myGroupString() :  " where myGroup.technology = '" + technologyId.toString() + "'" + myGroupString();
        return prefix;
    }

    public String getAssayString(Long technologyId) {
        String prefix = (viewString != null) ? " ,ViewStudyMembership myMembership ,StudyView myView ,StudyGroup myGroup where myView.technology = '" +
                       technologyId.toString() + "' and myMembership.theView = myView.id"
                       + " and myMembership.theGroup = myGroup.id"
                       + " and myAssay.studyGroup = myGroup.id "
                       + myAssayString() : " ,StudyGroup myGroup where myGroup.technology = '" + technologyId.toString() + "' and myAssay.studyGroup = myGroup.id " + myAssayString();
        return prefix;
    }

    /* ************ Internal class initialization *********** */
    private void jbInit() throws Exception {
    }
}
