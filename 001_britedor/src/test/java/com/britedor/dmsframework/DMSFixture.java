package com.britedor.dmsframework;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Starts the DMS once per JVM, as a program does: the test schema in database
 * hogthrob, /opt/nable/etc/ondemand.cfg pointing at the test storage
 * description, then TestManager.onlyInstance(DataSource), on a DataSource whose
 * connections record the statements they make.
 */
public class DMSFixture {
  /**
   * A fixed path the DMS reads; it is written over on each start.
   */
  public static final String CONFIG_FILE = "/opt/nable/etc/ondemand.cfg";
  public static final String KEY_FILE = "target/dms-test.key";
  /**
   * Null until a start succeeds; start is synchronized, so setup runs once.
   */
  private static DataSource dataSource = null;

  public static synchronized DataSource start() throws Exception {
    if (dataSource == null) {
      PGSimpleDataSource ds = new PGSimpleDataSource();
      ds.setServerNames(new String[] { "127.0.0.1" });
      ds.setPortNumbers(new int[] { 5432 });
      ds.setDatabaseName("hogthrob");
      ds.setUser("postgres");
      // SQLHelper.escapeChars escapes quotes with a backslash
      ds.setOptions("-c standard_conforming_strings=off");
      // The schema goes in first, straight through the PostgreSQL DataSource and not recorded.
      execute(ds, new String(Files.readAllBytes(Paths.get("src/test/resources/dms/schema.sql"))));
      new File(CONFIG_FILE).getParentFile().mkdirs();
      FileWriter cfg = new FileWriter(CONFIG_FILE);
      cfg.write("Storage_Description_Location=" + new File("src/test/resources/dms/storage.properties").getAbsolutePath() + "\n");
      // Deleted first, so the key file found after start is the one this run made.
      new File(KEY_FILE).delete();
      cfg.write("Secret_Key_File_Location=" + new File(KEY_FILE).getAbsolutePath() + "\n");
      cfg.close();
      // Only connections from this wrapped DataSource record their statements.
      DataSource recorded = (DataSource) recording(ds, DataSource.class);
      TestManager.onlyInstance(recorded);
      // Set last, so a start that throws leaves null and the next call tries again.
      dataSource = recorded;
    }
    return dataSource;
  }

  /** the statements made on the DMS's connections */
  public static final Vector statements = new Vector();

  /** target as the given interface; its connections record each statement they make */
  private static Object recording(final Object target, Class type) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Object result;
        try {
          result = method.invoke(target, args);
        }
        catch (InvocationTargetException e) {
          // Callers see the exception the target threw, such as a SQLException, not the reflection
          // wrapper.
          throw e.getCause();
        }
        // Connections are wrapped so their statements are recorded; the statements themselves are
        // returned unwrapped.
        if (result instanceof Connection) {
          return recording(result, Connection.class);
        }
        if (result instanceof Statement) {
          statements.add(result);
        }
        return result;
      }
    });
  }

  /** the first column of the first row of a query, read through its own connection */
  public static String query(String sql) throws Exception {
    // Needs start() first, or dataSource is null.
    Connection conn = dataSource.getConnection();
    try {
      ResultSet rs = conn.createStatement().executeQuery(sql);
      // Null when the query returns no row.
      return rs.next() ? rs.getString(1) : null;
    }
    finally {
      conn.close();
    }
  }

  public static void execute(DataSource ds, String sql) throws Exception {
    Connection conn = ds.getConnection();
    try {
      Statement stmt = conn.createStatement();
      stmt.execute(sql);
      stmt.close();
    }
    finally {
      conn.close();
    }
  }
}
