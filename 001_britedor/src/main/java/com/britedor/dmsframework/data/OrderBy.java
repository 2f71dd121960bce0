package com.britedor.dmsframework.data;

import com.britedor.util.DMSBeanUtils;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class indicates how to order data.  It applies to one field.
 * An important concept here is that the field name given is NOT validated for the
 * target DAO.  It's up to the user of the class to perform any validation that is
 * needed, and to then take care that the given field names can be meaningfully
 * used on a given dataset.
 */
public class OrderBy implements Comparator
{

  private boolean  ascending = true;
  private boolean  dirset    = false;
  private boolean  useLower  = false;
  private String   field;

  public HashMap   fieldValuesByElement;
  private boolean  vectorOfElements, vectorOfSimpleHashMaps, vectorOfTStructures, fieldIsString, fieldIsBoolean, fieldIsOtherComparable;

  /**
   * Construct an OrderBy with the given field and direction
   */
  public OrderBy(String field, boolean isAscending) {
    this.ascending = isAscending;
    // Only an explicit direction lets buildOrderSQL emit DESC; the no-argument constructor leaves
    // the ascending default unstated.
    dirset = true;
    setOrderBy(field);
  }

  /**
   * Construct an OrderBy with ascending=true, and null field
   */
  public OrderBy() {
  }

  /**
   * Set the order to ascending
   */
  public void setAscending() {
    this.ascending = true;
    dirset = true;
  }

  /**
   * Set the order to descending
   */
  public void setDescending() {
    this.ascending = false;
    dirset = true;
  }

  /**
   * Determine if the order is ascending
   * @return <code>true</code>if the order is ascending, <code>false</code> otherwise
   */
  public boolean isAscending() {
    return this.ascending;
  }

  public void setOrderByLower(String field) {
    this.useLower = true;
    setOrderBy(field);
  }

  /**
   * Set the field in which to order.  The given field
   * is stored in a normalized (i.e. lower-cased) state so that lookups of its value can
   * be performed without worrying about case
   * @param field the field in which to order
   */
  public void setOrderBy(String field) {
    // A null field throws here, and getOrderBy returns the lowercased form.
    this.field = field.toLowerCase();
  }

  /**
   * Get the field in which to order
   * @return The field from which to order
   */
  public String getOrderBy() {
    return this.field;
  }

  /**
   * Generate the appropriate SQL for the order by clause of the field
   * @return The text of the ORDER BY clause, including "ORDER BY" and the desired field
   */
  public String buildOrderSQL() {
    String sql = new String();
    if (field != null && !field.equals("")) {
      sql = " " + "ORDER BY" + " ";
      if (useLower) sql += "LOWER (";
      sql += field;
      if (useLower) sql += ")";
    }
    // DESC is added only after a direction was set explicitly, and never without a field. Example:
    // setOrderByLower("Name") then setDescending gives " ORDER BY LOWER (name) DESC ".
    if (!ascending && dirset && sql.length() > 0) {
      sql += " DESC ";
    }
    return sql;
  }

  /**
   * Sort a Vector in place using the criteria in this OrderBy, according to the
   * current field value and sort order
   * @param rows a Vector of Elements, SimpleHashMaps or Serializable beans
   * @throws Exception If the field values cannot be read, or the vectorized
   * objects are of an unsupported type
   */
  public void sort(Vector rows) throws Exception {
    // This check also protects prepareForCompare, whose firstElement call throws on an empty
    // vector.
    if (field == null || field.equals("") || rows == null || rows.size() <= 0) return;

    // compare reads only the map filled here, so this must run first, on the same rows.
    prepareForCompare(rows);

    Collections.sort(rows, this);
  }

  /**
   * Fills a HashMap that maps every object of the vector to its value of
   * the current field, and determines how these values are compared
   * @param rows the given vector
   * @throws Exception If the field values cannot be read; a ClassCastException if
   * the first object is not an Element, a SimpleHashMap or Serializable
   */
  public void prepareForCompare(Vector rows) throws Exception {
    // Rows are the map keys, so rows that are equal by equals() share one entry and one value.
    fieldValuesByElement = new HashMap((int) (rows.size() / 0.75) + 1, 0.75f);
    Object sampleObject = rows.firstElement();
    vectorOfElements = vectorOfSimpleHashMaps = vectorOfTStructures = fieldIsString = fieldIsBoolean = fieldIsOtherComparable = false;
    // The first row decides how every row is read. Element is tested before SimpleMap and
    // Serializable, and a later row of another type fails its cast.
    if (sampleObject instanceof Element) {
      vectorOfElements = true;
    } else if (sampleObject instanceof SimpleMap) {
      vectorOfSimpleHashMaps = true;
    } else if (sampleObject instanceof Serializable) {
      vectorOfTStructures = true;
    } else throw new ClassCastException("Given Vector contains unsupported objects");
    
    Element tmpEl = null;
    SimpleMap tmpSHM = null;
    Object tmpObj = null;
    Object keyObject = null;
    Object valueObject = null;
    Iterator iter = rows.iterator();
    while (iter.hasNext()) {
      keyObject = iter.next();
      valueObject = null;
      if (vectorOfElements) {
        tmpEl = (Element)keyObject;
        valueObject = tmpEl.get(field);
      } else if (vectorOfSimpleHashMaps) {
        tmpSHM = (SimpleMap)keyObject;
        valueObject = tmpSHM.get(field);
      } else if (vectorOfTStructures) {
        tmpObj = keyObject;
        valueObject = DMSBeanUtils.getPropertyFromBean(tmpObj,field,true);
      }
      fieldValuesByElement.put(keyObject,valueObject);
    }
    Object sampleObjectColumnValue = fieldValuesByElement.get(sampleObject);
    // the field's kind is that of the first row that has a value
    for (iter = rows.iterator(); sampleObjectColumnValue == null && iter.hasNext(); )
      sampleObjectColumnValue = fieldValuesByElement.get(iter.next());
    // If every value is null, no flag is set. A value that is not Comparable makes all non-null
    // pairs compare as equal.
    if (sampleObjectColumnValue instanceof String) fieldIsString = true;
    else if (sampleObjectColumnValue instanceof Boolean) fieldIsBoolean = true;
    else if (sampleObjectColumnValue instanceof Comparable) fieldIsOtherComparable = true;
  }

  /**
   * Compare the values of the 2 given objects using the current field and
   * sort order, and return one of the following:
   * Less than 0 - If the first object should come before the second object<br>
   * Equal to 0 - If the two objects should be considered as same order<br>
   * Greater than 0 - If the first object should come after the second object<br>
   * Null values are ordered last.
   * @param o1 The first object, one of the objects given to prepareForCompare
   * @param o2 The second object, one of the objects given to prepareForCompare
   * @return An int expressing the appropriate order of the two elements
   */
  public int compare(Object o1, Object o2) throws ClassCastException {
    Object value1, value2;
    // Objects that were not passed to prepareForCompare read as null, so they sort last.
    value1 = fieldValuesByElement.get(o1);
    value2 = fieldValuesByElement.get(o2);
    if (value1 == null && value2 == null) return 0;
    // Nulls return before the direction flip, so they sort last in both ascending and descending
    // order.
    if (value1 == null) return 1;
    if (value2 == null) return -1;

    String sValue1, sValue2;
    Boolean bool1, bool2;
    Comparable comp1, comp2;
    int compareResult = 0;

    if (fieldIsString) {
      sValue1 = (String)value1;
      sValue2 = (String)value2;
      // Case is ignored, so "abc" and "ABC" tie and keep their input order, since Collections.sort
      // is stable.
      compareResult = sValue1.compareToIgnoreCase(sValue2);
    } else if (fieldIsBoolean) {
      bool1 = (Boolean)value1;
      bool2 = (Boolean)value2;
      if (bool1.equals(bool2)) compareResult = 0;
      // A true boolean is more than a false boolean
      else if (bool1.equals(Boolean.TRUE)) compareResult = 1;
      else compareResult = -1;
    } else if (fieldIsOtherComparable) {
      comp1 = (Comparable)value1;
      comp2 = (Comparable)value2;
      compareResult = comp1.compareTo(comp2);
    }
    if (!ascending) compareResult *= -1;
    return compareResult;
  }
}
