/*
 * Checks how TestManager bootstraps DAOs and recovers from a failed start. After the fixture
 * starts, the DAOs for site, device and note exist, some cached and some not, while lookups for
 * hidden, datalog and an unknown table fault. The restart test swaps private static fields by
 * reflection to force a start with a missing config file. It then restores those fields in a
 * finally block, so the tests that follow keep the working instance.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.britedor.dmsframework.genDAO.DAOManager;

import java.lang.reflect.Field;

import org.apache.axis.AxisFault;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestManagerTest {

  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
  }

  @Test
  public void bootstrapBuildsADAOForEachTableOfTheDescription() throws Exception {
    assertTrue(TestManager.onlyInstance().isInitialized());
    assertTrue(DAOManager.getDAO("site").isCached());
    assertFalse(DAOManager.getDAO("device").isCached());
    // not named in the storage description: present and uncached
    assertFalse(DAOManager.getDAO("note").isCached());
    assertTrue(DAOManager.getDAO("site").isInitialized());
    assertFaultForMissingDAO("hidden"); // NO_PERSISTENCE
    assertFaultForMissingDAO("datalog"); // names starting with "data" are left out
    assertFaultForMissingDAO("nosuchtable");
  }

  @Test
  public void aStartThatFailedIsTriedAgain() throws Exception {
    TestManager started = TestManager.onlyInstance();
    // The three private static fields are swapped by reflection; clearing me and isInitialized
    // makes onlyInstance start again, this time reading the bad config path.
    Field me = field("me");
    Field initialized = field("isInitialized");
    Field configFile = field("DMS_CONFIG_FILE");
    me.set(null, null);
    initialized.set(null, Boolean.FALSE);
    configFile.set(null, "target/no-such-ondemand.cfg");
    try {
      assertStartFails();
      // the next call starts again, rather than handing on the instance that failed
      assertStartFails();
    }
    finally {
      // All three fields go back to their started values even if an assertion fails, so later DAO
      // lookups in the same JVM still find the running instance.
      configFile.set(null, DMSFixture.CONFIG_FILE);
      me.set(null, started);
      initialized.set(null, Boolean.TRUE);
    }
  }

  private static Field field(String name) throws Exception {
    Field field = TestManager.class.getDeclaredField(name);
    field.setAccessible(true);
    return field;
  }

  private static void assertStartFails() {
    try {
      TestManager.onlyInstance();
      fail("a start without its config file");
    }
    catch (Exception e) {
      // The fault string names the config path that could not be read.
      assertEquals("The DMS properties file target/no-such-ondemand.cfg is not readable or does not exist.", ((AxisFault) e).getFaultString());
    }
  }

  private static void assertFaultForMissingDAO(String table) {
    try {
      DAOManager.getDAO(table);
      fail("DAO for " + table);
    }
    catch (Exception e) {
      // The last detail element of the fault holds the message naming the table.
      AxisFault fault = (AxisFault) e;
      assertEquals("5000", fault.getFaultCode().getLocalPart());
      assertEquals("The data management system could not complete the request.", fault.getFaultReason());
      org.w3c.dom.Element[] details = fault.getFaultDetails();
      assertEquals("DAO for table " + table + " does not exist.", details[details.length - 1].getFirstChild().getNodeValue());
    }
  }
}
