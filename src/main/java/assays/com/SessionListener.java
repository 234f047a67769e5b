/*
 * Keeps a static map from each container HttpSession to its UserHttpSession wrapper, filled when
 * the container reports a new session and emptied when it reports one destroyed. Other code looks
 * wrappers up through getUserHttpSession and counts them with getConcurrentUsers.
 */
package assays.com;

import java.util.HashMap;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public final class SessionListener implements HttpSessionListener {
    // list of active user sessions
    private static HashMap<HttpSession,UserHttpSession> userSessions =
                                       new HashMap<HttpSession,UserHttpSession>();

    public SessionListener() {
    }

    public void sessionCreated(HttpSessionEvent e) {
        HttpSession httpSess = e.getSession();
        synchronized(userSessions) {
            if(! userSessions.containsKey(httpSess))
                userSessions.put(httpSess, new UserHttpSession(httpSess));
        }

    }

    public void sessionDestroyed(HttpSessionEvent e) {
        HttpSession httpSess = e.getSession();
        synchronized(userSessions) {
            UserHttpSession session = userSessions.get(httpSess);
            if(session != null) {
                // The wrapper gets the session's last access time before it is dropped from the
                // map.
                session.destroySession(httpSess.getLastAccessedTime());
                userSessions.remove(httpSess);
            }
        }
    }

    public static int getConcurrentUsers() {
        // Reads the map without the lock that the event handlers use.
        return userSessions.size();
    }
    public static UserHttpSession getUserHttpSession(HttpSession httpSess) {
        return userSessions.get(httpSess);
    }


}
