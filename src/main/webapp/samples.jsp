<%@ page contentType="text/html; charset=UTF-8" import="assays.com.AliquotMetadataManager,assays.com.SessionListener,java.util.HashSet,sims.hibernate.Identificy,sims.hibernate.VocabulName" %>
<%@ include file="datahelper.jspf" %>
<%!
  // text for a script string
  static String jsString(String s) {
    return "'" + s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c") + "'";
  }

  // filter rows of one level (l1 persons, l2 samples, l3 aliquots): the Identificy fields the level has
  static String filterRows(UserHttpSession s, String prefix, String label) throws Exception {
    StringBuffer sb = new StringBuffer();
    for (int i = 1; i <= VocabulName.getIdentificyCount(); i++) {
      String field = VocabulName.getFieldNameIVT(i);
      boolean has = prefix.equals("l1") ? AliquotMetadataManager.hasTopField(field)
        : prefix.equals("l2") ? AliquotMetadataManager.hasMiddleField(field) : AliquotMetadataManager.hasBottomField(field);
      if (has) sb.append("<tr><td>").append(label).append(" ").append(Util.getHTMLString(field)).append("</td>")
        .append(s.getAliquotSearchPrompter(Identificy.class, prefix + field)).append("</tr>\n");
    }
    return sb.toString();
  }
%>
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
  if (!UserHttpSession.useSamples()) {
    response.sendRedirect("assays.jsp");
    return;
  }
  // multiple=new: several objects may be chosen for a new assay, each one gives an assay
  boolean multiple = "new".equals(request.getParameter("multiple"));
  int level = Util.getIntegerValue(request.getParameter("level"));
  if (level < 1 || level > 3) level = 3;
  String levelParam = "level=" + level + (multiple ? "&amp;multiple=new" : "");
  String message = null;
  String chosen = null;   // script call that hands the choice to the assay form
  try {
    userSession.openSampleSession();
    Long collectionId = null;
    String collection = request.getParameter("collection");
    if (collection != null && !collection.equals("")) {
      collectionId = new Long(collection);
    } else {
      Long ref = userSession.getTempBottomId();
      int refLevel = 3;
      if (ref == null) { ref = userSession.getTempMiddleId(); refLevel = 2; }
      if (ref == null) { ref = userSession.getTempTopId(); refLevel = 1; }
      collectionId = userSession.getTempCohortId(ref, refLevel);
    }
    if ("POST".equals(request.getMethod())) {
      String action = request.getParameter("action");
      if ("filter".equals(action)) {
        userSession.setAliquotFilter(request);
      } else if ("reset".equals(action)) {
        userSession.resetAliquotFilter();
      } else if ("choose".equals(action)) {
        String[] refs = request.getParameterValues("simsRef");
        if (refs == null || collectionId == null) {
          message = "Nothing chosen.";
        } else {
          String first = refs[0];
          int j = first.indexOf('/');
          Long id = new Long(first.substring(0, j));
          String name = first.substring(j + 1);
          String cohortName = request.getParameter("collectionName");
          userSession.setTempTechnologyData(null);
          userSession.setTempCohortName(cohortName);
          userSession.setTempAliquotName(name);
          if (level == 1) userSession.setTempTopId(id);
          else if (level == 2) userSession.setTempMiddleId(id);
          else userSession.setTempBottomId(id);
          if (refs.length == 1) userSession.setAdditionalSimsRef(first, level);
          else userSession.setAdditionalSimsRef(refs, level);
          String text = cohortName + " / " + name + (refs.length > 1 ? " (+" + (refs.length - 1) + ")" : "");
          message = "Chosen: " + text;
          chosen = "sampleChosen(" + jsString(id.toString()) + ", " + jsString(text) + ")";
        }
      }
    }
    List cohorts = userSession.getAllCohorts();
    if (collectionId == null && !cohorts.isEmpty()) collectionId = (Long) ((Object[]) cohorts.get(0))[0];
    String collectionName = null;
%>
<html>
<head><title>AIMS - samples</title>
<script type="text/javascript">
function changeSelection() {}
<% if (chosen != null) { %>if (window.opener && window.opener.sampleChosen) { window.opener.<%= chosen %>; window.close(); }<% } %>
</script>
</head>
<body>
<h1>Samples</h1>
<% if (message != null) { %><p><b><%= Util.getHTMLString(message) %></b></p><% } %>
<form method="get" action="samples.jsp">
<% if (multiple) { %><input type="hidden" name="multiple" value="new"><% } %>
Collection <select name="collection">
<%
    for (Iterator it = cohorts.iterator(); it.hasNext(); ) {
      Object[] c = (Object[]) it.next();
      boolean sel = c[0].equals(collectionId);
      if (sel) collectionName = (String) c[1];
%><option value="<%= c[0] %>"<%= sel ? " selected" : "" %>><%= Util.getHTMLString((String) c[1]) %></option>
<%  } %>
</select>
<select name="level">
<option value="1"<%= level == 1 ? " selected" : "" %>>persons</option>
<option value="2"<%= level == 2 ? " selected" : "" %>>samples</option>
<option value="3"<%= level == 3 ? " selected" : "" %>>aliquots</option>
</select>
<input type="submit" value="Show">
</form>
<%
    if (collectionName != null) {
      List objects = level == 1 ? userSession.getAllTops(collectionId)
        : level == 2 ? userSession.getAllMiddles(collectionId) : userSession.getAllBottoms(collectionId);
      // the aliquot filter narrows the aliquots
      List filtered = level == 3 ? userSession.getFilteredAliquots() : null;
      if (filtered != null) {
        HashSet ids = new HashSet();
        for (Iterator it = filtered.iterator(); it.hasNext(); ) ids.add(((Object[]) it.next())[0]);
        for (Iterator it = objects.iterator(); it.hasNext(); ) {
          if (!ids.contains(((Object[]) it.next())[0])) it.remove();
        }
      }
%>
<form method="post" action="samples.jsp?collection=<%= collectionId %>&amp;<%= levelParam %>">
<input type="hidden" name="action" value="choose">
<input type="hidden" name="collectionName" value="<%= Util.getHTMLString(collectionName) %>">
<p><%= objects.size() %> in all<%= filtered != null ? " (filtered)" : "" %>.</p>
<select name="simsRef" size="20"<%= multiple ? " multiple" : "" %>>
<%
      for (Iterator it = objects.iterator(); it.hasNext(); ) {
        Object[] o = (Object[]) it.next();
%><option value="<%= o[0] %>/<%= Util.getHTMLString((String) o[1]) %>"><%= Util.getHTMLString((String) o[1]) %></option>
<%    } %>
</select><br>
<input type="submit" value="Choose">
</form>
<%    if (level == 3) { %>
<h2>Aliquot filter</h2>
<form method="post" action="samples.jsp?collection=<%= collectionId %>&amp;<%= levelParam %>">
<input type="hidden" name="action" value="filter">
<table>
<tr><td>person born</td><%= userSession.getAliquotSearchDatePrompter("age") %></tr>
<%= filterRows(userSession, "l1", "person") %>
<%= filterRows(userSession, "l2", "sample") %>
<%= filterRows(userSession, "l3", "aliquot") %>
</table>
<input type="submit" value="Filter">
</form>
<form method="post" action="samples.jsp?collection=<%= collectionId %>&amp;<%= levelParam %>">
<input type="hidden" name="action" value="reset">
<input type="submit" value="Cancel the filter">
</form>
<%    }
    } %>
<p><a href="assays.jsp">Back</a></p>
</body>
</html>
<%
  } catch (Exception ex) {
    out.print("<p><b>" + Util.getHTMLString(UserHttpSession.getMyMessage(1) + ": " + ex) + "</b></p>");
  } finally {
    userSession.closeAllSessions();
  }
%>
