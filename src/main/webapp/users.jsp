<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayProjectPartner,assays.hibernate.AssayUser,assays.hibernate.UserGroup,java.util.Iterator,java.util.List" %>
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
        message = userSession.deleteUser(request) ? "User deleted." : UserHttpSession.getMyMessage(1);
      } else {
        // addUser/updateUser: 0 saved, 10 mandatory value missing, 3 login name already used, 1 failed
        int code = action.equals("add") ? userSession.addUser(request) : userSession.updateUser(request);
        message = code == 0 ? "User saved." : UserHttpSession.getMyMessage(code);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    String editId = request.getParameter("edit");
    AssayUser editUser = null;
    if (canWrite && editId != null && editId.length() > 0) {
      editUser = (AssayUser) userSession.getObjectById(AssayUser.class, editId);
    }
    List users = userSession.getAllObjects(AssayUser.class);
%>
<html>
<head><title>AIMS - users</title></head>
<body>
<h1>Users</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Login name</th><th>Name</th><th>Administration</th><th>Id prefix</th><th>Default group</th><th>Project partner</th><th>FTP allowed</th><th>FTP directory</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = users.iterator();
    while (iter.hasNext()) {
      AssayUser user = (AssayUser) iter.next();
      UserGroup group = user.getDefaultUserGroup();
      AssayProjectPartner partner = user.getProjectPartner();
%>
<tr>
<td><%= Util.getHTMLString(user.getLoginName()) %></td>
<td><%= Util.getHTMLString(user.getVisibleName()) %></td>
<td><%= user.getAdminRightText() %></td>
<td><%= Util.getHTMLString(user.getIdPrefix()) %></td>
<td><%= group == null ? "" : Util.getHTMLString(group.getVisibleName()) %></td>
<td><%= partner == null ? "" : Util.getHTMLString(partner.getVisibleName()) %></td>
<td><%= user.isFtpAllowed() ? "yes" : "no" %></td>
<td><%= Util.getHTMLString(user.getFtpDirectory()) %></td>
<td><%= user.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="users.jsp?edit=<%= user.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) {
     Long groupId = null;
     Long partnerId = null;
     if (editUser != null) {
       if (editUser.getDefaultUserGroup() != null) groupId = editUser.getDefaultUserGroup().getId();
       if (editUser.getProjectPartner() != null) partnerId = editUser.getProjectPartner().getId();
     }
%>
<h2><%= editUser == null ? "Add a user" : "Change user " + Util.getHTMLString(editUser.getLoginName()) %></h2>
<form method="post" action="users.jsp">
<input type="hidden" name="action" value="<%= editUser == null ? "add" : "update" %>">
<% if (editUser != null) { %><input type="hidden" name="sysId" value="<%= editUser.getId() %>"><% } %>
<table>
<tr><td>Login name</td><td><input type="text" name="loginName" value="<%= editUser == null ? "" : Util.getHTMLString(editUser.getLoginName()) %>"></td></tr>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= editUser == null ? "" : Util.getHTMLString(editUser.getVisibleName()) %>"></td></tr>
<% if (editUser == null) { %>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
<% } %>
<tr><td>Id prefix</td><td><input type="text" name="idPrefix" value="<%= editUser == null ? "" : Util.getHTMLString(editUser.getIdPrefix()) %>"></td></tr>
<tr><td>Administration</td><td><select name="adminrights"><%= editUser == null ? AssayUser.getAdminRightSelectionNew() : editUser.getAdminRightSelection() %></select></td></tr>
<tr><td>Default group</td><td><select name="defaultgroup"><%= userSession.getObjectPrompter(UserGroup.class, groupId) %></select></td></tr>
<tr><td>Project partner</td><td><select name="projectpartner"><option value=""><%= userSession.getObjectPrompter(AssayProjectPartner.class, partnerId) %></select></td></tr>
<tr><td>Start with the start page</td><td><input type="checkbox" name="startWithWelcome" value="1"<%= editUser != null && editUser.isWithWelcomeStart() ? " checked" : "" %>></td></tr>
<tr><td>FTP allowed</td><td><input type="checkbox" name="ftpAllow" value="1"<%= editUser != null && editUser.isFtpAllowed() ? " checked" : "" %>></td></tr>
<tr><td>FTP directory</td><td><input type="text" name="ftpDir" value="<%= editUser == null ? "" : Util.getHTMLString(editUser.getFtpDirectory()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= editUser == null ? "" : Util.getHTMLString(editUser.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (editUser != null) { %>
<h2>New password for <%= Util.getHTMLString(editUser.getLoginName()) %></h2>
<form method="post" action="users.jsp">
<input type="hidden" name="action" value="update">
<input type="hidden" name="sysId" value="<%= editUser.getId() %>">
<input type="hidden" name="loginName" value="<%= Util.getHTMLString(editUser.getLoginName()) %>">
<input type="hidden" name="visname" value="<%= Util.getHTMLString(editUser.getVisibleName()) %>">
<input type="hidden" name="idPrefix" value="<%= Util.getHTMLString(editUser.getIdPrefix()) %>">
<input type="hidden" name="adminrights" value="<%= editUser.getAdminRights() == null ? "0" : editUser.getAdminRights().toString() %>">
<input type="hidden" name="defaultgroup" value="<%= groupId == null ? "" : groupId.toString() %>">
<input type="hidden" name="projectpartner" value="<%= partnerId == null ? "" : partnerId.toString() %>">
<input type="hidden" name="startWithWelcome" value="<%= editUser.isWithWelcomeStart() ? "1" : "0" %>">
<input type="hidden" name="ftpAllow" value="<%= editUser.isFtpAllowed() ? "1" : "0" %>">
<input type="hidden" name="ftpDir" value="<%= Util.getHTMLString(editUser.getFtpDirectory()) %>">
<input type="hidden" name="comment" value="<%= Util.getHTMLString(editUser.getComment()) %>">
Password <input type="password" name="password">
<input type="submit" value="Set password">
</form>
<h2>Delete user <%= Util.getHTMLString(editUser.getLoginName()) %></h2>
<form method="post" action="users.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= editUser.getId() %>">
Its rights and group memberships are deleted with it.
<input type="submit" value="Delete">
</form>
<p><a href="users.jsp">Add a user</a></p>
<% } %>
<% } %>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
