/*
 * Checks writes through the DAOs. On the cached site table, an add fills in defaults and returns
 * the Element that later cached reads hand back, and an update changes both the table and the
 * cache. A delete there first flags the row and invalidates the Element, and a physical delete
 * then removes the row. On device and note, the tests check lastupdated on update, that each
 * statement is closed inside a transaction, and the order in which a Trigger and an
 * AuditingCallback are called around add, update and delete.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.Transaction;
import com.britedor.dmsframework.genDAO.AuditingCallback;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.genDAO.Trigger;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * add, update and delete, with defaults, logical deletes, the cache, triggers and auditing.
 */
public class WriteTest {
  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
  }

  @Test
  public void addUpdateAndDeleteOnACachedTable() throws Exception {
    DataAccessObjectInterface sites = DAOManager.getDAO("site");
    Element site = sites.getNewElement();
    site.put("name", "written");
    // add returns the row count, here 1, and writes generated values back into the same Element.
    assertEquals(1, sites.add(0, site));
    // defaults: the sequence, a literal, a boolean, now(); lastupdated and deleted are set
    Integer id = site.getInteger("id");
    assertEquals(id.toString(), DMSFixture.query("SELECT id FROM site WHERE name = 'written'"));
    assertEquals(new Integer(5), site.get("rank"));
    assertEquals(Boolean.TRUE, site.get("active"));
    assertEquals(Boolean.FALSE, site.get("deleted"));
    assertTrue(site.get("created") instanceof Timestamp);
    assertTrue(site.get("lastupdated") instanceof Timestamp);
    Criteria byId = new Criteria("id", CriteriaOperations.EQUALS, id);
    // The cached DAO returns the very Element that was added, not an equal copy.
    assertSame(site, sites.getSingleRow(byId, "5000", "in the cache"));

    Element change = sites.getNewElement();
    change.put("name", "rewritten");
    assertEquals(1, sites.update(0, change, byId));
    assertEquals("rewritten", DMSFixture.query("SELECT name FROM site WHERE id = " + id));
    // The cached read shows the new name without a reload.
    assertEquals("rewritten", sites.getSingleRow(byId, "5000", "in the cache").get("name"));

    // logical delete: the row stays in the table, flagged
    assertEquals(1, sites.delete(0, byId));
    assertEquals("t", DMSFixture.query("SELECT deleted FROM site WHERE id = " + id));
    // The flagged row is no longer returned, and the cached Element is marked invalid.
    assertEquals(0, sites.get(byId).size());
    assertTrue(site.isInvalid());
    // physical delete
    assertEquals(1, sites.delete(0, byId, true));
    assertEquals(null, DMSFixture.query("SELECT id FROM site WHERE id = " + id));
  }

  @Test
  public void addOnAnUncachedTableMarksTheRowNotDeleted() throws Exception {
    DataAccessObjectInterface devices = DAOManager.getDAO("device");
    Element device = devices.getNewElement();
    device.put("name", "new device");
    device.put("kind", "w");
    devices.add(0, device);
    // An add on the uncached table also writes deleted as false.
    assertEquals("f", DMSFixture.query("SELECT deleted FROM device WHERE id = " + device.get("id")));
    Criteria c = new Criteria("kind", CriteriaOperations.EQUALS, "w");
    assertEquals(1, devices.get(c).size());
    Element when = devices.getNewElement();
    when.put("score", new Integer(3));
    Thread.sleep(1); // lastupdated is written to the millisecond: the update's must fall on a later one
    devices.update(0, when, c);
    Element updated = devices.getSingleRow(c, "5000", "one w");
    assertEquals(new Integer(3), updated.get("score"));
    assertTrue(((Timestamp) updated.get("lastupdated")).after((Timestamp) device.get("lastupdated")));
    // The physical delete leaves no kind w row, as the final get confirms.
    devices.delete(0, c, true);
    assertEquals(0, devices.get(c).size());
  }

  @Test
  public void eachWriteAndCountClosesItsStatement() throws Exception {
    DataAccessObjectInterface notes = DAOManager.getDAO("note");
    Criteria c = new Criteria("id", CriteriaOperations.EQUALS, new Integer(901));
    Transaction t = new Transaction();
    t.begin();
    // statements is cleared after begin, so it holds only the statements from the add, the counts,
    // the update and the delete that follow.
    DMSFixture.statements.clear();
    Element note = notes.getNewElement();
    note.put("id", new Integer(901));
    note.put("body", "counted");
    notes.add(0, note, t);
    assertEquals(1, notes.count(c, t));
    Element change = notes.getNewElement();
    change.put("body", "recounted");
    notes.update(0, change, c, t);
    notes.delete(0, c, true, t);
    assertEquals(0, notes.count(c, t));
    // the transaction's connection is still open: its statements are closed one by one
    assertTrue(DMSFixture.statements.size() >= 5);
    for (int i = 0; i < DMSFixture.statements.size(); i++) {
      assertTrue("statement " + i, ((java.sql.Statement) DMSFixture.statements.get(i)).isClosed());
    }
    t.commit();
  }

  @Test
  public void triggersAndAuditingSeeEachWrite() throws Exception {
    final List calls = new ArrayList();
    DataAccessObjectInterface notes = DAOManager.getDAO("note");
    // The trigger records what each hook sees: whether id is set, how many rows an update or
    // delete works on, and whether the deleted elements are already invalid.
    notes.setTrigger(new Trigger() {
      public void preInsert(int sessionID, Element el, Transaction trans) {
        calls.add("preInsert " + sessionID + " " + el.isSet("id"));
      }
      public void postInsert(int sessionID, Element el, Transaction trans) {
        calls.add("postInsert " + el.isSet("id"));
      }
      public void preUpdate(int sessionID, Element newValues, Vector workingSet, Criteria whereClause, Transaction trans) {
        calls.add("preUpdate " + workingSet.size());
      }
      public void preDelete(int sessionID, Vector elements, Criteria whereClause, Transaction trans) {
        calls.add("preDelete " + elements.size() + " " + ((Element) elements.get(0)).isInvalid());
      }
      public void postDelete(int sessionID, Vector elements, Criteria whereClause, Transaction trans) {
        calls.add("postDelete " + ((Element) elements.get(0)).isInvalid());
      }
    });
    // The audit callback records the session, the action number, and the where and set clauses it
    // receives.
    notes.setAuditingCallback(new AuditingCallback() {
      public void genericAudit(int sessionID, int auditAction, String whereClause, String setClause) {
        calls.add("audit " + sessionID + " " + auditAction + " " + whereClause + " " + setClause);
      }
    });
    try {
      Element note = notes.getNewElement();
      note.put("id", new Integer(900));
      note.put("body", "audited");
      // Session 7 is passed on to every trigger hook and audit call.
      notes.add(7, note);
      Criteria c = new Criteria("id", CriteriaOperations.EQUALS, new Integer(900));
      Element change = notes.getNewElement();
      change.put("body", "it's changed");
      notes.update(7, change, c);
      notes.delete(7, c);
    }
    finally {
      // The default Trigger and AuditingCallback are put back even if a write fails, so other
      // tests see no recording hooks.
      notes.setTrigger(new Trigger());
      notes.setAuditingCallback(new AuditingCallback());
    }
    // In the expected order, preInsert already sees the id; audit action 1 has no where clause and
    // the insert's columns and values; update gives audit 2 with the quote escaped; preDelete sees
    // a valid element, audit 3 has no set clause, and postDelete sees it invalid.
    assertEquals("[preInsert 7 true, audit 7 1 null (id, body) VALUES ('900', 'audited'), postInsert true,"
        + " preUpdate 1, audit 7 2 (id = 900) body = 'it\\'s changed', preDelete 1 false,"
        + " audit 7 3 (id = 900) null, postDelete true]", calls.toString());
    // The delete without the physical flag still leaves no note row with id 900.
    assertEquals(null, DMSFixture.query("SELECT id FROM note WHERE id = 900"));
  }
}
