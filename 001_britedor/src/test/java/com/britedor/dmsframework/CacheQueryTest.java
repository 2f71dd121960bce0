/*
 * Checks that queries on the cached site table are answered with the same rows as a plain SQL
 * select using the same where clause. start inserts four sites once for the class and keeps their
 * ids in ids. mine() adds "id IN ids" to each query, so rows that other tests add to site are left
 * out. assertSameAsSQL checks each query twice: against the names the test expects, and against
 * fromSQL, which runs the Criteria's own where clause over JDBC. Comparing through sorted() makes
 * row order irrelevant, except in the two tests about ordering.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DataKeeper;
import com.britedor.dmsframework.data.DataWindow;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.OrderBy;
import com.britedor.dmsframework.data.PropertyList;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Queries of a cached table, answered from the cache: the same rows as the SQL path.
 */
public class CacheQueryTest {
  private static DataSource ds;
  private static DataAccessObjectInterface sites;
  private static int[] ids;

  @BeforeClass
  public static void start() throws Exception {
    // Starts the DMS once per JVM and returns the recording DataSource, which fromSQL also uses.
    ds = DMSFixture.start();
    sites = DAOManager.getDAO("site");
    // Each row is name, code, rank; the test cases below depend on these exact values.
    String[][] rows = { { "north", "C1", "1" }, { "North-East", "C2", "2" }, { "south", "C2", "3" }, { "west", "C4", "4" } };
    ids = new int[rows.length];
    for (int i = 0; i < rows.length; i++) {
      Element site = sites.getNewElement();
      site.put("name", rows[i][0]);
      site.put("code", rows[i][1]);
      site.put("rank", new Integer(rows[i][2]));
      // Only the even rows, north and south, are active; the "active" case relies on this.
      site.put("active", Boolean.valueOf(i % 2 == 0));
      sites.add(0, site);
      // The id is read only after add, because that is where the element gets it.
      ids[i] = site.getInt("id");
    }
  }

  /**
   * Limits a query to the four rows inserted by start.
   */
  private static Criteria mine() {
    return new Criteria("id", CriteriaOperations.IN, ids);
  }

  private static Criteria mine(String column, CriteriaOperations op, Object value) {
    Criteria c = mine();
    c.and(new Criteria(column, op, value));
    return c;
  }

  /**
   * Sorts in place and returns the same list, so result order cannot fail a comparison.
   */
  private static List sorted(List names) {
    Collections.sort(names);
    return names;
  }

  /** the names the SQL path selects with the same where clause */
  private static List fromSQL(Criteria c) throws Exception {
    List names = new ArrayList();
    Connection conn = ds.getConnection();
    try {
      // "deleted = FALSE" is appended so the raw select sees only rows not marked deleted, which
      // are the rows the DAO's answers are compared with.
      ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM site WHERE " + c.buildWhereClause() + " AND deleted = FALSE");
      while (rs.next()) {
        names.add(rs.getString(1));
      }
    }
    finally {
      conn.close();
    }
    return sorted(names);
  }

  private static void assertSameAsSQL(Criteria c, String[] expected) throws Exception {
    // Expected arrays are in String natural order, where capitals sort first, so "North-East"
    // comes before "north".
    assertEquals(Arrays.asList(expected), sorted(QueryTest.names(sites.get(c))));
    assertEquals(fromSQL(c), sorted(QueryTest.names(sites.get(c))));
  }

  @Test
  public void theCacheAnswersAsTheDatabaseDoes() throws Exception {
    // Worked case: code C2 keeps North-East (rank 2) and south (rank 3). The OR branch keeps south
    // through rank > 2 and North-East through LIKE "st", which is found inside "East". Both rows
    // pass.
    Criteria c = mine("code", CriteriaOperations.EQUALS, "C2");
    Criteria either = new Criteria("rank", CriteriaOperations.GREATER_THAN, new Integer(2));
    either.or("name", CriteriaOperations.LIKE, "st");
    c.and(either);
    assertSameAsSQL(c, new String[] { "North-East", "south" });
  }

  @Test
  public void indexedEqualsAndInUseTheIndex() throws Exception {
    // A copy of the usage counts from before the queries.
    int[] before = (int[]) sites.getDAOMetrics().getIndexUsage().clone();
    assertSameAsSQL(mine("code", CriteriaOperations.EQUALS, "C2"), new String[] { "North-East", "south" });
    // This query has no mine(), but it filters on id through the primary key all the same.
    assertSameAsSQL(new Criteria("id", CriteriaOperations.IN, new int[] { ids[0], ids[3] }), new String[] { "north", "west" });
    assertSameAsSQL(mine("code", CriteriaOperations.IN, new String[] { "C1", "C4" }), new String[] { "north", "west" });
    List names = Arrays.asList(sites.getDAOMetrics().getIndexNames());
    int[] after = sites.getDAOMetrics().getIndexUsage();
    // These are minimums. code is matched in two of the three calls and id in all three, and each
    // assertSameAsSQL queries the DAO twice.
    assertTrue(after[names.indexOf("site_code_idx")] >= before[names.indexOf("site_code_idx")] + 2);
    assertTrue(after[names.indexOf("site_pkey")] >= before[names.indexOf("site_pkey")] + 3);
  }

  @Test
  public void eachOperationMatchesInTheCache() throws Exception {
    assertSameAsSQL(mine("name", CriteriaOperations.EQUALS_IGNORE_CASE, "NORTH"), new String[] { "north" });
    assertSameAsSQL(mine("code", CriteriaOperations.NOT_EQUALS, "C2"), new String[] { "north", "west" });
    // rank < 3 keeps north (1) and North-East (2); rank <= 3 also keeps south.
    assertSameAsSQL(mine("rank", CriteriaOperations.LESS_THAN, new Integer(3)), new String[] { "North-East", "north" });
    assertSameAsSQL(mine("rank", CriteriaOperations.LESS_THAN_OR_EQUALS, new Integer(3)), new String[] { "North-East", "north", "south" });
    // The LIKE cases show the pattern matching anywhere in the name. "o%th" finds "o" then "th" in
    // north, North-East and south. "n_rth" is case-sensitive and matches only north. "No" as a
    // right wildcard matches only names starting with it.
    assertSameAsSQL(mine("name", CriteriaOperations.LIKE, "o%th"), new String[] { "North-East", "north", "south" });
    assertSameAsSQL(mine("name", CriteriaOperations.LIKE, "n_rth"), new String[] { "north" });
    assertSameAsSQL(mine("name", CriteriaOperations.LIKE_IGNORE_CASE, "NORTH"), new String[] { "North-East", "north" });
    assertSameAsSQL(mine("name", CriteriaOperations.LIKE_RIGHT_WILDCARD, "No"), new String[] { "North-East" });
    assertSameAsSQL(mine("name", CriteriaOperations.NOT_LIKE, "th"), new String[] { "west" });
    // A String "true" is accepted for the boolean active column, unlike the String on the integer
    // column below.
    assertSameAsSQL(mine("active", CriteriaOperations.EQUALS, "true"), new String[] { "north", "south" });
    assertSameAsSQL(mine("code", CriteriaOperations.NOT_IN, new String[] { "C2" }), new String[] { "north", "west" });
    // An empty IN list matches nothing, and an empty NOT IN list matches every row.
    assertSameAsSQL(mine("rank", CriteriaOperations.IN, new int[0]), new String[] {});
    assertSameAsSQL(mine("code", CriteriaOperations.NOT_IN, new String[0]), new String[] { "North-East", "north", "south", "west" });
    assertSameAsSQL(mine("code", CriteriaOperations.IS_NULL, null), new String[] {});
  }

  @Test
  public void aStringCriteriaOnAnIntegerColumnIsRefused() throws Exception {
    try {
      // "3" is a String, but rank holds Integers, so the query must fail with a fault.
      sites.get(mine("rank", CriteriaOperations.EQUALS, "3"));
      org.junit.Assert.fail("a String compared with an Integer column");
    }
    catch (java.rmi.RemoteException e) {
      assertTrue(DMSError.extractFaultDetailsFromAxisFault(e).contains("Different types passed to Criteria"));
    }
  }

  @Test
  public void aDateMatchesATimestampOfTheSameInstant() throws Exception {
    Element site = sites.getNewElement();
    site.put("name", "dated");
    // The timestamp has milliseconds, so the Date built from the same value must match them too.
    site.put("created", Timestamp.valueOf("2021-05-06 07:08:09.123"));
    sites.add(0, site);
    Date instant = new Date(Timestamp.valueOf("2021-05-06 07:08:09.123").getTime());
    CriteriaOperations[] ops = { CriteriaOperations.EQUALS, CriteriaOperations.GREATER_THAN_OR_EQUALS, CriteriaOperations.LESS_THAN_OR_EQUALS };
    for (int i = 0; i < ops.length; i++) {
      // Limiting to the new row's id means any match counts as exactly one.
      Criteria c = new Criteria("id", CriteriaOperations.EQUALS, site.getInteger("id"));
      c.and(new Criteria("created", ops[i], instant));
      // EQUALS, >= and <= each finding the row shows the Date and the Timestamp compare as equal.
      assertEquals(ops[i].getLabel(), 1, sites.get(c).size());
    }
  }

  @Test
  public void theCacheSortsAndWindows() throws Exception {
    Criteria c = mine();
    c.setOrder(new OrderBy("rank", false));
    // With rank descending (west 4, south 3, North-East 2, north 1), the window skips west and
    // keeps the next two rows. The pre-window size still counts all four.
    c.setDataWindow(new DataWindow(1, 2));
    DataKeeper rows = sites.get(c);
    assertEquals(Arrays.asList(new String[] { "south", "North-East" }), QueryTest.names(rows));
    assertEquals(4, rows.getPreWindowedSize());
    assertEquals(4, sites.count(mine()));

    // all properties, distinct: every row is kept
    c = mine();
    // An empty PropertyList selects every property, and since ids differ, distinct drops nothing.
    c.setPropertyList(new PropertyList());
    c.setDistinctSelection(true);
    assertEquals(4, sites.get(c).size());
  }

  @Test
  public void anOrderBySortsAgainByAnotherFieldAndPastAFirstNull() throws Exception {
    OrderBy order = new OrderBy("name", true);
    Criteria c = mine();
    c.setOrder(order);
    // "north" sorts before "North-East" here, whereas String natural order would put North-East
    // first.
    assertEquals(Arrays.asList(new String[] { "north", "North-East", "south", "west" }), QueryTest.names(sites.get(c)));
    // The OrderBy is changed after being set on c, and the next get sorts by the new field.
    order.setOrderBy("rank");
    order.setDescending();
    assertEquals(Arrays.asList(new String[] { "west", "south", "North-East", "north" }), QueryTest.names(sites.get(c)));

    Vector rows = new Vector();
    String[] names = { "none", "b", "c", "a" };
    for (int i = 0; i < names.length; i++) {
      Element row = sites.getNewElement();
      row.put("name", names[i]);
      row.put("code", i == 0 ? null : names[i]);
      rows.add(row);
    }
    // These elements are sorted without being stored. The first row's code is null, and it ends up
    // last once ascending sorting has passed it.
    new OrderBy("code", true).sort(rows);
    assertEquals(Arrays.asList(new String[] { "a", "b", "c", "none" }), QueryTest.names(rows));
  }
}
