package assays.com;

import assays.pri.WebappConfig;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Class ApplicationListener is a listener,
 * that initializes WebappConfig object
 * on application initialization,
 * and destroys it during destruction
 */
public final class ApplicationListener implements ServletContextListener {

    /**
     * context initialization
     */
    public void contextInitialized(ServletContextEvent e) {
	WebappConfig.contextInitialized(e);
	UserHttpSession.init();
    }

    /**
     * context destruction
     */
    public void contextDestroyed(ServletContextEvent e) {
	WebappConfig.destroy();
    }
}
