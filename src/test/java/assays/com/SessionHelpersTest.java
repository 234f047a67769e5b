package assays.com;

import static assays.TestWebapp.form;
import static assays.TestWebapp.read;
import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.Technology;

import java.io.File;

import org.junit.Test;

/**
 * Log in with the password hash, a multipart batch upload form, and the paging total of the
 * view list, through UserHttpSession as the pages use it.
 */
public class SessionHelpersTest {

  @Test
  public void passwordIsStoredAsOneWayHash() throws Exception {
    String login = "pw" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(login, "secret1");
    String stored = s.getCurrentUser().getPassword();
    assertFalse(stored.contains("secret1"));
    assertEquals(0, s.checkUserPassword("secret1", "newpw", "newpw"));
    assertEquals(1, s.checkUserPassword("secret2", "newpw", "newpw"));

    UserHttpSession other = TestWebapp.newSession();
    other.openHibSession();
    assertEquals(-1, other.logIn(login, "secret2"));
    assertTrue(other.logIn(login, "secret1") > 0);
  }

  @Test
  public void multipartBatchUploadFormWithFile() throws Exception {
    UserHttpSession s = TestWebapp.newSession();
    String contents = "Assay.Name\tX\r\n\r\nA1\tv--1\r\n";
    RequestParser parser = form(s, "gener_ids", "1",
        "file:parameterfile:C:\\data\\batch.txt", contents);

    assertEquals("batch.txt", parser.getParameter("parameterfile"));
    BatchAnalyser ban = s.newBatchAnalyser(2);
    ban.takeRequest(parser);
    assertEquals(1, ban.getGenerIds());
    // the file BatchAnalyser reads holds the uploaded contents, byte for byte
    File file = s.getParameterTempFile();
    assertEquals(contents, read(file));
    s.resetTransactionObjects();
    assertFalse(file.exists());
  }

  @Test
  public void viewTotalFollowsAddedViews() throws Exception {
    String name = "pg" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "PG", "ftpDir", name)));
    s.openHibSession();
    Technology techn = (Technology) s.getAssaySess()
        .createQuery("from Technology t where t.visibleName = :n").setString("n", name)
        .uniqueResult();
    s.setCurrentTechnology(techn.getId().toString());

    ViewViewManager vvm = s.getViewViewManager();
    assertEquals(0, vvm.getViewTotal());

    RequestParser form = form(s, "stgrId", "view 1", "identif", "1", "identifStringUser", name + "-V1");
    s.newProtocolFileString(0, "", null);
    s.newDataFileString(0, "", null);
    assertEquals(0, s.addStudyView(form));

    s.openHibSession();
    // kept up to date by addStudyView, and the same when counted anew
    assertEquals(1, vvm.getViewTotal());
    s.cancelFilter();
    assertEquals(1, vvm.getViewTotal());
    assertEquals(1, s.getAllViewsCount(techn.getId()));
  }
}
