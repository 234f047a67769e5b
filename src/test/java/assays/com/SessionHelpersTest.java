package assays.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.Technology;
import assays.pri.WebappConfig;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Log in with the password hash, a multipart batch upload form, and the paging total of the
 * view list, through UserHttpSession as the pages use it.
 */
public class SessionHelpersTest {

  /** A new session logged in as a new write administrator (first user or the second user). */
  private static UserHttpSession logIn(String login, String password) throws Exception {
    UserHttpSession s = TestWebapp.newSession();
    s.openHibSession();
    WebappConfig.setSecondUser(login + "/" + password);
    int answer = s.logIn(login, password);
    WebappConfig.setSecondUser(null);
    assertTrue(answer > 0);
    return s;
  }

  private static HttpServletRequest request(final Map<String, String> params,
      final String contentType, final byte[] body) {
    return (HttpServletRequest) Proxy.newProxyInstance(SessionHelpersTest.class.getClassLoader(),
        new Class[] {HttpServletRequest.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getParameter")) {
              return params.get((String) args[0]);
            }
            if (name.equals("getParameterNames")) {
              return Collections.enumeration(params.keySet());
            }
            if (name.equals("getContentType")) {
              return contentType;
            }
            if (name.equals("getInputStream")) {
              final InputStream in = new ByteArrayInputStream(body);
              return new ServletInputStream() {
                public int read() throws IOException {
                  return in.read();
                }
              };
            }
            return null;
          }
        });
  }

  @Test
  public void passwordIsStoredAsOneWayHash() throws Exception {
    String login = "pw" + System.nanoTime();
    UserHttpSession s = logIn(login, "secret1");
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
    String boundary = "----b0undary";
    String contents = "Assay.Name\tX\r\n\r\nA1\tv--1\r\n";
    String body = "--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"gener_ids\"\r\n\r\n"
        + "1\r\n"
        + "--" + boundary + "\r\n"
        + "Content-Disposition: form-data; name=\"parameterfile\"; filename=\"C:\\data\\batch.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\n"
        + contents + "\r\n"
        + "--" + boundary + "--\r\n";
    RequestParser parser = new RequestParser(s);
    parser.parseRequest(request(new HashMap<String, String>(),
        "multipart/form-data; boundary=" + boundary, body.getBytes("UTF-8")));

    assertEquals("batch.txt", parser.getParameter("parameterfile"));
    BatchAnalyser ban = s.newBatchAnalyser(2);
    ban.takeRequest(parser);
    assertEquals(1, ban.getGenerIds());
    // the file BatchAnalyser reads holds the uploaded contents, byte for byte
    File file = s.getParameterTempFile();
    byte[] read = new byte[(int) file.length()];
    FileInputStream in = new FileInputStream(file);
    in.read(read);
    in.close();
    assertEquals(contents, new String(read, "UTF-8"));
    s.resetTransactionObjects();
    assertFalse(file.exists());
  }

  @Test
  public void viewTotalFollowsAddedViews() throws Exception {
    String name = "pg" + System.nanoTime();
    UserHttpSession s = logIn(name, "secret1");
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("visname", name);
    params.put("idPrefix", "PG");
    params.put("ftpDir", name);
    assertEquals(0, s.addTechnology(request(params, null, null)));
    s.openHibSession();
    Technology techn = (Technology) s.getAssaySess()
        .createQuery("from Technology t where t.visibleName = :n").setString("n", name)
        .uniqueResult();
    s.setCurrentTechnology(techn.getId().toString());

    ViewViewManager vvm = s.getViewViewManager();
    assertEquals(0, vvm.getViewTotal());

    params = new HashMap<String, String>();
    params.put("stgrId", "view 1");
    params.put("identif", "1");
    params.put("identifStringUser", name + "-V1");
    RequestParser form = new RequestParser(s);
    form.parseRequest(request(params, "application/x-www-form-urlencoded", null));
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
