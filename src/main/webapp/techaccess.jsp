<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.Technology,assays.hibernate.TechnologyAccess,java.util.Iterator,java.util.List" %>
<%!
  private static String rightsInput(String name, Integer value) {
    return "<input type=\"text\" size=\"5\" name=\"" + name + "\" value=\"" + (value == null ? "0" : value.toString()) + "\">";
  }
%>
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
      } else if (action.equals("delete")) {
        message = userSession.deletePersistent(TechnologyAccess.class, request) ? "Access deleted." : UserHttpSession.getMyMessage(1);
      } else {
        boolean done = action.equals("add") ? userSession.addTechnologyAccess(request) : userSession.updateTechnologyAccess(request);
        message = done ? "Access saved." : UserHttpSession.getMyMessage(1);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    TechnologyAccess edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (TechnologyAccess) userSession.getObjectById(TechnologyAccess.class, editId);
    }
    List list = userSession.getAllObjects(TechnologyAccess.class);
%>
<html>
<head><title>AIMS - technology access</title></head>
<body>
<h1>Technology access</h1>
<p>Rights: 0 none; 1000 read, 2000 write, 3000 power (create: above 0 may create).</p>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>User</th><th>Technology</th><th>Create groups</th><th>Create views</th><th>Vocabularies</th><th>Configuration</th><th>Data export</th><th>File export</th><th>Data transfer</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      TechnologyAccess obj = (TechnologyAccess) iter.next();
%>
<tr>
<td><%= obj.getUser() == null ? "" : Util.getHTMLString(obj.getUser().getLoginName()) %></td>
<td><%= obj.getTechnology() == null ? "all" : Util.getHTMLString(obj.getTechnology().getVisibleName()) %></td>
<td><%= obj.getCanCreateSGX() %></td>
<td><%= obj.getCanCreateViewX() %></td>
<td><%= obj.getVocabularyAccess() %></td>
<td><%= obj.getConfigurationAccess() %></td>
<td><%= obj.getDataExportRights() %></td>
<td><%= obj.getDataFileExportRightsX() %></td>
<td><%= obj.getDataTransferRightsX() %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="techaccess.jsp?edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Give access" : "Change access" %></h2>
<form method="post" action="techaccess.jsp">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>User</td><td><select name="user"><%= userSession.getAssayUserPrompter(edit == null || edit.getUser() == null ? null : edit.getUser().getId()) %></select></td></tr>
<tr><td>Technology</td><td><select name="technology"><option value="">all</option><%= userSession.getObjectPrompter(Technology.class, edit == null || edit.getTechnology() == null ? null : edit.getTechnology().getId()) %></select></td></tr>
<tr><td>Create groups</td><td><%= rightsInput("createSG", edit == null ? null : edit.getCanCreateSGX()) %></td></tr>
<tr><td>Create views</td><td><%= rightsInput("createView", edit == null ? null : edit.getCanCreateViewX()) %></td></tr>
<tr><td>Vocabularies</td><td><%= rightsInput("vocabAccess", edit == null ? null : edit.getVocabularyAccess()) %></td></tr>
<tr><td>Configuration</td><td><%= rightsInput("configAccess", edit == null ? null : edit.getConfigurationAccess()) %></td></tr>
<tr><td>Data export</td><td><%= rightsInput("dataExport", edit == null ? null : edit.getDataExportRights()) %></td></tr>
<tr><td>File export</td><td><%= rightsInput("fileExport", edit == null ? null : edit.getDataFileExportRightsX()) %></td></tr>
<tr><td>Data transfer</td><td><%= rightsInput("dataTransfer", edit == null ? null : edit.getDataTransferRightsX()) %></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %>
<form method="post" action="techaccess.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= edit.getId() %>">
Delete this access: <input type="submit" value="Delete">
</form>
<% } %>
<% if (edit != null) { %><p><a href="techaccess.jsp">Give access</a></p><% } %>
<% } %>
<p><a href="technologies.jsp">Technologies</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
