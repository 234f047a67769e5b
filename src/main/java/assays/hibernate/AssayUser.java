/*
 * Holds one user's stored account data and converts two XML strings to working fields and back.
 * importSettings reads the table-view options from userSettings and derives administrationRights
 * from adminRights; exportSettings writes those options back. importSettingsFileExport and
 * exportSettingsFileExport do the same for four FTP values kept in userSettingsFileExport as
 * context-param entries. The export methods share one writer made of startTag, attribute, endTag
 * and valueOut, which appends to jspOut and keeps pending tag names on tagStack, so two exports
 * must not run on one instance at once. Access levels map adminRights onto four labelled
 * thresholds.
 */
package assays.hibernate;

import assays.com.Util;

import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class AssayUser extends AssayPersistent
{
	private String loginName;
	/**
	 * Stored level; only importSettings copies it into administrationRights, so the
	 * is...Administrator checks see 0 until that has run.
	 */
	private Integer adminRights;
	
	private Integer startWithWelcome;  
	
	private String password;

	private String idPrefix;
	private String ftpDirectory;
	private Integer ftpIsAllowed;           //data files downloading from FTP is allowed
	private String userSettings;    			//all user settings in one xml string
	private String userSettingsFileExport;  //ftp settings for the file export as xml string

	private UserGroup defaultUserGroup;
	private AssayProjectPartner projectPartner = null;
	
private int viewLimit = 100;			   	   //in table view; default = 100, recommended 	100
	private boolean showFullId = false;		   //in table view, defalt = false, recommended 	false
	private int administrationRights = 0;    //administration level, taken from adminRights

	/**
	 * Element and attribute names shared by exportSettings and importSettings, so changing one
	 * changes what the other can read back.
	 */
	private static final String Xsettings  = "User_Settings";
private static final String Xversion   = "version";

private static final String XUserConf  = "UserConf";
	private static final String Xviewlimit = "view_limit";
	private static final String XshowFullId= "show_full_id";
	
/**
 * The thresholds nest: 3000 or more passes all three checks, 2000 to 2999 passes the write and
 * plain checks, and 1000 to 1999 passes only isAdministrator.
 */
public boolean isPowerAdministrator(){
	return administrationRights >= 3000;}
public boolean isWriteAdministrator(){
		return administrationRights >= 2000;}
		public boolean isAdministrator(){
			return administrationRights >= 1000;}
	
public AssayProjectPartner getProjectPartner(){return projectPartner;}
public UserGroup getDefaultUserGroup(){return defaultUserGroup;}
	public int getAdministrationRights(){return administrationRights;}
public int getViewLimit(){return viewLimit;}
public boolean isShowFullId(){return showFullId;}
	public void setViewLimit(int val){viewLimit = val;}
	public void setShowFullId(boolean val){showFullId = val;}	
/**
 * Null means the value is absent, and exportSettingsFileExport skips it; the getters below turn
 * null into an empty string.
 */
private String ftpUsername = null;
private String ftpPassword = null;
private String ftpServer = null;
private String ftpRemotedirectory = null;
	
	/**
	* sets values from xml String settings
	*/
public void importSettings (int defViewLimit, boolean defShowFullId) 
{ viewLimit=defViewLimit; showFullId=defShowFullId;
	
	// Defaults are set first, so every early return below keeps them. administrationRights is
	// derived before the empty check, so it is set even when there are no settings.
	administrationRights = adminRights!=null ? adminRights.intValue() : 0;
	
	String attrval;
	if (userSettings==null||userSettings.equals("")) return;	
	// Any parse or lookup failure is swallowed and the method returns with whatever was assigned
	// up to that point.
	try 
		{InputSource is = new InputSource(new StringReader( userSettings ));
		//DOM Object model
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //no DTDs, no external entities
		DocumentBuilder db = dbf.newDocumentBuilder(); //parser
		Document          doc = db.parse( is );
		Element          root = doc.getDocumentElement();
		root.normalize(); //merge adjacent text nodes

		String version = root.getAttribute(Xversion);
		// Only version 1.17, the version exportSettings writes, is read; any other version keeps
		// the defaults.
		if (version==null||!version.equals("1.17")) return;	
			
		NodeList nodeLst1 = root.getElementsByTagName(XUserConf);
		int num = nodeLst1.getLength(); 
		// Exactly one UserConf element is required; zero or several keep the defaults.
		if(num!=1) return; 
		Element userConf =(Element)nodeLst1.item(0);	

			
		attrval = userConf.getAttribute(Xviewlimit);
			// The parsed value replaces viewLimit directly; defViewLimit is not used again here.
			viewLimit = Util.getIntegerValue(attrval); 
		attrval = userConf.getAttribute(XshowFullId);
			// Only the literal "1" turns the flag on; a missing attribute reads as an empty string
			// and gives false.
			showFullId = (attrval!=null&&attrval.equals("1")) ? true : false;				
			
			
			
		} catch(Exception e) 		
			{return;
			}
	}
	
	  /**
	 * sets values from xml String settings
	 */
public void importSettingsFileExport () 
{Element root;
 Element contpar;
 Element paramvalue;
 Element paramname;
 NodeList nodeLst1;
 NodeList nodeLst2;
 NodeList nodeLst3;
 String thisname;
 String thisvalue;

	// Returns before the fields are reset, so earlier FTP values survive an empty string.
	if (userSettingsFileExport==null||userSettingsFileExport.equals("")) return;	
	try 
		{InputSource is = new InputSource(new StringReader( userSettingsFileExport ));
		//DOM Object model
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //no DTDs, no external entities
		DocumentBuilder db = dbf.newDocumentBuilder(); //parser
		Document          doc = db.parse( is );
		               	root = doc.getDocumentElement();
		root.normalize(); //merge adjacent text nodes

	    nodeLst1 = root.getElementsByTagName("context-param");
		// The fields are cleared only after a successful parse. An unreadable string keeps the old
		// values, while a readable one that lacks a param leaves that field null.
		ftpUsername = null;
		ftpPassword = null;
		ftpServer = null;
		ftpRemotedirectory = null;
		// Each context-param needs exactly one param-name and one param-value, each holding
		// exactly one child node, or it is skipped. Names are matched against
		// MetadataManager.getPropertyName, so a later duplicate overrides an earlier one.
		for (int i=0; i<nodeLst1.getLength(); i++) {
			contpar =(Element)nodeLst1.item(i);	
		    nodeLst2 = contpar.getElementsByTagName("param-name");
			if(nodeLst2.getLength()!=1) continue; 
	 		paramname =(Element)nodeLst2.item(0);	
		    nodeLst3 = paramname.getChildNodes();
			if(nodeLst3.getLength()!=1) continue; 
	 		thisname = nodeLst3.item(0).getNodeValue();
		    nodeLst2 = contpar.getElementsByTagName("param-value");
			if(nodeLst2.getLength()!=1) continue; 
	 		paramvalue =(Element)nodeLst2.item(0);	
		    nodeLst3 = paramvalue.getChildNodes();
			if(nodeLst3.getLength()!=1) continue; 
	 		thisvalue = nodeLst3.item(0).getNodeValue();
			if (thisname.equals(MetadataManager.getPropertyName("ftpusername"))) {
				ftpUsername = thisvalue;
			} else if (thisname.equals(MetadataManager.getPropertyName("ftpuserpassword"))) {    
				ftpPassword = thisvalue;
			} else if (thisname.equals(MetadataManager.getPropertyName("ftpservername"))) {    
				ftpServer = thisvalue;
			} else if (thisname.equals(MetadataManager.getPropertyName("ftpdirectory"))) {    
				ftpRemotedirectory = thisvalue;
			}
		}
		} catch(Exception e) 		
			{return;
			}
	
	}
	
/**
 * isStarted is true while the last opened tag still lacks its closing '>'. prevName is that tag's
 * name, and tagStack holds tags already closed with '>' that still wait for their end tag.
 */
private boolean isStarted = false;

private StringBuffer jspOut;
private Stack<String> tagStack; //to print closing tags recorsively 
private String prevName;

/**
 * Starting a child finishes the open parent with '>' and pushes it, which gives nesting.
 * Attributes can only be added before the next startTag or endTag.
 */
private void startTag(String name)
    { // close the exposed  '>' and push tag name
    if(isStarted)
	{jspOut.append('>'); //closes previous tag
		tagStack.push(prevName); //will be pop from stack in endTag
	}
	jspOut.append("\r\n");
	jspOut.append('<'); //starts out tag
	jspOut.append(name); //print tag name
	prevName = name;
	isStarted = true; //exposed tag
    }
/**
 * An open tag with no children is self-closed as '/>' and leaves the stack untouched. Otherwise
 * the innermost pushed name is popped and written as an end tag, so each startTag needs exactly
 * one endTag.
 */
private void endTag()
    {if(isStarted)
		{//close previous tag
			jspOut.append("/>"); //close started tag
			isStarted = false;        
		}
     else
	  {prevName = tagStack.pop();
	   jspOut.append("</");
	   jspOut.append(prevName);
	   jspOut.append('>');
      } //else
    } //endTag
//attribute here is value attribute
private void attribute(String name, String value)
    {  jspOut.append(' ');
       jspOut.append(name);
       jspOut.append("=\"");
       jspOut.append(value);
       jspOut.append('"');
    }

//escapes xml markup characters in text content
private static String escapeXml(String value)
    {StringBuffer out = new StringBuffer();
     for (int i = 0; i < value.length(); i++)
       {char c = value.charAt(i);
        if (c == '&') out.append("&amp;");
        else if (c == '<') out.append("&lt;");
        else if (c == '>') out.append("&gt;");
        else out.append(c);
       }
     return out.toString();
    }

/**
 * startTag leaves a tag open for attributes. To hold text, each name and value element is closed
 * with '>' by hand, isStarted is cleared and the name is pushed, so the following endTag writes an
 * end tag instead of '/>'. The name is written as is and the value through escapeXml.
 */
private void valueOut(String name, String value)
    { startTag("context-param");
	   startTag("param-name");
	    jspOut.append(">"); //close parent
	    isStarted = false;        
	    jspOut.append(name);
	    tagStack.push(prevName);
        endTag();//close param-name
          startTag("param-value");
	       jspOut.append(">"); //close parent
	       isStarted = false;        
	       jspOut.append(escapeXml(value));
	       tagStack.push(prevName);
           endTag();//close param-value          	  
	   // isStarted is false here, so this pops context-param, which the param-name startTag
	   // pushed.
	   endTag();//close context-param	   
	  }

/**
 * The output starts with a line break and has no XML declaration. Tracing it gives User_Settings
 * version="1.17", closed with '>', wrapping a self-closed UserConf view_limit="100"
 * show_full_id="0", then </User_Settings>.
 */
public void exportSettings()
	{//clear buffers
	jspOut   = new StringBuffer ();
	tagStack = new Stack<String>();
    isStarted = false;
    
	//start
	startTag (Xsettings); attribute(Xversion, "1.17");  
	
	 startTag (XUserConf); 
			attribute(Xviewlimit, String.valueOf(viewLimit)); 
			attribute(XshowFullId, isShowFullId() ? "1" : "0");
		  endTag ();//XUserConf

	endTag(); //Xsettings
	
	userSettings = jspOut.toString(); 
	}

/**
 * Works like exportSettings but adds an XML declaration and a root P. Only non-null fields get a
 * context-param, so with all four null the result is the declaration followed by a self-closed P.
 */
public void exportSettingsFileExport() 
	{jspOut   = new StringBuffer ();
	tagStack = new Stack<String>();
	isStarted = false;
	jspOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	startTag ("P"); //starts <P>
	if (ftpUsername != null) valueOut(MetadataManager.getPropertyName("ftpusername"), ftpUsername);
	if (ftpPassword != null) valueOut(MetadataManager.getPropertyName("ftpuserpassword"), ftpPassword);
	if (ftpServer != null) valueOut(MetadataManager.getPropertyName("ftpservername"), ftpServer);
	if (ftpRemotedirectory != null) valueOut(MetadataManager.getPropertyName("ftpdirectory"), ftpRemotedirectory);
	endTag(); //closes <P>
	userSettingsFileExport = jspOut.toString(); 
	}

/**
 * Builds the same document from the arguments instead of the fields and returns it without storing
 * it, though it still resets the shared writer state.
 */
public String makeUserSettingsFileExport(String username, String password, String server, String directory) 
	{jspOut   = new StringBuffer ();
	tagStack = new Stack<String>();
	isStarted = false;
	jspOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	startTag ("P"); //starts <P>
	if (username != null) valueOut(MetadataManager.getPropertyName("ftpusername"), username);
	if (password != null) valueOut(MetadataManager.getPropertyName("ftpuserpassword"), password);
	if (server != null) valueOut(MetadataManager.getPropertyName("ftpservername"), server);
	if (directory != null) valueOut(MetadataManager.getPropertyName("ftpdirectory"), directory);
	endTag(); //closes <P>
	return jspOut.toString(); 
	}

/**
 * Produces an HTML attribute fragment such as title="Id=42"; the id must be non-null.
 */
@Override
public String getIdAsTitle()
{ return "title=\"Id=" + getId().toString() + "\"";
}

/**
 * Compares by id only; a null argument gives false, and this user's id must be non-null.
 */
public boolean isEqual(AssayUser otherUser) 
{ return otherUser !=null && getId().equals(otherUser.getId()); //null check
}

public Integer getFtpIsAllowed (){return ftpIsAllowed;}     //is ftp data files downloading allowed
/**
 * Only the low byte is tested, here and in isWithWelcomeStart: 1 counts as true, while 256 or -1
 * count as false.
 */
public boolean isFtpAllowed (){return ftpIsAllowed != null && ftpIsAllowed.byteValue()>0;}     //is ftp data files downloading allowed

public Integer getStartWithWelcome(){return startWithWelcome;} 
public boolean isWithWelcomeStart(){return startWithWelcome !=null && startWithWelcome.byteValue()>0;} 

public String getFtpDirectory(){return ftpDirectory;}
public String getIdPrefix() {return idPrefix;}	
public String getLoginName()   {return  loginName;}
public Integer getAdminRights() {return adminRights;}
public String getPassword () {return password;}

public String getUserSettings(){return userSettings;}
public String getUserSettingsFileExport () {return userSettingsFileExport;}
/**
 * These return "" for null, so they cannot show whether exportSettingsFileExport would write the
 * entry.
 */
public String getFtpUserName() {return ftpUsername == null ? "" : ftpUsername;}
public String getFtpPassWord() {return ftpPassword == null ? "" : ftpPassword;}
public String getFtpServer() {return ftpServer == null ? "" : ftpServer;}
public String getFtpRemoteDirectory() {return ftpRemotedirectory == null ? "" : ftpRemotedirectory;}

public void setFtpUserName(String val) {ftpUsername = val;}
public void setFtpPassWord(String val) {ftpPassword = val;}
public void setFtpServer(String val) {ftpServer = val;}
public void setFtpRemoteDirectory(String val) {ftpRemotedirectory = val;}

public void setFtpIsAllowed(Integer val){ftpIsAllowed = val;}
public void setStartWithWelcome(Integer val){startWithWelcome = val;}
public void setFtpDirectory(String val){ftpDirectory = val;}
public void setIdPrefix (String val){idPrefix = val;}
public void setLoginName(String name){loginName = name;}
public void setProjectPartner(AssayProjectPartner val){projectPartner = val;}
public void setDefaultUserGroup(UserGroup val){defaultUserGroup = val;}
public void setAdminRights(Integer val){adminRights = val;}
public void setPassword (String pass) {password = pass; }
/**
 * Relies on getVisibleName from the parent class; a null id prints as "null".
 */
@Override
public String toString()
	{return getId() +"  " + getVisibleName() + " : " + loginName;
	}
public void setUserSettings(String val) {userSettings = val;}
public void setUserSettingsFileExport(String val) {userSettingsFileExport = val;}


/**
 * Labels and thresholds are paired by index; both arrays must stay the same length and
 * accessValues must stay ascending for the lookups below.
 */
private static final String[] accessVariants = 
   { "non-accessible", "view only", "limited editing", "full editing"};
private static final int [] accessValues =  {0, 1000, 2000, 3000}; 

/**
 * returns the option list with nothing selected
 */

public static String getAdminRightSelectionNew()
{StringBuffer html=new StringBuffer();
 // Each option is written without a closing tag, for example <option value="1000">view only.
 for(int i=0; i<accessVariants.length; i++)
	{html.append("<option ");
  	 html.append("value=\"").append(accessValues[i]).append("\">").append(accessVariants[i]);
	}
 return html.toString();
}

public String getAdminRightSelection()
	{StringBuffer html=new StringBuffer();
 	 // Picks the highest threshold not above v: j stops at the first value greater than v and then
 	 // steps back one. For v=2500, j breaks at 3000 with j=3 and ends at 2, "limited editing". A
 	 // value below 1000, negative or null, gives index 0, and 3000 or more gives index 3.
 	 int j=1; //find selected
	 int v = adminRights!=null ? adminRights.intValue() : 0;
 	 while(j<accessValues.length)
	   	 if(v<accessValues[j])
	   		break;
	   	  else j++;
	 j--; 
	 for(int i=0; i<accessVariants.length; i++)
		{html.append("<option ");
		 if(i==j) html.append("selected ");
		 html.append("value=\"").append(accessValues[i]).append("\">").append(accessVariants[i]);
		}
	 return html.toString();
	}

/**
 * Runs the same lookup as getAdminRightSelection and returns only the label.
 */
public String getAdminRightText()
	{int j=1; //find selected
	 int v = adminRights!=null ? adminRights.intValue() : 0;
     while(j<accessValues.length)
	   	 if(v<accessValues[j])
	   		break;
	   	  else j++;
	 j--;
	return accessVariants[j];
	}
}
