package assays.com;

import static assays.TestWebapp.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import assays.TestWebapp;
import assays.hibernate.CommonParameter;
import assays.hibernate.MetadataManager;
import assays.hibernate.ParameterGroup;
import assays.hibernate.ParameterType;
import assays.hibernate.Technology;
import assays.hibernate.TempMetaData;
import assays.hibernate.TransferType;

import org.junit.Test;

/**
 * Configuration of a technology as the configuration pages do it: transfer type, technology (which
 * copies the common parameters), parameter group, type and parameter, and the column layout of the
 * assay list, which the next buildMetaData reads back.
 */
public class ConfigJobsTest {

  private static Object byName(UserHttpSession s, Class cl, String name) throws Exception {
    s.openHibSession();
    return s.getObjectByName(cl, name);
  }

  @Test
  public void technologyParametersAndAssayColumns() throws Exception {
    String name = "cfg" + System.nanoTime();
    UserHttpSession s = TestWebapp.logIn(name, "secret1");

    // a common parameter without technology is copied to the new technology
    assertEquals(0, s.addCommonParameter(request("longname", name, "visname", name,
        "ascolname", "visibleName", "botuse", "1", "ascolnum", "0"), null));
    s.openHibSession();
    assertEquals(0, s.addTransferType(request("visname", name, "abbr", "T", "fromLevel", "2")));
    Object transfer = byName(s, TransferType.class, name);
    s.openHibSession();
    assertEquals(10, s.addTechnology(request("visname", " ", "idPrefix", "X")));
    assertEquals(0, s.addTechnology(request("visname", name, "idPrefix", "X", "ftpDir", name,
        "transfertype", ((TransferType) transfer).getId().toString())));
    Technology techn = (Technology) byName(s, Technology.class, name);
    assertEquals(name, techn.getTransferType().getVisibleName());
    CommonParameter template = (CommonParameter) s.getObjectByNameForTechnology(
        CommonParameter.class, null, name);
    assertEquals(1, s.getAllObjectsForTechnology(CommonParameter.class, techn).size());
    assertTrue(s.deletePersistent(CommonParameter.class,
        request("sysId", template.getId().toString())));

    s.openHibSession();
    s.setCurrentTechnology(techn.getId().toString());
    assertEquals(0, s.addParameterGroup(request("visname", name, "shortname", "G")));
    Object group = byName(s, ParameterGroup.class, name);
    s.openHibSession();
    assertEquals(0, s.addParameterType(request("visname", name, "type", "1"), techn));
    s.openHibSession();
    Object type = s.getObjectByNameForTechnology(ParameterType.class, techn, name);
    assertEquals(0, s.addParameter(request("longname", "Colour", "visname", "", "uploadname", "",
        "group", ((ParameterGroup) group).getId().toString(),
        "type", ((ParameterType) type).getId().toString(),
        "ascolname", "f001", "ascolnum", "2"), techn));

    // the stored column numbers come back with the next buildMetaData
    s.openHibSession();
    s.setCurrentTechnology(techn.getId().toString());
    MetadataManager mdm = s.getMetadataManager();
    TempMetaData[] shown = mdm.getAssayParameterArray();
    assertEquals(1, shown.length);
    assertEquals("f001", shown[0].getColumnName());

    // the layout form puts the name before the parameter
    mdm.copyAssayColumnNumbers();
    mdm.processAssayColumns(request("key", "f001", "column", "2", "column_10", "",
        "key", "visibleName", "column", "1", "column_10", ""));
    mdm.saveAssayColumnNumbers();
    shown = mdm.getAssayParameterArray();
    assertEquals(2, shown.length);
    assertEquals("visibleName", shown[0].getColumnName());
    assertEquals("f001", shown[1].getColumnName());
  }

  @Test
  public void equalColumnNumbersCompareEqual() throws Exception {
    // Collections.sort of 32 and more fields throws when compare(x, x) is not 0
    TempMetaData data = new TempMetaData(new CommonParameter(), 2, false);
    data.setTempColumnNumber(3);
    assertEquals(0, new MetadataManager().compare(data, data));
  }
}
