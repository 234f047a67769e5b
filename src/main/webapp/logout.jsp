<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession" %>
<%
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession != null) {
    userSession.logOut();
  }
%>
<html>
<head><title>AIMS - log out</title></head>
<body>
<h1>Log out</h1>
<p>You are logged out.</p>
<p><a href="login.jsp">Log in</a></p>
</body>
</html>
