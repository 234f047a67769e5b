<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util" %>
<%
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  String message = null;
  String prompter = "";
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod())) {
      userSession.setCurrentTechnology(request.getParameter("technology"));
      if (userSession.getCurrentTechnologyId() != null) {
        response.sendRedirect("index.jsp");
        return;
      }
      message = UserHttpSession.getMyMessage(14);
    }
    Long currentId = userSession.getCurrentTechnologyId();
    if (currentId == null) {
      prompter = userSession.getTechnologyPrompter();
    } else {
      prompter = userSession.getTechnologyPrompter(currentId.toString());
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
  } finally {
    userSession.closeAllSessions();
  }
%>
<html>
<head><title>AIMS - technology</title></head>
<body>
<h1>Choose the technology</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<p>Current technology: <%= userSession.getCurrentTechnologyId() == null ? "none chosen" : Util.getHTMLString(userSession.getTechnologyName()) %></p>
<% if (prompter == null || prompter.indexOf("<option") < 0) { %>
<p>There is no technology for you.</p>
<% } else { %>
<form method="post" action="technology.jsp">
<select name="technology">
<%= prompter %>
</select>
<input type="submit" value="Choose">
</form>
<% } %>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
