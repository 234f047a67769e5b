<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.com.XMLExport,assays.hibernate.ParameterGroup,assays.hibernate.ParameterType,assays.services.FieldRow,assays.services.RequestTechnology,assays.services.TechnologyParameter,java.util.ArrayList,java.util.List" %>
<%!
  // list types of RequestTechnology: 3 views, 2 study groups, 1 assays
  private static final String[] LIST_NAMES = {"", "Assay parameters", "Study group parameters", "View parameters"};

  private static Long getLong(String value) {
    return (value == null || value.length() == 0) ? null : new Long(value);
  }

  private static List getList(RequestTechnology rt, int listType) {
    List list = new ArrayList();
    for (int i = 0; i < rt.getcount(listType); i++) list.add(rt.get(i, listType));
    return list;
  }
%>
<%
  // New technology request: the parameters of the three levels are collected in the session's
  // RequestTechnology and given back as XML (XMLExport.create_xml_for_technology)
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  userSession.openHibSession();
  RequestTechnology rt = userSession.getRequestTechnology();
  if ("POST".equals(request.getMethod())) {
    rt.setTechnologyName(request.getParameter("techname"));
    rt.setEmail(request.getParameter("email"));
    int[] moveUp = null, moveDown = null, delete = null;
    for (int b = 1; b <= 3; b++) {
      // the rows as edited in the form (field names of FieldRow.createRow)
      for (int i = 0; i < rt.getcount(b); i++) {
        String sfx = "_" + i + "_" + b;
        if (request.getParameter("param_name_long" + sfx) == null) continue;
        TechnologyParameter tp = rt.get(i, b);
        tp.param_name_long = request.getParameter("param_name_long" + sfx);
        tp.param_name_short = request.getParameter("param_name_short" + sfx);
        tp.param_name_upload = request.getParameter("param_name_upload" + sfx);
        tp.param_group = getLong(request.getParameter("param_group" + sfx));
        tp.param_type = getLong(request.getParameter("param_type" + sfx));
        tp.is_required = new Integer(request.getParameter("is_required" + sfx) != null ? 1 : 0);
        tp.show_in_filter = new Integer(request.getParameter("show_in_filter" + sfx) != null ? 1 : 0);
        if (request.getParameter("delete" + sfx) != null) delete = new int[] {b, i};
        if (request.getParameter("up_" + b + "_" + i + ".x") != null) moveUp = new int[] {b, i};
        if (request.getParameter("down_" + b + "_" + i + ".x") != null) moveDown = new int[] {b, i};
      }
    }
    if (delete != null) rt.delete(delete[0], delete[1]);
    if (moveUp != null) rt.swap_with_next(moveUp[0], moveUp[1] - 1);
    if (moveDown != null) rt.swap_with_next(moveDown[0], moveDown[1]);
    String longName = request.getParameter("new_long");
    if (request.getParameter("add") != null && longName != null && longName.trim().length() > 0) {
      TechnologyParameter tp = new TechnologyParameter();
      tp.param_name_long = longName.trim();
      tp.param_name_short = request.getParameter("new_short");
      tp.param_name_upload = request.getParameter("new_upload");
      tp.param_group = getLong(request.getParameter("new_group"));
      tp.param_type = getLong(request.getParameter("new_type"));
      tp.is_required = new Integer(request.getParameter("new_required") != null ? 1 : 0);
      tp.show_in_filter = new Integer(request.getParameter("new_filter") != null ? 1 : 0);
      tp.note_to_display = request.getParameter("new_note");
      rt.add(tp, Integer.parseInt(request.getParameter("new_level")));
    }
    if (request.getParameter("xml") != null) {
      response.setContentType("text/xml; charset=UTF-8");
      response.setHeader("Content-Disposition", "attachment; filename=technology_request.xml");
      out.clearBuffer();
      out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      new XMLExport(userSession, out, "UTF-8").create_xml_for_technology(getList(rt, 3), getList(rt, 2), getList(rt, 1));
      return;
    }
  }
%>
<html>
<head><title>AIMS - new technology request</title>
<script type="text/javascript">function changeBackgroundColor(field) { field.style.backgroundColor = field.value == "" ? "#F0C0C0" : "#FFFFFF"; }</script>
</head>
<body>
<h1>New technology request</h1>
<form method="post" action="requesttechnology.jsp">
<p>Technology <input name="techname" value="<%= Util.getHTMLString(rt.getTechnologyName()) %>">
E-mail <input name="email" value="<%= Util.getHTMLString(rt.getEmail()) %>"></p>
<% for (int b = 3; b >= 1; b--) { %>
<h2><%= LIST_NAMES[b] %></h2>
<table border="1">
<tr><th>Name</th><th>Short name</th><th>Upload name</th><th>Group</th><th>Type</th><th>Required</th><th>In filter</th><th></th><th></th><th></th></tr>
<% for (int i = 0; i < rt.getcount(b); i++) { %>
<%= FieldRow.createRow(i, b, rt.getcount(b), rt.get(i, b), userSession) %>
<% } %>
</table>
<% } %>
<h2>New parameter</h2>
<table>
<tr><td>Level</td><td><select name="new_level"><option value="3">view</option><option value="2">study group</option><option value="1" selected>assay</option></select></td></tr>
<tr><td>Name</td><td><input name="new_long"></td></tr>
<tr><td>Short name</td><td><input name="new_short"></td></tr>
<tr><td>Upload name</td><td><input name="new_upload"></td></tr>
<tr><td>Group</td><td><select name="new_group"><%= userSession.getObjectPrompter(ParameterGroup.class, null) %></select></td></tr>
<tr><td>Type</td><td><select name="new_type"><%= userSession.getObjectPrompterForTechnologyAll(ParameterType.class, null) %></select></td></tr>
<tr><td>Required</td><td><input type="checkbox" name="new_required" value="1"></td></tr>
<tr><td>In filter</td><td><input type="checkbox" name="new_filter" value="1"></td></tr>
<tr><td>Note</td><td><input name="new_note"></td></tr>
</table>
<input type="submit" name="add" value="Add"> <input type="submit" name="save" value="Save changes"> <input type="submit" name="xml" value="Request as XML">
</form>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
