/*
 * Installs the samples deployment with its script, then seeds a collection, two Tops and three
 * pending tasks through HibernateSessionFactory in SIMS mode. It runs DBProcessing.main with -sims
 * on that deployment and checks the moved, kept and extracted files, each Top's pendingX and which
 * tasks remain. The test deletes its rows at the end.
 */
package cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.Test;

import sims.hibernate.PendingTask;
import sims.hibernate.STechnology;
import sims.hibernate.Top;

/**
 * cp.DBProcessing -sims on the SIMS stand-in deployment (stubs/sims, installed with its
 * install.sh) moves the pending file of a Top and lowers the Top's pendingX, extracts the zip
 * entry of a task that follows the move, and keeps a task whose move fails.
 */
public class DBProcessingSimsTest {

  /**
   * type is passed as an int here; entry goes to attribute1 and names the zip entry for type 1.
   */
  private static void task(Session s, Top top, int type, File from, File to, String entry) {
    PendingTask task = new PendingTask();
    task.setTop(top);
    task.setBatchId("cp test");
    task.setTaskType(type);
    task.setFromFile(from.getPath());
    task.setToFile(to.getPath());
    task.setAttribute1(entry);
    s.save(task);
  }

  @Test
  public void movesPendingFileOfTop() throws Exception {
    File deploy = new File("target/sims").getAbsoluteFile();
    Process install = new ProcessBuilder("bash", "stubs/sims/install.sh", deploy.getPath())
        .inheritIO().start();
    assertEquals(0, install.waitFor());
    String webXml = new File(deploy, "WEB-INF/web.xml").getPath();

    File from = new File(deploy, "pending.dat");
    File to = new File(deploy, "moved.dat");
    // Targets from an earlier run are deleted, so the exists checks below prove this run's work.
    to.delete();
    FileWriter w = new FileWriter(from);
    w.write("data");
    w.close();
    File stuck = new File(deploy, "stuck.dat");
    stuck.createNewFile();
    File zip = new File(deploy, "upload.zip");
    ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip));
    z.putNextEntry(new ZipEntry("a.dat"));
    z.write("entry".getBytes("UTF-8"));
    z.close();
    File extracted = new File(deploy, "a.dat");
    extracted.delete();

    DBProcessing.mode = DBProcessing.SIMS;
    HibernateSessionFactory sf = new HibernateSessionFactory();
    Session s = sf.getSession(webXml);
    SessionFactory first = s.getSessionFactory();
    Transaction tx = s.beginTransaction();
    STechnology collection = new STechnology();
    collection.setVisibleName("cp test");
    s.save(collection);
    Top top = new Top();
    top.setVisibleName("cp test");
    top.setTechnology(collection);
    // top starts at 2 for its move and its zip task; other starts at 1 for its single failing
    // move.
    top.setPendingX(2);
    s.save(top);
    Top other = new Top();
    other.setVisibleName("cp test");
    other.setTechnology(collection);
    other.setPendingX(1);
    s.save(other);
    task(s, top, 0, from, to, null);
    // mv fails: the target directory does not exist
    task(s, other, 0, stuck, new File(deploy, "nodir/stuck.dat"), null);
    // in file name order the zip's task follows the moves
    task(s, top, 1, zip, extracted, "a.dat");
    tx.commit();
    s.close();

    DBProcessing.main(new String[] {"-sims", deploy.getPath()});
    // the run's own factory replaced and closed this one
    assertTrue(first.isClosed());

    assertTrue(to.exists());
    assertFalse(from.exists());
    assertTrue(stuck.exists());
    assertEquals("entry", new String(Files.readAllBytes(extracted.toPath()), "UTF-8"));

    s = sf.getSession(webXml);
    Top after = (Top) s.get(Top.class, top.getId());
    // Both of top's tasks succeeded: pendingX fell from 2 to 0 and no task refers to top any more.
    assertEquals(0, after.getPendingX().intValue());
    assertEquals(0, s.createQuery("from sims.hibernate.PendingTask h where h.top = :top")
        .setLong("top", top.getId().longValue()).list().size());
    Top failed = (Top) s.get(Top.class, other.getId());
    // other's failed move still lowered pendingX from 1 to -1, but the task row was kept.
    assertEquals(-1, failed.getPendingX().intValue());
    List left = s.createQuery("from sims.hibernate.PendingTask h where h.top = :top")
        .setLong("top", other.getId().longValue()).list();
    assertEquals(1, left.size());
    // The remaining task goes first, then both Tops, then the collection they belong to.
    tx = s.beginTransaction();
    s.delete(left.get(0));
    s.delete(failed);
    s.delete(after);
    s.delete(after.getTechnology());
    tx.commit();
    s.close();
    sf.closeAll();
  }
}
