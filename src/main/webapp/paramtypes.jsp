<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.ParameterType,assays.hibernate.Technology,assays.hibernate.Vocabulary,java.util.Iterator,java.util.List" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  // scope=template: the parameter types without technology, which the new technology request offers
  boolean template = "template".equals(request.getParameter("scope"));
  if (template ? !userSession.isAdminSession() : userSession.getCurrentTechnologyId() == null || !userSession.isConfigSession()) {
    response.sendRedirect("index.jsp");
    return;
  }
  Technology techn = template ? null : userSession.getCurrentTechnology();
  String scope = template ? "template" : "technology";
  boolean canWrite = template ? userSession.isWriteAdminSession() : userSession.isWriteConfigSession();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        // addParameterType/updateParameterType: 0 saved, 10 name missing, 1 failed; 3 name already used in the technology
        AssayPersistent same = (AssayPersistent) userSession.getObjectByNameForTechnology(ParameterType.class, techn, request.getParameter("visname").trim());
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          code = action.equals("add") ? userSession.addParameterType(request, techn) : userSession.updateParameterType(request);
        }
        message = code == 0 ? "Parameter type saved." : UserHttpSession.getMyMessage(code);
        if (code == 0 && !template) userSession.buildMetaData();
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    ParameterType edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (ParameterType) userSession.getObjectById(ParameterType.class, editId);
    }
    List list = userSession.getAllObjectsForTechnology(ParameterType.class, techn);
%>
<html>
<head><title>AIMS - parameter types</title></head>
<body>
<h1>Parameter types <%= template ? "for new technologies" : "of " + Util.getHTMLString(userSession.getTechnologyName()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Base type</th><th>Display 1</th><th>Display 2</th><th>Vocabulary</th><th>Popup</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      ParameterType obj = (ParameterType) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= obj.getBaseType() %></td>
<td><%= obj.getAttribute1() %></td>
<td><%= obj.getAttribute2() %></td>
<td><%= obj.getVocabulary() == null ? "" : Util.getHTMLString(obj.getVocabulary().getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getPopupName()) %></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="paramtypes.jsp?scope=<%= scope %>&amp;edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a parameter type" : "Change parameter type " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="paramtypes.jsp">
<input type="hidden" name="scope" value="<%= scope %>">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>Base type (number; 4 = vocabulary)</td><td><input type="text" size="5" name="type" value="<%= edit == null ? "1" : String.valueOf(edit.getBaseType()) %>"></td></tr>
<tr><td>Display 1</td><td><input type="text" size="5" name="display1" value="<%= edit == null ? "0" : String.valueOf(edit.getAttribute1()) %>"></td></tr>
<tr><td>Display 2</td><td><input type="text" size="5" name="display2" value="<%= edit == null ? "0" : String.valueOf(edit.getAttribute2()) %>"></td></tr>
<tr><td>Vocabulary</td><td><select name="refTable"><option value=""></option><%= userSession.getObjectPrompterForTechnology(Vocabulary.class, edit == null || edit.getVocabulary() == null ? null : edit.getVocabulary().getId()) %></select></td></tr>
<tr><td>Popup name</td><td><input type="text" name="popup" value="<%= edit == null ? "" : Util.getHTMLString(edit.getPopupName()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="paramtypes.jsp?scope=<%= scope %>">Add a parameter type</a></p><% } %>
<% } %>
<p><a href="vocabularies.jsp">Vocabularies</a> | <a href="parameters.jsp">Parameters</a></p>
<p><% if (!template) { %><a href="paramtypes.jsp?scope=template">Parameter types for new technologies</a><% } else if (userSession.getCurrentTechnologyId() != null) { %><a href="paramtypes.jsp">Parameter types of the current technology</a><% } %></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
