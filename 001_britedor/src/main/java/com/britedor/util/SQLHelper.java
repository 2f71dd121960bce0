package com.britedor.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class SQLHelper {

    static Logger log = Logger.getLogger("com.britedor.genericdao");
    static Logger logTime = Logger.getLogger("com.britedor.genericdaoTIME");

    /**
     * getRowCount
     *
     * returns the number of results in a resultSet
     *
     *
     * @param rst ResultSet Result Set to check
     * @return int number of rows found
     */
    public static int getRowCount(ResultSet rst)
    {
        int rowcount = 0;
        try
        {
            rst.last();
            rowcount = rst.getRow();
            rst.beforeFirst();
        } catch (SQLException sqlE)
        {
            //do nothing
        }

        return rowcount;
    }


    /**
     * logLine
     *
     * logs a results line, noting the passed in query, and number of results
     *
     *
     * @param rst ResultSet result set (used to count rows)
     * @param query String passed in SQL query
     */
    public static void logLine(ResultSet rst, String query)
    {
        logLine(getRowCount(rst), query);
    }


    /**
     * logLine
     *
     * logs a results line, noting the passed in query, and number of results
     *
     *
     * @param count int number of results
     * @param query String passed in SQL query
     */
    public static void logLine(int count, String query)
    {
        String myString = new String();
        myString = Integer.toString(count);
        // pad the count with zeros so all queries start on the same margin
        while (myString.length() < 5)
        {
            myString = "0" + myString;
        }
        myString = myString + " " + query;

        if (log.isInfoEnabled())
        {
            log.info(myString);
        }
    }

    /**
     * logSQLError
     *
     * logs a failed statement or its error at error level
     *
     *
     * @param message String to log
     **/
    public static void logSQLError(String message)
    {
        log.error(message);
    }

    /**
     * logTime
     *
     * logs a timing line at debug level
     *
     *
     * @param message String to log
     **/
    public static void logTime(String message)
    {
        logTime.debug(message);
    }


    /**
     * now
     *
     * get the current time as a sqltimestamp object
     *
     *
     * @return Timestamp
     */
    public static Timestamp now()
    {
        return new Timestamp((new Date()).getTime());
    }

    /**
     * nowPlus
     *
     * return the current time plus minutes passed in
     *
     *
     * @param minutes int number of minutes to add to the current time
     * @return Timestamp
     */
    public static Timestamp nowPlus(int minutes)
    {
        // Calendar carries overflow into larger units, so 90 minutes adds one hour and thirty
        // minutes. Negative values move the time back.
        Calendar expiryCalendar = Calendar.getInstance();
        expiryCalendar.add(Calendar.MINUTE, minutes);

        return new Timestamp (expiryCalendar.getTime().getTime());
    }

    /**
     * escapeChars
     *
     * escapes special character within str
     *
     *
     * @param str incoming String
     * @return String escaped version of str
     */
    public static String escapeChars(String str)
    {
        // Bail if there is no need to escape the string
        if (str == null || ((str.indexOf('\\') == -1) && (str.indexOf('\'') == -1) && (str.
            indexOf('\"') == -1) && (str.indexOf('\0') == -1)))
        {
            return str;
        }

        StringBuffer strBuf = new StringBuffer();

        for (int i = 0; i < str.length(); i++)
        {
            if ((str.charAt(i) == '\\') || (str.charAt(i) == '\'') || (str.charAt(i) == '\"') || (str.
                charAt(i) == '\0'))
            {
                strBuf.append('\\');
            }
            strBuf.append(str.charAt(i));
        }

        return strBuf.toString();
    }

}
