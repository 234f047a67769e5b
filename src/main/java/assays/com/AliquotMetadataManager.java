package assays.com;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import sims.hibernate.MetaData;

/**
 * The fields that the objects of each SIMS level use, read from the SIMS metadata tables when
 * the application starts: Top (person), Middle (sample) and Bottom (aliquot). The aliquot
 * filter offers only the fields of the level that uses them.
 */
public final class AliquotMetadataManager {

    private static HashSet<String> topFields = new HashSet<String>();
    private static HashSet<String> middleFields = new HashSet<String>();
    private static HashSet<String> bottomFields = new HashSet<String>();

    private AliquotMetadataManager() {
    }

    private static HashSet<String> getFieldNames(List list) {
        HashSet<String> fields = new HashSet<String>();
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            String fieldName = ((MetaData) iter.next()).getFieldName();
            if (fieldName != null)
                fields.add(fieldName);
        }
        return fields;
    }

    /**
     * @param list List of BottomMetaData
     */
    public static void buildAliquotData(List list) {
        bottomFields = getFieldNames(list);
    }

    /**
     * @param list List of MiddleMetaData
     */
    public static void buildSampleData(List list) {
        middleFields = getFieldNames(list);
    }

    /**
     * @param list List of TopMetaData
     */
    public static void buildPersonData(List list) {
        topFields = getFieldNames(list);
    }

    public static boolean hasTopField(String fieldName) {
        return topFields.contains(fieldName);
    }

    public static boolean hasMiddleField(String fieldName) {
        return middleFields.contains(fieldName);
    }

    public static boolean hasBottomField(String fieldName) {
        return bottomFields.contains(fieldName);
    }
}
