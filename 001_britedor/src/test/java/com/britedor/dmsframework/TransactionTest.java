package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DataWindow;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.OrderBy;
import com.britedor.dmsframework.data.Transaction;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes on two DAOs, a cached and an uncached one, in one transaction.
 */
public class TransactionTest {
  private static DataAccessObjectInterface sites;
  private static DataAccessObjectInterface devices;

  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
    sites = DAOManager.getDAO("site");
    devices = DAOManager.getDAO("device");
  }

  private static Element newSite(String name) throws Exception {
    Element site = sites.getNewElement();
    site.put("name", name);
    return site;
  }

  private static Element newDevice(String name, Integer siteId) throws Exception {
    Element device = devices.getNewElement();
    device.put("name", name);
    device.put("siteid", siteId);
    device.put("kind", "t");
    return device;
  }

  @Test
  public void commitMakesBothWritesVisible() throws Exception {
    Transaction t = new Transaction();
    t.begin();
    Element site = newSite("in transaction");
    sites.add(0, site, t);
    devices.add(0, newDevice("txn device", site.getInteger("id")), t);
    Criteria siteC = new Criteria("name", CriteriaOperations.EQUALS, "in transaction");
    Criteria deviceC = new Criteria("siteid", CriteriaOperations.EQUALS, site.getInteger("id"));
    // the transaction sees its own writes; nobody else does yet
    assertEquals(1, sites.get(siteC, t).size());
    assertEquals(1, devices.get(deviceC, t).size());
    assertEquals(0, sites.get(siteC).size());
    assertNull(DMSFixture.query("SELECT id FROM device WHERE name = 'txn device'"));
    t.commit();
    assertEquals(1, sites.get(siteC).size());
    assertEquals("txn device", devices.getSingleRow(deviceC, "5000", "one device").get("name"));
  }

  @Test
  public void rollbackLeavesBothTablesUntouched() throws Exception {
    Element site = newSite("kept");
    sites.add(0, site);
    Criteria siteC = new Criteria("id", CriteriaOperations.EQUALS, site.getInteger("id"));
    Transaction t = new Transaction("rolled back");
    t.begin();
    Element change = sites.getNewElement();
    change.put("name", "changed");
    sites.update(0, change, siteC, t);
    devices.add(0, newDevice("rolled back device", site.getInteger("id")), t);
    assertEquals("changed", sites.getSingleRow(siteC, t, "5000", "one site").get("name"));
    t.rollback();
    assertEquals("kept", sites.getSingleRow(siteC, "5000", "one site").get("name"));
    assertEquals("kept", DMSFixture.query("SELECT name FROM site WHERE id = " + site.get("id")));
    assertNull(DMSFixture.query("SELECT id FROM device WHERE name = 'rolled back device'"));
  }

  @Test
  public void repeatedAndWindowedGetsInATransaction() throws Exception {
    Element site = newSite("windowed");
    sites.add(0, site);
    Integer siteId = site.getInteger("id");
    for (int i = 1; i <= 4; i++) {
      Element device = newDevice("d" + i, siteId);
      device.put("score", new Integer(i));
      devices.add(0, device);
    }
    Criteria c = new Criteria("siteid", CriteriaOperations.EQUALS, siteId);
    Transaction t = new Transaction();
    t.begin();
    assertEquals(4, t.get(devices, c).size());
    assertEquals(4, t.get(devices, c).size());
    Element change = devices.getNewElement();
    change.put("name", "renamed");
    devices.update(0, change, new Criteria("score", CriteriaOperations.EQUALS, new Integer(4)), t);
    c.setOrder(new OrderBy("score", true));
    c.setDataWindow(new DataWindow(2, 2));
    assertEquals(Arrays.asList(new String[] { "d3", "renamed" }), QueryTest.names(t.get(devices, c)));
    t.commit();

    sites.add(0, newSite("windowed a"));
    sites.add(0, newSite("windowed b"));
    Criteria cached = new Criteria("name", CriteriaOperations.LIKE_RIGHT_WILDCARD, "windowed");
    cached.setOrder(new OrderBy("name", true));
    cached.setDataWindow(new DataWindow(1, 1));
    t = new Transaction();
    t.begin();
    assertEquals(Arrays.asList(new String[] { "windowed a" }), QueryTest.names(t.get(sites, cached)));
    t.rollback();
  }
}
