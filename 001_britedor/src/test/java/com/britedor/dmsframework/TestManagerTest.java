package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.britedor.dmsframework.genDAO.DAOManager;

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

  private static void assertFaultForMissingDAO(String table) {
    try {
      DAOManager.getDAO(table);
      fail("DAO for " + table);
    }
    catch (Exception e) {
      AxisFault fault = (AxisFault) e;
      assertEquals("5000", fault.getFaultCode().getLocalPart());
      assertEquals("The data management system could not complete the request.", fault.getFaultReason());
      org.w3c.dom.Element[] details = fault.getFaultDetails();
      assertEquals("DAO for table " + table + " does not exist.", details[details.length - 1].getFirstChild().getNodeValue());
    }
  }
}
