/*
 * Builds HTML option lists of the .xml files found either in one directory or in the
 * subdirectories of a base directory, for use as drop-down contents. Every list starts with a
 * blank option whose value is empty. The getFilesPrompter variants use each file's absolute path
 * as the option value, while getFileNamesPrompter uses the name without its extension. In both
 * cases the label is the full file name.
 */
package assays.com;

import java.io.File;

/**
 * Utility class to be used from JSP to construct
 * file lists in application directory
 */
public final class ExportXML {

    /**
     * Only names with a dot after the first character and an extension of exactly xml or XML
     * match, so .xml and data.Xml are skipped. A plain file or an unlistable directory gives a
     * null list and adds nothing.
     */
    private static void appendFiles (StringBuffer sb, File subDir) {
	if (subDir == null)
	    return;
	String [] children = subDir.list();
	if (children != null) {
	    String path = subDir.getAbsolutePath();
	    for (int i = 0; i < children.length; i++) {
		int j = children[i].lastIndexOf('.');
		if (j > 0) {
		    String ext = children[i].substring(j+1);
		    if (ext.equals("xml") || ext.equals("XML")) {
			sb.append ("<option value=\"").
			    append(path + File.separatorChar + children[i]).
			    append("\">").
			    append(children[i]).
			    append("</option>");
		    }
		}
	    }
	}
    }

    /**
     * Builds string containing html options
     * for all files in application directory
     */
    public static String getFilesPrompter(File filesDir, String subDir) {
	StringBuffer sb = new StringBuffer();
	sb.append("<option value=\"\">   </option>");
	File subDirFile = null;
	if ((filesDir != null) && (subDir != null)) {
	    // An asterisk scans each entry of filesDir as a subdirectory, one level deep; any other
	    // value names a single subdirectory.
	    if (subDir.equals("*")) {
		String [] children = filesDir.list();
		if (children != null) {
		    for (int i = 0; i < children.length; i++) {
			subDirFile = new File(filesDir, children[i]);
			appendFiles (sb, subDirFile); 
		    }
		}
	    } else {
		subDirFile = new File(filesDir, subDir);
		appendFiles (sb, subDirFile); 
	    }
	}
	return sb.toString();
    }

    /**
     * Builds string containing html options
     * for all files in application directory
     */
    public static String getFilesPrompter(File technDir) {
	// Lists technDir itself rather than a subdirectory of it.
	StringBuffer sb = new StringBuffer();
	sb.append("<option value=\"\">   </option>");
	appendFiles (sb, technDir); 
	return sb.toString();
    }

    /**
     * Same matching as appendFiles, but the option value is the name before the last dot; run1.xml
     * gives run1.
     */
    private static void appendFileNames (StringBuffer sb, File subDir) {
	if (subDir == null)
	    return;
	String [] children = subDir.list();
	if (children != null) {
	    String path = subDir.getAbsolutePath();
	    for (int i = 0; i < children.length; i++) {
		int j = children[i].lastIndexOf('.');
		if (j > 0) {
		    String ext = children[i].substring(j+1);
		    if (ext.equals("xml")  || ext.equals("XML")) {
			sb.append ("<option value=\"").
			    append(children[i].substring(0, j)).
			    append("\">").
			    append(children[i]).
			    append("</option>");
		    }
		}
	    }
	}
    }

    /**
     * Builds string containing html options
     * for all files in application directory
     */
    public static String getFileNamesPrompter(File filesDir, String subDir) {
	StringBuffer sb = new StringBuffer();
	sb.append("<option value=\"\">   </option>");
	File subDirFile = null;
	if ((filesDir != null) && (subDir != null)) {
	    if (subDir.equals("*")) {
		String [] children = filesDir.list();
		if (children != null) {
		    for (int i = 0; i < children.length; i++) {
			subDirFile = new File(filesDir, children[i]);
			appendFileNames (sb, subDirFile); 
		    }
		}
	    } else {
		subDirFile = new File(filesDir, subDir);
		appendFileNames (sb, subDirFile); 
	    }
	}
	return sb.toString();
    }

}
