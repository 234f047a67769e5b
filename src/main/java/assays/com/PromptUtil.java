package assays.com;

import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;

import java.util.Iterator;
import java.util.List;

/**
 * Builds the &lt;option&gt; lists of the &lt;select&gt; fields of the pages. The caller writes
 * the &lt;select&gt; tags and any empty first option.
 */
public final class PromptUtil {

    private PromptUtil() {
    }

    // one option; the value is the object id, the text is shown escaped
    private static void appendOption(StringBuffer buf, Object id, String text, boolean selected) {
        if (selected) buf.append("<option selected value=\"");
        else          buf.append("<option value=\"");
        buf.append(id).append("\">").append(Util.getHTMLString(text));
    }

    private static boolean isSelected(Long id, Long objId) {
        return objId != null && objId.equals(id);
    }

    private static boolean isSelected(Long id, String field) {
        return field != null && id != null && field.equals(id.toString());
    }

    /**
     * Options from rows of a query "select id, name": each row an Object[] {Long, String}.
     * @param list List of Object[]
     * @param objId Long, id of the selected row, may be null
     */
    public static String getNamePrompter(List list, Long objId) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            Object[] row = (Object[]) iter.next();
            Long id = (Long) row[0];
            appendOption(buf, id, (String) row[1], isSelected(id, objId));
        }
        return buf.toString();
    }

    /**
     * Options of user groups; the default group is selected.
     */
    public static String getUserGroupPrompter(List list) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            UserGroup group = (UserGroup) iter.next();
            appendOption(buf, group.getId(), group.getVisibleName(), group.isDefault());
        }
        return buf.toString();
    }

    /**
     * Options of transfer types; a technology may have none, so the list starts with an empty
     * option, selected when objId is null.
     */
    public static String getTransferTypePrompterFromList(List list, Long objId) {
        StringBuffer buf = new StringBuffer();
        appendOption(buf, "", "", objId == null);
        buf.append(getObjectPrompterFromList(list, objId));
        return buf.toString();
    }

    /**
     * Options of persistent objects, showing their visible names.
     */
    public static String getObjectPrompterFromList(List list, Long objId) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AssayPersistent obj = (AssayPersistent) iter.next();
            appendOption(buf, obj.getId(), obj.getVisibleName(), isSelected(obj.getId(), objId));
        }
        return buf.toString();
    }

    /**
     * Options of the objects of both lists, list1 first.
     */
    public static String getObjectPrompterFrom2Lists(List list1, List list2, Long objId) {
        return getObjectPrompterFromList(list1, objId) + getObjectPrompterFromList(list2, objId);
    }

    /**
     * Options of users, showing their login names.
     */
    public static String getUserPrompterFromList(List list, Long objId) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            AssayUser user = (AssayUser) iter.next();
            appendOption(buf, user.getId(), user.getLoginName(), isSelected(user.getId(), objId));
        }
        return buf.toString();
    }

    /**
     * Technologies for a user with an access row without technology, which opens all of them:
     * every technology of technologyList.
     * @param accessList List of TechnologyAccess of the user
     * @param technologyList List of all Technology objects
     */
    public static String getTechnologyPrompterFromTechnologyList(List accessList, List technologyList) {
        return getTechnologyPrompterFromTechnologyList1(accessList, technologyList, null);
    }

    /**
     * As getTechnologyPrompterFromTechnologyList; field is the id of the selected technology.
     */
    public static String getTechnologyPrompterFromTechnologyList1(List accessList, List technologyList, String field) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = technologyList.iterator();
        while (iter.hasNext()) {
            Technology techn = (Technology) iter.next();
            appendOption(buf, techn.getId(), techn.getVisibleName(), isSelected(techn.getId(), field));
        }
        return buf.toString();
    }

    /**
     * Technologies of the user's access rows.
     * @param accessList List of TechnologyAccess of the user
     */
    public static String getTechnologyPrompterFromAccessList(List accessList) {
        return getTechnologyPrompterFromAccessList1(accessList, null);
    }

    /**
     * As getTechnologyPrompterFromAccessList; field is the id of the selected technology.
     */
    public static String getTechnologyPrompterFromAccessList1(List accessList, String field) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = accessList.iterator();
        while (iter.hasNext()) {
            Technology techn = ((TechnologyAccess) iter.next()).getTechnology();
            if (techn != null)
                appendOption(buf, techn.getId(), techn.getVisibleName(), isSelected(techn.getId(), field));
        }
        return buf.toString();
    }
}
