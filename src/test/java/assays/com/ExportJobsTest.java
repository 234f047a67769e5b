/*
 * Tests the export jobs of the web application against one fixture that data() builds once: a
 * technology, a parameter group, a text parameter type, a parameter "Colour", one study group and
 * one assay. The static fields hold the logged-in session, the unique run name, the technology and
 * the group, and all tests share them. Each test first opens a Hibernate session on that session.
 * It then drives one export path (DataExport, XMLExportTechnologyData, UserBrowser, FieldRow with
 * XMLExport, or TransferExport) and checks the text produced, a file in the metadata export
 * directory, or the PendingExport rows stored in the database.
 */
package assays.com;

import static assays.TestWebapp.form;
import static assays.TestWebapp.read;
import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.AssayUser;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.PendingExport;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.pri.WebappConfig;
import assays.services.FieldRow;
import assays.services.RequestTechnology;
import assays.services.TechnologyParameter;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import javax.servlet.jsp.JspWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The export jobs of the web application, as the export pages run them, over one technology
 * with a parameter "Colour" (group and assay column F001), one study group and one assay.
 */
public class ExportJobsTest {

  private static UserHttpSession s;
  /**
   * Distinct per run because of the nanoTime suffix, so the lookups by visibleName below find only
   * this run's technology, group, type and assay.
   */
  private static String name;
  private static Technology techn;
  private static StudyGroup group;

  /** JspWriter over a StringWriter, as a page's out. */
  static final class TextJspWriter extends JspWriter {
    final StringWriter text = new StringWriter();
    /**
     * A buffer size of 0 with no autoflush; clear, flush and close do nothing, so everything
     * printed stays in text until the test reads it.
     */
    TextJspWriter() { super(0, false); }
    public void newLine() { text.write("\n"); }
    public void print(boolean b) { text.write(String.valueOf(b)); }
    public void print(char c) { text.write(c); }
    public void print(int i) { text.write(String.valueOf(i)); }
    public void print(long l) { text.write(String.valueOf(l)); }
    public void print(float f) { text.write(String.valueOf(f)); }
    public void print(double d) { text.write(String.valueOf(d)); }
    public void print(char[] s) { text.write(s, 0, s.length); }
    /**
     * String.valueOf makes a null string print as "null" instead of throwing.
     */
    public void print(String s) { text.write(String.valueOf(s)); }
    public void print(Object o) { text.write(String.valueOf(o)); }
    public void println() { newLine(); }
    public void println(boolean x) { print(x); newLine(); }
    public void println(char x) { print(x); newLine(); }
    public void println(int x) { print(x); newLine(); }
    public void println(long x) { print(x); newLine(); }
    public void println(float x) { print(x); newLine(); }
    public void println(double x) { print(x); newLine(); }
    public void println(char[] x) { print(x); newLine(); }
    public void println(String x) { print(x); newLine(); }
    public void println(Object x) { print(x); newLine(); }
    public void clear() { }
    public void clearBuffer() { }
    public void flush() { }
    public void close() { }
    public int getRemaining() { return 0; }
    /**
     * write is the one abstract Writer method; it and every print and println end in the same
     * StringWriter.
     */
    public void write(char[] b, int off, int len) { text.write(b, off, len); }
  }

  /**
   * Binds the named parameter n and expects at most one match; it returns null when nothing
   * matches.
   */
  private static Object unique(String hql, String value) {
    return s.getAssaySess().createQuery(hql).setString("n", value).uniqueResult();
  }

  @BeforeClass
  public static void data() throws Exception {
    name = "ex" + System.nanoTime();
    s = TestWebapp.logIn(name, "secret1");

    // Each add call returns a status code, and 0 is asserted as success before the new object is
    // looked up by name.
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "EX",
        "ftpDir", name)));
    // A fresh Hibernate session is opened after each add call, before the next query or add runs.
    s.openHibSession();
    techn = (Technology) unique("from Technology t where t.visibleName = :n", name);
    s.setCurrentTechnology(techn.getId().toString());
    // The ampersand in the comment is later checked to come out escaped in the technology XML.
    assertEquals(0, s.addParameterGroup(request("visname", name + "-pg",
        "shortname", "PG", "assayPosition", "1", "stgrPosition", "1", "viewPosition", "1",
        "comment", "dose & time")));
    s.openHibSession();
    assertEquals(0, s.addParameterType(request("visname", name + "-text", "type", "1"),
        techn));
    s.openHibSession();
    ParameterGroup pg = (ParameterGroup) unique("from ParameterGroup g where g.visibleName = :n",
        name + "-pg");
    ParameterType pt = (ParameterType) unique("from ParameterType t where t.visibleName = :n",
        name + "-text");
    // Colour sits at assay column F001 and study-group column F001, position 1, and is not
    // required, so the group and the assay can each store a value for it.
    assertEquals(0, s.addParameter(request("longname", "Colour", "visname", "Colour",
        "uploadname", "Colour", "group", pg.getId().toString(), "type", pt.getId().toString(),
        "ascolname", "F001", "ascolnum", "1", "sgcolname", "F001", "sgcolnum", "1",
        "required", "0", "rpshow", "0"), techn));
    s.openHibSession();
    // The current technology is set again once the parameter exists, before the study group and
    // assay forms are built.
    s.setCurrentTechnology(techn.getId().toString());

    // Both file strings are reset before each of addStudyGroup and addAssay, in that order.
    s.newProtocolFileString(0, "", null);
    s.newDataFileString(0, "", null);
    // The group stores "blue" under F001, and the assay below stores "red", so the assay export
    // can be told apart from the group values.
    assertEquals(0, s.addStudyGroup(form(s, "stgrId", name + "-G", "identif", "1",
        "identifStringUser", name + "-G1", "F001", "blue")));
    s.openHibSession();
    // addStudyGroup leaves the new group as the session's current study group, which is kept for
    // the later tests.
    group = s.getCurrentStudyGroup();
    s.newProtocolFileString(0, "", null);
    s.newDataFileString(0, "", null);
    assertEquals(0, s.addAssay(form(s, "assayId", name + "-A", "identif", "1",
        "identifString", name + "-G1-1", "F001", "red"), false));
    s.openHibSession();
  }

  @Test
  public void assayListExportsAsTabSeparatedText() throws Exception {
    s.openHibSession();
    // Limits the assay view to this run's group, so the export holds only the one assay.
    s.getViewAssayManager().setAssayGroupId(group.getId());
    DataExport export = new DataExport(s, false);
    String header = export.getHeader("assays");
    String[] titles = header.split("\t");
    int col = titles.length - 1;
    // The header is scanned from the end for the title ending "-pg.Colour", the group's visible
    // name plus the parameter; for example, if the last title is "ex1-pg.Colour", col is
    // titles.length - 1.
    while (col >= 0 && !titles[col].endsWith("-pg.Colour")) {
      col--;
    }
    assertTrue(header, col >= 0);
    StringBuffer rows = new StringBuffer();
    for (Iterator it = export.iterator(); it.hasNext();) {
      Object row = it.next();
      // The iterator may yield null entries; these are skipped so that only real rows are joined
      // with newlines.
      if (row != null) {
        rows.append(row).append("\n");
      }
    }
    // one row, the assay's value under its custom column
    String[] cells = rows.toString().split("\n")[0].split("\t", -1);
    assertEquals("red", cells[col]);
  }

  @Test
  public void ftpSettingsSaveAfterATableExport() throws Exception {
    // dataexport.jsp, then ftpsettings.jsp
    s.openHibSession();
    DataExport export = new DataExport(s, false);
    export.getHeader("groups");
    for (Iterator it = export.iterator(); it.hasNext();) {
      it.next();
    }
    s.closeAllSessions();
    RequestParserAjax form = new RequestParserAjax(s);
    form.setParameter("ftpserver", name + ".example");
    s.openHibSession();
    assertTrue(s.updateUserSettingsFTP(form));
    s.closeAllSessions();
    s.openHibSession();
    // The user is reloaded by id in a fresh session, so the check reads the stored settings
    // string.
    AssayUser user = (AssayUser) s.getObjectById(AssayUser.class, s.getCurrentUser().getId());
    assertTrue(user.getUserSettingsFileExport(), user.getUserSettingsFileExport().contains(name + ".example"));
  }

  @Test
  public void configurationExportsAsXml() throws Exception {
    s.openHibSession();
    TextJspWriter out = new TextJspWriter();
    // exportTechn writes the whole technology configuration as XML into the writer.
    new XMLExportTechnologyData(s, out, "UTF-8").exportTechn(s.getCurrentTechnology());
    String xml = out.text.toString();
    assertTrue(xml, xml.contains("<Parameter name=\"Colour\""));
    assertTrue(xml, xml.contains("<Technology name=\"" + name + "\""));
    assertTrue(xml, xml.contains(" comment=\"dose &amp; time\""));
  }

  @Test
  public void userBrowserListsGroupsAndAssays() throws Exception {
    s.openHibSession();
    // processStudyTable returns the number of study groups, which is 1 here; the first row of the
    // iterator must name both the creator and the owner.
    UserBrowser ub = new UserBrowser(s, s.getCurrentUser());
    assertEquals(1, ub.processStudyTable());
    String row = (String) ub.iterator().next();
    assertTrue(row, row.contains("creator") && row.contains("owner"));
    assertEquals(1, ub.processAssayTable());
    row = (String) ub.iterator().next();
    assertTrue(row, row.contains("creator"));
  }

  @Test
  public void technologyRequestReturnsXml() throws Exception {
    // paramtypes.jsp?scope=template: a type without technology, which the request form offers
    s.openHibSession();
    // A null technology stores the type as a template, which the technology request form offers.
    assertEquals(0, s.addParameterType(request("visname", name + "-general", "type", "1"), null));
    s.openHibSession();
    RequestTechnology rt = s.getRequestTechnology();
    // Short and upload names are left empty, yet the XML below is expected to carry
    // upload="Weight", the long name.
    TechnologyParameter tp = new TechnologyParameter();
    tp.param_name_long = "Weight";
    tp.param_name_short = "";
    tp.param_name_upload = "";
    tp.param_group = ((ParameterGroup) unique("from ParameterGroup g where g.visibleName = :n",
        name + "-pg")).getId();
    tp.param_type = ((ParameterType) unique("from ParameterType t where t.visibleName = :n",
        name + "-general")).getId();
    // The parameter goes into list 1 of the request, and getcount(1) and get(i, 1) read that same
    // list back as the assay parameters.
    rt.add(tp, 1);
    // The rendered form row must show the template type as the selected option.
    String row = FieldRow.createRow(0, 1, 1, tp, s);
    assertTrue(row, row.contains("<option selected value=\"" + tp.param_type + "\">" + name + "-general"));
    TextJspWriter out = new TextJspWriter();
    List none = new ArrayList();
    List assayParams = new ArrayList();
    for (int i = 0; i < rt.getcount(1); i++) {
      assayParams.add(rt.get(i, 1));
    }
    // Empty lists are passed for the first two parameter lists, so only the assay parameter is
    // exported.
    new XMLExport(s, out, "UTF-8").create_xml_for_technology(none, none, assayParams);
    String xml = out.text.toString();
    assertTrue(xml, xml.contains("<Parameter name=\"Weight\" upload=\"Weight\""));
    assertTrue(xml, xml.contains("type=\"" + name + "-general\""));
    assertTrue(xml, xml.contains("<AssayConf column=\"F001\"/>"));
  }

  /** The pending rows of the group, of the file export (settings stored) or of the metadata export. */
  private static List pendingRows(Long groupId, boolean fileExport) {
    // Rows are told apart by fileExportXML: file exports store their FTP settings there, while
    // metadata exports leave it null.
    return s.getAssaySess().createQuery("from PendingExport p where p.studyGroup.id = :g and "
        + "p.fileExportXML is " + (fileExport ? "not null" : "null"))
        .setLong("g", groupId.longValue()).list();
  }

  @Test
  public void metadataExportOfGroupWritesFileAndQueuesRows() throws Exception {
    s.openHibSession();
    // The configuration path is resolved against the working directory, that is, the project root.
    String config = new File("src/main/java/assays/export/study_groups.xml").getAbsolutePath();
    List ids = new ArrayList();
    ids.add(group.getId());
    // The written file is named EGA_<group id>_study_groups.txt in the metadata export directory.
    assertTrue(TransferExport.makeExportDataMetadata(s, config, "study_groups.txt", "1",
        "me@localhost", "group", "true", ids));
    File file = new File(WebappConfig.getExportMetadataFileDirectory(),
        "EGA_" + group.getId() + "_study_groups.txt");
    String text = read(file);
    // The header and each data line end with a tab before the newline.
    assertTrue(text, text.startsWith("Study group\tIdentifier\tTechnology\tCreated by\tComment\t\n"));
    assertTrue(text, text.contains(name + "-G\t" + name + "-G1\t" + name + "\t" + name + "\t"));

    s.openHibSession();
    List rows = pendingRows(group.getId(), false);
    // Two rows are expected: the group row, with no assay, and the assay row. Both have status
    // 1000. Only the group row is top level (2) and names the file, wrapped in carriage returns.
    assertEquals(2, rows.size());
    for (Iterator it = rows.iterator(); it.hasNext();) {
      PendingExport row = (PendingExport) it.next();
      assertEquals(1000L, row.getProcessingStatus().longValue());
      if (row.getAssay() == null) {
        assertEquals("\r" + file.getName() + "\r", row.getMetadataFiles());
        assertEquals(2L, row.getIsTopLevel().longValue());
      } else {
        assertEquals(0L, row.getIsTopLevel().longValue());
      }
    }
  }

  @Test
  public void fileExportQueuesGroupWithFormFtpSettings() throws Exception {
    s.openHibSession();
    RequestParserAjax form = new RequestParserAjax(s);
    // The FTP settings come from this form, and the queued row must record the server in its
    // fileExportXML.
    form.setParameter("ftpusername", "aims");
    form.setParameter("ftppassword", "aims");
    form.setParameter("ftpserver", "localhost");
    form.setParameter("ftpdirectory", "out");
    List ids = new ArrayList();
    ids.add(group.getId());
    assertTrue(TransferExport.makeFileExport(s, "me@localhost", "group", ids, form));
    s.openHibSession();
    // the assay has no files, so only the group row is queued
    List rows = pendingRows(group.getId(), true);
    assertEquals(1, rows.size());
    PendingExport row = (PendingExport) rows.get(0);
    assertTrue(row.getFileExportXML(), row.getFileExportXML().contains("localhost"));
    assertEquals(name + "-G", row.getGroupName());
    assertEquals(2L, row.getIsTopLevel().longValue());
  }

  /** A metadata export that fails (here its configuration is gone) is reported and writes no file. */
  @Test
  public void failedMetadataExportIsReported() throws Exception {
    s.openHibSession();
    List ids = new ArrayList();
    ids.add(group.getId());
    // The configuration file does not exist, so the export returns false and no EGA_ file with the
    // name none.txt may appear.
    assertFalse(TransferExport.makeExportDataMetadata(s, new File("target/none.xml").getAbsolutePath(),
        "none.txt", "0", "me@localhost", "group", "true", ids));
    assertFalse(new File(WebappConfig.getExportMetadataFileDirectory(), "EGA_" + group.getId() + "_none.txt").exists());
  }

  /** An assay-level export configuration: one table per assay with its name. */
  private static String assayConfig() throws Exception {
    // The file is rewritten on every call, so each caller reads the same configuration.
    File file = new File("target/assays_export.xml").getAbsoluteFile();
    FileWriter w = new FileWriter(file);
    // The outer unit selects the assays whose ids replace assList. Each assay gives one Field: the
    // constant name "Assay" forms the header, and visibleName forms the value line.
    w.write("<export tag=\"Export\"><unit tag=\"Assays\" table=\"Assay\" filter=\"select a from Assay"
        + " as a where a.id in (assList)\"><unit tag=\"Assay\"><unit tag=\"Field\"><const name=\"name\""
        + " value=\"Assay\"/><db name=\"value\" col=\"visibleName\" format=\"\"/></unit></unit></unit></export>");
    w.close();
    return file.getPath();
  }

  /** A configuration that ends with a list and its item unit: each assay with its study group. */
  @Test
  public void metadataExportEndingInAListWritesIt() throws Exception {
    s.openHibSession();
    Long assayId = (Long) unique("select a.id from Assay a where a.visibleName = :n", name + "-A");
    File config = new File("target/assay_groups.xml").getAbsoluteFile();
    FileWriter w = new FileWriter(config);
    // The nested Groups unit runs once per assay, with aID standing for that assay's id, and adds
    // the study group's visible name as a second column.
    w.write("<export tag=\"Export\"><unit tag=\"Assays\" table=\"Assay\" filter=\"select a from Assay as a"
        + " where a.id in (assList)\"><unit tag=\"Assay\"><unit tag=\"Field\"><const name=\"name\" value=\"Assay\"/>"
        + "<db name=\"value\" col=\"visibleName\" format=\"\"/></unit><unit tag=\"Groups\" table=\"StudyGroup\""
        + " filter=\"select a.studyGroup from Assay as a where a.id = aID\"><unit tag=\"Group\"><const name=\"name\""
        + " value=\"Study group\"/><db name=\"value\" col=\"visibleName\" format=\"\"/></unit></unit></unit></unit></export>");
    w.close();
    // Worked example: with name "ex5", the file is "Assay\tStudy group\t\nex5-A\tex5-G\t\n".
    assertEquals("Assay\tStudy group\t\n" + name + "-A\t" + name + "-G\t\n",
        exportText(s, config.getPath(), "assay", assayId));
  }

  /** Exports one object without data transfer and returns its file. */
  private static String exportText(UserHttpSession u, String config, String level, Long id) throws Exception {
    List ids = new ArrayList();
    ids.add(id);
    // The thread id in the file name keeps concurrent exports from writing the same file, for
    // example "group1.txt" and "assay12.txt".
    String confName = level + Thread.currentThread().getId() + ".txt";
    // The result is ignored; if no file is written, read fails and the exception reaches the
    // caller.
    TransferExport.makeExportDataMetadata(u, config, confName, "0", "", level, "true", ids);
    return read(new File(WebappConfig.getExportMetadataFileDirectory(), "EGA_" + id + "_" + confName));
  }

  /** Exports one object 50 times; each file other than the expected text is recorded. */
  private static void exports(UserHttpSession u, String config, String level, Long id, String expected,
      List errors) {
    try {
      // Fifty runs per thread. An exception ends the loop and is recorded once; each mismatch is
      // recorded quoted, so empty output is visible.
      for (int i = 0; i < 50; i++) {
        String text = exportText(u, config, level, id);
        if (!text.equals(expected)) {
          errors.add("'" + text + "'");
        }
      }
    } catch (Exception e) {
      errors.add(e.toString());
    }
  }

  /** Two users export at the same time, one a group and one an assay: each file holds its own table. */
  @Test
  public void concurrentMetadataExportsKeepApart() throws Exception {
    s.openHibSession();
    final Long assayId = (Long) unique("select a.id from Assay a where a.visibleName = :n", name + "-A");
    final String assayConfig = assayConfig();
    String groupConfig = new File("src/main/java/assays/export/study_groups.xml").getAbsolutePath();
    // A second session for the same user runs the assay exports on its own thread, with its own
    // current technology.
    final UserHttpSession other = TestWebapp.logIn(name, "secret1");
    other.setCurrentTechnology(techn.getId().toString());
    // The group text is produced first, with no other thread running, and serves as the expected
    // text for every later group export.
    String groupText = exportText(s, groupConfig, "group", group.getId());
    assertTrue(groupText, groupText.contains(name + "-G\t" + name + "-G1\t"));
    // Both threads add to this list, so it is synchronized.
    final List errors = Collections.synchronizedList(new ArrayList());
    Thread assays = new Thread() {
      public void run() {
        exports(other, assayConfig, "assay", assayId, "Assay\t\n" + name + "-A\t\n", errors);
      }
    };
    assays.start();
    exports(s, groupConfig, "group", group.getId(), groupText, errors);
    assays.join();
    other.closeAllSessions();
    // An empty list prints as "[]", so any mismatch or exception fails the test and shows what
    // went wrong.
    assertEquals("[]", errors.toString());
  }

  /** An assay-level metadata export stores its file name in the row as the other levels do. */
  @Test
  public void assayMetadataRowNamesItsFile() throws Exception {
    s.openHibSession();
    Long assayId = (Long) s.getAssaySess().createQuery("select a.id from Assay a where a.visibleName = :n")
        .setString("n", name + "-A").uniqueResult();
    List ids = new ArrayList();
    ids.add(assayId);
    assertTrue(TransferExport.makeExportDataMetadata(s, assayConfig(), "a.txt", "1", "me@localhost",
        "assay", "true", ids));
    s.openHibSession();
    // For an assay-level export the assay's own row is top level with value 1, where a group-level
    // export marks its group row with 2.
    PendingExport row = (PendingExport) s.getAssaySess()
        .createQuery("from PendingExport p where p.assay.id = :a and p.isTopLevel = 1")
        .setLong("a", assayId.longValue()).uniqueResult();
    // The file name is stored wrapped in carriage returns, the same form the group row uses.
    assertEquals("\rEGA_" + assayId + "_a.txt\r", row.getMetadataFiles());
  }
}
