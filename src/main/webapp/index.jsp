<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util" %>
<%
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  boolean loggedIn = userSession != null && userSession.getCurrentUser() != null;
%>
<html>
<head><title>AIMS</title></head>
<body>
<h1>AIMS</h1>
<% if (!loggedIn) { %>
<p>You are not logged in.</p>
<p><a href="login.jsp">Log in</a></p>
<% } else { %>
<p>User: <%= Util.getHTMLString(userSession.getUserString()) %><br>
Technology: <%= userSession.getCurrentTechnologyId() == null ? "none chosen" : Util.getHTMLString(userSession.getTechnologyName()) %></p>
<ul>
<li><a href="technology.jsp">Choose the technology</a></li>
<% if (userSession.getCurrentTechnologyId() != null) { %><li><a href="views.jsp">Views</a> | <a href="studygroups.jsp">Study groups</a> | <a href="assays.jsp">Assays</a> | <a href="filter.jsp">Filter</a> | <a href="batchimport.jsp?level=2">Batch import</a> | <a href="batchedit.jsp?level=2">Batch edit</a></li><% } %>
<li><a href="settings.jsp">Own settings</a></li>
<% if (userSession.isAdminSession()) { %>
<li><a href="users.jsp">Users</a></li>
<li><a href="groups.jsp">User groups</a></li>
<li><a href="memberships.jsp">Group memberships</a></li>
<li><a href="version.jsp">Database version check and repair</a></li>
<li><a href="technologies.jsp">Technologies</a></li>
<li><a href="techaccess.jsp">Technology access</a></li>
<li><a href="transfertypes.jsp">Transfer types</a></li>
<li><a href="partners.jsp">Project partners</a></li>
<li><a href="commonparams.jsp?scope=template">Common parameters for new technologies</a></li>
<% } %>
<li><a href="rights.jsp">User rights and group rights</a></li>
<li><a href="grantedrights.jsp">Rights granted by me</a></li>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isVocabSession()) { %><li><a href="vocabularies.jsp">Vocabularies</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="paramtypes.jsp">Parameter types</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="paramgroups.jsp">Parameter groups</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="parameters.jsp">Parameters</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="commonparams.jsp">Common parameters</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="columns.jsp?level=2">Column layout of views, groups and assays</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="filetypes.jsp?kind=data">Data file types</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.isConfigSession()) { %><li><a href="filetypes.jsp?kind=protocol">Protocol file types</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.hasUserDefinedExportRights()) { %><li><a href="dataexport.jsp?select=assays">Export the assay list</a> (tab-separated; select=views|groups|assays, batch=1)</li><% } %>
<% if (userSession.getCurrentTechnologyId() != null) { %><li><a href="configexport.jsp">Export the configuration as XML</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.hasPredefinedExportRights()) { %><li><a href="metadataexport.jsp">Metadata export</a></li><% } %>
<% if (userSession.getCurrentTechnologyId() != null && userSession.hasDataFileExportRights()) { %><li><a href="fileexport.jsp">File export</a></li><% } %>
<li><a href="UserBrowser.jsp">User browser</a></li>
<li><a href="requesttechnology.jsp">Request a new technology</a></li>
<li><a href="logout.jsp">Log out</a></li>
</ul>
<% } %>
</body>
</html>
