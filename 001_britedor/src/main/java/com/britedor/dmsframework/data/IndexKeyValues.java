package com.britedor.dmsframework.data;

import com.britedor.util.Trace;

import java.rmi.RemoteException;

/**
 * <code>IndexKeyValues<code>
 * 
 * This class represents the value(s) of the column(s) used to create key into 
 * an index for a record (see DataKeeper javadoc)
 * 
 * In general this class functions as a wrapper for the values of the columns 
 * (see IndexDescription) used as key for an index.
 * 
 * The class implements equals() and hashcode() so that instances of the class with
 * the same contents can be used to access an index in a HashTable.
 * 
 */
public class IndexKeyValues
{

  public Object[] columnValues;

  /**
   * Construct an IndexKeyValues object from an array of objects
   * 
   * @param columnValues the values of the columns used as key for the index
   */
  public IndexKeyValues(Object[] columnValues) {
    super();

    this.columnValues = columnValues;
  }

  /**
   * Construct an IndexKeyValues object from the information in an IndexDescription
   * and an Element.
   * 
   * @param indexDescription the IndexDescription containing the column names
   * @param element the Element containing the values of the columns
   * 
   */
  public IndexKeyValues(IndexDescription indexDescription, Element element) {
    super();

    String[] columnNames = indexDescription.getColumnNames();

    this.columnValues = new Object[columnNames.length];

    for (int i = 0; i < columnNames.length; i++) {
      try {
        // A value that cannot be read stays null in its slot once the error is logged.
        this.columnValues[i] = element.get(columnNames[i]);
      } catch (RemoteException e) {
        Trace.error(this, "Error getting " + columnNames[i] + " from element on DAO " + element.getDAO().getTableName());
      }
    }
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object obj) {
    boolean rval = false;

    if (obj == null || !(obj instanceof IndexKeyValues)) return rval;

    IndexKeyValues other = (IndexKeyValues) obj;

    // Two null arrays are equal. A null array never equals a non-null one, and arrays of different
    // lengths never match.
    if (this.columnValues == null && other.columnValues == null) {
      rval = true;

    } else if (this.columnValues != null && other.columnValues != null && this.columnValues.length == other.columnValues.length) {
      rval = true;

      for (int i = 0; i < this.columnValues.length; i++)

      {

        Object val1 = columnValues[i];

        Object val2 = other.columnValues[i];

        // A null paired with a non-null makes the keys unequal; the loop keeps going, but rval is
        // never set back to true.
        if ((val1 == null && val2 != null) || (val1 != null && val2 == null)) rval = false;

        if (val1 != null && !val1.equals(val2)) {
          rval = false;

          break;
        }

      }

    }

    return rval;
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    int rval = 0;

    if (this.columnValues == null || this.columnValues.length == 0) return rval;

    int length = this.columnValues.length;

    for (int i = 0; i < length; i++) {
      // Nulls add nothing, and each other value adds its hash divided by the length, minus one, so
      // equal keys always hash equally. Example: hashes 10 and 20 with length 2 give 4 + 9 = 13.
      if (this.columnValues[i] != null) rval += this.columnValues[i].hashCode() / length - 1;
    }

    return rval;
  }

}
