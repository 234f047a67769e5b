<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  String message = null;
  if (userSession == null) {
    message = "No session.";
  } else if ("POST".equals(request.getMethod())) {
    // logIn: -1 no such user or wrong password, 0 no technology assigned,
    // 1 logged in, 2 logged in and the start page is to be shown first
    int answer = -1;
    try {
      userSession.openHibSession();
      answer = userSession.logIn(request.getParameter("username"), request.getParameter("password"));
    } catch (Exception ex) {
      answer = -2;
      message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    } finally {
      userSession.closeAllSessions();
    }
    if (answer == 1) {
      response.sendRedirect(userSession.getCurrentTechnologyId() == null ? "technology.jsp" : "index.jsp");
      return;
    } else if (answer == 2) {
      response.sendRedirect("index.jsp");
      return;
    } else if (answer == 0) {
      message = "No technology is assigned to you.";
    } else if (answer == -1) {
      message = "Wrong user name or password.";
    }
  }
%>
<html>
<head><title>AIMS - log in</title></head>
<body>
<h1>Log in</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<form method="post" action="login.jsp">
<table>
<tr><td>User name</td><td><input type="text" name="username"></td></tr>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
</table>
<input type="submit" value="Log in">
</form>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
