/*
 * Builds one shared manager that reads a properties file at a fixed path, loads system metadata
 * from the location named there, then builds and initializes the DAOs from a JDBC DataSource. The
 * DataSource is either one given by the caller or one looked up by JNDI name. onlyInstance creates
 * and initializes the instance under a class lock. Any failed step throws an AxisFault before
 * isInitialized is set, so the next call builds a fresh instance and tries again. getProperty
 * serves later callers from the static properties that readFile loaded.
 */
package com.britedor.dmsframework;

import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.metadata.DMSMetaDataProcessor;
import com.britedor.util.Trace;

import java.io.File;
import java.rmi.RemoteException;

import org.apache.axis.AxisFault;

public class TestManager {
  private static java.util.Properties m_properties = null;
  private static TestManager me = null;
  private static boolean isInitialized = false;

  private static String DMS_CONFIG_FILE = "/opt/nable/etc/ondemand.cfg";
  
  private static javax.sql.DataSource dataSource = null;

  private TestManager() {
    Trace.info(null,"Creating Persistance Manager");
  }

  private static void setDatasource(javax.sql.DataSource ds) {
    dataSource = ds;
  }
  
  /**
   * The DataSource is kept in a static field and used only when an instance is next initialized.
   * Once initialization has succeeded, a new one passed here leaves the existing DAOs alone.
   */
  public static TestManager onlyInstance(javax.sql.DataSource dataSource) throws RemoteException {
    setDatasource(dataSource);
    return onlyInstance();
  }
  
  public static TestManager onlyInstance() throws RemoteException {
    synchronized (TestManager.class) {
      // Rebuilds not only on the first call but after any failed initialization, since
      // isInitialized stays false until every step has passed.
      if (me==null || !isInitialized) {
        me = new TestManager();
        me.initialize();
      }
      return me;
    }
  }

  public boolean isInitialized() {
    return isInitialized;
  }

  private void initialize() throws RemoteException {
    Trace.info(me,"Initializing the Persistance Manager.");

    File propertiesFile = new File(DMS_CONFIG_FILE);
    // Checks existence and readability first so this case gets its own message; load errors are
    // reported separately by readFile.
    if (!propertiesFile.exists() || !propertiesFile.canRead()) {
      String errorMessage = "The DMS properties file "+DMS_CONFIG_FILE+" is not readable or does not exist.";
      Trace.error(this, errorMessage);      
      throw new AxisFault(errorMessage);
    }
    else if (!readFile(DMS_CONFIG_FILE)) {
      String errorMessage = "Could not read from properties file "+DMS_CONFIG_FILE;
      Trace.error(this, errorMessage);
      throw new AxisFault(errorMessage);
    }
    try {
      DMSMetaDataProcessor.onlyInstance(getProperty("Storage_Description_Location"));
    }
    catch (Exception e) {
      String errorMessage = "Could not load the system metadata.";
      Trace.error(this, errorMessage);
      throw new AxisFault(errorMessage);
    }
    
    try
    {
        DMSDataSource dmsDataSource = null;
        // With no DataSource given, the JNDI name is used. DMSDataSource logs lookup failures
        // instead of throwing them, so its getDataSource can come back null here.
        if ( dataSource == null )
        {
            dmsDataSource = new DMSDataSource("java:comp/env/jdbc/ncentral");
        }
        else
        {
            dmsDataSource = new DMSDataSource(dataSource);
        }
      // the DMS key file name is a configuration property
      if (getProperty("Secret_Key_File_Location") != null) {
        // The key file name is set before the DAOs are built and initialized.
        DAOManager.setSecretKeyFileName(getProperty("Secret_Key_File_Location"));
      }
      DAOManager.buildDAOsFromDB(dmsDataSource.getDataSource());
      DAOManager.initializeDAOs();
    }
    catch (Exception e) {
        e.printStackTrace();
      String errorMessage = "Could not initialize DAO Manager: "+e.getLocalizedMessage();
      Trace.error(this,errorMessage);
      throw new AxisFault(errorMessage);
    }

    // Reached only when no step above threw.
    isInitialized = true;
    Trace.warn(me, "The DMS Manager has initialized successfully.");
  }

  private boolean readFile(String file) {
    Trace.info(me,"About to load properties from " + "" + file.toString());
    java.io.FileInputStream inStream = null;
    try {
      inStream = new java.io.FileInputStream(file);
      // Each load replaces the whole static property set.
      m_properties = new java.util.Properties();
      m_properties.load(inStream);
      inStream.close();
      return true;
    }
    catch (java.lang.Throwable ex) {
      try { if (inStream != null) inStream.close(); } catch (java.io.IOException ce) { }
      Trace.error(me, "Could not load properties from " + file.toString() + " - " + ex);
      return false;
    }
  }
  
  public static String getProperty(String key) {
    // Returns null both before any file is loaded and when the key is absent.
    if (m_properties!=null) return m_properties.getProperty(key);
    Trace.error(me,"DMS config file not found.");
    return null;

  }
  
}
