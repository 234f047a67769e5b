<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.CommonParameter,assays.hibernate.Technology,java.util.Iterator,java.util.List" %>
<%!
  private static String num(Integer value) {
    return value == null ? "0" : value.toString();
  }

  private static String check(String name, boolean on) {
    return "<input type=\"checkbox\" name=\"" + name + "\" value=\"1\"" + (on ? " checked" : "") + ">";
  }

  private static boolean used(String colName) {
    return colName != null && colName.length() > 0;
  }
%>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  // scope=template: the common parameters without technology, which a new technology copies
  boolean template = "template".equals(request.getParameter("scope"));
  if (template ? !userSession.isAdminSession() : userSession.getCurrentTechnologyId() == null || !userSession.isConfigSession()) {
    response.sendRedirect("index.jsp");
    return;
  }
  Technology techn = template ? null : userSession.getCurrentTechnology();
  String scope = template ? "template" : "technology";
  boolean canWrite = template ? userSession.isWriteAdminSession() : userSession.isWriteConfigSession();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        // addCommonParameter/updateCommonParameter: 0 saved, 10 long name missing, 1 failed; 3 name already used
        String visname = request.getParameter("visname").trim();
        if (visname.equals("")) visname = request.getParameter("longname").trim();
        AssayPersistent same = (AssayPersistent) userSession.getObjectByNameForTechnology(CommonParameter.class, techn, visname);
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          code = action.equals("add") ? userSession.addCommonParameter(request, techn) : userSession.updateCommonParameter(request);
        }
        message = code == 0 ? "Common parameter saved." : UserHttpSession.getMyMessage(code);
        if (code == 0 && !template) userSession.buildMetaData();
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    CommonParameter edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (CommonParameter) userSession.getObjectById(CommonParameter.class, editId);
    }
    List list = userSession.getAllObjectsForTechnology(CommonParameter.class, techn);
    String colName = edit == null ? "" : used(edit.getAssayColumnName()) ? edit.getAssayColumnName()
        : used(edit.getStgrColumnName()) ? edit.getStgrColumnName() : edit.getViewColumnName();
%>
<html>
<head><title>AIMS - common parameters</title></head>
<body>
<h1>Common parameters <%= template ? "for new technologies" : "of " + Util.getHTMLString(userSession.getTechnologyName()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Long name</th><th>Upload name</th><th>Assay column / number</th><th>Group column / number</th><th>View column / number</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      CommonParameter obj = (CommonParameter) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getLongName()) %></td>
<td><%= Util.getHTMLString(obj.getUploadName()) %></td>
<td><%= Util.getHTMLString(obj.getAssayColumnName()) %> / <%= num(obj.getAssayViewColumnNumber()) %></td>
<td><%= Util.getHTMLString(obj.getStgrColumnName()) %> / <%= num(obj.getStgrViewColumnNumber()) %></td>
<td><%= Util.getHTMLString(obj.getViewColumnName()) %> / <%= num(obj.getViewViewColumnNumber()) %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="commonparams.jsp?scope=<%= scope %>&amp;edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a common parameter" : "Change common parameter " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="commonparams.jsp">
<input type="hidden" name="scope" value="<%= scope %>">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Long name</td><td colspan="3"><input type="text" name="longname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getLongName()) %>"></td></tr>
<tr><td>Name (empty: long name)</td><td colspan="3"><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>Column (visibleName, comment, creator, createDate, modifier, modifDate, protocolFiles, dataFiles, identifString, simsCollectionName, simsRefId, ...)</td>
<td colspan="3"><input type="text" name="ascolname" value="<%= Util.getHTMLString(colName) %>"></td></tr>
<tr><th></th><th>Assays</th><th>Groups</th><th>Views</th></tr>
<tr><td>Used</td><td><%= check("botuse", edit == null || used(edit.getAssayColumnName())) %></td>
<td><%= check("miduse", edit == null || used(edit.getStgrColumnName())) %></td>
<td><%= check("topuse", edit == null || used(edit.getViewColumnName())) %></td></tr>
<tr><td>Column number in the list</td><td><input type="text" size="3" name="ascolnum" value="<%= edit == null ? "0" : num(edit.getAssayViewColumnNumber()) %>"></td>
<td><input type="text" size="3" name="sgcolnum" value="<%= edit == null ? "0" : num(edit.getStgrViewColumnNumber()) %>"></td>
<td><input type="text" size="3" name="v1colnum" value="<%= edit == null ? "0" : num(edit.getViewViewColumnNumber()) %>"></td></tr>
<tr><td>Sortable</td><td><%= check("assort", edit != null && edit.isAssaySortable()) %></td>
<td><%= check("sgsort", edit != null && edit.isStgrSortable()) %></td>
<td><%= check("v1sort", edit != null && edit.isViewSortable()) %></td></tr>
<tr><td>Show in filter</td><td colspan="3"><%= check("rpshow", edit != null && edit.isShowInFilter()) %></td></tr>
<tr><td>Comment</td><td colspan="3"><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="commonparams.jsp?scope=<%= scope %>">Add a common parameter</a></p><% } %>
<% } %>
<p><% if (!template) { %><a href="commonparams.jsp?scope=template">Common parameters for new technologies</a><% } else if (userSession.getCurrentTechnologyId() != null) { %><a href="commonparams.jsp">Common parameters of the current technology</a><% } %></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
