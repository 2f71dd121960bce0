package com.britedor.dmsframework.genDAO;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DAOMetrics;
import com.britedor.dmsframework.data.DataKeeper;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.GenericElement;
import com.britedor.dmsframework.data.IndexKeeper;
import com.britedor.dmsframework.data.Transaction;
import com.britedor.dmsframework.data.customElement.CustomElement;
import com.britedor.dmsframework.metadata.DAOMetaData;
import com.britedor.dmsframework.metadata.MetaAttribute;
import com.britedor.dmsframework.metadata.MetaAttributeList;
import com.britedor.dmsframework.metadata.MetaForeignKey;
import com.britedor.dmsframework.metadata.MetaReferral;
import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.dmsframework.types.DeleteType;
import com.britedor.dmsframework.types.EncryptType;
import com.britedor.util.DBHelper;
import com.britedor.util.EncryptionUtil;
import com.britedor.util.SQLHelper;
import com.britedor.util.TimeElapsedCounter;
import com.britedor.util.Trace;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * Data access object for a single database table, optionally backed
 * by an in-memory cache of the table's rows.
 * <br>
 * Errors are reported to the caller as faults created through DMSError.
 */
public class GenericDAO implements DataAccessObjectInterface {
	public static final String ENCRYPTED_VALUE_PREFIX = "#ENCR#";

	private DAOMetaData metadata;
	private DataSource dataSource;
	private String tableName;
	private boolean cached;
	private DAOMetrics daoMetrics;
	private boolean initialized = false;
	private boolean readbackCheckEnabled = false;
	private Class dataStorageElementClass;

	private Trigger trigger = new Trigger();
	private AuditingCallback auditingCallback;
	private MetaAttributeList attributes;
	private ArrayList deleteList = new ArrayList();
	private HashMap indexDescriptions;

	private DataKeeper cachedRowData;

	/**
	 * Create wrapper with a new table
	 * @param ds          DataSource that the DAO will use.
	 * @param tableName   Name of table to wrap
	 * @param cached      If true, will use internal cache as primary data store (cache will always mirror database)
	 * @param indexDesc   Index descriptions of the table's indexes
	 * @param attributes  Column metadata of the table
	 * @param metaData    Table metadata (foreign keys, referrals, attributes)
	 */
	public GenericDAO(DataSource ds, String tableName, boolean cached, HashMap indexDesc, MetaAttributeList attributes,
			DAOMetaData metaData) {
		this.dataSource = ds;
		this.tableName = tableName;
		this.cached = cached;
		this.dataStorageElementClass = GenericElement.class;
		this.indexDescriptions = indexDesc;
		this.metadata = metaData;
		this.attributes = attributes;
		this.cachedRowData = null;

		this.daoMetrics = new DAOMetrics(this);
		this.auditingCallback = new AuditingCallback();
	}

	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Initializes the DAO: encrypts any plain values in encrypted columns, loads the
	 * cache from the database if the DAO is cached, and registers cascading deletes.
	 * @throws RemoteException 
	 */
	public void initialize() throws RemoteException {
		try {
			ensureEncryptedColumnsAreEncryptedInDB();

			if (cached) {
				Runtime rt = Runtime.getRuntime();
				rt.gc();
				long usedMem1 = rt.totalMemory() - rt.freeMemory();

        Connection conn = DBHelper.getConnection(this.dataSource);
				TimeElapsedCounter initializationTimer = new TimeElapsedCounter();
        try {
          cachedRowData = getFromDB(conn, new Criteria());
        }
        finally {
          conn.close();
        }
				daoMetrics.setInitializationDuration((int)initializationTimer.pause());
				daoMetrics.setInitialCacheSize(cachedRowData.size());

				rt.gc();
				long usedMem2 = rt.totalMemory() - rt.freeMemory() - usedMem1;
				if (usedMem2 > 0) {
					daoMetrics.setInitialMemFootprint(usedMem2);
				}
			}

			if (!initialized) {   // Make sure multiple initializations don't occur
				try {
					if (metadata.getForeignKeys().size() > 0) {
						for (int i = 0; i < metadata.getForeignKeys().size(); i++) {
							MetaForeignKey fkInfo = (MetaForeignKey) metadata.getForeignKeys().get(i);

							// For each ON_DELETE_CASCADE foreign key, we need to get that DAO/table and add its cascading
							// delete information to our own delete list.
							if (fkInfo.getDeleteType() == DeleteType.ON_DELETE_CASCADE) {
								try {
									DataAccessObjectInterface dao = DAOManager.getDAO(fkInfo.getName());
									dao.addDeleteBehavior(new Delete(this, fkInfo.getRemoteField(),
											fkInfo.getLocalField(), fkInfo.getDeleteType()));
								}
								catch (Exception e) {
									Trace.error(this, "Could not initialize the cascading delete information for dao "
											+ fkInfo.getName().toUpperCase() + " from dao " + tableName.toUpperCase());
								}
							}
						}
					}
				}
				catch (Exception e) {
					Trace.error(this, "Not able to process the metadata for cascading deletes.");
				}
			}
			initialized = true;
		}
		catch (RemoteException e) {
			throw e;
		}
		catch (SQLException e) {
			throw DMSError.getFault("9000", e.toString()); 
		}
	}

  private void ensureEncryptedColumnsAreEncryptedInDB() throws SQLException, RemoteException {
    Connection conn = DBHelper.getConnection(this.dataSource);
    try {
      for (int i = 0; i < getAttributeInfo(null).numAttributes(); i++ ) {
        MetaAttribute attInfo = getAttributeInfo(null).getMetaAttribute(i); 
        if (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType())) {
          // First, let's locate all the distinct entries in the encrypted column that are unencrypted
          String nameOfEncryptedColumn = attInfo.getName();
          String sql = "SELECT DISTINCT " + nameOfEncryptedColumn + " FROM " + this.tableName;
          PreparedStatement prepSt = conn.prepareStatement(sql);
          ResultSet queryResults = prepSt.executeQuery();
          HashSet originalColumnValues = new HashSet(SQLHelper.getRowCount(queryResults));
          while (queryResults.next()) {
            String columnValue = queryResults.getString(nameOfEncryptedColumn);
            if (columnValue != null && columnValue.length() > 0 && !columnValue.startsWith(ENCRYPTED_VALUE_PREFIX))
              originalColumnValues.add(columnValue); 
          }
          queryResults.close();
          prepSt.close();
          
          if (originalColumnValues.size() > 0) {
            // For every original (not yet encrypted) colum value we found, let's encrypt it and update the db
            sql = "UPDATE " + this.tableName + " SET " + nameOfEncryptedColumn + " = ?" + " WHERE " +
              nameOfEncryptedColumn + " = ?";
            prepSt = conn.prepareStatement(sql);
            for (Iterator originalColumnValuesIter = originalColumnValues.iterator(); originalColumnValuesIter.hasNext(); ) {
              String originalColumnValue = (String) originalColumnValuesIter.next();
              byte[] encryptedBytes = EncryptionUtil.symEncrypt(originalColumnValue.getBytes(), 
                DAOManager.getEncryptionKey());
              String encryptedColumnValue = ENCRYPTED_VALUE_PREFIX + 
                (new BASE64Encoder()).encode(encryptedBytes);
              prepSt.setString(1, encryptedColumnValue); 
              prepSt.setString(2, originalColumnValue);
              prepSt.executeUpdate();
            }
          }
        }
      }
    }
    catch (Exception ex) {
      String errorMsg = DMSError.extractFaultDetailsFromAxisFault(ex);
      throw DMSError.getFault("5000", "Error in ensureEncryptedColumnsAreEncryptedInDB() on table "+tableName + 
        ": "+errorMsg);
    }
    finally {
      conn.close();
    }
  }


	/**
	 * Returns the DataSource that the DAO is accessing
	 */
	public DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Returns an element for this DAO
	 * @return a new element
	 */
	public Element getNewElement() {
		Element newElement = null;
		if (dataStorageElementClass == GenericElement.class) {
			newElement = new GenericElement(this);
		}
		else {
			try {
				newElement = new CustomElement(this, dataStorageElementClass.newInstance());
			}
			catch (Exception ex) {
				return null;
			}
		}

		return newElement;
	}


	/**
	 * Sets the custom element to be used in this DAO
	 */
	public void setCustomElement(Class elementBeanClass) {
		if (!cached) {
			Trace.warn("There is no point to setting a custom element for a DAO with caching disabled.  " + "DAO: "
					+ tableName);
		}
		dataStorageElementClass = elementBeanClass;
		return;
	}


	/**
	 * Set the auditing callback class
	 */
	public void setAuditingCallback(AuditingCallback acb) {
		auditingCallback = acb;
	}


	/**
	 * Returns the number of rows that would be returned by given the query criteria.
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            # rows that are returned
	 * @throws RemoteException
	 */
	public int count(Criteria criteria) throws RemoteException {
		int count = 0;
		Connection conn = null;

		//Check for encrypted column in Criteria
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);

		try {
			if (cached) {
				count = get(criteria).size();
			}
			else {
				conn = DBHelper.getConnection(dataSource);
				count = getCountFromDB(conn, criteria);
			}
		}
		catch (Exception e) {
			throw DMSError.getFault("5000", e.getMessage());
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (Exception e) {}
			}
		}

		return count;
	}


	/**
	 * Returns the number of rows inside a transaction.
	 * @param criteria    Row selection criteria (based on column contents)
	 * @param transaction Transaction to use 
	 * @return            # rows that are returned
	 * @throws RemoteException
	 */
	public int count(Criteria criteria, Transaction transaction) throws RemoteException {
		int count = 0;

		//Check for encrypted column in Criteria
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);

		if (cached) {
			count = get(criteria, transaction).size();
		}
		else {
			count = getCountFromDB(transaction.getConnection(), criteria);
		}

		return count;
	}


	/**
	 * Returns the number of rows that would be returned by given the query criteria, uses DB
	 */
	private int getCountFromDB(Connection conn, Criteria criteria) throws RemoteException {
		int result = 0;
		String sql = new String();

		try {
			daoMetrics.incrementQueryGetCount();

			TimeElapsedCounter timeCounter = new TimeElapsedCounter();

			String whereClause = criteria.buildWhereClause();
			whereClause = util_filterDeleted(whereClause);
			String selectionStatement = criteria.buildCountSelectionStatement();
			if (whereClause.length() > 0) {
				sql = selectionStatement + " FROM " + tableName + " WHERE " + whereClause;
			}
			else {
				sql = selectionStatement + " FROM " + tableName;
			}
			sql = sql + ";";

			Statement stmt = conn.createStatement();
			ResultSet rst = stmt.executeQuery(sql);

			SQLHelper.logLine(rst, sql);

			rst.next();
			SQLHelper.logTime(tableName + " SELECT COUNT time: " + timeCounter.pause());

			result = rst.getInt(1);

		}
		catch (SQLException sqlEx) {
			SQLHelper.logSQLError("dbException: " + sqlEx.toString());
			SQLHelper.logSQLError("dbException: Query '" + sql + "'");
			throw DMSError.getFault("5000", sqlEx.toString());
		}

		return result;
	}


	/**
	 * Returns the rows from this table using the given query criteria with no transaction
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            Vector of Utility
	 * @throws RemoteException
	 */
	public DataKeeper get(Criteria criteria) throws RemoteException {
		DataKeeper rowVector = new DataKeeper();
		Connection conn = null;

		//Check for encrypted column in Criteria
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);
		
		try {
			if (cached) {
				rowVector = getFromCache(criteria);
			}
			else {
				conn = DBHelper.getConnection(dataSource);
				rowVector = getFromDB(conn, criteria);
				conn.close();
			}
		}
		catch (SQLException sqlE) {
			throw DMSError.getFault("5000", sqlE.toString());
		}
		finally {
			if (conn != null) {
				try {
					conn.close();
				}
				catch (SQLException e) {}
			}
		}

		return rowVector;
	}

	/**
	 * Returns the rows using the given query criteria and a transaction
	 * @param criteria    Row selection criteria (based on column contents)
	 * @param transaction Transaction to use 
	 * @return            Vector of Utility
	 * @throws RemoteException
	 */
	public DataKeeper get(Criteria criteria, Transaction transaction) throws RemoteException {
		DataKeeper rowVector = null;

		//Check for encrypted column in Criteria
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);

		if (cached) {
			rowVector = transaction.get(this, criteria);
		}
		else {
			rowVector = getFromDB(transaction.getConnection(), criteria);
		}

		return rowVector;
	}

	/**
	 * Returns a subset of the data in the cache using the query criteria -- no DB access
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            Vector of Utility 
	 * @throws SQLException
	 */
	private DataKeeper getFromCache(Criteria criteria) throws SQLException {
		DataKeeper rval;

		synchronized (cachedRowData) {   // Synchronized to protect threads against non-atomic java operations (between get/update)
			try {
				daoMetrics.incrementQueryGetCount();
				rval = criteria.match(cachedRowData);
			}
			catch (Exception e) {
				throw new SQLException(e.toString());
			}
		}

		return rval;
	}


	/**
	 * Returns the rows from this table using the given query criteria, uses DB only
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            DataKeeper of Utility
	 * @throws RemoteException
	 */
	private DataKeeper getFromDB(Connection conn, Criteria criteria) throws RemoteException {
		DataKeeper rowVector = null;

		daoMetrics.incrementQueryGetCount();
		TimeElapsedCounter timeCounter = new TimeElapsedCounter();

		String whereClause = criteria.buildWhereClause();
		whereClause = util_filterDeleted(whereClause);
		String orderClause = criteria.buildOrderClause();
		String dataWindowClause = criteria.buildDataWindowClause();
		String selectionStatement = criteria.buildSelectionStatement();
		int rowCount = 0;

		String sql = new String();

		if (whereClause.length() > 0) {
			sql = selectionStatement + " FROM " + tableName + " WHERE " + whereClause;
		}
		else {
			sql = selectionStatement + " FROM " + tableName;
		}

		if (orderClause.length() > 0) {
			sql = sql + orderClause;
		}

		if (dataWindowClause.length() > 0) {
			sql = sql + dataWindowClause;
			rowCount = getCountFromDB(conn, criteria);
		}

		sql = sql + ";";

		try {
			Statement stmt = conn.createStatement();
			ResultSet rst = stmt.executeQuery(sql);

			// Add results to Vector
			SQLHelper.logLine(rst, sql);

			int count = SQLHelper.getRowCount(rst);

			rowVector = new DataKeeper(count);
			rowVector.setDAO(this);
			
			if (dataWindowClause.length() > 0) {
				rowVector.setPreWindowedSize(rowCount);
			}
			else {
				rowVector.setPreWindowedSize(count);
			}
      while (rst.next()) {
				Element row = getNewElement();
        if (criteria.getProperties() != null) {
           ArrayList properties = criteria.getProperties().getProperties();
           for (int j = 0; j < properties.size(); j++) {
              String columnName = (String) properties.get(j);
       			  row.put(columnName, processDataComingFromDB(columnName, rst.getObject(columnName)));
           }
        }
        else {
          for (int i = 0; i < attributes.numAttributes(); i++) {
				    String columnName = attributes. getMetaAttribute(i).getName();
			      row.put(columnName, processDataComingFromDB(columnName, rst.getObject(columnName)));
			    }
          
        } 
	
				rowVector.add(row);
			}

			rst.close();
			stmt.close();
		}
		catch (SQLException sqlEx) {
			SQLHelper.logSQLError("dbException: " + sqlEx.toString());
			SQLHelper.logSQLError("dbException: Query '" + sql + "'");
			throw DMSError.getFault("5000", sqlEx.toString());
		}  
		catch (Exception e) {
			throw DMSError.getFault("5000", "Get exception on statement: " + sql, e);
		}

		SQLHelper.logTime(tableName + " SELECT time: " + timeCounter.pause());

		return rowVector;
	}


	/**
	 * Makes sure a 'deleted' column check is on the clause for Logical deletes
	 */
	private String util_filterDeleted(String where) {
		String newWhere = where;

		if ((supportsLogicalDelete()) && (where.indexOf("deleted") == -1)) {
			if (where.equals("")) {
				newWhere = where + " deleted = FALSE";
			}
			else {
				newWhere = where + " AND deleted = FALSE";
			}
		}

		return newWhere;
	}


	/**
	 * Returns all rows from this table
	 * @return            DataKeeper of Utility
   */
	public DataKeeper list() throws RemoteException {
		DataKeeper rowVector = null;

		if (cached) {	
      synchronized (cachedRowData) {
			  daoMetrics.incrementQueryGetCount();
			  rowVector = cachedRowData; 
      }
		}
		else {
			rowVector = get(new Criteria()); // Need the DAO to pull everything in
		}

		return rowVector;
	}


	/**
	 * Updates the table using the given query criteria and a new transaction
	 * @param newValues   Replacement values for matching queries
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            number of rows updated
	 * @throws RemoteException
	 */
	public int update(int sessionID, Element newValues, Criteria criteria) throws RemoteException {
		int rowsModified = 0;

		this.ensureEncryptedColumnNotUsedInCriteria(criteria);

    try {
      Transaction transaction = new Transaction();
      transaction.begin();
      try {  
        rowsModified = update(sessionID, newValues, criteria, transaction);   
        transaction.commit(); 
      }
      catch (Exception ex) {
        transaction.rollback();
        String errorMsg = DMSError.extractFaultDetailsFromAxisFault(ex);
        throw DMSError.getFault("5000", "Could not commit the transaction in update for DAO " + this.tableName + ": " + errorMsg);
       
      }
    }  
    catch (RemoteException e) {
      throw e;
    }
    catch (Exception e) {
      throw DMSError.getFault("5000", e.toString());
    }

		return rowsModified;
	}


	/**
	 * Updates the table's rows with a transaction
	 * @param newValues   Replacement values for matching queries
	 * @param criteria    Row selection criteria (based on column contents)
	 * @param transaction Transaction to use 
	 * @return            number of rows updated
	 * @throws RemoteException
	 */
	public int update(int sessionID, Element newValues, Criteria criteria, Transaction transaction)
			throws RemoteException {
		int rowsModified = 0;
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);
		try {
			updateLastModified(newValues);

			Vector workingset = transaction.get(this, criteria);

			trigger.preUpdate(sessionID, newValues, workingset, criteria, transaction);

			rowsModified = updateDB(transaction.getConnection(), sessionID, newValues, criteria);
			if (cached && (rowsModified > 0)) {
				transaction.update(newValues, criteria);
			}

			trigger.postUpdate(sessionID, newValues, workingset, criteria, transaction);
		}
		catch (SQLException e) {
			throw DMSError.getFault("5000", e.toString());
		}

		return rowsModified;
	}


	/**
	 * Updates the cache, used by Transaction to commit to parent DAO
	 * @param newValues   Replacement values for matching queries
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            number of rows updated
	 * @throws RemoteException
	 */
	public int updateCache(Element newValues, Criteria criteria) throws RemoteException {
		int rval = 0;

		synchronized (cachedRowData) {
			try {
				daoMetrics.incrementQueryUpdateCount();
				rval = criteria.applyNewValuesToMatchingRows(newValues, cachedRowData);
			}
			catch (Exception e) {
				throw DMSError.getFault("9000", e.getMessage());
			}
		}

		return rval;
	}
	
	
	/**
	 * Updates the cache, used by Transaction to commit to parent DAO given a single row
	 * @param newValues       Replacement values for matching queries
	 * @param elementToUpdate The element to be replaced 
	 * @return                number of rows updated
	 * @throws RemoteException
	 */
	public int updateCache(Element newValues, Element elementToUpdate) throws RemoteException {
		synchronized (cachedRowData) {
			try {
				daoMetrics.incrementQueryUpdateCount();
				if (!cachedRowData.remove(elementToUpdate)) {
					Trace.error(this, "Could not find the element to remove from the cache!");
				}
				elementToUpdate.applyNewValues(newValues);
				cachedRowData.add(elementToUpdate);	
			}
			catch (Exception e) {
				throw DMSError.getFault("9000", e.getMessage());
			}
		}

		return 1;
	}


	/**
	 * Updates the database only (no cache updates)
	 * @param newValues   Replacement values for matching queries
	 * @param criteria    Row selection criteria (based on column contents)
	 * @return            number of rows updated
	 * @throws RemoteException
	 */
	private int updateDB(Connection conn, int sessionID, Element newValues, Criteria criteria) throws RemoteException {
		int rowsModified = 0;

		daoMetrics.incrementQueryUpdateCount();
		TimeElapsedCounter timeCounter = new TimeElapsedCounter();

		String whereClause = criteria.buildWhereClause();

		String setClause = newValues.buildSetClause();
		String sql = new String();
		if (whereClause.length() > 0) {
			sql = "UPDATE " + tableName + " SET " + setClause + " WHERE " + whereClause + ";";
		}
		else {
			sql = "UPDATE " + tableName + " SET " + setClause + ";";
		}

		try {
			Statement stmt = conn.createStatement();
			rowsModified = stmt.executeUpdate(sql);

			SQLHelper.logLine(rowsModified, sql);

			auditingCallback.genericAudit(sessionID, 2, "UPDATE " + tableName, whereClause,
					setClause);
		}
		catch (SQLException sqlEx) {
			SQLHelper.logSQLError("dbException: " + sqlEx.toString());
			SQLHelper.logSQLError("dbException: Query '" + sql + "'");
			throw DMSError.getFault("5000", sqlEx.toString());
		}

		SQLHelper.logTime(tableName + " UPDATE time: " + timeCounter.pause());

		return rowsModified;
	}


	/**
	 * Adds one row to the table inside a transaction
	 * @param newValues   Values to add
	 * @return            number of rows added
	 * @throws RemoteException
	 */
	public int add(int sessionID, Element newValues) throws RemoteException {
		int rowsModified = -1;

		Transaction transaction = new Transaction();
		transaction.begin();

		try {
			rowsModified = add(sessionID, newValues, transaction);
			transaction.commit();
		}
		catch (Exception e) {
			transaction.rollback();
			String errorMsg = DMSError.extractFaultDetailsFromAxisFault(e);
			throw DMSError.getFault("5000", "Could not commit the transaction in update for DAO " + this.tableName
					+ ":" + errorMsg);
		}
		return rowsModified;
	}


	/**
	 * Adds one row to the table inside a transaction
	 * @param newValues   Values to add
	 * @return            number of rows added
	 * @throws RemoteException
	 */
	public int add(int sessionID, Element newValues, Transaction transaction) throws RemoteException {
		updateLastModified(newValues);
		addNotDeleted(newValues);
		updateDefaultValues(transaction.getConnection(), newValues);
		
		int rowsModified = 0;

		try {
			trigger.preInsert(sessionID, newValues, transaction);

			rowsModified = addToDB(transaction.getConnection(), sessionID, newValues);
			if (cached && rowsModified > 0) {
				transaction.add(newValues);
			}

			trigger.postInsert(sessionID, newValues, transaction);
		}
		catch (SQLException e) {
			throw DMSError.getFault("5000", e.toString());
		}

		return rowsModified;
	}


	/**
	 * Adds one row to the table's cache, used by Transaction when commiting.
	 * @param newValues   Values to add
	 */
	public void addToCache(Element newValues) {
		synchronized (cachedRowData) {
			daoMetrics.incrementQueryAddCount();
			cachedRowData.add(newValues);
			if (readbackCheckEnabled) {
			  try {
				  debugReadbackAndVerify(newValues);
	  		}
		  	catch (Exception e) {
			  }
			}
		}
	}


	/**
	 * Main insert method
	 * @param newValues   Values to add
	 * @return            number of rows added
	 * @throws RemoteException
	 */
	private int addToDB(Connection conn, int sessionID, Element newValues) throws RemoteException {
		int rowsModified = 0;

		daoMetrics.incrementQueryAddCount();
		TimeElapsedCounter timeCounter = new TimeElapsedCounter();

		String insertColumns = newValues.buildInsertClauseColumns();
		String insertValues = newValues.buildInsertClauseValues();
		String sql = "INSERT INTO " + tableName + " " + insertColumns + " VALUES " + insertValues + ";";
		try {
			Statement stmt = conn.createStatement();
			rowsModified = stmt.executeUpdate(sql);

			SQLHelper.logLine(rowsModified, sql);

			auditingCallback.genericAudit(sessionID, 1, "INSERT INTO " + tableName, null,
					insertColumns + " VALUES " + insertValues);
		}
		catch (SQLException sqlEx) {
			SQLHelper.logSQLError("dbException: " + sqlEx.toString());
			SQLHelper.logSQLError("dbException: Query '" + sql + "'");
			throw DMSError.getFault("5000", sqlEx.toString());
		}

		SQLHelper.logTime(tableName + " INSERT time: " + timeCounter.pause());

		return rowsModified;
	}

	/**
	 * Reads the element back from the database and compares it with the cached copy
	 */
	private boolean debugReadbackAndVerify(Element el) throws SQLException {
		boolean rval = true;
		
    Connection conn = null;
		try {
      conn = DBHelper.getConnection(dataSource);
			Criteria c = buildCriteriaFromElement(el);
			DataKeeper dbElements = getFromDB(conn, c);
			rval = compareCachedElementToDBElement(el, dbElements);
		}
		catch (Exception e) {
			Trace.error(this, "ERROR: unexpected exception" + e.toString());
		}
		finally {
		  conn.close();
    }
		return rval;
	}

	private Criteria buildCriteriaFromElement(Element elem) throws RemoteException {
		Criteria criteria = new Criteria();

		for (int i = 0; i < metadata.getAttributelist().numAttributes(); i++) {
			String name = metadata.getAttributelist().getMetaAttribute(i).getName();
			if (elem.isSet(name)) {
				Object value = elem.get(metadata.getAttributelist().getMetaAttribute(i).getName());
				criteria.and(name, CriteriaOperations.EQUALS, value);
			}
		}

		return criteria;
	}


	private boolean compareCachedElementToDBElement(Element cachedElement, DataKeeper dbElements)
			throws RemoteException {
		boolean rval = true;

		if (dbElements.size() == 0) {
			Trace.error(this, "ERROR: DAO Integrity problem: " + this.getTableName()
					+ ": Element exists in cache but not in DB.");
			rval = false;
		}
		else if (dbElements.size() > 1) {
			Trace.error(this, "ERROR: DAO Integrity problem: " + this.getTableName() + ": found " + dbElements.size()
					+ " elements matching single Element in cache.");
			rval = false;
		}
		else {
			Element theOne = (Element)dbElements.get(0);
			for (int i = 0; i < metadata.getAttributelist().numAttributes(); i++) {
				String name = metadata.getAttributelist().getMetaAttribute(i).getName();
				Object valueDB = theOne.get(name);
				Object valueCache = cachedElement.get(name);
				if ((valueDB == null) && (valueCache == null)) {
					continue;
				}
				if ((valueDB == null) || (valueCache == null) || (!valueDB.equals(valueCache))) {
					rval = false;
					Trace.error(this, "ERROR: DAO Integrity problem: " + this.getTableName() + ", Field " + name
							+ ": db=" + String.valueOf(valueDB) + ", cache=" + String.valueOf(valueCache));
				}
			}
		}

		return rval;
	}


	/**
	 * Delete a rows from the GenericDAO
	 * @param criteria  Selection criteria to narrow down the delete
	 * @return          Number of rows deleted
	 */
	public int delete(int sessionID, Criteria criteria, boolean remove) throws RemoteException {
		int rowsDeleted = 0;

		// Make sure we're not using an encrypted column in the delete
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);

    Transaction transaction = null;
    try {
      transaction = new Transaction();
      transaction.begin();

      rowsDeleted = delete(sessionID, criteria, remove, transaction);
      transaction.commit(); 
		}
		catch (Exception ex) {
      if (transaction != null)
        transaction.rollback();
      String errorMsg = DMSError.extractFaultDetailsFromAxisFault(ex);
      throw DMSError.getFault("5000", "Could not commit the transaction in update for DAO " + this.tableName + ": " + errorMsg);
		}

		return rowsDeleted;
	}


	/**
	 * Delete a rows from the GenericDAO
	 * @param criteria  Selection criteria to narrow down the delete
	 * @return          Number of rows deleted
	 */
	public int delete(int sessionID, Criteria criteria, boolean remove, Transaction transaction) 
      throws RemoteException {
		int rowsDeleted = 0;

		// Make sure we're not using an encrypted column in the delete 
		this.ensureEncryptedColumnNotUsedInCriteria(criteria);
		try {
		  try {
        processCascadingDeletes(sessionID, criteria, transaction);
      }
      catch (Exception e) {
        throw DMSError.getFault("5000", "Error processing cascading delete: " + e.toString());
			}
      
			Vector workingset = transaction.get(this, criteria);

			trigger.preDelete(sessionID, workingset, criteria, transaction);

			for (int i = 0; i < workingset.size(); i++) {
				((Element)workingset.get(i)).setInvalid();
			}

			rowsDeleted = deleteFromDB(sessionID, criteria, remove, transaction);
			if (cached) {
				transaction.delete(this, criteria);
			}

			trigger.postDelete(sessionID, workingset, criteria, transaction);
		}
		catch (SQLException e) {
			throw DMSError.getFault("5000", "Error processing delete: " + e.toString());
		}

		return rowsDeleted;
	}


	/**
	 * Delete a rows from the GenericDAO
	 * @param criteria  Selection criteria to narrow down the delete
	 * @return          Number of rows deleted
	 */
	public int delete(int sessionID, Criteria criteria) throws RemoteException {
		return delete(sessionID, criteria, false);
	}


	/**
	 * Delete a rows from the GenericDAO
	 * @param criteria  Selection criteria to narrow down the delete
	 * @return          Number of rows deleted
	 */
	public int delete(int sessionID, Criteria criteria, Transaction transaction) throws RemoteException {
		return delete(sessionID, criteria, false, transaction);
	}


	/**
	 * Delete a rows from the GenericDAO cache
	 * @param criteria  Selection criteria to narrow down the delete
	 */
	public void deleteFromCache(Criteria criteria) throws RemoteException {
		synchronized (cachedRowData) {
			try {
				daoMetrics.incrementQueryDeleteCount();
				DataKeeper rowVector = criteria.match(cachedRowData);
				cachedRowData.removeAll(rowVector);

				for (int i = 0; i < rowVector.size(); i++) {
					((Element)rowVector.get(i)).setInvalid();
				}
			}
			catch (Exception e) {
				throw DMSError.getFault("5000", e.toString());
			}
		}

		return;
	}


	/**
	 * Delete a rows from the GenericDAO
	 * @param criteria  Selection criteria to narrow down the delete
	 * @return          Number of rows deleted
	 */
	private int deleteFromDB(int sessionID, Criteria criteria, boolean remove, Transaction transaction)
			throws SQLException {
		int rowsDeleted = 0;

		daoMetrics.incrementQueryDeleteCount();
		TimeElapsedCounter timeCounter = new TimeElapsedCounter();

		if (remove || !supportsLogicalDelete()) {
			String whereClause = criteria.buildWhereClause();
			String sql = new String();
			if (whereClause.length() > 0) {
				sql = "DELETE FROM " + tableName + " WHERE " + whereClause;
			}
			else {
				sql = "DELETE FROM " + tableName;
			}
			sql = sql + ";";

			try {
				Statement stmt = transaction.getConnection().createStatement();
				rowsDeleted = stmt.executeUpdate(sql);

				SQLHelper.logLine(rowsDeleted, sql);

				auditingCallback.genericAudit(sessionID, 3, "DELETE FROM " + tableName,
						whereClause, null);
			}
			catch (SQLException sqlEx) {
				SQLHelper.logSQLError("dbException: " + sqlEx.toString());
				SQLHelper.logSQLError("dbException: Query '" + sql + "'");
				throw sqlEx;
			}
		}
		else {   // logical delete instead of physical
			try {
        Element element = getNewElement();
        element.put("deleted", Boolean.TRUE);
				rowsDeleted = updateDB(transaction.getConnection(), sessionID, element, criteria);
			}
			catch (RemoteException re) {
				String errorMsg = DMSError.extractFaultDetailsFromAxisFault(re);
				throw new SQLException(errorMsg);
			}
		}

		SQLHelper.logTime(tableName + " DELETE time: " + timeCounter.pause());

		return rowsDeleted;
	}


	/**
	 * Returns the row from this table matching the given query criteria.
	 * Throws an error if the get() doesn't return just one element.
	 * @param criteria        Row selection criteria  
	 * @param faultCode       Error code 
	 * @param faultMessage    Error reason 
	 * @return  Element of Utility
	 * @throws RemoteException
	 */
	public Element getSingleRow(Criteria criteria, String faultCode, String faultMessage) throws RemoteException {
		Vector rows = get(criteria);
		if (rows.size() != 1) {
			throw DMSError.getFault(faultCode, faultMessage);
		}

		return (Element)rows.get(0);
	}

	/**
	 * Returns the rows from this table using the given query criteria, as part of a transaction.
	 * Throws an error if the get() doesn't return just one element.
	 * @param criteria        Row selection criteria  
	 * @param faultCode       Error code 
	 * @param faultMessage    Error reason 
	 * @return  Element of Utility
	 * @throws RemoteException
	 */
	public Element getSingleRow(Criteria criteria, Transaction t, String faultCode, String faultMessage)
			throws RemoteException {
		Vector rows = get(criteria, t);
		if (rows.size() != 1) {
			throw DMSError.getFault(faultCode, faultMessage);
		}

		return (Element)rows.get(0);
	}


	/**
	 * Returns the rows from this table using the given query criteria and a transaction
	 * Throws an error if the get() doesn't return just one element.
	 * @param criteria        Row selection criteria 
	 * @param transaction     The transaction to use
	 * @param faultCode       Error code 
	 * @param faultMessage    Error reason 
	 * @return  Element of Utility
	 * @throws RemoteException
	 */
	public Element getSingleRow(Criteria criteria, String faultCode, String faultMessage, Transaction transaction)
			throws RemoteException {
		Vector rows = get(criteria, transaction);
		if (rows.size() != 1) {
			throw DMSError.getFault(faultCode, faultMessage);
		}

		return (Element)rows.get(0);
	}


	/**
	 * Returns the referenced tables info for the table/dao
	 */
	public MetaReferral getReferralInfo(String table) {
		try {
			List refs = metadata.getReferrals();
			for (int j = 0; j < refs.size(); j++) {
				MetaReferral metaRef = (MetaReferral)refs.get(j);
				if (metaRef.getName().equals(table))
					return metaRef;
			}
		}
		catch (Exception e) {
			Trace.error(this, "Could not get referrals out of metadata.");
		}
		return null;
	}


	/**
	 * Returns all the referral info 
	 */
	public List getAllReferralInfo() {
		return metadata.getReferrals();
	}


	/**
	 * Will return if an internal cache is the primary data store.
	 */
	public boolean isCached() {
		return cached;
	}


	/**
	 * Returns true if the DAO supports a lastupdated field 
	 */
	private boolean supportsLastModified() {
		return isValidField("lastupdated");
	}


	/**
	 * Returns true if the DAO supports logical delete (deleted) field 
	 */
	private boolean supportsLogicalDelete() {
		return isValidField("deleted");
	}


	/**
	 * Returns true if the DAO has such field 
	 */
	public boolean isValidField(String columnName) {
		if (attributes.getMetaAttribute(columnName) == null) {
			return false;
		}
    return true;
	}


	/**
	 * Returns the table name that the DAO accesses
	 */
	public String getTableName() {
		return tableName;
	}


	/**
	 * Returns the stats/metrics of thw DAO
	 */
	public DAOMetrics getDAOMetrics() {
		return daoMetrics;
	}


	/**
	 * Returns the descriptions of the index fields for this particular DAO
	 */
	public HashMap getIndexDescriptions() {
		return indexDescriptions;
	}


	/**
	 * Returns a correctly configured IndexKeeper for this object.
	 */
	public IndexKeeper createIndexKeeper() {
		return new IndexKeeper(indexDescriptions);
	}

	
	/**
	 * Returns the column metadata of this DAO; the argument is ignored.
	 */
	public MetaAttributeList getAttributeInfo(Object o) {
		return attributes;
	}


	public void setTrigger(Trigger trigger) {
		this.trigger = trigger;
	}

	// *************************************************************
	// private methods
	// *************************************************************

	/**
	 * Utility function to update a field named 'lastupdated' if it exists
	 */
	private void updateLastModified(Element el) {
		if (supportsLastModified()) {
			try {
				el.put("lastupdated", SQLHelper.now());
			}
			catch (RemoteException re) {
			}
		}
	}


	/**
	 * Utility method to set the deleted field to false if it exists
	 */
	private void addNotDeleted(Element el) {
		if (supportsLogicalDelete()) {
			try {
			  if (el.get("deleted") != null) {
  				el.put("deleted", Boolean.FALSE);
        }
			}
			catch (RemoteException re) {
			}
		}
	}


	/**
	 * Utility method to set some behavior for a delete
	 */
	public void addDeleteBehavior(Delete delete) {
		deleteList.add(delete);
	}


	/**
	 * Utility method to delete based on the behavior
	 */
	private void processCascadingDeletes(int sessionID, Criteria c, Transaction t) throws RemoteException {
	  try {
		  if (deleteList.size() > 0) { 
        Vector delElements = get(c, t);
        for (int i = 0; i < delElements.size(); i++) {
          Element delElement = (Element)(delElements.get(i));
          for (int j = 0; j < deleteList.size(); j++) {
            Delete delete = (Delete)deleteList.get(j);
            Criteria cRemote = new Criteria(delete.getRemoteFieldName(), CriteriaOperations.EQUALS, delElement.get(delete.getLocalFieldName()));
            delete.getDAO().delete(sessionID, cRemote, t);
          }
        }
      }
    } 
    catch (Exception ex) {
      String errorMsg = DMSError.extractFaultDetailsFromAxisFault(ex);
      throw DMSError.getFault("5000", "Could not process cascading deletes: " + errorMsg);
    }
	}
  

  /**
   * Fills every unset column of the element with the column's default value, if one is defined
   */
  private void updateDefaultValues(Connection conn, Element el) {
    for (int i = 0 ; i < metadata.getAttributelist().numAttributes(); i++) {
      String attrName = metadata.getAttributelist().getMetaAttribute(i).getName();

      if (!el.isSet(attrName)) {
        Object defaultValue = getDefaultAttributeValue(conn, attrName); 
        if (defaultValue != null) {
          try {
            el.put(attrName, defaultValue);
          }
          catch (RemoteException ex) {
            Trace.error(this, "Error setting default value in DAO "+getTableName()+" for column "+attrName+": " + defaultValue.toString());
          }
        }
      }
    }
  }

  private Object getDefaultAttributeValue(Connection conn, String attributeName) {
    Object retVal = null;

    MetaAttribute attInfo = metadata.getAttributelist().getMetaAttribute(attributeName);
  
    if (attInfo.getDefault() != null) {
      String[] token = attInfo.getDefault().split(" ");
      int lastIndex = token.length-1;

      switch (attInfo.getType()) {
        case java.sql.Types.BOOLEAN:
        case java.sql.Types.BIT:
          retVal = new Boolean(token[lastIndex]);
          break;

        case java.sql.Types.INTEGER:
          try {
            String defAttrVal = token[lastIndex];
            if ((defAttrVal != null) && defAttrVal.startsWith("nextval(") && defAttrVal.endsWith(")")) {
              defAttrVal = getDefaultFromSequence(conn, defAttrVal);
            }
            retVal = new Integer(defAttrVal);
          }
          catch (Exception e) {
            Trace.error(this, "Bad default in DAO "+getTableName()+" for column "+attributeName+": " + attInfo.getDefault());
            return null;
          }
          break;

        case java.sql.Types.BIGINT:
          try {
            retVal = new Long(token[lastIndex]);
          }
          catch (Exception e) {
            Trace.error(this, "Bad default in DAO "+getTableName()+" for column "+attributeName+": " + attInfo.getDefault());
            return null;
          }
          break;

        case java.sql.Types.DATE:
        case java.sql.Types.TIME:
        case java.sql.Types.TIMESTAMP:
          if ("now()".equals(token[lastIndex])) {
            retVal = SQLHelper.now();
          }
          break;

        default:
          // can't make a default value for this type
          return null;
      }
    }

    return retVal;
  }

  private String getDefaultFromSequence(Connection conn, String defAttrVal) throws RemoteException {
    String retDefault=null;

    String sql = "SELECT "+defAttrVal;
    try {
      Statement stmt = conn.createStatement();
      ResultSet rst = stmt.executeQuery(sql);
      int count = SQLHelper.getRowCount(rst);
      if (count != 1) { 
        retDefault=null;
      }
      else {
        rst.next();
        retDefault = rst.getString("nextval");
      }
      rst.close();
      stmt.close();
		}
		catch (SQLException sqlEx) {
			SQLHelper.logSQLError("dbException: " + sqlEx.toString());
			SQLHelper.logSQLError("dbException: Query '" + sql + "'");
			throw DMSError.getFault("5000", sqlEx.toString());
		}  
		catch (Exception e) {
			throw DMSError.getFault("5000", "Get exception on statement: " + sql, e);
		}

    return retDefault;
  }

	/* ************************************************************************************** */
	/*  NCLI methods                                                                          */
	/* ************************************************************************************** */


	/**
	 * Returns a table row describing this DAO (Name, type, Cached)
	 */
	public String ncli_description() {
		StringBuffer sb = new StringBuffer();

		sb.append(tableName);
		while (sb.length() < 40) {
			sb.append(' ');
		}
		sb.append("| ");
		sb.append("GenericDAO");
		while (sb.length() < 60) {
			sb.append(' ');
		}
		sb.append("| ");
		if (cached) {
			sb.append("true");
		}
		else {
			sb.append("false");
		}

		return sb.toString();
	}


	/**
	 * Returns a table describing this DAO's data
	 */
	public String[] ncli_integrityCheck(int COLUMN_COUNT) {
		String[] rval = new String[COLUMN_COUNT];

		try {
      Connection conn = DBHelper.getConnection(dataSource);
      try {
			  int columnCounter = 0;

        // this call returns the info from the DB
				DataKeeper elementsFromDB = getFromDB(conn, new Criteria());

			  rval[columnCounter++] = tableName;
			  rval[columnCounter++] = new Integer(cached ? cachedRowData.size() : 0).toString();
			  rval[columnCounter++] = new Integer(elementsFromDB.size()).toString();
			
			  // we assume they all match unless proven there is even 1 that doesn't
			  boolean allElementsMatch = true;

			  if (cached) {
				  Iterator cachedElements = cachedRowData.iterator();
				  while (cachedElements.hasNext()) {
					  Element curCachedElem = (Element)cachedElements.next();

					  Criteria criteria = buildCriteriaFromElement(curCachedElem);

					  // find the DB rows matching the cached element
					  DataKeeper matchingDBElements = criteria.match(elementsFromDB);

					  boolean cachedElementMatchesDBElement = compareCachedElementToDBElement(curCachedElem,
							  matchingDBElements);
					  if (!cachedElementMatchesDBElement) {
						  allElementsMatch = false;
					  }
					}
			  }

			  rval[columnCounter++] = Boolean.toString(allElementsMatch);
			  rval[columnCounter++] = Boolean.toString(isReadbackCheckEnabled());
      }
      finally {
        conn.close();
      }
		}
		catch (Exception ex) {
			Trace.error(this, "Error in ncli_integrityCheck: " + ex.toString());
		}

		return rval;
	}


	public boolean isReadbackCheckEnabled() {
		return readbackCheckEnabled;
	}


	public void setReadbackCheckEnabled(boolean readbackCheckEnabled) {
		this.readbackCheckEnabled = readbackCheckEnabled;
	}
  

	public void ensureEncryptedColumnNotUsedInCriteria(Criteria crit) throws RemoteException{
		Set colNamesSet = crit.getColumnNames();
		for (Iterator colNamesSetIter = colNamesSet.iterator(); colNamesSetIter.hasNext(); ) {
			String colName = (String) colNamesSetIter.next();
			MetaAttribute attInfo = this.metadata.getAttributelist().getMetaAttribute(colName); 
			if (attInfo != null) {
				if (!EncryptType.NOT_ENCRYPTED.equals(attInfo.getEncryptType()))
					throw DMSError.getFault("5000", "Encrypted column used in Criteria: " + tableName + ":" + colName);
			}
		}
	}
	
	private Object processDataComingFromDB(String columnName, Object object) {
		Object rval = object;
		try {
			MetaAttribute attInfo = this.metadata.getAttributelist().getMetaAttribute(columnName);
			if ((rval != null) && (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType())) && 
					(((String) rval).length() > 0) && 
					(((String) rval).startsWith(ENCRYPTED_VALUE_PREFIX))) {
				String encryptedString = (String) rval;
				encryptedString = encryptedString.substring(ENCRYPTED_VALUE_PREFIX.length());
				byte[] encrBytes = (new BASE64Decoder()).decodeBuffer(encryptedString);
				byte[] decryptedBytes = EncryptionUtil.symDecrypt(encrBytes, 
						DAOManager.getEncryptionKey());
				rval = new String(decryptedBytes);
			}
		}
		catch (Exception ex) {
			String errorMessage = "Error decrypting column " + this.tableName + ":"+columnName + "   "+ex.toString();
			Trace.warn(this, errorMessage);
		}

		return rval;
	}
	
	public String processDataGoingToDB(String columnName, String object) throws RemoteException {
		String rval = object;
		try {
			MetaAttribute attInfo = this.metadata.getAttributelist().getMetaAttribute(columnName);
			if (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType())) {
				byte[] encryptedBytes = EncryptionUtil.symEncrypt(((String)object).getBytes(),
						DAOManager.getEncryptionKey());
				rval = GenericDAO.ENCRYPTED_VALUE_PREFIX +
				(new BASE64Encoder()).encode(encryptedBytes);
			}

			return rval;
		}
		catch (Exception ex) {
			String errorMessage = "Error encrypting column " + this.tableName +":"+columnName + "   "+ex.toString();
			throw DMSError.getFault("5000", errorMessage);
		}
	}
}
