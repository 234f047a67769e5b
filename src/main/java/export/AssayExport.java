/*
 * Turns an XML configuration of nested units into an export of assay, study group and sample data,
 * returned as XML or as tab-separated text. A constructor stores the configuration path, the
 * technology id and an optional study group list in static fields, and opens the assay and sample
 * sessions. getOutputStream then parses the units and passes them to createXMLUnit. That method
 * walks the units recursively, runs each list unit's query and builds one item subtree per result
 * row. createDOMElement fills the attributes of each element from constants, function results or
 * getDBValue, which reads columns by reflection from the current study group, assay or sample
 * rows. All state is static, so a constructor must run before getOutputStream, and each
 * construction replaces the previous settings.
 */
package export;

import assays.com.UserHttpSession;
import assays.com.Util;
import assays.export.ReflectionMethod;
import assays.hibernate.Assay;
import assays.hibernate.AssayTypeName;
import assays.hibernate.Parameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.hibernate.Vocabulary;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AssayExport {
    /**
     * All state is static and is written by the constructors, so every instance shares it and the
     * last construction sets what the static methods use.
     */
    private static HibernateSessionFactory sf;
    private static Logger log = Logger.getLogger("simple");
    public static Session assaySession;
    public static Session sampleSession;
    public static Technology tech;
    /**
     * Holds the names of list units already built from a non-list position; createXMLUnit uses it
     * to build each such list only once per export. Each constructor replaces it with an empty
     * map.
     */
    private static Map<String, Integer> map;
    /**
     * Counter behind the npkID placeholder in constant attributes. Neither constructor resets it,
     * so the numbers keep rising across exports made in the same JVM.
     */
    private static int npk = 0;
    private static String configFile;

    private static String techID;

    /**
     * Text pasted verbatim in place of the word sgList in list queries, so it must already be
     * valid query text. It is null unless the five-argument constructor supplied it.
     */
    private static String sgList = null;

    /**
     * Reflection helpers for the getters of the assay-side and sample-side entities; getDBValue
     * and createXMLUnit look up methods by name through them.
     */
    private static ReflectionMethod rfTechnology = new ReflectionMethod("assays.hibernate.Technology");
    private static ReflectionMethod rfAssay = new ReflectionMethod("assays.hibernate.Assay");
    private static ReflectionMethod rfStudyGroup = new ReflectionMethod("assays.hibernate.StudyGroup");
    private static ReflectionMethod rfBottom = new ReflectionMethod("molpage.hibernate.Bottom");
    private static ReflectionMethod rfMiddle = new ReflectionMethod("molpage.hibernate.Middle");
    private static ReflectionMethod rfTop = new ReflectionMethod("molpage.hibernate.Top");

    /**
     * Failures are printed and logged but not rethrown, so a failed constructor leaves the static
     * fields set only as far as it got.
     */
    public AssayExport(UserHttpSession userSess, String pathSIMS, String confFile, String techVal) {
        try {
            configFile = confFile;
            techID = techVal;
            map = new HashMap<String, Integer>();
            sf = new HibernateSessionFactory();

            userSess.openHibSession();
            assaySession = userSess.getAssaySess();
            // The sample session comes from this class's own factory, opened on pathSIMS, while
            // the assay session is taken from the user session.
            sampleSession = sf.getSession(pathSIMS, "sample");

            String sqlTech = "select tech from Technology as tech where tech.id = :techId";
            // tech is the Technology whose id equals techVal; uniqueResult gives null when no row
            // matches.
            tech = (Technology) assaySession.createQuery(sqlTech).setString("techId", techID).uniqueResult();

            sgList = null;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

    public AssayExport(UserHttpSession userSess, String pathSIMS, String confFile, String techVal, String list) {
        try {
            configFile = confFile;
            techID = techVal;
            map = new HashMap<String, Integer>();
            sf = new HibernateSessionFactory();

            // This variant also opens the user session's sample session, but sampleSession is
            // still taken from the factory below.
            userSess.openSampleSession();
            userSess.openHibSession();

            assaySession = userSess.getAssaySess();
            sampleSession = sf.getSession(pathSIMS, "sample");

            String sqlTech = "select tech from Technology as tech where tech.id = :techId";
            tech = (Technology) assaySession.createQuery(sqlTech).setString("techId", techID).uniqueResult();

            sgList = list;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
    }

    /**
     * Runs an HQL query on the assay session. On a HibernateException the error is logged and an
     * empty list is returned, so the caller builds no items for that list.
     */
    private static List getList(String selectStatement) {
        List tasks = new Vector();
        try {
            tasks = assaySession.createQuery(selectStatement).list();
        } catch (HibernateException e) {
            e.printStackTrace();
            log.error(e.getMessage());
        }
        return tasks;
    }

    /**
     * Loads the sample-side Bottom row with the given id. A failed query leaves a bare Object, and
     * a missing row gives null. Later reflection calls on either fail, and their callers catch and
     * log the error.
     */
    private static Object getAliquot(long alID) {
        Object al = new Object();
        try {
            al = sampleSession.createQuery("select a from Bottom as a where a.id=" + alID).uniqueResult();
        } catch (HibernateException e) {
            e.printStackTrace();
            log.error(e.getMessage() + "select a from Bottom as a where a.id=" + alID);
        }
        return al;
    }

    /**
     * txt selects tab-separated output through TSV instead of serialized XML. Both forms go into
     * an in-memory ByteArrayOutputStream, which is returned. Exceptions are logged and rethrown.
     */
    public static OutputStream getOutputStream(boolean txt) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Unit elementList[] = new Unit[0];
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = factory.newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            Document docConfig = docBuilder.parse(new File(configFile));

            // normalize text representation
            docConfig.getDocumentElement().normalize();

            // Collects every unit element in document order, at any depth; createXMLUnit processes
            // the units in that order, and each Unit records its parent's tag so the nesting can
            // be rebuilt.
            NodeList unitList = docConfig.getElementsByTagName("unit");
            elementList = new Unit[unitList.getLength()];

            // READ COFIGURATION FILE
            for (int s = 0; s < unitList.getLength(); s++) {
                Node currentNode = unitList.item(s);
                Element currentUnit = (Element) currentNode;
                Element parent = (Element) currentUnit.getParentNode();
                NodeList attrList = currentUnit.getElementsByTagName("const");
                NodeList dbList = currentUnit.getElementsByTagName("db");
                NodeList funcList = currentUnit.getElementsByTagName("fn");
                NodeList funcRList = currentUnit.getElementsByTagName("fnRecursive");
                Vector attrVal = new Vector();

                for (int a = 0; a < attrList.getLength(); a++) {
                    Element currentAttr = (Element) attrList.item(a);

                    // getElementsByTagName also returns entries that belong to nested units, so
                    // only entries whose direct parent is this unit are kept.
                    if (currentAttr.getParentNode() == currentNode) {
                        Attribute attrObject = new Attribute(currentAttr.getAttribute("name"), currentAttr
                                .getAttribute("value"), log);
                        attrVal.addElement(attrObject);
                    }
                }

                for (int b = 0; b < dbList.getLength(); b++) {
                    Element currentAttr = (Element) dbList.item(b);

                    if (currentAttr.getParentNode() == currentNode) {
                        Attribute attrObject = new Attribute(currentAttr.getAttribute("name"), currentAttr
                                .getAttribute("col"), currentAttr.getAttribute("format"), "db", log);
                        attrVal.addElement(attrObject);
                    }
                }

                for (int c = 0; c < funcList.getLength(); c++) {
                    Element currentAttr = (Element) funcList.item(c);

                    if (currentAttr.getParentNode() == currentNode) {
                        Attribute attrObject = new Attribute(currentAttr.getAttribute("name"), currentAttr
                                .getAttribute("conv"), currentAttr.getAttribute("param"), "func", log);
                        attrVal.addElement(attrObject);
                    }
                }

                for (int d = 0; d < funcRList.getLength(); d++) {
                    Element currentAttr = (Element) funcRList.item(d);

                    if (currentAttr.getParentNode() == currentNode) {
                        // The '*' put before conv marks the entry as multi-valued;
                        // createDOMElement treats a format that starts with '*' as giving one
                        // element per value.
                        Attribute attrObject = new Attribute(currentAttr.getAttribute("name"), "*"
                                + currentAttr.getAttribute("conv"), currentAttr.getAttribute("param"), "func", log);
                        attrVal.addElement(attrObject);
                    }
                }

                // The Unit gets the unit's tag, the tag of its parent element (the root's tag for
                // top-level units), its filter, its table and the collected attributes. The
                // attributes always come in the order const, db, fn, fnRecursive, whatever their
                // order in the file.
                Unit strElement = new Unit(currentUnit.getAttribute("tag"), parent.getAttribute("tag"), currentUnit
                    .getAttribute("filter"), attrVal, currentUnit.getAttribute("table"));

                elementList[s] = strElement;
            }
           
            // root_element is never attached to doc; it only gives createXMLUnit the root tag as
            // its starting name. The first element that createDOMElement makes lands on the empty
            // doc and becomes the document element.
            Element root_element = doc.createElement(docConfig.getDocumentElement().getAttribute("tag"));
            createXMLUnit(doc, elementList, root_element, new StudyGroup(), new Assay(), new Object(), "", "");

            if (txt) {
                DataOutputStream dos = new DataOutputStream(out);

                // TSV gets the built document element and a data stream over out, and out is
                // returned as TSV filled it, without XML serialization.
                new TSV(doc.getDocumentElement(), dos);
                return out;
            }

            OutputFormat format = new OutputFormat(doc);

            format.setLineWidth(100);
            format.setIndenting(true);
            format.setIndent(2);
            format.setOmitComments(true);
            System.out.println(configFile);
            // Configuration file names that contain DW_ get a doctype with the system id AEDW.dtd
            // in the serialized XML.
            if (configFile.contains("DW_")) {
                format.setDoctype(null, "AEDW.dtd");
            }
            XMLSerializer ser = new XMLSerializer(out, format);
            ser.serialize(doc);
            return out;

        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
            throw e;
        }
    }

    /* Method to create Element and add values and name to element Return
    * element created to be used from which ever level is calling (UnitList to
    * add to root and unit to add to parent element */

    private static Element createDOMElement(Document doc, String name, Vector attr, String tableName, StudyGroup sg, Assay a,
            Object alq, Element parent) {
        // Attributes are applied in Attribute order. constName and constVal keep the last constant
        // seen, and that pair is copied into the extra elements of a multi-valued block.
        Element childElement = doc.createElement(name);
        String constVal = "";
        String constName = "";
        boolean xmlBlock = false;
        boolean paramString = false;
        String valueVal = "";
        Vector valueArray = new Vector();

        for (int i = 0; i < attr.size(); i++) {
            valueVal = "";
            Attribute currAttr = (Attribute) attr.get(i);

            if (currAttr.type == "const") {
                valueVal = currAttr.val;

                // Each constant that contains npkID gets the next counter value; for example, with
                // npk at 4 the value "id_npkID" becomes "id_5".
                if (valueVal.contains("npkID")) {
                    npk++;
                    valueVal = valueVal.replace("npkID", Integer.toString(npk));
                }
                constVal = valueVal;
                constName = currAttr.name;

            } else if (currAttr.type == "func") {
                valueVal = "";
                Vector<String> paramVal = new Vector<String>();

                try {
                    // Each function parameter is read one of three ways: db_col through getDBValue
                    // for the current table, conf_key from the factory properties, or else taken
                    // literally. A bare "db_" or "conf_" is too short for its test and is passed
                    // on as text.
                    for (int b = 0; b < currAttr.param.size(); b++) {
                        String p = currAttr.param.get(b);
                        paramString = true;

                        if (p.length() > 3) {
                            if (p.substring(0, 3).equals("db_")) {
                                String methodName = p.substring(3);
                                String res = getDBValue(tableName, methodName, sg, a, alq);

                                paramVal.add(res);
                                paramString = false;
                            }

                            if (p.length() > 5) {
                                if (p.substring(0, 5).equals("conf_")) {
                                    String methodName = p.substring(5);
                                    String res = HibernateSessionFactory.getProperty(methodName);
                                    paramVal.add(res);
                                    paramString = false;
                                }
                            }
                        } // end if (p.length()>3)
                        if (paramString) {// if it is a string put in Vector
                            paramVal.add(p);
                        }
                    } // end for parameter id's in the stored procedure

                    // A format that begins with '*' yields a vector of values from getFuncValArray
                    // with the rest of the format; any other format gets a single string from
                    // getFuncVal.
                    if (currAttr.format.substring(0, 1).equals("*")) {
                        valueArray = currAttr.getFuncValArray(currAttr.format.substring(1), paramVal);
                        xmlBlock = true;
                    }// end if format contains *
                    else {
                        valueVal = currAttr.getFuncVal(paramVal);
                    }
                } catch (HibernateException e) {
                    e.printStackTrace();
                    log.error(e.getMessage());
                }
            } else {
                // Any other type is a db column: col names the getter for the current table, and
                // the value read is also stored on the Attribute.
                String methodName = currAttr.col;
                currAttr.setVal(getDBValue(tableName, methodName, sg, a, alq));
                valueVal = currAttr.getVal();
            }

            // Add attribute to DOMElement
            if (xmlBlock) {// if data comes from sub table for unit then create
                // XML Block
                childElement.setAttribute(currAttr.name, (String) valueArray.get(0));
                // Each value after the first closes the current element and starts a sibling of
                // the same name that carries the remembered constant and the next value. For
                // example, three values give three elements: the first two are appended here and
                // the last below. valueArray must hold at least one value.
                for (int b = 1; b < valueArray.size(); b++) {

                    // Add to parent and close
                    if (doc.hasChildNodes()) {
                        parent.appendChild(childElement);
                    }// end if doc has nodes
                    else {
                        doc.appendChild(childElement);
                    }// end else add to root

                    // create new child tag
                    childElement = doc.createElement(name);
                    childElement.setAttribute(constName, constVal);
                    childElement.setAttribute(currAttr.name, (String) valueArray.get(b));

                }// end for create xml block
            }// end if xmlBlock needed
            else {
                childElement.setAttribute(currAttr.name, valueVal);
            }// end else if not xml block
        }// end for attr

        // Add to parent and close
        if (doc.hasChildNodes()) {
            // An element goes under the given parent only once doc has a root; the first element
            // of an export becomes the root itself.
            parent.appendChild(childElement);
        }// end if doc has nodes
        else {
            doc.appendChild(childElement);
        }// end else add to root

        // The returned element is the last one created, so after a multi-valued block the caller
        // continues from the final sibling.
        return childElement;
    }

    /**
     * strUnitVal holds the units still to build, and parent is the element reached so far. sg, a
     * and al are the rows the current item stands for; tableNameVal says which of them db columns
     * read from, and listNameVal is the innermost list being filled.
     */
    private static void createXMLUnit(Document doc, Unit[] strUnitVal, Element parent, StudyGroup sg, final Assay a,
            Object al, String tableNameVal, String listNameVal) {
        // a list item unit that is the configuration's last unit leaves no units for the recursion
        if (strUnitVal.length == 0) {
            return;
        }
        Element ref_element = parent;// if ref_element == new_element then its
        // root
        Element new_element = parent;

        String current_name = parent.getNodeName();// if == root then its root
        // node name
        StudyGroup currentStudyGroup = sg;
        Assay currentAssay = a;
        Object currentAliquot = al;
        String tableName = tableNameVal;
        List currentList = new Vector();
        boolean isList = false;
        Unit[] strUnitNew = new Unit[0];
        String listName = listNameVal;

        // A list unit is followed by its item unit. The list unit makes the wrapper element and
        // runs the query, the item unit at index 1 is built once per row, and the units from index
        // 2 on are built recursively inside each item. A list therefore needs at least two units
        // left.
        if (strUnitVal[0].list) { // create first node of the list
            listName = strUnitVal[0].name;
            String selectString = strUnitVal[0].selectStatement;

            // Placeholders are replaced as text: aID by the current assay's id, alID by the
            // current sample row's id, sgID by the current study group's id and sgList by the
            // constructor's list. For example, "... where a.studyGroup.id=sgID" becomes "...=42"
            // for group 42.
            if (strUnitVal[0].selectStatement.contains("aID")) {
                selectString = selectString.replace("aID", currentAssay.getId().toString());
            }

            if (strUnitVal[0].selectStatement.contains("alID")) {

                try {
                    Object[] arguments = new Object[0];
                    // The sample row's id is read by reflection; if that fails, the error is
                    // logged and the word alID stays in the query text.
                    String alID = rfBottom.getMethod("getId").invoke(al, arguments).toString();
                    selectString = selectString.replace("alID", alID);
                } catch (Exception e) {
                    log.error(e.getMessage());
                }

            }

            if (strUnitVal[0].selectStatement.contains("sgID")) {
                selectString = selectString.replace("sgID", currentStudyGroup.getId().toString());
            }

            if (strUnitVal[0].selectStatement.contains("sgList")) {
                selectString = selectString.replace("sgList", sgList);
            }
            // execute query to get id's for unit list
            currentList = getList(selectString);
            // From here on, the list's table decides which context object each row replaces and
            // which entity db columns read from.
            tableName = strUnitVal[0].table;

            // When the wrapper's parent tag differs from the current name, the loop climbs from
            // parent through its ancestors until it finds an element with that tag, and that
            // element takes the wrapper. The climb never rises past the document element.
            if (!current_name.equals(strUnitVal[0].parent) && doc.hasChildNodes()) {
                // go up parents until find previous list
                while (!current_name.equals(strUnitVal[0].parent)) {
                    current_name = new_element.getNodeName();
                    ref_element = new_element;

                    if (!doc.getDocumentElement().getNodeName().equals(current_name)) {
                        new_element = (Element) new_element.getParentNode();
                    }
                }

                // current ref_element in list so add to that position
                new_element = createDOMElement(doc, strUnitVal[0].name, strUnitVal[0].attr, tableName, currentStudyGroup,
                        currentAssay, currentAliquot, ref_element);
                ref_element = new_element;
            } else { // add at current position
                new_element = createDOMElement(doc, strUnitVal[0].name, strUnitVal[0].attr, tableName, currentStudyGroup,
                        currentAssay, currentAliquot, ref_element);
                ref_element = new_element;// ref_element points to new_element
                // created
                current_name = new_element.getNodeName();
            }

            // for each id in list create list unit nodes
            Iterator iter = currentList.iterator();

            // Rows are matched to the table: StudyGroup and Assay rows are entities, and Bottom
            // rows are ids that are loaded from the sample session. For any other table the
            // iterator is not advanced, so every pass reuses the previous context.
            for (int i = 0; i < currentList.size(); i++) {

                if (tableName.equals("StudyGroup")) {
                    currentStudyGroup = (StudyGroup) iter.next();
                }
                if (tableName.equals("Assay")) {
                    currentAssay = (Assay) iter.next();
                }
                if (tableName.equals("Bottom")) {
                    currentAliquot = getAliquot(Long.parseLong(iter.next().toString()));
                }

                // find parent node of new list
                if (!current_name.equals(strUnitVal[1].parent) && new_element.getParentNode() != doc.getDocumentElement()) {
                    // go up parents until find previous list
                    while (!current_name.equals(strUnitVal[1].parent)) {
                        current_name = new_element.getNodeName();
                        ref_element = new_element;

                        if (!doc.getDocumentElement().getNodeName().equals(current_name)) {
                            new_element = (Element) new_element.getParentNode();
                        }
                    }
                    // current ref_element in list so add to that position
                    new_element = createDOMElement(doc, strUnitVal[1].name, strUnitVal[1].attr, tableName,
                            currentStudyGroup, currentAssay, currentAliquot, ref_element);
                } else {
                    // add at current position
                    new_element = createDOMElement(doc, strUnitVal[1].name, strUnitVal[1].attr, tableName,
                            currentStudyGroup, currentAssay, currentAliquot, ref_element);
                }

                // call this method again with array minus the id unit and old
                // doc parent to add the other elements properly.
                strUnitNew = new Unit[strUnitVal.length - 2];// create smaller
                                                                // new unit
                                                                // array

                for (int j = 2; j < strUnitVal.length; j++) {
                    strUnitNew[j - 2] = strUnitVal[j];
                }

                // The recursion gets a fresh copy of the units after the item, so each row builds
                // the nested units again under its own item element, with that row's context.
                createXMLUnit(doc, strUnitNew, new_element, currentStudyGroup, currentAssay, currentAliquot, tableName,
                        listName);// reference
                                    // element
            }
        }// if (list)
        else {// if its not a list then create the unit and continue to search
            // for the next list or end
            int cnt = 0;
            
            // Builds consecutive non-list units, each under its parent tag found by the same
            // climb, and stops at the first list unit or at the end; cnt then indexes that list
            // unit.
            while (!isList && cnt < strUnitVal.length) {// check if last element and set as parent if found
                
                isList = strUnitVal[cnt].list;
                if (!isList) {// only increment counter and create new element if not a list
                    if (!current_name.equals(strUnitVal[cnt].parent) && doc.hasChildNodes()) {// if prev.
                        // is
                        // not
                        // parent
                        // then
                        // look
                        // up
                        // for
                        // it
                        // by
                        // setting
                        // previous
                        // element
                        // as
                        // reference
                        // if
                        // exists
                        // go up parents until find previous list
                        while (!current_name.equals(strUnitVal[cnt].parent)) {
                            current_name = new_element.getNodeName();
                            ref_element = new_element;

                            if (!doc.getDocumentElement().getNodeName().equals(current_name)) {
                                new_element = (Element) new_element.getParentNode();
                            }
                        }
                        // current ref_element in list so add to that position
                        new_element = createDOMElement(doc, strUnitVal[cnt].name, strUnitVal[cnt].attr, tableName, currentStudyGroup,
                                currentAssay, currentAliquot, ref_element);
                    } else {// if first element set ref_element equal to
                        // new_element
                        new_element = createDOMElement(doc, strUnitVal[cnt].name, strUnitVal[cnt].attr, tableName, currentStudyGroup,
                                currentAssay, currentAliquot, ref_element);

                        if (!doc.hasChildNodes()) {
                            ref_element = new_element;
                            current_name = new_element.getNodeName();
                        }
                    }
                    cnt++;
                }
            }

            // added elements create smaller unit and find the list to continue
            // this recursive process
           
            if ((cnt < strUnitVal.length) && (strUnitVal[cnt].list)) {
               
                // The remaining units, starting with the list, go to a recursive call whose parent
                // is the last element built.
                strUnitNew = new Unit[strUnitVal.length - cnt];// create smaller
                                                                // new unit
                                                                // array

                for (int j = cnt; j < strUnitVal.length; j++) {
                    strUnitNew[j - cnt] = strUnitVal[j];
                }

                String parent_name = strUnitNew[0].parent;
                boolean subList = false;
                // Walks down first children from the root until it meets the list's parent tag or
                // the enclosing list's tag; the casts assume each first child is an element.
                Element current_element = (Element) doc.getFirstChild();// start
                                                                        // from
                                                                        // root
                // check if parent node of current unit has a list in it.
                current_name = current_element.getNodeName(); // put in while
                                                                // since trimmed
                                                                // makes white
                                                                // space

                while (!subList && !current_name.equals(parent_name)) {
                    
                    if (current_element != null) {
                       
                        current_name = current_element.getNodeName();
                        ref_element = current_element;
                        current_element = (Element) current_element.getFirstChild();
                    } else {
                        subList = true;
                    }

                    // Reaching the enclosing list's name, or running out of first children, sets
                    // subList, and the list is then built on every call.
                    if (current_name.equals(listName)) {
                        subList = true;
                    }
                }// end while

                // Without subList, map is keyed by the list unit's name, so only the first call in
                // an export builds that list and later calls that reach it build nothing.
                if (subList) {
                    createXMLUnit(doc, strUnitNew, new_element, currentStudyGroup, currentAssay, currentAliquot,
                            tableName, listName);
                } else {// if sublist not created then must not already be
                    // created so make sure only one parent per parent
                    if (!map.containsKey(strUnitNew[0].name)) {
                        map.put(strUnitNew[0].name, new Integer(1));
                        createXMLUnit(doc, strUnitNew, new_element, currentStudyGroup, currentAssay, currentAliquot,
                                tableName, listName);
                    }
                }
            }
        }// if list assign new parents

    }// end method

    /**
     * Returns the text of one column for the current context, or "" when the table is not handled
     * or a step throws; exceptions go to the log, not to the caller. Column names become getter
     * names by capitalizing the first letter, e.g. "comment" becomes getComment.
     */
    private static String getDBValue(String tableName, String methodNameVal, StudyGroup sg, final Assay a, Object alq) {
        Object arguments[] = new Object[0];
        String result = "";
        String myValue = "";
        Object al = new Object();
        String methodName = methodNameVal;

        try {

            if (tableName.equals("StudyGroup")) {
                methodName = "get" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);

                if (methodName.substring(3, 4).toUpperCase().equals("F")) {
                    String sqlContent = "select myParam from Parameter as myParam where myParam.technology = '"
                        + sg.getTechnology().getId() + "' and " + "myParam.stgrColumnName = '" + methodName.substring(3)
                        + "'";
                    Parameter paramType = (Parameter) assaySession.createQuery(sqlContent).uniqueResult();
                    int baseType = paramType.getParameterType().getBaseType().intValue();
                }
                // The study group getter is called by reflection and must return a String; any
                // other return type makes the cast fail and leaves "".
                result = (String) rfStudyGroup.getMethod(methodName).invoke(sg, arguments);
            }

            if (tableName.equals("Assay") || tableName.equals("Bottom")) {// get
                // assay
                // methods
                if (methodName.contains(".")) {
                    // "Table.column" reaches a related row: for an Assay the linked sample row is
                    // loaded through the assay's aliquot id, and for Bottom the current sample row
                    // is used. Bottom, Middle and Top read that row, its parent or its
                    // grandparent; StudyGroup and Technology read the current group or its
                    // technology. For example, "Middle.name" calls getParent on the sample row,
                    // then getName.
                    String refTableName = methodName.substring(0, methodName.indexOf("."));

                    try {

                        // The aliquot id is unboxed into a long, so an assay without one throws,
                        // and the outer catch leaves "".
                        if (tableName.equals("Assay")) {
                            long aliqID = (Long) assaySession.createQuery("select a.aliquot from Assay as a where a.id=" + a.getId())
                                .uniqueResult();
                            al = sampleSession.createQuery("select a from Bottom as a where a.id=" + aliqID).uniqueResult();
                        } else {
                            al = alq;
                        }

                        methodName = methodName.substring(methodName.indexOf(".") + 1);
                        methodName = "get" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);

                        if (refTableName.equals("Bottom")) {
                            result = rfBottom.getMethod(methodName).invoke(al, arguments).toString();
                        }

                        if (refTableName.equals("Middle")) {
                            Object s = rfBottom.getMethod("getParent").invoke(al, arguments);
                            result = rfMiddle.getMethod(methodName).invoke(s, arguments).toString();
                        }

                        if (refTableName.equals("Top")) {
                            Object s = rfBottom.getMethod("getParent").invoke(al, arguments);
                            Object p = rfMiddle.getMethod("getParent").invoke(s, arguments);
                            result = rfTop.getMethod(methodName).invoke(p, arguments).toString();
                        }

                        if (refTableName.equals("StudyGroup")) {
                            result = rfStudyGroup.getMethod(methodName).invoke(sg, arguments).toString();
                        }

                        if (refTableName.equals("Technology")) {
                            result = rfTechnology.getMethod(methodName).invoke(sg.getTechnology(), arguments)
                                .toString();
                        }
                    } catch (HibernateException e) {
                        log.error(e.getMessage() + tableName + methodName);
                    }
                } else if (tableName.equals("Assay")) {
                    methodName = "get" + methodName.substring(0, 1).toUpperCase() + methodName.substring(1);
                    int baseType = 0;
                    // A getter whose fourth letter is F marks a custom column. For example, "f005"
                    // becomes getF005, and the Parameter with assayColumnName "F005" for this
                    // technology gives its type. TABLE columns show the vocabulary entry for the
                    // stored value instead of the value itself, or "" when there is no vocabulary.
                    // A missing Parameter throws and yields "".
                    if (methodName.substring(3, 4).toUpperCase().equals("F")) {
                        String sqlContent = "select myParam from Parameter as myParam where myParam.technology = '"
                            + sg.getTechnology().getId() + "' and " + "myParam.assayColumnName = '"
                            + methodName.substring(3) + "'";
                        Parameter paramType = (Parameter) assaySession.createQuery(sqlContent).uniqueResult();
                        baseType = paramType.getParameterType().getBaseType().intValue();
                        if (baseType == AssayTypeName.TABLE) {
                            Vocabulary vocab = paramType.getParameterType().getVocabulary();
                            if (vocab != null) {
                                myValue = (String) rfAssay.getMethod(methodName).invoke(a, arguments);
                                myValue = Util.getHTMLString(myValue);
                                result = vocab.getValueById(myValue);
                            } else {
                                result = "";
                            }
                        }
                    }
                    if (baseType != AssayTypeName.TABLE) {
                        boolean isPersistent = false;
                        // Standard columns are formatted here: id and the dates through toString,
                        // creator and modifier through the login name. Any other getter is called
                        // by reflection and must return a String.
                        if (methodName.equals("getId")) {
                            result = a.getId().toString();
                            isPersistent = true;
                        }

                        if (methodName.equals("getComment")) {
                            result = a.getComment();
                            isPersistent = true;
                        }

                        if (methodName.equals("getCreateDate")) {
                            result = a.getCreateDate().toString();
                            isPersistent = true;
                        }

                        if (methodName.equals("getModifDate")) {
                            result = a.getModifDate().toString();
                            isPersistent = true;
                        }

                        if (methodName.equals("getCreator")) {
                            result = a.getCreator().getLoginName();
                            isPersistent = true;
                        }

                        if (methodName.equals("getModifier")) {
                            result = a.getModifier().getLoginName();
                            isPersistent = true;
                        }

                        if (!isPersistent) {
                            result = (String) rfAssay.getMethod(methodName).invoke(a, arguments);
                        }
                    }
                }// check if any tables

            }// if tableName == Assay ||Bottom
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return result;
    }

    private static File XMLFormat(File xmlFile) {

        try {
            File xmlFormatted = new File("result.xml");
            FileOutputStream fos = new FileOutputStream(xmlFormatted);
            OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8");
            BufferedReader bufRead = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile), "UTF-8"));

            int tabs = 0;
            // read file
            String line = bufRead.readLine();
            osw.write(line + "\n");
            line = bufRead.readLine();
            osw.write(line + "\n");
            line = bufRead.readLine();
            String tab_string = "";
            String line2 = "";
            boolean firstTime = true;

            while (line != null) {

                if (line.contains("/>")) {
                    if (!firstTime) {
                        tabs--;
                    } else {
                        line2 = bufRead.readLine();
                        if (line2.contains("</")) {
                            tabs--;
                        }
                    }
                    firstTime = false;
                } else {
                    firstTime = true;
                }

                if (line.contains("</")) {
                    tabs--;
                    tabs--;
                }

                // add <tabs> spaces to each line
                tab_string = "";

                if (tabs > 0) {
                    for (int i = 0; i < tabs; i++) {
                        tab_string = "\t" + tab_string;
                    }
                }

                line = tab_string + line;
                // write to file
                osw.write(line + "\n");

                // read next line
                if (line2.length() > 0) {
                    line = line2;
                    line2 = "";
                } else {
                    line = bufRead.readLine();
                }

                tabs++;
            }

            bufRead.close();
            osw.close();
            return xmlFormatted;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return xmlFile;
    }

    /**
     * Copies in to out with a single transferTo call over file channels. out is created or
     * truncated, both channels are closed in finally even when the copy throws, and the exception
     * is rethrown.
     */
    public static void copyFile(File in, File out) throws IOException {
        FileChannel inChannel = new FileInputStream(in).getChannel();
        FileChannel outChannel = new FileOutputStream(out).getChannel();
        try {
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            throw e;
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }
}
