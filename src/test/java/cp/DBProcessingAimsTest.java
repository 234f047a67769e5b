/*
 * Builds a directory laid out like the deployed web application, seeds two study groups and five
 * pending tasks through HibernateSessionFactory, and runs DBProcessing.main in -aims mode twice,
 * first plain and then with -clean. After each run it checks the files on disk, each group's
 * pendingX counter, which task rows remain, and the text of CopyFilesA.log. The static
 * DBProcessing.mode is set to AIMS before the factory is created. The test's factory is shut by
 * the run, so later sessions come from a newly built one.
 */
package cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import assays.hibernate.PendingTask;
import assays.hibernate.StudyGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.Test;

/**
 * cp.DBProcessing -aims on a web application directory laid out as the built web app
 * (WEB-INF/web.xml, WEB-INF/classes/hibernate.properties and the assays mappings): a plain move
 * and a zip entry of one study group, and moves whose source file is missing or whose target
 * directory is missing.
 */
public class DBProcessingAimsTest {

  /**
   * Suffix for the batch ids, group names and file directory, keeping this run's rows and files
   * apart from earlier ones.
   */
  private static String n = String.valueOf(System.nanoTime());

  /**
   * Copies web.xml, hibernate.properties and every .hbm.xml mapping from the build output into
   * target/cp-aims, replacing earlier copies. It needs target/classes/assays/hibernate to exist,
   * since listFiles would otherwise give null. ExportTest also calls this method.
   */
  public static File webapp() throws Exception {
    File dir = new File("target/cp-aims").getAbsoluteFile();
    File classes = new File(dir, "WEB-INF/classes");
    new File(classes, "assays/hibernate").mkdirs();
    new File(classes, "assays/com").mkdirs();
    Files.copy(new File("src/main/webapp/WEB-INF/web.xml").toPath(),
        new File(dir, "WEB-INF/web.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.copy(new File("target/classes/hibernate.properties").toPath(),
        new File(classes, "hibernate.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);
    File[] mappings = new File("target/classes/assays/hibernate").listFiles();
    for (int i = 0; i < mappings.length; i++) {
      if (mappings[i].getName().endsWith(".hbm.xml")) {
        Files.copy(mappings[i].toPath(), new File(classes, "assays/hibernate/" + mappings[i].getName())
            .toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return dir;
  }

  /**
   * type is stored as a Long task type; entry goes to attribute1 and names the zip entry to
   * extract, null for plain moves.
   */
  private static PendingTask task(Session s, StudyGroup group, long type, File from, File to,
      String entry) {
    PendingTask task = new PendingTask();
    task.setStudyGroup(group);
    task.setBatchId("cp" + n);
    task.setTaskType(new Long(type));
    task.setFromFile(from.getPath());
    task.setToFile(to.getPath());
    task.setAttribute1(entry);
    s.save(task);
    return task;
  }

  /**
   * pending is the group's starting pendingX, which each run adjusts.
   */
  private static StudyGroup group(Session s, int pending) {
    StudyGroup group = new StudyGroup();
    group.setVisibleName("cp" + n);
    group.setPendingX(new Integer(pending));
    s.save(group);
    return group;
  }

  private static String run(String... args) throws Exception {
    // each run writes CopyFilesA.log anew, as a separate process would
    DBProcessing.log.removeAllAppenders();
    // Standard error is captured, so the test fails if the run printed "Error Closing
    // SessionFactory". The log is read from the working directory after main returns.
    PrintStream err = System.err;
    ByteArrayOutputStream errors = new ByteArrayOutputStream();
    System.setErr(new PrintStream(errors, true));
    try {
      DBProcessing.main(args);
    } finally {
      System.setErr(err);
    }
    assertFalse(errors.toString(), errors.toString().contains("Error Closing SessionFactory"));
    return new String(Files.readAllBytes(new File("CopyFilesA.log").toPath()), "UTF-8");
  }

  @Test
  public void movesFileExtractsEntryAndLowersPending() throws Exception {
    File dir = webapp();
    String webXml = new File(dir, "WEB-INF/web.xml").getPath();
    File files = new File(dir, "files" + n);
    files.mkdirs();
    File from = new File(files, "plain.dat");
    FileWriter w = new FileWriter(from);
    w.write("plain");
    w.close();
    // the tasks are taken in the order of their file names: the move first, then the zip
    File zip = new File(files, "upload.zip");
    ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
    z.putNextEntry(new ZipEntry("a.dat"));
    z.write("entry".getBytes("UTF-8"));
    z.close();
    File moved = new File(files, "to/plain.dat");
    moved.getParentFile().mkdirs();
    File extracted = new File(files, "to/a.dat");
    File missing = new File(files, "missing.dat");
    File stuck = new File(files, "stuck.dat");
    stuck.createNewFile();

    // Mode is set before the factory's first getSession.
    DBProcessing.mode = DBProcessing.AIMS;
    HibernateSessionFactory sf = new HibernateSessionFactory();
    // no factory yet, and none from a directory without the web application's files
    try {
      sf.getSession(new File(dir, "none/WEB-INF/web.xml").getPath());
      fail();
    } catch (HibernateException e) {
    }
    // This factory is built from the laid-out web.xml; first keeps it to check later that the run
    // closed it.
    Session s = sf.getSession(webXml);
    SessionFactory first = s.getSessionFactory();
    Transaction tx = s.beginTransaction();
    // group starts with pendingX 2 for its two tasks; other starts at 1 and gets three tasks that
    // cannot all succeed.
    StudyGroup group = group(s, 2);
    PendingTask move = task(s, group, 0, from, moved, null);
    PendingTask entry = task(s, group, 1, zip, extracted, "a.dat");
    StudyGroup other = group(s, 1);
    PendingTask lost = task(s, other, 0, missing, new File(files, "to/missing.dat"), null);
    // mv fails: the target directory does not exist
    PendingTask failed = task(s, other, 0, stuck, new File(files, "nodir/stuck.dat"), null);
    // the zip has one entry, so a task for its entry 2 cannot be done
    PendingTask beyond = task(s, other, 2, zip, new File(files, "to/b.dat"), "b.dat");
    tx.commit();
    s.close();

    String log = run("-aims", dir.getPath());
    // the run's own factory replaced and closed this one
    assertTrue(first.isClosed());

    assertTrue(moved.exists());
    assertFalse(from.exists());
    assertEquals("entry", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));
    s = sf.getSession(webXml);
    // Both of group's tasks succeeded: pendingX went from 2 to 0 and both task rows were deleted.
    assertEquals(0, ((StudyGroup) s.get(StudyGroup.class, group.getId())).getPendingX().intValue());
    assertNull(s.get(PendingTask.class, move.getId()));
    assertNull(s.get(PendingTask.class, entry.getId()));
    // other went from 1 to -1, while the task with the missing source and the failed move remain.
    assertEquals(-1, ((StudyGroup) s.get(StudyGroup.class, other.getId())).getPendingX().intValue());
    assertTrue(s.get(PendingTask.class, lost.getId()) != null);
    assertTrue(s.get(PendingTask.class, failed.getId()) != null);
    s.close();
    // The failed mv leaves the source file where it was.
    assertTrue(stuck.exists());
    assertTrue(log.contains("From file: " + missing.getPath()));
    assertTrue(log.contains("Result: Do not exist fromFile"));
    assertTrue(log.contains("VSA " + other.getId() + " pending value is -1"));
    assertTrue(log.contains("To file: " + new File(files, "to/b.dat").getPath()
        + "\nResult: zipFile has not unzipFileName entry"));

    // The -clean run resets other's pendingX to 0 and deletes the lost and failed tasks. The task
    // for the missing zip entry is still there, so the test deletes it itself below.
    log = run("-aims", "-clean", dir.getPath());

    s = sf.getSession(webXml);
    assertEquals(0, ((StudyGroup) s.get(StudyGroup.class, other.getId())).getPendingX().intValue());
    assertNull(s.get(PendingTask.class, lost.getId()));
    assertNull(s.get(PendingTask.class, failed.getId()));
    assertTrue(log.contains("VSA " + other.getId() + " pending value is 0"));
    assertTrue(log.contains("Delete Task AIMS: " + lost.getId()));
    tx = s.beginTransaction();
    s.delete(s.get(PendingTask.class, beyond.getId()));
    s.delete(s.get(StudyGroup.class, group.getId()));
    s.delete(s.get(StudyGroup.class, other.getId()));
    tx.commit();
    s.close();
    // closeAll shuts the factory built during the checks.
    sf.closeAll();
  }
}
