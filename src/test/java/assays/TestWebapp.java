/*
 * Starts the web application once per JVM by reading the context parameters of web.xml into a
 * proxy ServletContext and running ApplicationListener on it, then makes proxy HTTP sessions,
 * requests and multipart forms for tests. The static context is shared: start creates it lazily,
 * restart replaces it, and every session proxy hands it out from getServletContext. Each proxy
 * answers only the methods its handler names and returns null for the rest. Attributes live in a
 * plain map per context or per session.
 */
package assays;

import static org.junit.Assert.assertTrue;

import assays.com.ApplicationListener;
import assays.com.RequestParser;
import assays.com.SessionListener;
import assays.com.UserHttpSession;
import assays.pri.WebappConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: starts the web application as the servlet container would, with the context
 * parameters of src/main/webapp/WEB-INF/web.xml, and opens user sessions through
 * SessionListener; requests and forms as the pages get them.
 */
public final class TestWebapp {

  /**
   * The path is relative to the working directory, so the tests find web.xml and the log only when
   * run from the project root.
   */
  public static final File WEBAPP = new File("src/main/webapp");
  /**
   * Shared by start, restart and every session proxy; the synchronized methods guard its creation.
   */
  private static ServletContext context = null;

  /**
   * ApplicationListener runs only on the first call; later calls return the same context.
   */
  public static synchronized ServletContext start() throws Exception {
    if (context == null) {
      context = servletContext(readParams());
      new ApplicationListener().contextInitialized(new ServletContextEvent(context));
    }
    return context;
  }

  /**
   * Starts the web application again with some web.xml parameters replaced (WebappConfig is
   * static: there is one application in the JVM); restart of an empty map goes back to web.xml.
   */
  public static synchronized ServletContext restart(Map<String, String> changed) throws Exception {
    // web.xml is always read again first, so changes from an earlier restart do not carry over; an
    // empty map gives the file's values alone.
    HashMap<String, String> params = readParams();
    params.putAll(changed);
    context = servletContext(params);
    new ApplicationListener().contextInitialized(new ServletContextEvent(context));
    return context;
  }

  public static HashMap<String, String> readParams() throws Exception {
    HashMap<String, String> params = new HashMap<String, String>();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File(WEBAPP, "WEB-INF/web.xml"));
    NodeList list = doc.getElementsByTagName("context-param");
    for (int i = 0; i < list.getLength(); i++) {
      Element el = (Element) list.item(i);
      // Only the first param-name and param-value of each context-param count, trimmed; a name
      // given twice keeps its last value.
      params.put(el.getElementsByTagName("param-name").item(0).getTextContent().trim(),
          el.getElementsByTagName("param-value").item(0).getTextContent().trim());
    }
    return params;
  }

  private static ServletContext servletContext(final HashMap<String, String> params) {
    // The attributes start empty for each context, so a restart drops whatever the earlier context
    // stored.
    final HashMap<String, Object> attributes = new HashMap<String, Object>();
    return (ServletContext) Proxy.newProxyInstance(TestWebapp.class.getClassLoader(),
        new Class[] {ServletContext.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getInitParameter")) {
              // An unknown name gives null, as getInitParameter does in a container.
              return params.get((String) args[0]);
            }
            if (name.equals("getRealPath")) {
              return new File(WEBAPP, (String) args[0]).getAbsolutePath();
            }
            if (name.equals("getAttribute")) {
              return attributes.get((String) args[0]);
            }
            if (name.equals("setAttribute")) {
              // setAttribute falls through to the final return null, which fits its void return.
              attributes.put((String) args[0], args[1]);
            }
            return null;
          }
        });
  }

  /** Opens a new HTTP session as the container does and returns its UserHttpSession. */
  public static UserHttpSession newSession() throws Exception {
    start();
    final HashMap<String, Object> attributes = new HashMap<String, Object>();
    // System.nanoTime makes the ids differ between the sessions of one run.
    final String id = "test" + System.nanoTime();
    HttpSession httpSess = (HttpSession) Proxy.newProxyInstance(TestWebapp.class.getClassLoader(),
        new Class[] {HttpSession.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getId")) {
              return id;
            }
            if (name.equals("getServletContext")) {
              // The static field is read at call time, so a session made before a restart sees the
              // new context.
              return context;
            }
            if (name.equals("getAttribute")) {
              return attributes.get((String) args[0]);
            }
            if (name.equals("setAttribute")) {
              attributes.put((String) args[0], args[1]);
            }
            // Identity hashCode and equals make each proxy equal only to itself; without them
            // invoke would return null here, which cannot be unboxed to int or boolean.
            if (name.equals("hashCode")) {
              return System.identityHashCode(proxy);
            }
            if (name.equals("equals")) {
              return proxy == args[0];
            }
            if (name.equals("getLastAccessedTime") || name.equals("getCreationTime")) {
              return System.currentTimeMillis();
            }
            return null;
          }
        });
    // The listener gets the new HttpSession in sessionCreated; the lookup after it returns the
    // UserHttpSession made for it.
    new SessionListener().sessionCreated(new HttpSessionEvent(httpSess));
    return SessionListener.getUserHttpSession(httpSess);
  }

  /** A new session logged in as a new write administrator (first user or the second user). */
  public static UserHttpSession logIn(String login, String password) throws Exception {
    UserHttpSession s = newSession();
    s.openHibSession();
    // The "login/password" pair is set only around this logIn and reset to null before the
    // assertion, so later logins in the JVM do not see it even when this one is refused.
    WebappConfig.setSecondUser(login + "/" + password);
    int answer = s.logIn(login, password);
    WebappConfig.setSecondUser(null);
    assertTrue(answer > 0);
    return s;
  }

  /**
   * A form as RequestParser reads it: pairs of names and values, then files ("file:name" =
   * contents, sent as name.txt; "file:name:path" sends the user's file path).
   */
  public static RequestParser form(UserHttpSession s, String... pairs) throws Exception {
    String boundary = "----f0rm";
    StringBuffer body = new StringBuffer();
    for (int i = 0; i < pairs.length; i += 2) {
      body.append("--").append(boundary).append("\r\n");
      // Example: "file:doc" becomes field doc with file doc.txt; "file:doc:C:/in/a.csv" becomes
      // field doc with file "C:/in/a.csv", since only the first colon after "file:" splits.
      if (pairs[i].startsWith("file:")) {
        String name = pairs[i].substring(5);
        String fileName = name + ".txt";
        int colon = name.indexOf(':');
        if (colon >= 0) {
          fileName = name.substring(colon + 1);
          name = name.substring(0, colon);
        }
        body.append("Content-Disposition: form-data; name=\"").append(name)
            .append("\"; filename=\"").append(fileName).append("\"\r\n")
            .append("Content-Type: application/octet-stream\r\n\r\n");
      } else {
        body.append("Content-Disposition: form-data; name=\"").append(pairs[i]).append("\"\r\n\r\n");
      }
      // The value follows its part's headers and blank line; pairs needs an even length, or
      // pairs[i + 1] throws.
      body.append(pairs[i + 1]).append("\r\n");
    }
    // The closing boundary carries a trailing "--", which ends the multipart body.
    body.append("--").append(boundary).append("--\r\n");
    RequestParser form = new RequestParser(s);
    form.parseRequest(request(new HashMap<String, List<String>>(),
        "multipart/form-data; boundary=" + boundary, body.toString().getBytes("ISO-8859-1")));
    return form;
  }

  /** A request of pairs of names and values; a name given again has more values. */
  public static HttpServletRequest request(String... pairs) {
    // LinkedHashMap keeps names in first-use order for getParameterNames.
    Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
    for (int i = 0; i < pairs.length; i += 2) {
      if (!params.containsKey(pairs[i])) {
        params.put(pairs[i], new ArrayList<String>());
      }
      // Example: request("a", "1", "a", "2") gives getParameter("a") = "1" and
      // getParameterValues("a") = {"1", "2"}.
      params.get(pairs[i]).add(pairs[i + 1]);
    }
    return request(params, null, null);
  }

  /** A request with parameters, content type and body (null: none). */
  public static HttpServletRequest request(final Map<String, List<String>> params,
      final String contentType, final byte[] body) {
    return (HttpServletRequest) Proxy.newProxyInstance(TestWebapp.class.getClassLoader(),
        new Class[] {HttpServletRequest.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getParameter")) {
              List<String> v = params.get((String) args[0]);
              return v == null ? null : v.get(0);
            }
            if (name.equals("getParameterValues")) {
              List<String> v = params.get((String) args[0]);
              return v == null ? null : v.toArray(new String[v.size()]);
            }
            if (name.equals("getParameterNames")) {
              return Collections.enumeration(params.keySet());
            }
            if (name.equals("getContentType")) {
              return contentType;
            }
            if (name.equals("getInputStream")) {
              // Each getInputStream call starts a fresh stream at the first byte of the same body.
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

  /** The contents of a file as UTF-8 text. */
  public static String read(File file) throws IOException {
    // The whole file goes into one array, its length cast to int, and readFully fails if the file
    // ends early.
    byte[] bytes = new byte[(int) file.length()];
    DataInputStream in = new DataInputStream(new FileInputStream(file));
    in.readFully(bytes);
    in.close();
    return new String(bytes, "UTF-8");
  }
}
