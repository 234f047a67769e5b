<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserBrowser,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayUser,assays.hibernate.AssayUserRights,assays.hibernate.TechnologyAccess,java.util.Iterator" %>
<%!
  // One table row per object the user has a role in: name, then creator/modifier/owner or
  // granted by/to or user
  private static String rows(UserBrowser ub) {
    StringBuffer sb = new StringBuffer();
    for (Iterator it = ub.iterator(); it.hasNext();) {
      String row = (String) it.next();
      if (row == null) continue;
      sb.append("<tr><td>").append(Util.getHTMLString(row).replaceAll("\t", "</td><td>")).append("</td></tr>\n");
    }
    return sb.toString();
  }
%>
<%
  // User browser: the study groups and assays a user created, changed or owns, and the user's
  // rights and technology access; administrators may choose the user (user=<id>)
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  userSession.openHibSession();
  AssayUser user = userSession.getCurrentUser();
  String userId = request.getParameter("user");
  if (userSession.isAdminSession() && userId != null && userId.length() > 0) {
    user = (AssayUser) userSession.getObjectById(AssayUser.class, userId);
  }
  UserBrowser ub = new UserBrowser(userSession, user);
%>
<html>
<head><title>AIMS - user browser</title></head>
<body>
<h1>User browser: <%= Util.getHTMLString(user.getLoginName()) %></h1>
<% if (userSession.isAdminSession()) { %>
<form method="get" action="UserBrowser.jsp">User <select name="user">
<% for (Iterator it = userSession.getAllObjects(AssayUser.class).iterator(); it.hasNext();) { AssayUser u = (AssayUser) it.next(); %>
<option value="<%= u.getId() %>"<%= u.getId().equals(user.getId()) ? " selected" : "" %>><%= Util.getHTMLString(u.getLoginName()) %></option>
<% } %>
</select> <input type="submit" value="Show"></form>
<% } %>
<h2>Study groups</h2>
<% int count = ub.processStudyTable(); %>
<% if (count >= 1000) { %><p><%= count %> study groups: too many to list.</p><% } else if (count >= 0) { %>
<table border="1"><tr><th>Study group</th><th>Created</th><th>Changed</th><th>Owner</th></tr>
<%= rows(ub) %></table><% } %>
<h2>Assays</h2>
<% count = ub.processAssayTable(); %>
<% if (count >= 1000) { %><p><%= count %> assays: too many to list.</p><% } else if (count >= 0) { %>
<table border="1"><tr><th>Assay</th><th>Created</th><th>Changed</th><th></th></tr>
<%= rows(ub) %></table><% } %>
<h2>Rights</h2>
<% if (ub.processTable(AssayUserRights.class)) { %>
<table border="1"><tr><th>Rights</th><th>Created</th><th>Changed</th><th>Granted by</th><th>Granted to</th></tr>
<%= rows(ub) %></table><% } %>
<h2>Technology access</h2>
<% if (ub.processTable(TechnologyAccess.class)) { %>
<table border="1"><tr><th>Access</th><th>Created</th><th>Changed</th><th>User</th></tr>
<%= rows(ub) %></table><% } %>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
