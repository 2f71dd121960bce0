/*
 * Checks the Transaction class across two DAOs, the cached site and the uncached device. A
 * transaction is begun, writes and reads pass it along, and a commit or rollback ends it. Until
 * the commit, its writes are visible only to reads made through the same transaction. Further
 * tests check that errors inside a transaction surface as faults, that a failed commit closes its
 * connection, and that repeated, windowed and cached reads work inside a transaction.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNull;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DataWindow;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.OrderBy;
import com.britedor.dmsframework.data.Transaction;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Writes on two DAOs, a cached and an uncached one, in one transaction.
 */
public class TransactionTest {
  /**
   * Shared site and device DAOs, looked up after the fixture starts.
   */
  private static DataAccessObjectInterface sites;
  private static DataAccessObjectInterface devices;

  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
    sites = DAOManager.getDAO("site");
    devices = DAOManager.getDAO("device");
  }

  /**
   * Builds an unsaved site Element; the caller decides whether to add it inside a transaction.
   */
  private static Element newSite(String name) throws Exception {
    Element site = sites.getNewElement();
    site.put("name", name);
    return site;
  }

  /**
   * Devices built here get kind t; siteid may refer to a site added in the same transaction.
   */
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
    // The site is added inside the transaction, and the id generated for it is already available
    // as the device's siteid.
    sites.add(0, site, t);
    devices.add(0, newDevice("txn device", site.getInteger("id")), t);
    Criteria siteC = new Criteria("name", CriteriaOperations.EQUALS, "in transaction");
    Criteria deviceC = new Criteria("siteid", CriteriaOperations.EQUALS, site.getInteger("id"));
    // the transaction sees its own writes; nobody else does yet
    assertEquals(1, sites.get(siteC, t).size());
    assertEquals(1, devices.get(deviceC, t).size());
    assertEquals(0, sites.get(siteC).size());
    assertNull(DMSFixture.query("SELECT id FROM device WHERE name = 'txn device'"));
    // Once committed, both rows are visible to reads made without the transaction.
    t.commit();
    assertEquals(1, sites.get(siteC).size());
    assertEquals("txn device", devices.getSingleRow(deviceC, "5000", "one device").get("name"));
  }

  @Test
  public void rollbackLeavesBothTablesUntouched() throws Exception {
    Element site = newSite("kept");
    // This site is added outside any transaction, so the name kept is committed before the
    // transaction begins.
    sites.add(0, site);
    Criteria siteC = new Criteria("id", CriteriaOperations.EQUALS, site.getInteger("id"));
    Transaction t = new Transaction("rolled back");
    t.begin();
    Element change = sites.getNewElement();
    change.put("name", "changed");
    // change sets only name, so only that column is updated.
    sites.update(0, change, siteC, t);
    devices.add(0, newDevice("rolled back device", site.getInteger("id")), t);
    // A read through the transaction sees the uncommitted name.
    Element inTransaction = sites.getSingleRow(siteC, t, "5000", "one site");
    assertEquals("changed", inTransaction.get("name"));
    // a field the transaction left alone holds the row's value
    assertFalse(inTransaction.isNull("rank"));
    // Rollback undoes both the update and the device add; the DAO and raw SQL then show only the
    // committed state.
    t.rollback();
    assertEquals("kept", sites.getSingleRow(siteC, "5000", "one site").get("name"));
    assertEquals("kept", DMSFixture.query("SELECT name FROM site WHERE id = " + site.get("id")));
    assertNull(DMSFixture.query("SELECT id FROM device WHERE name = 'rolled back device'"));
  }

  @Test
  public void aReadOrAnUpdateThatFailsInATransactionIsAnError() throws Exception {
    // rank is compared with a String, so the Criteria types disagree and the DAO reports a fault.
    Criteria wrongType = new Criteria("rank", CriteriaOperations.EQUALS, "5");
    sites.add(0, newSite("failing"));
    Transaction t = new Transaction();
    t.begin();
    // The finally block always ends the transaction with a rollback, even when an assertion fails.
    try {
      assertEquals(1, sites.get(new Criteria("name", CriteriaOperations.EQUALS, "failing"), t).size());
      // The same mismatched Criteria is tried first through a read, then through an update; each
      // must fault.
      assertFault("Different types passed to Criteria", sites, wrongType, t, null);
      Element change = sites.getNewElement();
      change.put("name", "never");
      assertFault("Different types passed to Criteria", sites, wrongType, t, change);
    }
    finally {
      t.rollback();
    }
  }

  @Test
  public void aCommitThatFailsClosesItsConnection() throws Exception {
    DataAccessObjectInterface transfers = DAOManager.getDAO("transfer");
    Element transfer = transfers.getNewElement();
    // A tositeid of -1 refers to no site; the add is accepted inside the transaction, and the
    // failure shows only at commit.
    transfer.put("tositeid", new Integer(-1));
    Transaction t = new Transaction();
    t.begin();
    transfers.add(0, transfer, t);
    try {
      t.commit();
      fail("a commit of a transfer to a site that does not exist");
    }
    catch (RemoteException e) {
      assertTrue(DMSError.extractFaultDetailsFromAxisFault(e).endsWith("Error performing commit.\n"));
    }
    // After the commit fails, the transaction's connection is closed.
    assertTrue(t.getConnection().isClosed());
  }

  /**
   * With no change, this reads through Transaction.get; otherwise it updates through
   * Transaction.update. Either call must raise a RemoteException whose detail contains the text,
   * and the detail is shown if the check fails.
   */
  private static void assertFault(String detail, DataAccessObjectInterface dao, Criteria c, Transaction t, Element change) {
    try {
      if (change == null) {
        t.get(dao, c);
      }
      else {
        t.update(change, c);
      }
      fail("an error in the transaction");
    }
    catch (RemoteException e) {
      assertTrue(DMSError.extractFaultDetailsFromAxisFault(e), DMSError.extractFaultDetailsFromAxisFault(e).contains(detail));
    }
  }

  @Test
  public void repeatedAndWindowedGetsInATransaction() throws Exception {
    Element site = newSite("windowed");
    sites.add(0, site);
    Integer siteId = site.getInteger("id");
    // Adds four devices, d1 to d4 with scores 1 to 4, under one new site, outside any transaction.
    for (int i = 1; i <= 4; i++) {
      Element device = newDevice("d" + i, siteId);
      device.put("score", new Integer(i));
      devices.add(0, device);
    }
    Criteria c = new Criteria("siteid", CriteriaOperations.EQUALS, siteId);
    Transaction t = new Transaction();
    t.begin();
    // The same get twice inside one transaction returns the same four rows.
    assertEquals(4, t.get(devices, c).size());
    assertEquals(4, t.get(devices, c).size());
    Element change = devices.getNewElement();
    change.put("name", "renamed");
    // Renames d4 inside the transaction.
    devices.update(0, change, new Criteria("score", CriteriaOperations.EQUALS, new Integer(4)), t);
    c.setOrder(new OrderBy("score", true));
    // Sorted by score, the window (2, 2) skips d1 and d2 and returns d3 and the renamed d4, so the
    // windowed read sees the uncommitted update.
    c.setDataWindow(new DataWindow(2, 2));
    assertEquals(Arrays.asList(new String[] { "d3", "renamed" }), QueryTest.names(t.get(devices, c)));
    t.commit();

    sites.add(0, newSite("windowed a"));
    sites.add(0, newSite("windowed b"));
    // On the cached site table, sorting puts windowed before windowed a, so the window (1, 1)
    // returns the second name, windowed a.
    Criteria cached = new Criteria("name", CriteriaOperations.LIKE_RIGHT_WILDCARD, "windowed");
    cached.setOrder(new OrderBy("name", true));
    cached.setDataWindow(new DataWindow(1, 1));
    t = new Transaction();
    t.begin();
    assertEquals(Arrays.asList(new String[] { "windowed a" }), QueryTest.names(t.get(sites, cached)));
    t.rollback();
  }
}
