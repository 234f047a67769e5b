<%@ page contentType="text/plain; charset=UTF-8" import="assays.com.DataExport,assays.com.SessionListener,assays.com.UserHttpSession,java.util.Iterator" %><%
  // Table export: dataexport.jsp?select=views|groups|assays[&batch=1] gives the list of the
  // current technology (or its batch selection) as tab-separated text
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null || userSession.getCurrentTechnologyId() == null || !userSession.hasUserDefinedExportRights()) {
    response.sendRedirect("index.jsp");
    return;
  }
  String select = request.getParameter("select");
  if (select == null) select = "assays";
  userSession.openHibSession();
  try {
  DataExport export = new DataExport(userSession, "1".equals(request.getParameter("batch")));
  String header = export.getHeader(select);
  if (header == null) {
    response.sendError(400, "select must be views, groups or assays");
    return;
  }
  response.setHeader("Content-Disposition", "attachment; filename=" + select + ".txt");
  out.print(header);
  out.print("\r\n");
  for (Iterator rows = export.iterator(); rows.hasNext();) {
    Object row = rows.next();
    if (row != null) {
      out.print(row);
      out.print("\r\n");
    }
  }
  } finally {
    userSession.closeAllSessions();
  }
%>
