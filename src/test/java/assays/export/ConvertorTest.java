package assays.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import assays.TestWebapp;
import assays.pri.WebappConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.io.StringReader;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Value conversions of the export configurations and the tab-separated text of an export (both
 * copies, 002 assays.export and 006 export), and the conf_ parameters of the web application's export.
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
  public void decimalsAndIndexesPastTheEnd() {
    // 1.5 yd = 1.3716 m
    assertEquals(1.3716, Double.parseDouble(new Convertor().getResult("float_9_1", "1.5", "")[0]), 1e-9);
    assertEquals(1.3716, Double.parseDouble(new export.Convertor().getResult("float_9_1", "1.5", "")[0]), 1e-9);
    // "5,7," has two elements: index 3 finds none instead of starting over at "5"
    assertEquals("", new Convertor().getResult("numberarray_0_3", "5,7,", "")[0]);
    assertEquals("", new Convertor().getResult("floatarray_0_3", "5,7,", "")[0]);
    assertEquals("", new export.Convertor().getResult("numberarray_0_3", "5,7,", "")[0]);
    assertEquals("", new export.Convertor().getResult("floatarray_0_3", "5,7,", "")[0]);
  }

  @Test
  public void idsOutOfRangeGiveTheValueBack() {
    String[] specs = {"boolean_0_12", "datetime_-1_2", "time_-1_6", "string_2_-1"};
    for (int i = 0; i < specs.length; i++) {
      assertEquals(specs[i], "1", new Convertor().getResult(specs[i], "1", "")[0]);
      assertEquals(specs[i], "1", new export.Convertor().getResult(specs[i], "1", "")[0]);
    }
    assertTrue(new Convertor().getResult("boolean_0_12", "1", "")[1].contains("toType = '12'"));
  }

  @Test
  public void exponentKeptAndConstantReturned() {
    assertEquals("1.23E10", unitConvertDefinitions.formatDoubleString("1.2345E10", 2));
    assertEquals("a&amp;b", new Attribute("n", "a&b", "s").getVal());
  }

  @Test
  public void confParameterReadsWebappDirectories() throws Exception {
    TestWebapp.start();
    assertEquals(WebappConfig.getDataDirectoryPath(), HibernateSessionFactory.getProperty("data.directory"));
  }

  /** Two records, each with a value and a nested value. */
  private static Element records() throws Exception {
    return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
        "<r><a><f name='x' value='1'/><b><g name='y' value='2'/></b></a>"
        + "<a><f name='x' value='3'/><b><g name='y' value='4'/></b></a></r>"))).getDocumentElement();
  }

  @Test
  public void tabSeparatedTextOfNestedRecords() throws Exception {
    // the second record comes back to the top level from the nested one
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new TSV(records(), new DataOutputStream(out));
    assertEquals("x\ty\t\n1\t2\t\nx\ty\t\n3\t4\t\n", out.toString());
    out.reset();
    new export.TSV(records(), new DataOutputStream(out));
    assertEquals("x\ty\t\n1\t2\t\nx\ty\t\n3\t4\t\n", out.toString());
    // a write failure reaches the caller (last: TSV keeps its state in static fields)
    try {
      new TSV(records(), new DataOutputStream(new PipedOutputStream()));
      fail();
    } catch (IOException e) {
    }
    try {
      new export.TSV(records(), new DataOutputStream(new PipedOutputStream()));
      fail();
    } catch (IOException e) {
    }
  }
}
