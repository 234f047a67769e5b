<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.ParameterGroup,java.util.Iterator,java.util.List" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  if (userSession.getCurrentTechnologyId() == null || !userSession.isConfigSession()) {
    response.sendRedirect("index.jsp");
    return;
  }
  boolean canWrite = userSession.isWriteConfigSession();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        // addParameterGroup/updateParameterGroup: 0 saved, 10 name missing, 1 failed; 3 name already used
        AssayPersistent same = (AssayPersistent) userSession.getObjectByName(ParameterGroup.class, request.getParameter("visname").trim());
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          code = action.equals("add") ? userSession.addParameterGroup(request) : userSession.updateParameterGroup(request);
        }
        message = code == 0 ? "Parameter group saved." : UserHttpSession.getMyMessage(code);
        if (code == 0) userSession.buildMetaData();
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    ParameterGroup edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (ParameterGroup) userSession.getObjectById(ParameterGroup.class, editId);
    }
    List list = userSession.getAllObjects(ParameterGroup.class);
%>
<html>
<head><title>AIMS - parameter groups</title></head>
<body>
<h1>Parameter groups</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Short name</th><th>Assay position</th><th>Group position</th><th>View position</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      ParameterGroup obj = (ParameterGroup) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getShortName()) %></td>
<td><%= obj.getAssayPosition() %></td>
<td><%= obj.getStgrPosition() %></td>
<td><%= obj.getViewPosition() %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="paramgroups.jsp?edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a parameter group" : "Change parameter group " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="paramgroups.jsp">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>Short name</td><td><input type="text" name="shortname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getShortName()) %>"></td></tr>
<tr><td>Assay position</td><td><input type="text" size="5" name="assayPosition" value="<%= edit == null ? "0" : String.valueOf(edit.getAssayPosition()) %>"></td></tr>
<tr><td>Group position</td><td><input type="text" size="5" name="stgrPosition" value="<%= edit == null ? "0" : String.valueOf(edit.getStgrPosition()) %>"></td></tr>
<tr><td>View position</td><td><input type="text" size="5" name="viewPosition" value="<%= edit == null ? "0" : String.valueOf(edit.getViewPosition()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="paramgroups.jsp">Add a parameter group</a></p><% } %>
<% } %>
<p><a href="parameters.jsp">Parameters</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
