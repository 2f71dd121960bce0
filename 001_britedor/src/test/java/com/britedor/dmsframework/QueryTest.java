/*
 * Runs queries through the device DAO, which is uncached, so each query is answered with SQL.
 * Setup replaces the rows of kind q with five devices: one is logically deleted and one has no
 * score. It also resets note to two rows. Each test builds a Criteria restricted to kind q and
 * compares the names returned. The tests cover nesting with and/or, each comparison operation,
 * dates, empty IN and NOT IN lists, distinct property selections, counts, data windows and
 * single-row lookups, whose faults carry the code and detail the caller passes.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DataKeeper;
import com.britedor.dmsframework.data.DataWindow;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.OrderBy;
import com.britedor.dmsframework.data.PropertyList;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.axis.AxisFault;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries of an uncached table, answered by SQL.
 */
public class QueryTest {
  /**
   * The device DAO, looked up after the fixture starts and shared by all the tests.
   */
  private static DataAccessObjectInterface devices;

  @BeforeClass
  public static void start() throws Exception {
    // The five q rows are alpha 10, Beta 20, gamma 30, delta with a NULL score, and omega 40
    // flagged deleted, so omega must never be returned.
    DMSFixture.execute(DMSFixture.start(), "DELETE FROM device WHERE kind = 'q';"
        + "INSERT INTO device (name, kind, score, deleted) VALUES ('alpha', 'q', 10, false), ('Beta', 'q', 20, false),"
        + " ('gamma', 'q', 30, false), ('delta', 'q', NULL, false), ('omega', 'q', 40, true);"
        + "DELETE FROM note; INSERT INTO note (body) VALUES ('first'), ('second');");
    devices = DAOManager.getDAO("device");
  }

  /** the names of the rows, in the order given */
  static List names(Vector rows) throws RemoteException {
    // Collects the name column of each Element in result order; RelationsTest and TransactionTest
    // reuse this helper.
    List names = new ArrayList();
    for (int i = 0; i < rows.size(); i++) {
      names.add(((Element) rows.get(i)).get("name"));
    }
    return names;
  }

  /**
   * Sorts the names so that queries without an ORDER BY compare regardless of row order; uppercase
   * Beta sorts before the lowercase names, which is why it leads in the expected lists.
   */
  private static List sorted(Criteria c) throws RemoteException {
    List names = names(devices.get(c));
    Collections.sort(names);
    return names;
  }

  /**
   * Builds kind = q AND column op value, so each operation is tried only on the five setup rows.
   */
  private static Criteria q(String column, CriteriaOperations op, Object value) {
    Criteria c = new Criteria("kind", CriteriaOperations.EQUALS, "q");
    c.and(new Criteria(column, op, value));
    return c;
  }

  @Test
  public void nestedCriteriaWithADescendingOrder() throws Exception {
    Criteria c = new Criteria("kind", CriteriaOperations.EQUALS, "q");
    // score > 15 OR name = alpha, nested inside the kind filter, matches alpha, Beta, gamma and
    // omega; sorting by descending score then gives gamma 30, Beta 20, alpha 10.
    Criteria either = new Criteria("score", CriteriaOperations.GREATER_THAN, new Integer(15));
    either.or("name", CriteriaOperations.EQUALS, "alpha");
    c.and(either);
    c.setOrder(new OrderBy("score", false));
    // omega is logically deleted
    assertEquals(Arrays.asList(new String[] { "gamma", "Beta", "alpha" }), names(devices.get(c)));
  }

  @Test
  public void eachOperationSelectsItsRows() throws Exception {
    assertEquals(Arrays.asList(new String[] { "Beta" }), sorted(q("name", CriteriaOperations.EQUALS_IGNORE_CASE, "BETA")));
    // NOT_EQUALS on name keeps delta, because the NULL is in score, not in name.
    assertEquals(Arrays.asList(new String[] { "Beta", "delta", "gamma" }), sorted(q("name", CriteriaOperations.NOT_EQUALS, "alpha")));
    // Numeric comparisons never match delta, whose score is NULL.
    assertEquals(Arrays.asList(new String[] { "Beta", "gamma" }), sorted(q("score", CriteriaOperations.GREATER_THAN, new Integer(15))));
    assertEquals(Arrays.asList(new String[] { "Beta", "alpha" }), sorted(q("score", CriteriaOperations.LESS_THAN, new Integer(25))));
    assertEquals(Arrays.asList(new String[] { "Beta", "alpha" }), sorted(q("score", CriteriaOperations.LESS_THAN_OR_EQUALS, new Integer(20))));
    // LIKE with no wildcard finds mm inside gamma, so it matches anywhere in the value; when a %
    // is given, a%a matches alpha and gamma.
    assertEquals(Arrays.asList(new String[] { "gamma" }), sorted(q("name", CriteriaOperations.LIKE, "mm")));
    assertEquals(Arrays.asList(new String[] { "alpha", "gamma" }), sorted(q("name", CriteriaOperations.LIKE, "a%a")));
    assertEquals(Arrays.asList(new String[] { "Beta" }), sorted(q("name", CriteriaOperations.LIKE_IGNORE_CASE, "BET")));
    // LIKE_RIGHT_WILDCARD matches names that start with al.
    assertEquals(Arrays.asList(new String[] { "alpha" }), sorted(q("name", CriteriaOperations.LIKE_RIGHT_WILDCARD, "al")));
    assertEquals(Arrays.asList(new String[] { "alpha", "gamma" }), sorted(q("name", CriteriaOperations.IN, new String[] { "alpha", "gamma" })));
    // An int array serves as the NOT_IN list: leaving out 10 and 20 leaves gamma, and delta's NULL
    // score does not match.
    assertEquals(Arrays.asList(new String[] { "gamma" }), sorted(q("score", CriteriaOperations.NOT_IN, new int[] { 10, 20 })));
    assertEquals(Arrays.asList(new String[] { "delta" }), sorted(q("score", CriteriaOperations.IS_NULL, null)));
    // Four live q rows, minus delta with no score, leaves three.
    assertEquals(3, devices.get(q("score", CriteriaOperations.NOT_NULL, null)).size());
  }

  @Test
  public void aDateSelectsTheRowsOfThatInstant() throws Exception {
    // Sets an exact millisecond timestamp on alpha; a Date built from the same text must match it
    // through EQUALS.
    DMSFixture.execute(DMSFixture.start(), "UPDATE device SET lastupdated = '2020-01-02 03:04:05.678' WHERE kind = 'q' AND name = 'alpha'");
    Date instant = new Date(Timestamp.valueOf("2020-01-02 03:04:05.678").getTime());
    assertEquals(Arrays.asList(new String[] { "alpha" }), sorted(q("lastupdated", CriteriaOperations.EQUALS, instant)));
  }

  @Test
  public void anEmptyInMatchesNothingAndAnEmptyNotInEverything() throws Exception {
    // An empty IN array given to the Criteria constructor inside q yields no rows, and a null
    // NOT_IN yields all four live rows; only and() with an empty array throws.
    assertEquals(0, devices.get(q("score", CriteriaOperations.IN, new int[0])).size());
    assertEquals(4, devices.get(q("name", CriteriaOperations.NOT_IN, null)).size());
    try {
      new Criteria().and("name", CriteriaOperations.IN, new String[0]);
      fail("an empty array through and()");
    }
    catch (RemoteException e) {
      assertEquals("Empty array passed into Criteria not permitted.", e.getMessage());
    }
  }

  @Test
  public void distinctPropertiesCountsAndWindows() throws Exception {
    Criteria c = new Criteria("kind", CriteriaOperations.EQUALS, "q");
    // Selects only kind and deleted: the count stays at four, but with distinct selection the four
    // rows collapse into one, and name is not fetched, so it reads null.
    PropertyList pl = new PropertyList();
    pl.addProperty("kind");
    pl.addProperty("deleted");
    c.setPropertyList(pl);
    assertEquals(4, devices.count(c));
    c.setDistinctSelection(true);
    DataKeeper distinct = devices.get(c);
    assertEquals(1, distinct.size());
    assertEquals("q", ((Element) distinct.get(0)).get("kind"));
    assertEquals(null, ((Element) distinct.get(0)).get("name"));
    assertEquals(1, devices.count(c));

    Criteria windowed = new Criteria("kind", CriteriaOperations.EQUALS, "q");
    // Sorted by ascending score, the window (1, 2) returns Beta and gamma, which are the second
    // and third rows; getPreWindowedSize still reports all four.
    windowed.setOrder(new OrderBy("score", true));
    windowed.setDataWindow(new DataWindow(1, 2));
    DataKeeper rows = devices.get(windowed);
    assertEquals(Arrays.asList(new String[] { "Beta", "gamma" }), names(rows));
    assertEquals(4, rows.getPreWindowedSize());
    // Without a window, the pre-windowed size equals the full result size.
    assertEquals(4, devices.get(new Criteria("kind", CriteriaOperations.EQUALS, "q")).getPreWindowedSize());
  }

  @Test
  public void singleRowsAndLists() throws Exception {
    // The score comes back as an Integer.
    assertEquals(new Integer(10), devices.getSingleRow(q("name", CriteriaOperations.EQUALS, "alpha"), "5000", "no alpha").get("score"));
    // omega matches no live row and score > 15 matches two rows, so both calls raise the fault.
    assertSingleRowFault(q("name", CriteriaOperations.EQUALS, "omega"));
    assertSingleRowFault(q("score", CriteriaOperations.GREATER_THAN, new Integer(15)));

    List bodies = new ArrayList();
    // list() with no Criteria returns every note row, which here are the two inserted at setup.
    DataKeeper notes = DAOManager.getDAO("note").list();
    for (int i = 0; i < notes.size(); i++) {
      bodies.add(((Element) notes.get(i)).get("body"));
    }
    Collections.sort(bodies);
    assertEquals(Arrays.asList(new String[] { "first", "second" }), bodies);
  }

  /**
   * The code passed to getSingleRow becomes the fault code, and the message passed with it ends
   * the detail.
   */
  private static void assertSingleRowFault(Criteria c) throws Exception {
    try {
      devices.getSingleRow(c, "5000", "not exactly one row");
      fail("a single row");
    }
    catch (AxisFault fault) {
      assertEquals("5000", fault.getFaultCode().getLocalPart());
      assertTrue(DMSError.extractFaultDetailsFromAxisFault(fault).endsWith("\nnot exactly one row\n"));
    }
  }
}
