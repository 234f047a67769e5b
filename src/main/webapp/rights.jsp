<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayUser,assays.hibernate.AssayUserRights,assays.hibernate.UserGroup,assays.hibernate.UserGroupMembership,assays.hibernate.UserGroupRights,java.util.HashSet,java.util.Iterator,java.util.List" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  boolean isAdmin = userSession.isAdminSession();
  Long myId = userSession.getCurrentUserId();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      boolean done = false;
      if (action.equals("addUser")) {
        done = userSession.addUserRights(request);
      } else if (action.equals("updateUser")) {
        done = userSession.updateUserRights(request);
      } else if (action.equals("addGroup")) {
        done = userSession.addUserGroupRights(request);
      } else if (action.equals("updateGroup")) {
        done = userSession.updateUserGroupRights(request);
      }
      message = done ? "Rights saved." : UserHttpSession.getMyMessage(1);
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    // an administrator sees and grants for everybody; a user for himself and his groups
    HashSet myGroups = new HashSet();
    List memberships = userSession.getAllObjects(UserGroupMembership.class);
    Iterator iter = memberships.iterator();
    while (iter.hasNext()) {
      UserGroupMembership memb = (UserGroupMembership) iter.next();
      if (memb.getTheUser() != null && memb.getBelongsTo() != null && memb.getTheUser().getId().equals(myId)) {
        myGroups.add(memb.getBelongsTo().getId());
      }
    }
    AssayUserRights editUser = null;
    UserGroupRights editGroup = null;
    String editId = request.getParameter("editUser");
    if (editId != null && editId.length() > 0) {
      editUser = (AssayUserRights) userSession.getObjectById(AssayUserRights.class, editId);
    }
    editId = request.getParameter("editGroup");
    if (editId != null && editId.length() > 0) {
      editGroup = (UserGroupRights) userSession.getObjectById(UserGroupRights.class, editId);
    }
    List userRights = userSession.getAllObjects(AssayUserRights.class);
    List groupRights = userSession.getAllObjects(UserGroupRights.class);
%>
<html>
<head><title>AIMS - rights</title></head>
<body>
<h1>User rights</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Granted by</th><th>Granted to</th><th>Access</th><th>Define views</th><th>Comment</th><th></th></tr>
<%
    iter = userRights.iterator();
    while (iter.hasNext()) {
      AssayUserRights rights = (AssayUserRights) iter.next();
      AssayUser by = rights.getGrantedBy();
      AssayUser to = rights.getGrantedTo();
      if (!isAdmin && (by == null || !by.getId().equals(myId))) continue;
%>
<tr>
<td><%= by == null ? "" : Util.getHTMLString(by.getLoginName()) %></td>
<td><%= to == null ? "everyone" : Util.getHTMLString(to.getLoginName()) %></td>
<td><%= rights.getAccessRightText() %></td>
<td><%= rights.getDefineViewRightText() %></td>
<td><%= rights.getVisualComment() %></td>
<td><a href="rights.jsp?editUser=<%= rights.getId() %>">change</a></td>
</tr>
<%
    }
%>
</table>
<%
    Long byId = myId;
    Long toId = null;
    if (editUser != null) {
      if (editUser.getGrantedBy() != null) byId = editUser.getGrantedBy().getId();
      if (editUser.getGrantedTo() != null) toId = editUser.getGrantedTo().getId();
    }
%>
<h2><%= editUser == null ? "Grant user rights" : "Change user rights" %></h2>
<form method="post" action="rights.jsp">
<input type="hidden" name="action" value="<%= editUser == null ? "addUser" : "updateUser" %>">
<% if (editUser != null) { %><input type="hidden" name="sysId" value="<%= editUser.getId() %>"><% } %>
<table>
<tr><td>Granted by</td><td><select name="grantby">
<% if (isAdmin) { %><%= userSession.getAssayUserPrompter(byId) %><% } else { %><option value="<%= myId %>"><%= Util.getHTMLString(userSession.getCurrentUser().getLoginName()) %><% } %>
</select></td></tr>
<tr><td>Granted to</td><td><select name="grantto"><%= userSession.getAssayUserPrompter(toId) %><option value=""<%= editUser != null && toId == null ? " selected" : "" %>>everyone</select></td></tr>
<tr><td>Access</td><td><select name="rights"><%= editUser == null ? AssayUserRights.getAccessRightSelectionNew() : editUser.getAccessRightSelection() %></select></td></tr>
<tr><td>Define views</td><td><input type="checkbox" name="defineView" value="1"<%= editUser != null && editUser.canDefineView() ? " checked" : "" %>></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= editUser == null ? "" : Util.getHTMLString(editUser.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>

<h1>Group rights</h1>
<table border="1">
<tr><th>Granted by group</th><th>Granted to group</th><th>Access</th><th>Define views</th><th>Comment</th><th></th></tr>
<%
    iter = groupRights.iterator();
    while (iter.hasNext()) {
      UserGroupRights rights = (UserGroupRights) iter.next();
      UserGroup by = rights.getGrantedBy();
      UserGroup to = rights.getGrantedTo();
      if (!isAdmin && (by == null || !myGroups.contains(by.getId()))) continue;
%>
<tr>
<td><%= by == null ? "" : Util.getHTMLString(by.getVisibleName()) %></td>
<td><%= to == null ? "" : Util.getHTMLString(to.getVisibleName()) %></td>
<td><%= rights.getAccessRightText() %></td>
<td><%= rights.getDefineViewRightText() %></td>
<td><%= rights.getVisualComment() %></td>
<td><a href="rights.jsp?editGroup=<%= rights.getId() %>">change</a></td>
</tr>
<%
    }
%>
</table>
<%
    byId = null;
    toId = null;
    if (editGroup != null) {
      if (editGroup.getGrantedBy() != null) byId = editGroup.getGrantedBy().getId();
      if (editGroup.getGrantedTo() != null) toId = editGroup.getGrantedTo().getId();
    }
%>
<h2><%= editGroup == null ? "Grant group rights" : "Change group rights" %></h2>
<form method="post" action="rights.jsp">
<input type="hidden" name="action" value="<%= editGroup == null ? "addGroup" : "updateGroup" %>">
<% if (editGroup != null) { %><input type="hidden" name="sysId" value="<%= editGroup.getId() %>"><% } %>
<table>
<tr><td>Granted by group</td><td><select name="grantby"><%= isAdmin ? userSession.getObjectPrompter(UserGroup.class, byId) : userSession.getUserGroupPrompter(byId, myId) %></select></td></tr>
<tr><td>Granted to group</td><td><select name="grantto"><%= userSession.getObjectPrompter(UserGroup.class, toId) %></select></td></tr>
<tr><td>Access</td><td><select name="rights"><%= editGroup == null ? UserGroupRights.getAccessRightSelectionNew() : editGroup.getAccessRightSelection() %></select></td></tr>
<tr><td>Define views</td><td><input type="checkbox" name="defineView" value="1"<%= editGroup != null && editGroup.canDefineView() ? " checked" : "" %>></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= editGroup == null ? "" : Util.getHTMLString(editGroup.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<p><a href="grantedrights.jsp">Rights granted by me</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
