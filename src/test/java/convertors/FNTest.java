/*
 * Swaps System.out for a buffer while FN.main runs with no arguments, restores it in finally even
 * if main throws, and compares the whole output with one expected line ending in the platform line
 * separator.
 */
package convertors;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** convertors.FN prints the idfMerge of its five demo ids. */
public class FNTest {

  @Test
  public void mainPrintsTheMergedIds() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true));
    try {
      FN.main(new String[0]);
    }
    finally {
      System.setOut(out);
    }
    assertEquals("P-G11582-1P-G11582-3P-G11582-2Affymetrix:Protocol:Hybridization-UnknownP-AFFY-6"
        + System.getProperty("line.separator"), buf.toString());
  }
}
