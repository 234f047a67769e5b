<%@ page contentType="text/html; charset=UTF-8" import="assays.com.ExportXML,assays.com.SessionListener,assays.com.TransferExport,assays.com.UserHttpSession,assays.com.Util,assays.pri.WebappConfig,java.io.File,java.util.ArrayList,java.util.Arrays,java.util.List" %>
<%
  // Metadata export through an export configuration of export_ega_configuration.directory:
  // writes EGA_<id>_<configuration>.txt into export_file.directory and, when asked, queues the
  // data transfer (pending_exports)
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null || userSession.getCurrentTechnologyId() == null || !userSession.hasPredefinedExportRights()) {
    response.sendRedirect("index.jsp");
    return;
  }
  String message = null;
  String level = request.getParameter("level");
  if (level == null) level = "group";
  try {
    userSession.openHibSession();
    String configFile = request.getParameter("config");
    if ("POST".equals(request.getMethod()) && "1".equals(request.getParameter("datafiles")) && !userSession.hasDataTransferRights()) {
      message = UserHttpSession.getMyMessage(6);
    } else if ("POST".equals(request.getMethod()) && configFile != null && configFile.length() > 0) {
      List ids = new ArrayList();
      if ("1".equals(request.getParameter("batch"))) {
        ids.addAll(Arrays.asList(userSession.getViewBatchManager().getBatchArray()));
      } else {
        String[] parts = request.getParameter("ids").trim().split("[ ,;]+");
        for (int i = 0; i < parts.length; i++) {
          if (parts[i].length() > 0) ids.add(new Long(parts[i]));
        }
      }
      String confName = new File(configFile).getName();
      confName = confName.substring(0, confName.lastIndexOf('.')) + ".txt";
      boolean done = TransferExport.makeExportDataMetadata(userSession, configFile, confName,
          request.getParameter("datafiles"), request.getParameter("email"), level, "true", ids);
      message = done ? "Exported " + ids.size() + " object(s) to " + WebappConfig.getExportMetadataFileDirectoryPath()
          + File.separator + "EGA_<id>_" + confName : UserHttpSession.getMyMessage(1);
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  } finally {
    userSession.closeAllSessions();
  }
%>
<html>
<head><title>AIMS - metadata export</title></head>
<body>
<h1>Metadata export</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<form method="post" action="metadataexport.jsp">
<table>
<tr><td>Level</td><td><select name="level">
<option value="view"<%= level.equals("view") ? " selected" : "" %>>views</option>
<option value="group"<%= level.equals("group") ? " selected" : "" %>>study groups</option>
<option value="assay"<%= level.equals("assay") ? " selected" : "" %>>assays</option>
</select></td></tr>
<tr><td>Ids (separated by commas)</td><td><input name="ids" size="40"> or <input type="checkbox" name="batch" value="1"> the batch selection</td></tr>
<tr><td>Export configuration</td><td><select name="config"><%= ExportXML.getFilesPrompter(WebappConfig.getExportEGAConfigurationDirectory()) %></select></td></tr>
<% if (userSession.hasDataTransferRights()) { %><tr><td>Queue the data transfer</td><td><input type="checkbox" name="datafiles" value="1"></td></tr><% } %>
<tr><td>E-mail for feedback</td><td><input name="email"></td></tr>
</table>
<input type="submit" value="Export">
</form>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
