<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.BatchAnalyser,assays.com.RequestParser,assays.hibernate.MetadataManager,assays.hibernate.StudyGroup,assays.hibernate.StudyView" %>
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
  // level 0 views, 1 study groups, 2 assays
  int level = Util.getIntegerValue(request.getParameter("level"));
  String message = null;
  BatchAnalyser ban = null;
  boolean preview = false;
  if (!"POST".equals(request.getMethod()) && level < 2 && !userSession.isCreateSession()) message = UserHttpSession.getMyMessage(6);
  try {
    userSession.openHibSession();
    if (request.getParameter("template") != null) {
      // upload template: the header line of a batch file
      MetadataManager mdm = userSession.getMetadataManager();
      List params = userSession.getAllParametersSorted(level);
      String header = level == 2 ? mdm.getAssayParameterHeader(params)
        : level == 1 ? mdm.getStudyGroupParameterHeader(params) : mdm.getStudyViewParameterHeader(params);
      response.setContentType("text/plain; charset=UTF-8");
      response.setHeader("Content-Disposition", "attachment; filename=template.txt");
      out.clearBuffer();
      out.print(header + "\r\n");
      return;
    }
    if ("POST".equals(request.getMethod())) {
      RequestParser form = new RequestParser(userSession);
      form.parseRequest(request);
      level = Util.getIntegerValue(form.getParameter("level"));
      if (level < 2 && !userSession.isCreateSession()) {
        message = UserHttpSession.getMyMessage(6);
      } else if ("import".equals(form.getParameter("action"))) {
        int r = level == 2 ? userSession.importBatchAssay()
          : level == 1 ? userSession.importBatchStudyGroup() : userSession.importBatchStudyView();
        message = r == 0 ? "Imported." : r == 2 ? "Imported; lines with invalid values were left out." : UserHttpSession.getMyMessage(1);
        userSession.getViewAssayManager().clearValues();
        userSession.getViewGroupManager().clearValues();
        userSession.getViewViewManager().clearValues();
      } else {
        ban = userSession.newBatchAnalyser(level);
        ban.takeRequest(form);
        ban.startOfAnalysis();
        if (!ban.isHeaderError())
          ban.endOfAnalysis();
        preview = true;
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex;
    preview = false;
    userSession.resetTransactionObjects();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    Long technId = userSession.getCurrentTechnologyId();
    String levelName = level == 2 ? MetadataManager.getBottomPlural() : level == 1 ? MetadataManager.getMiddlePlural() : MetadataManager.getTopPlural();
    String listPage = level == 2 ? "assays.jsp" : level == 1 ? "studygroups.jsp" : "views.jsp";
%>
<html>
<head><title>AIMS - batch import</title>
<style>#kluda { background-color: #F0C0C0; } #bridin { background-color: #F0F0A0; }</style>
</head>
<body>
<h1>Batch import of <%= levelName %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<%
    if (preview) {
%>
<p>Errors are marked red, warnings yellow (position mouse on a marked field for the message).</p>
<table border="1">
<tr><%= ban.getHeaderHTML() %></tr>
<%
      if (!ban.isHeaderError()) {
        for (Iterator it = ban.iterator(); it.hasNext(); ) {
%>
<tr><%= it.next() %></tr>
<%
        }
      }
%>
</table>
<% if (ban.isZipError()) { %><p><b><%= Util.getHTMLString("Zip file not uploaded") %></b></p><% } %>
<% if (ban.isError() || ban.isZipError()) { %>
<p><b>The file has errors and cannot be imported.</b></p>
<% } else { %>
<form method="post" action="batchimport.jsp">
<input type="hidden" name="action" value="import">
<input type="hidden" name="level" value="<%= level %>">
<input type="submit" value="Import">
</form>
<% } %>
<p><a href="batchimport.jsp?level=<%= level %>">Another file</a></p>
<%
    } else if (level == 2 || userSession.isCreateSession()) {
      List groups = level == 2 ? userSession.promptGroupsForTechnology(technId) : null;
      List views = level == 1 ? userSession.promptViewsForTechnology(technId) : null;
      String common = "<input type=\"hidden\" name=\"level\" value=\"" + level + "\">"
        + "<input type=\"checkbox\" name=\"gener_ids\" value=\"1\"> generate new identifiers<br>"
        + "<input type=\"checkbox\" name=\"unrec_ids\" value=\"1\"> unknown columns are warnings<br>"
        + "<input type=\"checkbox\" name=\"duplic_ids\" value=\"1\"> duplicate identifiers are warnings<br>";
      StringBuffer under = new StringBuffer();
      if (level == 2) {
        under.append("<input type=\"radio\" name=\"understd\" value=\"1\" checked> ")
          .append(MetadataManager.getMiddleSingular()).append(" identifiers from the file<br>")
          .append("<input type=\"radio\" name=\"understd\" value=\"0\"> all into ")
          .append(MetadataManager.getMiddleSingular()).append(" <select name=\"middle\">");
        for (Iterator it = groups.iterator(); it.hasNext(); ) {
          StudyGroup g = (StudyGroup) it.next();
          under.append("<option value=\"").append(g.getId()).append("\">").append(Util.getHTMLString(g.getIdentifString())).append("</option>");
        }
        under.append("</select><br>");
      } else if (level == 1 && !views.isEmpty()) {
        under.append("<input type=\"checkbox\" name=\"undervw\" value=\"1\"> into ")
          .append(MetadataManager.getTopSingular(userSession.getTopNum()))
          .append("<input type=\"hidden\" name=\"understd\" value=\"0\"> <select name=\"top\">");
        for (Iterator it = views.iterator(); it.hasNext(); ) {
          StudyView v = (StudyView) it.next();
          under.append("<option value=\"").append(v.getId()).append("\">").append(Util.getHTMLString(v.getIdentifString())).append("</option>");
        }
        under.append("</select><br>");
      }
%>
<p><a href="batchimport.jsp?level=<%= level %>&amp;template=1">Upload template</a> (the header line of a batch file)</p>
<h2>Upload</h2>
<form method="post" action="batchimport.jsp" enctype="multipart/form-data">
Batch file (tab-separated): <input type="file" name="parameterfile"><br>
Zip of the files it names: <input type="file" name="zipfile"><br>
<%= common %><%= under %>
<input type="submit" value="Preview">
</form>
<% if (userSession.isFtp()) { %>
<h2>From the FTP directory</h2>
<form method="post" action="batchimport.jsp" enctype="multipart/form-data">
Batch file (tab-separated): <input type="file" name="parameterfile"><br>
Directory of the files it names (in the FTP directory): <input type="text" name="ftpdirec" value="<%= Util.getHTMLString(userSession.getUserFtpDirectory()) %>"><br>
<%= common %><%= under %>
<input type="submit" value="Preview">
</form>
<form method="post" action="batchimport.jsp" enctype="multipart/form-data">
Batch file (tab-separated): <input type="file" name="parameterfile"><br>
Zip file of the files it names (in the FTP directory): <input type="text" name="ftpfile" value=""><br>
<%= common %><%= under %>
<input type="submit" value="Preview">
</form>
<% } %>
<%
    }
%>
<p><a href="<%= listPage %>"><%= levelName %></a> | <a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
