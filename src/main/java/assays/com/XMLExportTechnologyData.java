/*
 * Writes configuration records as an XML document to a JSP writer. The document holds global
 * transfer types, parameter groups, common vocabularies, common parameter types and default common
 * parameters, then, when a technology is given, that technology's own vocabularies, parameter
 * types, parameters and file types. exportTechn fetches each list from the session and drives
 * three small writers: startTag, attribute and endTag. These share the open-tag state in
 * isStarted, prevName and tagStack. So calls must come in document order, with every attribute
 * right after its startTag and one endTag for each startTag.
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

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.servlet.jsp.JspWriter;

/**
 * This class prints technology configuration data as XML
 * to a JSP output stream
 */
public final class XMLExportTechnologyData {

    /**
     * Source of every exported list; it is queried once per section.
     */
    private UserHttpSession session;
    /**
     * Names of elements whose start tag has been closed with '>' because a child was started;
     * endTag pops one of them to write its closing tag.
     */
    private Stack<String> tagStack;
    /**
     * True while the last start tag is still open, so attributes can be appended, and an endTag
     * straight away yields a self-closing tag.
     */
    private boolean isStarted = false;
    private JspWriter jspOut;
    /**
     * Name of the most recently started element; it is pushed onto tagStack only if that element
     * gets a child.
     */
    private String prevName;
    /**
     * Used only by header, which puts it into the XML declaration.
     */
    private String encoding;

    /**
     * Constructor
     *
     * @param sess User http session
     * @param out a javax.servlet.jsp.JspWriter object
     * @param enc encoding written to the xml header
     */
    public XMLExportTechnologyData(UserHttpSession sess, JspWriter out, String enc) {
        session = sess;
        jspOut = out;
        encoding = enc;
        tagStack = new Stack<String>();
    }

  /**
   * Prints start xml tag
   *
   * @param name xml tag name
   */
    private void startTag(String name) throws IOException {

        // A pending start tag becomes a parent: it is closed with '>' and its name is saved so the
        // matching endTag can later write </name>.
        if (isStarted) {
            jspOut.print('>');
            tagStack.push(prevName);
        }
	// Each element begins on a new line, and the '>' is left off so that attribute calls can still
	// add to this tag.
	jspOut.println();
        jspOut.print('<');
        jspOut.print(name);
        prevName = name;

        isStarted = true;
    }

  /**
   * Prints end xml tag
   *
   */
    private void endTag() throws IOException {

    // An open start tag means the element got no child, so it is self-closed. Trace: startTag("A")
    // prints <A and leaves it open. startTag("B") prints '>', pushes A, then prints <B. The first
    // endTag sees isStarted and prints />. The second finds it false, pops A and prints </A>.
    if (isStarted) {
            jspOut.print("/>");
            isStarted = false;
        } else {
            // Otherwise the innermost open element has children, and its name comes off tagStack.
            // Stack.pop throws EmptyStackException on an empty stack, so endTag calls must never
            // outnumber startTag calls.
            jspOut.println();
	    prevName = tagStack.pop();
            jspOut.print("</");
            jspOut.print(prevName);
            jspOut.print('>');
	}
    }

  /**
   * Prints an xml attribute
   *
   * @param name atribute name
   * @param value attribute value
   */
    private void attribute(String name,String value) throws IOException {

        // Valid only while isStarted is true, that is, straight after startTag and before any
        // child; otherwise the text lands outside a tag.
        jspOut.print(' ');
        jspOut.print(name);
        jspOut.print("=\"");

        // The value goes through Util.getHTMLString before it is wrapped in double quotes.
        jspOut.print(Util.getHTMLString(value));

        jspOut.print('"');
    }

    /**
     * Written without a trailing newline; the first startTag begins the next line.
     */
    private void header() throws IOException {
        jspOut.print("<?xml version=\"1.0\" encoding=\""+encoding+"\"?>");
    }

    /**
     * Exports technology data specified. If the technology
     * specified is null, prints global import configuration only.
     *
     * @param techn technology to be exported
     */
    public void exportTechn(Technology techn) throws Exception {
        // Root element; every section below nests in it, and the last endTag of this method closes
        // it.
        header();
        startTag("AIMS_Export");
        attribute("version","1.17");

        startTag("TransferTypes");
        // A null list skips the loop, so the section is left as a self-closing empty element such
        // as <TransferTypes/>.
        List plist = session.getAllObjects(TransferType.class);

        Iterator piter;

        // Raw Iterator; each element is cast to the section's type, so a list holding any other
        // type throws ClassCastException.
        if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
            TransferType obj = (TransferType) piter.next();
            
            startTag("TransferType");
            attribute("name", obj.getVisibleName());
            attribute("abbr", obj.getAbbr());
            attribute("comment", obj.getComment());
            attribute("dataDirectory", obj.getDataDirectory());
            // The transfer level must be non-null, since toString is called on it directly.
            attribute("transferLevel", obj.getTransferFromLevel().toString());
            endTag();
        }

        endTag();

        startTag("ParameterGroups");
        plist = session.getAllObjects(ParameterGroup.class);

        if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
            ParameterGroup obj = (ParameterGroup) piter.next();

            startTag("Group");

            attribute("name", obj.getVisibleName());
            attribute("shortname", obj.getShortName());
            attribute("comment", obj.getComment());
            // Each group's three positions are written as child elements, and each must be
            // non-null for toString.
            startTag("AssayConf");
            attribute("row_numb",obj.getAssayPosition().toString());
            endTag();
            startTag("SGConf");
            attribute("row_numb",obj.getStgrPosition().toString());
            endTag();
            startTag("ViewConf");
            attribute("row_numb",obj.getViewPosition().toString());
            endTag();
            // Closes Group; by now it has children, so endTag pops "Group" from the stack and
            // writes </Group>.
            endTag();
        }

        endTag();

        startTag("CommonVocabularies");
        // Passing null for the technology fills the Common sections; the Technology section below
        // passes techn for the same types.
        plist = session.getAllObjectsForTechnology(Vocabulary.class,null);

        List vlist,klist;
        Iterator viter,kiter;
        if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
            Vocabulary obj = (Vocabulary) piter.next();

            startTag("Vocabulary");
            attribute("table",obj.getVisibleName());
            attribute("name",obj.getLongName());
            attribute("comment",obj.getComment());

            vlist = obj.getValueList();
            klist = obj.getKeyList();

            // Keys and values are paired by position. The loop runs on the key list, so the value
            // list needs at least as many entries, and both lists must hold Strings for the casts.
            for (kiter=klist.iterator(), viter=vlist.iterator(); kiter.hasNext(); ) {
                startTag("Item");
                attribute("name",(String)viter.next());
                attribute("seq_numb",(String)kiter.next());
                endTag();
            }
            endTag();
        }

        endTag();

        startTag("CommonParameterTypes");
        plist = session.getAllObjectsForTechnology(ParameterType.class,null);

        if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
            ParameterType obj = (ParameterType) piter.next();

            startTag("ParameterType");

            attribute("name",obj.getVisibleName());
            attribute("basetype",AssayTypeName.getVisibleName(obj.getBaseType()));
            // attr1, attr2 and table are left out when their source is null, while popup and
            // comment are always written.
            if (obj.getDisplay1()!=null)
                attribute("attr1",obj.getDisplay1().toString());
            if (obj.getDisplay2()!=null)
                attribute("attr2",obj.getDisplay2().toString());
            if (obj.getVocabulary()!=null)
                attribute("table",obj.getVocabulary().getVisibleName());
            attribute("popup",obj.getPopupName());
            attribute("comment",obj.getComment());
            endTag();
        }

        endTag();

        startTag("DefaultCommonParameters");

        plist = session.getAllObjectsForTechnology(CommonParameter.class, null);

        if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
            CommonParameter obj = (CommonParameter) piter.next();

            startTag("Parameter");

            attribute("name", obj.getLongName());
            attribute("upload", obj.getVisualUploadName());
            attribute("shortname", obj.getVisibleName());
            // Booleans are exported as "1" for true and "0" for false.
            attribute("filter",obj.isShowInFilter()?"1":"0");
            attribute("comment", obj.getComment());

            String columnName = obj.getAssayColumnName();
            // A view block is written only when its column name is non-null and non-empty, and its
            // column number must then be non-null.
            if (columnName!=null && !columnName.equals("")) {
                startTag("AssayConf");
                attribute("column",columnName);
                attribute("col_numb",obj.getAssayViewColumnNumber().toString());
                attribute("sortable",obj.isAssaySortable()?"1":"0");
                endTag();
            }

            columnName = obj.getStgrColumnName();
            if (columnName!=null && !columnName.equals("")) {
                startTag("SGConf");
                attribute("column",columnName);
                attribute("col_numb",obj.getStgrViewColumnNumber().toString());
                attribute("sortable",obj.isStgrSortable()?"1":"0");
                endTag();
            }

            columnName = obj.getViewColumnName();
            if (columnName!=null && !columnName.equals("")) {
                startTag("ViewConf");
                attribute("column",columnName);
                attribute("col_numb",obj.getViewViewColumnNumber().toString());
                attribute("sortable",obj.isViewSortable()?"1":"0");
                endTag();
            }
            // Closes Parameter, self-closing it when none of the three view blocks was written.
            endTag();
        }

        endTag();

        // With a null techn the output ends after the common sections, and only the root is left
        // to close.
        if (techn!=null) {
            startTag("Technology");
            attribute("name",techn.getVisibleName());
            attribute("prefix",techn.getIdPrefix());
            attribute("ftp",techn.getVisibleFtpDirectory());
            attribute("ppublic",techn.isPublic()?"1":"0");

            TransferType transferType = techn.getTransferType();
            // The TransferType attribute is omitted when the technology has no transfer type.
            if ((transferType != null))
                attribute("TransferType", transferType.getVisibleName());

            Integer showViewLevels = techn.getShowViewLevelsX();
	    // A missing view level is exported as "0" rather than skipped.
	    attribute("view_level",showViewLevels!=null?showViewLevels.toString():"0");

  	    attribute("use_id_gener",techn.useIdGeneration()?"1":"0");

            attribute("comment",techn.getComment());

            startTag("Vocabularies");
            // Same Vocabulary layout as the common section, but the list is limited to techn.
            plist = session.getAllObjectsForTechnology(Vocabulary.class,techn);

            if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
                Vocabulary obj = (Vocabulary) piter.next();
                startTag("Vocabulary");
                attribute("table",obj.getVisibleName());
                attribute("name",obj.getLongName());
                attribute("comment",obj.getComment());

                vlist = obj.getValueList();
                klist = obj.getKeyList();

                for (kiter=klist.iterator(), viter=vlist.iterator(); kiter.hasNext(); ) {
                    startTag("Item");
                    attribute("name",(String)viter.next());
                    attribute("seq_numb",(String)kiter.next());
                    endTag();
                }
                endTag();
            }

            endTag();

            startTag("ParameterTypes");
            // Same ParameterType layout as the common section, with the list taken for techn.
            plist = session.getAllObjectsForTechnology(ParameterType.class,techn);

            if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
                ParameterType obj = (ParameterType) piter.next();

                startTag("ParameterType");
                attribute("name",obj.getVisibleName());
                attribute("basetype",AssayTypeName.getVisibleName(obj.getBaseType()));
                if (obj.getDisplay1()!=null)
                    attribute("attr1",obj.getDisplay1().toString());
                if (obj.getDisplay2()!=null)
                    attribute("attr2",obj.getDisplay2().toString());
                if (obj.getVocabulary()!=null)
                    attribute("table",obj.getVocabulary().getVisibleName());
                attribute("popup",obj.getPopupName());
                attribute("comment",obj.getComment());
                endTag();
            }

            endTag();

            startTag("CommonParameters");
            // Same Parameter layout as the default common parameters, with the list taken for
            // techn.
            plist = session.getAllObjectsForTechnology(CommonParameter.class,techn);

            if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
                CommonParameter obj = (CommonParameter) piter.next();

                startTag("Parameter");

                attribute("name", obj.getLongName());
                attribute("upload", obj.getVisualUploadName());
                attribute("shortname", obj.getVisibleName());
                attribute("filter",obj.isShowInFilter()?"1":"0");
                attribute("comment", obj.getComment());

                String columnName = obj.getAssayColumnName();
                if (columnName!=null && !columnName.equals("")) {
                    startTag("AssayConf");
                    attribute("column",columnName);
                    attribute("col_numb",obj.getAssayViewColumnNumber().toString());
                    attribute("sortable",obj.isAssaySortable()?"1":"0");
                    endTag();
                }

                columnName = obj.getStgrColumnName();
                if (columnName!=null && !columnName.equals("")) {
                    startTag("SGConf");
                    attribute("column",columnName);
                    attribute("col_numb",obj.getStgrViewColumnNumber().toString());
                    attribute("sortable",obj.isStgrSortable()?"1":"0");
                    endTag();
                }

                columnName = obj.getViewColumnName();
                if (columnName!=null && !columnName.equals("")) {
                    startTag("ViewConf");
                    attribute("column",columnName);
                    attribute("col_numb",obj.getViewViewColumnNumber().toString());
                    attribute("sortable",obj.isViewSortable()?"1":"0");
                    endTag();
                }
                endTag();
            }
            endTag();

            startTag("Parameters");
            plist = session.getAllObjectsForTechnology(Parameter.class,techn);

            if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
                Parameter obj = (Parameter) piter.next();

                startTag("Parameter");

                attribute("name", obj.getLongName());
                attribute("upload", obj.getVisualUploadName());
                attribute("shortname", obj.getVisibleName());
                // Every parameter must have a group and a parameter type, as both are dereferenced
                // without a null check.
                attribute("group",obj.getParameterGroup().getVisibleName());
                attribute("type",obj.getParameterType().getVisibleName());
                attribute("filter",obj.isShowInFilter()?"1":"0");
                attribute("required",obj.isRequired()?"1":"0");
                attribute("note",obj.getNoteToDisplay());
                attribute("comment", obj.getComment());

                String columnName = obj.getAssayColumnName();
                if (columnName!=null && !columnName.equals("")) {
                    startTag("AssayConf");
                    attribute("column",columnName);
                    attribute("col_numb",obj.getAssayViewColumnNumber().toString());
                    attribute("sortable",obj.isAssaySortable()?"1":"0");
                    // Unlike common parameters, parameters also carry a row number in each view
                    // block, which must be non-null when the block is written.
                    attribute("row_numb",obj.getAssayRowNumber().toString());
                    endTag();
                }

                columnName = obj.getStgrColumnName();
                if (columnName!=null && !columnName.equals("")) {
                    startTag("SGConf");
                    attribute("column",columnName);
                    attribute("col_numb",obj.getStgrViewColumnNumber().toString());
                    attribute("sortable",obj.isStgrSortable()?"1":"0");
                    attribute("row_numb",obj.getStgrRowNumber().toString());
                    endTag();
                }

                columnName = obj.getViewColumnName();
                if (columnName!=null && !columnName.equals("")) {
                    startTag("ViewConf");
                    attribute("column",columnName);
                    attribute("col_numb",obj.getViewViewColumnNumber().toString());
                    attribute("sortable",obj.isViewSortable()?"1":"0");
                    attribute("row_numb",obj.getViewRowNumber().toString());
                    endTag();
                }
                endTag();
            }
            endTag();

            // Data and protocol file types share the FileType element and its attributes; only the
            // enclosing section tells them apart.
            startTag("DataFileTypes");
            plist = session.getAllObjectsForTechnology(DataType.class,techn);

            if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
              DataType obj = (DataType) piter.next();

              startTag("FileType");
              attribute("type", obj.getVisibleName());
              attribute("file_ext", obj.getFileExtension());
              attribute("comment",obj.getComment());
              endTag();
            }
            endTag();

            startTag("ProtocolFileTypes");
            plist = session.getAllObjectsForTechnology(ProtocolType.class,techn);

            if (plist!=null) for (piter=plist.iterator();piter.hasNext();) {
              ProtocolType obj = (ProtocolType) piter.next();

              startTag("FileType");
              attribute("type", obj.getVisibleName());
              attribute("file_ext", obj.getFileExtension());
              attribute("comment",obj.getComment());
              endTag();
            }
            endTag();

            // Closes Technology, which always has children here because its seven section elements
            // were started inside it.
            endTag();
        }
        // Closes AIMS_Export; with balanced calls tagStack is empty again afterwards and isStarted
        // is false.
        endTag();
    }
}
