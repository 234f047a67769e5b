package assays.com;
import assays.hibernate.AssayPersistent;
import assays.hibernate.AssayUser;
import assays.hibernate.AssayUserRights;
import assays.hibernate.PendingExport;
import assays.hibernate.PendingTask;
import assays.hibernate.Technology;
import assays.hibernate.TechnologyAccess;
import assays.hibernate.UserGroup;
import assays.hibernate.UserGroupMembership;
import assays.hibernate.UserGroupRights;
import assays.pri.WebappConfig;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import org.hibernate.Query;
import org.hibernate.Session;

public final class UserHttpSession {

  private String httpSessId = null;
  private Session hibSess = null;

  private File protTechnDirectory = null;
  private File dataTechnDirectory = null;

  private AssayUser currentUser = null;
  private int[] grantingOwners = null;
  private int[] grantedRights = null;
  private int[] grantedDefineView = null;
  private int grantingUserCount = 0;
  private int[] grantingGroups = null;
  private int[] grantedGroupRights = null;
  private int[] grantedGroupDefineView = null;
  private int grantingGroupCount = 0;
  private int technolCount = 0;
  private Technology currentTechnology = null;

  /*
   * Returns -1 when the credentials are missing or no user matches,
   * 0 when a non-administrator has no technology assigned,
   * 2 when the welcome screen or the pending instances are to be shown,
   * 1 otherwise.
   */
  public int logIn(String userName, String pswwd) throws Exception {
    resetCurrents();
    int answer = -1;
    if ((pswwd != null) && (userName != null)) {
      String pswd = Util.criptString(pswwd);
      Query q = hibSess.createQuery("from AssayUser user"
          + " where user.loginName = :username"
          + " and user.password = :pswd");
      q.setString("username", userName);
      q.setString("pswd", pswd);
      List list = q.list();
      if (list.size() == 0) {
        // No user matched; the only ways to still log in are an empty user table or the configured
        // second-user credentials, compared as "name/password".
        q = hibSess.createQuery("select count(*) from  AssayUser");
        int count = ((Long) q.iterate().next()).intValue();
        if (count == 0) {
          // With an empty user table any credentials create the first user.
          currentUser = addUser("First user", userName, pswwd);
        } else if ((WebappConfig.getSecondUser() != null)
            && (WebappConfig.getSecondUser()).equals(userName + '/'
                + pswwd)) {
          currentUser = addUser("Second user", userName, pswwd);
          // Cleared so this match can create a user only once.
          WebappConfig.setSecondUser(null);// to be done once
        }
      } else {
        currentUser = (AssayUser) list.get(0);
      }
      if (currentUser != null) {
        currentUser.importSettings(WebappConfig.getViewLimit(), false);
        currentUser.importSettingsFileExport();
        initializeRights();
        if (!currentUser.isWriteAdministrator()) {
          q = hibSess.createQuery("from AssayUserRights rights"
                  + " where rights.grantedTo = :current"
                  + " or rights.grantedTo is null");
          q.setLong("current", currentUser.getId().longValue());
          list = q.list();
          // One slot per returned row plus one for the user's own entry is always enough, since
          // each row adds at most one entry; the count is then reused as the number of filled
          // slots.
          grantingUserCount = list.size() + 1;
          grantingOwners = new int[grantingUserCount];
          grantedRights = new int[grantingUserCount];
          grantedDefineView = new int[grantingUserCount];
          grantingOwners[0] = currentUser.getId().intValue();
          // The user's own entry is placed before any grant is merged, so grants the user made to
          // itself can only raise these values.
          grantedRights[0] = 3000;
          grantedDefineView[0] = 1;
          grantingUserCount = 1;
          Iterator useriter = list.iterator();
          while (useriter.hasNext()) {
            AssayUserRights obj = (AssayUserRights) useriter.next();
            int iOwner = obj.getGrantedBy().getId().intValue();
            int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();
            int i = 0;
            boolean toBe = true;
            // Keeps grantingOwners ascending by granting user id, with one entry per owner; a
            // repeated owner keeps the larger rights and define-view values. Example: owners {5,9}
            // and a grant from 7 shift 9 to slot 2 and put 7 in slot 1.
            while (i < grantingUserCount) {
              if (iOwner < grantingOwners[i]) {
                // Shifting starts at the first unused slot, which always exists because capacity
                // exceeds the filled count while rows remain.
                for (int k = grantingUserCount; k > i; k--) {
                  grantingOwners[k] = grantingOwners[k-1];
                  grantedRights[k] = grantedRights[k-1];
                  grantedDefineView[k] = grantedDefineView[k-1];
                }
                break;
              } else if (iOwner == grantingOwners[i]) {
                if (iRights > grantedRights[i]) {
                  grantedRights[i] = iRights;
                }
                if (dwRights > grantedDefineView[i]) {
                  grantedDefineView[i] = dwRights;
                }
                toBe = false;
                break;
              }
              i++;
            }
            if (toBe) {
              grantingUserCount++;
              grantingOwners[i] = iOwner;
              grantedRights[i] = iRights;
              grantedDefineView[i] = dwRights;
            }
          }
          // Rights granted to everyone are joined with every membership row, so the same rights
          // row can come back several times; the merge below makes such repeats harmless.
          q = hibSess.createQuery("select rights from UserGroupRights rights, "
                  + "UserGroupMembership memb"
                  + " where (memb.theUser = :current"
                  + " and rights.grantedTo = memb.belongsTo)"
                  + " or rights.grantedTo is null");
          q.setLong("current", currentUser.getId().longValue());
          list = q.list();
          grantingGroupCount = list.size() + 1;
          grantingGroups = new int[grantingGroupCount];
          grantedGroupRights = new int[grantingGroupCount];
          grantedGroupDefineView = new int[grantingGroupCount];
          // There is no own entry for groups, so filling starts at zero and one slot stays spare.
          grantingGroupCount = 0;
          Iterator groupiter = list.iterator();
          while (groupiter.hasNext()) {
            UserGroupRights obj = (UserGroupRights) groupiter.next();
            int iOwner = obj.getGrantedBy().getId().intValue();
            int iRights = obj.getAccessRights();
            int dwRights = obj.getDefineViewRightsValue();
            int i = 0;
            boolean toBe = true;
            while (i < grantingGroupCount) {
              if (iOwner < grantingGroups[i]) {
                for (int k = grantingGroupCount; k > i; k--) {
                  grantingGroups[k] = grantingGroups[k-1];
                  grantedGroupRights[k] = grantedGroupRights[k-1];
                  grantedGroupDefineView[k] = grantedGroupDefineView[k-1];
                }
                break;
              } else if (iOwner == grantingGroups[i]) {
                if (iRights > grantedGroupRights[i]) {
                  grantedGroupRights[i] = iRights;
                }
                if (dwRights > grantedGroupDefineView[i]) {
                  grantedGroupDefineView[i] = dwRights;
                }
                toBe = false;
                break;
              }
              i++;
            }
            if (toBe) {
              grantingGroupCount++;
              grantingGroups[i] = iOwner;
              grantedGroupRights[i] = iRights;
              grantedGroupDefineView[i] = dwRights;
            }
          }
          q = hibSess.createQuery("from TechnologyAccess rights"
              + " where rights.user = :current");
          q.setLong("current", currentUser.getId().longValue());
          list = q.list();
          technolCount = 0;
          Technology xyz = null;
          TechnologyAccess abc = null;
          Iterator techniter = list.iterator();
          while (techniter.hasNext()) {
            abc = (TechnologyAccess) techniter.next();
            xyz = abc.getTechnology();
            if (xyz == null) {
              // Any access without a technology drives the count negative so that no single
              // technology is chosen below; later rows still add one each.
              technolCount = -100;
            } else {
              technolCount++;
            }
          }
          // Only a user with exactly one technology gets it selected, and abc and xyz then hold
          // that one access row.
          if ((technolCount == 1) && (abc != null) && (xyz != null)) {
            currentTechnology = xyz;
            String technDir = getTechnologyFtpDirectory();
            protTechnDirectory = new File(WebappConfig.getProtocolDirectory(),
                technDir);
            // mkdir creates one level and its result is ignored, so an already existing directory
            // is accepted.
            protTechnDirectory.mkdir();
            dataTechnDirectory = new File(WebappConfig.getDataDirectory(),
                technDir);
            dataTechnDirectory.mkdir();
            buildMetaDataI();
            initializeRights(abc.getCanCreateSGX().intValue(),
                abc.getVocabularyAccess().intValue(), 
                abc.getConfigurationAccess().intValue(), 
                abc.getDataExportRights().intValue(), 
                abc.getDataFileExportRightsX().intValue(), 
                abc.getDataTransferRightsX().intValue());
          }
        }
        // The access log is written before a user without a technology is turned away with 0.
        Util.writeAccessLog(currentUser.getVisibleName(), 
            currentUser.getLoginName(), httpSessId);
        // Any non-zero count passes here, including the negative one left by an access without a
        // technology.
        if (currentUser.isAdministrator() || (technolCount != 0)) { 
          if (currentUser.isAdministrator() && 
              ((getInstanceCount(PendingTask.class) > 0) || 
               (getInstanceCount(PendingExport.class) > 0))) {
            answer = 2;
          } else if (currentUser.isWithWelcomeStart()) {
            answer = 2;
          } else {
            answer = 1;
          }
        } else {
          currentUser = null;
          answer = 0;
        }
        return answer;
      }
    }
    return answer;
  }
  
  /**
   * Returns the ids in ascending order, as the binary searches in setSValue and getSValue require;
   * equal ids stay side by side.
   */
  private int[] makeSArray(List objList) {
    int sCount = objList.size();
    int[] sArray = new int[sCount];
    Iterator siter = objList.iterator();
    int tCount = 0;
    while (siter.hasNext()) {
      AssayPersistent obj = (AssayPersistent) siter.next();
      int iOwner = obj.getId().intValue();
      int i = 0;
      while (i < tCount) {
        if (iOwner < sArray[i]) {
          for (int k = tCount; k > i; k--) {
            sArray[k] = sArray[k-1];
          }
          break;
        }
        i++;
      }
      tCount++;
      sArray[i] = iOwner;
    }
    return sArray;
  }

  /**
   * Binary search over the sorted sArray; raises the subject's vArray entry to value only when
   * value is larger, and returns true only then. An absent subject changes nothing. Example:
   * sArray {3,7,9}, vArray {0,5,0}: value 4 for subject 7 gives false, value 6 gives true and
   * vArray[1] becomes 6.
   */
  private boolean setSValue(int value, int subject, int[] sArray, 
      int[] vArray) {
    boolean rez = false;
    int accessLessThan = 0;
    int accessGreaterThan = sArray.length - 1;
    while (accessLessThan <= accessGreaterThan) {
      int mid = (accessLessThan + accessGreaterThan) >> 1;
      if (sArray[mid] > subject) {
        accessGreaterThan = mid - 1;
      } else if (sArray[mid] < subject) {
        accessLessThan = mid + 1;
      } else {
        if (value > vArray[mid]) {
          vArray[mid] = value;
          rez = true;
        }
        break;
      }
    }
    return rez;
  }

  /**
   * Returns 0 for a subject not in sArray, which callers read as no rights.
   */
  private int getSValue(int subject, int[] sArray, int[] vArray) {
    int accessLessThan = 0;
    int accessGreaterThan = sArray.length - 1;
    while (accessLessThan <= accessGreaterThan) {
      int mid = (accessLessThan + accessGreaterThan) >> 1;
      if (sArray[mid] > subject) {
        accessGreaterThan = mid - 1;
      } else if (sArray[mid] < subject) {
        accessLessThan = mid + 1;
      } else {
        return vArray[mid];
      }
    }
    return 0;
  }

  public String createGrantedRights(long defGroupId) throws Exception {
    List userList = getAllObjects(AssayUser.class);
    int grantoUserCount = userList.size();
    int[] grantoOwners = makeSArray(userList);
    int[] grantoRights = new int[grantoUserCount];
    int[] grantoGroupsA = new int[grantoUserCount];
    int[] grantoGroupsARights = new int[grantoUserCount];
    int[] grantoDefineView = new int[grantoUserCount];
    int[] grantoGroupsADefineView = new int[grantoUserCount];
    for (int i = 0; i < grantoUserCount; i++) {
      grantoRights[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoGroupsA[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoGroupsARights[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoDefineView[i] = 0;
    }
    for (int i = 0; i < grantoUserCount; i++) {
      grantoGroupsADefineView[i] = 0;
    }
    long currid = currentUser.getId().longValue();
    Query q = hibSess.createQuery("from AssayUserRights rights"
        + " where rights.grantedBy = :current");
    q.setLong("current", currid);
    List list = q.list();
    Iterator rightsiter = list.iterator();
    while (rightsiter.hasNext()) {
      AssayUserRights obj = (AssayUserRights) rightsiter.next();
      int iRights = obj.getAccessRights();
      int dwRights = obj.getDefineViewRightsValue();
      AssayUser grantedTo = obj.getGrantedTo();
      // A grant with no grantee applies to every user.
      if (grantedTo == null) {
        for (int i = 0; i < grantoUserCount; i++) {
          setSValue(iRights, grantoOwners[i], grantoOwners, grantoRights);
          setSValue(dwRights, grantoOwners[i], grantoOwners, grantoDefineView);
        }
      } else {
        int iOwner = grantedTo.getId().intValue();
        setSValue(iRights, iOwner, grantoOwners, grantoRights);
        setSValue(dwRights, iOwner, grantoOwners, grantoDefineView);
      }
    }
    List groupList = getAllObjects(UserGroup.class);
    int grantoGroupCount = groupList.size();
    int[] grantoGroups = makeSArray(groupList);
    int[] grantoGroupRights = new int[grantoGroupCount];
    int[] grantoGroupDefineView = new int[grantoGroupCount];
    for (int i = 0; i < grantoGroupCount; i++) {
      grantoGroupRights[i] = 0;
    }
    for (int i = 0; i < grantoGroupCount; i++) {
      grantoGroupDefineView[i] = 0;
    }
    // Group rights are selected by defGroupId as granter, not by the current user.
    q = hibSess.createQuery("select rights from UserGroupRights rights"
        + " where (rights.grantedBy = :current)");
    q.setLong("current", defGroupId);
    list = q.list();
    Iterator groupiter = list.iterator();
    while (groupiter.hasNext()) {
      UserGroupRights obj = (UserGroupRights) groupiter.next();
      int iOwner =  obj.getGrantedTo().getId().intValue();
      int iRights = obj.getAccessRights();
      int dwRights = obj.getDefineViewRightsValue();
      setSValue(iRights, iOwner, grantoGroups, grantoGroupRights);
      setSValue(dwRights, iOwner, grantoGroups, grantoGroupDefineView);
    }
    // Each member takes the largest value of any of its groups, kept apart from the rights granted
    // to the user directly.
    List usergroupList = getAllObjects(UserGroupMembership.class);
    Iterator memberiter = usergroupList.iterator();
    while (memberiter.hasNext()) {
      UserGroupMembership obj = (UserGroupMembership) memberiter.next();
      int iUser = obj.getTheUser().getId().intValue();
      int iGroup = obj.getBelongsTo().getId().intValue();
      int iValue = getSValue(iGroup, grantoGroups, grantoGroupRights);
      int dwValue = getSValue(iGroup, grantoGroups, grantoGroupDefineView);
      boolean f1 = setSValue(iValue, iUser, grantoOwners, grantoGroupsARights);
      boolean f2 = setSValue(dwValue, iUser, grantoOwners, 
          grantoGroupsADefineView);
      if (f1 || f2) {
        setSValue(iGroup, iUser, grantoOwners, grantoGroupsA);
      }
    }
    Iterator useriter = userList.iterator();
    StringBuffer textBuf = new StringBuffer();
    textBuf.append("<span id=\"accessDiv\"><table border=\"1\">");
    textBuf.append("<tr><td class=\"larger\">User</td>");
    textBuf.append("<td class=\"larger\" colspan=\"2\">Granted by owner</td>");
    textBuf.append("<td class=\"larger\">Granted via group</td>");
    textBuf.append("<td class=\"larger\" colspan=\"2\">Granted by group</td>");
    textBuf.append("</tr>");
    while (useriter.hasNext()) {
      AssayUser obj = (AssayUser) useriter.next();
      long lUser = obj.getId().longValue();
      // The current user's own row is left out of the table.
      if (lUser == currid) {
        continue;
      }
      int iUser = obj.getId().intValue();
      int iValue = getSValue(iUser, grantoOwners, grantoRights);
      int rValue = getSValue(iUser, grantoOwners, grantoGroupsARights);
      int dwValue = getSValue(iUser, grantoOwners, grantoDefineView);
      int rwValue = getSValue(iUser, grantoOwners, grantoGroupsADefineView);
      // Users with no value from either source get no row.
      if ((iValue > 0) || (rValue > 0) || (dwValue > 0) || (rwValue > 0)) {
        textBuf.append("<tr><td><b>");
        textBuf.append(htmlText(obj.getLoginName()));
        // The shaded cell marks the larger of the direct and the group value; on a tie both are
        // shaded.
        if (iValue >= rValue) {
          textBuf.append("</b></td><td style=\"background-color:#C0C0FF;\">");
        } else {
          textBuf.append("</b></td><td>");
        }
        if (iValue > 0) {
          textBuf.append(AssayUserRights.getAccessRightText(iValue));
        } else {
          textBuf.append("&nbsp;");
        }
        if (dwValue >= rwValue) {
          textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
        } else {
          textBuf.append("</td><td>");
        }
        textBuf.append(AssayUserRights.getDefineViewRightText(dwValue));
        textBuf.append("</td><td>");
        if ((rValue > 0) || (rwValue > 0)) {
          int gValue = getSValue(iUser, grantoOwners, grantoGroupsA);
          AssayPersistent gName = (AssayPersistent) hibSess.load(
              UserGroup.class, new Long(gValue));
          textBuf.append(htmlText(gName.getVisibleName()));
          if (rValue >= iValue) {
            textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
          } else {
            textBuf.append("</td><td>");
          }
          if (rValue > 0) {
            textBuf.append(AssayUserRights.getAccessRightText(rValue));
          } else {
            textBuf.append("&nbsp;");
          }
          if (rwValue >= dwValue) {
            textBuf.append("</td><td style=\"background-color:#C0C0FF;\">");
          } else {
            textBuf.append("</td><td>");
          }
          textBuf.append(AssayUserRights.getDefineViewRightText(rwValue));
          textBuf.append("</td><tr>");
        } else {
          textBuf.append("&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><tr>");
      }
    } }
    textBuf.append("</table></span>");
    return textBuf.toString();
  }

  /**
   * Escapes the five HTML-special characters; null comes back as null, which StringBuffer.append
   * then writes as the text "null".
   */
  private static String htmlText(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

}
