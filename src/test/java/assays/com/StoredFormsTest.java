package assays.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import assays.export.Convertor;

import org.junit.Test;

/**
 * The checks of typed values that batch upload (BatchAnalyser) and the data pages rest on, and
 * the stored forms they give, read back by the export code.
 */
public class StoredFormsTest {

  @Test
  public void numberChecks() {
    assertTrue(Util.checkIntegerValue("-12"));
    assertFalse(Util.checkIntegerValue("1.5"));
    assertTrue(Util.checkFloatValue("1.5e3"));
    assertFalse(Util.checkFloatValue("1,5"));
    assertTrue(Util.checkBooleanValue("1"));
    assertFalse(Util.checkBooleanValue("yes"));
    // BatchAnalyser appends the comma before the array checks
    assertTrue(Util.checkIntegerArray("1,,3,"));
    assertFalse(Util.checkIntegerArray("1,2.5,"));
    assertTrue(Util.checkFloatArray("1,2.5,"));
    assertFalse(Util.checkInteger("13", 1, 12));
  }

  @Test
  public void dateTimeIsStoredAsThePagesStoreItAndExportedBack() {
    String stored = Util.checkDateTimeValue("4/3/2005 9:05", 3);
    assertEquals("2005,03,04,09,05,", stored);
    // the export configuration reads the stored form (Convertor, DateTypeDefinitions) ...
    assertEquals("04/03/2005 09:05", new Convertor().getResult("datetime_3_3", stored, "")[0]);
    // ... and so does the table export, whose text batch upload reads back
    String exported = Util.getDateStringForExport(stored, 3);
    assertEquals("04/03/2005 09:05", exported);
    assertEquals(stored, Util.checkDateTimeValue(exported, 3));

    assertEquals("2005,03,04,,,", Util.checkDateTimeValue("2005-03-04", 2));
    assertEquals("2005,,,,,", Util.checkDateTimeValue("2005", 1));
    assertNull(Util.checkDateTimeValue("04/13/2005", 2));
    assertNull(Util.checkDateTimeValue("04/03/2005", 3));
    assertNull(Util.checkDateTimeValue("1899", 1));
  }

  @Test
  public void timeIsStoredAsThePagesStoreIt() {
    // hours and minutes (flags 4 + 2); BatchAnalyser appends a comma
    String stored = Util.checkTimeValue("14,30,", 6);
    assertEquals("14,30,,", stored);
    assertEquals("14:30", new Convertor().getResult("time_6_6", stored, "")[0]);
    // the stored form itself is read back unchanged
    assertEquals(stored, Util.checkTimeValue(stored + ",", 6));
    assertEquals(",30,05,", Util.checkTimeValue("30,05,", 3));
    assertNull(Util.checkTimeValue("14,75,", 6));
    assertNull(Util.checkTimeValue("14,30,05,", 6));
  }
}
