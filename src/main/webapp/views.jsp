<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.RequestParser,assays.com.ViewBatchManager,assays.com.ViewViewManager,assays.hibernate.DataType,assays.hibernate.MetadataManager,assays.hibernate.Parameter,assays.hibernate.ProtocolType,assays.hibernate.StudyGroup,assays.hibernate.StudyView,assays.hibernate.TempMetaData,java.util.Arrays,java.util.HashSet" %>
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
  String topName = MetadataManager.getTopSingular(userSession.getTopNum());
  String message = null;
  boolean showForm = false;
  StudyView formView = null;       // values shown in the form
  StudyView membersView = null;    // view whose study groups are chosen
  String identif = "", identifString = "";
  ViewViewManager vvm = userSession.getViewViewManager();
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod())) {
      RequestParser form = new RequestParser(userSession);
      form.parseRequest(request);
      String action = form.getParameter("action");
      int r = 1;
      if ("add".equals(action) ? !userSession.isCreateSession()
          : "members".equals(action) ? userSession.getGrantedDefineView((StudyView) userSession.getObjectById(StudyView.class, form.getParameter("sysId"))) == 0
          : userSession.getCurrentStudyView() != null && userSession.getGrantedRights(userSession.getCurrentStudyView()) < 3000) {
        r = 6;
      } else if ("add".equals(action)) {
        r = userSession.addStudyView(form);
        if (r == 2) formView = userSession.getTempStudyView();
      } else if ("update".equals(action)) {
        r = userSession.updateStudyView(form);
        if (r == 2) formView = userSession.getCurrentStudyView();
      } else if ("delete".equals(action)) {
        r = userSession.deleteStudyView(form.getParameter("sysId"));
      } else if ("members".equals(action)) {
        // the checked study groups become the members of the view
        Long viewId = new Long(form.getParameter("sysId"));
        userSession.setStudyBatchForViewDefine(viewId);
        ViewBatchManager batch = userSession.getViewBatchManager();
        String[] checked = request.getParameterValues("member");
        HashSet chosen = new HashSet(checked == null ? new java.util.ArrayList() : Arrays.asList(checked));
        for (Iterator it = userSession.getAllGroups(userSession.getCurrentTechnologyId(), null, -1).iterator(); it.hasNext(); ) {
          Long id = ((StudyGroup) it.next()).getId();
          if (batch.isSelected(id) != chosen.contains(id.toString())) batch.changeCheck(id);
        }
        r = userSession.ProcessStudyViewMembership(viewId);
        if (r == 17) r = 0;
        userSession.resetStudyBatch();
        userSession.getViewGroupManager().clearValues();
      }
      if (r == 2) {
        showForm = true;
        identif = form.getParameter("identif");
        identifString = userSession.isStudyIdGener() ? form.getParameter("identifString") : form.getParameter("identifStringUser");
        message = "Invalid values " + UserHttpSession.getMyMessage(8);
      } else {
        message = r == 0 ? topName + " " + (action.equals("members") ? "members saved." : action + (action.endsWith("e") ? "d." : "ed.")) : UserHttpSession.getMyMessage(r == 6 ? 6 : 1);
      }
      userSession.openHibSession();
    } else {
      if (request.getParameter("sort") != null) userSession.setViewSortCol(request.getParameter("sort"));
      String edit = request.getParameter("edit");
      String members = request.getParameter("members");
      if (edit != null) {
        userSession.setCurrentStudyView(edit);
        formView = userSession.getCurrentStudyView();
        identifString = formView.getIdentifString();
        userSession.newProtocolFileString(0, formView.getProtocolFiles(), formView.getId());
        userSession.newDataFileString(0, formView.getDataFiles(), formView.getId());
        showForm = true;
      } else if (members != null) {
        membersView = (StudyView) userSession.getObjectById(StudyView.class, members);
        userSession.setStudyBatchForViewDefine(membersView.getId());
      } else if (request.getParameter("add") != null && !userSession.isCreateSession()) {
        message = UserHttpSession.getMyMessage(6);
      } else if (request.getParameter("add") != null) {
        userSession.newProtocolFileString(0, "", null);
        userSession.newDataFileString(0, "", null);
        int max = userSession.getStudyViewMax();
        identif = String.valueOf(max);
        identifString = userSession.makeStudyViewIdentif(max);
        showForm = true;
      }
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex;
    showForm = false;
    membersView = null;
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    Long technId = userSession.getCurrentTechnologyId();
%>
<html>
<head><title>AIMS - <%= MetadataManager.getTopPlural(userSession.getTopNum()) %></title>
<script type="text/javascript" src="data.js"></script>
<style>#kluda { background-color: #F0C0C0; } .normalu, .normalo { font-weight: bold; }</style>
</head>
<body>
<h1><%= MetadataManager.getTopPlural(userSession.getTopNum()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<%
    if (membersView != null) {
      ViewBatchManager batch = userSession.getViewBatchManager();
%>
<h2><%= MetadataManager.getMiddlePlural() %> of <%= Util.getHTMLString(membersView.getIdentifString()) %></h2>
<form method="post" action="views.jsp">
<input type="hidden" name="action" value="members">
<input type="hidden" name="sysId" value="<%= membersView.getId() %>">
<%
      for (Iterator it = userSession.getAllGroups(technId, null, -1).iterator(); it.hasNext(); ) {
        StudyGroup g = (StudyGroup) it.next();
%>
<input type="checkbox" name="member" value="<%= g.getId() %>"<%= batch.isSelected(g.getId()) ? " checked" : "" %>> <%= Util.getHTMLString(g.getIdentifString() + " " + (g.getVisibleName() == null ? "" : g.getVisibleName())) %><br>
<%    } %>
<% if (userSession.getGrantedDefineView(membersView) > 0) { %><input type="submit" value="Save"><% } else { %><p><%= UserHttpSession.getMyMessage(6) %></p><% } %>
</form>
<p><a href="views.jsp">List</a></p>
<%
    } else if (showForm) {
      boolean update = formView != null && formView.getId() != null;
      boolean canChange = !update || userSession.getGrantedRights(formView) >= 3000;
      List dataTypes = userSession.getAllObjectsForTechnology(DataType.class);
      List protocolTypes = userSession.getAllObjectsForTechnology(ProtocolType.class);
%>
<script type="text/javascript">
var dataPrefix = 'viewd', protocolPrefix = 'viewp';
var dataTypes = <%= typesScript(dataTypes) %>, protocolTypes = <%= typesScript(protocolTypes) %>;
</script>
<h2><%= update ? "Change " + Util.getHTMLString(formView.getIdentifString()) : "Add" %></h2>
<form method="post" action="views.jsp" enctype="multipart/form-data">
<input type="hidden" name="action" value="<%= update ? "update" : "add" %>">
<% if (update) { %><input type="hidden" name="sysId" value="<%= formView.getId() %>"><% } %>
<input type="hidden" name="identif" value="<%= Util.getHTMLString(identif) %>">
<table>
<% if (userSession.isStudyIdGener()) { %>
<input type="hidden" name="identifString" value="<%= Util.getHTMLString(identifString) %>">
<tr><td>Identifier</td><td><%= Util.getHTMLString(identifString) %></td></tr>
<% } else { %>
<tr><td>Identifier</td><td><input type="text" name="identifStringUser" value="<%= Util.getHTMLString(identifString) %>"<%= userSession.getFieldBackgr("identifStringUser", 0) %>></td></tr>
<% } %>
<tr><td>Name</td><td><input type="text" name="stgrId" value="<%= formView == null ? "" : Util.getHTMLString(formView.getVisibleName()) %>"></td></tr>
<%
      for (Iterator it = userSession.getAllParametersSorted(0).iterator(); it.hasNext(); ) {
        Parameter p = (Parameter) it.next();
        String f = p.getViewColumnNameF();
        if (f == null || f.equals("")) continue;
%>
<tr><td><%= Util.getHTMLString(p.getVisibleName()) %></td><td><%= userSession.getParameterHTML(f, p, fieldValue(formView, f), false, 0) %></td></tr>
<%    } %>
<tr><td>Comment</td><td><textarea name="comment" cols="36" rows="3"<%= userSession.getFieldBackgr("comment", 0) %>><%= formView == null || formView.getComment() == null ? "" : Util.getHTMLString(formView.getComment()) %></textarea></td></tr>
<tr><td>Protocol files</td><td><%= fileFields("viewp", userSession.getProtocolFileString(), null, !protocolTypes.isEmpty()) %></td></tr>
<tr><td>Data files</td><td><%= fileFields("viewd", userSession.getDataFileString(), null, !dataTypes.isEmpty()) %></td></tr>
</table>
<% if (canChange) { %><input type="submit" value="Save"><% } else { %><p><%= UserHttpSession.getMyMessage(6) %></p><% } %>
</form>
<% if (update) { %>
<% if (canChange) { %>
<form method="post" action="views.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= formView.getId() %>">
Delete this <%= topName %>: <input type="submit" value="Delete">
</form>
<% } %>
<p><a href="views.jsp?members=<%= formView.getId() %>">Choose its <%= MetadataManager.getMiddlePlural() %></a> | <a href="studygroups.jsp?view=<%= formView.getId() %>">list them</a></p>
<% } %>
<p><a href="views.jsp">List</a></p>
<%
    } else {
      MetadataManager mdm = userSession.getMetadataManager();
      TempMetaData[] cols = mdm.getStudyViewParameterArray();
      byte[] index = mdm.getStudyViewIndexArray();
      int total = vvm.getViewTotal();
      int limit = userSession.getViewLimit();
      int start = Util.getIntegerValue(request.getParameter("start"));
      if (start < 0 || start >= total) start = 0;
      List views = userSession.getAllViews(technId, start);
%>
<p><%= total %> in all.
<% if (userSession.isFilter()) { %><%= Util.getHTMLString(userSession.getFilterText()) %> (<a href="filter.jsp?cancel=1">cancel the filter</a>)<% } %></p>
<table border="1">
<tr><th class="<%= userSession.getViewSortId("identifString") %>"><a href="views.jsp?sort=identifString">Identifier</a></th>
<th class="<%= userSession.getViewSortId("visibleName") %>"><a href="views.jsp?sort=visibleName">Name</a></th>
<% for (int i = 0; i < cols.length; i++) { String c = cols[i].getColumnName(); %>
<th class="<%= userSession.getViewSortId(c) %>"><a href="views.jsp?sort=<%= c %>"><%= Util.getHTMLString(cols[i].getLongName()) %></a></th>
<% } %>
<th></th></tr>
<%
      for (Iterator it = views.iterator(); it.hasNext(); ) {
        StudyView v = (StudyView) it.next();
        String[] values = v.getValueArray(index, cols.length);
%>
<tr><td><a href="views.jsp?edit=<%= v.getId() %>"><%= Util.getHTMLString(v.getIdentifString()) %></a></td>
<td><%= v.getVisibleName() == null ? "" : Util.getHTMLString(v.getVisibleName()) %></td>
<% for (int i = 0; i < values.length; i++) { %><td><%= values[i] == null ? "" : values[i] %></td><% } %>
<td><a href="studygroups.jsp?view=<%= v.getId() %>"><%= MetadataManager.getMiddlePlural() %></a> | <a href="views.jsp?members=<%= v.getId() %>">members</a></td>
</tr>
<%    } %>
</table>
<p>
<% if (limit > 0 && start > 0) { %><a href="views.jsp?start=<%= Math.max(0, start - limit) %>">previous page</a> <% } %>
<% if (limit > 0 && start + limit < total) { %><a href="views.jsp?start=<%= start + limit %>">next page</a><% } %>
</p>
<% if (userSession.isCreateSession()) { %><p><a href="views.jsp?add=1">Add</a></p><% } %>
<p><a href="filter.jsp">Filter</a> | <a href="batchedit.jsp?level=0">Batch edit</a> | <a href="batchimport.jsp?level=0">Batch import</a></p>
<%  } %>
<p><a href="studygroups.jsp"><%= MetadataManager.getMiddlePlural() %></a> | <a href="assays.jsp"><%= MetadataManager.getBottomPlural() %></a> | <a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
