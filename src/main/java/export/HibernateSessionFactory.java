package export;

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

/**
  HibernateSessionFactory creates connections to the databases.
*/
public class HibernateSessionFactory
{
  /**
   * Static, so factories and configurations are shared by all instances.
   */
  private static SessionFactory assayFactory;
  private static SessionFactory sampleFactory;
  private static Configuration cfg;
  private static Configuration cfg2;  
  /**
    Opens a session to the database selected by dbVal.
    @param CH_path - the web application directory
    @param dbVal - the name of the database ("assay" or "sample")
    @exception HibernateException if the session cannot be opened
  */
  public Session getSession(String CH_path, String dbVal) throws HibernateException
  {
    // Starts as the factory from an earlier "assay" call; that one is opened unless this call
    // builds a new one.
    SessionFactory sessionFactory = assayFactory;
    
    String urlVal = "";
    String usernameVal = "";
    String passwordVal = "";
    String dataDir = ""; 
    String protocolDir = ""; 
    
    // Both configurations are replaced on every call, so getProperty reads from the latest call.
    cfg = new Configuration();
    cfg2 = new Configuration();    
    
    try
    {
      System.out.println("CATALINA_HOME: "  + CH_path); 
      FileInputStream fis = new FileInputStream(CH_path + "//WEB-INF//classes//hibernate.properties");
      Vector params = parserWebXML(CH_path + "//WEB-INF//web.xml");
      
      // Looks for "<dbVal>.url", ".username" and ".password"; when a name repeats, the last value
      // wins.
      for(int i = 0; i < params.size(); i++) {
        Params p = (Params)params.get(i);
        
        String currentVal = dbVal +".url";
        if( p.name.equals(currentVal) ){
          urlVal = p.value;
        }
        
        currentVal = dbVal +".username";
        if( p.name.equals(currentVal) ){
          usernameVal = p.value;
        }
        
        currentVal = dbVal +".password";
        if( p.name.equals(currentVal) ){
          passwordVal = p.value;
        }

        currentVal = "data.directory";
        if( p.name.equals(currentVal) )
          dataDir = p.value;

        currentVal = "protocol.directory";
        if( p.name.equals(currentVal) )
          protocolDir = p.value;

      }
      
      Properties props = new Properties();
      props.load(fis);
      // Overrides apply only when all three credentials are non-empty; otherwise the values from
      // hibernate.properties stay.
      if( urlVal.length() > 0 && usernameVal.length() > 0 &&  passwordVal.length() > 0) {
       props.setProperty("hibernate.connection.url", urlVal);
       props.setProperty("hibernate.connection.username", usernameVal);
       props.setProperty("hibernate.connection.password", passwordVal);
       props.setProperty("data.directory", dataDir);
       props.setProperty("protocol.directory", protocolDir);
       System.out.println("URL: " + props.getProperty("hibernate.connection.url") );
       cfg.setProperties(props);

       // The "assay" factory is rebuilt only inside this block, so missing credentials keep the
       // factory from earlier calls.
       if(dbVal.equals("assay")) {
         File file = new File(CH_path + "//WEB-INF//classes//assays//com//");
         cfg.addDirectory(file);
         file = new File(CH_path + "//WEB-INF//classes//assays//hibernate//");
         cfg.addDirectory(file);
         cfg.createMappings();
         assayFactory = cfg.buildSessionFactory();
         // the factory of the previous "assay" call is closed, not left open with its connections
         if (sessionFactory != null)
           sessionFactory.close();
         sessionFactory = assayFactory;
       }
      } // if ( urlVal.length...

      // Outside the credential check, so "sample" builds a factory even from file properties
      // alone. A new factory is built on every call and the previous one closed. getProperty
      // reads the directories from cfg then too.
      if(dbVal.equals("sample")) {
        cfg.setProperty("data.directory", dataDir);
        cfg.setProperty("protocol.directory", protocolDir);
        cfg2.setProperties(props);
        File file = new File(CH_path + "//WEB-INF//classes//molpage//com//");
        cfg2.addDirectory(file);
        file = new File(CH_path + "//WEB-INF//classes//sims//hibernate//");
        System.out.println(CH_path + "//WEB-INF//classes//sims//hibernate//");
        cfg2.addDirectory(file);
        cfg2.createMappings();
        if (sampleFactory != null)
          sampleFactory.close();
        sampleFactory = cfg2.buildSessionFactory();
        sessionFactory = sampleFactory;
      }
    } catch(Exception e){
      // Errors are only printed; the session then opens from whatever factory sessionFactory
      // holds, and with none the call throws.
      System.err.println("%%%% Error Creating SessionFactory %%%%" + e.getMessage());
    }
    if (sessionFactory == null)
      throw new HibernateException("%%%% No SessionFactory for " + dbVal + " %%%%");
    Session session = sessionFactory.openSession();
    return session;
  }
  
  /**
    Returns the context parameters of the web.xml file as Params objects.
    @param fileName - the web.xml file
  */
  private static Vector parserWebXML(String fileName){
    Vector<Params> paramList = new Vector<Params>();    
    try {
      //get the factory
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // no external entities or external DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      //Using factory get an instance of document builder
      DocumentBuilder docBuilder = factory.newDocumentBuilder();
      //parse using builder to get DOM representation of the XML file
      Document docConfig = docBuilder.parse(new File(fileName));
      // Merges adjacent text nodes so getTextContent returns each value whole.
      docConfig.getDocumentElement ().normalize ();
      NodeList unitList = docConfig.getElementsByTagName("context-param");
      
      for(int s = 0; s < unitList.getLength(); s++) 
      {
        Node currentNode = unitList.item(s);
        if(currentNode.getNodeType() == Node.ELEMENT_NODE) {
          // A context-param without param-name or param-value ends parsing; the params collected
          // before it are returned.
          Element paramName = (Element)(((Element)currentNode).getElementsByTagName("param-name").item(0));
          Element paramValue = (Element)(((Element)currentNode).getElementsByTagName("param-value").item(0));
          
          Params element = new Params(paramName.getTextContent(), paramValue.getTextContent());
          paramList.addElement( element);
        } // if (currentNode...
      } // for(int s = 0; ...
    } // try
    catch(Exception e)
    {
      // On a parse error the list is returned with what was collected, possibly empty.
      System.out.println(e.getMessage());
    }

    return paramList;
  } // Vector parserWebXML(String fileName)
  
  public static String getProperty( String propName)
  {
    String result = "";
    // Reads from the configuration of the most recent getSession call; getSession must have run
    // first.
    result = cfg.getProperty(propName);
    return result;
  }

    /**
     * Closes sessionFactory 
     */
    public void closeAll()
    {
     // Both closes share one try block, so an exception from the first leaves the second open.
     try{
       if (assayFactory != null)
         assayFactory.close();
       if (sampleFactory != null)
         sampleFactory.close();
      } catch(Exception e){
        System.err.println("%%%% Error Closing SessionFactory %%%%" + e.getMessage());
      }
    }
}
