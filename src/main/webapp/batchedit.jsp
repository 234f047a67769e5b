<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.ViewBatchManager,assays.hibernate.MetadataManager,assays.hibernate.Parameter,assays.hibernate.TechnologyData" %>
<%@ include file="datahelper.jspf" %>
<%!
  // custom field name of a parameter at a level: F001 ...
  static String field(Parameter p, int level) {
    return level == 2 ? p.getAssayColumnNameF() : level == 1 ? p.getStgrColumnNameF() : p.getViewColumnNameF();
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
  // level 0 views, 1 study groups, 2 assays
  int level = Util.getIntegerValue(request.getParameter("level"));
  String message = null;
  boolean showForm = false;
  String[] fields = request.getParameterValues("field");
  try {
    userSession.openHibSession();
    String action = request.getParameter("action");
    if ("POST".equals(request.getMethod()) && "select".equals(action)) {
      // the checked items become the batch
      if (level == 2) userSession.setAssayBatchForEdit();
      else if (level == 1) userSession.setStudyBatchForEdit();
      else userSession.setViewBatchForEdit();
      String[] selected = request.getParameterValues("sel");
      for (int i = 0; selected != null && i < selected.length; i++)
        userSession.getViewBatchManager().changeCheck(new Long(selected[i]));
      showForm = userSession.isBatchAvailable() && fields != null;
      if (!showForm) message = "Choose items and fields.";
    } else if ("POST".equals(request.getMethod()) && "update".equals(action) && userSession.isBatchAvailable()) {
      Long[] batch = userSession.getSelectedBatchArray();
      int r = level == 2 ? userSession.checkAssaysBatchEdit(batch, request)
        : level == 1 ? userSession.checkStudiesBatchEdit(batch, request) : userSession.checkViewsBatchEdit(batch, request);
      if (r == 2) {
        showForm = true;
        message = "Invalid values " + UserHttpSession.getMyMessage(8);
      } else if (r == 0) {
        userSession.openHibSession();
        r = level == 2 ? userSession.updateBatchAssays(batch, request)
          : level == 1 ? userSession.updateBatchStudies(batch, request) : userSession.updateBatchViews(batch, request);
        message = r == 0 ? batch.length + " changed." : UserHttpSession.getMyMessage(1);
        userSession.resetAllBatch();
      } else {
        message = UserHttpSession.getMyMessage(1);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex;
    showForm = false;
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    Long technId = userSession.getCurrentTechnologyId();
    String levelName = level == 2 ? MetadataManager.getBottomPlural() : level == 1 ? MetadataManager.getMiddlePlural() : MetadataManager.getTopPlural();
    String listPage = level == 2 ? "assays.jsp" : level == 1 ? "studygroups.jsp" : "views.jsp";
    List params = userSession.getAllParametersSorted(level);
%>
<html>
<head><title>AIMS - batch edit</title>
<style>#kluda { background-color: #F0C0C0; }</style>
</head>
<body>
<h1>Batch edit of <%= levelName %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<%
    if (showForm) {
      Long[] batch = userSession.getSelectedBatchArray();
      boolean[] same = level == 2 ? userSession.compareBatchAssays(batch)
        : level == 1 ? userSession.compareBatchStudies(batch) : userSession.compareBatchViews(batch);
      Object first = userSession.getObjectById(level == 2 ? assays.hibernate.Assay.class
        : level == 1 ? assays.hibernate.StudyGroup.class : assays.hibernate.StudyView.class, batch[0]);
      java.util.HashSet chosen = new java.util.HashSet(java.util.Arrays.asList(fields));
%>
<p><%= batch.length %> selected. Values that differ between them are shown empty.</p>
<form method="post" action="batchedit.jsp">
<input type="hidden" name="action" value="update">
<input type="hidden" name="level" value="<%= level %>">
<table>
<%
      for (Iterator it = params.iterator(); it.hasNext(); ) {
        Parameter p = (Parameter) it.next();
        String f = field(p, level);
        if (f == null || f.equals("") || !chosen.contains(f)) continue;
        int col = Util.getIntegerValue(f.substring(1));
        String value = same != null && col < same.length && same[col] ? fieldValue(first, f) : "";
%>
<tr><td><%= Util.getHTMLString(p.getVisibleName()) %><input type="hidden" name="field" value="<%= f %>"></td><td><%= userSession.getParameterHTML(f, p, value, level == 1, 0) %></td></tr>
<%    } %>
</table>
<input type="submit" value="Change all">
</form>
<%
    } else {
      List items = level == 2 ? userSession.getAllAssays(technId, null, userSession.getViewAssayManager().getAssayGroupId(), -1)
        : level == 1 ? userSession.getAllGroups(technId, userSession.getViewGroupManager().getGroupViewId(), -1)
        : userSession.getAllViews(technId, -1);
%>
<form method="post" action="batchedit.jsp">
<input type="hidden" name="action" value="select">
<input type="hidden" name="level" value="<%= level %>">
<p>Items (the list as it is filtered now):</p>
<%
      for (Iterator it = items.iterator(); it.hasNext(); ) {
        TechnologyData d = (TechnologyData) it.next();
%>
<input type="checkbox" name="sel" value="<%= d.getId() %>"> <%= Util.getHTMLString(d.getIdentifString() + " " + (d.getVisibleName() == null ? "" : d.getVisibleName())) %><br>
<%    } %>
<p>Fields to change:</p>
<%
      for (Iterator it = params.iterator(); it.hasNext(); ) {
        Parameter p = (Parameter) it.next();
        String f = field(p, level);
        if (f == null || f.equals("")) continue;
%>
<input type="checkbox" name="field" value="<%= f %>"> <%= Util.getHTMLString(p.getVisibleName()) %><br>
<%    } %>
<input type="submit" value="Next">
</form>
<%  } %>
<p><a href="<%= listPage %>"><%= levelName %></a> | <a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
