package assays.com;

import assays.hibernate.AssayTypeName;
import assays.hibernate.AssayUser;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.Technology;
import assays.hibernate.Vocabulary;
import assays.pri.WebappConfig;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;

/**
 * Per-user web session state: Hibernate sessions, current user and technology, and the temp files
 * and file strings of the running transaction.
 */
public final class UserHttpSession
{
private HttpSession httpSess = null;
private String httpSessId = null;
private Session hibSess = null;      // Hibernate session
private Session sampleSess = null;  // Hibernate session with sample database
private FileString protocolFileString = null;
private FileString dataFileString = null;
private File protTechnDirectory = null;
private File dataTechnDirectory = null;
private BatchAnalyser ban = null;
private String[] additionalSimsRef = null;
private AssayUser currentUser = null;
private Technology currentTechnology = null;

/**
 * Returns the HTML input controls for one parameter. The base type of its parameter type picks the
 * layout, and required, group-default and note markers are appended.
 */
public String getParameterHTML(String fieldName, Parameter param, String value, boolean forGroup, int styl) throws Exception
{
	StringBuffer html = new StringBuffer();
	ParameterType paramType = param.getParameterType();
	int baseType = paramType.getBaseType();
	String myValue = Util.getHTMLString(value);
	if (baseType == 4)
	{
		// vocabulary choice
		Vocabulary vocab = paramType.getVocabulary();
		if (vocab != null)
		{
			int m = paramType.getAttribute1(); 
			// An empty value is shown as choice "0".
			if (myValue.equals("")) myValue = "0";
			// m below 2 gives a plain select. Otherwise the prompter builds its own controls
			// inside an anchor that carries the field's error marker.
			if (m < 2)
			{
				html.append("<select name=\"").append(fieldName).append("\"").append(getFieldBackgr(fieldName, styl)).append(">")
				.append(vocab.getObjectPrompter(myValue))
				.append("</select>");
			}
			else
			{
				html.append("<a ").append(getFigureError(fieldName)).append(">");
				html.append(vocab.getObjectPrompter(myValue, fieldName, styl));
				html.append("</a>");
			}
		}
	}
	else if (baseType == 5)
	{
		html.append("<textarea cols=\"36\" rows=\"5\" name=\"").append(fieldName).append("\"")
		.append(getFieldBackgr(fieldName, styl)).append(">");
		html.append(myValue);
		html.append("</textarea>");
	}
	else if (baseType == 2 || baseType == 3)
	{
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\" value=\"").append(myValue).append("\"");
		html.append(" size=\"6\" maxlength=\"12\"").append(getFieldBackgr(fieldName, styl)).append("/>");
	}
	else if (baseType == 9 || baseType == 10)
	{
		// comma separated list of values, one input per value
		int m = paramType.getAttribute1();
		// m inputs are drawn; the first is named fieldName and the others fieldName1, fieldName2
		// and so on, which must match the names the form reader expects.
		int k = 0;
		for (int i = 0; i < m; i++)
		{
			String fname;
			if (i > 0)
			{
				fname = fieldName + i;
				html.append("<b>,</b>");
				// A line break goes before every sixth extra input, keeping long lists narrow.
				if (i%6 == 0) html.append("<br>");
			}
			else fname = fieldName;
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			// A part is used only when a comma follows it, so "4,5," fills two inputs. An empty
			// part, as in "4,,6,", leaves its input blank but still advances.
			int l = myValue.indexOf(',', k);
			if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
			html.append(" size=\"6\" maxlength= \"12\"").append(getFieldBackgr(fname, styl)).append("/>");
			// If no comma is left, k stays put, so this input and every later one stay empty.
			if (l >= k) k = l + 1;
		}
	}
	else if (baseType == 6)
	{
		// Up to five inputs: the first always, fieldName1 and fieldName2 when m > 1, fieldName3
		// and fieldName4 when m > 2. They take successive comma-terminated parts of the value.
		int m = paramType.getAttribute1();
		int k = 0;
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null)
		{
			int l = myValue.indexOf(',', k);
			if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
			k = l + 1;
		}
		html.append(" size=\"4\" maxlength=\"4\"").append(getFieldBackgr(fieldName, styl)).append("/>");
		if (m > 1)
		{
			String fname = fieldName + '1';
			html.append("<b>-</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			fname = fieldName + '2';
			html.append("<b>-</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
		}
		if (m > 2)
		{
			String fname = fieldName + '3';
			html.append("&nbsp;");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			fname = fieldName + '4';
			html.append("<b>:</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
		}
	}
	else if (baseType == 7)
	{
		boolean yes = myValue != null && myValue.equals("1");
		int m = paramType.getAttribute1();
		if (m < 2)
		{
			html.append("<input type=\"checkbox\" name=\"").append(fieldName).append("\" value=\"1\"");
			if (yes) html.append(" checked");
			html.append(getFigureBackgr(styl)).append("/>");
		}
		else 
		{
			// With m == 2, "no" is checked whenever "yes" is not, so one radio is always selected.
			// With m >= 3 neither may be checked until the value is "1" or "0".
			boolean no = m < 3 ? !yes : myValue != null && myValue.equals("0");
			html.append("<a ").append(getFigureError(fieldName)).append(">");
			html.append("<input type=\"radio\" name=\"").append(fieldName).append("\" value=\"1\"");
			if (yes) html.append(" checked");
			html.append(getFigureBackgr(styl)).append("/>yes");
			html.append("<input type=\"radio\" name=\"").append(fieldName).append("\" value=\"0\"");
			if (no) html.append(" checked");
			html.append(getFigureBackgr(styl)).append("/>no");
			html.append("</a>");
		}
	}
	else if (baseType == 8)
	{
		int m = paramType.getAttribute1();
		int k = 0;
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null)
		{
			// The value holds three comma-terminated parts. m picks the first part shown: 4 or
			// more starts at the first part, 2–3 at the second, below 2 at the third. For
			// "12,30,45," m=7 gives 12:30:45, m=3 gives 30:45 and m=1 gives 45.
			if (m < 4) k = myValue.indexOf(',', k) + 1;
			if (m < 2) k = myValue.indexOf(',', k) + 1;
			int l = myValue.indexOf(',', k);
			if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
			k = l + 1;
		}
		html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fieldName, styl)).append("/>");
		// After removing the start offset, m counts the extra inputs still to draw. For m=7 this
		// leaves 3, giving two more inputs, and m=5 leaves 1, giving one more.
		if (m >= 4) m -= 4;
		else if (m >= 2) m -= 2;
		else m--;
		if (m > 0)
		{
			// fieldName + 1 is string concatenation, so the inputs are named "name", "name1" and
			// "name2".
			String fname = fieldName + 1;
			html.append("<b>:</b>");
			html.append("<input type=\"text\" name=\"").append(fname).append("\"");
			if (myValue != null)
			{
				int l = myValue.indexOf(',', k);
				if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				k = l + 1;
			}
			html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			if (m >= 2) m -= 2;
			else m--;
			if (m > 0)
			{
				fname = fieldName + 2;
				html.append("<b>:</b>");
				html.append("<input type=\"text\" name=\"").append(fname).append("\"");
				if (myValue != null)
				{
					int l = myValue.indexOf(',', k);
					if (l > k) html.append(" value=\"").append(myValue.substring(k, l)).append("\"");
				}
				html.append(" size=\"2\" maxlength=\"2\"").append(getFieldBackgr(fname, styl)).append("/>");
			}
		}
	}
	else if (baseType == 11)
	{
		// two parts separated by three backslashes
		int l = -1;
		// The three-backslash separator splits the value. Text before it goes to the first input
		// and text after it to the input named fieldName + "x". Without the separator the whole
		// value goes to the first input.
		if (myValue != null) l = myValue.indexOf("\\\\\\");
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null) html.append(" value=\"").append(l < 0 ? myValue : myValue.substring(0, l)).append("\"");
		html.append(" size=\"20\" maxlength=\"200\"").append(getFieldBackgr(fieldName, styl)).append("/>");
		html.append("&nbsp;&nbsp;&nbsp;");
		html.append("<input type=\"text\" name=\"").append(fieldName).append("x\"");
		if (l >= 0) html.append(" value=\"").append(myValue.substring(l + 3)).append("\"");
		// The second input reuses fieldName's error marker, so both inputs are flagged together.
		html.append(" size=\"40\" maxlength=\"200\"").append(getFieldBackgr(fieldName, styl)).append("/>");
	}
	else
	{
		html.append("<input type=\"text\" name=\"").append(fieldName).append("\"");
		if (myValue != null) html.append(" value=\"").append(myValue).append("\"");
		html.append(" size=\"30\" maxlength=\"200\"").append(getFieldBackgr(fieldName, styl)).append("/>");
	}
	// An empty icon name means no icon. Icons swap between the "a" and "b" images on hover.
	String icon = AssayTypeName.getIconName(baseType);
	String title = paramType.getPopupName();
	if (title == null || title.equals("")) title = paramType.getVisibleName();
	if (!icon.equals(""))
	{
		html.append("<img border=\"0\" src=\"./images/").append(icon)
		.append("a.gif\" onmouseover=\"this.src='./images/").append(icon)
		.append("b.gif'\" onmouseout=\"this.src='./images/").append(icon)
		.append("a.gif'\" title=\"").append(title).append("\" alt=\"\">");
	}
	if (param.isRequired())
		html.append("<img border=\"0\" src=\"./images/star_a.gif\"")
		.append(" onmouseover=\"this.src='./images/star_b.gif'\"")
		.append(" onmouseout=\"this.src='./images/star_a.gif'\"")
		.append(" title=\"mandatory value\" alt=\"\">");
	// The arrow is shown only when the parameter has both a group column and an assay column.
	if (forGroup)
	{
		String columnName = param.getStgrColumnName();
		if (columnName != null && !columnName.equals(""))
		{
			columnName = param.getAssayColumnName();
			if (columnName != null && !columnName.equals(""))
				html.append("<img border=\"0\" src=\"./images/arrow_a.gif\"")
				.append(" onmouseover=\"this.src='./images/arrow_b.gif'\"")
				.append(" onmouseout=\"this.src='./images/arrow_a.gif'\"")
				.append(" title=\"default for assays\" alt=\"\">");
		}
	}
	String note = param.getNoteToDisplay();
	if (note != null && note.length() > 0)
	{
		html.append(" <font size=2 color=green>").append(note).append("</font>");
	}
	return html.toString();
}

/**
 * Maps field name to a message code for fields that failed validation. Null means no field is
 * marked.
 */
private HashMap<String, Integer> invalidFields = null;

public void clearInvalidField()
{
	invalidFields = null;
}

private void clearInvalidFields()
{
	invalidFields = null;
}

private boolean isInvalidField()
{
	return invalidFields != null;
}

private void setInvalidFields(String fieldName, int rezult)
{
	if (invalidFields == null) 
		invalidFields = new HashMap<String, Integer>();
	invalidFields.put(fieldName, new Integer(rezult));
}

public String getFieldBackgr(String fieldName, int styl)
{
	if (invalidFields != null)
	{
		Integer rezult = invalidFields.get(fieldName);
		if (rezult != null)
			return " id=\"kluda\" title=\"" + UserHttpSession.getMyMessage(rezult.intValue()) + "\"";
	}
	// styl below 1 is editable white, 1 is disabled white, 2 is disabled blue-grey, and 3 or more
	// is editable red. An invalid field gets the error id and message instead, never the disabled
	// flag.
	String myBackgr = styl < 1 ? " style=\"background-color:#FFFFFF;\"" :
		styl < 2 ? " disabled style=\"background-color:#FFFFFF;\"" :
		styl < 3 ? " disabled style=\"background-color:#E5EAF0;\"" :
				" style=\"background-color:#F0C0C0;\"";
	return myBackgr;
}

private File protocolTempFile = null;
private File dataTempFile = null;
private File parameterTempFile = null;
private File XMLTempFile = null;
private File zipTempFile = null;
private File exportcfgTempFile = null;

/**
 * Temp files are named after the session id, so repeated calls in the same directory return the
 * same path. The previous file is not deleted here.
 */
public File newProtocolTempFile()
{
	protocolTempFile = new File(protTechnDirectory, httpSessId);
	return protocolTempFile;
}

public File newDataTempFile()
{
	dataTempFile = new File(dataTechnDirectory, httpSessId);
	return dataTempFile;
}

public File newParameterTempFile()
{
	parameterTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".par");
	return parameterTempFile;
}

public File newXMLTempFile()
{
	XMLTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".xml");
	return XMLTempFile;
}

public File newZipTempFile()
{
	zipTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".zip");
	return zipTempFile;
}

public File newExportcfgTempFile()
{
	exportcfgTempFile = new File(WebappConfig.getWorkDirectory(), httpSessId + ".cfg");
	return exportcfgTempFile;
}

public File getParameterTempFile()
{
	return parameterTempFile;
}

public File getXMLTempFile()
{
	return XMLTempFile;
}

public File getZipTempFile()
{
	return zipTempFile;
}

public File getExportcfgTempFile()
{
	return exportcfgTempFile;
}

public File getProtTechnDirectory()
{
	return protTechnDirectory;
}

public File getDataTechnDirectory()
{
	return dataTechnDirectory;
}

/**
 * Moves the uploaded temp file ("u") or copies the chosen FTP file ("f") to its permanent name for
 * record id, separately for protocol and data files.
 */
private void renameTempFile(Long id)
{
	String knd = protocolFileString.getKindOfFile();
	if (knd != null)
	{
		String fileName = protocolFileString.getFileName(id);
		if (knd.equals("u"))
		{
			if (protocolTempFile != null) {
				if (fileName != null)
				{
					File permFile = new File(protTechnDirectory, fileName);
					// renameTo may not replace an existing file on every platform, so the old
					// permanent file is removed first.
					permFile.delete();
					protocolTempFile.renameTo(permFile);
				}
				else protocolTempFile.delete();
				protocolTempFile = null;
			}
		}
		else if (knd.equals("f"))
		{
			if (fileName != null) {
				File ftpFile = new File(WebappConfig.getFtpDirectory(), protocolFileString.getUserFilePath());
				// Only files that resolve inside the FTP directory are copied. Anything else is
				// skipped without error.
				if (isInsideDirectory(new File(WebappConfig.getFtpDirectory(), ""), ftpFile))
				{
					File permFile = new File(protTechnDirectory, fileName);
					permFile.delete();
					Util.copyFile(ftpFile, permFile);
				}
			}
		}
	}

	knd = dataFileString.getKindOfFile();
	if (knd != null)
	{
		String fileName = dataFileString.getFileName(id);
		if (knd.equals("u"))
		{
			if (dataTempFile != null) {
				if (fileName != null)
				{
					File permFile = new File(dataTechnDirectory, fileName);
					permFile.delete();
					dataTempFile.renameTo(permFile);
				}
				else dataTempFile.delete();
				dataTempFile = null;
			}
		}
		else if (knd.equals("f"))
		{
			if (fileName != null) {
				File ftpFile = new File(WebappConfig.getFtpDirectory(), dataFileString.getUserFilePath());
				if (isInsideDirectory(new File(WebappConfig.getFtpDirectory(), ""), ftpFile))
				{
					File permFile = new File(dataTechnDirectory, fileName);
					permFile.delete();
					Util.copyFile(ftpFile, permFile);
				}
			}
		}
	}
}

/**
 * Canonical paths resolve ".." and symbolic links, so a user path cannot escape the base
 * directory. Any I/O failure counts as outside.
 */
private static boolean isInsideDirectory(File base, File file)
{
	try {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The separator is appended so a sibling such as "/ftp2" does not pass as inside "/ftp".
		// The base directory itself is not counted as inside.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.startsWith(prefix);
	} catch (IOException e) {
		return false;
	}
}

private void deleteProtocolFile(String[] names)
{
	if (names != null)
		for (int k = 0; k < names.length; k++)
		{
			File permFile = new File(protTechnDirectory, names[k]);
			permFile.delete();
		}
}

private void deleteDataFile(String[] names)
{
	if (names != null)
		for (int k = 0; k < names.length; k++)
		{
			File permFile = new File(dataTechnDirectory, names[k]);
			permFile.delete();
		}
}

public void newProtocolFileString(int level, String fileString, Long sysId) throws Exception
{
	protocolFileString = new FileString(level, false, fileString, sysId); 
	protocolFileString.setTypeBook(getAllObjectsForTechnology(ProtocolType.class));
}

public void newDataFileString(int level, String fileString, Long sysId) throws Exception
{
	dataFileString = new FileString(level, true, fileString, sysId); 
	dataFileString.setTypeBook(getAllObjectsForTechnology(DataType.class));
}

/**
 * Message 12 is raised when no file string exists for the current transaction.
 */
public FileString getProtocolFileString() throws Exception
{
	if (protocolFileString == null)
		throw new Exception(UserHttpSession.getMyMessage(12));
	return protocolFileString;
}

public FileString getDataFileString() throws Exception
{
	if (dataFileString == null)
		throw new Exception(UserHttpSession.getMyMessage(12));
	return dataFileString;
}

/**
 * Ends a transaction: drops the analyser, file strings and extra references, and deletes every
 * temp file this session created.
 */
public void resetTransactionObjects()
{
	additionalSimsRef = null;
	ban = null;
	protocolFileString = null;
	dataFileString = null;
	if (protocolTempFile != null) protocolTempFile.delete();
	protocolTempFile = null;
	if (dataTempFile != null) dataTempFile.delete();
	dataTempFile = null;
	if (parameterTempFile != null) parameterTempFile.delete();
	parameterTempFile = null;
	if (XMLTempFile != null) XMLTempFile.delete();
	XMLTempFile = null;
	if (zipTempFile != null) zipTempFile.delete();
	zipTempFile = null;
	if (exportcfgTempFile != null) exportcfgTempFile.delete();
	exportcfgTempFile = null;
}

/**
 * Throws before deleting anything if either file string was never created.
 */
public void clearFileStrings() throws Exception
{
	// Both temp uploads are discarded along with the file strings.
	getProtocolFileString().clearFileString();
	getDataFileString().clearFileString();
	if (protocolTempFile != null) protocolTempFile.delete();
	protocolTempFile = null;
	if (dataTempFile != null) dataTempFile.delete();
	dataTempFile = null;
}

public BatchAnalyser newBatchAnalyser(int level)
{
	ban = new BatchAnalyser(this, level);
	return ban;
}
public BatchAnalyser getBatchAnalyser() throws Exception
{
	if (ban == null)
		throw new Exception(UserHttpSession.getMyMessage(12));
	return ban;
}

public boolean isFtp()
{
	// FTP needs both the global setting and the user's permission. With no user it is false.
	return currentUser == null ? false : WebappConfig.isFtp() && currentUser.isFtpAllowed();
}

public boolean isAdminSession()
{
	return currentUser != null && currentUser.isAdministrator();
}

public boolean isWriteAdminSession()
{
	return currentUser != null && currentUser.isWriteAdministrator();
}

public boolean isPowerAdminSession()
{
	return currentUser != null && currentUser.isPowerAdministrator();
}

public boolean withViews()
{
	return currentTechnology != null && currentTechnology.showViewLevels();
}

public String getUserFtpDirectory()
{
	return currentUser == null ? "" : currentUser.getFtpDirectory();
}

public String getTechnologyFtpDirectory()
{
	return currentTechnology == null ? "" : currentTechnology.getVisibleFtpDirectory();
}

public String getTechnologyName()
{
	return currentTechnology == null ? "" : currentTechnology.getVisibleName();
}

/**
 * Renames the column "aliquotId" to "simsRefId" in every common parameter within one transaction.
 * Any failure rolls back all renames.
 */
public boolean repair20090704() throws Exception
{
	Transaction tx = null;
	try {
		tx = hibSess.beginTransaction();
		
		// rename the column "aliquotId" to "simsRefId" in all common parameters
		List list = getAllObjects(CommonParameter.class);
		Iterator cpIterator = list.iterator();
		while (cpIterator.hasNext()) 
		{
			CommonParameter cp = (CommonParameter)cpIterator.next();
			boolean flag = false;
			String colname;
			colname = cp.getAssayColumnName();
			if (colname.equals("aliquotId")) { flag = true; cp.setAssayColumnName("simsRefId"); }
			colname = cp.getStgrColumnName();
			if (colname.equals("aliquotId")) { flag = true; cp.setStgrColumnName("simsRefId"); }
			colname = cp.getViewColumnName();
			if (colname.equals("aliquotId")) { flag = true; cp.setViewColumnName("simsRefId"); }
			// Only parameters that changed are written.
			if (flag) hibSess.update(cp);
		}

		tx.commit();
	} catch (Exception e) { 
		if (tx != null) tx.rollback();
		throw e;
	} finally {
		// hibSess is closed in every case, so it must not be used directly after this call.
		hibSess.close();
	}
	return true;
}

public boolean repair20070215() throws Exception
{
	return true;
}
private ViewAssayManager vam = null;
private ViewGroupManager vgm = null;
private ViewViewManager vvm = null;
private ViewBatchManager batchMan = null;

public ViewBatchManager getViewBatchManager()
{
	return batchMan;
}

public ViewAssayManager getViewAssayManager()
{
	return vam;
}

public ViewGroupManager getViewGroupManager()
{
	return vgm;
}

public ViewViewManager getViewViewManager()
{
	return vvm;
}

private void jbInit() throws Exception
{
	vam = new ViewAssayManager(this);
	vgm = new ViewGroupManager(this);
	vvm = new ViewViewManager(this);
}

public Session getAssaySess()
{
	openHibSession();
	return hibSess;
}

public Session getSampleSess()
{
	openSampleSession();
	return sampleSess;
}

public String getRealPath(String virtualPath)
{
	ServletContext sc = httpSess.getServletContext();
	return sc.getRealPath(virtualPath);
}

/**
 * Each call opens a new stateless session, and the caller must close it.
 */
public StatelessSession openStatelessSession()
{
	return WebappConfig.getAssaySessionFactory().openStatelessSession();
}
}
