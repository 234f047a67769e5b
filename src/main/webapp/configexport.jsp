<%@ page contentType="text/xml; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.XMLExportTechnologyData" %><%
  // Configuration export: the current technology's configuration as XML; all=1 gives the
  // common part only
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("index.jsp");
    return;
  }
  userSession.openHibSession();
  try {
  response.setHeader("Content-Disposition", "attachment; filename=configuration.xml");
  new XMLExportTechnologyData(userSession, out, "UTF-8").exportTechn(
      "1".equals(request.getParameter("all")) ? null : userSession.getCurrentTechnology());
  } finally {
    userSession.closeAllSessions();
  }
%>
