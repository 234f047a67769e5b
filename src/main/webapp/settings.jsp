<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayUser,assays.pri.WebappConfig" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  Long myId = userSession.getCurrentUserId();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (action.equals("settings")) {
        String psswd1 = request.getParameter("psswd1");
        int code = 0;
        if (psswd1 != null && psswd1.length() > 0) {
          // checkUserPassword: 0 ok, 1 wrong password, 2 new password too short, 3 repetition differs
          code = userSession.checkUserPassword(request.getParameter("psswd0"), psswd1, request.getParameter("psswd2"));
        } else {
          psswd1 = null;
        }
        if (code == 1) {
          message = "Wrong password.";
        } else if (code == 2) {
          message = "The new password must have at least 3 characters.";
        } else if (code == 3) {
          message = "The new password and its repetition differ.";
        } else {
          message = userSession.updateUser(psswd1, request) ? "Settings saved." : UserHttpSession.getMyMessage(1);
        }
      } else if (action.equals("defaultgroup")) {
        message = userSession.updateUserDefaultGroup(request) ? "Default group saved." : UserHttpSession.getMyMessage(1);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    AssayUser me = userSession.getCurrentUser();
    AssayUser stored = (AssayUser) userSession.getObjectById(AssayUser.class, myId);
    Long groupId = stored.getDefaultUserGroup() == null ? null : stored.getDefaultUserGroup().getId();
    String groupPrompter = userSession.getUserGroupPrompter(groupId, myId);
%>
<html>
<head><title>AIMS - own settings</title></head>
<body>
<h1>Own settings of <%= Util.getHTMLString(userSession.getUserString()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<form method="post" action="settings.jsp">
<input type="hidden" name="action" value="settings">
<table>
<tr><td>Rows per page</td><td><input type="text" name="viewlim" value="<%= userSession.getViewLimit() %>"></td></tr>
<tr><td>Show full identifiers</td><td><input type="checkbox" name="showfid" value="true"<%= userSession.showFullId() ? " checked" : "" %>></td></tr>
<tr><td>Start with the start page</td><td><input type="checkbox" name="startWithWelcome" value="1"<%= stored.isWithWelcomeStart() ? " checked" : "" %>></td></tr>
<tr><td>Default group</td><td><select name="defaultgroup"><%= groupPrompter %></select></td></tr>
<tr><td colspan="2">To change the password, give the old one and the new one twice:</td></tr>
<tr><td>Password</td><td><input type="password" name="psswd0"></td></tr>
<tr><td>New password</td><td><input type="password" name="psswd1"></td></tr>
<tr><td>New password again</td><td><input type="password" name="psswd2"></td></tr>
</table>
<input type="submit" value="Save">
</form>

<h2>Default group</h2>
<form method="post" action="settings.jsp">
<input type="hidden" name="action" value="defaultgroup">
<select name="defaultgroup"><%= groupPrompter %></select>
<input type="submit" value="Save">
</form>

<h2>FTP settings for file exports</h2>
<form name="ftp" action="ftpsettings.jsp" onsubmit="return saveFtp();">
<table>
<tr><td>FTP server</td><td><input type="text" name="ftpserver" title="<%= Util.getHTMLString(WebappConfig.getFtpServerHint()) %>" value="<%= Util.getHTMLString(me.getFtpServer()) %>"></td></tr>
<tr><td>Directory</td><td><input type="text" name="ftpdirectory" title="<%= Util.getHTMLString(WebappConfig.getFtpDirectoryHint()) %>" value="<%= Util.getHTMLString(me.getFtpRemoteDirectory()) %>"></td></tr>
<tr><td>User name</td><td><input type="text" name="ftpusername" value="<%= Util.getHTMLString(me.getFtpUserName()) %>"></td></tr>
<tr><td>Password</td><td><input type="password" name="ftppassword"> (left empty: unchanged)</td></tr>
</table>
<input type="submit" value="Save">
<span id="ftpresult"></span>
</form>
<script type="text/javascript">
// sends the fields as name+-+value+-+ to ftpsettings.jsp (RequestParserAjax)
function saveFtp() {
  var f = document.forms["ftp"];
  var names = ["ftpserver", "ftpdirectory", "ftpusername", "ftppassword"];
  var body = "";
  for (var i = 0; i < names.length; i++) {
    var v = f.elements[names[i]].value;
    if (names[i] == "ftppassword" && v == "") continue;
    body += names[i] + "+-+" + v + "+-+";
  }
  var req = new XMLHttpRequest();
  req.open("POST", "ftpsettings.jsp", true);
  req.setRequestHeader("Content-Type", "text/plain; charset=UTF-8");
  req.onreadystatechange = function() {
    if (req.readyState == 4) document.getElementById("ftpresult").innerHTML = req.responseText;
  };
  req.send(body);
  return false;
}
</script>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
