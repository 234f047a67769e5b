package cp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.junit.Test;

import sims.hibernate.PendingTask;
import sims.hibernate.STechnology;
import sims.hibernate.Top;

/**
 * cp.DBProcessing -sims on the SIMS stand-in deployment (stubs/sims, installed with its
 * install.sh) moves the pending file of a Top and lowers the Top's pendingX.
 */
public class DBProcessingSimsTest {

  @Test
  public void movesPendingFileOfTop() throws Exception {
    File deploy = new File("target/sims").getAbsoluteFile();
    Process install = new ProcessBuilder("bash", "stubs/sims/install.sh", deploy.getPath())
        .inheritIO().start();
    assertEquals(0, install.waitFor());
    String webXml = new File(deploy, "WEB-INF/web.xml").getPath();

    File from = new File(deploy, "pending.dat");
    File to = new File(deploy, "moved.dat");
    to.delete();
    FileWriter w = new FileWriter(from);
    w.write("data");
    w.close();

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
    top.setPendingX(2);
    s.save(top);
    PendingTask task = new PendingTask();
    task.setTop(top);
    task.setBatchId("cp test");
    task.setTaskType(0);
    task.setFromFile(from.getPath());
    task.setToFile(to.getPath());
    s.save(task);
    tx.commit();
    s.close();

    DBProcessing.main(new String[] {"-sims", deploy.getPath()});
    // the run's own factory replaced and closed this one
    assertTrue(first.isClosed());

    // mv runs on its own; wait for it
    for (int i = 0; i < 50 && !to.exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(to.exists());
    assertFalse(from.exists());

    s = sf.getSession(webXml);
    Top after = (Top) s.get(Top.class, top.getId());
    assertEquals(1, after.getPendingX().intValue());
    assertEquals(0, s.createQuery("from sims.hibernate.PendingTask h where h.top = :top")
        .setLong("top", top.getId().longValue()).list().size());
    tx = s.beginTransaction();
    s.delete(after);
    s.delete(after.getTechnology());
    tx.commit();
    s.close();
    sf.closeAll();
  }
}
