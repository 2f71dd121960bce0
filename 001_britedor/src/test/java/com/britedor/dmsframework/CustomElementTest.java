/*
 * Checks two ways of moving data between beans and DMS rows. With setCustomElement(PersonBean)
 * followed by initialize, rows of the cached person DAO come back as CustomElements holding
 * PersonBean instances. This holds both for a row inserted by SQL before startup and for one added
 * through the DAO. DMSBeanUtils copies fields by name between the SiteInfo transfer structure and
 * site Elements, and builds arrays from a Vector of Elements.
 */
package com.britedor.dmsframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DataKeeper;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.customElement.CustomElement;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.DMSBeanUtils;

import java.sql.Timestamp;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rows of a cached DAO held in a custom bean, and DMSBeanUtils between beans and Elements.
 */
public class CustomElementTest {
  private static DataAccessObjectInterface persons;

  /** the custom element bean: DMS Strings are held as char[] */
  public static class PersonBean {
    private int id;
    private char[] name;
    private int age;
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public char[] getName() { return name; }
    public void setName(char[] name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
  }

  /** a transfer structure */
  public static class SiteInfo {
    private String name;
    private Integer rank;
    private Calendar created;
    private String unknown;
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getRank() { return rank; }
    public void setRank(Integer rank) { this.rank = rank; }
    public Calendar getCreated() { return created; }
    public void setCreated(Calendar created) { this.created = created; }
    public String getUnknown() { return unknown; }
    public void setUnknown(String unknown) { this.unknown = unknown; }
  }

  @BeforeClass
  public static void start() throws Exception {
    // The row is inserted straight into the database before the DAO is set up, so it reaches the
    // bean only through the DAO's own loading.
    DMSFixture.execute(DMSFixture.start(), "INSERT INTO person (name, age) VALUES ('stored', 40)");
    persons = DAOManager.getDAO("person");
    persons.setCustomElement(PersonBean.class);
    persons.initialize();
  }

  @Test
  public void rowsComeBackAsTheBean() throws Exception {
    // The row inserted by SQL comes back wrapped in the custom bean, with its String name turned
    // into a char[].
    Element stored = persons.getSingleRow(new Criteria("name", CriteriaOperations.EQUALS, "stored"), "5000", "stored");
    PersonBean bean = (PersonBean) ((CustomElement) stored).getBeanInstance();
    assertArrayEquals("stored".toCharArray(), bean.getName());
    assertEquals(40, bean.getAge());

    Element added = persons.getNewElement();
    added.put("name", "added");
    added.put("age", new Integer(7));
    persons.add(0, added);
    // Only the added row has age below 10; the stored row is 40.
    DataKeeper rows = persons.get(new Criteria("age", CriteriaOperations.LESS_THAN, new Integer(10)));
    assertEquals(1, rows.size());
    PersonBean addedBean = (PersonBean) ((CustomElement) rows.get(0)).getBeanInstance();
    assertEquals("added", new String(addedBean.getName()));
    // The id that add gave the element is the one held by the bean read back from the cache.
    assertEquals(added.getInt("id"), addedBean.getId());
    // Read with its own connection, this shows the add reached the database, not only the cache.
    assertEquals("added", DMSFixture.query("SELECT name FROM person WHERE age = 7"));
  }

  @Test
  public void beanUtilsCopyBetweenATransferStructureAndAnElement() throws Exception {
    DataAccessObjectInterface sites = DAOManager.getDAO("site");
    Element site = sites.getNewElement();
    site.put("name", "copied");
    site.put("rank", new Integer(9));
    site.put("created", new Timestamp(1000000000000L));

    SiteInfo info = new SiteInfo();
    // The return is the number of target properties left unfilled. SiteInfo has four properties,
    // and three (name, rank, created) match site columns, so the result is 1.
    assertEquals(1, DMSBeanUtils.buildT_StructUsingElement(info, site)); // "unknown" has no column
    assertEquals("copied", info.getName());
    assertEquals(new Integer(9), info.getRank());
    // The Timestamp is copied into the Calendar as the same instant in milliseconds.
    assertEquals(1000000000000L, info.getCreated().getTimeInMillis());

    info.setName("copied back");
    Element back = sites.getNewElement();
    // Going the other way, three columns are filled from SiteInfo, so every other column of site
    // counts as unfilled.
    assertEquals(back.getAttributeInfo().numAttributes() - 3, DMSBeanUtils.buildElementUsingT_Struct(back, info));
    assertEquals("copied back", back.get("name"));
    assertEquals(new Timestamp(1000000000000L), back.get("created"));
    // SiteInfo has no id property, so id stays unset on the element.
    assertTrue(!back.isSet("id"));

    java.util.Vector rows = new java.util.Vector();
    rows.add(site);
    rows.add(back);
    // back received rank 9 from info, so both rows give 9.
    assertArrayEquals(new int[] { 9, 9 }, DMSBeanUtils.buildIntArrayUsingVectorOfElements(rows, "rank"));
    assertArrayEquals(new String[] { "copied", "copied back" }, DMSBeanUtils.buildUniqueStringArrayUsingVectorOfElements(rows, "name"));
  }
}
