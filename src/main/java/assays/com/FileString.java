/*
 * Keeps a list of attached files encoded as one string: a leading carriage return, then one record
 * per file made of suffix, user file name and type id, each field ending in a carriage return. The
 * constructor's string is kept as the old list. getHTML renders the edited list as form fields,
 * and getContents rebuilds that list from the same prefix-derived field names. getContents also
 * adds a record for a newly chosen upload, with the next free numeric suffix. getDeletedFileNames
 * and getAllFileNames turn suffixes into stored names of the form prefix_sysId_suffix plus .dat or
 * .pro, and the static helpers parse the same encoding to build page cells, name arrays and status
 * images.
 */
package assays.com;

import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.MetadataManager;
import assays.hibernate.StudyGroup;
import assays.hibernate.UserGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 ** Wraps the source chain of files equiped with parameters
 */
public final class FileString {
  
  /**
   * List as passed to the constructor; suffixes for new uploads and deletions are computed against
   * it.
   */
  private String  oldContents;
  /**
   * Edited list, equal to oldContents at first and later rebuilt by getContents, which leaves the
   * pending upload record out of it.
   */
  private String  newContents;
  private String  userFileName;
  private String  userFilePath;
  private String  userTypeId;
  private String  userTypeName;
  private String  kindOfFile;
  /**
   * Set by getContents when an upload path was submitted, and used by getFileName(Long).
   */
  private String  newSuffix = null;
  /**
   * Maps type id to visible name for getHTML and stays null until setTypeBook runs.
   */
  private HashMap<Long, String> typeBook = null;
  /**
   * Set by clearFileString so that the next getContents returns an empty string once.
   */
  private boolean noContent = false;
  /**
   * Level picks the name prefix through getPrefix, and isData picks the data or protocol prefix
   * and the extension.
   */
  private int     level;
  private boolean isData;
  private Long    sysId;
  
  /**
   * Old and new lists start equal, so nothing counts as deleted before getContents runs; a user
   * type id of "0" means no type was chosen.
   */
  public FileString (int level, boolean isData, String cont, Long sysId) {
    oldContents = cont;
    newContents = cont;
    userFileName = "";
    userFilePath = "";
    userTypeId="0"; userTypeName=""; kindOfFile = "";
    this.level  = level;
    this.isData = isData;
    this.sysId  = sysId;
  }
  
  /**
   * Empties both lists and sets noContent, so the next getContents call returns an empty string
   * once without reading the request.
   */
  public void clearFileString() {
    oldContents = ""; newContents = "";
    userFileName = ""; userFilePath = "";
    userTypeId="0"; userTypeName=""; kindOfFile = "";
    noContent = true;
  }
  
  /**
   * The "0" placeholder maps to -1; any other value is parsed as a decimal long.
   */
  public Long getUserTypeId() {
    if ( userTypeId.equals("0") ) return new Long (-1L);
    else                          return new Long(userTypeId);
  }
  
  public String getUserFilePath() {return userFilePath;}
  public String getKindOfFile()   {return kindOfFile;}
  
  /**
   * Rebuilds the id-to-name map that getHTML uses when types are shown. Id 0 always maps to an
   * empty name, so entries without a type render blank. Each element of types is cast to
   * AssayPersistent.
   */
  public void setTypeBook(List types) {
    typeBook = new HashMap<>();
    typeBook.put(new Long(0L), "");
    if ( types == null ) return;
    Iterator typesIter = types.iterator();
    while (typesIter.hasNext()) {
      AssayPersistent type = (AssayPersistent)typesIter.next();
      typeBook.put( type.getId(), type.getVisibleName() );
    }
  }
  
  /**
   * Scans every record of the old list and returns one more than the largest numeric suffix, so
   * suffixes 1 and 3 give "4". A null, short or unencoded old list gives "1". Only the first field
   * of each record is read; the next two indexOf calls skip the name and the type id.
   */
  private String getFreeSuffix() {
    int i=1,j=0,k=0,l=0;
    if ( oldContents == null || oldContents.length() < 5 ||
         oldContents.charAt(0) != '\r'                     ) return "1"; 
    while ( i < oldContents.length() ) {
      j = oldContents.indexOf('\r',i);   if ( j < 0 ) break;
      String suffix = oldContents.substring(i,j);
      l = Util.getIntegerValue(suffix);
      if ( l > k ) k = l;
      i = j + 1;
      j = oldContents.indexOf('\r',i);   if ( j < 0 ) break;
      i = j + 1;
      j = oldContents.indexOf('\r',i);   if ( j < 0 ) break;
      i = j + 1;
    }
    return String.valueOf(k+1);
  }
  
  /**
   * Counts complete three-field records after the leading carriage return and ignores a trailing
   * partial record. Null input, input shorter than five characters, or input not starting with a
   * carriage return gives 0. For "\r2\ra.txt\r5\r" the count is 1.
   */
  private static int getFileCount(String contents) {
    int i=1,j,k=0;
    if ( contents == null || contents.length() < 5 ||
         contents.charAt(0) != '\r'                     ) return 0;
    while ( i < contents.length() ) {
      j = contents.indexOf('\r',i);      if ( j < 0 ) break;
      i = j + 1;
      j = contents.indexOf('\r',i);      if ( j < 0 ) break;
      i = j + 1;
      j = contents.indexOf('\r',i);      if ( j < 0 ) break;
      i = j + 1;
      k++;
    }
    return k;
  }
  
  /**
   * Maps each old record's suffix to its stored name through getFileName(String); the array is
   * sized by getFileCount, so it covers the same complete records.
   */
  public String[] getAllFileNames() {
    int k = getFileCount(oldContents);
    if ( k == 0 ) return null;
    String[] names = new String[k];
    int i=1,j,l=0;
    while ( i < oldContents.length() ) {
      String suffix;
      j = oldContents.indexOf('\r',i);             if ( j < 0 ) break;
      suffix = oldContents.substring(i,j);
      i = j + 1;
      j = oldContents.indexOf('\r',i);             if ( j < 0 ) break;
      names[l] = getFileName(suffix);
      i = j + 1;
      j = oldContents.indexOf('\r',i);             if ( j < 0 ) break;
      i = j + 1;
      l++;
    }
    return names;
  }
  
  /**
   * Walks the old and new lists together and returns the stored names of old records whose suffix
   * is gone, relying on the new list keeping surviving records in their old order. Example: old
   * suffixes 1,2,3 and new 1,3 give kOld 3, kNew 2 and an array of one. 1 matches and moves the
   * new cursor to 3, 2 differs and is recorded, 3 matches and the cursor runs out. Returns null if
   * the old list is empty or the new list is not shorter.
   */
  public String[] getDeletedFileNames() {
    int kOld = getFileCount(oldContents);
    if ( kOld == 0 ) return null;
    int kNew = 0;
    int iNew = 1, jNew = 0;
    String newSuf = null;
    // Counts new records; an empty list encoded as a single carriage return leaves the count at
    // zero.
    while ( iNew < newContents.length() ) {
      jNew = newContents.indexOf('\r',iNew);      // Sufix                             
      iNew = jNew+1;
      jNew = newContents.indexOf('\r',iNew);      // User file name
      iNew = jNew+1;
      jNew = newContents.indexOf('\r',iNew);      // id in File_Type table
      iNew = jNew+1;
      kNew++;
    }
    if ( kOld <= kNew ) return null;
    String[] names = new String[kOld - kNew];
    iNew = 1;
    // Loads the first new suffix to match against; null means every remaining old record is
    // deleted.
    if ( iNew < newContents.length() ){
      jNew = newContents.indexOf('\r',iNew);      // Sufix
      newSuf = newContents.substring(iNew,jNew); 
      iNew = jNew+1;
      jNew = newContents.indexOf('\r',iNew);      // User file name
      iNew = jNew+1;
      jNew = newContents.indexOf('\r',iNew);      // id in File_Type table
      iNew = jNew+1;
    }else{
      newSuf = null;
    }
    int j=0,iOld=1,l=0;
    while ( iOld < oldContents.length() ) {
      String suffix;
      j = oldContents.indexOf('\r',iOld);  suffix = oldContents.substring(iOld,j);
      iOld = j + 1;
      // A mismatch marks this old record deleted, and a match advances to the next new suffix.
      if ( !suffix.equals(newSuf) ){
        names[l] = getFileName(suffix);
        l++;
      }else{
        //Tick new file
        if ( iNew < newContents.length() ){
          j = newContents.indexOf('\r',iNew);
          newSuf = newContents.substring(iNew,j); 
          iNew = j+1;
          j = newContents.indexOf('\r',iNew);      // User file name
          iNew = j+1;
          j = newContents.indexOf('\r',iNew);      // id in File_Type table
          iNew = j+1;
        }else{
          newSuf = null;
        }
      }
      // Skip the old name and type id fields to reach the next record.
      j = oldContents.indexOf('\r',iOld);             //User file name
      iOld = j + 1;
      j = oldContents.indexOf('\r',iOld);           // id in File_Type table
      iOld = j + 1;
    }
    return names;
  }
  
  /**
   * Renders each new record as a span keyed by prefix plus a running index from 1, holding a
   * checkFB link, a Remove button, and hidden fields key, h+key and t+key for name, suffix and
   * type id. After the list come hidden fields l, f, v, tt and tn and a read-only text field, all
   * named with the prefix, which getContents reads back. When isFT is true, type names come from
   * typeBook, so setTypeBook must run first. Without a study, both owner ids default to "0".
   */
  public String getHTML(StudyGroup study, boolean isFT) {
    AssayUser owner=null; UserGroup ownerGroup=null;
    if ( study != null ) {
      owner = study.getOwner();
      ownerGroup = study.getOwnerGroup();
    }
    String ownerStr1 = owner == null? "0" :owner.getId().toString();
    String ownerStr2 = ownerGroup == null? "0" :ownerGroup.getId().toString();
    String prefix = getPrefix (level, isData);
    String changeType = MetadataManager.getString("changeType");
    int i=1,j=0,k=0;
    StringBuffer buf = new StringBuffer();
    // Only a list starting with a carriage return is parsed; otherwise only the trailing fields
    // are written, with a count of 0.
    if ( newContents != null && newContents.length() > 0 && newContents.charAt(0) == '\r') {
      while ( i < newContents.length() ) {
        String suffix,fileName,typeId;
        j = newContents.indexOf('\r',i);         if ( j < 0 ) break;
        suffix = newContents.substring(i,j);
        i = j + 1;
        j = newContents.indexOf('\r',i);         if ( j < 0 ) break;
        fileName = newContents.substring(i,j);
        i = j + 1;
        j = newContents.indexOf('\r',i);         if ( j < 0 ) break;
        typeId = newContents.substring(i,j);
        // Keys count from 1 so that getContents can loop over 1..l using the count written below.
        String key = prefix + String.valueOf(++k);
        buf.append("<span id =\"s").append(key).append("\">");
        // Values inside the javascript href go through jsAttr, which escapes them for the script
        // string and then for the HTML attribute.
        buf.append("<a href=\"javascript:checkFB('")
           .append(jsAttr(getFileName(suffix))).append("','")
           .append(jsAttr(fileName)).append("','").append(ownerStr1).append("','")
                                          .append(ownerStr2).append("');\">");
        buf.append(html(fileName)).append("</a>&nbsp;");
        if (isFT) {
          buf.append("of type:&nbsp;<a id=\"u").append(key).append("\">")
             .append( html(typeBook.get(Util.getLong(typeId))) ).append("</a>&nbsp;");
          buf.append("<input type=\"submit\" value=\"").append( changeType )
             .append("\" onclick='return change").append( isData ? "DFType(\""  : "PFType(\"")
             .append(key).append("\")'/>");
        }
        buf.append("<input type=\"submit\" value=\"Remove\"")
           .append(" onclick='return deleteFile(\"s").append(key).append("\")'/>");
        buf.append("<input type=\"hidden\" name =\"")
           .append(key).append("\" value=\"").append(html(fileName)).append("\">");
        buf.append("<input type=\"hidden\" name =\"h")
           .append(key).append("\" value=\"").append(html(suffix)).append("\">");
        buf.append("<input type=\"hidden\" name =\"t")
           .append(key).append("\" id=\"t").append(key)
           .append("\" value=\"").append(html(typeId)).append("\"><br>");
        buf.append("</span>\r\n");
        i = j + 1;
      }
    }
    // The l field carries the number of rows rendered, so getContents knows how many keys to look
    // for.
    buf.append("<input type=\"hidden\" name =\"l")
       .append( prefix ).append("\" value=\"").append(String.valueOf(k)).append("\"/>");
    buf.append("<input type=\"hidden\" name =\"f")
       .append( prefix ).append("\" id=\"f").append( prefix )
       .append("\" value=\"").append(html(kindOfFile)).append("\"/>");
    buf.append("<input type=\"hidden\" name =\"v")
       .append( prefix ).append("\" id=\"v").append( prefix )
       .append("\" value=\"").append(html(userFilePath)).append("\"/>");
    buf.append("<input type=\"hidden\" name =\"tt")
       .append( prefix ).append("\" id=\"tt").append( prefix )
       .append("\" value=\"").append(html(userTypeId)).append("\"/>");
    buf.append("<input type=\"hidden\" name =\"tn")
       .append( prefix ).append("\" id=\"tn").append( prefix )
       .append("\" value=\"").append(html(userTypeName)).append("\"/>");
    buf.append("<input type=\"text\" size=\"50\" name =\"")
       .append( prefix ).append("\" id=\"").append( prefix )
       .append("\" readonly style=\"background-color:#E5EAF0\"")
       .append(" value=\"").append(html(userFileName)).append("\"/>");
    if (isFT) {
      buf.append("&nbsp;of type:&nbsp;<a id=\"u").append(prefix).append("\">")
         .append(html(userTypeName)).append("</a>&nbsp;");
      buf.append("<input type=\"submit\" value=\"").append(changeType)
         .append("\" onclick='return change").append(isData ? "DF" : "PF")
         .append("Type0()'/>");
    }
    buf.append("<input type=\"submit\" value=\"Clear\"")
       .append(" onclick='return clear").append(isData ? "DF" : "PF").append("File()'/>");
    return buf.toString();
  }
  
  /**
   * Builds the stored name prefix_sysId_suffix plus extension for an existing record; a null sysId
   * leaves the middle empty. Level 0, data, id 7 and suffix 2 give viewd_7_2.dat.
   */
  private String getFileName(String suffix){
    String prefix = getPrefix (level, isData);
    String ident = sysId!=null ? sysId.toString() : "";
    String extension = isData ? ".dat" : ".pro";
    return prefix + "_" + ident + "_" + suffix + extension;
  }
  
  /**
   * Names the pending upload's file using newSuffix, which getContents sets, so call it after
   * getContents. Returns null if no upload path was submitted.
   */
  public String getFileName(Long sysId){
    String prefix = getPrefix (level, isData);
    String extension = isData ? ".dat" : ".pro";
    return (userFilePath!=null && !userFilePath.equals(""))
            ? prefix + "_" + sysId.toString() + "_" + newSuffix + extension
            : null;
  }
  
  /**
   * Rebuilds newContents from the submitted form. For keys 1 to l it reads h+key, key and t+key,
   * skips keys whose suffix parameter is absent, and uses 10 for l if it is missing. If a path was
   * given, a record with a fresh suffix goes only into the returned string, so newContents still
   * omits the upload. A pending clear returns "" once instead.
   */
  public String getContents (RequestParser request) {
    String suffix,fileName,typeId;
    String prefix = getPrefix (level, isData);
    if ( noContent ) { noContent = false; return ""; }
    StringBuffer buf = new StringBuffer();
    String count = request.getParameter("l"+prefix);
    int k=0,l = count!=null ? Util.getIntegerValue(count) : 10;
    while ( k++ < l ) {
      String key = prefix + String.valueOf(k);
          suffix = request.getParameter("h"+key);
      if ( suffix != null ) {
         fileName = request.getParameter(key);
         typeId = request.getParameter("t"+key);
         buf.append('\r').append(suffix).append('\r').append(fileName).append('\r').append(typeId);
      }
    }
    // The closing carriage return keeps the encoding valid even when no rows survive, which gives
    // "\r".
    buf.append('\r');
    newContents = buf.toString();
    userFilePath = request.getParameter("v"+prefix);
    userFileName = request.getParameter(prefix);
    userTypeId = request.getParameter("tt"+prefix);
    userTypeName = request.getParameter("tn"+prefix);
    kindOfFile = request.getParameter("f"+prefix);
    if ( userFilePath!=null && !userFilePath.equals("") ) {
      // The suffix is one more than the largest suffix read as a number from the old list.
      newSuffix = getFreeSuffix();
      buf.append(newSuffix).append('\r').append(userFileName).append('\r').append(userTypeId).append('\r');
    }
    return buf.toString();
  }
  
  /**
   * Escapes the five HTML-special characters for element text and quoted attributes; null passes
   * through as null.
   */
  private static String html(String s) {
    if ( s == null ) return null;
    StringBuilder b = new StringBuilder(s.length());
    for (int n = 0; n < s.length(); n++) {
      char c = s.charAt(n);
      switch (c) {
        case '&':  b.append("&amp;");  break;
        case '<':  b.append("&lt;");   break;
        case '>':  b.append("&gt;");   break;
        case '"':  b.append("&quot;"); break;
        case '\'': b.append("&#39;");  break;
        default:   b.append(c);
      }
    }
    return b.toString();
  }
  
  /**
   * Escapes for a single-quoted JavaScript string, turning angle brackets into unicode escapes and
   * line breaks into \n and \r. It then HTML-escapes the result because it sits inside an
   * attribute. The script step comes first because the browser decodes entities before running the
   * script.
   */
  private static String jsAttr(String s) {
    if ( s == null ) return null;
    StringBuilder b = new StringBuilder(s.length());
    for (int n = 0; n < s.length(); n++) {
      char c = s.charAt(n);
      switch (c) {
        case '\\': b.append("\\\\");   break;
        case '\'': b.append("\\'");    break;
        case '"':  b.append("\\\"");   break;
        case '\n': b.append("\\n");    break;
        case '\r': b.append("\\r");    break;
        case '<':  b.append("\\u003c"); break;
        case '>':  b.append("\\u003e"); break;
        default:   b.append(c);
      }
    }
    return html(b.toString());
  }
  
  /**
   * Levels 0 and 1 have their own prefixes, and every other level, negative ones included, uses
   * the assay prefix; the final d or p tells data from protocol. The prefix names both the stored
   * files and the form fields.
   */
  private static String getPrefix (int level, boolean isData) {
    switch ( level ) {
      case 0: return isData ? "viewd"  : "viewp";
      case 1: return isData ? "stgrd"  : "stgrp";
      default:return isData ? "assayd" : "assayp";
    }
  }
  
  /**
   * Name for the first file of an entity, with the suffix fixed at 1.
   */
  private static String getNewFileName (int level, boolean isData, Long sysId) {
    String prefix = getPrefix (level, isData);
    String extention = isData ? ".dat" : ".pro";
    return prefix + '_' + sysId.toString() + "_1" + extention;
  }
  
  public static String getNewFileName (int level, boolean isData, Long sysId, int suffix) {
    String prefix = getPrefix (level, isData);
    String extention = isData ? ".dat" : ".pro";
    return prefix + '_' + sysId.toString() + '_' + String.valueOf(suffix) + extention;
  }
  
  private static String getNewFileName (int level, boolean isData, Long sysId, String suffix) {
    String prefix = getPrefix (level, isData);
    String extention = isData ? ".dat" : ".pro";
    return prefix + '_' + sysId.toString() + '_' + suffix + extention;
  }
  
  /**
   * A complete one-record list with suffix 1, including the leading carriage return.
   */
  private static String getNewContents(String fileName, String typeId) {
    return  "\r1\r" + fileName + '\r' + typeId + '\r';
  }
  
  /**
   * A single record with no leading carriage return, to be appended to a list that already ends in
   * one.
   */
  public static String getNewContents(String fileName, String typeId, int suffix) {
    return String.valueOf(suffix) + '\r' + fileName + '\r' + typeId + '\r';
  }
  
  /**
   * Builds the page cell for data files. A pending item shows an hourglass whose title lists the
   * user file names. One file gives a direct checkFB link. Several give hidden inputs with ids
   * sysId, D and an index, each holding a checkFB link, plus an actionShowDF link with colnum and
   * a titled image. An empty list returns null, and sysId must be non-null when the item is not
   * pending.
   */
  public static String getFileListDF(int level, String source, Long sysId, StudyGroup study, boolean isPending, int colnum) {
    int k = getFileCount(source);
    if ( k == 0 ) return null;
    StringBuffer buf = new StringBuffer();
    if ( isPending )
    {
      buf.append("<img border=\"0\" title=\"");
      buf.append(html(getFileList(source))).append("\" src=\"./images/hourglass_a.gif\">");
    }else{
      String sysIds = sysId.toString();
      AssayUser owner=null; UserGroup ownerGroup=null;
      if ( study != null ) {
        owner = study.getOwner();
        ownerGroup = study.getOwnerGroup();
      }
      String ownerStr1 = owner == null? "0" :owner.getId().toString();
      String ownerStr2 = ownerGroup == null? "0" :ownerGroup.getId().toString();
      int j=0,i=1,k1=0;
      // Zero returned earlier, so this branch is the case of several files.
      if ( k != 1 ) {
        StringBuffer titleBuf = new StringBuffer();
        while ( i < source.length() ) {
          String suffix,userfilename;
          j = source.indexOf('\r',i);              if ( j < 0 ) break;
          suffix = source.substring(i,j);
          i = j + 1;
          j = source.indexOf('\r',i);              if ( j < 0 ) break;
          userfilename = source.substring(i,j);
          i = j + 1;
          j = source.indexOf('\r',i);              if ( j < 0 ) break;
          i = j + 1;
          // Names are HTML-escaped as they are joined, so the title is appended as is.
          if ( k1 > 0 ) titleBuf.append(", ");
          titleBuf.append(html(userfilename));
          buf.append("<input name=\"").append(html(userfilename))
             .append("\" id=\"").append(sysIds).append("D").append(k1)
             .append("\" type=\"hidden\" value=\"");
          buf.append("javascript:checkFB('").append(getPrefix(level,true)).append('_').append(sysIds)
             .append('_').append(jsAttr(suffix)).append(".dat','").append(jsAttr(userfilename)).append("','")
             .append(ownerStr1).append("','").append(ownerStr2).append("')");
          buf.append("\"/>");
          k1++;
        }
        buf.append("<a href=\"javascript:actionShowDF('").append(sysIds).append("','").append(colnum).append("')\">");
        buf.append("<img border=\"0\" id=\"D-").append(sysIds).append("\" title=\"");
        buf.append(titleBuf.toString()).append("\" src=\"./images/datafiles_down_a.gif\"></a>");
      }  else {
        // With exactly one complete record counted, both separators exist, so no negative index
        // checks are needed.
        String suffix,userfilename;
        j = source.indexOf('\r',i);
        suffix = source.substring(i,j);
        i = j + 1;
        j = source.indexOf('\r',i);
        userfilename = source.substring(i,j);
        buf.append("<a href=\"javascript:checkFB('").append(getPrefix(level,true)).append('_').append(sysIds)
           .append('_').append(jsAttr(suffix)).append(".dat','").append(jsAttr(userfilename)).append("','")
           .append(ownerStr1).append("','").append(ownerStr2).append("');\">");
        buf.append("<img border=\"0\" title=\"").append(html(userfilename)).append("\" src=\"./images/datafiles_a.gif\"></a>");
      }
    }
    return buf.toString();
  }

  /**
   * Same layout as getFileListDF but for protocol files, with .pro names, P in input ids,
   * actionShowPF and the protocol images.
   */
  public static String getFileListPF(int level, String source, Long sysId, StudyGroup study, boolean isPending, int colnum) {
    int k = getFileCount(source);
    if ( k == 0 ) return null;
    StringBuffer buf = new StringBuffer();
    if ( isPending )
    {
      buf.append("<img border=\"0\" title=\"");
      buf.append(html(getFileList(source))).append("\" src=\"./images/hourglass_a.gif\">");
    } else {
      String sysIds = sysId.toString();
      AssayUser owner=null; UserGroup ownerGroup=null;
      if ( study != null ) {
        owner = study.getOwner();
        ownerGroup = study.getOwnerGroup();
      }
      String ownerStr1 = owner == null? "0" :owner.getId().toString();
      String ownerStr2 = ownerGroup == null? "0" :ownerGroup.getId().toString();
      int j=0,i=1,k1=0;
      if ( k != 1 ) {
        StringBuffer titleBuf = new StringBuffer();
        while ( i < source.length() ) {
          String suffix,userfilename;
          j = source.indexOf('\r',i);       if ( j < 0 ) break;
          suffix = source.substring(i,j);
          i = j + 1;
          j = source.indexOf('\r',i);       if ( j < 0 ) break;
          userfilename = source.substring(i,j);
          i = j + 1;
          j = source.indexOf('\r',i);       if ( j < 0 ) break;
          i = j + 1;
          if ( k1 > 0 ) titleBuf.append(", ");
          titleBuf.append(html(userfilename));
          buf.append("<input name=\"").append(html(userfilename))
             .append("\" id=\"").append(sysIds).append("P").append(k1)
             .append("\" type=\"hidden\" value=\"");
          buf.append("javascript:checkFB('").append(getPrefix(level,false)).append('_').append(sysIds)
             .append('_').append(jsAttr(suffix)).append(".pro','").append(jsAttr(userfilename)).append("','")
             .append(ownerStr1).append("','").append(ownerStr2).append("')");
          buf.append("\"/>");
          k1++;
        }
        buf.append("<a href=\"javascript:actionShowPF('").append(sysIds).append("','").append(colnum).append("')\">");
        buf.append("<img border=\"0\" id=\"P-").append(sysIds).append("\" title=\"");
        buf.append(titleBuf.toString()).append("\" src=\"./images/protofiles_down_a.gif\"></a>");
      }  else {
        String suffix,userfilename;
        j = source.indexOf('\r',i);
        suffix = source.substring(i,j);
        i = j + 1;
        j = source.indexOf('\r',i);
        userfilename = source.substring(i,j);
        buf.append("<a href=\"javascript:checkFB('").append(getPrefix(level,false)).append('_').append(sysIds)
           .append('_').append(jsAttr(suffix)).append(".pro','").append(jsAttr(userfilename)).append("','")
           .append(ownerStr1).append("','").append(ownerStr2).append("');\">");
        buf.append("<img border=\"0\" title=\"").append(html(userfilename)).append("\" src=\"./images/protofiles_a.gif\"></a>");
      }
    }
    return buf.toString();
  }
  
  /**
   * Returns the user file names joined by commas: "\r1\ra\r0\r2\rb\r0\r" gives "a,b". Input must
   * be longer than five characters and start with a carriage return, else null. A name is added
   * once its closing separator is found, even if the type id is missing.
   */
  public static String getFileList (String source) {
    if ( source != null && source.length() > 5 &&
         source.charAt(0) == '\r'                 )
    {
      int i=1,j=0,k=0;
      StringBuffer buf = new StringBuffer();
      while ( i < source.length() ) {
        j = source.indexOf('\r',i);             if ( j < 0 ) break;
        i = j + 1;
        j = source.indexOf('\r',i);             if ( j < 0 ) break;
        if( k++ > 0 ) buf.append(',');
        buf.append(source.substring(i,j));
        i = j + 1;
        j = source.indexOf('\r',i);             if ( j < 0 ) break;
        i = j + 1;
      }
      return buf.toString();
    }
    return null;
  }
  
  /**
   * Stored names for every record of any encoded list, built with the String-suffix
   * getNewFileName; sysId must be non-null.
   */
  public static String[] getAllFileNames(int level, boolean isData, String contents, Long sysId) {
    int k = getFileCount(contents);
    if ( k == 0 ) return null;
    String[] names = new String[k];
    k = 0;
    int i=1,j;
    while ( i < contents.length() ) {
      String suffix;
      j = contents.indexOf('\r',i);             if ( j < 0 ) break;
      suffix = contents.substring(i,j);
      i = j + 1;
      j = contents.indexOf('\r',i);             if ( j < 0 ) break;
      names[k] = getNewFileName(level, isData, sysId, suffix);
      i = j + 1;
      j = contents.indexOf('\r',i);             if ( j < 0 ) break;
      i = j + 1;
      k++;
    }
    return names;
  }
  
  /**
   * Builds the same names as getAllFileNames(int, boolean, String, Long), with the prefix, id and
   * extension computed once outside the loop.
   */
  public static String[] getAllFileNamesII(int level, boolean isData, String contents, Long sysId) {
    int k = getFileCount(contents);
    if ( k == 0 ) return null;
    String[] names = new String[k];
    k = 0;
    int i=1,j;
    String suffix,preffix=getPrefix(level, isData),extention = isData ? ".dat" : ".pro";
    String ident = sysId.toString();
    while ( i < contents.length() ) {
      
      j = contents.indexOf('\r',i);             if ( j < 0 ) break;
      suffix = contents.substring(i,j);
      i = j + 1;
      j = contents.indexOf('\r',i);             if ( j < 0 ) break;
      names[k] = preffix + '_' + ident + "_" + suffix + extention;
      i = j + 1;
      j = contents.indexOf('\r',i);             if ( j < 0 ) break;
      i = j + 1;
      k++;
    }
    return names;
  }
  
  /**
   * A positive status gives an export image whose src has a carriage return placeholder, replaced
   * by a letter chosen by the code; 1000 gives export_p.gif. Null, zero or negative status gives
   * an empty string.
   */
  public static String getExportStatusImage (Integer exportStatus, String transferName) {
    String  rezult = "";
    if(exportStatus!=null){
      int exportStatusValue = exportStatus.intValue();
      if ( exportStatusValue > 0 ) {
        rezult = "<img border=\"0\" title=\"" + transferName + " transfer\" src=\"./images/export_\r.gif\">";
        switch ( exportStatusValue ) {
          case 1000 : rezult = rezult.replace('\r','p'); break; // pending
          case 2000 : rezult = rezult.replace('\r','s'); break; // succes
          case 3000 : rezult = rezult.replace('\r','f'); break; // fail
          case 4000 : rezult = rezult.replace('\r','f'); break; // fail
          case 5000 : rezult = rezult.replace('\r','c'); break; // canceled
        }
      }
    }
    return rezult;
  }
  
}
