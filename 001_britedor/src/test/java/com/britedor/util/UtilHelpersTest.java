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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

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
    assertEquals("7xx", PrettyFormatter.setWidth("7", 3, 'x'));
    assertEquals("007", PrettyFormatter.setLWidth("7", 3, '0'));
    assertEquals("toolong", PrettyFormatter.setWidth("toolong", 3, ' '));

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
    assertSame(CriteriaOperations.LIKE, EnumSet.lookup(CriteriaOperations.class, "LIKE"));
    assertNull(EnumSet.lookup(CriteriaOperations.class, "NO_SUCH"));
    assertEquals("com.britedor.dmsframework.types.DeleteType#ON_DELETE_CASCADE", DeleteType.ON_DELETE_CASCADE.toString());
    assertSame(DeleteType.ON_DELETE_CASCADE, EnumSet.lookupEnum(DeleteType.ON_DELETE_CASCADE.getSerializedEnumValue()));
    assertNull(EnumSet.lookupEnum("no delimiter"));
    assertNull(EnumSet.lookupEnum("com.britedor.NoSuchClass#X"));
    assertNull(EnumSet.lookupEnum("com.britedor.dmsframework.types.DeleteType#NO_SUCH"));

    // a type's labels are registered once the type is initialized
    assertSame(PersistenceType.CACHED, PersistenceType.CACHED);
    assertEquals(4, EnumSet.size(PersistenceType.class));
    assertEquals(0, EnumSet.size(String.class));
    assertNull(EnumSet.elements(String.class));
    Iterator it = EnumSet.elements(PersistenceType.class);
    assertSame(PersistenceType.NO_PERSISTENCE, it.next());
    assertSame(PersistenceType.CACHED, it.next());

    assertTrue(PersistenceType.CACHED.compareTo(PersistenceType.NOT_CACHED) < 0);
    assertTrue(PersistenceType.NOT_CACHED.compareTo(PersistenceType.CACHED) > 0);
    assertEquals(0, DeleteType.NO_DELETE.compareTo(DeleteType.NO_DELETE));
    assertEquals(-1, DeleteType.NO_DELETE.compareTo(PersistenceType.NO_PERSISTENCE));
    // the same id in two types is not equal
    assertEquals(DeleteType.NO_DELETE.getId(), PersistenceType.NO_PERSISTENCE.getId());
    assertTrue(!DeleteType.NO_DELETE.equals(PersistenceType.NO_PERSISTENCE));
  }

  @Test
  public void elapsedCountersAccumulateOnlyWhileRunning() throws Exception {
    TimeElapsedCounter millis = new TimeElapsedCounter();
    TicksElapsedCounter ticks = new TicksElapsedCounter();
    Thread.sleep(50);
    long firstMillis = millis.pause();
    long firstTicks = ticks.pause();
    assertTrue(firstMillis >= 50);
    Thread.sleep(200);
    millis.resume();
    ticks.resume();
    Thread.sleep(50);
    long totalMillis = millis.pause();
    long totalTicks = ticks.pause();
    assertTrue(totalMillis >= firstMillis + 50 && totalMillis < firstMillis + 200);
    assertTrue(totalTicks > firstTicks && totalTicks - firstTicks < 200000000L);
  }

  @Test
  public void sqlHelperEscapesLogsAndDates() throws Exception {
    assertEquals("plain", SQLHelper.escapeChars("plain"));
    assertNull(SQLHelper.escapeChars(null));
    assertEquals("it\\'s a \\\"q\\\" \\\\", SQLHelper.escapeChars("it's a \"q\" \\"));

    StringWriter logged = new StringWriter();
    WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), logged);
    Logger.getLogger("com.britedor.genericdao").addAppender(appender);
    try {
      SQLHelper.logLine(42, "SELECT 1");
      SQLHelper.logLine(123456, "SELECT 2");
    }
    finally {
      Logger.getLogger("com.britedor.genericdao").removeAppender(appender);
    }
    assertEquals("00042 SELECT 1\n123456 SELECT 2\n", logged.toString());

    long expected = System.currentTimeMillis() + 90 * 60000L;
    Timestamp later = SQLHelper.nowPlus(90);
    assertTrue(Math.abs(later.getTime() - expected) < 5000);

    Date date = new Date(1234);
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z").format(date), DateHelper.formatTimeWithTZ(date));
    assertTrue(DateHelper.formatTimeWithTZ(date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.234 [+-]\\d{4}"));
  }
}
