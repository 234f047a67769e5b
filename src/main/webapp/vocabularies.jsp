<%@ page contentType="text/html; charset=UTF-8" import="assays.com.SessionListener,assays.com.UserHttpSession,assays.com.Util,assays.hibernate.AssayPersistent,assays.hibernate.Vocabulary,java.util.Iterator,java.util.List" %>
<%
  request.setCharacterEncoding("UTF-8");
  UserHttpSession userSession = SessionListener.getUserHttpSession(session);
  if (userSession == null || userSession.getCurrentUser() == null) {
    response.sendRedirect("login.jsp");
    return;
  }
  if (userSession.getCurrentTechnologyId() == null || !userSession.isVocabSession()) {
    response.sendRedirect("index.jsp");
    return;
  }
  boolean canWrite = userSession.isWriteVocabSession();
  String message = null;
  String action = request.getParameter("action");
  try {
    userSession.openHibSession();
    if ("POST".equals(request.getMethod()) && action != null) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        // addVocabulary/updateVocabulary: 0 saved, 10 name missing, 1 failed; 3 name already used in the technology
        AssayPersistent same = (AssayPersistent) userSession.getObjectByNameForTechnology(Vocabulary.class, userSession.getCurrentTechnology(), request.getParameter("visname").trim());
        int code = 3;
        if (same == null || same.getId().toString().equals(request.getParameter("sysId"))) {
          code = action.equals("add") ? userSession.addVocabulary(request, userSession.getCurrentTechnology()) : userSession.updateVocabulary(request);
        }
        message = code == 0 ? "Vocabulary saved." : UserHttpSession.getMyMessage(code);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  // entries: the links of Vocabulary.getTableView (tabId/objId edit, upId/objId and downId/objId
  // move) and the entry forms (entry add, update or delete); saved as the vocabulary is
  String entry = "POST".equals(request.getMethod()) ? request.getParameter("entry") : null;
  String upId = request.getParameter("upId");
  String downId = request.getParameter("downId");
  String vocabId = entry != null ? request.getParameter("vocab") : upId != null ? upId : downId != null ? downId : request.getParameter("tabId");
  try {
    if (vocabId != null && (entry != null || upId != null || downId != null)) {
      if (!canWrite) {
        message = UserHttpSession.getMyMessage(6);
      } else {
        Vocabulary vocab = (Vocabulary) userSession.getObjectById(Vocabulary.class, vocabId);
        String objId = request.getParameter("objId");
        String value = request.getParameter("value");
        if (upId != null) vocab.shiftUp(objId);
        else if (downId != null) vocab.shiftDown(objId);
        else if (entry.equals("add")) vocab.addValue(value);
        else if (entry.equals("update")) vocab.updateValue(objId, value);
        else vocab.deleteValue(objId);
        message = userSession.updatePersistent(vocab) ? "Vocabulary saved." : UserHttpSession.getMyMessage(1);
      }
      userSession.openHibSession();
    }
  } catch (Exception ex) {
    message = UserHttpSession.getMyMessage(1) + ": " + ex.getMessage();
    userSession.closeAllSessions();
    userSession.openHibSession();
  }
  try {
    Vocabulary edit = null;
    String editId = request.getParameter("edit");
    if (canWrite && editId != null && editId.length() > 0) {
      edit = (Vocabulary) userSession.getObjectById(Vocabulary.class, editId);
    }
    List list = userSession.getAllObjectsForTechnology(Vocabulary.class);
    String shownId = vocabId != null ? vocabId : editId;
    Vocabulary shown = shownId == null || shownId.length() == 0 ? null : (Vocabulary) userSession.getObjectById(Vocabulary.class, shownId);
    String entryId = request.getParameter("tabId") == null ? null : request.getParameter("objId");
%>
<html>
<head><title>AIMS - vocabularies</title></head>
<body>
<h1>Vocabularies of <%= Util.getHTMLString(userSession.getTechnologyName()) %></h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<table border="1">
<tr><th>Name</th><th>Long name</th><th>Entries</th><th>Comment</th><th></th></tr>
<%
    Iterator iter = list.iterator();
    while (iter.hasNext()) {
      Vocabulary obj = (Vocabulary) iter.next();
%>
<tr>
<td><%= Util.getHTMLString(obj.getVisibleName()) %></td>
<td><%= Util.getHTMLString(obj.getLongName()) %></td>
<td><a href="vocabularies.jsp?tabId=<%= obj.getId() %>"><%= obj.getEntryCount() %></a></td>
<td><%= obj.getVisualComment() %></td>
<td><% if (canWrite) { %><a href="vocabularies.jsp?edit=<%= obj.getId() %>">change</a><% } %></td>
</tr>
<%
    }
%>
</table>
<% if (canWrite) { %>
<h2><%= edit == null ? "Add a vocabulary" : "Change vocabulary " + Util.getHTMLString(edit.getVisibleName()) %></h2>
<form method="post" action="vocabularies.jsp">
<input type="hidden" name="action" value="<%= edit == null ? "add" : "update" %>">
<% if (edit != null) { %><input type="hidden" name="sysId" value="<%= edit.getId() %>"><% } %>
<table>
<tr><td>Name</td><td><input type="text" name="visname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getVisibleName()) %>"></td></tr>
<tr><td>Long name</td><td><input type="text" name="longname" value="<%= edit == null ? "" : Util.getHTMLString(edit.getLongName()) %>"></td></tr>
<tr><td>Comment</td><td><input type="text" name="comment" value="<%= edit == null ? "" : Util.getHTMLString(edit.getComment()) %>"></td></tr>
</table>
<input type="submit" value="Save">
</form>
<% if (edit != null) { %><p><a href="vocabularies.jsp">Add a vocabulary</a></p><% } %>
<% } %>
<% if (shown != null) { %>
<h2>Entries of <%= Util.getHTMLString(shown.getVisibleName()) %></h2>
<table border="1"><%= shown.getTableView("vocabularies.jsp", canWrite) %></table>
<% if (canWrite) { %>
<form method="post" action="vocabularies.jsp">
<input type="hidden" name="entry" value="<%= entryId == null ? "add" : "update" %>">
<input type="hidden" name="vocab" value="<%= shown.getId() %>">
<% if (entryId != null) { %><input type="hidden" name="objId" value="<%= Util.getHTMLString(entryId) %>"><% } %>
<%= entryId == null ? "New entry" : "Entry" %> <input type="text" name="value" value="<%= entryId == null ? "" : Util.getHTMLString(shown.getValueById(entryId)) %>">
<input type="submit" value="Save">
</form>
<% if (entryId != null) { %>
<form method="post" action="vocabularies.jsp">
<input type="hidden" name="entry" value="delete">
<input type="hidden" name="vocab" value="<%= shown.getId() %>">
<input type="hidden" name="objId" value="<%= Util.getHTMLString(entryId) %>">
Delete this entry: <input type="submit" value="Delete">
</form>
<p><a href="vocabularies.jsp?tabId=<%= shown.getId() %>">Add an entry</a></p>
<% } %>
<% } %>
<% } %>
<p><a href="paramtypes.jsp">Parameter types</a></p>
<p><a href="index.jsp">Start page</a></p>
</body>
</html>
<%
  } finally {
    userSession.closeAllSessions();
  }
%>
