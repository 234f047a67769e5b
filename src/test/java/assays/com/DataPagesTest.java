/*
 * Exercises the data and batch pages through UserHttpSession: newTechnology builds a technology
 * with assay, study group and view fields, addGroup and addAssay post those pages' forms through
 * TestWebapp.form, and the tests then change, list, filter, delete, export and batch-import the
 * records. A form key starting with "file:" carries a file's content inline, and the stored file
 * is then read on disk in the technology's data directory as prefix_id_1.dat. Before each form,
 * newProtocolFileString and newDataFileString are called with the record's level, which is 0 for
 * views, 1 for study groups and 2 for assays in these tests. The Hibernate session is opened
 * before nearly every call, and handler results are int codes: 0 where the form is stored, 2 where
 * a value is refused.
 */
package assays.com;

import static assays.TestWebapp.form;
import static assays.TestWebapp.read;
import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.Assay;
import assays.hibernate.StudyGroup;
import assays.hibernate.Technology;
import assays.pri.WebappConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import cp.DBProcessing;
import cp.DBProcessingAimsTest;

import org.junit.Test;

/**
 * The data pages (views.jsp, studygroups.jsp, assays.jsp, filter.jsp) and the batch pages
 * (batchimport.jsp, batchedit.jsp) as they call UserHttpSession: forms read by RequestParser;
 * the FileExport download of a stored file.
 */
public class DataPagesTest {

  /**
   * A new write administrator with a new technology chosen: assay fields Dose (float, f001),
   * Sampled (date, f002), Tissue (string, f003); study group field Species (f001); view field
   * Project (f001); common fields identifier, name and data file.
   */
  public static UserHttpSession newTechnology(String name) throws Exception {
    // The name serves as user name, technology name and FTP directory; useIdGener 1 is set on the
    // technology.
    UserHttpSession s = TestWebapp.logIn(name, "secret1");
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "T", "ftpDir", name, "useIdGener", "1")));
    s.openHibSession();
    // The technology is fetched by HQL on its visible name, since addTechnology returns only a
    // code.
    Technology techn = (Technology) s.getAssaySess()
        .createQuery("from Technology t where t.visibleName = :n").setString("n", name)
        .uniqueResult();
    // Each of the three common parameters gets its assay column under the same name, with all
    // three use flags set to 1.
    String[] common = {"identifString", "visibleName", "dataFiles"};
    for (int i = 0; i < common.length; i++) {
      s.openHibSession();
      s.addCommonParameter(request("longname", common[i], "visname", "", "ascolname", common[i],
          "botuse", "1", "miduse", "1", "topuse", "1"), techn);
    }
    s.openHibSession();
    s.addParameterGroup(request("visname", "Main", "shortname", "M"));
    s.openHibSession();
    // The largest group id is taken as the group just added, so this relies on no other group
    // being added in between.
    String groupId = s.getAssaySess().createQuery("select max(g.id) from ParameterGroup g").uniqueResult().toString();
    String[][] fields = {
      // name, base type, attribute1, assay column, group column, view column
      {"Dose", "3", "0", "c001", "", ""},
      {"Sampled", "6", "2", "c002", "", ""},
      {"Tissue", "1", "0", "c003", "", ""},
      {"Species", "1", "0", "", "c001", ""},
      {"Project", "1", "0", "", "", "c001"}};
    // One type and one parameter per row, the type's id again taken as the largest; for Sampled, i
    // is 1, so the type gets base type 6 and display1 2, and the parameter gets assay column c002,
    // assay column number 2 and row number 1.
    for (int i = 0; i < fields.length; i++) {
      s.openHibSession();
      s.addParameterType(request("visname", fields[i][0] + "Type", "type", fields[i][1],
          "display1", fields[i][2]), techn);
      s.openHibSession();
      String typeId = s.getAssaySess().createQuery("select max(t.id) from ParameterType t").uniqueResult().toString();
      s.openHibSession();
      // An empty column name gives an empty column number, so each field gets a number only on the
      // level it belongs to: Dose 1, Sampled 2 and Tissue 3 on assays, and 1 for Species and
      // Project.
      s.addParameter(request("longname", fields[i][0], "visname", fields[i][0], "uploadname", fields[i][0],
          "group", groupId, "type", typeId, "ascolname", fields[i][3], "sgcolname", fields[i][4],
          "v1colname", fields[i][5], "ascolnum", fields[i][3].equals("") ? "" : String.valueOf(i + 1),
          "sgcolnum", fields[i][4].equals("") ? "" : "1", "v1colnum", fields[i][5].equals("") ? "" : "1",
          "asrownum", String.valueOf(i)), techn);
    }
    s.openHibSession();
    // The technology is chosen only after all its parameters exist, so the session works with the
    // full set.
    s.setCurrentTechnology(techn.getId().toString());
    return s;
  }

  /** Adds a study group as studygroups.jsp does, returns it. */
  public static StudyGroup addGroup(UserHttpSession s, String species) throws Exception {
    s.openHibSession();
    // Level 1 seeds the study group's protocol and data file strings empty, with no record id yet.
    s.newProtocolFileString(1, "", null);
    s.newDataFileString(1, "", null);
    // The next free number gives both the hidden identif and the identifier string made from it.
    int max = s.getStudyGroupMax();
    assertEquals(0, s.addStudyGroup(form(s, "identif", "" + max,
        "identifString", s.makeStudyGroupIdentif(max), "stgrId", "G" + max, "F001", species)));
    // A stored study group becomes the session's current group, which is what is returned.
    return s.getCurrentStudyGroup();
  }

  /** Adds an assay to the group as assays.jsp does: custom values and a data file. */
  public static int addAssay(UserHttpSession s, StudyGroup group, String dose, String year,
      String tissue, String data) throws Exception {
    s.openHibSession();
    s.setCurrentStudyGroup(group.getId().toString());
    // Choosing the group first is needed, since getAssayMax and the identifier are per group.
    s.newProtocolFileString(2, "", null);
    s.newDataFileString(2, "", null);
    int max = s.getAssayMax(group.getId());
    // F002 takes the year, and F0021 and F0022 month 3 and day 7, so the stored date reads
    // 2020,03,07,,, for year 2020; the data file is posted under the key assayd with user name
    // assayd.txt, as file number 1.
    return s.addAssay(form(s, "identif", "" + max,
        "identifString", Assay.makeIdentifString(group.getIdentifString(), max),
        "assayId", "A" + max, "F001", dose, "F002", year, "F0021", "3", "F0022", "7", "F003", tissue,
        "file:assayd", data, "vassayd", "assayd.txt", "fassayd", "u", "ttassayd", "0", "lassayd", "0"), false);
  }

  @Test
  public void addChangeDeleteWithCustomValuesAndFiles() throws Exception {
    UserHttpSession s = newTechnology("dp" + System.nanoTime());
    // a view with a custom value and a data file
    s.newProtocolFileString(0, "", null);
    s.newDataFileString(0, "", null);
    int max = s.getStudyViewMax();
    assertEquals(0, s.addStudyView(form(s, "identif", "" + max, "identifString",
        s.makeStudyViewIdentif(max), "stgrId", "V", "F001", "P1",
        "file:viewd", "view data", "vviewd", "viewd.txt", "fviewd", "u")));
    Long viewId = s.getCurrentStudyViewId();
    // The view's data file is stored under the view's id as file 1.
    File viewFile = new File(s.getDataTechnDirectory(), "viewd_" + viewId + "_1.dat");
    assertEquals("view data", read(viewFile));

    StudyGroup group = addGroup(s, "mouse");
    assertEquals(0, addAssay(s, group, "1.5", "2020", "liver", "a1\r\ndata"));
    Assay assay = s.getCurrentAssay();
    assertEquals("1.5", assay.getF001());
    assertEquals("2020,03,07,,,", assay.getF002());
    File assayFile = new File(s.getDataTechnDirectory(), "assayd_" + assay.getId() + "_1.dat");
    assertEquals("a1\r\ndata", read(assayFile));

    // an invalid number and date are shown with the code's messages
    assertEquals(2, addAssay(s, group, "x1", "1800", "lung", "z"));
    // Each field's HTML, built with the refused value, carries that field's message in its title.
    String html = s.getParameterHTML("F001", param(s, "Dose"), "x1", false, 0);
    assertTrue(html, html.contains("title=\"Invalid or missing number\""));
    html = s.getParameterHTML("F002", param(s, "Sampled"), "1800,03,07,,,", false, 0);
    assertTrue(html, html.contains("title=\"Invalid or missing date\""));
    // resetTransactionObjects runs before the next form, after the refused one.
    s.resetTransactionObjects();

    // change: the file is kept (its hidden fields are sent back) and the value changes
    s.openHibSession();
    s.setCurrentAssay(assay.getId().toString());
    // The file strings are seeded with the assay's stored files and id, which the change form
    // refers to.
    s.newProtocolFileString(2, assay.getProtocolFiles(), assay.getId());
    s.newDataFileString(2, assay.getDataFiles(), assay.getId());
    // lassayd 1 and the assayd1, hassayd1 and tassayd1 fields describe the stored file 1, so the
    // update keeps it on disk while Dose changes to 2.5.
    assertEquals(0, s.updateAssay(form(s, "sysId", assay.getId().toString(), "assayId", "A1",
        "F001", "2.5", "F002", "2021", "F0021", "1", "F0022", "2", "F003", "liver",
        "lassayd", "1", "assayd1", "assayd.txt", "hassayd1", "1", "tassayd1", "0")));
    s.openHibSession();
    assay = (Assay) s.getObjectById(Assay.class, assay.getId());
    assertEquals("2.5", assay.getF001());
    assertTrue(assayFile.exists());

    // the view gets the group as member
    s.openHibSession();
    // The group is checked in the view's batch, and processing the membership makes it the view's
    // only group, counted as 1 below.
    s.setStudyBatchForViewDefine(viewId);
    s.getViewBatchManager().changeCheck(group.getId());
    assertEquals(0, s.ProcessStudyViewMembership(viewId));
    s.openHibSession();
    assertEquals(1, s.getAllGroupsCount(s.getCurrentTechnologyId(), viewId));

    // deleting the group deletes its assay and the assay's file
    s.openHibSession();
    s.setCurrentStudyGroup(group.getId().toString());
    s.newProtocolFileString(1, group.getProtocolFiles(), group.getId());
    s.newDataFileString(1, group.getDataFiles(), group.getId());
    // The group's file strings are seeded first; the delete removes the group, its one assay and
    // the assay's data file.
    assertEquals(0, s.deleteStudyGroup(group.getId().toString()));
    s.openHibSession();
    assertEquals(0, s.getAllAssaysCount(s.getCurrentTechnologyId(), null, null));
    assertFalse(assayFile.exists());
  }

  @Test
  public void anotherUserGetsWhatTheTechnologyAccessAndTheOwnersRightsAllow() throws Exception {
    long n = System.nanoTime();
    UserHttpSession s = newTechnology("dr" + n);
    String techn = s.getCurrentTechnologyId().toString();
    StudyGroup group = addGroup(s, "mouse");
    assertEquals(0, addAssay(s, group, "1", "2020", "liver", "r1"));
    assertEquals(0, AdminJobsTest.addUser(s, "ur" + n, "U", AdminJobsTest.newGroup(s, "gr" + n)));
    String user = AdminJobsTest.userId(s, "ur" + n);
    // techaccess.jsp: vocabularies only; rights.jsp: the owner lets the user read
    s.openHibSession();
    // Only vocabAccess is set, at 1000; the owner's rights row then gives the user 1000 on the
    // owner's data.
    assertTrue(s.addTechnologyAccess(request("user", user, "technology", techn, "createSG", "0",
        "createView", "0", "vocabAccess", "1000", "configAccess", "0", "dataExport", "0",
        "fileExport", "0", "dataTransfer", "0", "comment", "")));
    s.openHibSession();
    assertTrue(s.addUserRights(request("grantby", s.getCurrentUserId().toString(), "grantto", user,
        "rights", "1000", "comment", "")));

    // no add on views.jsp and studygroups.jsp, the assay read-only on assays.jsp (3000 to change),
    // vocabularies.jsp opens, no transfer on metadataexport.jsp, no fileexport.jsp
    UserHttpSession u = TestWebapp.newSession();
    u.openHibSession();
    // Each login reads the rights as they stand then; the later changes are checked through a
    // second, fresh login.
    assertTrue(u.logIn("ur" + n, "pw1") > 0);
    assertFalse(u.isCreateSession());
    // getGrantedRights returns the owner's grant for this group, 1000 here and 3000 after the
    // update.
    assertEquals(1000, u.getGrantedRights(group));
    assertTrue(u.isVocabSession());
    assertFalse(u.isConfigSession());
    assertFalse(u.hasDataTransferRights());
    assertFalse(u.hasDataFileExportRights());

    // the owner grants full access, the administrator create, transfer and file export rights
    String rights = AdminJobsTest.id(s, "select r.id from AssayUserRights r where r.grantedTo.id = :v", Long.valueOf(user));
    s.openHibSession();
    assertTrue(s.updateUserRights(request("sysId", rights, "grantby", s.getCurrentUserId().toString(),
        "grantto", user, "rights", "3000", "comment", "")));
    String access = AdminJobsTest.id(s, "select a.id from TechnologyAccess a where a.user.id = :v", Long.valueOf(user));
    s.openHibSession();
    // createSG and createView set to 1, and fileExport and dataTransfer set to 1000, turn on the
    // create, file export and transfer checks below.
    assertTrue(s.updateTechnologyAccess(request("sysId", access, "user", user, "technology", techn, "createSG", "1",
        "createView", "1", "vocabAccess", "1000", "configAccess", "0", "dataExport", "0", "fileExport", "1000",
        "dataTransfer", "1000", "comment", "")));
    u = TestWebapp.newSession();
    u.openHibSession();
    assertTrue(u.logIn("ur" + n, "pw1") > 0);
    assertTrue(u.isCreateSession());
    assertEquals(3000, u.getGrantedRights(group));
    assertTrue(u.hasDataTransferRights());
    assertTrue(u.hasDataFileExportRights());
    u.closeAllSessions();
  }

  @Test
  public void assaySavesWithAnEmptyOptionalNumber() throws Exception {
    UserHttpSession s = newTechnology("dn" + System.nanoTime());
    // and an optional text (base type 5) that the form does not send
    s.addParameterType(request("visname", "NotesType", "type", "5"), s.getCurrentTechnology());
    s.openHibSession();
    String typeId = s.getAssaySess().createQuery("select max(t.id) from ParameterType t").uniqueResult().toString();
    s.addParameter(request("longname", "Notes", "visname", "Notes", "uploadname", "Notes",
        "group", param(s, "Dose").getParameterGroup().getId().toString(), "type", typeId,
        "ascolname", "c004", "ascolnum", "6"), s.getCurrentTechnology());
    s.openHibSession();
    // The technology is chosen again after the parameter is added, as newTechnology also does only
    // after adding its parameters.
    s.setCurrentTechnology(s.getCurrentTechnology().getId().toString());
    // An empty Dose is stored as an empty string, and the unsent Notes field does not stop the
    // save either.
    assertEquals(0, addAssay(s, addGroup(s, "mouse"), "", "2020", "liver", "d1"));
    assertEquals("", s.getCurrentAssay().getF001());
  }

  @Test
  public void newGroupOfAnAssayBelongsToItsCreator() throws Exception {
    UserHttpSession s = newTechnology("do" + System.nanoTime());
    s.openHibSession();
    s.newProtocolFileString(2, "", null);
    s.newDataFileString(2, "", null);
    int max = s.getStudyGroupMax();
    String gid = s.makeStudyGroupIdentif(max);
    // The sg_ prefixed fields describe a new study group, and true makes addAssay store that group
    // together with the assay.
    assertEquals(0, s.addAssay(form(s, "sgIdentif", "" + max, "sgIdentifString", gid, "stgrId", "G",
        "sg_F001", "rat", "identif", "1", "identifString", Assay.makeIdentifString(gid, 1), "assayId", "A1",
        "F001", "1", "F002", "2020", "F0021", "3", "F0022", "7", "F003", "liver"), true));
    s.openHibSession();
    StudyGroup group = (StudyGroup) s.getObjectById(StudyGroup.class, s.getCurrentStudyGroup().getId());
    // The stored group belongs to the logged-in user and to that user's default user group.
    assertEquals(s.getCurrentUser().getId(), group.getOwner().getId());
    assertEquals(s.getCurrentUser().getDefaultUserGroup().getId(), group.getOwnerGroup().getId());
  }

  @Test
  public void fileExportSendsAStoredDataFile() throws Exception {
    final UserHttpSession s = newTechnology("dx" + System.nanoTime());
    assertEquals(0, addAssay(s, addGroup(s, "mouse"), "1", "2020", "liver", "x1\r\ndata"));
    // The file parameter names the stored file as prefix_id_1.dat, and user gives the name sent to
    // the browser.
    final HttpServletRequest[] params = {request("file", "assayd_" + s.getCurrentAssayId() + "_1.dat",
        "user", "assayd.txt")};
    // The one-element arrays let the anonymous handlers see the session and request swapped in
    // later in the test.
    final UserHttpSession[] user = {s};
    HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {HttpServletRequest.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
            // Every call except getSession goes to the form request, so FileExport reads its
            // parameters from it and its session from the test's UserHttpSession.
            return m.getName().equals("getSession") ? user[0].getHttpSess() : m.invoke(params[0], args);
          }
        });
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final StringBuffer headers = new StringBuffer();
    // Only getOutputStream and addHeader do anything; every other call on the response returns
    // null.
    HttpServletResponse resp = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[] {HttpServletResponse.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getName().equals("getOutputStream")) {
              // Each byte FileExport writes goes into out, which is then checked as UTF-8 text.
              return new ServletOutputStream() {
                public void write(int b) {
                  out.write(b);
                }
              };
            }
            if (m.getName().equals("addHeader")) {
              headers.append(args[0]).append(": ").append(args[1]);
            }
            return null;
          }
        });
    new FileExport().doGet(req, resp);
    assertEquals("x1\r\ndata", out.toString("UTF-8"));
    // The header buffer holds exactly one header: FileExport calls addHeader once, with the user
    // name as the download's file name.
    assertEquals("Content-Disposition: attachment; filename=assayd.txt", headers.toString());

    // a visitor who never logged in gets nothing
    user[0] = TestWebapp.newSession();
    params[0] = request("file", "/etc/protocols", "user", "p.txt");
    out.reset();
    new FileExport().doGet(req, resp);
    assertEquals(0, out.size());
  }

  /**
   * Opens the Hibernate session and finds the parameter by name in the current technology.
   */
  static assays.hibernate.Parameter param(UserHttpSession s, String name) throws Exception {
    s.openHibSession();
    return (assays.hibernate.Parameter) s.getObjectByNameForCurrentTechnology(
        assays.hibernate.Parameter.class, name);
  }

  @Test
  public void listPagesSortsAndFilters() throws Exception {
    UserHttpSession s = newTechnology("dl" + System.nanoTime());
    s.newProtocolFileString(0, "", null);
    s.newDataFileString(0, "", null);
    int max = s.getStudyViewMax();
    assertEquals(0, s.addStudyView(form(s, "identif", "" + max, "identifString",
        s.makeStudyViewIdentif(max), "stgrId", "V")));
    StudyGroup g1 = addGroup(s, "mouse");
    StudyGroup g2 = addGroup(s, "rat");
    assertEquals(0, addAssay(s, g1, "1", "2020", "liver", "d1"));
    assertEquals(0, addAssay(s, g1, "2", "2020", "lung", "d2"));
    assertEquals(0, addAssay(s, g2, "3", "2020", "liver", "d3"));
    // With a view limit of 2, each list returns at most two records per page, from the offset
    // given.
    s.getCurrentUser().setViewLimit(2);
    s.openHibSession();
    Long techn = s.getCurrentTechnologyId();
    assertEquals(3, s.getViewAssayManager().getAssayTotal());
    s.setAssaySortCol("f001");
    // A second call on the same column turns the order to descending, so the first row of the
    // first page has the largest Dose, 3.
    s.setAssaySortCol("f001"); // again: descending
    List page1 = s.getAllAssays(techn, null, null, 0);
    assertEquals(2, page1.size());
    assertEquals("3", ((Assay) page1.get(0)).getF001());
    // Offset 2 leaves one of the three assays.
    assertEquals(1, s.getAllAssays(techn, null, null, 2).size());
    assertEquals(2, s.getAllGroups(techn, null, 0).size());

    // Keys and values pair by position: the empty first pair does nothing, and f003 with liv keeps
    // the two liver assays and drops the lung one, so the total goes from 3 to 2.
    s.setFilter(request("key", "", "value", "", "key", "f003", "value", "liv", "f003", "1"));
    assertEquals(2, s.getViewAssayManager().getAssayTotal());
    assertTrue(s.getFilterText().length() > 0);
    // Cancelling brings the total back to all three assays.
    s.cancelFilter();
    assertEquals(3, s.getViewAssayManager().getAssayTotal());

    // by owner only: a user who owns none of them
    s.setFilter(request("ow_user", "0"));
    s.openHibSession();
    assertEquals(0, s.getAllViewsCount(techn));
    assertEquals(0, s.getAllGroupsCount(techn, null));
  }

  /**
   * Arguments alternate name and content; an odd count leaves the last name without content, and
   * reading it throws ArrayIndexOutOfBoundsException.
   */
  static byte[] zip(String... namesAndContents) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ZipOutputStream zip = new ZipOutputStream(bytes);
    for (int i = 0; i < namesAndContents.length; i += 2) {
      zip.putNextEntry(new ZipEntry(namesAndContents[i]));
      // ISO-8859-1 maps each char below 256 to one byte, which preview later reverses to build the
      // form string.
      zip.write(namesAndContents[i + 1].getBytes("ISO-8859-1"));
      zip.closeEntry();
    }
    zip.close();
    return bytes.toByteArray();
  }

  /** How many of this JVM's open files are the file (Linux: /proc/self/fd). */
  static int openHandles(File file) throws IOException {
    int count = 0;
    // Each entry is a link to a file this process holds open; the canonical path resolves it to
    // that file. Where /proc is missing, listFiles returns null.
    File[] fds = new File("/proc/self/fd").listFiles();
    for (int i = 0; i < fds.length; i++) {
      if (fds[i].getCanonicalPath().equals(file.getCanonicalPath())) {
        count++;
      }
    }
    return count;
  }

  static BatchAnalyser preview(UserHttpSession s, String file, byte[] zip) throws Exception {
    s.openHibSession();
    // The zip bytes pass through ISO-8859-1 so that each byte becomes one char of the form value.
    RequestParser form = form(s, "level", "2", "file:parameterfile", file,
        "file:zipfile", new String(zip, "ISO-8859-1"));
    BatchAnalyser ban = s.newBatchAnalyser(2);
    ban.takeRequest(form);
    // endOfAnalysis runs only when the header is valid, as the batch page does; with a header
    // error the analyser is returned after startOfAnalysis.
    ban.startOfAnalysis();
    if (!ban.isHeaderError()) {
      ban.endOfAnalysis();
    }
    return ban;
  }

  @Test
  public void batchImportPreviewsFlagsAndImports() throws Exception {
    UserHttpSession s = newTechnology("db" + System.nanoTime());
    StudyGroup g = addGroup(s, "mouse");
    String gid = g.getIdentifString();
    // Columns are tab-separated and each line ends in CRLF; the header names the group and assay
    // identifiers, the assay name, Dose and the data file.
    String header = "Study.Identifier\tAssay.Identifier\tAssay.Name\tAssay.Main.Dose\tAssay.DataFile\r\n";
    byte[] zip = zip("one.dat", "first", "two.dat", "second");

    // Row 2 has a Dose of abc, row 3 has no file, and row 4 repeats row 1's identifier, so the
    // file as a whole is in error.
    BatchAnalyser ban = preview(s, header + gid + "\t" + gid + "-1\tB1\t1.5\tone.dat\r\n"
        + gid + "\t" + gid + "-2\tB2\tabc\ttwo.dat\r\n" + gid + "\t" + gid + "-3\tB3\t3\t\r\n"
        + gid + "\t" + gid + "-1\tB4\t4\t\r\n", zip);
    assertFalse(ban.getHeaderString(), ban.isHeaderError());
    assertTrue(ban.isError());
    StringBuffer rows = new StringBuffer();
    // Each row's HTML is joined into one text, so the cell markup can be matched.
    for (java.util.Iterator it = ban.iterator(); it.hasNext(); ) {
      rows.append(it.next()).append('\n');
    }
    assertTrue(rows.toString(), rows.toString().contains("<td id=\"kluda\" title=\"Invalid value\">abc</td>"));
    // an identifier repeated within the file is a duplicate in the file, not in the data base
    assertTrue(rows.toString(), rows.toString().contains("<td id=\"kluda\" title=\"Duplicate ID\">" + gid + "-1</td>"));
    // the analysis closes the parameter file; the zip reads as valid and closes
    assertEquals(0, openHandles(s.getParameterTempFile()));
    // The zip is opened again from its temporary file and closed, so that it can be checked for
    // open handles.
    ZipProcessor zipProc = new ZipProcessor(s.getZipTempFile());
    assertTrue(zipProc.isZipOK());
    zipProc.closeFile();
    assertEquals(0, openHandles(s.getZipTempFile()));
    // resetTransactionObjects runs before the next preview.
    s.resetTransactionObjects();

    // a header error closes it too
    ban = preview(s, "Study.Identifier\tAssay.Nonsense\r\n" + gid + "\tx\r\n", zip);
    assertTrue(ban.isHeaderError());
    assertEquals(0, openHandles(s.getParameterTempFile()));
    s.resetTransactionObjects();

    // Three valid rows: two with files from the zip and one without.
    ban = preview(s, header + gid + "\t" + gid + "-1\tB1\t1.5\tone.dat\r\n"
        + gid + "\t" + gid + "-2\tB2\t2\ttwo.dat\r\n" + gid + "\t" + gid + "-3\tB3\t3\t\r\n", zip);
    assertFalse(ban.isError());
    assertEquals(0, s.importBatchAssay());
    s.openHibSession();
    List assays = s.getAllAssays(s.getCurrentTechnologyId(), null, g.getId(), -1);
    assertEquals(3, assays.size());
    // The second assay listed is the one from the second row: Dose 2 and the content of two.dat.
    Assay a2 = (Assay) assays.get(1);
    assertEquals("2", a2.getF001());
    assertEquals("second", read(new File(s.getDataTechnDirectory(), "assayd_" + a2.getId() + "_1.dat")));
  }

  @Test
  public void batchImportAfterARefusedFormImports() throws Exception {
    UserHttpSession s = newTechnology("dr" + System.nanoTime());
    StudyGroup g = addGroup(s, "mouse");
    // The refused assay form, Dose x1, is not stored and leaves nothing that stops the batch
    // import after it.
    assertEquals(2, addAssay(s, g, "x1", "2020", "liver", "d1"));
    String gid = g.getIdentifString();
    BatchAnalyser ban = preview(s, "Study.Identifier\tAssay.Identifier\tAssay.Name\r\n"
        + gid + "\t" + gid + "-1\tB1\r\n", zip("one.dat", "first"));
    assertFalse(ban.isError());
    assertEquals(0, s.importBatchAssay());
    s.openHibSession();
    // Only the batch's one assay is counted in the group.
    assertEquals(1, s.getAllAssaysCount(s.getCurrentTechnologyId(), null, g.getId()));
  }

  @Test
  public void filledViewTemplateImports() throws Exception {
    String name = "dt" + System.nanoTime();
    UserHttpSession s = newTechnology(name);
    s.openHibSession();
    // The header lists the view's identifier, name and data file columns, then each view field as
    // View, group short name and field name.
    String header = s.getMetadataManager().getStudyViewParameterHeader(s.getAllParametersSorted(0));
    assertEquals("View.Identifier\tView.Name\tView.DataFile\tView.Main.Project", header);
    s.openHibSession();
    BatchAnalyser ban = s.newBatchAnalyser(0);
    // Both rows leave the DataFile column empty, between two tabs.
    ban.takeRequest(form(s, "level", "0", "file:parameterfile", header + "\r\n"
        + name + "-1\tfirst\t\tP1\r\n" + name + "-2\tsecond\t\tP2\r\n"));
    ban.startOfAnalysis();
    assertFalse(ban.getHeaderString(), ban.isHeaderError());
    ban.endOfAnalysis();
    assertFalse(ban.isError());
    assertEquals(0, s.importBatchStudyView());
    s.openHibSession();
    assertEquals(2, s.getAllViewsCount(s.getCurrentTechnologyId()));
  }

  @Test
  public void batchEditChangesOneValueOfTheSelectedAssays() throws Exception {
    UserHttpSession s = newTechnology("de" + System.nanoTime());
    StudyGroup g = addGroup(s, "mouse");
    assertEquals(0, addAssay(s, g, "1", "2020", "liver", "d1"));
    Long first = s.getCurrentAssayId();
    assertEquals(0, addAssay(s, g, "2", "2020", "liver", "d2"));
    Long second = s.getCurrentAssayId();
    assertEquals(0, addAssay(s, g, "3", "2020", "liver", "d3"));
    Long third = s.getCurrentAssayId();

    s.openHibSession();
    // The selection list is set up with the Hibernate session open; checkAll runs after all
    // sessions are closed.
    s.setAssayBatchForEdit();
    // check all, while the list cannot be read, selects none
    s.closeAllSessions();
    s.getViewBatchManager().checkAll();
    // checkAll, with the list unreadable, leaves nothing selected; the two assays are then checked
    // one by one.
    assertEquals(0, s.getViewBatchManager().getSelectedCount());
    s.openHibSession();
    s.getViewBatchManager().changeCheck(first);
    s.getViewBatchManager().changeCheck(second);
    Long[] batch = s.getSelectedBatchArray();
    // The two assays differ in Dose, 1 and 2, so same[1] is false, and both Tissue values are
    // liver, so same[3] is true.
    boolean[] same = s.compareBatchAssays(batch);
    assertFalse(same[1]);
    assertTrue(same[3]);
    // Dose x is refused with 2 for the whole batch; the sessions are then closed and reopened
    // before the next check.
    assertEquals(2, s.checkAssaysBatchEdit(batch, request("F001", "x")));
    s.closeAllSessions();
    s.openHibSession();
    assertEquals(0, s.checkAssaysBatchEdit(batch, request("F001", "9.5")));
    // Only Dose changes in the two selected assays; their Tissue stays, and the third assay keeps
    // its own Dose of 3.
    assertEquals(0, s.updateBatchAssays(batch, request("F001", "9.5")));
    s.openHibSession();
    assertEquals("9.5", ((Assay) s.getObjectById(Assay.class, first)).getF001());
    assertEquals("9.5", ((Assay) s.getObjectById(Assay.class, second)).getF001());
    assertEquals("liver", ((Assay) s.getObjectById(Assay.class, second)).getF003());
    assertEquals("3", ((Assay) s.getObjectById(Assay.class, third)).getF001());
  }

  @Test
  public void viewTemplateNamesTheViewFields() throws Exception {
    UserHttpSession s = newTechnology("dv" + System.nanoTime());
    // a second view field, with no study group column
    s.openHibSession();
    // The largest type and group ids are Project's type and the group Main, both from
    // newTechnology.
    String typeId = s.getAssaySess().createQuery("select max(t.id) from ParameterType t").uniqueResult().toString();
    String groupId = s.getAssaySess().createQuery("select max(g.id) from ParameterGroup g").uniqueResult().toString();
    s.openHibSession();
    // Site gets only a view column, c002 with number 2, and no study group column.
    s.addParameter(request("longname", "Site", "visname", "Site", "uploadname", "Site", "group", groupId,
        "type", typeId, "v1colname", "c002", "v1colnum", "2", "asrownum", "9"), s.getCurrentTechnology());
    s.openHibSession();
    // The technology is chosen again so that the new field is part of the header built below.
    s.setCurrentTechnology(s.getCurrentTechnology().getId().toString());
    s.openHibSession();
    String header = s.getMetadataManager().getStudyViewParameterHeader(s.getAllParametersSorted(0));
    assertTrue(header, header.contains("\tView.Main.Project") && header.contains("\tView.Main.Site"));
  }

  @Test
  public void ftpBatchImportLeavesATaskThatDBProcessingCarriesOut() throws Exception {
    UserHttpSession s = newTechnology("df" + System.nanoTime());
    StudyGroup g = addGroup(s, "rat");
    String gid = g.getIdentifString();
    // The directory sits under the webapp's FTP directory, and the form names it only by its last
    // part, as ftpdirec.
    File ftpDirec = new File(WebappConfig.getFtpDirectory(), "df" + System.nanoTime());
    ftpDirec.mkdirs();
    FileWriter w = new FileWriter(new File(ftpDirec, "one.dat"));
    w.write("from ftp");
    w.close();
    s.openHibSession();
    BatchAnalyser ban = s.newBatchAnalyser(2);
    ban.takeRequest(form(s, "level", "2", "ftpdirec", ftpDirec.getName(), "file:parameterfile",
        "Study.Identifier\tAssay.Identifier\tAssay.Name\tAssay.DataFile\r\n"
        + gid + "\t" + gid + "-1\tF1\tone.dat\r\n"));
    ban.startOfAnalysis();
    ban.endOfAnalysis();
    assertFalse(ban.isError());
    assertEquals(0, s.importBatchAssay());
    s.openHibSession();
    Assay a = (Assay) s.getAllAssays(s.getCurrentTechnologyId(), null, g.getId(), -1).get(0);
    // A data file from FTP is not copied at import; the assay is left with pendingX 1 until
    // DBProcessing copies the file.
    assertEquals(1, a.getPendingX().intValue());
    File stored = new File(s.getDataTechnDirectory(), "assayd_" + a.getId() + "_1.dat");

    // DBProcessing runs in this JVM with the webapp's aims path and carries out the pending file.
    DBProcessing.main(new String[] {"-aims", DBProcessingAimsTest.webapp().getPath()});

    // mv runs on its own; wait for it
    for (int i = 0; i < 50 && !stored.exists(); i++) {
      Thread.sleep(100);
    }
    assertEquals("from ftp", read(stored));
    // New sessions are opened so that the assay is read from the database and not returned as the
    // instance loaded earlier; pendingX is then 0.
    s.closeAllSessions();
    s.openHibSession();
    assertEquals(0, ((Assay) s.getObjectById(Assay.class, a.getId())).getPendingX().intValue());
  }
}
