/*
 * Drives the configuration handlers of UserHttpSession the way the configuration pages post their
 * forms, each form built by TestWebapp.request from name and value pairs, then reads the stored
 * result back by name or id. Each test logs in a new user under a name made from System.nanoTime,
 * so every run works on objects of its own in the same database. The Hibernate session is opened
 * before nearly every handler call and lookup, and byName bundles that step with a lookup by name.
 * The handlers' int results are checked as codes: 0 where the form is stored, 10 for a blank
 * visible name, and 1 where the session has no logged-in user.
 */
package assays.com;

import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.AssayProjectPartner;
import assays.hibernate.CommonParameter;
import assays.hibernate.DataType;
import assays.hibernate.MetadataManager;
import assays.hibernate.Parameter;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.ProtocolType;
import assays.hibernate.Technology;
import assays.hibernate.TempMetaData;
import assays.hibernate.TransferType;
import assays.hibernate.Vocabulary;

import org.junit.Test;

/**
 * Configuration of a technology as the configuration pages do it: transfer type, technology (which
 * copies the common parameters), parameter group, type and parameter, and the column layout of the
 * assay list, which the next buildMetaData reads back; technology access, vocabularies, project
 * partners and file types (techaccess.jsp, vocabularies.jsp, partners.jsp, filetypes.jsp).
 */
public class ConfigJobsTest {

  /**
   * Opens the Hibernate session and then looks the object up by name, so callers can read back
   * what the previous handler call stored without a separate openHibSession.
   */
  private static Object byName(UserHttpSession s, Class cl, String name) throws Exception {
    s.openHibSession();
    return s.getObjectByName(cl, name);
  }

  @Test
  public void technologyParametersAndAssayColumns() throws Exception {
    // The nanoTime suffix makes the name differ from run to run; the same name is then used for
    // the user, the common parameter, the transfer type, the technology, the group and the type,
    // and each is found again through it.
    String name = "cfg" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");

    // a common parameter without technology is copied to the new technology
    assertEquals(0, s.addCommonParameter(request("longname", name, "visname", name,
        "ascolname", "visibleName", "botuse", "1", "ascolnum", "0"), null));
    s.openHibSession();
    // The transfer type is stored first because the technology form refers to it by its id.
    assertEquals(0, s.addTransferType(request("visname", name, "abbr", "T", "fromLevel", "2")));
    Object transfer = byName(s, TransferType.class, name);
    s.openHibSession();
    // A visible name of one blank counts as empty: the handler returns 10, and nothing is found
    // under that name.
    assertEquals(10, s.addTechnology(request("visname", " ", "idPrefix", "X")));
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "X", "ftpDir", name,
        "transfertype", ((TransferType) transfer).getId().toString())));
    Technology techn = (Technology) byName(s, Technology.class, name);
    assertEquals(name, techn.getTransferType().getVisibleName());
    // The common parameter was stored with a null technology; after addTechnology the new
    // technology holds one copy of it, so deleting this template afterwards leaves that copy in
    // place.
    CommonParameter template = (CommonParameter) s.getObjectByNameForTechnology(
        CommonParameter.class, null, name);
    assertEquals(1, s.getAllObjectsForTechnology(CommonParameter.class, techn).size());
    assertTrue(s.deletePersistent(CommonParameter.class,
        request("sysId", template.getId().toString())));

    s.openHibSession();
    // addParameterGroup takes no technology argument, so the current technology is chosen before
    // the group is added.
    s.setCurrentTechnology(techn.getId().toString());
    assertEquals(0, s.addParameterGroup(request("visname", name, "shortname", "G")));
    Object group = byName(s, ParameterGroup.class, name);
    s.openHibSession();
    assertEquals(0, s.addParameterType(request("visname", name, "type", "1"), techn));
    s.openHibSession();
    Object type = s.getObjectByNameForTechnology(ParameterType.class, techn, name);
    // Empty visible and upload names are accepted; the parameter goes to assay column f001 with
    // column number 2.
    assertEquals(0, s.addParameter(request("longname", "Colour", "visname", "", "uploadname", "",
        "group", ((ParameterGroup) group).getId().toString(),
        "type", ((ParameterType) type).getId().toString(),
        "ascolname", "f001", "ascolnum", "2"), techn));

    // parameters.jsp rebuilds the metadata after the save: the new column shows at once
    s.buildMetaData();
    // Only f001 is shown, since the copied common parameter was given assay column number 0, which
    // keeps it out of getAssayParameterArray.
    MetadataManager mdm = s.getMetadataManager();
    TempMetaData[] shown = mdm.getAssayParameterArray();
    assertEquals(1, shown.length);
    assertEquals("f001", shown[0].getColumnName());

    // the layout form puts the name before the parameter
    mdm.copyAssayColumnNumbers();
    // Repeated keys are paired by position: f001 gets column 2 and visibleName column 1, so after
    // saving, visibleName comes first and f001 second, and the common parameter left out before is
    // now shown as well.
    mdm.processAssayColumns(request("key", "f001", "column", "2", "column_10", "",
        "key", "visibleName", "column", "1", "column_10", ""));
    // The three calls keep the layout form's order: the stored numbers are copied into the working
    // ones, the posted columns change them, and only then are they saved.
    mdm.saveAssayColumnNumbers();
    shown = mdm.getAssayParameterArray();
    assertEquals(2, shown.length);
    assertEquals("visibleName", shown[0].getColumnName());
    assertEquals("f001", shown[1].getColumnName());
  }

  @Test
  public void technologyAccessLetsASecondUserIn() throws Exception {
    long n = System.nanoTime();
    UserHttpSession s = TestWebapp.logIn("ta" + n, "secret1");
    s.openHibSession();
    // The user created here is given rights on this technology only, which is what lets the login
    // below choose it without a prompt.
    assertEquals(0, s.addTechnology(request("visname", "ta" + n, "idPrefix", "T", "ftpDir", "ta" + n)));
    String techn = ((Technology) byName(s, Technology.class, "ta" + n)).getId().toString();
    assertEquals(0, AdminJobsTest.addUser(s, "tu" + n, "U", AdminJobsTest.newGroup(s, "tg" + n)));
    String user = AdminJobsTest.userId(s, "tu" + n);

    // techaccess.jsp: give read access, then change it to configuration access
    s.openHibSession();
    // Every right starts at 0; the row's id is read back by HQL, since the update form must name
    // it as sysId.
    assertTrue(s.addTechnologyAccess(request("action", "add", "user", user, "technology", techn,
        "createSG", "0", "createView", "0", "vocabAccess", "0", "configAccess", "0",
        "dataExport", "0", "fileExport", "0", "dataTransfer", "0", "comment", "")));
    String access = AdminJobsTest.id(s, "select a.id from TechnologyAccess a where a.user.id = :v", Long.valueOf(user));
    s.openHibSession();
    // configAccess 2000 is what the second user's session later reports as write configuration
    // access.
    assertTrue(s.updateTechnologyAccess(request("action", "update", "sysId", access, "user", user,
        "technology", techn, "createSG", "1", "createView", "0", "vocabAccess", "1000",
        "configAccess", "2000", "dataExport", "0", "fileExport", "0", "dataTransfer", "0", "comment", "")));

    // the user's one technology is chosen at login, with the changed rights
    UserHttpSession u = TestWebapp.newSession();
    u.openHibSession();
    // The password is the one AdminJobsTest.addUser set; a positive result means the login
    // succeeded.
    assertTrue(u.logIn("tu" + n, "pw1") > 0);
    assertEquals(techn, u.getCurrentTechnologyId().toString());
    assertTrue(u.isWriteConfigSession());
    u.openHibSession();
    // The technology's name shows as element text, right after a closing angle bracket, in the
    // prompter's HTML.
    assertTrue(u.getTechnologyPrompter().contains(">ta" + n));
    u.closeAllSessions();
  }

  @Test
  public void vocabulariesPartnersAndFileTypes() throws Exception {
    String name = "vo" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");
    s.openHibSession();
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "V", "ftpDir", name)));
    Technology techn = (Technology) byName(s, Technology.class, name);
    s.openHibSession();
    s.setCurrentTechnology(techn.getId().toString());

    // vocabularies.jsp: add and rename; the entries are kept in its contents
    assertEquals(10, s.addVocabulary(request("action", "add", "visname", " ", "longname", "", "comment", ""), techn));
    assertEquals(0, s.addVocabulary(request("action", "add", "visname", "c" + name, "longname", "", "comment", ""), techn));
    s.openHibSession();
    Vocabulary vocab = (Vocabulary) s.getObjectByNameForTechnology(Vocabulary.class, techn, "c" + name);
    // The update is matched by sysId, so the same vocabulary gets the new visible and long names.
    assertEquals(0, s.updateVocabulary(request("action", "update", "sysId", vocab.getId().toString(),
        "visname", "v" + name, "longname", "Colours", "comment", "")));
    s.openHibSession();
    // The vocabulary is read back by id, since its visible name has changed.
    vocab = (Vocabulary) s.getObjectById(Vocabulary.class, vocab.getId());
    assertEquals("v" + name, vocab.getVisibleName());
    assertEquals("Colours", vocab.getLongName());
    // its entry forms and links: three entries, one changed, one moved up, one deleted
    vocab.addValue("red");
    vocab.addValue("blue");
    vocab.addValue("green");
    vocab.updateValue("1", "pink");
    vocab.shiftUp("3");
    vocab.deleteValue("2");
    // The entry changes are made on the loaded object and stored together in one updatePersistent.
    assertTrue(s.updatePersistent(vocab));

    // paramtypes.jsp: a vocabulary type (base type 4); its parameter offers the entries
    s.openHibSession();
    // refTable carries the vocabulary's id, which links the type to the vocabulary just filled.
    assertEquals(0, s.addParameterType(request("visname", name, "type", "4", "refTable", vocab.getId().toString()), techn));
    s.openHibSession();
    assertEquals(0, s.addParameterGroup(request("visname", name, "shortname", "G")));
    Object group = byName(s, ParameterGroup.class, name);
    s.openHibSession();
    Object type = s.getObjectByNameForTechnology(ParameterType.class, techn, name);
    assertEquals(0, s.addParameter(request("longname", "Colour", "visname", "Colour", "uploadname", "",
        "group", ((ParameterGroup) group).getId().toString(),
        "type", ((ParameterType) type).getId().toString(), "ascolname", "f001", "ascolnum", "1"), techn));
    // The current value "3" is passed, so green's option is the one marked selected, and the
    // numbers kept by the vocabulary become the option values.
    String html = s.getParameterHTML("F001", DataPagesTest.param(s, "Colour"), "3", false, 0);
    assertTrue(html, html.contains("<option value=\"1\">pink</option><option selected value=\"3\">green</option>"));

    // partners.jsp: the check box not sent makes the partner internal
    s.openHibSession();
    assertEquals(10, s.addProjectPartner(request("action", "add", "visname", " ", "comment", "")));
    // isExternal 1 stores an external partner.
    assertEquals(0, s.addProjectPartner(request("action", "add", "visname", "p" + name, "isExternal", "1", "comment", "")));
    AssayProjectPartner partner = (AssayProjectPartner) byName(s, AssayProjectPartner.class, "p" + name);
    assertTrue(partner.isExternalPartner());
    // The update form leaves isExternal out, and the stored partner becomes internal.
    assertEquals(0, s.updateProjectPartner(request("action", "update", "sysId", partner.getId().toString(),
        "visname", "q" + name, "comment", "")));
    partner = (AssayProjectPartner) byName(s, AssayProjectPartner.class, "q" + name);
    assertFalse(partner.isExternalPartner());

    // filetypes.jsp?kind=protocol and the data file types: add, then change the extension
    s.openHibSession();
    // An empty visible name is refused with 10, like a blank one elsewhere.
    assertEquals(10, s.addProtocolType(request("kind", "protocol", "action", "add", "visname", "", "extension", "pdf"), techn));
    assertEquals(0, s.addProtocolType(request("kind", "protocol", "action", "add", "visname", name,
        "extension", "pdf", "comment", ""), techn));
    s.openHibSession();
    ProtocolType prot = (ProtocolType) s.getObjectByNameForTechnology(ProtocolType.class, techn, name);
    // The protocol type is matched by sysId, and only its extension changes, from pdf to doc.
    assertEquals(0, s.updateProtocolType(request("kind", "protocol", "action", "update",
        "sysId", prot.getId().toString(), "visname", name, "extension", "doc", "comment", "")));
    s.openHibSession();
    assertEquals(0, s.addDataType(request("action", "add", "visname", name, "extension", "csv", "comment", ""), techn));
    s.openHibSession();
    DataType data = (DataType) s.getObjectByNameForTechnology(DataType.class, techn, name);
    assertEquals(0, s.updateDataType(request("action", "update", "sysId", data.getId().toString(),
        "visname", name, "extension", "tsv", "comment", "")));
    s.openHibSession();
    // Both types are read back by id to see the changed extensions.
    assertEquals("doc", ((ProtocolType) s.getObjectById(ProtocolType.class, prot.getId())).getFileExtension());
    assertEquals("tsv", ((DataType) s.getObjectById(DataType.class, data.getId())).getFileExtension());
    s.closeAllSessions();
  }

  @Test
  public void storesWithoutAUserReportFailure() throws Exception {
    String name = "nu" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");
    // The logged-in session stores a technology, a partner, a parameter and a common parameter,
    // whose ids the anonymous session then uses in its forms.
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "N", "ftpDir", name)));
    Technology techn = (Technology) byName(s, Technology.class, name);
    s.openHibSession();
    assertEquals(0, s.addProjectPartner(request("visname", name, "comment", "")));
    s.openHibSession();
    // A parameter form without group or type still stores and returns 0.
    assertEquals(0, s.addParameter(request("longname", name, "visname", "", "uploadname", ""), techn));
    s.openHibSession();
    assertEquals(0, s.addCommonParameter(request("longname", name, "visname", "", "ascolname", "comment"), techn));
    s.openHibSession();
    String parameter = ((Parameter) s.getObjectByNameForTechnology(Parameter.class, techn, name)).getId().toString();
    String common = ((CommonParameter) s.getObjectByNameForTechnology(CommonParameter.class, techn, name)).getId().toString();
    String partner = ((AssayProjectPartner) byName(s, AssayProjectPartner.class, name)).getId().toString();

    // a session whose user is not logged in stores nothing, and the form handlers say so
    UserHttpSession none = TestWebapp.newSession();
    none.openHibSession();
    // Every add and update returns 1 here, whether it names an existing object by sysId or adds a
    // new one.
    assertEquals(1, none.updateTechnology(request("sysId", techn.getId().toString(), "visname", name,
        "idPrefix", "M")));
    assertEquals(1, none.addParameter(request("longname", name, "visname", "", "uploadname", ""), techn));
    assertEquals(1, none.updateParameter(request("sysId", parameter, "longname", name, "visname", "",
        "uploadname", "")));
    assertEquals(1, none.addCommonParameter(request("longname", name, "visname", "", "ascolname", "comment"), techn));
    assertEquals(1, none.updateCommonParameter(request("sysId", common, "longname", name, "visname", "", "ascolname", "comment")));
    assertEquals(1, none.addProjectPartner(request("visname", name, "comment", "")));
    assertEquals(1, none.updateProjectPartner(request("sysId", partner, "visname", name, "comment", "")));
    none.closeAllSessions();
  }

  @Test
  public void equalColumnNumbersCompareEqual() throws Exception {
    // Collections.sort of 32 and more fields throws when compare(x, x) is not 0
    TempMetaData data = new TempMetaData(new CommonParameter(), 2, false);
    data.setTempColumnNumber(3);
    assertEquals(0, new MetadataManager().compare(data, data));
  }
}
