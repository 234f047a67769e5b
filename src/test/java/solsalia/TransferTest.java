/*
 * Starts the FTP and mail servers with a shell script and the web application. It opens a JDBC
 * connection from the conf/solsalia/aims.xml settings and loads db/schema.sql. Each test writes
 * study group, assay and pending_exports rows and their files directly (queue) or through the web
 * application's pages. It then runs solsalia.SolsaLia or elnelor.ElneLor_Creator in a separate JVM
 * through run, and checks the FTP listing, the copy directory, the mailbox subjects and the
 * processing_status values in pending_exports and processed_exports. Each test uses its own
 * nanoTime suffix, so rows in the shared database never clash.
 */
package solsalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.com.DataPagesTest;
import assays.com.FileString;
import assays.com.TransferExport;
import assays.com.UserHttpSession;
import assays.hibernate.AssayUser;
import assays.hibernate.StudyGroup;
import assays.pri.WebappConfig;
import elnelor.ElneLor_Creator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Store;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * solsalia.SolsaLia and elnelor.ElneLor_Creator started as their users start them (own
 * JVM, the settings files of conf/solsalia and conf/elnelor) on the pending_exports rows of
 * a study group export with one assay, against the FTP and SMTP stand-ins of stubs/start-servers.sh.
 */
public class TransferTest {

  /**
   * Settings files passed to SolsaLia; settings() reads the same files to learn hosts, directories
   * and the metafile prefix.
   */
  private static final String AIMS = "conf/solsalia/aims.xml";
  private static final String FTP = "conf/solsalia/transfer.xml";
  private static final String COPY = "conf/solsalia/transfer-copy.xml";
  /** GreenMail's ports, stubs/greenmail/greenmail.args */
  private static final String SMTP_PORT = "3025";
  /**
   * mailSubjects reads mail over POP3 on this port. SMTP_PORT is given to each child JVM as
   * mail.smtp.port.
   */
  private static final int POP3_PORT = 3110;

  /**
   * One connection shared by all tests for inserts, queries and ElneLor_Creator.Process_assay.
   */
  private static Connection db;

  /**
   * The servers script must exit 0 before the web application starts; the whole schema.sql text
   * runs as one statement.
   */
  @BeforeClass
  public static void start() throws Exception {
    Process servers = new ProcessBuilder("bash", "stubs/start-servers.sh").inheritIO().start();
    assertEquals(0, servers.waitFor());
    TestWebapp.start();
    Map<String, String> aims = settings(AIMS);
    db = DriverManager.getConnection(aims.get("assay.url"), aims.get("assay.username"),
        aims.get("assay.password"));
    db.createStatement().execute(TestWebapp.read(new File("db/schema.sql")));
  }

  private static Map<String, String> settings(String file) throws Exception {
    // Each context-param contributes its first param-name and param-value; a repeated name keeps
    // the later value because HashMap.put replaces it.
    Map<String, String> params = new HashMap<String, String>();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
    NodeList list = doc.getElementsByTagName("context-param");
    for (int i = 0; i < list.getLength(); i++) {
      Element el = (Element) list.item(i);
      params.put(el.getElementsByTagName("param-name").item(0).getTextContent(),
          el.getElementsByTagName("param-value").item(0).getTextContent());
    }
    return params;
  }

  private static void write(File f, String text) throws Exception {
    // Creates missing parent directories first, so queue can write into fresh per-test
    // directories.
    f.getParentFile().mkdirs();
    FileWriter w = new FileWriter(f);
    w.write(text);
    w.close();
  }

  /** Runs a program's main in its own JVM from the repository root, as the README starts it. */
  private static void run(String mainClass, String... args) throws Exception {
    // The child uses this JVM's java binary and class path. Standard error is merged into standard
    // output, and the output is read to the end before waitFor so a full pipe cannot stall the
    // child. A non-zero exit fails the test with that output as the message.
    List<String> cmd = new ArrayList<String>(Arrays.asList(
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Dmail.smtp.port=" + SMTP_PORT, "-cp", System.getProperty("java.class.path"), mainClass));
    cmd.addAll(Arrays.asList(args));
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String output = new String(read(p.getInputStream()), "UTF-8");
    assertEquals(output, 0, p.waitFor());
  }

  private static byte[] read(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    // Copies until read returns -1 at end of stream.
    for (int n; (n = in.read(buf)) > 0;) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  /**
   * Ids come from hibernate_sequence, so hand-inserted rows cannot collide with ids that Hibernate
   * assigns.
   */
  private static long nextId() throws Exception {
    ResultSet r = db.createStatement().executeQuery("SELECT nextval('hibernate_sequence')");
    r.next();
    return r.getLong(1);
  }

  private static void insert(String sql, Object... values) throws Exception {
    // Values are bound by position starting at 1; setObject also takes null, as for the top row's
    // assay_id.
    PreparedStatement st = db.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      st.setObject(i + 1, values[i]);
    }
    st.executeUpdate();
    st.close();
  }

  private static List<String> column(String sql, Object... values) throws Exception {
    PreparedStatement st = db.prepareStatement(sql);
    for (int i = 0; i < values.length; i++) {
      st.setObject(i + 1, values[i]);
    }
    ResultSet r = st.executeQuery();
    // Collects the first column as strings; SQL NULL stays null, which
    // failedTransferIsNotRecordedAsSent compares against.
    List<String> list = new ArrayList<String>();
    while (r.next()) {
      list.add(r.getString(1));
    }
    st.close();
    return list;
  }

  /** An assay with a data and a protocol file in its group, as the web app stores them. */
  private static final class Export {
    /**
     * id is the top row's sysid and also the export_id shared by both rows.
     */
    long id;
    long groupId;
    long assayId;
    long protocolType;
    String email;
    File dataFile;
    File protocolFile;
  }

  /**
   * Queues a file export of one study group as TransferExport.makeFileExport does: a top row
   * (is_top_level 2, export_id its own sysid) and a row for the group's assay.
   */
  private static Export queue(String n, long type, String transferName, String fileExportXml)
      throws Exception {
    // Each file list has the form "\r1\r<name>\r<type id>\r". Files are named by
    // FileString.getNewFileName with 2 and the assay id, or 1 and the group id. Both rows start at
    // processing_status 1000 and share export_id = e.id. The top row has is_top_level 2, no assay
    // id and the group's metadata file; the assay row has is_top_level 0 and no metadata files.
    Export e = new Export();
    long dataType = nextId();
    insert("INSERT INTO data_types (sysid, visible_name, file_extension) VALUES (?, ?, ?)",
        dataType, "reads" + n, "txt");
    e.protocolType = nextId();
    insert("INSERT INTO protocol_types (sysid, visible_name, file_extension) VALUES (?, ?, ?)",
        e.protocolType, "sop" + n, "pdf");
    e.groupId = nextId();
    insert("INSERT INTO study_groups (sysid, sg_name, protocol_files) VALUES (?, ?, ?)", e.groupId,
        "group" + n, "\r1\rsop.pdf\r" + e.protocolType + "\r");
    e.assayId = nextId();
    insert("INSERT INTO assays (sysid, assay_name, study_group, data_files, protocol_files)"
        + " VALUES (?, ?, ?, ?, ?)", e.assayId, "assay" + n, e.groupId,
        "\r1\rreads.txt\r" + dataType + "\r", "\r1\rsop.pdf\r" + e.protocolType + "\r");
    File dataDir = new File(WebappConfig.getDataDirectory(), "trf" + n);
    File protocolDir = new File(WebappConfig.getProtocolDirectory(), "trf" + n);
    e.dataFile = new File(dataDir, FileString.getNewFileName(2, true, new Long(e.assayId), 1));
    e.protocolFile = new File(protocolDir, FileString.getNewFileName(2, false, new Long(e.assayId), 1));
    write(e.dataFile, "reads of assay" + n);
    write(e.protocolFile, "protocol of assay" + n);
    write(new File(protocolDir, FileString.getNewFileName(1, false, new Long(e.groupId), 1)),
        "protocol of group" + n);
    String metadataFile = "EGA_" + e.groupId + "_idf.txt";
    write(new File(WebappConfig.getExportMetadataFileDirectory(), metadataFile), "metadata " + n);

    e.email = "trf" + n + "@localhost";
    e.id = nextId();
    String sql = "INSERT INTO pending_exports (sysid, export_id, export_type, processing_status,"
        + " study_group_id, assay_id, created, technology_name, study_group_name, assay_name,"
        + " view_name, data_file_directory, export_metadata_directory, export_metadata_files,"
        + " is_top_level, email_for_feedback, transfer_type_abbr, supplementary_file_directory,"
        + " file_export_xml) VALUES (?, ?, ?, 1000, ?, ?, ?, ?, ?, ?, '', ?, ?, ?, ?, ?, ?, ?, ?)";
    Timestamp now = new Timestamp(System.currentTimeMillis());
    insert(sql, e.id, e.id, type, e.groupId, null, now, "tech" + n, "group" + n, "",
        dataDir.getPath(), WebappConfig.getExportMetadataFileDirectoryPath(),
        "\r" + metadataFile + "\r", 2L, e.email, transferName, protocolDir.getPath(), fileExportXml);
    insert(sql, nextId(), e.id, type, e.groupId, e.assayId, now, "tech" + n, "group" + n,
        "assay" + n, dataDir.getPath(), WebappConfig.getExportMetadataFileDirectoryPath(), "", 0L,
        e.email, transferName, protocolDir.getPath(), fileExportXml);
    return e;
  }

  private static List<String> ftpFiles() throws Exception {
    // Logs in with the transfer.xml credentials and lists the names in the remote directory.
    Map<String, String> t = settings(FTP);
    FTPClient ftp = new FTPClient();
    ftp.connect(t.get("transfer.ftp.host"));
    assertTrue(ftp.login(t.get("transfer.ftp.username"), t.get("transfer.ftp.password")));
    ftp.changeWorkingDirectory(t.get("transfer.ftp.remote.directory"));
    List<String> names = Arrays.asList(ftp.listNames());
    ftp.disconnect();
    return names;
  }

  private static List<String> mailSubjects(String address) throws Exception {
    // Logs into the mailbox with the address as both user name and password and collects every
    // subject in INBOX.
    Store store = javax.mail.Session.getInstance(new Properties()).getStore("pop3");
    store.connect("localhost", POP3_PORT, address, address);
    Folder inbox = store.getFolder("INBOX");
    inbox.open(Folder.READ_ONLY);
    List<String> subjects = new ArrayList<String>();
    for (Message m : inbox.getMessages()) {
      subjects.add(m.getSubject());
    }
    store.close();
    return subjects;
  }

  private static List<String> statuses(String table, long exportId) throws Exception {
    // Ordering by sysid puts the top row before the assay row.
    return column("SELECT processing_status FROM " + table + " WHERE export_id = ? ORDER BY sysid",
        exportId);
  }

  /**
   * The first run (-l -e) uploads the metadata XML, the idf file and the data and protocol files,
   * and moves both rows to 2000 with a PROCESSED mail. ElneLor_Creator then puts a .log reply on
   * the FTP server. A -f run reads that reply, sends COMPLETED and moves both rows into
   * processed_exports at 5000.
   */
  @Test
  public void sendsByFtpThenReadsTheReply() throws Exception {
    String n = String.valueOf(System.nanoTime());
    Export e = queue(n, 1L, "T" + n, null);
    String prefix = settings(FTP).get("metafile.prefix") + e.id;

    run("solsalia.SolsaLia", "-t", "1", "-n", "T" + n, "-p", "-l", "-e", AIMS, FTP);
    List<String> files = ftpFiles();
    assertTrue(files.toString(), files.containsAll(Arrays.asList(prefix + ".xml",
        prefix + "_EGA_" + e.groupId + "_idf.txt", prefix + "_assayd_" + e.assayId + "_1.txt",
        prefix + "_assayp_" + e.assayId + "_1.pdf", prefix + "_stgrp_" + e.groupId + "_1.pdf")));
    assertEquals(Arrays.asList("2000", "2000"), statuses("pending_exports", e.id));
    assertEquals(Arrays.asList("Processing status of EGA submission #" + e.id + " is PROCESSED."),
        mailSubjects(e.email));

    run("elnelor.ElneLor_Creator", "-p", "conf/elnelor/aims.xml", "conf/elnelor/transfer.xml");
    assertTrue(ftpFiles().contains(prefix + ".log"));

    run("solsalia.SolsaLia", "-f", "-t", "1", "-n", "T" + n, "-p", AIMS, FTP);
    assertTrue(mailSubjects(e.email).contains(
        "Processing status of EGA submission #" + e.id + " is COMPLETED."));
    assertEquals(Arrays.asList(), statuses("pending_exports", e.id));
    assertEquals(Arrays.asList("5000", "5000"), statuses("processed_exports", e.id));
    assertEquals(Arrays.asList("COMPLETED"),
        column("SELECT DISTINCT processing_stage FROM processed_exports WHERE export_id = ?", e.id));
  }

  /**
   * The user's FTP settings are stored as file_export_xml. With -dnw the copy transfer writes
   * files into the copy directory and closes the export at once: no rows stay pending and both
   * reach 5000 without a reply step.
   */
  @Test
  public void copiesAndClosesWithoutWaitingForReplies() throws Exception {
    String n = String.valueOf(System.nanoTime());
    Map<String, String> t = settings(FTP);
    String userFtp = new AssayUser().makeUserSettingsFileExport(t.get("transfer.ftp.username"),
        t.get("transfer.ftp.password"), t.get("transfer.ftp.host"),
        t.get("transfer.ftp.remote.directory"));
    Export e = queue(n, 1L, "C" + n, userFtp);

    run("solsalia.SolsaLia", "-t", "1", "-n", "C" + n, "-p", "-l", "-dnw", AIMS, COPY);
    File copy = new File(settings(COPY).get("transfer.copy.directory"));
    String prefix = settings(COPY).get("metafile.prefix") + e.id;
    assertEquals(TestWebapp.read(e.dataFile),
        TestWebapp.read(new File(copy, prefix + "_assayd_" + e.assayId + "_1.txt")));
    assertEquals(TestWebapp.read(e.protocolFile),
        TestWebapp.read(new File(copy, prefix + "_assayp_" + e.assayId + "_1.pdf")));
    assertTrue(new File(copy, prefix + ".xml").exists());
    assertEquals(Arrays.asList(), statuses("pending_exports", e.id));
    assertEquals(Arrays.asList("5000", "5000"), statuses("processed_exports", e.id));
  }

  /** A view export: the rows of queue() become the group and assay rows under a view's top row. */
  @Test
  public void sendsViewWithItsGroupAndAssay() throws Exception {
    // queue's two rows become level 0 rows of a view, and a new row with is_top_level 3 is copied
    // from the top row. All three reach 2000, and the view's, group's and assay's protocol files
    // are uploaded.
    String n = String.valueOf(System.nanoTime());
    Export e = queue(n, 1L, "V" + n, null);
    long viewId = nextId();
    insert("INSERT INTO views (sysid, view_name, protocol_files) VALUES (?, ?, ?)", viewId,
        "view" + n, "\r1\rsop.pdf\r" + e.protocolType + "\r");
    write(new File(e.protocolFile.getParentFile(),
        FileString.getNewFileName(0, false, new Long(viewId), 1)), "protocol of view" + n);
    insert("UPDATE pending_exports SET view_id = ?, view_name = ?, is_top_level = 0"
        + " WHERE export_id = ?", viewId, "view" + n, e.id);
    insert("INSERT INTO pending_exports (sysid, export_id, export_type, processing_status, view_id,"
        + " view_name, data_file_directory, supplementary_file_directory, is_top_level,"
        + " email_for_feedback, transfer_type_abbr) SELECT ?, export_id, export_type,"
        + " processing_status, view_id, view_name, data_file_directory, supplementary_file_directory,"
        + " 3, email_for_feedback, transfer_type_abbr FROM pending_exports WHERE sysid = ?",
        nextId(), e.id);

    run("solsalia.SolsaLia", "-t", "1", "-n", "V" + n, "-p", AIMS, FTP);
    String prefix = settings(FTP).get("metafile.prefix") + e.id;
    assertTrue(ftpFiles().toString(), ftpFiles().containsAll(Arrays.asList(
        prefix + "_viewp_" + viewId + "_1.pdf", prefix + "_stgrp_" + e.groupId + "_1.pdf",
        prefix + "_assayp_" + e.assayId + "_1.pdf")));
    assertEquals(Arrays.asList("2000", "2000", "2000"), statuses("pending_exports", e.id));
  }

  /**
   * A transfer that fails (-e with a key file that does not exist) leaves the rows pending and the
   * export status of the group and the assay as it was; so does ElneLor_Creator's Process_assay.
   */
  @Test
  public void failedTransferIsNotRecordedAsSent() throws Exception {
    // The -e key settings point to a .cer file that is never created. SolsaLia still exits 0, but
    // both rows stay at 1100 and export_status stays NULL for the group and the assay.
    String n = String.valueOf(System.nanoTime());
    Export e = queue(n, 1L, "F" + n, null);
    File noKey = new File("target/nokey" + n + ".xml");
    write(noKey, "<context-params><context-param><param-name>crypt.key.file</param-name>"
        + "<param-value>" + noKey.getPath() + ".cer</param-value></context-param></context-params>");
    String exportStatus = "SELECT export_status FROM study_groups WHERE sysid = ?"
        + " UNION ALL SELECT export_status FROM assays WHERE sysid = ?";

    run("solsalia.SolsaLia", "-t", "1", "-n", "F" + n, "-p", "-e", AIMS, FTP, noKey.getPath());
    assertEquals(Arrays.asList("1100", "1100"), statuses("pending_exports", e.id));
    assertEquals(Arrays.asList(null, null), column(exportStatus, e.groupId, e.assayId));

    // no transfer type is set in this JVM, so each transfer fails
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    // Process_assay is called in the test's own JVM with the shared connection and a throwaway
    // document and Record element.
    ElneLor_Creator.Process_assay(db, null, e.assayId, e.groupId, "", doc, doc.createElement("Record"),
        "", "");
    assertEquals(Arrays.asList(null, null), column(exportStatus, e.groupId, e.assayId));
  }

  /** Type 0 as the file export page queues it (TransferExport): a study group, then its assay alone. */
  @Test
  public void typeZeroSendsGroupAndAssayQueuedByTheWebapp() throws Exception {
    // Queues a group export and then an assay-only export through TransferExport.makeFileExport,
    // and runs type 0 for each. max(export_id) over rows with this assay picks the export just
    // queued, and its transfer_type_abbr names the run. The group export leaves two processed rows
    // at 1000 and the assay export one. Each export sends one PROCESSED mail.
    String n = String.valueOf(System.nanoTime());
    UserHttpSession s = DataPagesTest.newTechnology("trf" + n);
    StudyGroup group = DataPagesTest.addGroup(s, "mouse");
    assertEquals(0, DataPagesTest.addAssay(s, group, "1", "2020", "liver", "reads" + n));
    Long assayId = s.getCurrentAssay().getId();
    String email = "trf" + n + "@localhost";
    String[] levels = {"group", "assay"};
    Long[] ids = {group.getId(), assayId};
    List<String> names = new ArrayList<String>();
    for (int i = 0; i < levels.length; i++) {
      s.openHibSession();
      assertTrue(TransferExport.makeFileExport(s, email, levels[i], Arrays.asList(ids[i])));
      long id = Long.parseLong(column("SELECT max(export_id) FROM pending_exports WHERE assay_id = ?",
          assayId).get(0));
      names.add(column("SELECT transfer_type_abbr FROM pending_exports WHERE sysid = ?", id).get(0));

      run("solsalia.SolsaLia", "-t", "0", "-n", names.get(i), "-p", AIMS, FTP);
      // the data file has no file type, so the name sent ends in an empty extension
      String file = settings(FTP).get("metafile.prefix") + id + "_assayd_" + assayId + "_1.";
      assertTrue(ftpFiles().toString(), ftpFiles().contains(file));
      assertEquals(Arrays.asList(), statuses("pending_exports", id));
      assertEquals(i == 0 ? Arrays.asList("1000", "1000") : Arrays.asList("1000"),
          statuses("processed_exports", id));
    }
    assertEquals(Arrays.asList("Processing status of export \"" + names.get(0) + "\" is PROCESSED.",
        "Processing status of export \"" + names.get(1) + "\" is PROCESSED."), mailSubjects(email));
  }
}
