/*
 * Checks GetRandomID, which picks a value for a table column that no row holds yet. Setup clears
 * deviceid 10 to 12 from note and takes 10 and 11, so inside the range 10 to 13 only 12 is free.
 * It also adds devices named DEV-0 to DEV-8. A range with no free value must raise fault 3033,
 * with a detail naming the column.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.britedor.util.GetRandomID;

import org.apache.axis.AxisFault;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Random ids that the table's column does not hold yet.
 */
public class GetRandomIDTest {

  @BeforeClass
  public static void start() throws Exception {
    // execute runs on the connection that start returns; the third statement adds nine devices,
    // leaving DEV-9 as the only single-digit DEV- name still free.
    DMSFixture.execute(DMSFixture.start(), "DELETE FROM note WHERE deviceid BETWEEN 10 AND 12;"
        + "INSERT INTO note (body, deviceid) VALUES ('taken', 10), ('taken', 11);"
        + "INSERT INTO device (name, kind, deleted) SELECT 'DEV-' || n, 'g', false FROM generate_series(0, 8) AS n;");
  }

  @Test
  public void anIdInTheRangeThatIsNotTaken() throws Exception {
    for (int i = 0; i < 5; i++) {
      // The upper bound 13 is left out, so with 10 and 11 taken the only possible answer is 12;
      // five calls show this does not happen by chance.
      assertEquals(12, GetRandomID.getRandomID("note", "deviceid", 10, 13));
    }
    assertTrue(GetRandomID.getRandomID("note", "deviceid") >= 100);
    assertEquals("DEV-9", GetRandomID.getRandomIDWithPrefix("device", "name", "DEV-", 1));
  }

  @Test
  public void noFreeIdRaisesThe3033Fault() throws Exception {
    try {
      // The range 10 to 12 covers only 10 and 11, and both are taken, so no value can be produced.
      GetRandomID.getRandomID("note", "deviceid", 10, 12);
      fail("all of 10 and 11 are taken");
    }
    catch (AxisFault fault) {
      // The fault code's local part and the reason are fixed, and the detail ends by naming the
      // column.
      assertEquals("3033", fault.getFaultCode().getLocalPart());
      assertEquals("Could not produce a unique random ID.", fault.getFaultReason());
      assertTrue(DMSError.extractFaultDetailsFromAxisFault(fault).endsWith("\nCould not produce a random deviceid that did not already exist\n"));
    }
  }
}
