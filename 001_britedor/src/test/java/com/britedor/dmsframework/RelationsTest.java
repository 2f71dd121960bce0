/*
 * Checks relations between the site, device and part tables. Deleting a site cascades to its
 * devices, which are only flagged deleted, and on to their parts, which are removed from the
 * table. A device and part with no site are left alone. Referrals are followed from a site to its
 * devices, optionally narrowed by a Criteria, and from a device back to its site.
 * getAllReferralInfo on site lists one referral from transfer for each of the two columns that
 * point at site.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.Referral;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.metadata.MetaReferral;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cascading deletes from the storage description, referrals from the database's foreign keys.
 */
public class RelationsTest {
  /**
   * DAOs for the three tables, looked up once after the fixture starts.
   */
  private static DataAccessObjectInterface sites;
  private static DataAccessObjectInterface devices;
  private static DataAccessObjectInterface parts;

  @BeforeClass
  public static void start() throws Exception {
    DMSFixture.start();
    sites = DAOManager.getDAO("site");
    devices = DAOManager.getDAO("device");
    parts = DAOManager.getDAO("part");
  }

  /**
   * Adds a row whose columns and values are paired by index; the returned Element carries values
   * the add filled in, such as the generated id that the tests read.
   */
  private static Element add(DataAccessObjectInterface dao, String[] columns, Object[] values) throws Exception {
    Element el = dao.getNewElement();
    for (int i = 0; i < columns.length; i++) {
      el.put(columns[i], values[i]);
    }
    dao.add(0, el);
    return el;
  }

  /**
   * A device of kind r; siteId may be null.
   */
  private static Element addDevice(Integer siteId, String name, int score) throws Exception {
    return add(devices, new String[] { "siteid", "name", "kind", "score" }, new Object[] { siteId, name, "r", new Integer(score) });
  }

  @Test
  public void deletingAParentDeletesItsChildrenDownTheChain() throws Exception {
    Integer siteId = add(sites, new String[] { "name" }, new Object[] { "cascading" }).getInteger("id");
    Integer deviceId = addDevice(siteId, "child", 1).getInteger("id");
    add(parts, new String[] { "deviceid", "label" }, new Object[] { deviceId, "grandchild" });
    // A device with no site, plus its part, form the control that the cascade must not touch.
    Integer otherDevice = addDevice(null, "unrelated", 2).getInteger("id");
    add(parts, new String[] { "deviceid", "label" }, new Object[] { otherDevice, "unrelated part" });

    sites.delete(0, new Criteria("id", CriteriaOperations.EQUALS, siteId));
    // The child device is only flagged deleted, while its part is gone from the table and from the
    // DAO's results.
    assertEquals("t", DMSFixture.query("SELECT deleted FROM device WHERE id = " + deviceId));
    assertNull(DMSFixture.query("SELECT id FROM part WHERE label = 'grandchild'"));
    assertEquals(0, parts.get(new Criteria("label", CriteriaOperations.EQUALS, "grandchild")).size());
    assertEquals("f", DMSFixture.query("SELECT deleted FROM device WHERE id = " + otherDevice));
    assertEquals(1, parts.get(new Criteria("label", CriteriaOperations.EQUALS, "unrelated part")).size());
  }

  @Test
  public void referralsFollowForeignKeysBothWays() throws Exception {
    Element site = add(sites, new String[] { "name" }, new Object[] { "referred" });
    Integer siteId = site.getInteger("id");
    addDevice(siteId, "second", 2);
    addDevice(siteId, "first", 1);

    // The site's referral to device holds both of its devices; getElements with a Criteria narrows
    // this to the one with score 1.
    Referral toDevices = site.getReferral("device");
    java.util.List names = QueryTest.names(toDevices.getElements());
    java.util.Collections.sort(names);
    assertEquals(Arrays.asList(new String[] { "first", "second" }), names);
    assertEquals(Arrays.asList(new String[] { "first" }),
        QueryTest.names(toDevices.getElements(new Criteria("score", CriteriaOperations.EQUALS, new Integer(1)))));

    Element device = devices.getSingleRow(new Criteria("name", CriteriaOperations.EQUALS, "first"), "5000", "one first");
    assertEquals("referred", device.getReferral("site").getFirstElement().get("name"));
    // device has no referral to note, so getReferral returns null.
    assertNull(device.getReferral("note"));

    // a referral back from each foreign key that a table holds on site
    java.util.List fromTransfers = new java.util.ArrayList();
    java.util.List referrals = sites.getAllReferralInfo();
    for (int i = 0; i < referrals.size(); i++) {
      MetaReferral referral = (MetaReferral) referrals.get(i);
      // transfer refers to site through two columns, so two referrals named transfer appear; they
      // are recorded as local=remote pairs and sorted.
      if (referral.getName().equals("transfer")) {
        fromTransfers.add(referral.getLocalField() + "=" + referral.getRemoteField());
      }
    }
    java.util.Collections.sort(fromTransfers);
    assertEquals(Arrays.asList(new String[] { "id=fromsiteid", "id=tositeid" }), fromTransfers);
  }
}
