package com.britedor.dmsframework.data;

import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.SQLHelper;
import com.britedor.util.StringHelper;
import com.britedor.util.Trace;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represent an element in a criteria dictated by a specific name: value, operation.
 *  
 */
public class CriteriaElement extends CriteriaBase {

    private String m_name;
    private CriteriaOperations m_operation;
    /**
     * For IN and NOT_IN this must be null or an array (int[] or String[]); Array.getLength throws
     * IllegalArgumentException for any other non-null value. Other operations pick their test by
     * the value's runtime class.
     */
    private Object m_value;

    /**
     * Generate the object with the values for the criteria.
     * @param name the name of the field
     * @param operation the comparison operation
     * @param value the value to compare with
     */
    public CriteriaElement(String name, CriteriaOperations operation,
        Object value) {
        m_name = name;
        m_operation = operation;
        m_value = value;
    }

    /**
     * Evaluates this criterion against a cached row in memory, following the rules
     * buildWhereClause writes as SQL. The typed blocks below are not exclusive and only ever turn
     * rval to true, so a row matches if any block that applies says so. A pair of operation and
     * value type that no block handles returns false and logs an error.
     */
    public boolean matches(Element row) throws Exception {
        boolean rval = false; //be pessimistic
        boolean processedOne = false;

        // Get the value from the passed in column in the passed in row (Element)
        // which we want to match the criteria for.
        Object columnValue = row.get(m_name);

        // The null tests ignore m_value entirely, so they run before any check on it.
        if (m_operation == CriteriaOperations.NOT_NULL) {
            if (columnValue != null) {
                rval = true;
            }
            processedOne = true;
            return rval;
        }

        if (m_operation == CriteriaOperations.IS_NULL) {
            if (columnValue == null) {
                rval = true;
            }
            processedOne = true;
            return rval;
        }

        //an empty collection never matches IN, so NOT_IN always matches
        if ((m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) &&
            (m_value == null || Array.getLength(m_value) == 0)) {
            // Returning here makes a null value act like an empty array. Without it, a null NOT_IN
            // would reach the null branch below and return false.
            rval = false;
            //check major operation
            if (m_operation == CriteriaOperations.NOT_IN) {
                rval = !rval;
            }
            processedOne = true;
            return rval;
        }

        // In all other cases for the remainder of this function the m_value CAN'T be null - otherwise, in most cases
        // the result would be automatically be false ... possibly something that was unintended based on how the
        // Criteria was built.
        if (m_value == null) {
            // With a null criteria value only EQUALS is evaluated, as IS NULL. Every other
            // operation returns false here without logging.
            if (m_operation == CriteriaOperations.EQUALS) {
                Trace.warn(
                    "Query performed with CriteriaOperations.EQUALS when CriteriaOperations.IS_NULL should have been used.");
                Trace.warn(m_name + " = null   should be changed to   " + m_name + " IS NULL");

                if (columnValue == null) {
                    rval = true;
                }
                processedOne = true;
            }
            return rval;
        }
        else {
            // m_value still isn't null here.

            // do a type (class) check first.
            //a non-Boolean column compared with a String criteria of another type is an error - the criteria should be fixed.
            if ((columnValue != null) && (m_value != null) && (!columnValue.getClass().equals(m_value.getClass())) &&
                (!columnValue.getClass().getName().equals("java.lang.Boolean")) &&
                (m_value.getClass().getName().equals("java.lang.String"))) {
                // Only a String criteria against a non-null, non-Boolean column of another class
                // throws, e.g. an Integer column against "5". Boolean columns are exempt because
                // the Boolean block parses String values. Other mismatches, such as a Long column
                // against an Integer criteria, just fail to match.
                Trace.error(this,
                    "Two different class types passed in for comparison (row type|criteria type): " +
                    columnValue.getClass().getName() + "|" + m_value.getClass().getName());
                throw (new java.lang.Exception("Different types passed to Criteria"));
            }
        }

        //      check for Integer
        if (m_operation == CriteriaOperations.EQUALS && m_value instanceof Integer) {
            // Integer, Long and BigInteger are not interchangeable: an Integer criteria never
            // matches a Long column, even with the same numeric value.
            if (columnValue != null) {
                if (columnValue instanceof Integer) {
                    if (((Integer) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //      check for Long
        if (m_operation == CriteriaOperations.EQUALS && m_value instanceof Long) {
            if (columnValue != null) {
                if (columnValue instanceof Long) {
                    if (((Long) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //      check for BigInteger
        if (m_operation == CriteriaOperations.EQUALS && m_value instanceof BigInteger) {
            if (columnValue != null) {
                if (columnValue instanceof BigInteger) {
                    if (((BigInteger) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for Integers
        if (m_operation == CriteriaOperations.NOT_EQUALS && m_value instanceof Integer) {
            // A null column never satisfies NOT_EQUALS, as in SQL where NULL compared with
            // anything is not true.
            if (columnValue != null) {
                if (columnValue instanceof Integer) {
                    if (!((Integer) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for Longs
        if (m_operation == CriteriaOperations.NOT_EQUALS && m_value instanceof Long) {
            if (columnValue != null) {
                if (columnValue instanceof Long) {
                    if (!((Long) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for Strings
        if (m_operation == CriteriaOperations.EQUALS && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    if (((String) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.NOT_EQUALS && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    if (!((String) columnValue).equals(m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        // Not sure why if the value of a test is a String, and the column value is a boolean then we
        // go to the trouble to convert the String test value to a boolean as opposed to just converting
        // the column value to a string and then doing a comparison of the two.
        //check for Booleans
        if (m_operation == CriteriaOperations.EQUALS && columnValue != null && columnValue instanceof Boolean) {
            // new Boolean(String) is true only for "true" in any case, so "TRUE" matches a true
            // column while "yes" or "1" match a false column.
            if (m_value instanceof String) {
                if (((Boolean) columnValue).equals(new Boolean((String) m_value))) {
                    rval = true;
                }
            }
            else if (m_value instanceof Boolean) {
                if (((Boolean) columnValue).equals(m_value)) {
                    rval = true;
                }
            }
            processedOne = true;
        }

        //check for Strings - ignore case
        if (m_operation == CriteriaOperations.EQUALS_IGNORE_CASE && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    if (((String) columnValue).equalsIgnoreCase((String) m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        // One final test if we haven't found an acceptable configuration.  This comparison may not make any sense
        // for certain cases -- could result in inappropriate Criteria match for caching of certain kinds of Criteria.
        //check objects for equality...
        if (!processedOne && m_operation == CriteriaOperations.EQUALS) {
            // Reached for EQUALS types not handled above, notably Date. equals() between a Date
            // and a Timestamp need not agree with their time values, but the Date EQUALS block
            // further down can still set rval by compareTo.
            if (columnValue != null) {
                if (columnValue.equals(m_value)) {
                    rval = true;
                }
            }
            else if (columnValue == null && m_value == null) {
                rval = true;
            }
            processedOne = true;
        }

        // ----------------------------------------
        // Inequality comparisons below this point.
        // ----------------------------------------

        if (m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Integer) {
            if (columnValue != null) {
                if (columnValue instanceof Integer) {
                    if (((Integer) columnValue).intValue() > ((Integer) m_value).intValue()) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for Long
        if (m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Long) {
            if (columnValue != null) {
                if (columnValue instanceof Long) {
                    if (((Long) columnValue).compareTo((Long) m_value) > 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for timestamp
        if (m_operation == CriteriaOperations.GREATER_THAN && m_value instanceof Date) {
            if (columnValue != null) {
                if ((columnValue instanceof Date) || (columnValue instanceof Timestamp)) {
                    if (((Date) columnValue).after((Date) m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for date
        if (m_operation == CriteriaOperations.GREATER_THAN_OR_EQUALS && m_value instanceof Date) {
            if (columnValue != null) {
                if ((columnValue instanceof Date) || (columnValue instanceof Timestamp)) {
                    if (((Date) columnValue).after((Date) m_value) || ((Date) columnValue).compareTo((Date) m_value) == 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Integer) {
            if (columnValue != null) {
                if (columnValue instanceof Integer) {
                    if (((Integer) columnValue).intValue() < ((Integer) m_value).intValue()) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Long) {
            if (columnValue != null) {
                if (columnValue instanceof Long) {
                    if (((Long) columnValue).compareTo((Long) m_value) < 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.LESS_THAN && m_value instanceof Date) {
            if (columnValue != null) {
                if ((columnValue instanceof Date) || (columnValue instanceof Timestamp)) {
                    if (((Date) columnValue).before((Date) m_value)) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        // This runs after the generic EQUALS fallback. Since rval only turns true, either test
        // matching is enough.
        if (m_operation == CriteriaOperations.EQUALS && m_value instanceof Date) {
            if (columnValue != null) {
                if ((columnValue instanceof Date) || (columnValue instanceof Timestamp)) {
                    if (((Date) columnValue).compareTo((Date) m_value) == 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Date) {
            if (columnValue != null) {
                if ((columnValue instanceof Date) || (columnValue instanceof Timestamp)) {
                    if (((Date) columnValue).before((Date) m_value) || ((Date) columnValue).compareTo((Date) m_value) == 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for String
        if (m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    // String ordering is String.compareTo, by UTF-16 code unit and case-sensitive:
                    // "B" <= "a" is true because 66 < 97.
                    if (((String) columnValue).compareTo((String) m_value) <= 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for Integer
        if (m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Integer) {
            if (columnValue != null) {
                if (columnValue instanceof Integer) {
                    if (((Integer) columnValue).compareTo((Integer) m_value) <= 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        // --------------------
        // LIKE here on forward
        // --------------------

        //check for String - partial match, either as a substring or by wildcard pattern
        if (m_operation == CriteriaOperations.LIKE && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    // A plain substring test comes first. Only if it fails is the value handed to
                    // StringHelper.match wrapped in %, as buildWhereClause wraps it for LIKE.
                    if (((String) columnValue).indexOf((String) m_value) != -1) {
                        rval = true;
                    }
                    else if (StringHelper.match((String) columnValue, "%" + m_value + "%")) { //examine 'this is %' or 'this is _file'
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for String - the column must start with the value (right wildcard only)
        if (m_operation == CriteriaOperations.LIKE_RIGHT_WILDCARD && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    // indexOf == 0 is a prefix test. No pattern matching is tried, so % or _ in
                    // the value is compared literally.
                    if (((String) columnValue).indexOf((String) m_value) == 0) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        //check for String - partial match regardless of case
        if (m_operation == CriteriaOperations.LIKE_IGNORE_CASE && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    //compare directly partial
                    if (((String) columnValue).toLowerCase().indexOf(((String) m_value).toLowerCase()) != -1) {
                        rval = true;
                    }
                    else if (StringHelper.match(((String) columnValue).toLowerCase(), "%" + ((String) m_value).toLowerCase() + "%")) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.NOT_LIKE && m_value instanceof String) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    //compare directly
                    if (((String) columnValue).indexOf((String) m_value) == -1) {
                        rval = true;
                    }
                }
            }
            processedOne = true;
        }

        // ------------------------------
        // IN and NOT IN here on forward.
        // ------------------------------

        if ((m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) &&
            m_value instanceof int[]) {
            // Integer and String columns are compared by decimal text, so 7 and "7" match {7} but
            // "07" does not. Any other column type, or a null column, leaves rval false even for
            // NOT_IN, because the negation only runs when a string form exists.
            String columnValueString = null;

            // Integer and String column values are compared by their string form.
            //compare the column value as a string against each element of the int[] array
            if (columnValue != null && columnValue instanceof Integer) {
                columnValueString = ((Integer) columnValue).toString();
            }

            if (columnValue != null) {
                if (columnValue instanceof String) {
                    columnValueString = (String) columnValue;
                }
            }

            if (columnValueString != null) {
                int[] array = (int[]) m_value;
                for (int i = 0; i < array.length; i++) {
                    if (columnValueString.equals(new Integer(array[i]).toString())) {
                        rval = true;
                        break; //can stop when true
                    }
                }
                //check major operation
                if (m_operation == CriteriaOperations.NOT_IN) {
                    rval = !rval;
                }
            }
            processedOne = true;
        }

        if ((m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) &&
            m_value instanceof String[]) {
            if (columnValue != null) {
                if (columnValue instanceof String) {
                    String columnValueString = (String) columnValue;
                    String[] array = (String[]) m_value;
                    for (int i = 0; i < array.length; i++) {
                        // Exact, case-sensitive comparison. A null array element never equals the
                        // non-null column.
                        if (columnValueString.equals(array[i])) {
                            rval = true;
                            break;
                        }
                    }
                    if (m_operation == CriteriaOperations.NOT_IN) {
                        rval = !rval;
                    }
                }
            }
            processedOne = true;
        }

        if (!processedOne) {
            // Logged but still returns false, so the row is treated as not matching.
            Trace.error(this,
                "Was unable to search cache for this CriteriaElement.operation:" + m_operation.getLabel());
        }

        return rval;
    }

    public CriteriaOperations getComparison() {
        return m_operation;
    }

    public String getName() {
        return m_name;
    }

    public Object getValue() {
        return m_value;
    }

    /**
     * Take the name, the operation and the value to turn into a WHERE 
     * clause that makes sense to the database.  String, Boolean and date values 
     * are quoted, numeric values are not.
     * @return a SQL string that would fit in a WHERE clause
     */
    public String buildWhereClause() {
        // Blocks that use = replace sql, while the equality blocks append with +=. That relies on
        // sql still being empty there, which holds because no earlier block fires for EQUALS or
        // NOT_EQUALS with a non-null value. If no block applies, the empty string is returned.
        String sql = new String();
        boolean processedOne = false;

        if (m_operation == CriteriaOperations.NOT_NULL) {
            sql = m_name + " IS NOT NULL ";
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.IS_NULL) {
            sql = m_name + " IS NULL ";
            processedOne = true;
        }

        if (m_value == null && m_operation == CriteriaOperations.EQUALS) {
            Trace.warn(
                "Query performed with CriteriaOperations.EQUALS when CriteriaOperations.IS_NULL should have been used.");
            Trace.warn(m_name + " = null   should be changed to   " + m_name + " IS NULL");
            sql = m_name + " IS NULL ";
            processedOne = true;
        }

        //This works for both Integer and String values
        String escapedCritElemColValue = null;
        if (m_value != null) {
            // Every non-null value goes through SQLHelper.escapeChars via toString(). A plain Date
            // is replaced just below.
            escapedCritElemColValue = SQLHelper.escapeChars(m_value.toString());
        }
        //a Date is written in the form of a Timestamp
        if (m_value instanceof Date && !(m_value instanceof Timestamp)) {
            // Timestamp.toString() gives yyyy-mm-dd hh:mm:ss.fffffffff in the JVM default zone
            // with no offset. Date EQUALS and NOT_EQUALS use this form, while the range
            // comparisons use formatTimeWithTZ.
            escapedCritElemColValue = new Timestamp(((Date) m_value).getTime()).toString();
        }

        //check for Integer or Long or BigInteger
        if ((m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS) &&
            (m_value instanceof Integer || m_value instanceof Long || m_value instanceof BigInteger)) {

            if (m_operation == CriteriaOperations.NOT_EQUALS) {
                // NOT negates the whole comparison: NOT_EQUALS with 5 on qty yields "NOT qty = 5".
                sql += "NOT ";
            }
            sql += m_name + " = " + escapedCritElemColValue;
            processedOne = true;
        }
        // check for String
        if ((m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS) &&
            m_value instanceof String) {

            if (m_operation == CriteriaOperations.NOT_EQUALS) {
                sql += "NOT ";
            }
            sql += m_name + " = '" + escapedCritElemColValue + "'";
            processedOne = true;
        }
        // check for Boolean
        if ((m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS) &&
            (m_value instanceof Boolean)) {

            if (m_operation == CriteriaOperations.NOT_EQUALS) {
                sql += "NOT ";
            }
            // Boolean.toString() yields true or false, written as a quoted string literal.
            sql += m_name + " = '" + escapedCritElemColValue + "'";
            processedOne = true;
        }
        //check for Timestamp
        if ((m_operation == CriteriaOperations.EQUALS || m_operation == CriteriaOperations.NOT_EQUALS) &&
            (m_value instanceof Date)) {

            if (m_operation == CriteriaOperations.NOT_EQUALS) {
                sql += "NOT ";
            }
            sql += m_name + " = '" + escapedCritElemColValue + "'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.EQUALS_IGNORE_CASE && m_value instanceof String) {
            //use builtin function
            sql = ("lower(" + m_name + ") = lower('" + escapedCritElemColValue + "')");
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.GREATER_THAN &&
            (m_value instanceof Integer || m_value instanceof Long)) {
            sql = m_name + " > " + escapedCritElemColValue;
            processedOne = true;
        }
        //      check for timestamp [SQL uses a timestamp with tz]
        if (m_operation == CriteriaOperations.GREATER_THAN && (m_value instanceof Date)) {
            Timestamp ts = new Timestamp(((Date) m_value).getTime());
            sql = m_name + " > '" + formatTimeWithTZ(ts) + "'";
            processedOne = true;
        }
        //      check for date [SQL uses a timestamp with tz]
        if (m_operation == CriteriaOperations.GREATER_THAN_OR_EQUALS && (m_value instanceof Date)) {
            Timestamp ts = new Timestamp(((Date) m_value).getTime());
            sql = m_name + " >= '" + formatTimeWithTZ(ts) + "'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.LIKE && m_value instanceof String) {
            // The value is escaped for quoting only, so % and _ inside it still act as SQL
            // wildcards.
            sql = m_name + " LIKE '%" + escapedCritElemColValue + "%'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.LIKE_RIGHT_WILDCARD && m_value instanceof String) {
            sql = m_name + " LIKE '" + escapedCritElemColValue + "%'";
            processedOne = true;
        }
        //check for String - ignore case
        if (m_operation == CriteriaOperations.LIKE_IGNORE_CASE && m_value instanceof String) {
            // ILIKE is not standard SQL, so the target database must support it.
            sql = m_name + " ILIKE '%" + escapedCritElemColValue + "%'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.NOT_LIKE && m_value instanceof String) {
            sql = m_name + " NOT LIKE '%" + escapedCritElemColValue + "%'";
            processedOne = true;
        }

        if ((m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) &&
            m_value instanceof int[]) {

            sql = m_name;
            //check major operation - put "NOT" before the IN
            if (m_operation == CriteriaOperations.NOT_IN) {
                sql += " NOT";
            }
            sql += " IN (";
            int[] array = (int[]) m_value;
            for (int i = 0; i < array.length; i++) {
                if (i == 0) {
                    // Each int is written as a string literal: {3, 5} on id yields "id IN
                    // ('3','5')".
                    sql += "'" + (new Integer(array[i])).toString() + "'";
                }
                else {
                    sql += "," + "'" + (new Integer(array[i])).toString() + "'";
                }
            }
            sql += ")";

            processedOne = true;
        }

        if ((m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) &&
            m_value instanceof String[]) {

            sql = m_name;
            //check major operation - put "NOT" before the IN
            if (m_operation == CriteriaOperations.NOT_IN) {
                sql += " NOT";
            }
            sql += " IN (";
            String[] array = (String[]) m_value;
            for (int i = 0; i < array.length; i++) {
                // A null element is not escaped and concatenates as the text null, so {"a", null}
                // yields IN ('a','null').
                String escapedItem = (array[i] == null) ? array[i] : SQLHelper.escapeChars(array[i]);
                if (i == 0) {
                    sql += "'" + escapedItem + "'";
                }
                else {
                    sql += ",'" + escapedItem + "'";
                }
            }
            sql += ")";

            processedOne = true;
        }

        //an empty collection never matches IN, so NOT_IN always matches
        if ((m_operation == CriteriaOperations.IN || m_operation == CriteriaOperations.NOT_IN) &&
            (m_value == null || Array.getLength(m_value) == 0)) {
            // This must stay after the array blocks. For an empty array they build "name IN ()",
            // which this replaces with the constant false, or true for NOT_IN.
            sql = "false";
            //check major operation
            if (m_operation == CriteriaOperations.NOT_IN) {
                sql = "true";
            }
            processedOne = true;
        }

        if (m_operation == CriteriaOperations.LESS_THAN &&
            (m_value instanceof Integer || m_value instanceof Long)) {
            sql = m_name + " < " + escapedCritElemColValue;
            processedOne = true;
        }
        //check for date [SQL uses a timestamp with tz]
        if (m_operation == CriteriaOperations.LESS_THAN && (m_value instanceof Date)) {
            Timestamp ts = new Timestamp(((Date) m_value).getTime());
            sql = m_name + " < '" + formatTimeWithTZ(ts) + "'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && (m_value instanceof Date)) {
            Timestamp ts = new Timestamp(((Date) m_value).getTime());
            sql = m_name + " <= '" + formatTimeWithTZ(ts) + "'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof String) {
            sql = m_name + " <= '" + escapedCritElemColValue + "'";
            processedOne = true;
        }
        if (m_operation == CriteriaOperations.LESS_THAN_OR_EQUALS && m_value instanceof Integer) {
            sql = m_name + " <= " + escapedCritElemColValue;
            processedOne = true;
        }

        //as a default exception case pass back error
        if (!processedOne) {
            Trace.error(this,
                "Was unable to generate SQL WHERE clause for CriteriaElement.operation " +
                m_operation.getLabel() + ", field " + m_name +
                "(" + (m_value == null ? null : m_value.getClass().getName()) + ")");
        }
        return sql;
    }

    // a special method to format the time values with time zone value.
    static String formatTimeWithTZ(Date date) {
        // SimpleDateFormat is not synchronized. It is recommended to create separate format instances for each thread. If multiple threads access a format concurrently, it must be synchronized externally.
        SimpleDateFormat sdf_full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
        // Z writes the JVM default zone's offset, e.g. +0100. Milliseconds are dropped, so
        // 12:00:00.750 is written as 12:00:00.
        return sdf_full.format(date);
    }
}
