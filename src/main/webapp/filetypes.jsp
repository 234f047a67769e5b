<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.DataType,assays.hibernate.ProtocolType,java.util.Iterator,java.util.List" %>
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
  // kind=protocol: protocol file types, else data file types
  boolean protocol = "protocol".equals(request.getParameter("kind"));
  Class cl = protocol ? ProtocolType.class : DataType.class;
  String kind = protocol ? "protocol" : "data";
  boolean canWrite = userSession.isWriteConfigSession();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        // add/updateDataType, add/updateProtocolType: 0 saved, 10 name missing, 1 failed; 3 name already used in the technology
        AssayPersistent same = (AssayPersistent) userSession.getObjectByNameForTechnology(cl, userSession.getCurrentTechnology(), request.getParameter("visname").trim());
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          if (protocol) {
            code = action.equals("add") ? userSession.addProtocolType(request, userSession.getCurrentTechnology()) : userSession.updateProtocolType(request);
          } else {
            code = action.equals("add") ? userSession.addDataType(request, userSession.getCurrentTechnology()) : userSession.updateDataType(request);
          }
        }
        message = code == 0 ? "File type saved." : UserHttpSession.getMyMessage(code);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    AssayPersistent edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (AssayPersistent) userSession.getObjectById(cl, editId);
    }
    List list = userSession.getAllObjectsForTechnology(cl);
%>
<html>
<head><title>AIMS - <%= kind %> file types</title></head>
<body>
<h1><%= protocol ? "Protocol" : "Data" %> file types of <%= Util.getHTMLString(userSession.getTechnologyName()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>File extension</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      AssayPersistent obj = (AssayPersistent) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(protocol ? ((ProtocolType) obj).getFileExtension() : ((DataType) obj).getFileExtension()) %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="filetypes.jsp?kind=<%= kind %>&amp;edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a " + kind + " file type" : "Change " + kind + " file type " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="filetypes.jsp">
<input type="hidden" name="kind" value="<%= kind %>">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>File extension</td><td><input type="text" name="extension" value="<%= edit == null ? "" : Util.getHTMLString(protocol ? ((ProtocolType) edit).getFileExtension() : ((DataType) edit).getFileExtension()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="filetypes.jsp?kind=<%= kind %>">Add a <%= kind %> file type</a></p><% } %>
<% } %>
<p><a href="filetypes.jsp?kind=<%= protocol ? "data" : "protocol" %>"><%= protocol ? "Data" : "Protocol" %> file types</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
