package com.britedor.dmsframework.genDAO;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.data.IndexDescription;
import com.britedor.dmsframework.metadata.DAOMetaData;
import com.britedor.dmsframework.metadata.DMSMetaDataProcessor;
import com.britedor.dmsframework.metadata.MetaAttribute;
import com.britedor.dmsframework.metadata.MetaAttributeList;
import com.britedor.dmsframework.metadata.MetaReferral;
import com.britedor.dmsframework.types.EncryptType;
import com.britedor.dmsframework.types.PersistenceType;
import com.britedor.util.EncryptionUtil;
import com.britedor.util.SQLHelper;
import com.britedor.util.TimeElapsedCounter;
import com.britedor.util.Trace;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.crypto.SecretKey;
import javax.sql.DataSource;

/**
 * Maintains all the DataAccessObject instances.
 */
public class DAOManager {
	/**
	 * Null until buildDAOsFromDB runs. getDAO, addDAO, initializeDAOs and ListAll all read it and
	 * fail before then.
	 */
	private static HashMap daoInstances = null;
	private static DataSource dataSource = null;
	private static DAOManager me = new DAOManager();
	private static String metadatafilename;
	//DMS key file name is a configuration property
	private static String secretKeyFileName;
	//DMS key
	private static SecretKey encryptionKey;

	public static void setMetaDataFileName(String filename) {
		metadatafilename = filename;
	}

	/**
	 * A new key is generated and written only when the file cannot be read. Otherwise the existing
	 * key is loaded, so values encrypted earlier can still be read with it.
	 */
	public static void setSecretKeyFileName( String fileName) throws
		Exception {
		secretKeyFileName = fileName;
		//Check if the file already exists
		if (!new File(secretKeyFileName).canRead()) {
			//Initialize and write the key to file since WE are the system that
			//is encrypting this data.
			EncryptionUtil.initAndWriteSymKey(secretKeyFileName);
		}
			//Load the key ready for use in the system.
		encryptionKey = EncryptionUtil.readSymKeyFromFile(secretKeyFileName);
	}

	private DAOManager() {
		Trace.debug(null,
					"DAOManager Version $Revision: 1.3 $");
	}

	/**
	 * DAOs are built only once. A later call still replaces the data source, but it leaves the
	 * existing DAOs unchanged.
	 */
	public static void buildDAOsFromDB(DataSource ds) throws SQLException {
		setDataSource(ds);
		Trace.info(me, "Building DAOs from the database.");
		/*
		 * Counters for profiling how much time the different JDBC calls take:
		 * getColumns, getImportedKeys, getPrimaryKeys and getIndexInfo.
		 */
		TimeElapsedCounter totalTimeCounter = new TimeElapsedCounter();
		TimeElapsedCounter getColumnsTimeCounter = new TimeElapsedCounter();
		TimeElapsedCounter getImportedKeysTimeCounter = new TimeElapsedCounter();
		TimeElapsedCounter getPrimaryKeyInfoTimeCounter = new
			TimeElapsedCounter();
		TimeElapsedCounter getIndexInfoTimeCounter = new TimeElapsedCounter();
		TimeElapsedCounter daoInitializationTimeCounter = new
			TimeElapsedCounter();
		Connection conn = ds.getConnection();
		if (daoInstances == null) {
			DatabaseMetaData dmd = conn.getMetaData();
			String tableTypes[] = { "TABLE"};
			ResultSet rs = dmd.getTables("hogthrob",
										 "public", "%", tableTypes);
			int tableCount = SQLHelper.getRowCount(rs);
			daoInstances = new HashMap(tableCount);
			String tableName = new String();
			// HashSet to contain all the tableNames.
			// These are used to generate the DAOs.
			HashSet tableNamesSet = new HashSet();
			while (rs.next()) {
				tableName = rs.getString("TABLE_NAME");
				tableNamesSet.add(tableName);

			}
			rs.close();
			Trace.info(me, "About to cycle through the tables.");
			Trace.info(me, "Found " + tableCount);
			Iterator tablesIter = tableNamesSet.iterator();
			while (tablesIter.hasNext()) {
				tableName = (String) tablesIter.next();
				// Tables whose names start with "data" get no DAO.
				if (tableName.startsWith("data")) {
					continue;
				}
				DAOMetaData metadata = null;
				try {
					// A metadata lookup failure is only logged; the table then falls back to
					// default NOT_CACHED metadata.
					metadata = DMSMetaDataProcessor.onlyInstance(
						metadatafilename).getMetaData(tableName);
				}
				catch (Exception e) {
					Trace.error(me,
								"Could not retrieve metadata for table "
								+ tableName);
				}
				if (metadata == null) { //defaults
					metadata = new DAOMetaData(tableName, tableName,
						PersistenceType.NOT_CACHED);
				}
				getColumnsTimeCounter.resume();
				ResultSet columns = dmd.getColumns("hogthrob", "public",
					tableName, "%");
				MetaAttributeList attList = new MetaAttributeList(SQLHelper.
					getRowCount(columns));
				// Attribute indexes follow the order of the getColumns rows, starting at 0.
				// Elements size their per-field arrays from this list.
				int counter = 0;
				while (columns.next()) {
					MetaAttribute colMetaAttr
						= new MetaAttribute(columns.getString("COLUMN_NAME"),
											columns.getInt("DATA_TYPE"),
											columns.getInt("NULLABLE"),
											columns.getString("COLUMN_DEF"),
											counter++);
					// Encryption is looked up by column name; a column with no entry keeps the
					// attribute's default.
					EncryptType encrType
						= metadata.getEncryptType(columns.getString(
						"COLUMN_NAME"));
					if (encrType != null) {
						colMetaAttr.setEncryptType(encrType);
					}
					attList.addMetaAttribute(colMetaAttr);
				}
				metadata.addAttributeList(attList);
				columns.close();
				getColumnsTimeCounter.pause();
				getImportedKeysTimeCounter.resume();
				ResultSet importedKeys = dmd.getImportedKeys("hogthrob", "public",
					tableName);
				// create hashmap of foreign key columns
				HashMap foreignKeys = new HashMap(SQLHelper.getRowCount(
					importedKeys), 1);
				while (importedKeys.next()) {
					String primaryKeyTableName = importedKeys.getString(
						"PKTABLE_NAME");
					String primaryKeyColumnName = importedKeys.getString(
						"PKCOLUMN_NAME");
					String foreignKeyColumnName = importedKeys.getString(
						"FKCOLUMN_NAME");
					MetaReferral ref = new MetaReferral(primaryKeyTableName,
						foreignKeyColumnName, primaryKeyColumnName);
					metadata.addReferral(ref);
					// This map is keyed by referenced table, so it keeps only the last column per
					// referenced table. addReferral above keeps every referral.
					foreignKeys.put(primaryKeyTableName, foreignKeyColumnName);
				}
				importedKeys.close();
				getImportedKeysTimeCounter.pause();
				// get the indices from the database
				getPrimaryKeyInfoTimeCounter.resume();
				ResultSet primaryKeyInfo = dmd.getPrimaryKeys(
					"hogthrob", "public", tableName);
				String primaryKeyName = null;
				// The first non-empty PK_NAME names the primary key index. If none is found it
				// stays null and no index is flagged as primary.
				while (primaryKeyInfo.next()) {
					String curPrimaryKeyName =
						primaryKeyInfo.getString("PK_NAME");
					if (curPrimaryKeyName != null && curPrimaryKeyName.length() > 0) {
						primaryKeyName = curPrimaryKeyName;
						break;
					}
				}
				primaryKeyInfo.close();
				getPrimaryKeyInfoTimeCounter.pause();
				getIndexInfoTimeCounter.resume();
				ResultSet indexInfo = dmd.getIndexInfo(
					"hogthrob", "public", tableName, false, false);
				HashMap indexDescriptions = new HashMap();
				String indexName, columnName;
				boolean uniqueIndex, primaryKey;
				IndexDescription indexDesc;
				while (indexInfo.next()) {
					indexName = indexInfo.getString("INDEX_NAME");
					if (indexName == null) {
						continue; // a statistics row describes no index
					}
					columnName = indexInfo.getString("COLUMN_NAME");
					uniqueIndex = !indexInfo.getBoolean("NON_UNIQUE");
					primaryKey = indexName.equals(primaryKeyName);
					indexDesc = (IndexDescription) indexDescriptions.get(
						indexName);
					// JDBC returns index rows grouped by index and ordered by ORDINAL_POSITION.
					// All rows of one index share a description, and its columns are appended in
					// key order.
					if (indexDesc == null) {
						indexDesc = new IndexDescription(indexName,
							uniqueIndex, primaryKey);
						indexDescriptions.put(indexName, indexDesc);
					}
					indexDesc.addColumnName(columnName);
				}
				indexInfo.close();
				getIndexInfoTimeCounter.pause();
				boolean cached = false;
				try {
					if (metadata == null) {
						cached = false; //no metadata, default to a non-cached item
					}
					else if (metadata.getPersistence() ==
							 PersistenceType.NO_PERSISTENCE) {
						// A NO_PERSISTENCE table is skipped after its metadata queries have
						// already run.
						continue; // ignore this table
					}
					else {
						cached = (metadata.getPersistence() ==
								  PersistenceType.CACHED);
					}
					DataAccessObjectInterface genDAO = new GenericDAO(ds,
						tableName, cached, indexDescriptions, attList,
						metadata);
					addDAO(tableName, genDAO);
				}
				catch (Exception ex) {
					Trace.error(me, "Could not create the DAO for "
								+ tableName + " - " + ex.toString());
				}
			}
			Trace.info(me, "Using "+daoInstances.size()+" database DAOs." );
			// System.gc is only a request, so the memory figures logged are approximate.
			System.gc();
			Runtime rt = Runtime.getRuntime();
			long totalMem = rt.totalMemory();
			long freeMem = rt.freeMemory();
			Trace.info(me, "Memory: used("
					   + Long.toString(totalMem - freeMem) + "), free("
					   + Long.toString(freeMem) + "), total ("
					   + Long.toString(totalMem) + ")");
			daoInitializationTimeCounter.pause();
			System.gc();
			totalMem = rt.totalMemory();
			freeMem = rt.freeMemory();
			Trace.info(me, "Memory: used("
					   + Long.toString(totalMem - freeMem) + "), free("
					   + Long.toString(freeMem) + "), total ("
					   + Long.toString(totalMem) + ")");
			// Now that all the tables have been added, do another
			// sweep, adding "reverse" foreign keys
			buildReverseForeignKey();
			totalTimeCounter.pause();
			/*
			 * For debugging. Outputs time taken for different JDBC calls into
			 * the trace log.
			 */
			Trace.info(me, "Finished creating DAOs from DB");
			getColumnsTimeCounter.logTime("getColumns()");
			getImportedKeysTimeCounter.logTime("getImportedKeys()");
			getPrimaryKeyInfoTimeCounter.logTime("getPrimaryKeys()");
			getIndexInfoTimeCounter.logTime("getIndexInfo()");
			daoInitializationTimeCounter.logTime(
				"DAO Initialization (cache population)");
			totalTimeCounter.logTime("entire initialization process");
			System.gc();
			totalMem = rt.totalMemory();
			freeMem = rt.freeMemory();
			Trace.info(me, "Memory: used("
					   + Long.toString(totalMem - freeMem) + "), free("
					   + Long.toString(freeMem) + "), total ("
					   + Long.toString(totalMem) + ")");
		}
		conn.close();
	}

	/**
	 * buildDAOsFromDB must run first. DAOs already initialized are skipped.
	 */
	public static void initializeDAOs() throws RemoteException {
		DataAccessObjectInterface genDAO;
		Iterator iter = daoInstances.values().iterator();
		while (iter.hasNext()) {
			genDAO = (DataAccessObjectInterface) iter.next();
			if (!genDAO.isInitialized()) { // paranoia
				genDAO.initialize();
			}
		}
	}

	public static void addDAO(String tableName,
							  DataAccessObjectInterface genDAO) {
		// A second DAO under the same table name replaces the first.
		daoInstances.put(tableName, genDAO);
	}

	public static DataAccessObjectInterface getDAO(String tableName) throws
		RemoteException {
		DataAccessObjectInterface dao = null;
		dao = (DataAccessObjectInterface) daoInstances.get(
			tableName);
		// The exact name is tried first, then the lower-case name. A lower-case hit works but is
		// traced as a warning. Every successful lookup is counted.
		if (dao == null) {
			dao = (DataAccessObjectInterface) daoInstances.get(
				tableName.toLowerCase());
			if (dao == null) {
				throw DMSError.getFault("5000",
						"DAO for table " + tableName + " does not exist.");
			}
			else {
				Trace.warn(
					"DAO found, and correctly returned, but invalid capitalization on DAO name reduces efficiency: " + tableName);
			}
		}
		dao.getDAOMetrics().incrementAccessCount();
		return dao;
	}

	/**
	 *
	 * Adds in reverse foreign keys. For every foreign key that a table holds
	 * on a referenced table, a matching referral back to the referencing
	 * table is added to the referenced table's referral list.
	 *
	 */
	private static void buildReverseForeignKey() {
		// Maps each referenced table to reverse referrals keyed "referencingTable.localField".
		// Each foreign key column yields one entry, and repeats of the same key collapse.
		HashMap holder = new HashMap();
		DataAccessObjectInterface genDAO;
		Iterator iter = daoInstances.values().iterator();
		while (iter.hasNext()) {
			genDAO = (DataAccessObjectInterface) iter.next();
			List fkList = genDAO.getAllReferralInfo();
			// now create a hashMap for each table referenced, containing the
			// current table name, and the foreign key name in the current
			// table
			// referring to the primary key of the referenced table
			for (int i = 0; i < fkList.size(); i++) {
				MetaReferral ref = (MetaReferral) fkList.get(i);
				String tableName = ref.getName(); // referenced table
				HashMap tableMap = (HashMap) holder.get(tableName);
				if (tableMap == null) {
					holder.put(tableName, tableMap = new HashMap());
				}
				// one referral for each foreign key of the referencing table
				tableMap.put(genDAO.getTableName() + "." + ref.getLocalField(),
						new MetaReferral(genDAO.getTableName(),
										 ref.getRemoteField(),
										 ref.getLocalField()));
			}
		}
		// Now loop through all the tables again, this time adding in all the
		// reverse foreign keys
		iter = daoInstances.values().iterator();
		HashMap tableMap;
		List refs;
		while (iter.hasNext()) {
			genDAO = (DataAccessObjectInterface) iter.next();
			tableMap = (HashMap) holder.
				get(genDAO.getTableName());
			if (tableMap != null) {
				refs = genDAO.getAllReferralInfo();
				if (refs != null) {
					// The referrals are appended into the list the DAO returns, with no setter
					// call. They take effect only through that list, and a null list gets none.
					refs.addAll(tableMap.values());
				}
			}
		}
	}

	/**
	 * Returns the dataSource.
	 *
	 * @return DataSource
	 */
	public static DataSource getDataSource() {
		return dataSource;
	}

	/**
	 * Returns the DMS secret key
	 * @return SecretKey
	 */
	public static SecretKey getEncryptionKey() {
		return encryptionKey;
	}

	/**
	 * Sets the dataSource.
	 *
	 * @param dataSource The dataSource to set
	 */
	public static void setDataSource(DataSource dataSource) {
		DAOManager.dataSource = dataSource;
	}

	/**
	 * @return The map of table names to DAO instances.
	 */
	public static HashMap getDAOInstances() {
		return daoInstances;
	}

	/**
	 * Returns a String array as a list of all the DAO instances.
	 *
	 * @return String Array of all the DAO instances
	 */
	public static String[] ListAll(String like) {
		int Count = 0;
		//calculate the number of DAOs
		Iterator iter = daoInstances.values().iterator();
		DataAccessObjectInterface genDAO;
		while (iter.hasNext()) {
			genDAO = (DataAccessObjectInterface) iter.next();
			// An empty filter lists every DAO. The filter is lower-cased but table names are not,
			// so it only matches names containing it in lower case.
			if (like.length() == 0 ||
				genDAO.getTableName().
				lastIndexOf(like.toLowerCase()) != -1) {
				Count++;
			}
		}
		// Two header rows, one row per match and a footer: for 4 matches, 7 entries, with data in
		// indexes 2 to 5 and the footer at 6.
		String[] sa = new String[Count + 3];
		int i = 2;
		sa[0] =
			" TableName                              | GenericDAO        | Cached";
		sa[1] =
			"----------------------------------------+-------------------+-------------";
		iter = daoInstances.values().iterator();
		while (iter.hasNext()) {
			genDAO = (DataAccessObjectInterface) iter.next();
			if (like.length() == 0 ||
				genDAO.getTableName().
				lastIndexOf(like.toLowerCase()) != -1) {
				sa[i++] = genDAO.ncli_description();
			}
		}
		if (Count > 1) {
			// Only the data rows are sorted, so the headers and the footer stay in place.
			Arrays.sort(sa, 2, Count + 2);
		}
		sa[i] = "(" + Count + " rows)";
		return sa;
	}

}
