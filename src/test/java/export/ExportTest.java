package export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;

/**
 * The code paths of the older copy (006 export) that only its own package reaches, and the session
 * factories (with the directories after a samples session also of 002's); the conversions of 006
 * are tested in assays.export.ConvertorTest beside 002's.
 */
public class ExportTest {

  @Test
  public void exponentKeptAndConstantReturned() {
    assertEquals("1.23E10", unitConvertDefinitions.formatDoubleString("1.2345E10", 2));
    assertEquals("a&amp;b", new Attribute("n", "a&b", Logger.getLogger("simple")).getVal());
  }

  @Test
  public void failedExportReachesTheCaller() {
    // a configuration that is gone
    new AssayExport(null, "target/none", new File("target/none.xml").getAbsolutePath(), "0");
    try {
      AssayExport.getOutputStream(true);
      fail();
    } catch (Exception e) {
    }
  }

  @Test
  public void sessionFactories() throws Exception {
    HibernateSessionFactory sf = new HibernateSessionFactory();
    // a samples database given by hibernate.properties alone, and the directories by web.xml
    File sims = new File("target/sims-export").getAbsoluteFile();
    assertEquals(0, new ProcessBuilder("bash", "stubs/sims/install.sh", sims.getPath()).inheritIO().start().waitFor());
    FileWriter w = new FileWriter(new File(sims, "WEB-INF/web.xml"));
    w.write("<web-app><context-param><param-name>data.directory</param-name>"
        + "<param-value>/tmp/aims/data</param-value></context-param></web-app>");
    w.close();
    Session sample = sf.getSession(sims.getPath(), "sample");
    SessionFactory firstSamples = sample.getSessionFactory();
    sample.close();
    sample = sf.getSession(sims.getPath(), "sample");
    sample.close();
    assertTrue(firstSamples.isClosed());
    assertEquals("/tmp/aims/data", HibernateSessionFactory.getProperty("data.directory"));
    new assays.export.HibernateSessionFactory().getSession(sims.getPath(), "sample").close();
    assertEquals("/tmp/aims/data", assays.export.HibernateSessionFactory.getProperty("data.directory"));
    // with no assay factory built, closeAll still closes the samples one
    sf.closeAll();
    assertTrue(sample.getSessionFactory().isClosed());

    // no assay factory yet, and none from a directory without the web application's files
    try {
      sf.getSession(new File("target/none").getAbsolutePath(), "assay");
      fail();
    } catch (HibernateException e) {
    }
    String aims = cp.DBProcessingAimsTest.webapp().getPath();
    Session first = sf.getSession(aims, "assay");
    SessionFactory firstFactory = first.getSessionFactory();
    first.close();
    sf.getSession(aims, "assay").close();
    assertTrue(firstFactory.isClosed());
  }
}
