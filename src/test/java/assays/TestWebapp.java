package assays;

import assays.com.ApplicationListener;
import assays.com.SessionListener;
import assays.com.UserHttpSession;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helper: starts the web application as the servlet container would, with the context
 * parameters of 002_assays/src/main/webapp/WEB-INF/web.xml, and opens user sessions through
 * SessionListener.
 */
public final class TestWebapp {

  public static final File WEBAPP = new File("002_assays/src/main/webapp");
  private static ServletContext context = null;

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
      params.put(el.getElementsByTagName("param-name").item(0).getTextContent().trim(),
          el.getElementsByTagName("param-value").item(0).getTextContent().trim());
    }
    return params;
  }

  private static ServletContext servletContext(final HashMap<String, String> params) {
    final HashMap<String, Object> attributes = new HashMap<String, Object>();
    return (ServletContext) Proxy.newProxyInstance(TestWebapp.class.getClassLoader(),
        new Class[] {ServletContext.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getInitParameter")) {
              return params.get((String) args[0]);
            }
            if (name.equals("getRealPath")) {
              return new File(WEBAPP, (String) args[0]).getAbsolutePath();
            }
            if (name.equals("getAttribute")) {
              return attributes.get((String) args[0]);
            }
            if (name.equals("setAttribute")) {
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
    final String id = "test" + System.nanoTime();
    HttpSession httpSess = (HttpSession) Proxy.newProxyInstance(TestWebapp.class.getClassLoader(),
        new Class[] {HttpSession.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) {
            String name = m.getName();
            if (name.equals("getId")) {
              return id;
            }
            if (name.equals("getServletContext")) {
              return context;
            }
            if (name.equals("getAttribute")) {
              return attributes.get((String) args[0]);
            }
            if (name.equals("setAttribute")) {
              attributes.put((String) args[0], args[1]);
            }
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
    new SessionListener().sessionCreated(new HttpSessionEvent(httpSess));
    return SessionListener.getUserHttpSession(httpSess);
  }
}
