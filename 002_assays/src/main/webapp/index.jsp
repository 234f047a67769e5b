<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util" %>
<%
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  boolean loggedIn = userSession != null && userSession.getCurrentUser() != null;
%>
<html>
<head><title>AIMS</title></head>
<body>
<h1>AIMS</h1>
<% if (!loggedIn) { %>
<p>You are not logged in.</p>
<p><a href="login.jsp">Log in</a></p>
<% } else { %>
<p>User: <%= Util.getHTMLString(userSession.getUserString()) %><br>
Technology: <%= userSession.getCurrentTechnologyId() == null ? "none chosen" : Util.getHTMLString(userSession.getTechnologyName()) %></p>
<ul>
<li><a href="technology.jsp">Choose the technology</a></li>
<li><a href="settings.jsp">Own settings</a></li>
<% if (userSession.isAdminSession()) { %>
<li><a href="users.jsp">Users</a></li>
<li><a href="groups.jsp">User groups</a></li>
<li><a href="memberships.jsp">Group memberships</a></li>
<li><a href="version.jsp">Database version check and repair</a></li>
<% } %>
<li><a href="rights.jsp">User rights and group rights</a></li>
<li><a href="grantedrights.jsp">Rights granted by me</a></li>
<li><a href="logout.jsp">Log out</a></li>
</ul>
<% } %>
</body>
</html>
