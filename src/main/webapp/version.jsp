<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.VersionNumber,java.util.Iterator,java.util.List" %>
<%
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  if (!userSession.isAdminSession()) {
    response.sendRedirect("index.jsp");
    return;
  }
  String dbVersion = request.getParameter("dbversion");
  if (dbVersion == null) {
    dbVersion = "";
  }
  dbVersion = dbVersion.trim();
  String message = null;
  List versions = null;
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && request.getParameter("repair") != null) {
      if (userSession.isWriteAdminSession()) {
        if (userSession.repair20090704()) {
          message = "repair20090704 done.";
        }
      } else {
        message = UserHttpSession.getMyMessage(6);
      }
      userSession.openHibSession();
    } else if (dbVersion.length() > 0) {
      // "OK", "NOK" (no version row), "Inappropriate db version n" or the error text
      message = "Version check " + dbVersion + ": " + userSession.checkDataBaseVersion(dbVersion);
    }
    versions = userSession.getAllObjects(VersionNumber.class);
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
  } finally {
    userSession.closeAllSessions();
  }
%>
<html>
<head><title>AIMS - database version</title></head>
<body>
<h1>Database version</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Version</th><th>Comment</th></tr>
<%
  if (versions != null) {
    Iterator iter = versions.iterator();
    while (iter.hasNext()) {
      VersionNumber vn = (VersionNumber) iter.next();
%>
<tr><td><%= vn.getVersionNumber() %></td><td><%= vn.getVisualComment() %></td></tr>
<%
    }
  }
%>
</table>
<form method="post" action="version.jsp">
Check the database against version <input type="text" name="dbversion" value="<%= Util.getHTMLString(dbVersion) %>">
<input type="submit" name="check" value="Check">
</form>
<% if (userSession.isWriteAdminSession()) { %>
<form method="post" action="version.jsp">
Rename the common parameter column aliquotId to simsRefId:
<input type="submit" name="repair" value="repair20090704">
</form>
<% } %>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
