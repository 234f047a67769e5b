package export;

import static org.junit.Assert.assertEquals;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * The code paths of the older copy (006 export) that only its own package reaches; its conversions
 * are tested in assays.export.ConvertorTest beside 002's.
 */
public class ExportTest {

  @Test
  public void exponentKeptAndConstantReturned() {
    assertEquals("1.23E10", unitConvertDefinitions.formatDoubleString("1.2345E10", 2));
    assertEquals("a&amp;b", new Attribute("n", "a&b", Logger.getLogger("simple")).getVal());
  }
}
