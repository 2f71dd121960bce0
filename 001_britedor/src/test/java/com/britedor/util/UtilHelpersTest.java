/*
 * Checks the util package's small helpers, one test each, mostly through static methods. These are
 * a shared pool that hands back the first equal object added, padding and table formatting, enum
 * lookups by label and by serialized value, counters that stop counting while paused, and SQL
 * escaping, line logging and time arithmetic. Two tests attach a log4j appender for one call and
 * remove it in finally, so the captured text holds only that call's lines.
 */
package com.britedor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.dmsframework.types.DeleteType;
import com.britedor.dmsframework.types.PersistenceType;

import java.io.StringWriter;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

/**
 * CommonObjectPool, PrettyFormatter, EnumSet, the elapsed counters, SQLHelper and DateHelper.
 */
public class UtilHelpersTest {

  @Test
  public void poolKeepsOneCanonicalInstanceOfEqualObjects() {
    // The pool is shared across the JVM. The strings are built with new, so they are equal but
    // distinct objects, and the identity checks show that add returns the first stored instance
    // for a later equal one.
    CommonObjectPool pool = CommonObjectPool.getOnlyInstance();
    String first = new String("pooled value");
    String second = new String("pooled value");
    assertSame(first, pool.add(first));
    assertSame(first, pool.add(second));
    assertSame(first, pool.get(new String("pooled value")));
    assertNull(pool.get("never added"));
  }

  @Test
  public void prettyFormatterPadsAndFormatsASparseTable() {
    // setWidth pads on the right and setLWidth on the left, up to the width, with the given
    // character. A longer text comes back whole, not cut.
    assertEquals("7xx", PrettyFormatter.setWidth("7", 3, 'x'));
    assertEquals("007", PrettyFormatter.setLWidth("7", 3, '0'));
    assertEquals("toolong", PrettyFormatter.setWidth("toolong", 3, ' '));

    // The null row is skipped. The first row becomes the header with a rule under it, and the
    // count line counts only the two data rows.
    String[][] table = { { "name", "n" }, { "alpha", "1" }, null, { "b", "22" } };
    String[] lines = PrettyFormatter.FormatArray(table);
    assertArrayEquals(new String[] {
        "name  | n   ",
        "------+--------",
        "alpha | 1   ",
        "b     | 22  ",
        "  ( 2 rows)" }, lines);
  }

  @Test
  public void enumSetLooksUpLabelsAndSerializedValues() {
    // lookup finds a constant of the given class by its label, or null. lookupEnum takes a
    // serialized "class#name" form: it gives null for a missing "#", an unknown class and an
    // unknown name.
    assertSame(CriteriaOperations.LIKE, EnumSet.lookup(CriteriaOperations.class, "LIKE"));
    assertNull(EnumSet.lookup(CriteriaOperations.class, "NO_SUCH"));
    assertSame(DeleteType.ON_DELETE_CASCADE, EnumSet.lookupEnum(DeleteType.ON_DELETE_CASCADE.getSerializedEnumValue()));
    assertNull(EnumSet.lookupEnum("no delimiter"));
    assertNull(EnumSet.lookupEnum("com.britedor.NoSuchClass#X"));
    assertNull(EnumSet.lookupEnum("com.britedor.dmsframework.types.DeleteType#NO_SUCH"));

    // compareTo orders constants within one type, and returns -1 here for constants of two
    // different types.
    assertTrue(PersistenceType.CACHED.compareTo(PersistenceType.NOT_CACHED) < 0);
    assertTrue(PersistenceType.NOT_CACHED.compareTo(PersistenceType.CACHED) > 0);
    assertEquals(0, DeleteType.NO_DELETE.compareTo(DeleteType.NO_DELETE));
    assertEquals(-1, DeleteType.NO_DELETE.compareTo(PersistenceType.NO_PERSISTENCE));
    // the same id in two types is not equal
    assertTrue(!DeleteType.NO_DELETE.equals(PersistenceType.NO_PERSISTENCE));
  }

  @Test
  public void elapsedCountersAccumulateOnlyWhileRunning() throws Exception {
    // Both counters run from construction: pause returns the running total and resume continues
    // it. The ticks counter is bounded below with System.nanoTime.
    TimeElapsedCounter millis = new TimeElapsedCounter();
    TicksElapsedCounter ticks = new TicksElapsedCounter();
    Thread.sleep(50);
    long firstMillis = millis.pause();
    long firstTicks = ticks.pause();
    assertTrue(firstMillis >= 50);
    Thread.sleep(200);
    // the 200 ms pause is not counted: the second run adds at most the time it took
    long resumedMillis = System.currentTimeMillis();
    long resumedTicks = System.nanoTime();
    millis.resume();
    ticks.resume();
    Thread.sleep(50);
    long totalMillis = millis.pause();
    long totalTicks = ticks.pause();
    long runMillis = System.currentTimeMillis() - resumedMillis;
    long runTicks = System.nanoTime() - resumedTicks;
    // The total must grow by at least the 50 ms slept and at most the time measured around resume
    // and pause; counting the 200 ms pause would break the upper bound.
    assertTrue(totalMillis >= firstMillis + 50 && totalMillis <= firstMillis + runMillis);
    assertTrue(totalTicks > firstTicks && totalTicks <= firstTicks + runTicks);
  }

  @Test
  public void sqlHelperEscapesLogsAndDates() throws Exception {
    assertEquals("plain", SQLHelper.escapeChars("plain"));
    assertNull(SQLHelper.escapeChars(null));
    // Single quote, double quote and backslash each get a backslash in front; null is returned as
    // null.
    assertEquals("it\\'s a \\\"q\\\" \\\\", SQLHelper.escapeChars("it's a \"q\" \\"));

    StringWriter logged = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), logged);
    Logger.getLogger("com.britedor.genericdao").addAppender(appender);
    try {
      // logLine writes to com.britedor.genericdao and pads the number to five digits with zeros:
      // 42 gives 00042, and 123456 is left as it is.
      SQLHelper.logLine(42, "SELECT 1");
      SQLHelper.logLine(123456, "SELECT 2");
    }
    finally {
      Logger.getLogger("com.britedor.genericdao").removeAppender(appender);
    }
    assertEquals("00042 SELECT 1\n123456 SELECT 2\n", logged.toString());

    long expected = System.currentTimeMillis() + 90 * 60000L;
    // nowPlus counts in minutes: 90 gives a time 5,400,000 ms ahead, checked here to within 5 s.
    Timestamp later = SQLHelper.nowPlus(90);
    assertTrue(Math.abs(later.getTime() - expected) < 5000);

    Date date = new Date(1234);
    // The date, the time with milliseconds and a numeric zone offset; 1234 ms after the epoch
    // shows .234 in any time zone.
    assertTrue(DateHelper.formatTimeWithTZ(date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.234 [+-]\\d{4}"));
  }
}
