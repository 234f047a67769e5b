<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.UserGroup,java.util.Iterator,java.util.List" %>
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
      boolean done = false;
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        if (action.equals("add")) {
          done = userSession.addUserGroup(request);
        } else if (action.equals("update")) {
          done = userSession.updateUserGroup(request);
        } else if (action.equals("delete")) {
          done = userSession.deleteUserGroup(request);
        }
        message = done ? (action.equals("delete") ? "Group deleted." : "Group saved.") : UserHttpSession.getMyMessage(1);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    UserGroup editGroup = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      editGroup = (UserGroup) userSession.getObjectById(UserGroup.class, editId);
    }
    List groups = userSession.getAllObjects(UserGroup.class);
%>
<html>
<head><title>AIMS - user groups</title></head>
<body>
<h1>User groups</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Default group</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = groups.iterator();
    while (iter.hasNext()) {
      UserGroup group = (UserGroup) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(group.getVisibleName()) %></td>
<td><%= group.isDefault() ? "yes" : "" %></td>
<td><%= group.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="groups.jsp?edit=<%= group.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= editGroup == null ? "Add a group" : "Change group " + Util.getHTMLString(editGroup.getVisibleName()) %></h2>
<form method="post" action="groups.jsp">
<input type="hidden" name="action" value="<%= editGroup == null ? "add" : "update" %>">
<% if (editGroup != null) { %><input type="hidden" name="sysId" value="<%= editGroup.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= editGroup == null ? "" : Util.getHTMLString(editGroup.getVisibleName()) %>"></td></tr>
<tr><td>Default group for new users</td><td><input type="checkbox" name="default" value="1"<%= editGroup != null && editGroup.isDefault() ? " checked" : "" %>></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= editGroup == null ? "" : Util.getHTMLString(editGroup.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (editGroup != null) { %>
<form method="post" action="groups.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= editGroup.getId() %>">
Delete this group and its group rights: <input type="submit" value="Delete">
</form>
<p><a href="groups.jsp">Add a group</a></p>
<% } %>
<% } %>
<p><a href="memberships.jsp">Group memberships</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
