<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.MetadataManager,assays.hibernate.TransferType,java.util.Iterator,java.util.List" %>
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
      } else {
        // addTransferType/updateTransferType: 0 saved, 10 name, abbreviation or level missing, 1 failed; 3 name already used
        AssayPersistent same = (AssayPersistent) userSession.getObjectByName(TransferType.class, request.getParameter("visname").trim());
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          code = action.equals("add") ? userSession.addTransferType(request) : userSession.updateTransferType(request);
        }
        message = code == 0 ? "Transfer type saved." : UserHttpSession.getMyMessage(code);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    TransferType edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (TransferType) userSession.getObjectById(TransferType.class, editId);
    }
    List list = userSession.getAllObjects(TransferType.class);
%>
<html>
<head><title>AIMS - transfer types</title></head>
<body>
<h1>Transfer types</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Abbreviation</th><th>From level</th><th>Data directory</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      TransferType obj = (TransferType) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getAbbr()) %></td>
<td><%= Util.getHTMLString(MetadataManager.getLevelName(obj.getTransferFromLevel())) %></td>
<td><%= Util.getHTMLString(obj.getVisibleDataDirectory()) %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="transfertypes.jsp?edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a transfer type" : "Change transfer type " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="transfertypes.jsp">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>Abbreviation</td><td><input type="text" name="abbr" value="<%= edit == null ? "" : Util.getHTMLString(edit.getAbbr()) %>"></td></tr>
<tr><td>From level</td><td><select name="fromLevel"><%= MetadataManager.getLevelPrompter(edit == null ? null : edit.getTransferFromLevel()) %></select></td></tr>
<tr><td>Data directory</td><td><input type="text" name="dataDir" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleDataDirectory()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="transfertypes.jsp">Add a transfer type</a></p><% } %>
<% } %>
<p><a href="technologies.jsp">Technologies</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
