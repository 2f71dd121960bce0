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
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

/**
 * Data access object for a single database table, optionally backed
 * by an in-memory cache of the table's rows.
 * <br>
 * Errors are reported to the caller as faults created through DMSError.
 */
public class GenericDAO implements DataAccessObjectInterface
{
    /**
     * Marks a stored value as encrypted. The migration skips values that carry it, and
     * processDataComingFromDB decrypts only values that carry it. Plain values written before a
     * column became encrypted are therefore still read as they are.
     */
    public static final String ENCRYPTED_VALUE_PREFIX = "#ENCR#";

    private DAOMetaData metadata;
    private DataSource dataSource;
    private String tableName;
    private boolean cached;
    private DAOMetrics daoMetrics;
    private boolean initialized = false;
    /**
     * Off by default; when on, each addToCache reads the row back from the DB.
     */
    private boolean readbackCheckEnabled = false;
    private Class dataStorageElementClass;
    /**
     * This default trigger stays in place until setTrigger replaces it.
     */
    private Trigger trigger = new Trigger();
    private AuditingCallback auditingCallback;
    private MetaAttributeList attributes;
    /**
     * Filled by other DAOs' initialize() through addDeleteBehavior; each entry makes a delete here
     * cascade into another DAO.
     */
    private ArrayList deleteList = new ArrayList();
    private HashMap indexDescriptions;
    /**
     * null until initialize() loads it, and it stays null for an uncached DAO.
     */
    private DataKeeper cachedRowData;

    //*  Public Methods
    /**
     * Create wrapper with a new table
     * @param dataSource  DataSource that the DAO will use.
     * @param tableName   Name of table to wrap
     * @param cached      If true, will use internal cache as primary data store (cache will always mirror database)
     * @param indexDescriptions Index descriptions of the table's indexes
     * @param attributes  Column metadata of the table
     * @param metadata    Table metadata (foreign keys, referrals, attributes)
     */
    public GenericDAO(final DataSource dataSource, final String tableName, final boolean cached, final HashMap indexDescriptions, final MetaAttributeList attributes, final DAOMetaData metadata)
    {
        super();

        //** save the var's
        this.dataSource = dataSource;
        this.tableName = tableName;
        this.cached = cached;
        
        // Elements are GenericElement until setCustomElement changes the class.
        dataStorageElementClass = GenericElement.class;

        this.indexDescriptions = indexDescriptions;
        this.metadata = metadata;
        this.attributes = attributes;

        //** init the rowdata vector
        cachedRowData = null;

        daoMetrics = new DAOMetrics(this);
        // This default callback stays in place until setAuditingCallback replaces it.
        auditingCallback = new AuditingCallback();
    } // End constructor


    public boolean isInitialized()
    {
        return initialized;
    } // end function


    /**
     * Loads the complete dataset into the cache (if caching is enabled) and sets up the cascading deletes.
     */
    public void initialize() throws RemoteException
    {
        try
        {
            //** Ensure that all columns that should contain encrypted values in the DB table are truly encrypted in the DB,
            //** migrating values in these columns if necessary
            ensureEncryptedColumnsAreEncryptedInDB();

            //** Read in the DB in bulk if we're using the using the cache
            if (cached)
            {
                final Runtime rt = Runtime.getRuntime();

                // Collecting garbage before and after the load lets the difference in used heap
                // approximate the cache footprint. It is only an estimate, and a zero or negative
                // difference is not recorded.
                rt.gc(); //** let's have empty as much as possible and compute the free mem

                //** Compute the current amount of heap memory in use
                final long usedMem1 = rt.totalMemory()-rt.freeMemory();

                //** Read in the dataset
                final Connection conn = dataSource.getConnection();
                //**timer
                final TimeElapsedCounter initializationTimer = new TimeElapsedCounter();

                try
                {
                    //** We want to do what SQL with an empty Criteria object produces.
                    cachedRowData = getFromDB(conn, new Criteria());
                }
                finally
                {
                    // Closed even when the load fails; the exception still propagates.
                    conn.close();
                }

                //** timer
                daoMetrics.setInitializationDuration((int) initializationTimer.pause());
                daoMetrics.setInitialCacheSize(cachedRowData.size());

                //** Compute the amount of heap memory added by reading in the dataset
                rt.gc(); //** Again let's free memory so we can be as honest as possible
                // This is the growth since usedMem1: 180 MB in use before the load and 240 MB
                // after gives 60 MB.
                final long usedMem2 = rt.totalMemory()-rt.freeMemory()-usedMem1;

                //** Write the initial memory statistics to the DAO Metrics class
                if (usedMem2 > 0)
                {
                    daoMetrics.setInitialMemFootprint(usedMem2);
                } // End IF
            } // End IF

            // Cascading deletes are registered only on the first successful initialize; a later
            // call only reloads the cache and replaces cachedRowData. If an exception escapes
            // before this point, initialized stays false and a retry registers them.
            if (initialized == false)
            { //** setup cascading deletes
                try
                {
                    if (metadata.getForeignKeys().size() > 0)
                    {
                        for (int i = 0; i < metadata.getForeignKeys().size(); i++)
                        { //**  for each relationship
                            final MetaForeignKey fkInfo = (MetaForeignKey) metadata.getForeignKeys().get(i);

                            // For each ON_DELETE_CASCADE foreign key, we need to get that DAO/table and add its cascading
                            // delete information to our own delete list.
                            if (fkInfo.getDeleteType() == DeleteType.ON_DELETE_CASCADE)
                            {
                                try
                                { //** setup the cascading delete relationships
                                    final DataAccessObjectInterface dao = DAOManager.getDAO(fkInfo.getName()); //** the other dao which must be deleted
                                    // The Delete is added to the list of the DAO named by the
                                    // foreign key, and it refers back to this DAO. A delete on
                                    // that table therefore runs a delete here for the rows whose
                                    // column matches.
                                    dao.addDeleteBehavior(new Delete(this, fkInfo.getRemoteField(), fkInfo.getLocalField(), fkInfo.getDeleteType()));
                                }
                                catch (Exception e)
                                {
                                    // A DAO that cannot be found or set up is only logged. The
                                    // remaining foreign keys are still processed, and initialize
                                    // completes without that cascade.
                                    Trace.error(this, new StringBuffer().append("Could not initialize the cascading delete information for dao ").append(fkInfo.getName().toUpperCase()).append(" from dao ").append(tableName.toUpperCase()).toString());
                                } // End Try/Catch
                            } // End IF
                        } // End FOR
                    } // End IF
                }
                catch (Exception e)
                {
                    Trace.error(this, "Not able to process the metadata for cascading deletes.");
                } // End try/catch

            }
        } catch (final RemoteException e) {
            // RemoteException faults pass through unchanged; SQL errors become fault 9000.
            throw e; //** rethrow the exception
        } catch (final SQLException e) {
            throw DMSError.getFault("9000", e.toString());
        } // End
        // Reached only when no exception escaped above.
        initialized = true;

    } // End

    /**
     * Verify that all columns that should contain encrypted values in the DB table are truly encrypted in the DB,
     * and encrypt the values in these columns that are not yet encrypted.
     * Plain sql is used to update the encrypted values in the DB.
     */
    private void ensureEncryptedColumnsAreEncryptedInDB() throws SQLException, RemoteException
    {
        final Connection conn = dataSource.getConnection();
        PreparedStatement prepSt;
        String sql;

        try
        {                                
            // getAttributeInfo ignores its argument and returns attributes.
            for (int i=0; i<getAttributeInfo(null).numAttributes(); i++)
            {
                final MetaAttribute attInfo = (MetaAttribute)getAttributeInfo(null).getMetaAttribute(i);
                if (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType()))
                {
                    //** temporary data
                    final String nameOfEncryptedColumn = attInfo.getName();

                    //** find values in the DB that should be - but are not encrypted (find all distinct values)
                    // First, let's locate all the distinct entries in the encrypted column that are unencrypted
                    sql = new StringBuffer().append("SELECT DISTINCT ").append(nameOfEncryptedColumn).append(" FROM ").append(tableName).toString();
                    prepSt = conn.prepareStatement(sql);
                    final ResultSet queryResults = prepSt.executeQuery();
                    // Repeated plain values collapse into one entry.
                    final HashSet originalColumnValues = new HashSet(SQLHelper.getRowCount(queryResults));
                    while (queryResults.next())
                    {
                        final String columnValue = queryResults.getString(nameOfEncryptedColumn);
                        // Null, empty and already prefixed values are left alone, so running the
                        // migration again only touches values still stored as plain text.
                        if ((columnValue != null) && (columnValue.length() > 0) && (!columnValue.startsWith(ENCRYPTED_VALUE_PREFIX)))
                        {
                            originalColumnValues.add(columnValue);
                        } // End IF
                    } // End WHILE
                    queryResults.close();
                    // Closed before the update pass assigns prepSt again.
                    prepSt.close();
                    
                    //** Encrypt the unencrypted values in the original columns, if there are any
                    // For every original (not yet encrypted) colum value we found, let's encrypt it and update the db
                    if (originalColumnValues.size() > 0)
                    {
                        // One UPDATE per distinct plain value rewrites every row holding that
                        // value at once. This is why the values were gathered with DISTINCT into a
                        // set: a value shared by 50 rows costs a single statement.
                        sql = new StringBuffer().append("UPDATE ").append(tableName).append(" SET ").append(nameOfEncryptedColumn).append(" = ? WHERE ").append(nameOfEncryptedColumn).append(" = ?").toString();
                        prepSt = conn.prepareStatement(sql);
                        final Iterator originalColumnValuesIter = originalColumnValues.iterator();
                        while (originalColumnValuesIter.hasNext())
                        {
                            final String originalColumnValue = (String)originalColumnValuesIter.next();

                            //** Encrypt the data
                            final byte[] encryptedBytes = EncryptionUtil.symEncrypt(originalColumnValue.getBytes(), DAOManager.getEncryptionKey());
                            // Each encrypted value is stored as the prefix followed by MIME Base64
                            // text, split into 76-character lines joined by "\n". For example, 120
                            // bytes of ciphertext become 160 characters, stored as lines of 76, 76
                            // and 8. processDataGoingToDB builds the same form, so keep the two
                            // encoders alike: a value then has one stored form whichever path
                            // wrote it. The MIME decoder used on reading skips the line breaks.
                            final String encryptedColumnValue = new StringBuffer().append(ENCRYPTED_VALUE_PREFIX).append(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encryptedBytes)).toString();

                            //** Write the new values to the DB
                            prepSt.setString(1, encryptedColumnValue);
                            prepSt.setString(2, originalColumnValue);
                            prepSt.executeUpdate();
                        } // End WHILE
                        prepSt.close();
                    } // End IF
                } // End IF
            } // End FOR
        } // End TRY
        catch (final Exception ex)
        {
            // Any failure, including SQL errors, is reported as fault 5000 naming the table; the
            // connection is still closed in the finally.
            final String errorMsg = DMSError.extractFaultDetailsFromAxisFault(ex);
            throw DMSError.getFault("5000", new StringBuffer().append("Error in ensureEncryptedColumnsAreEncryptedInDB() on table ").append(tableName).append(": ").append(errorMsg).toString());
        } // End TRY/CATCH
        finally
        {
            conn.close();
        } // End FINALLY
    } // End method


    /**
     * Returns the DataSource that the DAO is accessing
     */
    public DataSource getDataSource()
    {
        return dataSource;
    } // End function

    //** Element methods
    /**
     * Returns an element for this DAO
     * @return a new element
     */
    public Element getNewElement()
    {
        Element newElement = null;
        
        // GenericElement is the default. Any other class is created with newInstance(), so it
        // needs an accessible no-argument constructor, and any failure returns null instead of
        // throwing.
        if (dataStorageElementClass == GenericElement.class)
        {
            newElement = new GenericElement(this);
        } // End IF
        else
        { 
            try
            {
                newElement = new CustomElement(this, dataStorageElementClass.newInstance());
            } //End TRY
            catch (final Exception ex)
            {
                return null;
            } // End TRY/CATCH
        } // End IF/ELSE

        return newElement;
    } // End function


    /**
     * Sets the custom element to be used in this DAO
     */
    public void setCustomElement(final Class elementBeanClass)
    {
        // Only a warning; the class is still used by getNewElement.
        if (cached == false)
        {
            Trace.warn(new StringBuffer().append("There is no point to setting a custom element for a DAO with caching disabled.  DAO: ").append(tableName).toString());
        } // End IF

        dataStorageElementClass = elementBeanClass;
    } // End function


    /**
     * Set the auditing callback class
     */
    public void setAuditingCallback(final AuditingCallback acb)
    {
        auditingCallback = acb;
    } // End function
    

    //**Generic GET functions
    /**
     * Returns the number of rows that would be returned by given the query criteria.
     * @param criteria    Row selection criteria (based on column contents)
     * @return            # rows that are returned
     * @throws RemoteException
     */
    public int count(final Criteria criteria) throws RemoteException
    {
        int count = 0;
        Connection conn = null;

        //Check for encrypted column in Criteria
        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            if (cached)
            {
                // Counts the rows the cache matches; no SQL is issued.
                count = get(criteria).size();
            } // End IF
            else
            {
                conn = dataSource.getConnection();
                count = getCountFromDB(conn, criteria);
            } // End IF
        } // End TRY
        catch (final SQLException e)
        {
            throw DMSError.getFault("5000", e.getMessage());
        } // End TRY/CATCH
        finally
        {
            if (conn != null)
            {
                // A close failure is ignored so it cannot replace the count or an earlier
                // exception.
                try
                {
                    conn.close();
                } // End TRY
                catch (final Exception e)
                {
                    //* All is well
                } // End TRY/CATCh
            } // End IF
        } // End

        //* Return
        return count;
    } // End function


    /**
     * Returns the number of rows inside a transaction.
     * @param criteria    Row selection criteria (based on column contents)
     * @param transaction Transaction to use
     * @return            # rows that are returned
     * @throws RemoteException
     */
    public int count(final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        int count = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        if (cached)
        {
            count = get(criteria, transaction).size();
        } // End IF
        else
        {
            count = getCountFromDB(transaction.getConnection(), criteria);
        } // end IF

        //* Return
        return count;
    } // end function


    /**
     * Returns the number of rows that would be returned by given the query criteria, uses DB
     */
    private int getCountFromDB(final Connection conn, final Criteria criteria) throws RemoteException
    {
        //* init
        int result = 0;

        try
        {
            daoMetrics.incrementQueryGetCount();

            //* timer
            final TimeElapsedCounter timeCounter = new TimeElapsedCounter();

            //* get the required info, create the statement and execute it
            String whereClause = criteria.buildWhereClause();

            //** filter for deleted records
            whereClause = util_filterDeleted(whereClause);

            String sql = new String();

            final String selectionStatement = criteria.buildCountSelectionStatement();

            if (whereClause.length() > 0)
            {
                sql = new StringBuffer().append(selectionStatement).append(" FROM ").append(tableName).append(" WHERE ").append(whereClause).toString();
            } // end IF
            else
            {
                sql = new StringBuffer().append(selectionStatement).append(" FROM ").append(tableName).toString();
            } // end IF

            // Every statement built in this class ends with ";".
            sql = new StringBuffer().append(sql).append(";").toString();

            final Statement stmt = conn.createStatement();
            final ResultSet rst = stmt.executeQuery(sql);


            SQLHelper.logLine(rst, sql);

            //* Only 1 row so let's call next
            rst.next();

            SQLHelper.logTime(new StringBuffer().append(tableName).append(" SELECT COUNT time: ").append(timeCounter.pause()).toString());

            //* Read the count
            result = rst.getInt(1);
            rst.close();
            stmt.close();
        } // end TRY
        catch (final SQLException e)
        {
            SQLHelper.logSQLError(new StringBuffer().append("dbException: ").append(e.toString()).toString());
            throw DMSError.getFault("5000", e.toString());
        } // end TRY/CATCH

        //* Return
        return result;
    } // end function


    /**
     * Returns the rows from this table using the given query criteria with no transaction
     * @param criteria    Row selection criteria (based on column contents)
     * @return            Vector of Utility
     * @throws RemoteException
     */
    public DataKeeper get(final Criteria criteria) throws RemoteException
    {
        DataKeeper rowVector = new DataKeeper();
        Connection conn = null;

        //Check for encrypted column in Criteria
        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            if (cached)
            {
                rowVector = getFromCache(criteria);
            } // End IF
            else
            {
                conn = dataSource.getConnection();
                rowVector = getFromDB(conn, criteria);
                // Closed here on success. The finally covers the path where getFromDB throws, and
                // any close error there is ignored.
                conn.close();
            } // End IF
        } // End TRY
        catch (final SQLException sqlE)
        {
            throw DMSError.getFault("5000", sqlE.toString());
        } // End CATCH
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                } // End TRY
                catch (SQLException e)
                {
                    //* All is well if it's closed already
                } // End TRY/CATCH
            } // End IF
        } // End FINALLY

        //* Return
        return rowVector;
    } // End function


    /**
     * Returns the rows using the given query criteria and a transaction
     * @param criteria    Row selection criteria (based on column contents)
     * @param transaction Transaction to use
     * @return            Vector of Utility
     * @throws RemoteException
     */
    public DataKeeper get(final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        DataKeeper rowVector = null;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        if (cached)
        {
            // Cached reads inside a transaction go through the transaction, not directly to the
            // cache.
            rowVector = transaction.get(this, criteria);
        } // End IF
        else
        {
            rowVector = getFromDB(transaction.getConnection(), criteria);
        } // end IF

        //* Return
        return rowVector;
    } // End function

    
    /**
     * Returns a subset of the data in the cache using the query criteria -- no DB access
     * @param criteria    Row selection criteria (based on column contents)
     * @return            Vector of Utility
     * @throws SQLException
     */
    private DataKeeper getFromCache(final Criteria criteria) throws SQLException
    {
        //** return the vector of matched rows
        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryGetCount();
                // Any error from match becomes an SQLException, so get() reports it as fault 5000.
                return criteria.match(cachedRowData);
            } // End TRY
            catch (final Exception e)
            {
                throw new SQLException(e.toString());
            } // End TRY/CATCH
        } // End SYNC
    } // End function

    
    /**
     * Returns the rows from this table using the given query criteria, uses DB only
     * @param criteria    Row selection criteria (based on column contents)
     * @return            DataKeeper of Utility
     * @throws RemoteException
     */
    private DataKeeper getFromDB(final Connection conn, final Criteria criteria) throws RemoteException
    {
        DataKeeper rowVector = null;

        daoMetrics.incrementQueryGetCount();

        //** timer
        final TimeElapsedCounter timeCounter = new TimeElapsedCounter();

        //* get the required info, create the statement and execute it
        String whereClause = criteria.buildWhereClause();

        //** filter for deleted records
        whereClause = util_filterDeleted(whereClause);

        final String orderClause = criteria.buildOrderClause();
        final String dataWindowClause = criteria.buildDataWindowClause();
        final String selectionStatement = criteria.buildSelectionStatement();
        int rowCount = 0;

        String sql = new String();
        if (whereClause.length() > 0)
        {
            sql = new StringBuffer().append(selectionStatement).append(" FROM ").append(tableName).append(" WHERE ").append(whereClause).toString();
        } // end IF
        else
        {
            sql = new StringBuffer().append(selectionStatement).append(" FROM ").append(tableName).toString();
        } // end IF

        // The order and window clauses are appended with no separator, so each must bring its own
        // leading space.
        if (orderClause.length() > 0)
        {
            sql = new StringBuffer().append(sql).append(orderClause).toString();
        } // end IF

        // For a windowed query, the full match count is read with a separate count query so the
        // result carries both sizes. A window of 20 rows out of 135 matches gives size 20 and a
        // pre-windowed size of 135.
        if (dataWindowClause.length() > 0)
        {
            sql = new StringBuffer().append(sql).append(dataWindowClause).toString();
            rowCount = getCountFromDB(conn, criteria);
        } // end IF

        sql = new StringBuffer().append(sql).append(";").toString();

        try
        {
            // A scroll-insensitive, read-only cursor: the rows are counted with
            // SQLHelper.getRowCount and then read from the start with next().
            final Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            final ResultSet rst = stmt.executeQuery(sql);

            SQLHelper.logLine(rst, sql);

            // Add results to Vector
            //* Create a row object
            final int count = SQLHelper.getRowCount(rst);
            rowVector = new DataKeeper(count);
            rowVector.setDAO(this);

            if (dataWindowClause.length() > 0)
            {
                rowVector.setPreWindowedSize(rowCount);
            } // End IF
            else
            {
                rowVector.setPreWindowedSize(count);
            } // End IF/ELSE

            while (rst.next())
            {
                final Element row = getNewElement();

                // With a property list, only those columns are read and put on the row. Each name
                // must be a column of the result set, or getObject throws and the get ends in
                // fault 5000.
                if (criteria.getProperties() != null)
                { //** we are only retreiving the items specified in properties
                    final ArrayList properties = criteria.getProperties().getProperties();

                    for (int j=0; j<properties.size(); j++)
                        {
                            final String columnName = ((String)properties.get(j));
                            // Decryption happens here, so returned and cached rows carry
                            // plaintext.
                            row.put(columnName, processDataComingFromDB(columnName, rst.getObject(columnName)));
                        } // End FOR
                    } // End IF
                else
                {
                    for (int i = 0; i < attributes.numAttributes(); i++)
                    {
                        final String columnName = attributes.getMetaAttribute(i).getName();
                        row.put(columnName, processDataComingFromDB(columnName, rst.getObject(columnName)));
                    } // End FOR
                } // End IF
                rowVector.add(row);
            } // end WHILE
            rst.close();
            stmt.close();
        } // end TRY
        catch (final SQLException sqlEx)
        {
            Trace.error(this, new StringBuffer().append("Get SQL Exception on statement: ").append(sql).append(" with exception ").append(sqlEx).toString());
            throw DMSError.getFault("5000", sqlEx.toString());
        } // end TRY/CATCH
        catch (final Exception e)
        {
            throw DMSError.getFault("5000", new StringBuffer().append("Get SQL Exception on statement: ").append(sql).toString(), e);
        } // End TRY/CATCH

        SQLHelper.logTime(new StringBuffer().append(tableName).append(" SELECT time: ").append(timeCounter.pause()).toString());

        //* Return
        return rowVector;
    } // end function

    
    /**
     * Makes sure a 'deleted' column check is on the clause for Logical deletes
     */
    private String util_filterDeleted(final String where)
    {
        String newWhere = where;

        // The filter is added only when the clause text does not contain "deleted" anywhere,
        // checked as a plain substring. A caller can therefore read logically deleted rows by
        // putting the deleted column in the criteria, and any other occurrence of that word also
        // leaves the filter out.
        if (supportsLogicalDelete() && (where.indexOf("deleted") == -1))
        {
            // if nothing else, then this is the only expression
            if (where.equals(""))
            {
                // With no other condition the result is " deleted = FALSE"; the leading space is
                // harmless after " WHERE ".
                newWhere = new StringBuffer().append(where).append(" deleted = FALSE").toString();
            } // End IF
            else
            {
                newWhere = new StringBuffer().append(where).append(" AND deleted = FALSE").toString();
            } // End IF/ELSE
        } // end IF

        //* return
        return newWhere;
    } // end


    /**
     * Returns all rows from this table
     * @return            DataKeeper of Utility
     */
    public DataKeeper list() throws RemoteException
    {
        DataKeeper rowVector = null;

        if (cached)
        {
            synchronized (cachedRowData)
            {
                daoMetrics.incrementQueryGetCount();
                // Returns the cache object itself, not a copy. The lock is released on return, and
                // the caller shares the object with later cache updates.
                rowVector = cachedRowData;
            } // End SYNC
        } // End IF
        else
        {
            rowVector = get(new Criteria());
        } // End IF/ELSE

        //* Return
        return rowVector;
    } // end function


    //** Update Functions
    /**
     * Updates the table using the given query criteria and a new transaction
     * @param newValues   Replacement values for matching queries
     * @param criteria    Row selection criteria (based on column contents)
     * @return            number of rows updated
     * @throws RemoteException
     */
    public int update(final int sessionID, final Element newValues, final Criteria criteria) throws RemoteException
    {
        int rowsModified = 0;
        Transaction transaction;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            // A transaction of its own for this one call. Any failure rolls it back and is
            // reported as fault 5000 with the extracted details.
            transaction = new Transaction();
            transaction.begin();
            try
            {
                rowsModified = update(sessionID, newValues,  criteria, transaction);
                transaction.commit();
            } // end TRY
            catch (final Exception exc)
            {
                transaction.rollback();

                final String errorMsg = DMSError.extractFaultDetailsFromAxisFault(exc);
                throw DMSError.getFault("5000", new StringBuffer().append("Could not commit the transaction in update for DAO ").append(tableName).append(": ").append(errorMsg).toString());
            } // End CATCH
        } // end TRY
        catch (final RemoteException e)
        {
            throw e;
        } // end TRY/CATCH
        catch (final Exception e)
        {
            throw DMSError.getFault("5000", e.toString());
        } // end TRY/CATCH

        //* Return
        return rowsModified;
    } // end function


    /**
     * Updates the table's rows with a transaction
     * @param newValues   Replacement values for matching queries
     * @param criteria    Row selection criteria (based on column contents)
     * @param transaction Transaction to use
     * @return            number of rows updated
     * @throws RemoteException
     */
    public int update(final int sessionID, final Element newValues,  final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        int rowsModified = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            // Sets lastupdated on newValues when the table has that column, so it goes into the
            // SET clause and, through the transaction, into the cache.
            updateLastModified(newValues);

            //** get the applicable rows
            final Vector workingset = transaction.get(this, criteria);

            trigger.preUpdate(sessionID, newValues, workingset, criteria, transaction);

            rowsModified = updateDB(transaction.getConnection(), sessionID, newValues, criteria);

            // The cache is changed only through the transaction, and only when the DB reported
            // changed rows.
            if ((cached) && (rowsModified > 0))
            {
                transaction.update(newValues, criteria); //** tell the transaction to do something
            } // end IF

            trigger.postUpdate(sessionID, newValues, workingset, criteria, transaction);
        } // end TRY
        catch (final SQLException e)
        {
            throw DMSError.getFault("5000", e.toString());
        } // end CATCH

        //* Return
        return rowsModified;
    } // end function


    /**
     * Updates the cache, used by Transaction to commit to parent DAO
     * @param newValues   Replacement values for matching queries
     * @param criteria    Row selection criteria (based on column contents)
     * @return            number of rows updated
     * @throws RemoteException
     */
    public int updateCache(final Element newValues, final Criteria criteria) throws RemoteException
    {
        int retVal = 0;

        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryUpdateCount();

                // Changes the matching cached rows in place and returns how many were changed.
                retVal = criteria.applyNewValuesToMatchingRows(newValues, cachedRowData); //** do the work, update valuesfor the applicable rows
            } // end TRY
            catch (final Exception e)
            {
                throw DMSError.getFault("9000", e.getMessage());
            } // end TRY/CATCH
        } //** end SYNC

        //* Return
        return retVal;
    } // end function

    
    /**
     * Updates the cache, used by Transaction to commit to parent DAO given a single row
     * @param newValues       Replacement values for matching queries
     * @param elementToUpdate The element to be replaced
     * @return                number of rows updated
     * @throws RemoteException
     */
    public int updateCache(final Element newValues, final Element elementToUpdate) throws RemoteException
    {
        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryUpdateCount();

                // The element is added again even when it was not found, and afterwards it sits at
                // the end of cachedRowData. The method returns 1 whenever no exception occurs.
                if (!cachedRowData.remove(elementToUpdate))
                {
                    Trace.error(this, "Could not find the element to remove from the cache!");
                } // End IF

                elementToUpdate.applyNewValues(newValues);
                cachedRowData.add(elementToUpdate);
            } // end TRY
            catch (final Exception e)
            {
                throw DMSError.getFault("9000", e.getMessage());
            } // end TRY/CATCH
        } //** end SYNC

        //* Return
        return 1;
    } // end


    /**
     * Updates the database only (no cache updates)
     * @param newValues   Replacement values for matching queries
     * @param criteria    Row selection criteria (based on column contents)
     * @return            number of rows updated
     * @throws RemoteException
     */
    private int updateDB(final Connection conn, final int sessionID,  final Element newValues, final Criteria criteria) throws RemoteException
    {
        int rowsModified = 0;

        daoMetrics.incrementQueryUpdateCount();

        //* some variables, a statement for a doing there thing and a timer
        Statement stmt;

        //* timer
        final TimeElapsedCounter timeCounter = new TimeElapsedCounter();

        //* get the required info, create the statement and execute it
        final String whereClause = criteria.buildWhereClause();
        final String setClause = newValues.buildSetClause();
        String sql = new String();

        // An empty where clause updates every row. No deleted filter is added here, so logically
        // deleted rows that match the criteria are also updated and counted.
        if (whereClause.length() > 0)
        {
            sql = new StringBuffer().append("UPDATE ").append(tableName).append(" SET ").append(setClause).append(" WHERE ").append(whereClause).append(";").toString();
        } // end IF
        else
        {
            sql = new StringBuffer().append("UPDATE ").append(tableName).append(" SET ").append(setClause).append(";").toString();
        } // end IF

        //* update the records
        try
        {
            stmt = conn.createStatement();
            rowsModified = stmt.executeUpdate(sql);
            stmt.close();

            SQLHelper.logLine(rowsModified, sql);

            // Audited only after executeUpdate succeeded, with the where and set clauses as text.
            auditingCallback.genericAudit(sessionID, AuditingCallback.AUDIT_MODIFY, whereClause, setClause);
        } // end TRY
        catch (final SQLException sqlEx)
        {
            SQLHelper.logLine(-1, new StringBuffer().append("dbException: ").append(sqlEx.toString()).toString());
            SQLHelper.logLine(-1, new StringBuffer().append("dbException: Query '").append(sql).append("'").toString());

            throw DMSError.getFault("5000", sqlEx.toString());

        } // end CATCH

        SQLHelper.logTime(new StringBuffer().append(tableName).append(" UPDATE time: ").append(timeCounter.pause()).toString());

        //* Return
        return rowsModified;
    } // end function

    
    //** Add Statement
    /**
     * Adds one row to the table inside a transaction
     * @param newValues   Values to add
     * @return            number of rows added
     * @throws RemoteException
     */
    public int add(final int sessionID, final Element newValues) throws RemoteException
    {
        int rowsModified = -1;

        final Transaction transaction = new Transaction();
        transaction.begin();
        try
        {
            rowsModified = add(sessionID, newValues, transaction);
            transaction.commit();
        } // end TRY
        catch (final Exception e)
        {
            transaction.rollback();

            //** strip the stack trace elements; if we didn't get a message clean out, fall back to the original
            final String errorMsg = DMSError.extractFaultDetailsFromAxisFault(e);

            throw DMSError.getFault("5000", new StringBuffer().append("Could not commit the transaction in update for DAO ").append(tableName).append(":").append(errorMsg).toString());
        } // end CATCH

        //* Return
        return rowsModified;
    } // end function
    

    //** Add Statement
    /**
     * Adds one row to the table inside a transaction
     * @param newValues   Values to add
     * @return            number of rows added
     * @throws RemoteException
     */
    public int add(final int sessionID, final Element newValues, final Transaction transaction) throws RemoteException
    {
        // Order matters: lastupdated and deleted=FALSE are set first, and updateDefaultValues
        // fills only unset columns, so it does not replace them.
        updateLastModified(newValues);

        addNotDeleted(newValues);

        // Runs before the trigger and outside the try. A nextval(...) default is fetched with a
        // SELECT on the transaction's connection.
        updateDefaultValues(transaction.getConnection(), newValues);

        int rowsModified = 0;

        try
        {
            trigger.preInsert(sessionID, newValues, transaction);

            rowsModified = addToDB(transaction.getConnection(), sessionID, newValues);

            if ((cached) && (rowsModified > 0))
            {
                transaction.add(newValues);
            } // end IF

            trigger.postInsert(sessionID, newValues, transaction);
        } // end TRY
        catch (final SQLException e)
        {
            throw DMSError.getFault("5000", e.toString());
        } // end TRY/CATCH

        //* Return
        return rowsModified;
    } // end function

    
    /**
     * Adds one row to the table's cache, used by Transaction when commiting.
     * @param newValues   Values to add
     */
    public void addToCache(final Element newValues)
    {
        synchronized (cachedRowData)
        {
            daoMetrics.incrementQueryAddCount();

            cachedRowData.add(newValues);

            // Runs under the cache lock and opens its own connection, so each added row costs one
            // DB read. Mismatches are only logged, and errors are ignored.
            if (readbackCheckEnabled)
            {
                try
                {
                    debugReadbackAndVerify(newValues);
                } // end TRY
                catch (Exception e)
                { //** ignored, this is only a debug check
                } // end TRY/CATCH
            } // end IF
        } //** SYNC
    } // end function

    
    /**
     * Main insert method
     * @param newValues   Values to add
     * @return            number of rows added
     * @throws RemoteException
     */
    private int addToDB(final Connection conn, final int sessionID, final Element newValues) throws RemoteException
    {
        int rowsModified = 0;

        daoMetrics.incrementQueryAddCount();

        //* some variables, a statement for a doing there thing and a timer
        Statement stmt;

        //* timer
        final TimeElapsedCounter timeCounter = new TimeElapsedCounter();

        //* get the required info, create the statement and execute it
        String insertColumns = newValues.buildInsertClauseColumns();
        String insertValues = newValues.buildInsertClauseValues();

        String sql = new StringBuffer().append("INSERT INTO ").append(tableName).append(" ").append(insertColumns).append(" VALUES ").append(insertValues).append(";").toString();

        try
        {
            stmt = conn.createStatement();
            rowsModified = stmt.executeUpdate(sql);
            stmt.close();

            SQLHelper.logLine(rowsModified, sql);            
            // Audits the insert's column and value lists; no where clause applies.
            auditingCallback.genericAudit(sessionID, AuditingCallback.AUDIT_ADD, null, new StringBuffer().append(insertColumns).append(" VALUES ").append(insertValues).toString());
        } // end TRY
        catch (final SQLException sqlEx)
        {
            Trace.error(this, new StringBuffer().append("addToDB failed on the following sql: ").append(sql).append(" - ").append(sqlEx.toString()).toString());

            throw DMSError.getFault("5000", sqlEx.toString());
       } // end CATCH

        SQLHelper.logTime(new StringBuffer().append(tableName).append(" INSERT time: ").append(timeCounter.pause()).toString());

        //* Return
        return rowsModified;
    } // end function

    
    /**
     * Reads the element back from the database and compares it with the cached copy
     */
    private boolean debugReadbackAndVerify(final Element el) throws SQLException
    {
        //* Return value
        boolean rval = true;

        //* open a connection
        Connection conn = null;
        
        try
        {
            conn = dataSource.getConnection();

            final Criteria c = buildCriteriaFromElement(el);
            final DataKeeper dbElements = getFromDB(conn, c);
            rval = compareCachedElementToDBElement(el, dbElements);
        } //** end try
        catch (final Exception e)
        {
            // Errors are only logged and rval stays true, so only a failed comparison returns
            // false.
            Trace.error(this, new StringBuffer().append("ERROR: unexpected exception").append(e.toString()).toString());
        } //** end catch
        finally
        {
            conn.close();
        } //** end finally
        
        //* Return
        return rval;
    } // end function

    
    /**
     * Every set column becomes an EQUALS condition, and unset columns add no condition. An element
     * with no column set gives an empty Criteria, which matches every row.
     */
    private Criteria buildCriteriaFromElement(final Element elem) throws RemoteException
    {
        //* new criteria
        final Criteria criteria = new Criteria();

        //* init some var's
        Object value;

        //* loop through fields and build criteria from the element
        for (int i = 0; i < this.metadata.getAttributelist().numAttributes(); i++)
        {
            final String name = (String)this.metadata.getAttributelist().getMetaAttribute(i).getName();

            if (elem.isSet(name))
            {
                value = elem.get(this.metadata.getAttributelist().getMetaAttribute(i).getName());
                criteria.and(name, CriteriaOperations.EQUALS, value);
            } // end IF
        } // end FOR

        //* Return
        return criteria;
    } // End function

    
    /**
     * Returns true only for exactly one DB row whose every metadata column equals the cached value
     * under equals(). Two nulls count as equal; a null against a value does not. Values of
     * different classes, such as Integer 5 and Long 5, are reported as different.
     */
    private boolean compareCachedElementToDBElement(final Element cachedElement, final DataKeeper dbElements) throws RemoteException
    {
        //* Return value
        boolean rval = true;

        //* See if the elements have been found by the criteria then compare
        if (dbElements.size() == 0)
        {
            Trace.error(this, new StringBuffer().append("ERROR: DAO Integrity problem: ").append(this.getTableName()).append(": Element exists in cache but not in DB.").toString());
            rval = false;
        } // end IF
        else if (dbElements.size() > 1)
        {
            Trace.error(this, new StringBuffer().append("ERROR: DAO Integrity problem: ").append(this.getTableName()).append(": found ").append(dbElements.size()).append(" elements matching single Element in cache.").toString());
            rval = false;
        } // end ELSE/IF
        else
        {
            final Element theOne = (Element) dbElements.get(0);

            for (int i = 0; i < this.metadata.getAttributelist().numAttributes(); i++)
            {
                final String name = (String)this.metadata.getAttributelist().getMetaAttribute(i).getName();
                final Object valueDB = theOne.get(name);
                final Object valueCache = cachedElement.get(name);

                //** both null then fine, but if they're not both null something's funny
                if (!((valueDB == null) && (valueCache == null)))
                {
                    //** they're the same, so everything's fine.
                    if ((valueDB != null) && (valueCache != null) && (valueDB.equals(valueCache)))
                    {
                    } // End IF
                    else
                    {
                        rval = false;
                        Trace.error(this, new StringBuffer().append("ERROR: DAO Integrity problem: ").append(this.getTableName()).append(", Field ").append(name).append(": db=").append(valueDB).append(", cache=").append(valueCache).toString());
                    } // End IF/ELSE
                } // End IF
            } // End FOR
        } // End IF/ELSE

        //* Return
        return rval;
    } // End function

    
    //** Delete Statement
    /**
     * Delete a rows from the GenericDAO
     * @param criteria  Selection criteria to narrow down the delete
     * @return          Number of rows deleted
     */
    public int delete(final int sessionID, final Criteria criteria, final boolean remove) throws RemoteException
    {
        int rowsDeleted = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        Transaction transaction = null;
        try
        {
            transaction = new Transaction();
            transaction.begin();
            rowsDeleted = delete(sessionID, criteria, remove, transaction);
            transaction.commit();
        } // end TRY
        catch (final Exception e)
        {
            // null here only if constructing the transaction failed.
            if (transaction != null)
            {
                transaction.rollback();
            } // End IF
            final String errorMsg = DMSError.extractFaultDetailsFromAxisFault(e);
            throw DMSError.getFault("5000", new StringBuffer().append("Could not commit the transaction in update for DAO ").append(tableName).append(": ").append(errorMsg).toString());
        } // end TRY/CATCH

        //* Return
        return rowsDeleted;
    } // end delete


    /**
     * Delete a rows from the GenericDAO
     * @param criteria  Selection criteria to narrow down the delete
     * @return          Number of rows deleted
     */
    public int delete(final int sessionID, final Criteria criteria, final boolean remove, final Transaction transaction) throws RemoteException
    {
        int rowsDeleted = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            try
            {
                // Dependent rows are deleted first, on the same transaction, so rolling that
                // transaction back undoes the whole cascade.
                processCascadingDeletes(sessionID, criteria, transaction);
            } // end TRY
            catch (final Exception e)
            {
                throw DMSError.getFault("5000", new StringBuffer().append("Error processing cascading delete: ").append(e.toString()).toString());
            } // end TRY/CATCH

            //* get the list of prevailing objects
            final Vector workingset = transaction.get(this, criteria);

            //* tossing them at the trigger
            trigger.preDelete(sessionID, workingset, criteria, transaction);

            //* Let's invalidate the elements
            for (int i = 0; i < workingset.size(); i++)
            {
                ((Element)(workingset.get(i))).setInvalid();
            } // end FOR


            //* Delete the rows from the data-store
            rowsDeleted = deleteFromDB(sessionID, criteria, remove, transaction);


            //** tell the transaction to do something
            if (cached)
            {
                // With a cache, the rows are removed through the transaction rather than directly.
                transaction.delete(this, criteria);
            } // end IF

            trigger.postDelete(sessionID, workingset, criteria, transaction);

        } // end TRY
        catch (final SQLException e)
        {
            throw DMSError.getFault("5000", new StringBuffer().append("Error processing delete: ").append(e.toString()).toString());
        } // end TRY/CATCH

        //* Return
        return rowsDeleted;
    } // end delete


    /**
     * Delete a rows from the GenericDAO
     * @param criteria  Selection criteria to narrow down the delete
     * @return          Number of rows deleted
     */
    public int delete(final int sessionID, final Criteria criteria) throws RemoteException
    {
        // remove=false, so tables with a deleted column get a logical delete.
        return delete(sessionID, criteria, false);
    } // end delete

    
    /**
     * Delete a rows from the GenericDAO
     * @param criteria  Selection criteria to narrow down the delete
     * @return          Number of rows deleted
     */
    public int delete(final int sessionID, final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        return delete(sessionID, criteria, false, transaction);
    } // end delete


    /**
     * Delete a rows from the GenericDAO cache
     * @param criteria  Selection criteria to narrow down the delete
     */
    public void deleteFromCache(final Criteria criteria) throws RemoteException
    {
        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryDeleteCount();

                final DataKeeper rowVector = criteria.match(cachedRowData);

                // Removed from the cache first, then marked invalid, matching what delete() does
                // on the DB path.
                cachedRowData.removeAll(rowVector);

                //** Let's invalidate the elements
                for (int i = 0; i < rowVector.size(); i++)
                {
                    ((Element)(rowVector.get(i))).setInvalid();
                } // end FOR
            } // end TRY
            catch (final Exception e)
            {
                throw DMSError.getFault("5000", e.toString());
            } // end TRY/CATCH
        } // end SYNC
    } // end function


    /**
     * Delete a rows from the GenericDAO
     * @param criteria  Selection criteria to narrow down the delete
     * @return          Number of rows deleted
     */
    private int deleteFromDB(final int sessionID, final Criteria criteria, final boolean remove, final Transaction transaction) throws SQLException
    {
        int rowsDeleted = 0;

        daoMetrics.incrementQueryDeleteCount();

        //* timer
        final TimeElapsedCounter timeCounter = new TimeElapsedCounter();

        // A physical DELETE is used when the caller asks for removal or the table has no deleted
        // column; otherwise the rows are only flagged. The flagging path goes through updateDB, so
        // it is audited as AUDIT_MODIFY and does not set lastupdated.
        if ((remove) || (supportsLogicalDelete() == false))
        { //** physically remove the records
            //* get the required info, create the statement and execute it
            final String whereClause = criteria.buildWhereClause();
            String sql = new String();

            // An empty where clause deletes every row of the table.
            if (whereClause.length() > 0)
            {
                sql = new StringBuffer().append("DELETE FROM ").append(tableName).append(" WHERE ").append(whereClause).toString();
            } // end IF
            else
            {
                sql = new StringBuffer().append("DELETE FROM ").append(tableName).toString();
            } // end IF
            sql = new StringBuffer().append(sql).append(";").toString();

            //* Delete the records
            try
            {
                final Statement stmt = transaction.getConnection().createStatement();
                rowsDeleted = stmt.executeUpdate(sql);
                stmt.close();

                SQLHelper.logLine(rowsDeleted, sql);
                auditingCallback.genericAudit(sessionID, AuditingCallback.AUDIT_DELETE, whereClause, null);
            } // end TRY
            catch (final SQLException sqlEx)
            {
                SQLHelper.logSQLError(new StringBuffer().append("dbException: ").append(sqlEx.toString()).toString());
                SQLHelper.logSQLError(new StringBuffer().append("dbException: Query '").append(sql).append("'").toString());
                throw sqlEx;
            } // end TRY/CATCH
        } // end IF
        else
        { //** perform a logical delete
            try
            { //** set the logical delete flag on the matching rows
                final Element element = this.getNewElement();
                element.put("deleted", Boolean.TRUE);

                rowsDeleted = updateDB(transaction.getConnection(), sessionID, element, criteria);
            } //**end try
            catch (final RemoteException re)
            {
                final String errorMsg = DMSError.extractFaultDetailsFromAxisFault(re);
                // Converted to SQLException to fit this method's signature; delete() turns it back
                // into fault 5000.
                throw new SQLException(errorMsg);
            } //** end catch
        } // end IF/ELSE

        SQLHelper.logTime(new StringBuffer().append(tableName).append(" DELETE time: ").append(timeCounter.pause()).toString());

        //* Return
        return rowsDeleted;
    } // end deleteFromDB


    //**----------------------------------------------------------------------------------------------------------------------------------------
    //** Helper methods
    //**----------------------------------------------------------------------------------------------------------------------------------------

    /**
     *    Select from this table where 'criteria' is true and return
     *    a single row.
     *    <P>
     *    If not exactly one row is found then the error code and message are
     *    used to create a DMSError.  If one row is found then it is returned.
     *    <p>
     *    Should use method when a single row is required from a table and
     *    that row must be found.
     *
     *    @param criteria is the where clause operators used to select row(s)
     *    @param faultCode is the error code if not one row
     *    @param faultMessage is the error message if not one row
     *
     *    @return row
     *
     *    @exception RemoteException
     *
     */
    public Element getSingleRow(final Criteria criteria, final String faultCode, final String faultMessage) throws RemoteException
    {
        //* perform the get
        final Vector rows = get(criteria);

        //* Get the results
        if (rows.size() != 1)
        {
            // Zero rows and several rows both raise the caller's fault.
            throw DMSError.getFault(faultCode, faultMessage);
        } // end IF

        //* Return
        return (Element)(rows.get(0));
    } // end getSingleRow


    /**
     *    Select from this table where 'criteria' is true and return
     *    a single row. Selection and processing is done as part of 't'.
     *    <P>
     *    If not exactly one row is found then the error code and message are
     *    used to create a DMSError.  If one row is found then it is returned.
     *    <p>
     *    Should use method when a single row is required from a table and
     *    that row must be found.
     *
     *    @param criteria is the where clause operators used to select row(s)
     *    @param t is the transaction to be used for processing
     *    @param faultCode is the error code if not one row
     *    @param faultMessage is the error message if not one row
     *
     *    @return row
     *
     *    @exception RemoteException
     *
     */
    public Element getSingleRow(final Criteria criteria, final Transaction t, final String faultCode, final String faultMessage) throws RemoteException
    {
        final Vector rows = get(criteria, t);

        //* Get the results
        if (rows.size() != 1)
        {
            throw DMSError.getFault(faultCode, faultMessage);
        } // end IF

        return (Element)(rows.get(0));
    } // end getSingleRow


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
    public Element getSingleRow(final Criteria criteria, final String faultCode, final String faultMessage, final Transaction transaction) throws RemoteException  
    {
        // Same as the overload above, with the parameters in a different order.
        final Vector rows = get(criteria, transaction);

        //* Get the results
        if (rows.size() != 1)
        {
            throw DMSError.getFault(faultCode, faultMessage);
        } // end IF

        return (Element)(rows.get(0));
    } // end getSingleRow


    //** Metadata and Referral methods

    /**
     * Returns the referenced tables info for the table/dao
     */
    public MetaReferral getReferralInfo(final String table)
    {
        try
        {
            final List refs = metadata.getReferrals();

            for (int j = 0; j < refs.size(); j++)
            {
                final MetaReferral metaRef = (MetaReferral) refs.get(j);
                // Exact, case-sensitive name match. Returns null when nothing matches or the
                // metadata cannot be read.
                if (metaRef.getName().equals(table))
                {
                    return metaRef;
                } // End IF
            } // End FOR
            
            return null;
        }
        catch (final Exception e)
        {
            Trace.error(this, "Could not get referrals out of metadata.");
            return null;
        } // end TRY/CATCH
    } // end function


    /**
     * Returns all the referral info
     */
    public List getAllReferralInfo()
    {
        return metadata.getReferrals();
    } // end


    /**
     * Will return if an internal cache is the primary data store.
     */
    public boolean isCached()
    {
        return this.cached;
    } // end function


    /**
     * Returns true if the DAO supports a lastupdated field
     */
    private boolean supportsLastModified()
    {
        return isValidField("lastupdated");
    } // end function

    
    /**
     * Returns true if the DAO supports logical delete (deleted) field
     */
    private boolean supportsLogicalDelete()
    {
        return isValidField("deleted");
    } // end function


    /**
     * Returns true if the DAO has such field
     */
    public boolean isValidField(final String columnName)
    {
        //** If the meta information for this table doesn't have information specific to this column
        if (attributes.getMetaAttribute(columnName) == null)
        { //** return false
            // A column counts as present only if the attribute list has metadata for it;
            // lastupdated and deleted handling depend on this check.
            return false;
        } // End IF

        //* return
        return true;
    } // end function

    //** Public Metadata methods
    /**
     * Returns the table name that the DAO accesses
     */
    public String getTableName()
    {
        return this.tableName;
    } // end function

    
    /**
     * Returns the stats/metrics of thw DAO
     */
    public DAOMetrics getDAOMetrics()
    {
        return this.daoMetrics;
    } // end function


    /**
     * Returns the descriptions of the index fields for this particular DAO
     */
    public HashMap getIndexDescriptions()
    {
        return indexDescriptions;
    } // end function


    /**
     * Returns a correctly configured IndexKeeper for this object.
     */
    public IndexKeeper createIndexKeeper()
    {
        return new IndexKeeper(indexDescriptions);
    } // end function


    /**
     * Returns the column metadata of this DAO; the argument is ignored.
     */
    public MetaAttributeList getAttributeInfo(final Object unused)   
    {
        return attributes;
    } // end function


    public void setTrigger(Trigger trigger)
    {
        this.trigger = trigger;
    } // end function


    /**
     * Utility function to update a field named 'lastupdated' if it exists
     */
    private void updateLastModified(final Element el)
    {
        if (supportsLastModified())
        {
            try
            {
                // The time comes from the application clock, not the database.
                el.put("lastupdated", new Timestamp((new Date()).getTime()));
            } // end TRY
            catch (final java.rmi.RemoteException re)
            {
                //* All is well
            } // end TRY/CATCH
        } // end IF
    } // end function

    
    /**
     * Utility method to set the deleted field to false if it exists
     */
    private void addNotDeleted(final Element el)
    {
        //** If we support logical delete, add the notdeleted value
        if (supportsLogicalDelete())
        {
            try
            {
                // A deleted value supplied by the caller is kept; only a missing or null one
                // becomes FALSE.
                if (el.get("deleted") == null)
                { //** For the add statement only
                    el.put("deleted", Boolean.FALSE);
                } // End IF
            } // End TRY
            catch (final java.rmi.RemoteException re)
            {
                //* All is well
            } // End TRY/CATCH
        } // End IF
    } // end function


    /**
     * Utility method to set some behavior for a delete
     */
    public void addDeleteBehavior(final Delete delete)
    {
        deleteList.add(delete);

        return;
    } // end function

    
    /**
     * Utility method to delete based on the behavior
     */
    private void processCascadingDeletes(final int sessionID, final Criteria c, final Transaction t) throws RemoteException
    {
        try
        {
            if (Trace.isDebugEnabled())
            {
                Trace.debug(this, new StringBuffer().append("Processing cascading deletes for ").append(tableName).toString());
            } // end IF

            // With nothing registered, the rows are not even read.
            if (deleteList.size() > 0)
            {
                Element delElement;
                Delete delete;
                // Each row of this table selected by c triggers one delete per registered Delete:
                // 3 rows and 2 entries give 6 calls. Each call goes through the dependent DAO's
                // own delete, so cascades continue further down. Each call also passes
                // remove=false, so dependents with a deleted column are only flagged, whatever
                // remove was here.
                final Vector delElements = get(c, t);

                for (int i = 0; i < delElements.size(); i++)
                {
                    delElement = (Element) delElements.get(i);
                    for (int j = 0; j < deleteList.size(); j++)
                    {
                        delete = (Delete) deleteList.get(j);

                        // Do delete from remote DAO and let the cascading delete behavior take care of the rest.
                        Criteria cRemote = new Criteria(delete.getRemoteFieldName(), CriteriaOperations.EQUALS, delElement.get(delete.getLocalFieldName()));

                        if (Trace.isDebugEnabled())
                        {
                            Trace.debug(this, new StringBuffer().append("Processing cascading deletes for ").append(tableName).append("(").append(delete.getDAO().getTableName()).append(")").toString());
                        } // end IF

                        delete.getDAO().delete(sessionID, cRemote, t);
                    } // end FOR
                } // end FOR
            } // end IF
        } // end TRY
        catch (final Exception e)
        {
            Trace.error(this, "Something bad happened while processing the cascading deletes.", e);
            final String errorMsg = DMSError.extractFaultDetailsFromAxisFault(e);
            // Wrapped as fault 5000 here; delete() wraps it again as an error processing the
            // cascading delete.
            throw DMSError.getFault("5000", new StringBuffer().append("Could not process cascading deletes: ").append(errorMsg).toString());
        } // end TRY/CATCH
    } // end function


    /**
     * Fills every unset column of the element with the column's default value, if one is defined
     */
    private void updateDefaultValues(final Connection conn, final Element el)
    {
        // Only columns not yet set on the element are filled; a column without a usable default
        // stays unset.
        for (int i = 0; i < metadata.getAttributelist().numAttributes(); i++)
        {
            final String attrName = metadata.getAttributelist().getMetaAttribute(i).getName();

            if (!el.isSet(attrName))
            {
                final Object defaultValue = getDefaultAttributeValue(conn, attrName);
                if (defaultValue != null)
                {
                    try
                    {
                        el.put(attrName, defaultValue);
                    } // end TRY
                    catch (final RemoteException ex)
                    {
                        // A failed put is logged, and the insert goes on without that default.
                        Trace.error(this, new StringBuffer().append("Error setting default value in DAO ").append(getTableName()).append(" for column ").append(attrName).append(": ").append(defaultValue.toString()).toString());
                    } // end TRY/CATCH
                } // end IF
            } // end IF
        } // end FOR
    } // end function


    private Object getDefaultAttributeValue(final Connection conn, final String attributeName)
    {
        Object retVal = null;

        final MetaAttribute attInfo = (MetaAttribute)(metadata.getAttributelist().getMetaAttribute(attributeName));

        //** If there is no default, then return null--only writing this way for code clarity's sake
        if (attInfo.getDefault() == null)
        {
            return null;
        } // End IF

        //** Otherwise, clean up the default value
        final String[] token = attInfo.getDefault().split(" ");
        final int lastIndex = token.length -1;

        switch (attInfo.getType())
        {
            case Types.BIT: //-7:
            case Types.BOOLEAN: //16:
                // new Boolean(String) is true only for "true" in any letter case; every other word
                // gives false.
                retVal = new Boolean(token[lastIndex]);
                break;

            // Types not listed get no default; the position of this label within the switch does
            // not matter.
            default:
                // can't make a default value for this type
                return null;

            case Types.INTEGER: //4:
                try
                {
                    String defAttrVal = token[lastIndex];
                    // A nextval(...) default is replaced by the sequence's next value. If that
                    // comes back null, new Integer throws, the error is logged and no default is
                    // set.
                    if ((defAttrVal != null) && defAttrVal.startsWith("nextval(") && defAttrVal.endsWith(")"))
                    {
                        defAttrVal = getDefaultFromSequence(conn, defAttrVal);
                    } // End IF
                    retVal = new Integer(defAttrVal);
                } // End TRY
                catch (final Exception e)
                {
                    Trace.error(this, new StringBuffer().append("Bad default in DAO ").append(getTableName()).append(" for column ").append(attributeName).append(": ").append(attInfo.getDefault()).toString());
                    return null;
                } //** end catch
                break;

            case Types.BIGINT: //-5:
                try
                {
                    // BIGINT defaults are parsed only as literals. A nextval(...) default fails to
                    // parse and is logged, and the column stays unset.
                    retVal = new Long(token[lastIndex]);
                } // End TRY
                catch (final Exception e)
                {
                    Trace.error(this, new StringBuffer().append("Bad default in DAO ").append(getTableName()).append(" for column ").append(attributeName).append(": ").append(attInfo.getDefault()).toString());
                    return null;
                } //** end catch
                break;

            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                // Only "now()" is recognised; any other date or time default leaves retVal null.
                if ("now()".equals(token[lastIndex]))
                {
                    retVal = SQLHelper.now();
                } // End IF
                break;
        } //** end switch

        return retVal;
    } // end function


    private String getDefaultFromSequence(final Connection conn, final String defAttrVal) throws RemoteException
    {
        String retDefault = null;

        // Runs the nextval call on the caller's connection, which advances the sequence even if
        // the insert is later rolled back.
        final String sql = new StringBuffer().append("SELECT ").append(defAttrVal).toString();
        try
        {
            final Statement stmt = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            final ResultSet rst = stmt.executeQuery(sql);
            final int count = SQLHelper.getRowCount(rst);
            // Anything other than exactly one row yields null.
            if (count != 1)
            {
                retDefault = null;
            } // End IF
            else
            {
                rst.next();
                // The value is read by the label "nextval", the name the database gives the
                // unaliased function result.
                retDefault = rst.getString("nextval");
            } // End IF/ELSE
            rst.close();
            stmt.close();
        } // end TRY
        catch (final SQLException sqlEx)
        {
            SQLHelper.logSQLError(new StringBuffer().append("dbException: ").append(sqlEx.toString()).toString());
            SQLHelper.logSQLError(new StringBuffer().append("dbException: Query '").append(sql).append("'").toString());
            throw DMSError.getFault("5000", sqlEx.toString());
        } // end TRY/CATCH
        catch (final Exception e)
        {
            throw DMSError.getFault("5000", new StringBuffer().append("Get exception on statement: ").append(sql).toString(), e);
        } // end TRY/CATCH

        return retDefault;
    } // end function


    /* ************************************************************************************** */
    /*  NCLI methods                                                                          */
    /* ************************************************************************************** */


    /**Function for displaying data in NCLI
     * Returns a table row describing this DAO (Name, type, Cached)
     */
    public String ncli_description()
    {
        //* init return var
        final int COLUMN_WIDTH_TABLENAME = 40;
        // Each field is padded to a fixed column. A 6-character table name gets 34 spaces, so the
        // first "| " starts at column 40 and the second at 60. Names longer than 40 characters are
        // not cut, which shifts the later columns.
        final int COLUMN_WIDTH_CLASSNAME = 20;

        final StringBuffer sb = new StringBuffer();
        sb.append(tableName);
        while (sb.length() < COLUMN_WIDTH_TABLENAME)
        {
            sb.append(' ');
        } // end WHILE

        sb.append("| ");
        sb.append("GenericDAO");
        while (sb.length() < COLUMN_WIDTH_TABLENAME +COLUMN_WIDTH_CLASSNAME)
        {
            sb.append(' ');
        } // end WHILE

        sb.append("| ");
        if (cached)
        {
            sb.append("true");
        } // End IF
        else
        {
            sb.append("false");
        } // End IF

        //* return
        return sb.toString();
    } // end function


    /**Function to ensure that the data in the cache and in the DB matches
     * Returns a table describing this DAO's data
     */
    public String[] ncli_integrityCheck(final int COLUMN_COUNT)
    {
        //* init return
        final String[] rval = new String[COLUMN_COUNT];

        // Fills five entries: table name, cache size, DB row count, match flag and readback flag.
        // COLUMN_COUNT must be at least 5. On any exception the error is logged and the array is
        // returned with the unfilled entries null.
        try
        {
            int columnCounter = 0;

            //** open a connection
            final Connection conn = dataSource.getConnection();

            try
            {
                //** Get all elements from the DB
                final DataKeeper elementsFromDB = getFromDB(conn, new Criteria());

                //** Get the table name and the size iof the cache
                rval[columnCounter++] = tableName;
                // The cache size is reported as 0 for an uncached DAO, and the match flag stays
                // true because nothing is compared.
                rval[columnCounter++] = new Integer(cached ? cachedRowData.size() : 0).toString();
                rval[columnCounter++] = new Integer(elementsFromDB.size()).toString();

                boolean allElementsMatch = true;

                if (cached)
                {
                    final Iterator cachedElements = cachedRowData.iterator();

                    while (cachedElements.hasNext())
                    {
                        //** Get the next cached element to compare
                        final Element curCachedElem = (Element)cachedElements.next();

                        //** Build a criteria on that element
                        final Criteria criteria = buildCriteriaFromElement(curCachedElem);

                        //** Check the in-mem (faster than DB version
                        // find the DB rows matching the cached element
                        final DataKeeper matchingDBElements = criteria.match(elementsFromDB);

                        final boolean cachedElementMatchesDBElement = compareCachedElementToDBElement(curCachedElem, matchingDBElements);
                        if (cachedElementMatchesDBElement == false)
                        { //** We have ain't find no match
                            allElementsMatch = false;
                        } // End IF
                    } // End WHILE
                } // end IF

                rval[columnCounter++] = Boolean.toString(allElementsMatch);
                rval[columnCounter++] = Boolean.toString(isReadbackCheckEnabled());
            } // end TRY
            finally
            {
                conn.close();
            } // end TRY/CATCH
        } // end TRY
        catch (final Exception ex)
        {
            Trace.error(this, new StringBuffer().append("Error in ncli_integrityCheck: ").append(ex.toString()).toString());
        } // end TRY/CATCH

        //** return
        return rval;
    } // end function

    public boolean isReadbackCheckEnabled()
    {
        return readbackCheckEnabled;
    } // end function


    public void setReadbackCheckEnabled(boolean readbackCheckEnabled)
    {
        this.readbackCheckEnabled = readbackCheckEnabled;
    } // end function


    /**
     * Rejects a criteria that names an encrypted column. Every public get, count, update and
     * delete calls this before touching the cache or the DB.
     */
    public void ensureEncryptedColumnNotUsedInCriteria(final Criteria crit) throws RemoteException
    {
        //* get all column names in the criteria
        final Set colNamesSet = crit.getColumnNames();

        //* Loop through column names
        final Iterator colNamesSetIter = colNamesSet.iterator();
        while (colNamesSetIter.hasNext())
        {
            //** if we have an encrypted column in the criteria
            final String colName = (String)colNamesSetIter.next();
            final MetaAttribute attInfo = (MetaAttribute)metadata.getAttributelist().getMetaAttribute(colName);
            // Any encrypt type other than NOT_ENCRYPTED is refused. In SQL a condition on such a
            // column would be compared with the prefixed ciphertext, while in the cache it would
            // be compared with plaintext. Columns unknown to the metadata are not checked here.
            if ((attInfo != null) && (!EncryptType.NOT_ENCRYPTED.equals(attInfo.getEncryptType())))
            { //** as an encrypted column cannot be used in criteria, throw an exception
                final String errorMessage = new StringBuffer().append("Encrypted column used in Criteria: ").append(tableName).append(":").append(colName).toString();
                Trace.error(this, errorMessage);
                // The message names only the table and column, never a value.
                throw DMSError.getFault("5000", errorMessage); //** don't pass the exception, so that no sensitive info is returned to the client
            } // End IF
        } // End WHILE
    } // end function


    /**
     * Private method used to decrypt data
     */
    private Object processDataComingFromDB(final String columnName, final Object object)
    {
        //** If for some reason we can't decrypt the data, the value we were given is returned
        Object rval = object;

        try
        {
            final MetaAttribute attInfo = (MetaAttribute)metadata.getAttributelist().getMetaAttribute(columnName);
            // Only non-empty strings with the prefix are decrypted; other values pass through
            // unchanged. The catch below handles a non-String value in an encrypted column, a
            // non-null value whose column has no metadata, and a failed decrypt; in each case the
            // value is returned as read.
            if ((object != null) && (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType())) && (((String)object).length() > 0) && (((String)object).startsWith(ENCRYPTED_VALUE_PREFIX)))
            {
                String encryptedString = (String)object;

                //** Get rid of prefix
                encryptedString = encryptedString.substring(ENCRYPTED_VALUE_PREFIX.length());

                //** Get the bytes from the string
                final byte[] encrBytes = Base64.getMimeDecoder().decode(encryptedString);

                //** Decrypt'em
                final byte[] decryptedBytes = EncryptionUtil.symDecrypt(encrBytes, DAOManager.getEncryptionKey());

                //** get the string from the bytes
                rval = new String(decryptedBytes);
            } // End IF
        } // End TRY
        catch (final Exception ex)
        {
            //** we really shouldn't get an exception here, but just in case we should continue using the value we were given
            final String errorMessage = new StringBuffer().append("Error decrypting column ").append(tableName).append(":").append(columnName).append("   ").append(ex.toString()).toString();
            Trace.warn(this, errorMessage);

        } // End TRY/CATCH

        return rval;
    } // End function


    /**
     * Method used to encrypt data going to the DB
     */
    public String processDataGoingToDB(final String columnName, final String object) throws RemoteException
    {
        //** Unencrypted columns keep the value we were given
        String rval = object;

        try
        {
            //** Encrypt
            final MetaAttribute attInfo = (MetaAttribute)metadata.getAttributelist().getMetaAttribute(columnName);
            // A null value for an encrypted column, or a column missing from the metadata, fails
            // inside this try and is reported as fault 5000. For unencrypted columns the value is
            // returned unchanged, including null.
            if (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType()))
            {
                //** Encrypt the data
                final byte[] encryptedBytes = EncryptionUtil.symEncrypt(object.getBytes(), DAOManager.getEncryptionKey());

                rval = new StringBuffer().append(ENCRYPTED_VALUE_PREFIX).append(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encryptedBytes)).toString();
            } // End IF
        } // End TRY
        catch (final Exception ex)
        {
            final String errorMessage = new StringBuffer().append("Error encrypting column ").append(tableName).append(":").append(columnName).append("   ").append(ex.toString()).toString();
            // Only table, column and exception text go into the fault; the value being encrypted
            // is left out.
            throw DMSError.getFault("5000", errorMessage); //** don't pass the exception, so that no sensitive info is returned to the client
        } // End TRY/CATCH

        return rval;
    } // End function
} // End Class
