/*
 * Drives the administration calls of UserHttpSession against the database with requests built by
 * TestWebapp, then checks return codes, rows read back by HQL, the access log and a granted-rights
 * HTML table. Every test logs in as a fresh write administrator and suffixes its names with
 * System.nanoTime, so rows from earlier runs do not break unique lookups. Each UserHttpSession
 * call is preceded by openHibSession, and closeAllSessions ends a test's work. The helpers
 * newGroup, addUser, id and userId add rows as the pages do and fetch their ids as text.
 */
package assays.com;

import static assays.TestWebapp.read;
import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.CommonParameter;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.VersionNumber;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Transaction;
import org.junit.Test;

/**
 * The administration pages (login.jsp, technology.jsp, logout.jsp, version.jsp, users.jsp,
 * settings.jsp, ftpsettings.jsp, rights.jsp, grantedrights.jsp, groups.jsp, memberships.jsp) as
 * they call UserHttpSession, with the request parameter names of their forms.
 */
public class AdminJobsTest {

  /** Adds a group as groups.jsp does (not the default group), returns its id. */
  static String newGroup(UserHttpSession s, String name) throws Exception {
    s.openHibSession();
    assertTrue(s.addUserGroup(request("action", "add", "visname", name, "comment", "")));
    // uniqueResult gives null for no row and throws for more than one, so group names must be
    // unique, which the nanoTime suffix of the callers gives.
    return id(s, "select g.id from UserGroup g where g.visibleName = :v", name);
  }

  /** The users.jsp form of a new user without administration. */
  static int addUser(UserHttpSession s, String login, String visname, String groupId) throws Exception {
    s.openHibSession();
    // The int is the page's result code; the tests below expect 0 for a new user, 3 for a login
    // name already used and 10 for an empty visible name.
    return s.addUser(request("action", "add", "loginName", login, "visname", visname,
        "password", "pw1", "idPrefix", "UP", "adminrights", "0", "defaultgroup", groupId,
        "projectpartner", "", "ftpDir", login, "comment", ""));
  }

  /** The one value of an HQL query with parameter :v, as text. */
  static String id(UserHttpSession s, String query, Object v) throws Exception {
    s.openHibSession();
    Query q = s.getAssaySess().createQuery(query);
    // A null v runs the query without a parameter, as the count(*) queries need.
    if (v != null) {
      q.setParameter("v", v);
    }
    Object id = q.uniqueResult();
    // Text keeps the comparisons simple: a count comes back as "0", an id as its digits, no row as
    // null.
    return id == null ? null : id.toString();
  }

  static String userId(UserHttpSession s, String login) throws Exception {
    return id(s, "select u.id from AssayUser u where u.loginName = :v", login);
  }

  @Test
  public void logInChooseTechnologyLogOutAndVersionCheck() throws Exception {
    File accessLog = new File(TestWebapp.WEBAPP, "log/access.log");
    TestWebapp.start();
    // The log length before the test marks where this test's lines start, read back with substring
    // below.
    long logStart = accessLog.length();
    String name = "login" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");

    // a wrong password is refused and, the user table not being empty, creates no user
    UserHttpSession other = TestWebapp.newSession();
    other.openHibSession();
    // The user count before the refused login must equal the count after it.
    String users = id(other, "select count(*) from AssayUser", null);
    other.openHibSession();
    // A wrong password gives -1; a right one gives a positive number, and a user with no
    // technology gets 0 (see usersAndOwnSettings).
    assertEquals(-1, other.logIn(name, "wrong"));
    assertNull(other.getCurrentUser());
    assertEquals(users, id(other, "select count(*) from AssayUser", null));
    other.openHibSession();
    assertTrue(other.logIn(name, "secret1") > 0);

    // the technology is chosen from the prompter
    s.openHibSession();
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "T", "ftpDir", name, "useIdGener", "1")));
    String technId = id(s, "select t.id from Technology t where t.visibleName = :v", name);
    s.openHibSession();
    // The prompter is HTML; the technology name follows a ">" as the text of its entry.
    assertTrue(s.getTechnologyPrompter().contains(">" + name));
    s.setCurrentTechnology(technId);
    assertEquals(technId, s.getCurrentTechnologyId().toString());
    assertEquals(name, s.getTechnologyName());
    // The sessions are closed before logOut, which the access log must show as the end of the
    // session.
    s.closeAllSessions();

    assertTrue(s.logOut());
    assertNull(s.getCurrentUser());
    String log = read(accessLog).substring((int) logStart);
    // Fields in the log are tab-separated: the login name then the session id, and "End of
    // session" then the same id.
    assertTrue(log, log.contains("\t" + name + "\t" + s.getHttpSessId()));
    assertTrue(log, log.contains("\tEnd of session\t" + s.getHttpSessId()));

    // version.jsp: the version row is put in as the database administrator does, then taken out
    other.openHibSession();
    List versions = other.getAllObjects(VersionNumber.class);
    VersionNumber added = null;
    // With no version row, "5" is refused as NOK; the test then stores version 5 and deletes it in
    // finally, so the table ends as it began.
    if (versions.isEmpty()) {
      assertEquals("NOK", other.checkDataBaseVersion("5"));
      added = new VersionNumber();
      added.setVersionNumber(new Long(5));
      Transaction tx = other.getAssaySess().beginTransaction();
      other.getAssaySess().save(added);
      tx.commit();
      versions = other.getAllObjects(VersionNumber.class);
    }
    try {
      String actual = ((VersionNumber) versions.get(0)).getVersionNumber().toString();
      assertEquals("OK", other.checkDataBaseVersion(actual));
      // Appending "0" gives another version, so 5 becomes 50 and the answer is the "Inappropriate
      // db version" text with the stored number.
      assertEquals("Inappropriate db version " + actual, other.checkDataBaseVersion(actual + "0"));
    } finally {
      if (added != null) {
        Transaction tx = other.getAssaySess().beginTransaction();
        other.getAssaySess().delete(added);
        tx.commit();
      }
      other.closeAllSessions();
    }
  }

  @Test
  public void usersAndOwnSettings() throws Exception {
    long n = System.nanoTime();
    String name = "settings" + n;
    UserHttpSession s = TestWebapp.logIn(name, "secret1");
    String group = newGroup(s, "g2" + n);

    // users.jsp: add, a login name already used, an empty name
    assertEquals(0, addUser(s, "u2" + n, "User", group));
    assertEquals(3, addUser(s, "u2" + n, "User", group));
    assertEquals(10, addUser(s, "v2" + n, "", group));
    String user = userId(s, "u2" + n);
    s.openHibSession();
    // The update keeps the login name and changes visible name, prefix, ftpDir and comment; the
    // stored user is read back to check two of them.
    assertEquals(0, s.updateUser(request("action", "update", "sysId", user, "loginName", "u2" + n,
        "visname", "Changed", "idPrefix", "UQ", "adminrights", "0", "defaultgroup", group,
        "projectpartner", "", "ftpDir", "d" + n, "comment", "c")));
    s.openHibSession();
    AssayUser stored = (AssayUser) s.getObjectById(AssayUser.class, user);
    assertEquals("Changed", stored.getVisibleName());
    assertEquals("UQ", stored.getIdPrefix());
    // a user without technology is turned away
    UserHttpSession u = TestWebapp.newSession();
    u.openHibSession();
    // The password is right, but a user with no technology access gets 0 instead of a positive
    // answer.
    assertEquals(0, u.logIn("u2" + n, "pw1"));

    // settings.jsp: password, view limit, default group
    s.openHibSession();
    // The codes this test expects: 1 for a wrong old password, 2 for the new password "np", 3 when
    // the two new entries differ, 0 when all agree.
    assertEquals(1, s.checkUserPassword("wrong", "newpw", "newpw"));
    assertEquals(2, s.checkUserPassword("secret1", "np", "np"));
    assertEquals(3, s.checkUserPassword("secret1", "newpw", "newpw2"));
    assertEquals(0, s.checkUserPassword("secret1", "newpw", "newpw"));
    String oldGroup = s.getCurrentUser().getDefaultUserGroup().getId().toString();
    // The new password is passed apart from the form fields psswd0 to psswd2; viewlim and showfid
    // are checked after a fresh login below.
    assertTrue(s.updateUser("newpw", request("action", "settings", "viewlim", "25", "showfid", "true",
        "defaultgroup", oldGroup, "psswd0", "secret1", "psswd1", "newpw", "psswd2", "newpw")));
    s.openHibSession();
    assertTrue(s.updateUserDefaultGroup(request("action", "defaultgroup", "defaultgroup", group)));

    // ftpsettings.jsp: the fields as name+-+value+-+ in UTF-8, here on a line that ends with a break
    byte[] body = ("ftpserver+-+localhost+-+ftpdirectory+-+out" + n
        + "\u00e4+-+ftpusername+-+aims+-+ftppassword+-+aims+-+\r\n").getBytes("UTF-8");
    RequestParserAjax parser = new RequestParserAjax(s);
    // The request has no parameters and no content type, only the body.
    parser.parseRequest(request(new HashMap<String, List<String>>(), null, body));
    s.openHibSession();
    assertTrue(s.updateUserSettingsFTP(parser));
    s.closeAllSessions();

    // all kept: logging in again with the new password reads them back
    UserHttpSession again = TestWebapp.newSession();
    again.openHibSession();
    assertTrue(again.logIn(name, "newpw") > 0);
    assertEquals(25, again.getViewLimit());
    assertTrue(again.showFullId());
    assertEquals(group, again.getCurrentUser().getDefaultUserGroup().getId().toString());
    assertEquals("localhost", again.getCurrentUser().getFtpServer());
    assertEquals("out" + n + "\u00e4", again.getCurrentUser().getFtpRemoteDirectory());
    assertEquals("aims", again.getCurrentUser().getFtpUserName());
    again.closeAllSessions();
  }

  @Test
  public void userRightsGroupRightsAndGrantedRightsTable() throws Exception {
    long n = System.nanoTime();
    // me is the id of the administrator who grants the user rights below.
    UserHttpSession s = TestWebapp.logIn("rights" + n, "secret1");
    String me = s.getCurrentUserId().toString();
    String from = newGroup(s, "ga" + n);
    String low = newGroup(s, "gl" + n);
    String to = newGroup(s, "gb" + n);
    assertEquals(0, addUser(s, "ua" + n, "A", from));
    assertEquals(0, addUser(s, "ub" + n, "B", to));
    String ua = userId(s, "ua" + n);
    s.openHibSession();
    // ub joins gl besides its default group gb, so rights reach ub through two groups.
    assertEquals(0, s.addUserGroupMembership(request("theuser", userId(s, "ub" + n), "belongsto", low, "comment", "")));

    // rights.jsp: the administrator grants user ua rights, then changes them
    s.openHibSession();
    // ua gets rights 1000, then the update raises them to 2000 with defineView 1.
    assertTrue(s.addUserRights(request("action", "addUser", "grantby", me, "grantto", ua,
        "rights", "1000", "comment", "")));
    String rights = id(s, "select r.id from AssayUserRights r where r.grantedTo.id = :v", Long.valueOf(ua));
    s.openHibSession();
    assertTrue(s.updateUserRights(request("action", "updateUser", "sysId", rights, "grantby", me,
        "grantto", ua, "rights", "2000", "defineView", "1", "comment", "more")));
    // group ga grants group gb rights, then changes them
    s.openHibSession();
    assertTrue(s.addUserGroupRights(request("action", "addGroup", "grantby", from, "grantto", to,
        "rights", "1000", "comment", "")));
    rights = id(s, "select r.id from UserGroupRights r where r.grantedBy.id = :v", Long.valueOf(from));
    s.openHibSession();
    assertTrue(s.updateUserGroupRights(request("action", "updateGroup", "sysId", rights,
        "grantby", from, "grantto", to, "rights", "2000", "comment", "")));
    // ga grants more to gl, made before gb, and some rights to every group
    s.openHibSession();
    assertTrue(s.addUserGroupRights(request("grantby", from, "grantto", low, "rights", "3000", "comment", "")));
    s.openHibSession();
    // An empty grantto makes ga grant 1000 to every group.
    assertTrue(s.addUserGroupRights(request("grantby", from, "grantto", "", "rights", "1000", "comment", "")));

    // grantedrights.jsp: ua by owner and through ga, ub through gl, its group with the most
    s.openHibSession();
    // The table shows, for group ga, who holds rights and through which group.
    String table = s.createGrantedRights(Long.parseLong(from));
    s.closeAllSessions();
    // The row expected for ua: own rights 2000 highlighted, "yes" highlighted, then group ga with
    // its 1000 grant.
    assertTrue(table, table.contains("<tr><td><b>ua" + n + "</b></td><td style=\"background-color:#C0C0FF;\">"
        + AssayUserRights.getAccessRightText(2000) + "</td><td style=\"background-color:#C0C0FF;\">yes</td><td>ga"
        + n + "</td><td>" + AssayUserRights.getAccessRightText(1000) + "</td>"));
    // ub has no own rights (&nbsp;) and "no"; of gb's 2000 and gl's 3000 the row names gl with
    // 3000 highlighted, the group with the most.
    assertTrue(table, table.contains("<tr><td><b>ub" + n + "</b></td><td>&nbsp;</td><td style=\"background-color:#C0C0FF;\">no</td><td>gl"
        + n + "</td><td style=\"background-color:#C0C0FF;\">" + AssayUserRights.getAccessRightText(3000) + "</td>"));
    // The table must end closed, with its last row complete.
    assertTrue(table, table.endsWith("</td></tr></table></span>"));
  }

  @Test
  public void groupsMembershipsAndDeletingAUser() throws Exception {
    long n = System.nanoTime();
    UserHttpSession s = TestWebapp.logIn("groups" + n, "secret1");
    String first = newGroup(s, "gc" + n);
    String second = newGroup(s, "gd" + n);
    s.openHibSession();
    // The second group is renamed from gd to ge, and the stored name is read back.
    assertTrue(s.updateUserGroup(request("action", "update", "sysId", second, "visname", "ge" + n,
        "comment", "renamed")));
    s.openHibSession();
    assertEquals("ge" + n, ((UserGroup) s.getObjectById(UserGroup.class, second)).getVisibleName());
    assertEquals(0, addUser(s, "uc" + n, "C", first));
    String user = userId(s, "uc" + n);

    // memberships.jsp: the new user is a member of its default group already
    s.openHibSession();
    // 3 because uc is already a member of its default group gc.
    assertEquals(3, s.addUserGroupMembership(request("action", "add", "theuser", user, "belongsto", first, "comment", "")));
    s.openHibSession();
    assertEquals(0, s.addUserGroupMembership(request("action", "add", "theuser", user, "belongsto", second, "comment", "")));
    String memb = id(s, "select m.id from UserGroupMembership m where m.belongsTo.id = :v", Long.valueOf(second));
    s.openHibSession();
    // Moving the membership to gc gives the same 3, since uc is already in gc.
    assertEquals(3, s.updateUserGroupMembership(request("action", "update", "sysId", memb, "theuser", user,
        "belongsto", first, "comment", "")));
    s.openHibSession();
    // Keeping the group ge and changing only the comment gives 0.
    assertEquals(0, s.updateUserGroupMembership(request("action", "update", "sysId", memb, "theuser", user,
        "belongsto", second, "comment", "kept")));

    // groups.jsp: deleting a group deletes its group rights
    String third = newGroup(s, "gf" + n);
    s.openHibSession();
    // third's grant is the only one first receives in this test, so the count after the delete
    // must be "0".
    assertTrue(s.addUserGroupRights(request("grantby", third, "grantto", first, "rights", "1000", "comment", "")));
    s.openHibSession();
    assertTrue(s.deleteUserGroup(request("action", "delete", "sysId", third)));
    assertEquals("0", id(s, "select count(*) from UserGroupRights r where r.grantedTo.id = :v", Long.valueOf(first)));
    assertNull(id(s, "select g.id from UserGroup g where g.id = :v", Long.valueOf(third)));

    // memberships.jsp and techaccess.jsp: a group goes once its members are deleted, a user once
    // its technology access is
    s.openHibSession();
    // The membership is deleted first; the test then expects group ge to be deletable.
    assertTrue(s.deletePersistent(UserGroupMembership.class, request("action", "delete", "sysId", memb)));
    s.openHibSession();
    assertTrue(s.deleteUserGroup(request("action", "delete", "sysId", second)));
    s.openHibSession();
    // An empty technology value adds an access row for uc, found again by user id.
    assertTrue(s.addTechnologyAccess(request("action", "add", "user", user, "technology", "", "comment", "")));
    String access = id(s, "select a.id from TechnologyAccess a where a.user.id = :v", Long.valueOf(user));
    s.openHibSession();
    // With its technology access deleted, the user can be deleted below.
    assertTrue(s.deletePersistent(TechnologyAccess.class, request("action", "delete", "sysId", access)));

    // users.jsp: deleting the user deletes its rights and memberships
    s.openHibSession();
    // uc is given rights so that the delete below can be shown to remove them too.
    assertTrue(s.addUserRights(request("grantby", s.getCurrentUserId().toString(), "grantto", user,
        "rights", "1000", "comment", "")));
    s.openHibSession();
    assertTrue(s.deleteUser(request("action", "delete", "sysId", user)));
    assertEquals("0", id(s, "select count(*) from AssayUserRights r where r.grantedTo.id = :v", Long.valueOf(user)));
    assertEquals("0", id(s, "select count(*) from UserGroupMembership m where m.theUser.id = :v", Long.valueOf(user)));
    // No user row is left with the login name uc.
    assertNull(userId(s, "uc" + n));
    s.closeAllSessions();
  }

  @Test
  public void repairRenamesAliquotIdColumns() throws Exception {
    String name = "repair" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "R", "ftpDir", name)));
    s.openHibSession();
    Technology techn = (Technology) s.getObjectByName(Technology.class, name);
    // The common parameter uses aliquotId as its assay column name, with botuse and topuse set to
    // 1.
    assertEquals(0, s.addCommonParameter(request("longname", name, "visname", name,
        "ascolname", "aliquotId", "botuse", "1", "topuse", "1"), techn));
    // a level without a column name at all, as rows made before the column have it
    s.openHibSession();
    CommonParameter cp = (CommonParameter) s.getObjectByNameForTechnology(CommonParameter.class, techn, name);
    // The stgr column name is set to null, as on rows made before that column.
    cp.setStgrColumnName(null);
    assertTrue(s.updatePersistentSimple(cp));

    // version.jsp: the repair button
    s.openHibSession();
    // The repair is expected to return true and to leave its changes stored after the sessions are
    // closed.
    assertTrue(s.repair20090704());
    s.closeAllSessions();
    s.openHibSession();
    cp = (CommonParameter) s.getObjectByNameForTechnology(CommonParameter.class, techn, name);
    // Both aliquotId column names become simsRefId, while the null stgr column name stays null.
    assertEquals("simsRefId", cp.getAssayColumnName());
    assertEquals("simsRefId", cp.getViewColumnName());
    assertNull(cp.getStgrColumnName());
    s.closeAllSessions();
  }
}
