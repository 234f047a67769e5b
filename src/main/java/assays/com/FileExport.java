package assays.com;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This servlet sends the file requested via a "file" parameter
 * from the user's data or protocol technology directory as an attachment
 * named by the "user" parameter
 */
public class FileExport extends HttpServlet {

    static final long serialVersionUID = 0;

    /**
     * Handle "GET" requests
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

	// Set up response
	response.setContentType("text/html");

	// Check if user logged in
	HttpSession session = request.getSession(true);
	UserHttpSession userSession = SessionListener.getUserHttpSession(session);
	if (userSession == null || userSession.getCurrentUser() == null)
	    return;

	String filename = request.getParameter("file");
	String username = request.getParameter("user");
	if (filename == null) {
	    return;
	}

        File ptd = userSession.getProtTechnDirectory();
        File dtd = userSession.getDataTechnDirectory();
        File in = null;
        File dir = null;
        if (filename.indexOf("dat") > 0) {
          in = new File(dtd,filename);
          dir = dtd;
        }
        if (filename.indexOf("pro") > 0) {
          in = new File(ptd,filename);
          dir = ptd;
        }
        if (in == null) return;
        // the requested file must stay inside its directory
        if (dir != null && !in.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return;

	response.reset();
	response.setContentType("application/x-unknown"); 
	response.setHeader("Head","aaaa");
	response.addHeader("Content-Disposition", "attachment; filename=" + username);

	if (!in.exists()) {
	    // If file does not exist, send a 404 HTTP error
	    response.sendError (HttpServletResponse.SC_NOT_FOUND, "File not found");
	} else {
	    try {
                FileInputStream fin = new FileInputStream(in);
                if (fin == null) {
                    return;
                }                
		ServletOutputStream outputStream = response.getOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = fin.read(buffer)) >= 0)
		    outputStream.write(buffer, 0, len);
		fin.close();
		outputStream.flush();
		outputStream.close();
	    } catch (Exception e) {
	    }
	}
    }
}
