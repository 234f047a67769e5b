<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.hibernate.MetadataManager,assays.hibernate.Parameter" %>
<%@ include file="datahelper.jspf" %>
<%!
  // one filter row: the key (property), its value and the "begins with" flag
  static String filterRow(UserHttpSession s, String keyName, String valueName, String flagPrefix, String property, String label) {
    String value = s.getFilterValue(flagPrefix + property);
    boolean begins = value != null && value.endsWith("%");
    if (begins) value = value.substring(0, value.length() - 1);
    return "<tr><td>" + Util.getHTMLString(label) + "<input type=\"hidden\" name=\"" + keyName + "\" value=\"" + property + "\"></td>"
      + "<td><input type=\"text\" name=\"" + valueName + "\" value=\"" + (value == null ? "" : Util.getHTMLString(value)) + "\"></td>"
      + "<td><input type=\"checkbox\" name=\"" + flagPrefix + property + "\" value=\"1\"" + (begins ? " checked" : "") + "> begins with</td></tr>\n";
  }
%>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  if (userSession.getCurrentTechnologyId() == null) {
    response.sendRedirect("technology.jsp");
    return;
  }
  if (request.getParameter("cancel") != null) {
    userSession.cancelFilter();
    response.sendRedirect("assays.jsp");
    return;
  }
  if ("POST".equals(request.getMethod())) {
    userSession.setFilter(request);
    response.sendRedirect("assays.jsp");
    return;
  }
  try {
    userSession.openHibSession();
    List params = userSession.getAllParametersSorted(2);
%>
<html>
<head><title>AIMS - filter</title></head>
<body>
<h1>Filter</h1>
<% if (userSession.isFilter()) { %><p><%= Util.getHTMLString(userSession.getFilterText()) %> (<a href="filter.jsp?cancel=1">cancel the filter</a>)</p><% } %>
<form method="post" action="filter.jsp">
<%-- each key list starts with an empty pair: FilterObject reads a list of more than one key --%>
<input type="hidden" name="sw_key" value=""><input type="hidden" name="sw_value" value="">
<input type="hidden" name="sg_key" value=""><input type="hidden" name="sg_value" value="">
<input type="hidden" name="key" value=""><input type="hidden" name="value" value="">
<table>
<tr><th colspan="3"><%= MetadataManager.getTopPlural() %></th></tr>
<tr><td>Identifier begins with</td><td><input type="text" name="sw_id12" value="<%= userSession.getFilterValue("sw_id12") == null ? "" : Util.getHTMLString(userSession.getFilterValue("sw_id12")) %>"></td><td></td></tr>
<%= filterRow(userSession, "sw_key", "sw_value", "sw_", "visibleName", "Name") %>
<%
    for (Iterator it = params.iterator(); it.hasNext(); ) {
      Parameter p = (Parameter) it.next();
      String f = p.getViewColumnNamef();
      if (f != null && !f.equals("")) out.print(filterRow(userSession, "sw_key", "sw_value", "sw_", f, p.getVisibleName()));
    }
%>
<tr><th colspan="3"><%= MetadataManager.getMiddlePlural() %></th></tr>
<tr><td>Identifier begins with</td><td><input type="text" name="sg_id12" value="<%= userSession.getFilterValue("sg_id12") == null ? "" : Util.getHTMLString(userSession.getFilterValue("sg_id12")) %>"></td><td></td></tr>
<%= filterRow(userSession, "sg_key", "sg_value", "sg_", "visibleName", "Name") %>
<%
    for (Iterator it = params.iterator(); it.hasNext(); ) {
      Parameter p = (Parameter) it.next();
      String f = p.getStgrColumnNamef();
      if (f != null && !f.equals("")) out.print(filterRow(userSession, "sg_key", "sg_value", "sg_", f, p.getVisibleName()));
    }
%>
<tr><th colspan="3"><%= MetadataManager.getBottomPlural() %></th></tr>
<%= filterRow(userSession, "key", "value", "", "identifString", "Identifier") %>
<%= filterRow(userSession, "key", "value", "", "visibleName", "Name") %>
<%
    for (Iterator it = params.iterator(); it.hasNext(); ) {
      Parameter p = (Parameter) it.next();
      String f = p.getAssayColumnNamef();
      if (f != null && !f.equals("")) out.print(filterRow(userSession, "key", "value", "", f, p.getVisibleName()));
    }
%>
</table>
<input type="submit" value="Filter">
</form>
<p><a href="assays.jsp"><%= MetadataManager.getBottomPlural() %></a> | <a href="studygroups.jsp"><%= MetadataManager.getMiddlePlural() %></a> | <a href="views.jsp"><%= MetadataManager.getTopPlural() %></a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
