/*
 * Runs the web application with usesamples=yes against a samples database that a shell script
 * installs under target/sims. It seeds one collection of Top, Middle and Bottom rows plus two
 * metadata field rows, then restarts the application so startup sees them. Every seeded row goes
 * through save, which puts it at the front of rows, so the teardown deletes rows in the reverse of
 * their creation order. The tests check the metadata flags, save and export an assay that
 * references one chosen Bottom, and run the aliquot filter. The nanoTime suffix n marks this run's
 * rows so queries and the filter can single them out.
 */
package assays.com;

import static assays.TestWebapp.form;
import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.Assay;
import assays.pri.WebappConfig;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sims.hibernate.Bottom;
import sims.hibernate.BottomMetaData;
import sims.hibernate.DataType;
import sims.hibernate.Middle;
import sims.hibernate.STechnology;
import sims.hibernate.Top;
import sims.hibernate.TopMetaData;

/**
 * The web application with samples on (usesamples=yes, the SIMS stand-in of stubs/sims):
 * the aliquot metadata at start, an assay saved with a sample reference chosen from the samples
 * database, and the aliquot filter. The samples database holds one collection with persons
 * p1 (type a, born 1970) and p2 (type b), a sample of each, and the aliquots a1 (of p1, type b),
 * a2 (of p1, type a) and a3 (of p2, type a); the person and aliquot levels use the field "type".
 */
public class SamplesTest {

  /**
   * Suffix added to every visible name this class creates; filter() uses it to keep only this
   * run's aliquots and strips it off again.
   */
  private static String n = String.valueOf(System.nanoTime());
  /**
   * Settings for TestWebapp.restart, kept in a field so both restarts in startWithSamples pass the
   * same map.
   */
  private static Map<String, String> samplesOn = new HashMap<String, String>();
  /**
   * Every saved row, newest first; the teardown walks it in this order.
   */
  private static List<Object> rows = new ArrayList<Object>();
  private static STechnology collection;
  private static DataType typeA, typeB;
  private static Top p1;
  private static Bottom a1, a2, a3;

  /**
   * Saves obj in the open session and prepends it to rows. Deletion then runs in reverse save
   * order, e.g. a3 before s2 before p2 before typeB, so a row is removed before the rows it points
   * to.
   */
  private static <T> T save(Session s, T obj) {
    s.save(obj);
    rows.add(0, obj);
    return obj;
  }

  /**
   * The Top is named name plus n and placed in the shared collection, so callers must set
   * collection first.
   */
  private static Top top(Session s, String name, DataType type) {
    Top top = new Top();
    top.setVisibleName(name + n);
    top.setTechnology(collection);
    top.setType(type);
    return save(s, top);
  }

  /**
   * The sample's name is "s" plus the parent's full visible name, which already ends in n.
   */
  private static Middle middle(Session s, Top parent) {
    Middle middle = new Middle();
    middle.setVisibleName("s" + parent.getVisibleName());
    middle.setTechnology(collection);
    middle.setParent(parent);
    return save(s, middle);
  }

  /**
   * The aliquot's type is what the l3type filter matches in aliquotFilterNarrowsList.
   */
  private static Bottom bottom(Session s, String name, Middle parent, DataType type) {
    Bottom bottom = new Bottom();
    bottom.setVisibleName(name + n);
    bottom.setTechnology(collection);
    bottom.setParent(parent);
    bottom.setType(type);
    return save(s, bottom);
  }

  /**
   * Installs the samples deployment, and a non-zero exit code fails the whole class. It restarts
   * the application with samples on, writes the seed rows in one transaction, and restarts again
   * afterwards.
   */
  @BeforeClass
  public static void startWithSamples() throws Exception {
    File deploy = new File("target/sims").getAbsoluteFile();
    Process install = new ProcessBuilder("bash", "stubs/sims/install.sh", deploy.getPath())
        .inheritIO().start();
    assertEquals(0, install.waitFor());
    samplesOn.put("usesamples", "yes");
    samplesOn.put("sample.tomcat_directory", deploy.getPath());
    // This first restart comes before WebappConfig.getSamplesSessionFactory is used below.
    TestWebapp.restart(samplesOn);

    Session s = WebappConfig.getSamplesSessionFactory().openSession();
    Transaction tx = s.beginTransaction();
    collection = new STechnology();
    collection.setVisibleName("coll" + n);
    save(s, collection);
    typeA = new DataType();
    typeA.setVisibleName("a" + n);
    save(s, typeA);
    typeB = new DataType();
    typeB.setVisibleName("b" + n);
    save(s, typeB);
    p1 = top(s, "p1", typeA);
    // GregorianCalendar months count from 0, so 4 is May. The year 1970 is what the
    // ageayear/agebyear filter later matches.
    p1.setAge(new GregorianCalendar(1970, 4, 1).getTime());
    Middle s1 = middle(s, p1);
    // p2 is created inline with typeB; only its sample s2 is kept, as the parent of a3.
    Middle s2 = middle(s, top(s, "p2", typeB));
    a1 = bottom(s, "a1", s1, typeB);
    a2 = bottom(s, "a2", s1, typeA);
    a3 = bottom(s, "a3", s2, typeA);
    // The metadata names the field "type" on the Top and Bottom levels only;
    // startReadsAliquotMetadata checks that Middle has none.
    TopMetaData topField = new TopMetaData();
    topField.setFieldName("type");
    save(s, topField);
    BottomMetaData bottomField = new BottomMetaData();
    bottomField.setFieldName("type");
    save(s, bottomField);
    tx.commit();
    s.close();
    // the application reads the metadata when it starts
    TestWebapp.restart(samplesOn);
  }

  /**
   * Restarts with an empty settings map first, then opens the samples factory again to delete
   * every seeded row in one transaction.
   */
  @AfterClass
  public static void startWithoutSamples() throws Exception {
    TestWebapp.restart(new HashMap<String, String>());
    // the samples factory stays built
    Session s = WebappConfig.getSamplesSessionFactory().openSession();
    Transaction tx = s.beginTransaction();
    // rows is newest first, so each aliquot is deleted before its sample, person, type and
    // collection.
    for (Iterator iter = rows.iterator(); iter.hasNext();) {
      s.delete(iter.next());
    }
    tx.commit();
    s.close();
  }

  /** The names of this test's aliquots that the session's aliquot filter leaves, as samples.jsp asks. */
  private static List<String> filter(String... pairs) throws Exception {
    // Each call uses a fresh session, so one filter's settings never carry over to the next call.
    UserHttpSession s = TestWebapp.newSession();
    s.setAliquotFilter(request(pairs));
    s.openSampleSession();
    List<String> names = new ArrayList<String>();
    for (Iterator iter = s.getFilteredAliquots().iterator(); iter.hasNext();) {
      // Element 1 of each filtered row is the visible name. Names not ending in n belong to other
      // data and are dropped. The suffix is cut off, so "a1"+n becomes "a1", and sorting makes the
      // result independent of query order.
      String name = (String) ((Object[]) iter.next())[1];
      if (name.endsWith(n)) {
        names.add(name.substring(0, name.length() - n.length()));
      }
    }
    s.closeAllSessions();
    Collections.sort(names);
    return names;
  }

  /**
   * Relies on the second restart in startWithSamples, which loaded the Top and Bottom "type"
   * fields.
   */
  @Test
  public void startReadsAliquotMetadata() {
    assertTrue(WebappConfig.isUseSamples());
    assertTrue(AliquotMetadataManager.hasTopField("type"));
    assertFalse(AliquotMetadataManager.hasMiddleField("type"));
    assertTrue(AliquotMetadataManager.hasBottomField("type"));
  }

  /**
   * Creates a technology through the page method, reads its id back with HQL by the unique name,
   * and makes it the current technology before any sample or assay work.
   */
  @Test
  public void assayWithSampleReference() throws Exception {
    UserHttpSession s = TestWebapp.logIn("sam" + n, "pw");
    s.openHibSession();
    assertEquals(0, s.addTechnology(request("visname", "tech" + n, "idPrefix", "S" + n,
        "ftpDir", "sam" + n, "useIdGener", "0", "showViewB", "1")));
    Session ses = WebappConfig.getAssaySessionFactory().openSession();
    Object technId = ses.createQuery("select t.id from Technology t where t.visibleName = ?")
        .setString(0, "tech" + n).uniqueResult();
    ses.close();
    s.openHibSession();
    s.setCurrentTechnology(technId.toString());

    // the page offers the collection's objects and takes the chosen aliquot
    s.openSampleSession();
    // The collection holds two persons (p1, p2), two samples (s1, s2) and three aliquots. The test
    // expects a2 at index 1 of the bottoms list and uses that row as the page's choice.
    assertEquals(2, s.getAllTops(collection.getId()).size());
    assertEquals(2, s.getAllMiddles(collection.getId()).size());
    List bottoms = s.getAllBottoms(collection.getId());
    assertEquals(3, bottoms.size());
    Object[] chosen = (Object[]) bottoms.get(1);
    assertEquals(a2.getId(), chosen[0]);
    // The collection and aliquot names resolve to a2's id when the last argument is 3. With 1, the
    // same names give 0.
    assertEquals(a2.getId(), s.checkSimsId("coll" + n, "a2" + n, 3));
    assertEquals(0L, s.checkSimsId("coll" + n, "a2" + n, 1).longValue());
    // Fills the session's temporary sample fields as the sample page does before the assay form is
    // posted: collection name, aliquot name and id, and the "id/name" reference.
    s.setTempTechnologyData(null);
    s.setTempCohortName("coll" + n);
    s.setTempAliquotName((String) chosen[1]);
    s.setTempBottomId((Long) chosen[0]);
    s.setAdditionalSimsRef(chosen[0] + "/" + chosen[1], 3);

    s.openHibSession();
    s.newProtocolFileString(2, null, null);
    s.newDataFileString(2, null, null);
    // addAssay returns 0 on success. The form carries the chosen aliquot's id as aliquotId.
    assertEquals(0, s.addAssay(form(s, "assayId", "assay" + n, "identif", "1",
        "identifString", "G-" + n + "-1", "stgrId", "group" + n, "sgIdentif", "1",
        "sgIdentifString", "G-" + n, "aliquotId", chosen[0].toString()), true));

    ses = WebappConfig.getAssaySessionFactory().openSession();
    // A separate Hibernate session checks that the assay stored a2's id, name and collection name.
    Assay assay = (Assay) ses.get(Assay.class, s.getCurrentAssayId());
    assertEquals(a2.getId(), assay.getSimsBottomRef());
    assertEquals("a2" + n, assay.getSimsRefId());
    assertEquals("coll" + n, assay.getSimsCollectionName());

    // a metadata export whose list selects by the aliquot of the assay (simsRefID): its assays
    File config = new File("target/aliquot_assays.xml").getAbsoluteFile();
    // The configuration nests units from the assay to its Bottom (through simsBottomRef) and then
    // to every assay sharing that Bottom, each printed by visibleName.
    FileWriter w = new FileWriter(config);
    w.write("<export tag=\"Export\"><unit tag=\"Assays\" table=\"Assay\" filter=\"select a from Assay as a where"
        + " a.id in (assList)\"><unit tag=\"Assay\"><unit tag=\"Aliquots\" table=\"Bottom\" filter=\"select"
        + " a.simsBottomRef from Assay as a where a.id = aID\"><unit tag=\"Aliquot\"><unit tag=\"Sharing\""
        + " table=\"Assay\" filter=\"select a from Assay as a where a.simsBottomRef = simsRefID\"><unit tag=\"Sharer\">"
        + "<unit tag=\"Field\"><const name=\"name\" value=\"Assay\"/><db name=\"value\" col=\"visibleName\""
        + " format=\"\"/></unit></unit></unit></unit></unit></unit></unit></export>");
    w.close();
    List ids = new ArrayList();
    ids.add(assay.getId());
    s.openHibSession();
    // The export writes EGA_<assay id>_aliquot.txt into the export metadata directory. The new
    // assay's own name must appear there through the Sharing unit.
    assertTrue(TransferExport.makeExportDataMetadata(s, config.getPath(), "aliquot.txt", "0", "", "assay", "true", ids));
    String text = TestWebapp.read(new File(WebappConfig.getExportMetadataFileDirectory(), "EGA_" + assay.getId() + "_aliquot.txt"));
    assertTrue(text, text.contains("assay" + n));
    // The assay is deleted before its study group, inside the same session that loaded it.
    Transaction tx = ses.beginTransaction();
    ses.delete(assay);
    ses.delete(assay.getStudyGroup());
    tx.commit();
    ses.close();
  }

  /**
   * Checks three filters: aliquot type b leaves only a1; person type a leaves p1's aliquots a1 and
   * a2; a birth year of 1970 as both bounds leaves p1's aliquots again, not a3 of p2.
   */
  @Test
  public void aliquotFilterNarrowsList() throws Exception {
    // aliquots of type b; persons of type a; persons born in 1970
    assertEquals(Collections.singletonList("a1"), filter("l3type", typeB.getId().toString()));
    List<String> ofPersonA = new ArrayList<String>();
    ofPersonA.add("a1");
    ofPersonA.add("a2");
    assertEquals(ofPersonA, filter("l1type", typeA.getId().toString()));
    assertEquals(ofPersonA, filter("ageayear", "1970", "agebyear", "1970"));
  }
}
