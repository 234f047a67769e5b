<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.RequestParser,assays.com.ViewAssayManager,assays.hibernate.Assay,assays.hibernate.DataType,assays.hibernate.MetadataManager,assays.hibernate.Parameter,assays.hibernate.ProtocolType,assays.hibernate.StudyGroup,assays.hibernate.TempMetaData" %>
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
  boolean newGroup = false;
  Assay formAssay = null;          // values shown in the form
  StudyGroup formGroup = null;     // values of a new study group
  String identif = "", identifString = "", sgIdentif = "", sgIdentifString = "";
  ViewAssayManager vam = userSession.getViewAssayManager();
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod())) {
      RequestParser form = new RequestParser(userSession);
      form.parseRequest(request);
      String action = form.getParameter("action");
      int r = 1;
      if ("add".equals(action) ? "1".equals(form.getParameter("newgroup")) && !userSession.isCreateSession()
          : userSession.getCurrentAssay() != null && userSession.getGrantedRights(userSession.getCurrentAssay().getStudyGroup()) < 3000) {
        r = 6;
      } else if ("add".equals(action)) {
        newGroup = "1".equals(form.getParameter("newgroup"));
        r = userSession.addAssay(form, newGroup);
        if (r == 2) {
          formAssay = userSession.getTempAssay();
          formGroup = userSession.getTempStudyGroup();
        }
      } else if ("update".equals(action)) {
        r = userSession.updateAssay(form);
        if (r == 2) formAssay = userSession.getCurrentAssay();
      } else if ("delete".equals(action)) {
        r = userSession.deleteAssay(form.getParameter("sysId"));
      }
      if (r == 2) {
        showForm = true;
        identif = form.getParameter("identif");
        identifString = form.getParameter("identifString");
        sgIdentif = form.getParameter("sgIdentif");
        sgIdentifString = form.getParameter("sgIdentifString");
        message = "Invalid values " + UserHttpSession.getMyMessage(8);
      } else {
        message = r == 0 ? "Assay " + action + (action.endsWith("e") ? "d." : "ed.") : UserHttpSession.getMyMessage(r == 6 ? 6 : 1);
      }
      userSession.openHibSession();
    } else {
      String group = request.getParameter("group");
      if ("all".equals(group)) vam.setAssayGroupId(null);
      else if (group != null && request.getParameter("add") == null) vam.setAssayGroupId(new Long(group));
      if (request.getParameter("sort") != null) userSession.setAssaySortCol(request.getParameter("sort"));
      String edit = request.getParameter("edit");
      if (edit != null) {
        userSession.setCurrentAssay(edit);
        formAssay = userSession.getCurrentAssay();
        userSession.setTempTechnologyData(formAssay);
        userSession.newProtocolFileString(2, formAssay.getProtocolFiles(), formAssay.getId());
        userSession.newDataFileString(2, formAssay.getDataFiles(), formAssay.getId());
        showForm = true;
      } else if (request.getParameter("add") != null && "1".equals(request.getParameter("newgroup")) && !userSession.isCreateSession()) {
        message = UserHttpSession.getMyMessage(6);
      } else if (request.getParameter("add") != null) {
        newGroup = "1".equals(request.getParameter("newgroup"));
        userSession.setTempTechnologyData(null);
        userSession.newProtocolFileString(2, "", null);
        userSession.newDataFileString(2, "", null);
        if (newGroup) {
          int max = userSession.getStudyGroupMax();
          sgIdentif = String.valueOf(max);
          sgIdentifString = userSession.makeStudyGroupIdentif(max);
          identif = "1";
          identifString = Assay.makeIdentifString(sgIdentifString, 1);
        } else {
          userSession.setCurrentStudyGroup(group);
          StudyGroup sg = userSession.getCurrentStudyGroup();
          int max = userSession.getAssayMax(sg.getId());
          identif = String.valueOf(max);
          identifString = Assay.makeIdentifString(sg.getIdentifString(), max);
        }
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
<head><title>AIMS - <%= MetadataManager.getBottomPlural() %></title>
<script type="text/javascript" src="data.js"></script>
<style>#kluda { background-color: #F0C0C0; } .normalu, .normalo { font-weight: bold; }</style>
</head>
<body>
<h1><%= MetadataManager.getBottomPlural() %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<%
    if (showForm) {
      boolean update = formAssay != null && formAssay.getId() != null;
      StudyGroup group = update ? formAssay.getStudyGroup() : userSession.getCurrentStudyGroup();
      boolean canChange = !update || userSession.getGrantedRights(group) >= 3000;
      List dataTypes = userSession.getAllObjectsForTechnology(DataType.class);
      List protocolTypes = userSession.getAllObjectsForTechnology(ProtocolType.class);
      List params = userSession.getAllParametersSorted(2);
%>
<script type="text/javascript">
var dataPrefix = 'assayd', protocolPrefix = 'assayp';
var dataTypes = <%= typesScript(dataTypes) %>, protocolTypes = <%= typesScript(protocolTypes) %>;
</script>
<h2><%= update ? "Change " + Util.getHTMLString(formAssay.getIdentifString()) : "Add" %></h2>
<form method="post" action="assays.jsp" enctype="multipart/form-data">
<input type="hidden" name="action" value="<%= update ? "update" : "add" %>">
<% if (update) { %><input type="hidden" name="sysId" value="<%= formAssay.getId() %>"><% } %>
<input type="hidden" name="identif" value="<%= Util.getHTMLString(identif) %>">
<input type="hidden" name="identifString" value="<%= Util.getHTMLString(identifString) %>">
<table>
<% if (newGroup) { %>
<input type="hidden" name="newgroup" value="1">
<input type="hidden" name="sgIdentif" value="<%= Util.getHTMLString(sgIdentif) %>">
<input type="hidden" name="sgIdentifString" value="<%= Util.getHTMLString(sgIdentifString) %>">
<tr><th colspan="2">New <%= MetadataManager.getMiddleSingular() %> <%= Util.getHTMLString(sgIdentifString) %></th></tr>
<tr><td>Name</td><td><input type="text" name="stgrId" value="<%= formGroup == null ? "" : Util.getHTMLString(formGroup.getVisibleName()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="sgComment" value="<%= formGroup == null ? "" : Util.getHTMLString(formGroup.getComment()) %>"></td></tr>
<%
        for (Iterator it = params.iterator(); it.hasNext(); ) {
          Parameter p = (Parameter) it.next();
          String f = p.getStgrColumnNameF();
          if (f == null || f.equals("")) continue;
%>
<tr><td><%= Util.getHTMLString(p.getVisibleName()) %></td><td><%= userSession.getParameterHTML("sg_" + f, p, fieldValue(formGroup, f), true, 0) %></td></tr>
<%      } %>
<tr><th colspan="2"><%= MetadataManager.getBottomSingular() %></th></tr>
<% } else { %>
<tr><td><%= MetadataManager.getMiddleSingular() %></td><td><%= group == null ? "" : Util.getHTMLString(group.getIdentifString() + " " + group.getVisibleName()) %></td></tr>
<% } %>
<tr><td>Identifier</td><td><%= Util.getHTMLString(update ? formAssay.getIdentifString() : identifString) %></td></tr>
<tr><td>Name</td><td><input type="text" name="assayId" value="<%= formAssay == null ? "" : Util.getHTMLString(formAssay.getVisibleName()) %>"></td></tr>
<%
      if (UserHttpSession.useSamples()) {
        Long ref = userSession.getTempBottomId() != null ? userSession.getTempBottomId()
          : userSession.getTempMiddleId() != null ? userSession.getTempMiddleId() : userSession.getTempTopId();
%>
<tr><td>Sample</td><td><input type="hidden" name="aliquotId" id="aliquotId" value="<%= ref == null ? "" : ref.toString() %>">
<span id="sampleName"><%= ref == null ? "" : Util.getHTMLString(userSession.getTempCohortName() + " / " + userSession.getTempAliquotName()) %></span>
<a href="samples.jsp<%= update ? "" : "?multiple=new" %>" target="samples">choose</a> <a href="#" onclick="return sampleChosen('', '')">none</a></td></tr>
<%    } %>
<%
      for (Iterator it = params.iterator(); it.hasNext(); ) {
        Parameter p = (Parameter) it.next();
        String f = p.getAssayColumnNameF();
        if (f == null || f.equals("")) continue;
        if (newGroup && p.getStgrColumnNameF() != null && !p.getStgrColumnNameF().equals("")) continue;
%>
<tr><td><%= Util.getHTMLString(p.getVisibleName()) %></td><td><%= userSession.getParameterHTML(f, p, fieldValue(formAssay, f), false, 0) %></td></tr>
<%    } %>
<tr><td>Comment</td><td><textarea name="comment" cols="36" rows="3"<%= userSession.getFieldBackgr("comment", 0) %>><%= formAssay == null || formAssay.getComment() == null ? "" : Util.getHTMLString(formAssay.getComment()) %></textarea></td></tr>
<tr><td>Protocol files</td><td><%= fileFields("assayp", userSession.getProtocolFileString(), group, !protocolTypes.isEmpty()) %></td></tr>
<tr><td>Data files</td><td><%= fileFields("assayd", userSession.getDataFileString(), group, !dataTypes.isEmpty()) %></td></tr>
</table>
<% if (canChange) { %><input type="submit" value="Save"><% } else { %><p><%= UserHttpSession.getMyMessage(6) %></p><% } %>
</form>
<% if (update && canChange) { %>
<form method="post" action="assays.jsp">
<input type="hidden" name="action" value="delete">
<input type="hidden" name="sysId" value="<%= formAssay.getId() %>">
Delete this <%= MetadataManager.getBottomSingular() %>: <input type="submit" value="Delete">
</form>
<% } %>
<p><a href="assays.jsp">List</a></p>
<%
    } else {
      MetadataManager mdm = userSession.getMetadataManager();
      TempMetaData[] cols = mdm.getAssayParameterArray();
      byte[] index = mdm.getAssayIndexArray();
      int total = vam.getAssayTotal();
      int limit = userSession.getViewLimit();
      int start = Util.getIntegerValue(request.getParameter("start"));
      if (start < 0 || start >= total) start = 0;
      List assays = userSession.getAllAssays(technId, null, vam.getAssayGroupId(), start);
      Long groupId = vam.getAssayGroupId();
%>
<p><%= total %> in all<%= groupId == null ? "" : " of " + MetadataManager.getMiddleSingular() + " " + Util.getHTMLString(((StudyGroup) userSession.getObjectById(StudyGroup.class, groupId)).getIdentifString()) + " (<a href=\"assays.jsp?group=all\">all</a>)" %>.
<% if (userSession.isFilter()) { %><%= Util.getHTMLString(userSession.getFilterText()) %> (<a href="filter.jsp?cancel=1">cancel the filter</a>)<% } %></p>
<table border="1">
<tr><th class="<%= userSession.getAssaySortId("identifString") %>"><a href="assays.jsp?sort=identifString">Identifier</a></th>
<th class="<%= userSession.getAssaySortId("visibleName") %>"><a href="assays.jsp?sort=visibleName">Name</a></th>
<% for (int i = 0; i < cols.length; i++) { String c = cols[i].getColumnName(); %>
<th class="<%= userSession.getAssaySortId(c) %>"><a href="assays.jsp?sort=<%= c %>"><%= Util.getHTMLString(cols[i].getLongName()) %></a></th>
<% } %>
</tr>
<%
      for (Iterator it = assays.iterator(); it.hasNext(); ) {
        Assay a = (Assay) it.next();
        String[] values = a.getValueArray(index, cols.length);
%>
<tr><td><a href="assays.jsp?edit=<%= a.getId() %>"><%= Util.getHTMLString(a.getIdentifString()) %></a></td>
<td><%= a.getVisibleName() == null ? "" : Util.getHTMLString(a.getVisibleName()) %></td>
<% for (int i = 0; i < values.length; i++) { %><td><%= values[i] == null ? "" : values[i] %></td><% } %>
</tr>
<%    } %>
</table>
<p>
<% if (limit > 0 && start > 0) { %><a href="assays.jsp?start=<%= Math.max(0, start - limit) %>">previous page</a> <% } %>
<% if (limit > 0 && start + limit < total) { %><a href="assays.jsp?start=<%= start + limit %>">next page</a><% } %>
</p>
<% if (groupId != null) { %><p><a href="assays.jsp?add=1&amp;group=<%= groupId %>">Add to this <%= MetadataManager.getMiddleSingular() %></a></p><% } %>
<% if (userSession.isCreateSession()) { %><p><a href="assays.jsp?add=1&amp;newgroup=1">Add with a new <%= MetadataManager.getMiddleSingular() %></a></p><% } %>
<p><a href="filter.jsp">Filter</a> | <a href="batchedit.jsp?level=2">Batch edit</a> | <a href="batchimport.jsp?level=2">Batch import</a></p>
<%  } %>
<p><a href="studygroups.jsp"><%= MetadataManager.getMiddlePlural() %></a> | <a href="views.jsp"><%= MetadataManager.getTopPlural() %></a> | <a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
