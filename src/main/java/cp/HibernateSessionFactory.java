package cp;

import java.io.File;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Session factory of DBProcessing: reads the web application's WEB-INF/web.xml and
 * WEB-INF/classes/hibernate.properties like the export's factory, and opens the "assay"
 * database with -aims and the "sample" database with -sims.
 */
public class HibernateSessionFactory extends assays.export.HibernateSessionFactory {

	/**
	 * @param webXmlPath - the WEB-INF/web.xml file of the web application directory
	 */
	public Session getSession(String webXmlPath) throws HibernateException {
		String CH_path = new File(webXmlPath).getParentFile().getParent();
		if (DBProcessing.mode == DBProcessing.SIMS) {
			return getSession(CH_path, "sample");
		}
		return getSession(CH_path, "assay");
	}
}
