/*
 * Checks the diagnostic features of the DAOs. These cover the ListAll table listing, the integrity
 * check that compares the site cache with the database, the readback check that logs a row the
 * database holds differently after an insert, and the DAOMetrics counters. All tests share the
 * site GenericDAO. Each test that changes the database behind the cache, or alters the DAO's
 * trigger or readback setting, restores it afterward for the tests that follow.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DAOMetrics;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.Transaction;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.GenericDAO;
import com.britedor.dmsframework.genDAO.Trigger;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.io.StringWriter;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The NCLI listings, the integrity and readback checks, and the DAO metrics.
 */
public class DiagnosticsTest {
  private static GenericDAO sites;

  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
    sites = (GenericDAO) DAOManager.getDAO("site");
  }

  private static Element addSite(String name) throws Exception {
    Element site = sites.getNewElement();
    site.put("name", name);
    sites.add(0, site);
    return site;
  }

  @Test
  public void listingsDescribeTheDAOs() throws Exception {
    // the database may hold other tables: only the listing's rules are checked
    List listed = Arrays.asList(DAOManager.ListAll("P"));
    assertEquals(" TableName                              | GenericDAO        | Cached", listed.get(0));
    assertEquals("----------------------------------------+-------------------+-------------", listed.get(1));
    // Everything between the two header lines and the closing "(n rows)" line is one row per DAO.
    List rows = listed.subList(2, listed.size() - 1);
    assertEquals("(" + rows.size() + " rows)", listed.get(listed.size() - 1));
    assertTrue(rows.toString(), rows.contains("part                                    | GenericDAO        | true"));
    assertTrue(rows.toString(), rows.contains("person                                  | GenericDAO        | true"));
    List sorted = new ArrayList(rows);
    Collections.sort(sorted);
    // The rows must come out already sorted.
    assertEquals(sorted, rows);
    for (int i = 0; i < rows.size(); i++) {
      String row = (String) rows.get(i);
      assertTrue(row, row.substring(0, 40).indexOf('p') != -1); // "P" is looked for lowercased
    }
    String[] all = DAOManager.ListAll("");
    // An empty filter lists every DAO instance.
    assertEquals("(" + DAOManager.getDAOInstances().size() + " rows)", all[all.length - 1]);
    assertEquals("note                                    | GenericDAO        | false", DAOManager.getDAO("note").ncli_description());
  }

  @Test
  public void integrityCheckFindsARowChangedBehindTheCache() throws Exception {
    Element site = addSite("checked");
    // While cache and database agree, fields 1 and 2 are equal and field 3 is "true".
    String[] before = sites.ncli_integrityCheck(5);
    assertEquals("site", before[0]);
    assertEquals(before[1], before[2]);
    assertEquals("true", before[3]);
    assertEquals("false", before[4]);
    // The update bypasses the DAO, so the cache still holds the old name and field 3 turns
    // "false".
    DMSFixture.execute(DMSFixture.start(), "UPDATE site SET name = 'changed behind' WHERE id = " + site.get("id"));
    assertEquals("false", sites.ncli_integrityCheck(5)[3]);
    // Restores the name so later integrity checks start out in agreement.
    DMSFixture.execute(DMSFixture.start(), "UPDATE site SET name = 'checked' WHERE id = " + site.get("id"));
  }

  @Test
  public void readbackCheckReportsARowTheDatabaseHoldsDifferently() throws Exception {
    StringWriter logged = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), logged);
    Logger.getLogger("com.britedor.server").addAppender(appender);
    sites.setReadbackCheckEnabled(true);
    try {
      addSite("read back");
      // The regex deletes every line without "Integrity", so this asserts that the first insert
      // logged no integrity message.
      assertEquals("", logged.toString().replaceAll("(?m)^(?!.*Integrity).*\n", ""));
      // The trigger runs inside the insert's transaction and sets code in the database only, so
      // the cache keeps null and the readback finds db=TRG.
      sites.setTrigger(new Trigger() {
        public void postInsert(int sessionID, Element el, Transaction trans) throws java.sql.SQLException {
          Statement stmt = trans.getConnection().createStatement();
          stmt.executeUpdate("UPDATE site SET code = 'TRG' WHERE name = 'read back twice'");
          stmt.close();
        }
      });
      addSite("read back twice");
    }
    finally {
      // Resets the readback flag, the trigger, the appender and the TRG row, so other tests see
      // the DAO as before.
      sites.setReadbackCheckEnabled(false);
      sites.setTrigger(new Trigger());
      Logger.getLogger("com.britedor.server").removeAppender(appender);
      DMSFixture.execute(DMSFixture.start(), "UPDATE site SET code = NULL WHERE code = 'TRG'");
    }
    assertTrue(logged.toString(), logged.toString().endsWith("ERROR: DAO Integrity problem: site, Field code: db=TRG, cache=null\n"));
  }

  @Test
  public void metricsCountTheCalls() throws Exception {
    DAOMetrics metrics = DAOManager.getDAO("site").getDAOMetrics();
    int access = metrics.getAccessCount();
    // Each getDAO call counts as one access.
    DAOManager.getDAO("site");
    assertEquals(access + 1, metrics.getAccessCount());
    int adds = metrics.getQueryAddCount();
    int gets = metrics.getQueryGetCount();
    int updates = metrics.getQueryUpdateCount();
    int deletes = metrics.getQueryDeleteCount();
    Element site = addSite("measured");
    Criteria byId = new Criteria("id", CriteriaOperations.EQUALS, site.get("id"));
    sites.get(byId);
    sites.delete(0, byId);
    // The delete adds nothing here, and an add is counted once for the database and once for the
    // cache.
    assertEquals(adds + 2, metrics.getQueryAddCount()); // the database and the cache
    assertTrue(metrics.getQueryGetCount() > gets);
    // The delete is logical, so it also counts as one update.
    assertEquals(updates + 1, metrics.getQueryUpdateCount()); // a logical delete is an update
    assertEquals(deletes + 2, metrics.getQueryDeleteCount());
  }
}
