<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayUser,assays.hibernate.UserGroup,assays.hibernate.UserGroupMembership,java.util.Iterator,java.util.List" %>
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
        message = userSession.deletePersistent(UserGroupMembership.class, request) ? "Membership deleted." : UserHttpSession.getMyMessage(1);
      } else {
        // 0 saved, 3 the user is already a member of the group, 1 failed
        int code = action.equals("add") ? userSession.addUserGroupMembership(request) : userSession.updateUserGroupMembership(request);
        message = code == 0 ? "Membership saved." : UserHttpSession.getMyMessage(code);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    UserGroupMembership editMemb = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      editMemb = (UserGroupMembership) userSession.getObjectById(UserGroupMembership.class, editId);
    }
    List memberships = userSession.getAllObjects(UserGroupMembership.class);
%>
<html>
<head><title>AIMS - group memberships</title></head>
<body>
<h1>Group memberships</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>User</th><th>Group</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = memberships.iterator();
    while (iter.hasNext()) {
      UserGroupMembership memb = (UserGroupMembership) iter.next();
      AssayUser user = memb.getTheUser();
      UserGroup group = memb.getBelongsTo();
%>
<tr>
<td><%= user == null ? "" : Util.getHTMLString(user.getLoginName()) %></td>
<td><%= group == null ? "" : Util.getHTMLString(group.getVisibleName()) %></td>
<td><%= memb.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="memberships.jsp?edit=<%= memb.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) {
     Long userId = null;
     Long groupId = null;
     if (editMemb != null) {
       if (editMemb.getTheUser() != null) userId = editMemb.getTheUser().getId();
       if (editMemb.getBelongsTo() != null) groupId = editMemb.getBelongsTo().getId();
     }
%>
<h2><%= editMemb == null ? "Add a member" : "Change the membership" %></h2>
<form method="post" action="memberships.jsp">
<input type="hidden" name="action" value="<%= editMemb == null ? "add" : "update" %>">
<% if (editMemb != null) { %><input type="hidden" name="sysId" value="<%= editMemb.getId() %>"><% } %>
<table>
<tr><td>User</td><td><select name="theuser"><%= userSession.getAssayUserPrompter(userId) %></select></td></tr>
<tr><td>Group</td><td><select name="belongsto"><%= editMemb == null ? userSession.getUserGroupPrompter() : userSession.getObjectPrompter(UserGroup.class, groupId) %></select></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= editMemb == null ? "" : Util.getHTMLString(editMemb.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (editMemb != null) { %>
<form method="post" action="memberships.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= editMemb.getId() %>">
Delete this membership: <input type="submit" value="Delete">
</form>
<% } %>
<% if (editMemb != null) { %><p><a href="memberships.jsp">Add a member</a></p><% } %>
<% } %>
<p><a href="groups.jsp">User groups</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
