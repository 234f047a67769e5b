<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.Technology,java.util.Iterator,java.util.List" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  if (!userSession.isAdminSession()) {
    response.sendRedirect("index.jsp");
    return;
  }
  boolean canWrite = userSession.isWriteAdminSession();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        // addTechnology/updateTechnology: 0 saved, 10 name or prefix missing, 1 failed; 3 name already used
        AssayPersistent same = (AssayPersistent) userSession.getObjectByName(Technology.class, request.getParameter("visname").trim());
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          code = action.equals("add") ? userSession.addTechnology(request) : userSession.updateTechnology(request);
        }
        message = code == 0 ? "Technology saved." : UserHttpSession.getMyMessage(code);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    Technology edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (Technology) userSession.getObjectById(Technology.class, editId);
    }
    List list = userSession.getAllObjects(Technology.class);
%>
<html>
<head><title>AIMS - technologies</title></head>
<body>
<h1>Technologies</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Id prefix</th><th>FTP directory</th><th>Transfer type</th><th>Public</th><th>Id generation</th><th>View levels</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      Technology obj = (Technology) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getIdPrefix()) %></td>
<td><%= Util.getHTMLString(obj.getVisibleFtpDirectory()) %></td>
<td><%= obj.getTransferType() == null ? "" : Util.getHTMLString(obj.getTransferType().getVisibleName()) %></td>
<td><%= obj.isPublic() ? "yes" : "" %></td>
<td><%= obj.useIdGeneration() ? "yes" : "" %></td>
<td><%= obj.showViewLevels() ? "yes" : "" %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="technologies.jsp?edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a technology (copies the common parameters)" : "Change technology " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="technologies.jsp">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>Id prefix</td><td><input type="text" name="idPrefix" value="<%= edit == null ? "" : Util.getHTMLString(edit.getIdPrefix()) %>"></td></tr>
<tr><td>FTP directory</td><td><input type="text" name="ftpDir" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleFtpDirectory()) %>"></td></tr>
<tr><td>Transfer type</td><td><select name="transfertype"><%= userSession.getTransferTypePrompter(edit == null || edit.getTransferType() == null ? null : edit.getTransferType().getId()) %></select></td></tr>
<tr><td>Public</td><td><input type="checkbox" name="public" value="1"<%= edit != null && edit.isPublic() ? " checked" : "" %>></td></tr>
<tr><td>Id generation</td><td><input type="checkbox" name="useIdGener" value="1"<%= edit != null && edit.useIdGeneration() ? " checked" : "" %>></td></tr>
<tr><td>Show view levels</td><td><input type="checkbox" name="showViewB" value="1"<%= edit != null && edit.showViewLevels() ? " checked" : "" %>></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="technologies.jsp">Add a technology</a></p><% } %>
<% } %>
<p><a href="techaccess.jsp">Technology access</a> | <a href="transfertypes.jsp">Transfer types</a> | <a href="commonparams.jsp?scope=template">Common parameters for new technologies</a> | <a href="paramtypes.jsp?scope=template">Parameter types for new technologies</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
