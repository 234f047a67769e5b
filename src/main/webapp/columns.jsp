<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AbstractParameter,assays.hibernate.CommonParameter,assays.hibernate.MetadataManager,assays.hibernate.Parameter,assays.hibernate.TempMetaData,java.util.ArrayList,java.util.Iterator,java.util.List" %>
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
  // level 2 assays, 1 study groups, 0 views
  int level = request.getParameter("level") == null ? 2 : Util.getIntegerValue(request.getParameter("level"));
  String levelName = level == 2 ? MetadataManager.getBottomPlural() : level == 1 ? MetadataManager.getMiddlePlural() : MetadataManager.getTopPlural();
  MetadataManager mdm = userSession.getMetadataManager();
  boolean canWrite = userSession.isWriteConfigSession();
  String message = null;
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod())) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        if (level == 2) {
          mdm.processAssayColumns(request);
          mdm.saveAssayColumnNumbers();
        } else if (level == 1) {
          mdm.processStudyGroupColumns(request);
          mdm.saveStudyGroupColumnNumbers();
        } else {
          mdm.processStudyViewColumns(request);
          mdm.saveStudyViewColumnNumbers();
        }
        // store the new column numbers in the parameters, so the next buildMetaData reads them
        List changed = new ArrayList();
        List params = new ArrayList(userSession.getAllObjectsForTechnology(CommonParameter.class));
        params.addAll(userSession.getAllObjectsForTechnology(Parameter.class));
        Iterator iter = params.iterator();
        while (iter.hasNext()) {
          AbstractParameter param = (AbstractParameter) iter.next();
          boolean custom = param instanceof Parameter;
          String key;
          TempMetaData meta;
          if (level == 2) {
            key = custom ? ((Parameter) param).getAssayColumnNamef() : param.getAssayColumnName();
            meta = key == null || key.equals("") ? null : mdm.getAssayMetadata(key);
            if (meta != null) param.setAssayViewColumnNumber(new Integer(meta.getViewColumnNumber()));
          } else if (level == 1) {
            key = custom ? ((Parameter) param).getStgrColumnNamef() : param.getStgrColumnName();
            meta = key == null || key.equals("") ? null : mdm.getStudyGroupMetadata(key);
            if (meta != null) param.setStgrViewColumnNumber(new Integer(meta.getViewColumnNumber()));
          } else {
            key = custom ? ((Parameter) param).getViewColumnNamef() : param.getViewColumnName();
            meta = key == null || key.equals("") ? null : mdm.getStudyViewMetadata(key);
            if (meta != null) param.setViewViewColumnNumber(new Integer(meta.getViewColumnNumber()));
          }
          if (meta != null) changed.add(param);
        }
        iter = changed.iterator();
        while (iter.hasNext()) {
          userSession.openHibSession();
          userSession.updatePersistent((AbstractParameter) iter.next());
        }
        message = "Column layout saved.";
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    List list;
    if (level == 2) {
      mdm.copyAssayColumnNumbers();
      list = mdm.getAssayMetadataOrdered();
    } else if (level == 1) {
      mdm.copyStudyGroupColumnNumbers();
      list = mdm.getStudyGroupMetadataOrdered();
    } else {
      mdm.copyStudyViewColumnNumbers();
      list = mdm.getStudyViewMetadataOrdered();
    }
%>
<html>
<head><title>AIMS - column layout</title></head>
<body>
<h1>Columns of the <%= Util.getHTMLString(levelName) %> list of <%= Util.getHTMLString(userSession.getTechnologyName()) %></h1>
<p>Layout of: <a href="columns.jsp?level=0"><%= Util.getHTMLString(MetadataManager.getTopPlural()) %></a> |
<a href="columns.jsp?level=1"><%= Util.getHTMLString(MetadataManager.getMiddlePlural()) %></a> |
<a href="columns.jsp?level=2"><%= Util.getHTMLString(MetadataManager.getBottomPlural()) %></a></p>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<p>Columns of the list now:
<%
    TempMetaData[] shown = level == 2 ? mdm.getAssayParameterArray() : level == 1 ? mdm.getStudyGroupParameterArray() : mdm.getStudyViewParameterArray();
    for (int i = 0; i < shown.length; i++) {
%><%= i + 1 %>. <%= Util.getHTMLString(shown[i].getShortName()) %> <% } %></p>
<form method="post" action="columns.jsp">
<input type="hidden" name="level" value="<%= level %>">
<table border="1">
<tr><th>Field</th><th>Long name</th><th>Group</th><th>Column (empty or 0: not shown)</th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      TempMetaData meta = (TempMetaData) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(meta.getShortName()) %><input type="hidden" name="key" value="<%= Util.getHTMLString(meta.getColumnName()) %>"></td>
<td><%= Util.getHTMLString(meta.getLongName()) %></td>
<td><%= Util.getHTMLString(meta.getGroupLongName()) %></td>
<td><input type="text" size="3" name="column" value="<%= meta.getTempColumnNumber() > 0 ? String.valueOf(meta.getTempColumnNumber()) : "" %>"><input type="hidden" name="column_10" value=""></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %><input type="submit" value="Save"><% } %>
</form>
<p><a href="parameters.jsp">Parameters</a> | <a href="commonparams.jsp">Common parameters</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
