<%@ page contentType="text/plain; charset=UTF-8" import="assays.com.RequestParserAjax,assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util" %><%
  // body: ftpserver+-+value+-+ftpdirectory+-+value+-+ftpusername+-+value+-+ftppassword+-+value+-+
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  String message;
  if (userSession == null || userSession.getCurrentUser() == null) {
    message = UserHttpSession.getMyMessage(14);
  } else {
    try {
      RequestParserAjax parser = new RequestParserAjax(userSession);
      parser.parseRequest(request);
      userSession.openHibSession();
      message = userSession.updateUserSettingsFTP(parser) ? "FTP settings saved." : UserHttpSession.getMyMessage(1);
    } catch (Exception ex) {
      message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    } finally {
      userSession.closeAllSessions();
    }
  }
%><%= Util.getHTMLString(message) %>
