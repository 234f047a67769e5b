<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.RequestParser,assays.com.ViewGroupManager,assays.hibernate.DataType,assays.hibernate.MetadataManager,assays.hibernate.Parameter,assays.hibernate.ProtocolType,assays.hibernate.StudyGroup,assays.hibernate.StudyView,assays.hibernate.TempMetaData" %>
<%@ include file="datahelper.jspf" %>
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
  String message = null;
  boolean showForm = false;
  StudyGroup formGroup = null;     // values shown in the form
  String identif = "", identifString = "";
  ViewGroupManager vgm = userSession.getViewGroupManager();
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod())) {
      RequestParser form = new RequestParser(userSession);
      form.parseRequest(request);
      String action = form.getParameter("action");
      int r = 1;
      if ("add".equals(action) ? !userSession.isCreateSession()
          : userSession.getCurrentStudyGroup() != null && userSession.getGrantedRights(userSession.getCurrentStudyGroup()) < 3000) {
        r = 6;
      } else if ("add".equals(action)) {
        r = userSession.addStudyGroup(form);
        if (r == 2) formGroup = userSession.getTempStudyGroup();
      } else if ("update".equals(action)) {
        r = userSession.updateStudyGroup(form);
        if (r == 2) formGroup = userSession.getCurrentStudyGroup();
      } else if ("delete".equals(action)) {
        r = userSession.deleteStudyGroup(form.getParameter("sysId"));
      }
      if (r == 2) {
        showForm = true;
        identif = form.getParameter("identif");
        identifString = userSession.isStudyIdGener() ? form.getParameter("identifString") : form.getParameter("identifStringUser");
        message = "Invalid values " + UserHttpSession.getMyMessage(8);
      } else {
        message = r == 0 ? MetadataManager.getMiddleSingular() + " " + action + (action.endsWith("e") ? "d." : "ed.") : UserHttpSession.getMyMessage(r == 6 ? 6 : 1);
      }
      userSession.openHibSession();
    } else {
      String view = request.getParameter("view");
      if ("all".equals(view)) vgm.setGroupViewId(null);
      else if (view != null) vgm.setGroupViewId(new Long(view));
      if (request.getParameter("sort") != null) userSession.setGroupSortCol(request.getParameter("sort"));
      String edit = request.getParameter("edit");
      if (edit != null) {
        userSession.setCurrentStudyGroup(edit);
        formGroup = userSession.getCurrentStudyGroup();
        identifString = formGroup.getIdentifString();
        userSession.newProtocolFileString(1, formGroup.getProtocolFiles(), formGroup.getId());
        userSession.newDataFileString(1, formGroup.getDataFiles(), formGroup.getId());
        showForm = true;
      } else if (request.getParameter("add") != null && !userSession.isCreateSession()) {
        message = UserHttpSession.getMyMessage(6);
      } else if (request.getParameter("add") != null) {
        userSession.newProtocolFileString(1, "", null);
        userSession.newDataFileString(1, "", null);
        int max = userSession.getStudyGroupMax();
        identif = String.valueOf(max);
        identifString = userSession.makeStudyGroupIdentif(max);
        showForm = true;
      }
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex;
    showForm = false;
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    Long technId = userSession.getCurrentTechnologyId();
%>
<html>
<head><title>AIMS - <%= MetadataManager.getMiddlePlural() %></title>
<script type="text/javascript" src="data.js"></script>
<style>#kluda { background-color: #F0C0C0; } .normalu, .normalo { font-weight: bold; }</style>
</head>
<body>
<h1><%= MetadataManager.getMiddlePlural() %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<%
    if (showForm) {
      boolean update = formGroup != null && formGroup.getId() != null;
      boolean canChange = !update || userSession.getGrantedRights(formGroup) >= 3000;
      List dataTypes = userSession.getAllObjectsForTechnology(DataType.class);
      List protocolTypes = userSession.getAllObjectsForTechnology(ProtocolType.class);
%>
<script type="text/javascript">
var dataPrefix = 'stgrd', protocolPrefix = 'stgrp';
var dataTypes = <%= typesScript(dataTypes) %>, protocolTypes = <%= typesScript(protocolTypes) %>;
</script>
<h2><%= update ? "Change " + Util.getHTMLString(formGroup.getIdentifString()) : "Add" %></h2>
<form method="post" action="studygroups.jsp" enctype="multipart/form-data">
<input type="hidden" name="action" value="<%= update ? "update" : "add" %>">
<% if (update) { %><input type="hidden" name="sysId" value="<%= formGroup.getId() %>"><% } %>
<input type="hidden" name="identif" value="<%= Util.getHTMLString(identif) %>">
<table>
<% if (userSession.isStudyIdGener()) { %>
<input type="hidden" name="identifString" value="<%= Util.getHTMLString(identifString) %>">
<tr><td>Identifier</td><td><%= Util.getHTMLString(identifString) %></td></tr>
<% } else { %>
<tr><td>Identifier</td><td><input type="text" name="identifStringUser" value="<%= Util.getHTMLString(identifString) %>"<%= userSession.getFieldBackgr("identifStringUser", 0) %>></td></tr>
<% } %>
<tr><td>Name</td><td><input type="text" name="stgrId" value="<%= formGroup == null ? "" : Util.getHTMLString(formGroup.getVisibleName()) %>"></td></tr>
<%
      for (Iterator it = userSession.getAllParametersSorted(1).iterator(); it.hasNext(); ) {
        Parameter p = (Parameter) it.next();
        String f = p.getStgrColumnNameF();
        if (f == null || f.equals("")) continue;
%>
<tr><td><%= Util.getHTMLString(p.getVisibleName()) %></td><td><%= userSession.getParameterHTML(f, p, fieldValue(formGroup, f), true, 0) %></td></tr>
<%    } %>
<tr><td>Comment</td><td><textarea name="comment" cols="36" rows="3"<%= userSession.getFieldBackgr("comment", 0) %>><%= formGroup == null || formGroup.getComment() == null ? "" : Util.getHTMLString(formGroup.getComment()) %></textarea></td></tr>
<tr><td>Protocol files</td><td><%= fileFields("stgrp", userSession.getProtocolFileString(), formGroup, !protocolTypes.isEmpty()) %></td></tr>
<tr><td>Data files</td><td><%= fileFields("stgrd", userSession.getDataFileString(), formGroup, !dataTypes.isEmpty()) %></td></tr>
</table>
<% if (canChange) { %><input type="submit" value="Save"><% } else { %><p><%= UserHttpSession.getMyMessage(6) %></p><% } %>
</form>
<% if (update) { %>
<% if (canChange) { %>
<form method="post" action="studygroups.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= formGroup.getId() %>">
Delete this <%= MetadataManager.getMiddleSingular() %> and its <%= MetadataManager.getBottomPlural() %>: <input type="submit" value="Delete">
</form>
<% } %>
<p><a href="assays.jsp?group=<%= formGroup.getId() %>">Its <%= MetadataManager.getBottomPlural() %></a> | <a href="assays.jsp?add=1&amp;group=<%= formGroup.getId() %>">add one</a></p>
<% } %>
<p><a href="studygroups.jsp">List</a></p>
<%
    } else {
      MetadataManager mdm = userSession.getMetadataManager();
      TempMetaData[] cols = mdm.getStudyGroupParameterArray();
      byte[] index = mdm.getStudyGroupIndexArray();
      int total = vgm.getGroupTotal();
      int limit = userSession.getViewLimit();
      int start = Util.getIntegerValue(request.getParameter("start"));
      if (start < 0 || start >= total) start = 0;
      Long viewId = vgm.getGroupViewId();
      List groups = userSession.getAllGroups(technId, viewId, start);
%>
<p><%= total %> in all<%= viewId == null ? "" : " of " + MetadataManager.getTopSingular(userSession.getTopNum()) + " " + Util.getHTMLString(((StudyView) userSession.getObjectById(StudyView.class, viewId)).getIdentifString()) + " (<a href=\"studygroups.jsp?view=all\">all</a>)" %>.
<% if (userSession.isFilter()) { %><%= Util.getHTMLString(userSession.getFilterText()) %> (<a href="filter.jsp?cancel=1">cancel the filter</a>)<% } %></p>
<table border="1">
<tr><th class="<%= userSession.getGroupSortId("identifString") %>"><a href="studygroups.jsp?sort=identifString">Identifier</a></th>
<th class="<%= userSession.getGroupSortId("visibleName") %>"><a href="studygroups.jsp?sort=visibleName">Name</a></th>
<% for (int i = 0; i < cols.length; i++) { String c = cols[i].getColumnName(); %>
<th class="<%= userSession.getGroupSortId(c) %>"><a href="studygroups.jsp?sort=<%= c %>"><%= Util.getHTMLString(cols[i].getLongName()) %></a></th>
<% } %>
<th></th></tr>
<%
      for (Iterator it = groups.iterator(); it.hasNext(); ) {
        StudyGroup g = (StudyGroup) it.next();
        String[] values = g.getValueArray(index, cols.length);
%>
<tr><td><a href="studygroups.jsp?edit=<%= g.getId() %>"><%= Util.getHTMLString(g.getIdentifString()) %></a></td>
<td><%= g.getVisibleName() == null ? "" : Util.getHTMLString(g.getVisibleName()) %></td>
<% for (int i = 0; i < values.length; i++) { %><td><%= values[i] == null ? "" : values[i] %></td><% } %>
<td><a href="assays.jsp?group=<%= g.getId() %>"><%= MetadataManager.getBottomPlural() %></a></td>
</tr>
<%    } %>
</table>
<p>
<% if (limit > 0 && start > 0) { %><a href="studygroups.jsp?start=<%= Math.max(0, start - limit) %>">previous page</a> <% } %>
<% if (limit > 0 && start + limit < total) { %><a href="studygroups.jsp?start=<%= start + limit %>">next page</a><% } %>
</p>
<% if (userSession.isCreateSession()) { %><p><a href="studygroups.jsp?add=1">Add</a> | <a href="assays.jsp?add=1&amp;newgroup=1">Add with a <%= MetadataManager.getBottomSingular() %></a></p><% } %>
<p><a href="filter.jsp">Filter</a> | <a href="batchedit.jsp?level=1">Batch edit</a> | <a href="batchimport.jsp?level=1">Batch import</a></p>
<%  } %>
<p><a href="assays.jsp"><%= MetadataManager.getBottomPlural() %></a> | <a href="views.jsp"><%= MetadataManager.getTopPlural() %></a> | <a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
