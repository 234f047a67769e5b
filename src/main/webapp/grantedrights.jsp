<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayUser" %>
<%
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  Long myId = userSession.getCurrentUserId();
  String message = null;
  String table = "";
  String prompter = "";
  try {
    userSession.openHibSession();
    // the group rights shown are those granted by this group: the chosen one, else the own default group
    Long groupId = null;
    String group = request.getParameter("group");
    if (group != null && group.length() > 0) {
      groupId = new Long(Util.getLongValue(group));
    } else {
      AssayUser me = (AssayUser) userSession.getObjectById(AssayUser.class, myId);
      if (me.getDefaultUserGroup() != null) groupId = me.getDefaultUserGroup().getId();
    }
    table = userSession.createGrantedRights(groupId == null ? 0L : groupId.longValue());
    prompter = userSession.getUserGroupPrompter(groupId, myId);
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
  } finally {
    userSession.closeAllSessions();
  }
%>
<html>
<head><title>AIMS - granted rights</title></head>
<body>
<h1>Rights granted by <%= Util.getHTMLString(userSession.getUserString()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<form method="get" action="grantedrights.jsp">
Group rights granted by my group <select name="group"><%= prompter %></select>
<input type="submit" value="Show">
</form>
<%= table %>
<p><a href="rights.jsp">User rights and group rights</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
