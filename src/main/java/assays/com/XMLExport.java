/*
 * Writes assay configuration data as XML, either printed straight to a JSP writer or collected in
 * a string buffer and returned as a string. Each output target has its own set of emitters:
 * startTag, attribute and endTag, or the same names with a 2 suffix. They share one state machine
 * made of isStarted, prevName and tagStack. A start tag is left open so attributes can still be
 * added to it, then it is either self-closed or closed with '>' when a child element opens.
 * exportTechn dumps global sections and, when a technology is given, that technology's own
 * sections, while create_xml_for_technology and its buffered twin emit default common parameters
 * followed by parameters taken from three lists. Callers must pair every startTag with one endTag
 * and must add attributes right after their startTag, before any child starts.
 */
package assays.com;

import assays.hibernate.AssayTypeName;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.Technology;
import assays.hibernate.TransferType;
import assays.hibernate.Vocabulary;
import assays.services.TechnologyParameter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.servlet.jsp.JspWriter;

public final class XMLExport {
	
	/**
	 * Source of all exported objects, read through getAllObjects, getAllObjectsForTechnology and
	 * getObjectById.
	 */
	private UserHttpSession session = null;
	/**
	 * Holds the names of elements whose start tag was closed with '>' because a child opened;
	 * endTag pops them in reverse order to write their closing tags.
	 */
	private Stack<String> tagStack = null;
	/**
	 * True while the latest start tag is still open, that is '<name' has been written without '>',
	 * so attributes can still be appended to it.
	 */
	private boolean isStarted = false;
	/**
	 * Name of the most recently opened element; it is pushed onto tagStack only if a child opens
	 * inside it.
	 */
	private String prevName = null;
	/**
	 * Set only by the buffer constructor; only the methods with the 2 suffix append to it.
	 */
	private StringBuffer myOut = null;
	/**
	 * Set only by the JSP constructor; every method without the 2 suffix prints to it.
	 */
	private JspWriter jspOut = null;
	/**
	 * Written into the XML declaration by header.
	 */
	private String encoding = null;
	
	/**
	 * Streaming mode: myOut stays null here, so only the methods without the 2 suffix can be used
	 * on this instance.
	 */
	public XMLExport(UserHttpSession tmpHttpSessObj, JspWriter out, String enc) {
		session = tmpHttpSessObj;
		jspOut = out;
		encoding = enc;
		tagStack = new Stack<String>();
	}
	
	/**
	 * If the previous start tag is still open, this closes it with '>' and pushes its name,
	 * because the new element becomes its child. Trace: startTag("A"), startTag("B"), endTag(),
	 * endTag() prints "\n<A>\n<B/>\n</A>". A is pushed when B opens, B self-closes, and the last
	 * endTag pops A.
	 */
	private void startTag(String name) throws IOException {
		if(isStarted) {
			jspOut.print('>');
			tagStack.push(prevName);
		}  
		jspOut.println(); 
		jspOut.print('<');
		jspOut.print(name);
		prevName = name;
		isStarted = true;
	}

	/**
	 * A tag that is still open has no children, so it self-closes. Otherwise this pops the nearest
	 * ancestor that was closed with '>' and writes its end tag. Calling it with no open tag and an
	 * empty stack makes Stack.pop throw EmptyStackException.
	 */
	private void endTag() throws IOException {
		if(isStarted) {
			jspOut.print("/>");
			isStarted = false;
		} else {
			jspOut.println();
			prevName = tagStack.pop();
			jspOut.print("</"); 
			jspOut.print(prevName);
			jspOut.print('>');
		}
	}

	/**
	 * Valid only while a start tag is open; called later, the text would land in element content.
	 * The value goes through Util.getHTMLString before it is placed between double quotes.
	 */
	private void attribute(String name, String value) throws IOException {
		jspOut.print(' ');
		jspOut.print(name);
		jspOut.print("=\"");
		jspOut.print(Util.getHTMLString(value));
		jspOut.print('"');
	}
	/**
	 * Writes the XML declaration with the encoding given to the constructor. It must be called
	 * before the first startTag so that the declaration comes first in the output.
	 */
	private void header() throws IOException {
		jspOut.print("<?xml version=\"1.0\" encoding=\"");
		jspOut.print(encoding);
		jspOut.print("\"?>");
	}
	
	/**
	 * Writes the declaration, then the AIMS_Export root with these sections in order:
	 * TransferTypes, ParameterGroups, CommonVocabularies, CommonParameterTypes and
	 * DefaultCommonParameters, plus a Technology section when techn is not null. Each section
	 * element is written even when its list is null or empty. It then self-closes, for example
	 * "<TransferTypes/>".
	 */
	public void exportTechn(Technology techn) throws Exception {
		List plist = null;
		Iterator piter = null;
		
		header();
		
		startTag("AIMS_Export");
		// The same version string is written by both technology list exporters.
		attribute("version", "1.17");
		
		startTag("TransferTypes");
		// A null list skips the loop, so only the empty section element is written.
		plist = session.getAllObjects(TransferType.class);
		if (plist != null) {
			piter = plist.iterator();
			while(piter.hasNext()) {
				TransferType obj = (TransferType) piter.next();
				startTag("TransferType");
				attribute("name", obj.getVisibleName());
				attribute("abbr", obj.getAbbr());
				attribute("comment", obj.getComment());
				attribute("dataDirectory", obj.getDataDirectory());		    	 
				attribute("transferLevel", obj.getTransferFromLevel().toString());
				endTag();
			}
		}
		endTag();
		
		startTag("ParameterGroups");
		plist = session.getAllObjects(ParameterGroup.class);
		if (plist != null) {
			piter = plist.iterator();
			while(piter.hasNext()) {
				ParameterGroup obj = (ParameterGroup) piter.next();
				startTag("Group");
                attribute("name", obj.getVisibleName());
                attribute("shortname", obj.getShortName());
                attribute("comment", obj.getComment());
                
                // Each group gets three children holding its row position in the assay, SG and
                // view configurations. Because children open, Group gets '>' and a separate
                // closing tag from the endTag that follows them.
                startTag("AssayConf");
                attribute("row_numb", obj.getAssayPosition().toString()); 
                endTag();
                	 
                startTag("SGConf");
                attribute("row_numb", obj.getStgrPosition().toString());
                endTag();
                
                startTag("ViewConf");
                attribute("row_numb", obj.getViewPosition().toString());
                endTag();
                	 
                endTag();
			}
		}
		endTag();
	
		startTag("CommonVocabularies");
		// Passes null as the technology, unlike the Technology section below, which passes techn
		// for the same classes.
		plist = session.getAllObjectsForTechnology(Vocabulary.class, null);
		if (plist != null) {
			piter = plist.iterator();
			while(piter.hasNext()) {
				Vocabulary obj = (Vocabulary) piter.next();
				startTag("Vocabulary");
				attribute("table", obj.getVisibleName());
				attribute("name", obj.getLongName());
				attribute("comment", obj.getComment());
			    List vlist = obj.getValueList();
			    List klist = obj.getKeyList();
			    // Keys and values are walked in step, and the loop is driven by the keys. Item n
			    // takes the n-th value as name and the n-th key as seq_numb.
			    Iterator kiter = klist.iterator();
			    Iterator viter = vlist.iterator();
			    while(kiter.hasNext()) {
			    	startTag("Item");
		    		attribute("name", (String)viter.next()); 
		    		attribute("seq_numb", (String)kiter.next()); 
			    	endTag();
			    }
			    endTag();
			 }
		}
        endTag();
        
		startTag("CommonParameterTypes");
		plist = session.getAllObjectsForTechnology(ParameterType.class, null);
		if (plist != null) {
			piter = plist.iterator();
			while(piter.hasNext()) {
				ParameterType obj = (ParameterType) piter.next();
				startTag("ParameterType");
				attribute("name",obj.getVisibleName());
				attribute("basetype",AssayTypeName.getVisibleName(obj.getBaseType()));
				// attr1, attr2 and table are left out when their source is null, while popup and
				// comment are always written.
				if (obj.getDisplay1() != null)
				attribute("attr1",obj.getDisplay1().toString());
				if (obj.getDisplay2() != null)
				attribute("attr2",obj.getDisplay2().toString());
				if (obj.getVocabulary() != null)
				attribute("table",obj.getVocabulary().getVisibleName());
				attribute("popup",obj.getPopupName());
				attribute("comment",obj.getComment());
				endTag();
			}
	    }
		endTag();
	
		startTag("DefaultCommonParameters");
		plist = session.getAllObjectsForTechnology(CommonParameter.class, null);
		if (plist != null) {
			piter = plist.iterator();
			while(piter.hasNext()) {
				CommonParameter obj = (CommonParameter) piter.next();
				startTag("Parameter");
				attribute("name",obj.getLongName());
				attribute("upload",obj.getVisualUploadName());
				attribute("shortname",obj.getVisibleName());
				// Boolean flags are written as "1" or "0" throughout this method.
				attribute("filter",(obj.isShowInFilter())?"1":"0");
				attribute("comment",obj.getComment());
				
				// Each of the three configuration children is written only when its column name is
				// non-null and non-empty. With only an assay column "X" set, the Parameter gets a
				// single AssayConf child.
				String columnName = obj.getAssayColumnName();
				if (columnName != null && !columnName.equals("")) { 
					startTag("AssayConf");
					attribute("column",columnName);
					attribute("col_numb",obj.getAssayViewColumnNumber().toString());
					attribute("sortable",(obj.isAssaySortable())?"1":"0");				
					endTag();
				}
				
				columnName = obj.getStgrColumnName();
				if (columnName != null && !columnName.equals("")) {
					startTag("SGConf");
					attribute("column",columnName);
					attribute("col_numb",obj.getStgrViewColumnNumber().toString());
					attribute("sortable",(obj.isStgrSortable())?"1":"0");
					endTag();
				}
				
				columnName = obj.getViewColumnName();
				if (columnName != null && !columnName.equals("")) {
					startTag("ViewConf");
					attribute("column",columnName);
					attribute("col_numb",obj.getViewViewColumnNumber().toString());
					attribute("sortable",(obj.isViewSortable())?"1":"0");
					endTag();
				}
			
				endTag();
			}
		}
		endTag();

		// Without a technology, the root holds only the global sections above.
		if ( techn != null )
		{
			//If specific technology selected
			startTag("Technology");
			attribute("name", techn.getVisibleName());
			attribute("prefix", techn.getIdPrefix());
			attribute("ftp", techn.getVisibleFtpDirectory());
			attribute("ppublic", (techn.isPublic())?"1":"0");
			TransferType tt = techn.getTransferType();
			if (tt != null){
				attribute("TransferType", tt.getVisibleName()); 
			}
			// view_level falls back to "0" when the value is null.
			Integer svl = techn.getShowViewLevelsX();
			// The same "1"/"0" encoding is used for ppublic and use_id_gener.
			attribute("view_level", (svl != null)?svl.toString():"0");
			attribute("use_id_gener", ((techn.useIdGeneration())?"1":"0"));
			attribute("comment",techn.getComment());
			
			startTag("Vocabularies");
			// Same layout as CommonVocabularies, but the list is restricted to techn.
			plist = session.getAllObjectsForTechnology(Vocabulary.class, techn);
			if (plist != null) {
				piter= plist.iterator();
				while (piter.hasNext()) {
					Vocabulary obj = (Vocabulary) piter.next();
					startTag("Vocabulary");
					attribute("table",obj.getVisibleName());
					attribute("name",obj.getLongName());
					attribute("comment",obj.getComment());
					List vlist = obj.getValueList();
					List klist = obj.getKeyList();
					Iterator kiter = klist.iterator();
					Iterator viter = vlist.iterator();
					while(kiter.hasNext()) {
						startTag("Item");
						attribute("name",(String)viter.next());
						attribute("seq_numb",(String)kiter.next());
						endTag();
					}
					endTag();
				}
			}
			endTag();
			
			startTag("ParameterTypes");
			// Same layout as CommonParameterTypes, restricted to techn.
			plist = session.getAllObjectsForTechnology(ParameterType.class, techn);
			if (plist != null) {
				piter = plist.iterator();
				while(piter.hasNext()) {
					ParameterType obj = (ParameterType) piter.next();
					startTag("ParameterType");
					attribute("name",obj.getVisibleName());
					attribute("basetype",AssayTypeName.getVisibleName(obj.getBaseType()));
					if (obj.getDisplay1() != null)
					attribute("attr1",obj.getDisplay1().toString());
					if (obj.getDisplay2() != null)
					attribute("attr2",obj.getDisplay2().toString());
					if (obj.getVocabulary() != null)
					attribute("table",obj.getVocabulary().getVisibleName());
					attribute("popup",obj.getPopupName());
					attribute("comment",obj.getComment());
					endTag();
				}
			}
			endTag();
			
			
			startTag("CommonParameters");
			// Same layout as DefaultCommonParameters, restricted to techn.
			plist = session.getAllObjectsForTechnology(CommonParameter.class, techn);
			if (plist != null) {
				piter = plist.iterator();
				while(piter.hasNext()) {
					CommonParameter obj = (CommonParameter) piter.next();
					startTag("Parameter");
					attribute("name",obj.getLongName());
					attribute("upload",obj.getVisualUploadName());
					attribute("shortname",obj.getVisibleName());
					attribute("filter",(obj.isShowInFilter())?"1":"0");
					attribute("comment",obj.getComment());
					
					String columnName = obj.getAssayColumnName();
					if (columnName != null && !columnName.equals("")) {
						startTag("AssayConf");
						attribute("column",columnName);
						attribute("col_numb",obj.getAssayViewColumnNumber().toString());
						attribute("sortable",(obj.isAssaySortable())?"1":"0");
						endTag();
					}
					
					columnName = obj.getStgrColumnName();
					if (columnName != null && !columnName.equals("")) {
						startTag("SGConf");
						attribute("column",columnName);
						attribute("col_numb",obj.getStgrViewColumnNumber().toString());
						attribute("sortable",(obj.isStgrSortable())?"1":"0");
						endTag(); 
					}
					
					columnName = obj.getViewColumnName();
					if (columnName != null && !columnName.equals("")) {
						startTag("ViewConf");
						attribute("column",columnName);
						attribute("col_numb",obj.getViewViewColumnNumber().toString());
						attribute("sortable",(obj.isViewSortable())?"1":"0");
						endTag();
					}
				
					endTag();
				}
			}
			endTag();
			
			startTag("Parameters");
			// Unlike common parameters, each Parameter also carries group and type names, required
			// and note attributes, and each configuration child adds row_numb.
			plist = session.getAllObjectsForTechnology(Parameter.class, techn);
			if (plist != null) {
				piter = plist.iterator();
				while(piter.hasNext()) {
					Parameter obj = (Parameter) piter.next();
					startTag("Parameter");
					attribute("name",obj.getLongName());
					attribute("upload",obj.getVisualUploadName());
					attribute("shortname",obj.getVisibleName());
					attribute("group",obj.getParameterGroup().getVisibleName());
					attribute("type",obj.getParameterType().getVisibleName());
					attribute("filter",(obj.isShowInFilter())?"1":"0");
					attribute("required",(obj.isRequired())?"1":"0");
					attribute("note",obj.getNoteToDisplay());
					attribute("comment",obj.getComment());
					
					String columnName = obj.getAssayColumnName();
					if (columnName != null && !columnName.equals(""))
					{ 
						startTag("AssayConf");
						attribute("column",columnName);
						attribute("col_numb",obj.getAssayViewColumnNumber().toString());
						attribute("sortable",(obj.isAssaySortable())?"1":"0");
						attribute("row_numb",obj.getAssayRowNumber().toString());
						endTag();
					}
					
					columnName = obj.getStgrColumnName();
					if (columnName != null && !columnName.equals(""))
					{ 
						startTag("SGConf");
						attribute("column",columnName);
						attribute("col_numb",obj.getStgrViewColumnNumber().toString());
						attribute("sortable",(obj.isStgrSortable())?"1":"0");
						attribute("row_numb",obj.getStgrRowNumber().toString());
						endTag();
					}
					
					columnName = obj.getViewColumnName();
					if (columnName != null && !columnName.equals(""))
					{ 
						startTag("ViewConf");
						attribute("column",columnName);
						attribute("col_numb",obj.getViewViewColumnNumber().toString());
						attribute("sortable",(obj.isViewSortable())?"1":"0");
						attribute("row_numb",obj.getViewRowNumber().toString());
						endTag();
					}
				
					endTag();
				}
			}
			endTag();
			
			// Data and protocol file types both use FileType elements; only the parent element
			// tells them apart.
			startTag("DataFileTypes");
			plist = session.getAllObjectsForTechnology(DataType.class, techn);
			if (plist != null) {
				piter = plist.iterator();
				while(piter.hasNext()) {
					DataType obj = (DataType) piter.next();
					startTag("FileType");
					attribute("type",obj.getVisibleName());
					attribute("file_ext",obj.getFileExtension());
					attribute("comment",obj.getComment());
					endTag();
				}
			}
			endTag();
			
			startTag("ProtocolFileTypes");
			plist = session.getAllObjectsForTechnology(ProtocolType.class, techn);
			if (plist != null) {
				piter = plist.iterator();
				while(piter.hasNext()) {
					ProtocolType obj = (ProtocolType) piter.next();
					startTag("FileType");
					attribute("type",obj.getVisibleName());
					attribute("file_ext",obj.getFileExtension());
					attribute("comment",obj.getComment());
					endTag();
				}
			}
			endTag();
			
			// Closes Technology; the endTag after the if block closes AIMS_Export in both
			// branches.
			endTag();
		}
		endTag();



    }

    /**
     * Emits one Parameter element per TechnologyParameter, resolving group and type names by id
     * through the session. The column name comes from a 1-based counter restarted on each call, so
     * each list is numbered on its own. level picks the child: 2 gives AssayConf, 1 gives SGConf
     * and 0 gives ViewConf. Any other level adds no child, and the Parameter self-closes. A null
     * list writes nothing.
     */
    private void create_xml_for_list(List t_list, int level) throws Exception {
	 // get parameters
	 if (t_list != null)
	 {
		int num = 0;
		// The pattern is a quoted literal F followed by three mandatory digits. Item 1 becomes
		// "F001" and item 12 becomes "F012". Numbers above 999 keep all their digits, so 1000
		// becomes "F1000".
		DecimalFormat snf = (DecimalFormat)NumberFormat.getNumberInstance();
		snf.applyPattern("'F'000");

		// for each parameter - put data
		Iterator piter = t_list.iterator();
		while(piter.hasNext())
		{
		 TechnologyParameter obj = (TechnologyParameter) piter.next();
		 	startTag("Parameter");
		 	attribute("name", obj.param_name_long);
            attribute("upload", obj.param_name_upload);
            attribute("shortname", obj.param_name_short);
            
            // A group or type object is fetched from the session for every parameter, by the id
            // stored on it.
            ParameterGroup pgr = (ParameterGroup)session.getObjectById(ParameterGroup.class, obj.param_group);
           	attribute("group", pgr.getVisibleName());
           	
           	ParameterType ptp = (ParameterType)session.getObjectById(ParameterType.class, obj.param_type);
   			attribute("type", ptp.getVisibleName());
   			
   			// Both flags are written with toString rather than mapped to "1"/"0" as in the other
   			// exporters.
   			attribute("filter", obj.show_in_filter.toString());
   			
   			attribute("required", obj.is_required.toString());
   			
   			attribute("note", obj.note_to_display);
   			
   		
   			// The counter is incremented before formatting, which is why numbering starts at one.
   			num++;
   			String colName = snf.format(num);
			
			
			if(level == 2) {
				
				startTag("AssayConf");
				attribute("column", colName);
				endTag();
				
			} else if(level == 1) {
				
				startTag("SGConf");
				attribute("column", colName);
				endTag();
				
			} else if(level == 0) {
				
				startTag("ViewConf");
				attribute("column", colName);
				endTag();
				
			}
			endTag();
		    }
	 }

    }

    /**
     * Writes no XML declaration; output starts directly with the AIMS_Export root. The default
     * common parameters come first, then one Parameters element filled from the three lists.
     */
    public void create_xml_for_technology(List t_list, List m_list, List b_list) throws Exception {
    
	List plist = null;
	Iterator piter = null;
	startTag("AIMS_Export");
	attribute("version", "1.17");
	// Same layout as the DefaultCommonParameters section in exportTechn.
	startTag("DefaultCommonParameters");
	
	plist = session.getAllObjectsForTechnology(CommonParameter.class, null);
	if (plist != null) {
		piter = plist.iterator();
		while(piter.hasNext()) {
			CommonParameter obj = (CommonParameter) piter.next();
			startTag("Parameter");
			attribute("name",obj.getLongName());
			attribute("upload",obj.getVisualUploadName());
			attribute("shortname",obj.getVisibleName());
			attribute("filter",(obj.isShowInFilter())?"1":"0");
			attribute("comment",obj.getComment());
			
			String columnName = obj.getAssayColumnName();
			if (columnName != null && !columnName.equals(""))
			{ 
				startTag("AssayConf");
				attribute("column",columnName);
				attribute("col_numb",obj.getAssayViewColumnNumber().toString());
				attribute("sortable",(obj.isAssaySortable())?"1":"0");				
				endTag();
			}
			
			columnName = obj.getStgrColumnName();
			if (columnName != null && !columnName.equals(""))
			{ 
				startTag("SGConf");
				attribute("column",columnName);
				attribute("col_numb",obj.getStgrViewColumnNumber().toString());
				attribute("sortable",(obj.isStgrSortable())?"1":"0");
				endTag();
			}
			
			columnName = obj.getViewColumnName();
			if (columnName != null && !columnName.equals(""))
			{ 
				startTag("ViewConf");
				attribute("column",columnName);
				attribute("col_numb",obj.getViewViewColumnNumber().toString());
				attribute("sortable",(obj.isViewSortable())?"1":"0");
				endTag();
			}
		
			endTag();
		}
	}
	endTag();
	
	startTag("Parameters");
	
	
	// t_list is written with ViewConf children, m_list with SGConf and b_list with AssayConf. Each
	// list gets its own F001-based numbering. If all three are null or empty, Parameters
	// self-closes.
	create_xml_for_list(t_list, 0);
	create_xml_for_list(m_list, 1);
	create_xml_for_list(b_list, 2);
	
	endTag();	
	
	// Closes the AIMS_Export root opened at the start of this method.
	endTag();   
    }

	// variant that collects the output in a string buffer instead of writing it to the JSP writer
	public XMLExport(UserHttpSession tmpHttpSessObj) {

		// Buffer mode: jspOut and encoding stay null, so only the methods with the 2 suffix can be
		// used on this instance.
		session = tmpHttpSessObj;
		myOut = new StringBuffer();
		tagStack = new Stack<String>();
		isStarted = false;
	}

	/**
	 * Same state logic as startTag, but appends to the buffer and always uses "\r\n" as the line
	 * break, where println uses the platform separator.
	 */
	private void startTag2(String name) throws IOException {
		if(isStarted) {
			myOut.append('>');
			tagStack.push(prevName);
		}

		myOut.append("\r\n");
		myOut.append('<');
		myOut.append(name);

		prevName = name;
		
		isStarted = true;
	}

	/**
	 * Mirrors endTag on the buffer. Its stack and flag are the same fields, so the two emitter
	 * sets must not be mixed on one instance while tags are open.
	 */
	private void endTag2() throws IOException {
		if(isStarted) {
			myOut.append("/>");
			isStarted = false;
		} else {
			myOut.append("\r\n");
			prevName = tagStack.pop();
			myOut.append("</");
			myOut.append(prevName);
			myOut.append('>');
		}
		
	}

	/**
	 * Mirrors attribute on the buffer, passing the value through Util.getHTMLString the same way.
	 */
	private void attribute2(String name, String value) throws IOException {
		myOut.append(' ');
		myOut.append(name);			    		    
		myOut.append("=\"");
		myOut.append(Util.getHTMLString(value));
		myOut.append('"');
	}
	
    /**
     * Buffered twin of create_xml_for_list: it uses the same F001-style column numbering, the same
     * level-to-child mapping, and the same group and type lookups by id.
     */
    private void create_xml_for_list2(List t_list, int level) throws Exception {
        
        
	 // get parameters
	 if (t_list != null)
	 {
		int num = 0;
		DecimalFormat snf = (DecimalFormat)NumberFormat.getNumberInstance();
		snf.applyPattern("'F'000");

		// for each parameter - put data
		Iterator piter = t_list.iterator();
		while(piter.hasNext())
		{
		 TechnologyParameter obj = (TechnologyParameter) piter.next();
		 	startTag2("Parameter");
		 	attribute2("name", obj.param_name_long);
            attribute2("upload", obj.param_name_upload);
            attribute2("shortname", obj.param_name_short);
            
            ParameterGroup pgr = (ParameterGroup)session.getObjectById(ParameterGroup.class, obj.param_group);
           	attribute2("group", pgr.getVisibleName());
           	
           	ParameterType ptp = (ParameterType)session.getObjectById(ParameterType.class, obj.param_type);
   			attribute2("type", ptp.getVisibleName());
   			
   			attribute2("filter", obj.show_in_filter.toString());
   			
   			attribute2("required", obj.is_required.toString());
   			
   			attribute2("note", obj.note_to_display);
   			
   		
   			num++;
   			String colName = snf.format(num);
			
			
			if(level == 2) {
				
				startTag2("AssayConf");
				attribute2("column", colName);
				endTag2();
				
			} else if(level == 1) {
				
				startTag2("SGConf");
				attribute2("column", colName);
				endTag2();
				
			} else if(level == 0) {
				
				startTag2("ViewConf");
				attribute2("column", colName);
				endTag2();
				
			}
			endTag2();
		    }
	 }

    }

    /**
     * Builds the same document as create_xml_for_technology in the buffer and returns it as a
     * string. The buffer is never cleared, so a second call on the same instance returns both
     * documents joined together.
     */
    public String create_xml_for_technology2(List t_list, List m_list, List b_list) throws Exception {
    
	List plist = null;
	Iterator piter = null;
	startTag2("AIMS_Export");
	attribute2("version", "1.17");
	startTag2("DefaultCommonParameters");
	
	plist = session.getAllObjectsForTechnology(CommonParameter.class, null);
	if (plist != null) {
		piter = plist.iterator();
		while(piter.hasNext()) {
			CommonParameter obj = (CommonParameter) piter.next();
			startTag2("Parameter");
			attribute2("name",obj.getLongName());
			attribute2("upload",obj.getVisualUploadName());
			attribute2("shortname",obj.getVisibleName());
			attribute2("filter",(obj.isShowInFilter())?"1":"0");
			attribute2("comment",obj.getComment());
			
			String columnName = obj.getAssayColumnName();
			if (columnName != null && !columnName.equals(""))
			{ 
				startTag2("AssayConf");
				attribute2("column",columnName);
				attribute2("col_numb",obj.getAssayViewColumnNumber().toString());
				attribute2("sortable",(obj.isAssaySortable())?"1":"0");				
				endTag2();
			}
			
			columnName = obj.getStgrColumnName();
			if (columnName != null && !columnName.equals(""))
			{ 
				startTag2("SGConf");
				attribute2("column",columnName);
				attribute2("col_numb",obj.getStgrViewColumnNumber().toString());
				attribute2("sortable",(obj.isStgrSortable())?"1":"0");
				endTag2();
			}
			
			columnName = obj.getViewColumnName();
			if (columnName != null && !columnName.equals(""))
			{ 
				startTag2("ViewConf");
				attribute2("column",columnName);
				attribute2("col_numb",obj.getViewViewColumnNumber().toString());
				attribute2("sortable",(obj.isViewSortable())?"1":"0");
				endTag2();
			}
		
			endTag2();
		}
	}
	endTag2();
	
	startTag2("Parameters");
	
	
	// t_list maps to ViewConf, m_list to SGConf and b_list to AssayConf, each numbered from F001.
	create_xml_for_list2(t_list, 0);
	create_xml_for_list2(m_list, 1);
	create_xml_for_list2(b_list, 2);
	
	endTag2();	
	
	endTag2();   
    
	// The result has no XML declaration and begins with the "\r\n" written by the first startTag2.
	return myOut.toString();
	}
}
