package assays.export;

import static org.junit.Assert.assertEquals;

import assays.TestWebapp;
import assays.pri.WebappConfig;

import org.junit.Test;

/**
 * Value conversions of the export configurations (both copies, 002 assays.export and 006 export),
 * and the conf_ parameters of the web application's export.
 */
public class ConvertorTest {

  @Test
  public void floatUnitsAndFileNameLists() {
    // "float" reaches FloatTypeDefinitions; 1000 yd = 914.4 m
    assertEquals(914.4, Double.parseDouble(new Convertor().getResult("float_9_1", "1000", "")[0]), 1e-9);
    assertEquals(914.4, Double.parseDouble(new export.Convertor().getResult("float_9_1", "1000", "")[0]), 1e-9);
    // every file name of the list, not only the last one
    assertEquals("f1, f2", new Convertor().getResult("string_2_0", "\rs1\rf1\rt1\rs2\rf2\rt2\r", "")[0]);
  }

  @Test
  public void confParameterReadsWebappDirectories() throws Exception {
    TestWebapp.start();
    assertEquals(WebappConfig.getDataDirectoryPath(), HibernateSessionFactory.getProperty("data.directory"));
  }
}
