/*
 * Builds Hibernate session factories for the "assay" and "sample" databases and opens sessions
 * from them. getSession loads hibernate.properties under the given webapp root and overlays
 * credentials and directory settings from the web.xml context params that parserWebXML reads. It
 * then builds the factory for dbVal from mapping directories under WEB-INF/classes. Factories and
 * configurations are static, so all instances share them and each call replaces what earlier calls
 * built; getProperty reads the latest cfg and closeAll closes both factories.
 */
package assays.export;

import assays.pri.WebappConfig;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HibernateSessionFactory {

	private static SessionFactory assayFactory;
        private static SessionFactory sampleFactory;
	private static Configuration cfg;
        private static Configuration cfg2;

	/**
	 * Reads the "<dbVal>.url", "<dbVal>.username" and "<dbVal>.password" context params. Every
	 * call builds a new factory and closes the one of the same database it replaces. If nothing is
	 * built, the session comes from the assay factory built earlier; without one it throws.
	 */
	public Session getSession(String CH_path, String dbVal)
			throws HibernateException {
                System.out.println("<<<<<<<<<<<< getSession >>>>>>>>>>>>>>>> "+CH_path+" "+dbVal);
                AssayExport.log.info("<<<<<<<<<<<< getSession >>>>>>>>>>>>>>>> "+CH_path+" "+dbVal);
 		// Holds the previous assay factory so the assay branch can close it once the new one is
 		// built; for any other dbVal that builds nothing, the session opens from it.
 		SessionFactory sessionFactory=assayFactory;     
                String urlVal="";
                String usernameVal="";
                String passwordVal="";
                String dataDir="";
                String protocolDir="";
           
		// Both configurations are replaced on every call. getProperty reads cfg, which gets
		// properties only with full credentials, and the directories on the sample path.
		cfg = new Configuration();
		cfg2= new Configuration();
		try {
               		System.out.println("CATALINA_HOME: " + CH_path);
 			// Opened before web.xml is read, so a missing hibernate.properties throws first and
 			// lands in the catch with nothing built.
 			FileInputStream fis = new FileInputStream(CH_path
				+"//WEB-INF//classes//hibernate.properties"); 
                        Vector params=parserWebXML(CH_path
				+"//WEB-INF//web.xml");
                      
                       // Each param is tested against all five names, so a name listed twice takes
                       // its later value; an unreadable web.xml gives an empty list and leaves
                       // every value empty.
                       for (int i=0; i<params.size(); i++){      
                            Params p = (Params)params.get(i);     
                            
                            String currentVal=dbVal+".url";
                            if(p.name.equals(currentVal)){
                                urlVal=p.value;
                            }
                            
                            currentVal=dbVal+".username";
                            if(p.name.equals(currentVal)){
                                usernameVal=p.value;
                            }
                            
                            currentVal=dbVal+".password";
                            if((p.name.equals(currentVal))){
                             passwordVal=p.value;
                            }
                            currentVal="data.directory";
                           
                            if((p.name.equals(currentVal))){                                
                             dataDir=p.value;
                            }  
                            currentVal="protocol.directory";
                           
                            if((p.name.equals(currentVal))){                                
                             protocolDir=p.value;
                            }  
                       }
			Properties props = new Properties();
			props.load(fis);
                     // Example: dbVal "assay" with assay.url, assay.username and assay.password
                     // all set puts those values into props; if any is missing, props keeps only
                     // what hibernate.properties holds and no assay factory is built.
                     if(urlVal.length()>0 && usernameVal.length()>0 && passwordVal.length()>0){
                			props.setProperty("hibernate.connection.url", urlVal);
                			props.setProperty("hibernate.connection.username", usernameVal);
                			props.setProperty("hibernate.connection.password", passwordVal);
                			props.setProperty("data.directory", dataDir);
                			props.setProperty("protocol.directory", protocolDir);
                                        System.out.println("URL: "+
				props.getProperty("hibernate.connection.url"));
			cfg.setProperties(props);
                        if(dbVal.equals("assay")){
			File file=new File(CH_path+"//WEB-INF//classes//assays//com//");
			cfg.addDirectory(file);
			file=new File(CH_path+"//WEB-INF//classes//assays//hibernate//");
			cfg.addDirectory(file);
			cfg.createMappings(); 
			// The new factory is built before the old one is closed, so a failing build leaves the
			// previous assay factory open and used for the session.
			assayFactory = cfg.buildSessionFactory();
			if (sessionFactory != null)
				sessionFactory.close();
			sessionFactory=assayFactory;
                        }
                     }  
                    // This branch has no credential check; with incomplete credentials the sample
                    // factory uses only what hibernate.properties supplies.
                    if(dbVal.equals("sample")){
                      
                        cfg.setProperty("data.directory", dataDir);
                        cfg.setProperty("protocol.directory", protocolDir);
                        cfg2.setProperties(props);
                        File file=new File(CH_path+"//WEB-INF//classes//molpage//com//");
			cfg2.addDirectory(file);
			file=new File(CH_path+"//WEB-INF//classes//sims//hibernate//");
                        System.out.println(CH_path+"//WEB-INF//classes//sims//hibernate//");
			cfg2.addDirectory(file);
			cfg2.createMappings(); 
			// Unlike the assay branch, the old sample factory is closed first; if the build then
			// throws, the catch leaves sessionFactory at the assay factory taken at the start.
			if (sampleFactory != null)
				sampleFactory.close();
			sampleFactory = cfg2.buildSessionFactory();
			sessionFactory=sampleFactory;
                    }  
		} catch (Exception e) {
			System.err.println("%%%% Error Creating SessionFactory %%%%"
					+ e.getMessage());
		}
                // Null only when no assay factory exists and this call built nothing, as on a
                // first call with a dbVal other than "assay" or "sample".
                if (sessionFactory == null)
			throw new HibernateException("%%%% No SessionFactory for " + dbVal + " %%%%");
                Session session=sessionFactory.openSession();
		return session;
	}
	/**
	 * Returns one Params per context-param element, from its first param-name and param-value
	 * descendants in document order. Any exception is printed and the params collected so far are
	 * returned, none if the file cannot be read or parsed; a context-param missing either child
	 * throws at getTextContent and ends the scan there.
	 */
	private static Vector parserWebXML(String fileName){
    //WEB.XML Parser
    Vector<Params> paramList  = new Vector<Params>();
    try {
         System.out.println(" <<<<<<<<<<< parserWebXML >>>>>>>>>>>>>>>>>>> "+fileName);
         AssayExport.log.info("parserWebXML "+fileName);
	 DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
	 // no external entities or DTDs are resolved
	 builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	 builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	 builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	 builderFactory.setExpandEntityReferences(false);
	 DocumentBuilder docBuilder = builderFactory.newDocumentBuilder();
    	 Document docConfig = docBuilder.parse(new File(fileName));
         docConfig.getDocumentElement().normalize();
	  
         NodeList unitList = docConfig.getElementsByTagName("context-param");
         // iterate through the list
         for(int index = 0; index < unitList.getLength(); index++){
             Node currentNode = unitList.item(index);
            if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
                   Element paramName=(Element)((Element)currentNode).getElementsByTagName("param-name").item(0);
                   Element paramValue=(Element)((Element)currentNode).getElementsByTagName("param-value").item(0);
            
                    Params element = new Params(paramName.getTextContent(), paramValue.getTextContent()); 
                    paramList.addElement(element);                        
            }
         }
	}catch(Exception e){
         System.out.println(e.getMessage());
	}
     return paramList;

  }
	/**
	 * Reads from the configuration built by the most recent getSession call. The web application
	 * never calls getSession: there the directories come from WebappConfig.
	 */
	public static String getProperty(String propName){
		// cfg stays null only until the first getSession call; before it, names other than the two
		// directories give null, and after it every name is looked up in the latest cfg.
		String result="";
		if (cfg == null)
			return propName.equals("data.directory") ? WebappConfig.getDataDirectoryPath()
				: propName.equals("protocol.directory") ? WebappConfig.getProtocolDirectoryPath() : null;
       		result=cfg.getProperty(propName); 
       		return result;
	}

	/**
	 * sampleFactory is closed only if closing assayFactory does not throw.
	 */
	public void closeAll(){
		try{
			if (assayFactory != null)
				assayFactory.close();
			if (sampleFactory != null)
				sampleFactory.close();
		}catch(Exception e){
        		// The failure goes only to stderr; the caller is not told.
        		System.err.println("%%%% Error Closing SessionFactory %%%%"+e.getMessage());
          	}
	}
}
