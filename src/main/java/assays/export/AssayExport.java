/*
 * Builds an export document from an XML configuration and returns it as XML or as tab-separated
 * text in a byte buffer. The constructor copies the user's Hibernate sessions, current technology
 * and one id list into static fields. getOutputStream then parses the configuration's unit
 * elements into a flat Unit array and hands it to createXMLUnit, which builds the DOM tree.
 * createXMLUnit recurses over that array: list units run a query and repeat their row unit once
 * per result, while other units become single elements. createDOMElement fills each element's
 * attributes, and getDBValue supplies column values through reflection on the current StudyView,
 * StudyGroup, Assay, Technology or Top/Middle/Bottom sample object. All state is static, so the
 * constructor must run before getOutputStream, and concurrent exports share the same fields.
 */
package assays.export;

import assays.com.UserHttpSession;
import assays.com.Util;
import assays.hibernate.Assay;
import assays.hibernate.AssayTypeName;
import assays.hibernate.Parameter;
import assays.hibernate.StudyGroup;
import assays.hibernate.StudyView;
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
         * Set by the constructor; its getHttpSessId value is passed into every Attribute built in
         * getOutputStream.
         */
        private static UserHttpSession session;
	public static Logger log = Logger.getLogger("simple");

	/**
	 * Runs the HQL for list units in getList and the Parameter lookups in getDBValue.
	 */
	private static Session assaySession;
	/**
	 * Queries the sample-side Top, Middle and Bottom entities in getAliquot and getDBValue.
	 */
	private static Session sampleSession;
	/**
	 * Current technology of the user; its id string is kept in techID for the StudyView parameter
	 * lookup.
	 */
	public static Technology tech;
	/**
	 * Names of top-level list units already expanded in createXMLUnit, so each such list is built
	 * once per export; each constructor call replaces it with an empty map.
	 */
	private static Map<String, Integer> map;

	/**
	 * Counter behind the "npkID" placeholder in const values; the constructor does not reset it,
	 * so numbers keep rising across exports while the class stays loaded.
	 */
	private static int npk = 0;
	/**
	 * Path of the configuration XML; its name also picks the output style, with "idf" choosing
	 * planar TSV and "DW_" adding a doctype.
	 */
	private static String configFile;
	private static String techID = null;
	/**
	 * assList, sgList and viewList replace the placeholders of the same name in list select
	 * statements; each constructor call sets just one of them, chosen by its level.
	 */
	private static String assList = null;
	private static String sgList = null;
	private static String viewList = null;
        private static String viewID = null;

	/**
	 * Reflection helpers keyed by class name, used to call getters whose names come from
	 * configuration columns.
	 */
	private static ReflectionMethod rfTechnology = new ReflectionMethod("assays.hibernate.Technology");
	private static ReflectionMethod rfAssay = new ReflectionMethod("assays.hibernate.Assay");
	private static ReflectionMethod rfStudyGroup = new ReflectionMethod("assays.hibernate.StudyGroup");
	private static ReflectionMethod rfStudyView = new ReflectionMethod("assays.hibernate.StudyView");
        private static ReflectionMethod rfBottom = new ReflectionMethod("sims.hibernate.Bottom");
        private static ReflectionMethod rfMiddle = new ReflectionMethod("sims.hibernate.Middle");
        private static ReflectionMethod rfTop = new ReflectionMethod("sims.hibernate.Top");



	/**
	 * level chooses where list goes: 0 fills viewList, 1 fills sgList and 2 fills assList; any
	 * other level leaves every static field as it was. Exceptions are only logged, so a failure
	 * such as a missing current technology can leave some fields from the new user and others from
	 * a previous export.
	 */
	public AssayExport(UserHttpSession userSess, String confFile, String techVal,String list, int level){

		try {

                  // This sets the shared "simple" logger to WARN for every user of it, so the info
                  // calls in this class produce no output afterwards.
                  log.setLevel(org.apache.log4j.Level.WARN);
                  log.warn("AssayExport "+techVal+" "+level+" "+list);	

		  switch(level){

			case 0:
                        session = userSess;
			configFile = confFile;
			map = new HashMap<String, Integer>();

			assaySession = userSess.getAssaySess();
			sampleSession = userSess.getSampleSess();
			tech = session.getCurrentTechnology();
                        techID = tech.getId().toString();
                        viewList = list;
			break;
	
			case 1:

			session = userSess;
			configFile = confFile;
			map = new HashMap<String, Integer>();

			assaySession = userSess.getAssaySess();
			sampleSession = userSess.getSampleSess();
			tech = session.getCurrentTechnology();
                        techID = tech.getId().toString();
                        sgList = list;
			break;
			case 2:
			session = userSess;
			configFile = confFile;
			map = new HashMap<String, Integer>();

			assaySession = userSess.getAssaySess();
			sampleSession = userSess.getSampleSess();
			tech = session.getCurrentTechnology();
                        techID = tech.getId().toString();
                        assList = list;
			break;
		  }
		}
		catch(Exception e)
		{
			e.printStackTrace();
                        log.error("AssayExport02 "+e.getMessage());

		}
	}


      /**
       * Runs an HQL select on the assay session; on a HibernateException it returns an empty
       * Vector, so the caller simply iterates zero rows.
       */
      private static List getList(String selectStatement){

          List tasks = new Vector();

          try {
                 
               tasks = assaySession.createQuery(selectStatement).list();       
          }  
          catch (org.hibernate.HibernateException e) {

	           e.printStackTrace();
                   log.error("AssayExport04 "+e.getMessage());

          }

      	return tasks;
      }


	/**
	 * simsRefID is looked up in Top for level 1, Middle for level 2 and Bottom for level 3; any
	 * other level, or a failed query, returns the placeholder Object created here, and a missing
	 * row gives null from uniqueResult.
	 */
	private static Object getAliquot(long simsRefID,int alqLevel) {
	
		Object aliquot = new Object();
		try
		{
			if(alqLevel == 1) {
		
				aliquot = sampleSession.createQuery("select a from Top as a where a.id="+simsRefID).uniqueResult();
			} else if(alqLevel == 2) {

				aliquot = sampleSession.createQuery("select a from Middle as a where a.id="+simsRefID).uniqueResult();

			} else if(alqLevel == 3) {

				aliquot = sampleSession.createQuery("select a from Bottom as a where a.id="+simsRefID).uniqueResult();
			}
		}
		catch (org.hibernate.HibernateException e) {

			e.printStackTrace();	
                   log.error("AssayExport05 "+e.getMessage()+" select a from Bottom/Middle/Top as a where a.id="+simsRefID);
		}
		return aliquot;
	}


	/**
	 * txt selects TSV output, otherwise indented XML; configFile and session must already be set
	 * by the constructor, and any exception is logged and rethrown.
	 */
	public static OutputStream getOutputStream(boolean txt) throws Exception {

          log.info("getOutputStream "+String.valueOf(txt));

	   ByteArrayOutputStream out = new ByteArrayOutputStream();

           Unit[] elementList = new Unit[0];
	   try {

                 DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      		 DocumentBuilder docBuilder = factory.newDocumentBuilder();
	

                 Document doc = docBuilder.newDocument();


		 // The configuration is parsed again on every call, so changes to the file take effect on
		 // the next export.
		 Document docConfig = docBuilder.parse (new File(configFile));



                 docConfig.getDocumentElement().normalize();

                 // getElementsByTagName returns all unit elements in document order, nested ones
                 // included, so elementList is a depth-first preorder and nesting survives only
                 // through each Unit's parent tag.
                 NodeList unitList = docConfig.getElementsByTagName("unit");
                 elementList = new Unit[unitList.getLength()];

                 for (int s = 0; s < unitList.getLength(); s++) {

                          Node currentNode = unitList.item(s);

                          Element currentUnit = (Element) currentNode;
                          // The parent's tag is what createXMLUnit later climbs the tree to find
                          // when attaching this unit's element.
                          Element parent = (Element) currentUnit.getParentNode();
                          // These lists also contain children of units nested deeper, which is why
                          // each loop below keeps only direct children of the current unit.
                          NodeList attrList = currentUnit.getElementsByTagName("const");			
                          NodeList dbList = currentUnit.getElementsByTagName("db");			
                          NodeList funcList = currentUnit.getElementsByTagName("fn");			
                          NodeList funcRList = currentUnit.getElementsByTagName("fnRecursive");			

                          Vector<Attribute> attrVal = new Vector();

                          for(int a = 0; a < attrList.getLength() ; a++){

     	             		    Element currentAttr = (Element) attrList.item(a);

                              // Without this check a nested unit's attributes would also be copied
                              // onto every enclosing unit.
                              if(currentAttr.getParentNode() == currentNode) {

                                    // A const attribute carries a literal value; createDOMElement
                                    // may still substitute the "npkID" placeholder in it.
                                    Attribute attrObject = new Attribute(currentAttr.getAttribute("name"),currentAttr.getAttribute("value"),session.getHttpSessId());
                                    attrVal.addElement(attrObject);
                              }

                          }

                          // Attributes are grouped as const, db, fn, then fnRecursive, whatever
                          // their order in the file; this order decides which const is last and is
                          // copied onto repeated elements.
                          for(int b = 0; b < dbList.getLength() ; b++){

	         		        Element currentAttr = (Element) dbList.item(b);

                              if(currentAttr.getParentNode() == currentNode) {

                                    // A db attribute names a column that getDBValue resolves,
                                    // optionally prefixed by a table as "Table.column".
                                    Attribute attrObject = new Attribute(currentAttr.getAttribute("name"),currentAttr.getAttribute("col"),currentAttr.getAttribute("format"),"db",session.getHttpSessId());
                                    attrVal.addElement(attrObject);	

                              }

                          }

                          for(int c = 0; c < funcList.getLength() ; c++){

	         		        Element currentAttr = (Element) funcList.item(c);

                              if(currentAttr.getParentNode() == currentNode) {

                                    // A fn attribute names a conversion and its parameters;
                                    // createDOMElement resolves "db_" and "conf_" parameters
                                    // before calling it.
                                    Attribute attrObject = new Attribute(currentAttr.getAttribute("name"),currentAttr.getAttribute("conv"),currentAttr.getAttribute("param"),"func",session.getHttpSessId());
                                    attrVal.addElement(attrObject);

                              }

                          }

                          for(int d = 0; d < funcRList.getLength() ; d++){

	         		        Element currentAttr = (Element) funcRList.item(d);

                              if(currentAttr.getParentNode() == currentNode) {

                                    // The "*" prefix is what createDOMElement tests to emit one
                                    // element per value returned instead of a single attribute
                                    // value.
                                    Attribute attrObject = new Attribute(currentAttr.getAttribute("name"),"*"+currentAttr.getAttribute("conv"),currentAttr.getAttribute("param"),"func",session.getHttpSessId());
                                    attrVal.addElement(attrObject);

                              }

                          }

                          // The Unit records the unit's tag, its parent unit's tag, filter,
                          // attributes and table; createXMLUnit reads its name, parent, list flag,
                          // selectStatement, table and attr.
                          Unit strElement = new Unit(currentUnit.getAttribute("tag"),parent.getAttribute("tag"),currentUnit.getAttribute("filter"),attrVal,currentUnit.getAttribute("table"));

                          elementList[s] = strElement;

                   }


                   log.warn("Before root");
                   // The root element is never attached to doc; it only serves as the starting
                   // parent, and the first element createDOMElement makes becomes the document
                   // element because the document is still empty.
                   Element root_element = doc.createElement(docConfig.getDocumentElement().getAttribute("tag"));

                   log.warn("After root");


                   // The initial context is non-null empty StudyView, StudyGroup and Assay
                   // objects, a placeholder aliquot and empty table and list names.
                   createXMLUnit(doc,elementList,root_element,new StudyView(),new StudyGroup(),new Assay(),new Object(),"","");
                   log.warn("After create XMLUnit");

                   if(txt) {


                     DataOutputStream dos = new DataOutputStream(out);
                     // A configuration file name containing "idf" selects the planar TSV layout.
                     if(configFile.contains("idf")) {

                            new TSV(doc.getDocumentElement(),"planar",dos);	

                     } else {

		              new TSV(doc.getDocumentElement(),dos);
                     }

                   } else {

			OutputFormat format  = new OutputFormat(doc); 
			log.warn("After format");
      			format.setLineWidth(100);
                        format.setIndenting(true);
      			format.setIndent(2);
			format.setOmitComments(true);

			// Configurations whose file name contains "DW_" get a doctype naming AEDW.dtd.
			if (configFile.contains("DW_")) format.setDoctype(null, "AEDW.dtd");
	

			XMLSerializer ser = new XMLSerializer(out,format);
			log.warn("After ser");
                        ser.serialize(doc);
			log.warn("After serialize");

                   }
                   

          } catch (Exception e) {
	
				e.printStackTrace();
                                log.error("AssayExport06 "+e.getMessage());
                                throw e;

          }

	// The stream is returned as a ByteArrayOutputStream, so callers can read the whole document
	// from memory.
	return out;
	}


	/**
	 * Builds one element named name from the unit's attributes and attaches it to parent, or makes
	 * it the document element when the document is still empty. Each attribute is a const, a func
	 * or, for any other type, a db column. The returned element is the last one created, which for
	 * recursive functions is the last repeated copy.
	 */
	private static Element createDOMElement(Document doc, String name, Vector attr, String tableName, StudyView sv, StudyGroup sg, Assay a, Object aliquot, Element parent) {

          log.warn(" >>DOM \""+name+"\" \""+tableName+"\" f:"+Runtime.getRuntime().freeMemory());
          Element childElement = doc.createElement(name);

	  String constVal = "";
	  String constName = "";
          String valueVal = "";
          Vector valueArray = new Vector();
          boolean xmlBlock = false;

          boolean paramString = false;

	  for(int i=0; i < attr.size(); i++) {

		  // valueVal is cleared for each attribute, so a func that fails leaves an empty attribute
		  // value instead of the previous attribute's value.
		  valueVal = "";
                  Attribute currAttr = (Attribute) attr.get(i);

                  if(currAttr.type.equalsIgnoreCase("const")){

                      valueVal = currAttr.val;

		      // Each occurrence of "npkID" gets the next counter value; with npk at 4, "row-npkID"
		      // becomes "row-5".
		      if(valueVal.contains("npkID")) {
			npk++;
                        valueVal =  valueVal.replace("npkID",Integer.toString(npk));			
		      }	

		      // The last const is remembered so repeated elements made for a recursive function
		      // still carry it.
		      constVal = valueVal;
                      constName = currAttr.name;	
	
                  } else if (currAttr.type.equalsIgnoreCase("func")) {

			valueVal = "";			
			Vector<String> paramVal = new Vector();
			try {


				for(int b = 0; b < currAttr.param.size(); b++) {

					String p = currAttr.param.get(b);
					// paramString is set back to true for every parameter and cleared only when
					// the parameter is resolved, so anything else is passed as a literal.
					paramString = true;

					// A "db_name" parameter becomes the value of column "name" in the current
					// context; "conf_key" reads property "key". A bare "db_" of length 3 is passed
					// literally, and "conf_" needs more than five characters.
					if(p.length() > 3) {						
						if(p.substring(0,3).equals("db_")) {
							
							String methodName = p.substring(3);
							String res = getDBValue(tableName,methodName,sv,sg,a,aliquot);
                                                        paramVal.add(res);
							paramString = false;
						} else if(p.length() > 5 && p.substring(0,5).equals("conf_")) {

							String methodName = p.substring(5);
                                                        String res = HibernateSessionFactory.getProperty(methodName);
							paramVal.add(res);							
							paramString = false;
						}
					}
					if(paramString) {
							paramVal.add(p);
					}
				}			

				// a leading "*" marks a recursive function that yields one element per value
				if(currAttr.format.substring(0,1).equals("*")) {

					// The function returns a list of values, each of which becomes one element
					// below.
					valueArray = currAttr.getFuncValArray(currAttr.format.substring(1),paramVal);		
					xmlBlock = true;

				} else {

					valueVal = currAttr.getFuncVal(paramVal); 
				}			

			} catch (org.hibernate.HibernateException e) {
			
				e.printStackTrace();
                                log.error("AssayExport07 "+e.getMessage());

			}	

                  } else {

			String methodName = currAttr.col;
			currAttr.setVal(getDBValue(tableName,methodName,sv,sg,a,aliquot));
                        valueVal = currAttr.getVal();

                  }

		  if(!xmlBlock) {

		  	childElement.setAttribute(currAttr.name,valueVal);

		  } else {

			// The first value goes on the element already holding earlier attributes; each later
			// value appends the current element and starts a new one carrying only the last const
			// and this value. With values x, y and z, this gives three sibling elements, the third
			// appended after the loop.
			childElement.setAttribute(currAttr.name,(String)valueArray.get(0));	

			for(int b = 1; b < valueArray.size(); b++) {

				if(doc.hasChildNodes()) {

      					parent.appendChild(childElement);	

				} else {					

					doc.appendChild(childElement);	
				}


				childElement = doc.createElement(name);
				childElement.setAttribute(constName,constVal);
				childElement.setAttribute(currAttr.name,(String)valueArray.get(b));	
			}
		  }
          }

          // The first element created in an empty document becomes its root; after that, every
          // element goes under parent.
          if(doc.hasChildNodes()) {

	  	parent.appendChild(childElement);	

      	  } else {					

                 doc.appendChild(childElement);

          }



	  log.warn(" <<DOM f:"+Runtime.getRuntime().freeMemory());

	  return childElement; 
	}


	/**
	 * strUnitVal holds the units still to build, in preorder, and parent is the current insertion
	 * point. The sv, sg, a and aliquot arguments are the current row context, tableNameVal is the
	 * table of the enclosing list and listNameVal is that list unit's name.
	 */
	private static void createXMLUnit(Document doc, Unit[] strUnitVal, Element parent, StudyView sv, StudyGroup sg, Assay a,Object aliquot, String tableNameVal, String listNameVal) {

		// a list item unit that is the configuration's last unit leaves no units for the recursion
		if(strUnitVal.length == 0) return;

		Element new_element;
		Element ref_element = parent;
		new_element = parent;	
		// current_name tracks the node name reached while climbing toward a unit's configured
		// parent.
		String current_name = parent.getNodeName();

		StudyView currentStudyView = sv;
		StudyGroup currentStudyGroup = sg;
		Assay currentAssay = a;
		Object currentAliquot = aliquot;
		String tableName = tableNameVal;

		List currentList = new Vector();
		boolean isList = false;

		Unit[] strUnitNew = new Unit[0];

		String listName = listNameVal;

		int simsLevel = 0;

		log.warn(" >>CreateXMLUnit \""+tableNameVal+"\" \""+listNameVal+"\" f:"+Runtime.getRuntime().freeMemory());

		strUnitVal[0].printStructureUnit();

                // The sample level comes from the assay when one is given, else the group, else
                // the view; because the top call passes non-null empty objects, the assay branch
                // is taken from the start.
                if(a != null) {

                        log.info(" <<<<<<<<<<< CreateXMLUnit >>>>>>> A >>>>>>>>>> ");
			simsLevel = a.getSimsReferenceType();

                } else if(sg != null) {

                        log.info(" <<<<<<<<<<< CreateXMLUnit >>>>>>>> SG >>>>>>>>>");
			simsLevel = sg.getSimsReferenceType();

                } else if(sv != null) {

                        log.info(" <<<<<<<<<<< CreateXMLUnit >>>>>>>> SV >>>>>>>>>");
			simsLevel = sv.getSimsReferenceType();

                }



		// For a list unit, unit 0 is the list container, unit 1 is the row element repeated once
		// per query result, and the units after them are built recursively inside each row.
		if(strUnitVal[0].list) {

			listName = strUnitVal[0].name;
			String selectString = strUnitVal[0].selectStatement;


			// Placeholders are replaced as plain text with the current context's ids; for example
			// "where g.id=sgID" with study group 7 becomes "where g.id=7".
			if(strUnitVal[0].selectStatement.contains("aID")) selectString = selectString.replace("aID",currentAssay.getId().toString());

			if(strUnitVal[0].selectStatement.contains("sgID")) selectString = selectString.replace("sgID",currentStudyGroup.getId().toString());

                        if(strUnitVal[0].selectStatement.contains("viewID")) selectString = selectString.replace("viewID",currentStudyView.getId().toString());

			if(strUnitVal[0].selectStatement.contains("assList")) selectString = selectString.replace("assList",assList);

			if(strUnitVal[0].selectStatement.contains("sgList")) selectString = selectString.replace("sgList",sgList);

			if(strUnitVal[0].selectStatement.contains("viewList")) {

                            log.info("viewList: "+viewList);
                            selectString = selectString.replace("viewList",viewList);

                        }

			tableName = strUnitVal[0].table;
			log.info("After replace: tableName/select "+tableName+" "+selectString);	

			// The id of the current aliquot is read through getId of Top, Middle or Bottom
			// according to simsLevel; on failure it is logged and the placeholder stays in the
			// query.
			if(strUnitVal[0].selectStatement.contains("simsRefID")) {

				try {

					String simsRefID = "";
					Object[] arguments = new Object[] { };

					if(simsLevel == 1) simsRefID = rfTop.getMethod("getId").invoke(currentAliquot,arguments).toString();
					if(simsLevel == 2) simsRefID = rfMiddle.getMethod("getId").invoke(currentAliquot,arguments).toString();
					if(simsLevel == 3) simsRefID = rfBottom.getMethod("getId").invoke(currentAliquot,arguments).toString();
					selectString = selectString.replace("simsRefID",simsRefID);

				} catch(Exception e) {

					log.error("AssayExport08 "+e.getMessage());
				}

			

			}

			log.info("After SIMSreplace: tableName/select "+tableName+" "+selectString);	
			currentList =  getList(selectString);

			// Each step of the climb records the current node as ref_element and then moves to its
			// parent, stopping at the document element; the list container is then created under
			// the node whose name matched the configured parent.
			if(!current_name.equals(strUnitVal[0].parent) && doc.hasChildNodes()) {

				// climb up the tree until the configured parent element is reached
				while(!current_name.equals(strUnitVal[0].parent)) {

					current_name = new_element.getNodeName();
					ref_element = new_element;

					if(!doc.getDocumentElement().getNodeName().equals(current_name)) new_element = (Element) new_element.getParentNode();
				}

				new_element = createDOMElement(doc, strUnitVal[0].name, strUnitVal[0].attr, tableName, currentStudyView, currentStudyGroup, currentAssay, currentAliquot, ref_element );
				ref_element = new_element;


			} else {

				// When already at the configured parent, or when the document is empty, the
				// container is created directly under ref_element or as the document root.
				new_element = createDOMElement(doc, strUnitVal[0].name, strUnitVal[0].attr, tableName, currentStudyView, currentStudyGroup, currentAssay, currentAliquot, ref_element );
				ref_element = new_element;
				current_name = new_element.getNodeName();

			}

			// One pass per result row; the branch that matches tableName advances the iterator and
			// replaces that part of the context, and rows from Bottom, Middle or Top are ids
			// parsed as long and loaded with getAliquot.
			Iterator iter = currentList.iterator();

			for(int i=0; i < currentList.size(); i++) {

				if(tableName.equals("ViewStudyMembership")) {

          			        currentStudyGroup = (StudyGroup)iter.next();
                                        log.info("UzstādaVSM currentStudyGroup="+currentStudyGroup.getId().toString());

          			}
                                if(tableName.equals("StudyView")) {

          			        currentStudyView = (StudyView)iter.next();
                                        log.info("Uzstāda currentStudyView="+currentStudyView.getId().toString());

          			}

          			if(tableName.equals("StudyGroup")) {

          			        currentStudyGroup = (StudyGroup)iter.next();
                                        log.info("UzstādaSG currentStudyGroup="+currentStudyGroup.getId().toString());

          			}

          			if(tableName.equals("Assay")) {

          			        currentAssay = (Assay)iter.next();
                                        log.info("Uzstāda currentAssay="+currentAssay.getId().toString());
          			}

          			if(tableName.equals("Bottom") || tableName.equals("Middle") || tableName.equals("Top") ) {

          			        currentAliquot = getAliquot(Long.parseLong(iter.next().toString()),simsLevel);
          			}

				// current_name still names the list container after each row, so when unit 1's
				// parent is that container every row element is appended under it; otherwise the
				// climb from the last row element finds the configured parent.
				if(!current_name.equals(strUnitVal[1].parent) && (new_element.getParentNode() != doc.getDocumentElement())) {

					while(!current_name.equals(strUnitVal[1].parent)) {

         		                   	current_name = new_element.getNodeName();
         		                   	ref_element = new_element;


						if(!doc.getDocumentElement().getNodeName().equals(current_name)) new_element =  (Element) new_element.getParentNode();
         	           		}

					new_element = createDOMElement(doc, strUnitVal[1].name, strUnitVal[1].attr, tableName, currentStudyView,currentStudyGroup, currentAssay,currentAliquot, ref_element);

				} else {

				 	new_element = createDOMElement(doc, strUnitVal[1].name, strUnitVal[1].attr, tableName, currentStudyView, currentStudyGroup, currentAssay,currentAliquot, ref_element); 

				}

				// The units after the row unit are passed on; for an array of 5 units the
				// recursion gets the 3 units from index 2.
				strUnitNew = new Unit[strUnitVal.length-2];
	
				for(int j = 2; j < strUnitVal.length; j++) strUnitNew[j-2] = strUnitVal[j];				

         			// The recursion receives this row's context and table, so nested lists and db
         			// values resolve against the current row.
         			createXMLUnit(doc, strUnitNew, new_element, currentStudyView, currentStudyGroup, currentAssay, currentAliquot, tableName, listName);
			}	

		} else {

			// Consecutive non-list units each become one element, and the loop stops at the first
			// list unit, which is handled below.
			int cnt = 0; 
			isList = false;		

			while(!isList && cnt < strUnitVal.length){  

				isList = strUnitVal[cnt].list;				

				if(!isList)
				{

					// Units whose parent differs from the current node climb the tree as in the
					// list branch before attaching.
					if(!current_name.equals(strUnitVal[cnt].parent) && doc.hasChildNodes()) {

						while(!current_name.equals(strUnitVal[cnt].parent)) {

                                                        current_name = new_element.getNodeName();
                                                        ref_element = new_element;


                                                        if(!doc.getDocumentElement().getNodeName().equals(current_name)) new_element =  (Element) new_element.getParentNode();
                                                }

						new_element = createDOMElement(doc, strUnitVal[cnt].name, strUnitVal[cnt].attr, tableName, currentStudyView,currentStudyGroup, currentAssay,currentAliquot, ref_element);
					} else {

					 	new_element = createDOMElement(doc, strUnitVal[cnt].name, strUnitVal[cnt].attr, tableName, currentStudyView, currentStudyGroup, currentAssay,currentAliquot, ref_element); 						
						// When the element just made became the document root, it becomes the
						// reference point for the units that follow.
						if(!doc.hasChildNodes()) {
                                                        ref_element = new_element;
                                                        current_name = new_element.getNodeName();	
                                                }
					}

					cnt++;
				}

			}

		 	// A list unit was reached, so it and every unit after it are handed on together.
		 	if((cnt < strUnitVal.length) && strUnitVal[cnt].list){


                                strUnitNew = new Unit[strUnitVal.length-cnt];

                                for(int j = cnt; j < strUnitVal.length; j++) strUnitNew[j-cnt] = strUnitVal[j];

				String parent_name = strUnitNew[0].parent;


				boolean subList = false;

				// Walks down the first-child chain from the document root toward the list's
				// configured parent; meeting the enclosing list's name first, or running off the
				// chain, marks the list as nested.
				Element current_element = (Element)doc.getFirstChild();
				current_name = current_element.getNodeName();				


				// walk down the first-child chain to see whether we are inside the current list
				while(!subList && !current_name.equals(parent_name)) {

					if(current_element != null) {

						current_name = current_element.getNodeName();
						ref_element = current_element;
						current_element = (Element)current_element.getFirstChild();

					} else {						

						subList = true;

					}

					if(current_name.equals(listName)) {

						subList = true;
					}

				}

				// A nested list is built again for every row that reaches it; a top-level list is
				// built only once per export, keyed by its name in map, even if this branch is
				// reached again from another row.
				if(subList) {

					createXMLUnit(doc, strUnitNew, new_element, currentStudyView, currentStudyGroup, currentAssay, currentAliquot, tableName, listName);

				} else {

					if(!map.containsKey(strUnitNew[0].name)) {

						map.put(strUnitNew[0].name,new Integer(1));
                                                createXMLUnit(doc, strUnitNew, new_element, currentStudyView, currentStudyGroup, currentAssay, currentAliquot, tableName, listName);

					}

				}
			}

                  }

		strUnitNew = null;
		currentList = null;

	  log.warn(" <<CreateXMLUnit \""+tableNameVal+"\" \""+listNameVal+"\" f:"+Runtime.getRuntime().freeMemory());

	}


	/**
	 * Returns the value of a configured column as a string, or the empty string when nothing
	 * matches or any step throws. tableName is the context table, and methodNameVal is either a
	 * column or "Table.column" naming another table. The sample chain for the context is loaded
	 * first, then the column is read from the referenced object.
	 */
	private static String getDBValue(String tableName, String methodNameVal, StudyView sv, StudyGroup sg, Assay a, Object simsRefObject){


		Object[] arguments = new Object[] { };

		String result = "";
		String methodName = methodNameVal;
		int simsLevel = 0;

		Object TopObject = null;
		Object MiddleObject = null;
		Object BottomObject = null;

		boolean isPersistent = false;

		String refTableName = tableName;		

		log.warn(" >>getDBValue "+refTableName +"/"+ methodName+" f:"+Runtime.getRuntime().freeMemory());

		// "Table.column" refers to another table; the column is turned into its getter name
		if(methodName.contains(".")) {

			// For example "Assay.name" gives refTableName "Assay" and methodName "getName".
			refTableName = methodName.substring(0,methodName.indexOf("."));
			methodName = methodName.substring(methodName.indexOf(".")+1);	
			methodName = "get"+methodName.substring(0,1).toUpperCase()+methodName.substring(1);	

		} else {

			// A plain column refers to the context table; "comment" becomes "getComment".
			methodName = "get"+methodName.substring(0,1).toUpperCase()+methodName.substring(1);			
		}

                log.info("Pirms try: refT="+refTableName+" T="+tableName+" result="+result);

		try {

                        // For the context object the level decides which sample row is loaded:
                        // level 1 loads Top; level 2 loads Middle and its parent Top; level 3
                        // loads Bottom, then its parent Middle and that one's parent Top.
                        if(tableName.equals("StudyView") && sv != null) { 
                                 
                                 simsLevel = sv.getSimsReferenceType();
                                 log.info("getDBValue sv "+String.valueOf(simsLevel)+" result="+result);

                                 if(simsLevel == 1) TopObject = sampleSession.createQuery("select a from Top as a where a.id='"+sv.getSimsTopRef()+"'").uniqueResult();
			
                                 if(simsLevel == 2) {
                                 
		        		MiddleObject = sampleSession.createQuery("select a from Middle as a where a.id='"+sv.getSimsMiddleRef()+"'").uniqueResult();
		        		TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);
		                        }
		                 
		                        if(simsLevel == 3) {
		                        	
                                                BottomObject = sampleSession.createQuery("select a from Bottom as a where a.id='"+sv.getSimsBottomRef()+"'").uniqueResult();
		        			MiddleObject = rfBottom.getMethod("getParent").invoke(BottomObject,arguments);
		        			TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);
		                        }
                        }

			log.info("Pass A  refT="+refTableName+" T="+tableName+" result="+result);

			if(tableName.equals("StudyGroup")){

                                  simsLevel = sg.getSimsReferenceType(); 
                                  log.info("getDBValue StudyGroup "+String.valueOf(simsLevel)+" result="+result);

		                  if(simsLevel == 1) TopObject = sampleSession.createQuery("select a from Top as a where a.id='"+sg.getSimsTopRef()+"'").uniqueResult();	

		                  if(simsLevel == 2) {
		                  	MiddleObject = sampleSession.createQuery("select a from Middle as a where a.id='"+sg.getSimsMiddleRef()+"'").uniqueResult();
		        		TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);
		                  }
		                  	                 
		                  if(simsLevel == 3) {
		                  	BottomObject = sampleSession.createQuery("select a from Bottom as a where a.id='"+sg.getSimsBottomRef()+"'").uniqueResult();
		        		MiddleObject = rfBottom.getMethod("getParent").invoke(BottomObject,arguments);
		        		TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);
		                  }
                        }

			log.info("Pass B  refT="+refTableName+" T="+tableName+" result="+result);

			if(tableName.equals("Assay")) {

				simsLevel = a.getSimsReferenceType(); 
				log.info("getDBValue Assay "+String.valueOf(simsLevel));
		        			
                                if(simsLevel == 1) TopObject = sampleSession.createQuery("select a from Top as a where a.id='"+a.getSimsTopRef()+"'").uniqueResult();
		        		
 				if(simsLevel == 2) {
 		                    	MiddleObject = sampleSession.createQuery("select a from Middle as a where a.id='"+a.getSimsMiddleRef()+"'").uniqueResult();
                                        TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);
 				}

				if(simsLevel == 3) {
				
		        		BottomObject = sampleSession.createQuery("select a from Bottom as a where a.id='"+a.getSimsBottomRef()+"'").uniqueResult();
					MiddleObject = rfBottom.getMethod("getParent").invoke(BottomObject,arguments);
					TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);
	
				}

                        }

			log.info("Pass C0  refT="+refTableName+" T="+tableName+" result="+result);

			// For sample-table contexts the level is read from the assay, and the supplied
			// simsRefObject is taken as the Top, Middle or Bottom object at that level.
			if(tableName.equals("Bottom") || tableName.equals("Middle") || tableName.equals("Top") ) {

				log.info("Esam B/M/T daļā "+tableName);

			       	simsLevel = a.getSimsReferenceType(); 

                                log.info("getDBValue "+tableName+"/"+String.valueOf(simsLevel)+" result="+result);

		               	if(simsLevel == 1) TopObject = simsRefObject;

				if(simsLevel == 2) {

					MiddleObject = simsRefObject;
       	                        	TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);


			       	}

				if(simsLevel == 3) {

                                	BottomObject = simsRefObject;
					MiddleObject = rfBottom.getMethod("getParent").invoke(BottomObject,arguments);
                               		TopObject = rfMiddle.getMethod("getParent").invoke(MiddleObject,arguments);	
				}


                        }

			log.info("Pass C  refT="+refTableName+" T="+tableName+" result="+result);

			// baseType stays 0 unless a Parameter lookup below sets it, so ordinary columns are
			// read directly from the entity.
			int baseType = 0;

			if(refTableName.equals("StudyView") && sv != null) {

                                log.info("getDBValue refTableName="+refTableName+" methodName="+methodName+" result="+result);

                                log.info("getDBValue Query=select myParam from Parameter as myParam where myParam.technology = '"+techID+"' and "+ "myParam.viewColumnName = '"+methodName.substring(3)+"'");

				// Columns whose getter name has "F" as its fourth character are parameter columns;
				// "f3" gives getF3 and the lookup uses column name "F3".
				if(methodName.substring(3,4).toUpperCase().equals("F")) {
			
					// The Parameter is found by technology id and view column name; uniqueResult
					// gives null when no row matches.
					Parameter paramType = (Parameter) assaySession.createQuery("select myParam from Parameter as myParam where myParam.technology = '"+techID+"' and "+ "myParam.viewColumnName = '"+methodName.substring(3)+"'").uniqueResult();

					baseType = paramType.getParameterType().getBaseType();
				
					// For table-type parameters the stored value is an id that is translated
					// through the parameter's vocabulary; with no vocabulary the result is empty.
					if(baseType == AssayTypeName.TABLE) {

						Vocabulary vocab = paramType.getParameterType().getVocabulary();

						if(vocab != null){

							String myValue = (String) rfStudyView.getMethod(methodName).invoke(sv,arguments);
							myValue = Util.getHTMLString(myValue);
							result = vocab.getValueById(myValue);
						} else result = "";

                                                log.info("getDBValue baseType="+String.valueOf(baseType)+"?="+String.valueOf(AssayTypeName.TABLE)+"  result="+result);
					}
				}

				// Id and dates are converted with toString, creator and modifier give their login
				// names, and any other getter is called by reflection and cast to String.
				if(baseType != AssayTypeName.TABLE) {

					isPersistent = false;
                                        if(methodName.equals("getId"))         {

	                                        result = sv.getId().toString();
                                                isPersistent = true;
                                        }

					if(methodName.equals("getComment"))      {

                                                result = sv.getComment();
                                                isPersistent = true;
                                        }

					if(methodName.equals("getCreateDate"))   {

						result = sv.getCreateDate().toString();
						isPersistent = true;
					}

					if(methodName.equals("getModifDate"))    {

                                                result = sv.getModifDate().toString();
                                                isPersistent = true;
                                        }

					if(methodName.equals("getCreator"))      {

                                                result = sv.getCreator().getLoginName();
                                                isPersistent = true;
                                        }

					if(methodName.equals("getModifier"))     {

                                                result = sv.getModifier().getLoginName();
                                                isPersistent = true;
                                        }

                                        if(!isPersistent)                         { 
                                             log.info("getDBValue pirms "+methodName);
                                             result = (String) rfStudyView.getMethod(methodName).invoke(sv,arguments);
                                             log.info("getDBValue pēc "+result);
                                        }
				}

			}

			log.info("Pass D  refT="+refTableName+" T="+tableName+" result="+result);

			// The study group's own technology is used for the Parameter lookup, not techID.
			if(refTableName.equals("StudyGroup")&& sg != null) {  

      		
                                log.info("getDBValue StudyGroup "+methodName+" "+sg.getTechnology().getId());

				if(methodName.substring(3,4).toUpperCase().equals("F")) {

					Parameter paramType = (Parameter) assaySession.createQuery("select myParam from Parameter as myParam where myParam.technology = '"+sg.getTechnology().getId()+"' and "+ "myParam.stgrColumnName = '"+methodName.substring(3)+"'").uniqueResult();
			
                                        baseType = paramType.getParameterType().getBaseType();

					if(baseType == AssayTypeName.TABLE) { 

						Vocabulary vocab = paramType.getParameterType().getVocabulary();

						if(vocab != null) {

							String myValue = (String) rfStudyGroup.getMethod(methodName).invoke(sg,arguments);
							myValue = Util.getHTMLString(myValue);
							result = vocab.getValueById(myValue);
						} else result = "";
					}
				}					

				if(baseType != AssayTypeName.TABLE) {

					isPersistent = false;
                                        if(methodName.equals("getId"))         {

                                                result = sg.getId().toString();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getComment"))      {

                                                result = sg.getComment();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getCreateDate"))   {

                                                result = sg.getCreateDate().toString();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getModifDate"))    {

                                                result = sg.getModifDate().toString();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getCreator"))      {

                                                result = sg.getCreator().getLoginName();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getModifier"))     {

                                                result = sg.getModifier().getLoginName();
                                                isPersistent = true;
                                        }                               

                                        if(!isPersistent) result = (String) rfStudyGroup.getMethod(methodName).invoke(sg,arguments);

                                }

			}

			log.info("Pass E  refT="+refTableName+" T="+tableName+" result="+result);

			// Assay columns follow the same rules, using the assay's technology and its assay
			// column name.
			if(refTableName.equals("Assay") && a != null) {

                                log.info("getDBValue Assay "+methodName+" "+a.getTechnology().getId());
	

                                log.info("getDBValue Query=select myParam from Parameter as myParam where myParam.technology = '"+a.getTechnology().getId()+"' and "+ "myParam.assayColumnName = '"+methodName.substring(3)+"'");

				if(methodName.substring(3,4).toUpperCase().equals("F")) {

					Parameter paramType = (Parameter) assaySession.createQuery("select myParam from Parameter as myParam where myParam.technology = '"+a.getTechnology().getId()+"' and "+ "myParam.assayColumnName = '"+methodName.substring(3)+"'").uniqueResult();

			
                                        baseType = paramType.getParameterType().getBaseType();
					
					if(baseType == AssayTypeName.TABLE) {

						Vocabulary vocab = paramType.getParameterType().getVocabulary();

						if(vocab != null){

							String myValue = (String) rfAssay.getMethod(methodName).invoke(a,arguments);
							myValue = Util.getHTMLString(myValue);
							result = vocab.getValueById(myValue);
						} else result = "";
	
					} 

				}					

				if(baseType != AssayTypeName.TABLE) {

					isPersistent = false;    					                 
				        if(methodName.equals("getId"))         {

                                                result = a.getId().toString();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getComment"))      {

                                                result = a.getComment();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getCreateDate"))   {

                                                result = a.getCreateDate().toString();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getModifDate"))    {

						result = a.getModifDate().toString();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getCreator"))      {

                                                result = a.getCreator().getLoginName();
                                                isPersistent = true;
                                        }

                                        if(methodName.equals("getModifier"))     {

                                                result = a.getModifier().getLoginName();
                                                isPersistent = true;
                                        }
					
                                        if(!isPersistent) {
                                             log.info("getDBValue pirms "+methodName);
                                             result = (String) rfAssay.getMethod(methodName).invoke(a,arguments);
                                             log.info("getDBValue pēc "+result);

                                        }

				}

			}

			log.info("Pass F  refT="+refTableName+" T="+tableName+" result="+result);

			// Technology columns are read from the study group's technology and converted with
			// toString.
			if(refTableName.equals("Technology")){
			 	result = rfTechnology.getMethod(methodName).invoke(sg.getTechnology(),arguments).toString();
                        }

			// Sample-table columns resolve only when the loading step above produced an object at
			// that level.
			if(refTableName.equals("Bottom") && BottomObject != null) result = rfBottom.getMethod(methodName).invoke(BottomObject,arguments).toString();	

			if(refTableName.equals("Middle") && MiddleObject != null) result = rfMiddle.getMethod(methodName).invoke(MiddleObject,arguments).toString();	

			if(refTableName.equals("Top") && TopObject != null) result = rfTop.getMethod(methodName).invoke(TopObject,arguments).toString();

			log.info("Pass G result="+result);	

        	}  catch (Exception e) {

                                // On failure the result keeps whatever value was assigned before
                                // the exception, often the empty string.
                                log.error("AssayExport09 "+e.getMessage()+" "+tableName+" "+refTableName+" "+methodName);
		}

		arguments = null;
		Parameter paramType = null;
		TopObject = null;
		MiddleObject = null;
		BottomObject = null;

		log.warn(" <<getDBValue "+refTableName+"/"+methodName+" f:"+Runtime.getRuntime().freeMemory());

		return result;
	}


	// re-indents an XML file with tabs into result.xml; the first two lines are copied unchanged
	private static File XMLFormat(File xmlFile) {

		// Indentation depth rises by one after every line; closing tags take two away, and
		// self-closing tags adjust it with a one-line read-ahead.
		try {

			// The output is written to result.xml in the working directory and replaces any
			// earlier file of that name.
			File xmlFormatted = new File("result.xml");	

			FileOutputStream fos = new FileOutputStream(xmlFormatted);
                        OutputStreamWriter osw = new OutputStreamWriter(fos,"UTF-8");

			BufferedReader bufRead = new BufferedReader(new InputStreamReader(new FileInputStream(xmlFile),"UTF-8"));

			int tabs = 0;
			// The first two lines are copied before indentation starts.
			String line = bufRead.readLine();
			osw.write(line + "\n");
			line = bufRead.readLine();			
			osw.write(line + "\n");
			line = bufRead.readLine();
			String tab_string = "";
			String line2 = "";
			boolean firstTime = true; 
			
			while(line != null) {

	
				// The first self-closing line in a run reads the next line ahead, and a closing
				// tag there lowers the depth; later self-closing lines in the same run lower it
				// directly.
				if (line.contains("/>")) { 

					if (!firstTime) tabs--;
					else 
					{
						line2 = bufRead.readLine();
						if (line2.contains("</")) tabs--;
					}					
					firstTime = false;

				} else firstTime = true; 

				// Two steps are taken away: one offsets the increment at the end of the loop and
				// one moves back out a level.
				if (line.contains("</")) { 

					tabs--;
					tabs--;

				}	

				tab_string = "";

				// A depth of zero or less gives no indentation.
				if (tabs > 0) {

					for(int i = 0; i < tabs; i ++) {

						tab_string = "\t" + tab_string;
					}
				}
				
				line = tab_string + line;


				osw.write(line + "\n");

				// A read-ahead line is processed next instead of reading a new one, so no line is
				// skipped.
				if(line2.length() > 0) {

					line=line2;
                                        line2="";

				} else {

					line = bufRead.readLine();

				}

				tabs++;

			}

			bufRead.close();
			osw.close();	

			return xmlFormatted;

                } catch (java.io.IOException e) {
		
			e.printStackTrace();
			// On an I/O error the original file is returned unchanged.
			return xmlFile;
		
		}
	}


	/**
	 * Copies the whole content of in into out through file channels; out is created or truncated,
	 * both channels are closed in the finally block and any IOException reaches the caller.
	 */
	public static void copyFile(File in, File out) throws IOException {

		FileChannel inChannel = new FileInputStream(in).getChannel();
		FileChannel outChannel = new FileOutputStream(out).getChannel();
		
                try {

                   inChannel.transferTo(0, inChannel.size(), outChannel);

                } catch (IOException e) {

                         throw e;

                } finally {

                       if (inChannel != null) inChannel.close();
                       if (outChannel != null) outChannel.close();
                 }

	}
}
