<%@ page contentType="text/html; charset=UTF-8" import="assays.com.RequestParserAjax,assays.com.SessionListener,assays.com.TransferExport,assays.com.UserHttpSession,assays.com.Util,java.util.ArrayList,java.util.Arrays,java.util.List" %>
<%
  // File export queue: the data and protocol files of views, groups or assays are queued
  // (pending_exports) with the user's FTP settings, or with the FTP settings given here
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null || userSession.getCurrentTechnologyId() == null || !userSession.hasDataFileExportRights()) {
    response.sendRedirect("index.jsp");
    return;
  }
  String message = null;
  String level = request.getParameter("level");
  if (level == null) level = "group";
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod())) {
      List ids = new ArrayList();
      if ("1".equals(request.getParameter("batch"))) {
        ids.addAll(Arrays.asList(userSession.getViewBatchManager().getBatchArray()));
      } else {
        String[] parts = request.getParameter("ids").trim().split("[ ,;]+");
        for (int i = 0; i < parts.length; i++) {
          if (parts[i].length() > 0) ids.add(new Long(parts[i]));
        }
      }
      String email = request.getParameter("email");
      boolean done;
      String server = request.getParameter("ftpserver");
      if (server != null && server.length() > 0) {
        RequestParserAjax ftp = new RequestParserAjax(userSession);
        ftp.setParameter("ftpusername", request.getParameter("ftpusername"));
        ftp.setParameter("ftppassword", request.getParameter("ftppassword"));
        ftp.setParameter("ftpserver", server);
        ftp.setParameter("ftpdirectory", request.getParameter("ftpdirectory"));
        done = TransferExport.makeFileExport(userSession, email, level, ids, ftp);
      } else {
        done = TransferExport.makeFileExport(userSession, email, level, ids);
      }
      message = done ? "Queued the files of " + ids.size() + " object(s)." : UserHttpSession.getMyMessage(1);
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  } finally {
    userSession.closeAllSessions();
  }
%>
<html>
<head><title>AIMS - file export</title></head>
<body>
<h1>File export</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<form method="post" action="fileexport.jsp">
<table>
<tr><td>Level</td><td><select name="level">
<option value="view"<%= level.equals("view") ? " selected" : "" %>>views</option>
<option value="group"<%= level.equals("group") ? " selected" : "" %>>study groups</option>
<option value="assay"<%= level.equals("assay") ? " selected" : "" %>>assays</option>
</select></td></tr>
<tr><td>Ids (separated by commas)</td><td><input name="ids" size="40"> or <input type="checkbox" name="batch" value="1"> the batch selection</td></tr>
<tr><td>E-mail for feedback</td><td><input name="email"></td></tr>
<tr><td colspan="2">FTP settings (leave the server empty to use your own settings)</td></tr>
<tr><td>Server</td><td><input name="ftpserver"></td></tr>
<tr><td>User name</td><td><input name="ftpusername"></td></tr>
<tr><td>Password</td><td><input type="password" name="ftppassword"></td></tr>
<tr><td>Directory</td><td><input name="ftpdirectory"></td></tr>
</table>
<input type="submit" value="Queue">
</form>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
