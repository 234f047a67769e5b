package assays.com;

import java.io.IOException;

/**
 * Runs the procedure named by the context parameter "logoutproc" when a user logs out.
 */
public final class LogoutProc {

    private LogoutProc() {
    }

    /**
     * Starts the command line; the log out does not wait for it. A command that cannot be
     * started is logged.
     * @param command String, command line of the procedure
     */
    public static void execLogoutProc(String command) {
        try {
            Process proc = Runtime.getRuntime().exec(command);
            // the procedure gets no input
            proc.getOutputStream().close();
        }
        catch (IOException ex) {
            Util.writeLog("Logout procedure", ex.getMessage(), command);
        }
    }
}
