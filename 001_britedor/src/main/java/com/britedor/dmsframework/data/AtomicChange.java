/*
 * Holds one change to a named table: its kind (ADD, UPDATE or DELETE), the Criteria choosing rows
 * and an Element of new values. It has no setters.
 */
package com.britedor.dmsframework.data;

public class AtomicChange {

  public static final int ADD = 1;
  public static final int UPDATE = 2;
  public static final int DELETE = 3;

  private int changeType;
  private String tableName;
  private Criteria criteria;
  private Element newValues;

  /**
   * The type is stored as given; it is not checked against the three constants.
   */
  public AtomicChange(int type, String table, Criteria crit, Element vals) {
    changeType = type;
    tableName = table;
    criteria = crit;
    newValues = vals;
  }

  public int getChangeType() {
    return changeType;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  public Element getNewValues() {
    return newValues;
  }

  public String getTableName() {
    return tableName;
  }

}
