<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.Parameter,assays.hibernate.ParameterGroup,assays.hibernate.ParameterType,java.util.Iterator,java.util.List" %>
<%!
  private static String num(Integer value) {
    return value == null ? "0" : value.toString();
  }

  private static String field(String name, String value, int size) {
    return "<input type=\"text\" size=\"" + size + "\" name=\"" + name + "\" value=\"" + Util.getHTMLString(value) + "\">";
  }

  private static String check(String name, boolean on) {
    return "<input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (on ? " checked" : "") + ">";
  }
%>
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
        // addParameter/updateParameter: 0 saved, 10 long name missing, 1 failed;
        // 3 name or assay column already used in the technology
        String visname = request.getParameter("visname").trim();
        if (visname.equals("")) visname = request.getParameter("longname").trim();
        String sysId = request.getParameter("sysId");
        AssayPersistent same = (AssayPersistent) userSession.getObjectByNameForTechnology(Parameter.class, userSession.getCurrentTechnology(), visname);
        String ascolname = request.getParameter("ascolname").trim();
        AssayPersistent sameCol = ascolname.equals("") ? null : (AssayPersistent) userSession.getParameterByAssayColumnName(Parameter.class, userSession.getCurrentTechnology(), ascolname);
        int code = 3;
        if ((same == null || same.getId().toString().equals(sysId)) && (sameCol == null || sameCol.getId().toString().equals(sysId))) {
          code = action.equals("add") ? userSession.addParameter(request, userSession.getCurrentTechnology()) : userSession.updateParameter(request);
        }
        message = code == 0 ? "Parameter saved." : UserHttpSession.getMyMessage(code);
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
    Parameter edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (Parameter) userSession.getObjectById(Parameter.class, editId);
    }
    List list = userSession.getAllObjectsForTechnology(Parameter.class);
%>
<html>
<head><title>AIMS - parameters</title></head>
<body>
<h1>Parameters of <%= Util.getHTMLString(userSession.getTechnologyName()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Long name</th><th>Upload name</th><th>Group</th><th>Type</th><th>Required</th>
<th>Assay column / number</th><th>Group column / number</th><th>View column / number</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      Parameter obj = (Parameter) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getLongName()) %></td>
<td><%= Util.getHTMLString(obj.getUploadName()) %></td>
<td><%= obj.getParameterGroup() == null ? "" : Util.getHTMLString(obj.getParameterGroup().getVisibleName()) %></td>
<td><%= obj.getParameterType() == null ? "" : Util.getHTMLString(obj.getParameterType().getVisibleName()) %></td>
<td><%= obj.isRequired() ? "yes" : "" %></td>
<td><%= Util.getHTMLString(obj.getAssayColumnName()) %> / <%= num(obj.getAssayViewColumnNumber()) %></td>
<td><%= Util.getHTMLString(obj.getStgrColumnName()) %> / <%= num(obj.getStgrViewColumnNumber()) %></td>
<td><%= Util.getHTMLString(obj.getViewColumnName()) %> / <%= num(obj.getViewViewColumnNumber()) %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="parameters.jsp?edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a parameter" : "Change parameter " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="parameters.jsp">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Long name</td><td colspan="3"><%= field("longname", edit == null ? "" : edit.getLongName(), 40) %></td></tr>
<tr><td>Name (empty: long name)</td><td colspan="3"><%= field("visname", edit == null ? "" : edit.getVisibleName(), 20) %></td></tr>
<tr><td>Upload name (empty: long name)</td><td colspan="3"><%= field("uploadname", edit == null ? "" : edit.getUploadName(), 20) %></td></tr>
<tr><td>Group</td><td colspan="3"><select name="group"><%= userSession.getObjectPrompter(ParameterGroup.class, edit == null || edit.getParameterGroup() == null ? null : edit.getParameterGroup().getId()) %></select></td></tr>
<tr><td>Type</td><td colspan="3"><select name="type"><%= userSession.getObjectPrompterForTechnology(ParameterType.class, edit == null || edit.getParameterType() == null ? null : edit.getParameterType().getId()) %></select></td></tr>
<tr><td>Required</td><td><%= check("required", edit != null && edit.isRequired()) %></td>
<td>Show in filter</td><td><%= check("rpshow", edit != null && edit.isShowInFilter()) %></td></tr>
<tr><th></th><th>Assays</th><th>Groups</th><th>Views</th></tr>
<tr><td>Column (f001 ...)</td><td><%= field("ascolname", edit == null ? "" : edit.getAssayColumnName(), 6) %></td>
<td><%= field("sgcolname", edit == null ? "" : edit.getStgrColumnName(), 6) %></td>
<td><%= field("v1colname", edit == null ? "" : edit.getViewColumnName(), 6) %></td></tr>
<tr><td>Column number in the list</td><td><%= field("ascolnum", edit == null ? "0" : num(edit.getAssayViewColumnNumber()), 3) %></td>
<td><%= field("sgcolnum", edit == null ? "0" : num(edit.getStgrViewColumnNumber()), 3) %></td>
<td><%= field("v1colnum", edit == null ? "0" : num(edit.getViewViewColumnNumber()), 3) %></td></tr>
<tr><td>Sortable</td><td><%= check("assort", edit != null && edit.isAssaySortable()) %></td>
<td><%= check("sgsort", edit != null && edit.isStgrSortable()) %></td>
<td><%= check("v1sort", edit != null && edit.isViewSortable()) %></td></tr>
<tr><td>Row in the form</td><td><%= field("asrownum", edit == null ? "0" : num(edit.getAssayRowNumber()), 3) %></td>
<td><%= field("sgrownum", edit == null ? "0" : num(edit.getStgrRowNumber()), 3) %></td>
<td><%= field("v1rownum", edit == null ? "0" : num(edit.getViewRowNumber()), 3) %></td></tr>
<tr><td>Note to display</td><td colspan="3"><%= field("notetd", edit == null ? "" : edit.getNoteToDisplay(), 40) %></td></tr>
<tr><td>Comment</td><td colspan="3"><%= field("comment", edit == null ? "" : edit.getComment(), 40) %></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="parameters.jsp">Add a parameter</a></p><% } %>
<% } %>
<p><a href="paramgroups.jsp">Parameter groups</a> | <a href="paramtypes.jsp">Parameter types</a> | <a href="columns.jsp?level=2">Column layout</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
