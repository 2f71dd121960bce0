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

import org.apache.axis.AxisFault;

public class GenericDAO implements DataAccessObjectInterface
{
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

    //*  Public Methods
    public GenericDAO(final DataSource dataSource, final String tableName, final boolean cached, final HashMap indexDescriptions, final MetaAttributeList attributes, final DAOMetaData metadata)
    {
        super();

        //** save the var's
        this.dataSource = dataSource;
        this.tableName = tableName;
        this.cached = cached;
        
        dataStorageElementClass = genericElementClass == null ? (genericElementClass = loadClass("com.britedor.dmsframework.data.GenericElement")) : genericElementClass;

        this.indexDescriptions = indexDescriptions;
        this.metadata = metadata;
        this.attributes = attributes;

        //** init the rowdata vector
        cachedRowData = null;

        daoMetrics = new DAOMetrics(this);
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
                    conn.close();
                }

                //** timer
                daoMetrics.setInitializationDuration((int) initializationTimer.pause());
                daoMetrics.setInitialCacheSize(cachedRowData.size());

                //** Compute the amount of heap memory added by reading in the dataset
                rt.gc(); //** Again let's free memory so we can be as honest as possible
                final long usedMem2 = rt.totalMemory()-rt.freeMemory()-usedMem1;

                //** Write the initial memory statistics to the DAO Metrics class
                if (usedMem2 > 0)
                {
                    daoMetrics.setInitialMemFootprint(usedMem2);
                } // End IF
            } // End IF

            if (initialized == false)
            { //** setup cascading deletes
                try
                {
                    if (metadata.getForeignKeys().size() > 0)
                    {
                        for (int i = 0; i < metadata.getForeignKeys().size(); i++)
                        { //**  for each relationship
                            final MetaForeignKey fkInfo = (MetaForeignKey) metadata.getForeignKeys().get(i);

                            if (fkInfo.getDeleteType() == DeleteType.ON_DELETE_CASCADE)
                            {
                                try
                                { //** setup the cascading delete relationships
                                    final DataAccessObjectInterface dao = DAOManager.getDAO(fkInfo.getName()); //** the other dao which must be deleted
                                    dao.addDeleteBehavior(new Delete(this, fkInfo.getRemoteField(), fkInfo.getLocalField(), fkInfo.getDeleteType()));
                                }
                                catch (Exception e)
                                {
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
            throw e; //** rethrow the exception
        } catch (final SQLException e) {
            throw DMSError.getFault("9000", e.toString());
        } // End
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
            for (int i=0; i<getAttributeInfo(null).numAttributes(); i++)
            {
                final MetaAttribute attInfo = (MetaAttribute)getAttributeInfo(null).getMetaAttribute(i);
                if (EncryptType.ENCRYPTED.equals(attInfo.getEncryptType()))
                {
                    //** temporary data
                    final String nameOfEncryptedColumn = attInfo.getName();

                    //** find values in the DB that should be - but are not encrypted (find all distinct values)
                    sql = new StringBuffer().append("SELECT DISTINCT ").append(nameOfEncryptedColumn).append(" FROM ").append(tableName).toString();
                    prepSt = conn.prepareStatement(sql);
                    final ResultSet queryResults = prepSt.executeQuery();
                    final HashSet originalColumnValues = new HashSet(SQLHelper.getRowCount(queryResults));
                    while (queryResults.next())
                    {
                        final String columnValue = queryResults.getString(nameOfEncryptedColumn);
                        if ((columnValue != null) && (columnValue.length() > 0) && (!columnValue.startsWith(ENCRYPTED_VALUE_PREFIX)))
                        {
                            originalColumnValues.add(columnValue);
                        } // End IF
                    } // End WHILE
                    queryResults.close();
                    prepSt.close();
                    
                    //** Encrypt the unencrypted values in the original columns, if there are any
                    if (originalColumnValues.size() > 0)
                    {
                        sql = new StringBuffer().append("UPDATE ").append(tableName).append(" SET ").append(nameOfEncryptedColumn).append(" = ? WHERE ").append(nameOfEncryptedColumn).append(" = ?").toString();
                        prepSt = conn.prepareStatement(sql);
                        final Iterator originalColumnValuesIter = originalColumnValues.iterator();
                        while (originalColumnValuesIter.hasNext())
                        {
                            final String originalColumnValue = (String)originalColumnValuesIter.next();

                            //** Encrypt the data
                            final byte[] encryptedBytes = EncryptionUtil.symEncrypt(originalColumnValue.getBytes(), DAOManager.getEncryptionKey());
                            final String encryptedColumnValue = new StringBuffer().append(ENCRYPTED_VALUE_PREFIX).append(Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(encryptedBytes)).toString();

                            //** Write the new values to the DB
                            prepSt.setString(1, encryptedColumnValue);
                            prepSt.setString(2, originalColumnValue);
                            prepSt.executeUpdate();
                        } // End WHILE
                    } // End IF
                } // End IF
            } // End FOR
        } // End TRY
        catch (final Exception ex)
        {
            throw DMSError.getFault("5000", new StringBuffer().append("Error in ensureEncryptedColumnsAreEncryptedInDB(): ").append(ex.toString()).toString());
        } // End TRY/CATCH
        finally
        {
            conn.close();
        } // End FINALLY
    } // End method


    public DataSource getDataSource()
    {
        return dataSource;
    } // End function

    //** Element methods
    public Element getNewElement()
    {
        Element newElement = null;
        
        if (dataStorageElementClass == (genericElementClass == null ? (genericElementClass = loadClass("com.britedor.dmsframework.data.GenericElement")) : genericElementClass))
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


    public void setCustomElement(final Class elementBeanClass)
    {
        if (cached == false)
        {
            Trace.warn(new StringBuffer().append("There is no point to setting a custom element for a DAO with caching disabled.  DAO: ").append(tableName).toString());
        } // End IF

        dataStorageElementClass = elementBeanClass;
    } // End function


    public void setAuditingCallback(final AuditingCallback acb)
    {
        auditingCallback = acb;
    } // End function
    

    //**Generic GET functions
    public int count(final Criteria criteria) throws RemoteException
    {
        int count = 0;
        Connection conn = null;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            if (cached)
            {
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


    public int count(final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        int count = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        if (cached)
        {
            count = get(criteria).size();
        } // End IF
        else
        {
            count = getCountFromDB(transaction.getConnection(), criteria);
        } // end IF

        //* Return
        return count;
    } // end function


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

            sql = new StringBuffer().append(sql).append(";").toString();

            final Statement stmt = conn.createStatement();
            final ResultSet rst = stmt.executeQuery(sql);


            SQLHelper.logLine(rst, sql);

            //* Only 1 row so let's call next
            rst.next();

            SQLHelper.logTime(new StringBuffer().append(tableName).append(" SELECT COUNT time: ").append(timeCounter.pause()).toString());

            //* Read the count
            result = rst.getInt(1);
        } // end TRY
        catch (final SQLException e)
        {
            throw DMSError.getFault("5000", e.toString());
        } // end TRY/CATCH

        //* Return
        return result;
    } // end function


    public DataKeeper get(final Criteria criteria) throws RemoteException
    {
        DataKeeper rowVector = new DataKeeper();
        Connection conn = null;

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


    public DataKeeper get(final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        DataKeeper rowVector = null;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        if (cached)
        {
            rowVector = transaction.get(this, criteria);
        } // End IF
        else
        {
            rowVector = getFromDB(transaction.getConnection(), criteria);
        } // end IF

        //* Return
        return rowVector;
    } // End function

    
    private DataKeeper getFromCache(final Criteria criteria) throws SQLException
    {
        //** return the vector of matched rows
        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryGetCount();
                return criteria.match(cachedRowData);
            } // End TRY
            catch (final Exception e)
            {
                throw new SQLException(e.toString());
            } // End TRY/CATCH
        } // End SYNC
    } // End function

    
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

        if (orderClause.length() > 0)
        {
            sql = new StringBuffer().append(sql).append(orderClause).toString();
        } // end IF

        if (dataWindowClause.length() > 0)
        {
            sql = new StringBuffer().append(sql).append(dataWindowClause).toString();
            rowCount = getCountFromDB(conn, criteria);
        } // end IF

        sql = new StringBuffer().append(sql).append(";").toString();

        try
        {
            final Statement stmt = conn.createStatement();
            final ResultSet rst = stmt.executeQuery(sql);

            SQLHelper.logLine(rst, sql);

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

                if (criteria.getProperties() != null)
                { //** we are only retreiving the items specified in properties
                    final ArrayList properties = criteria.getProperties().getProperties();

                    for (int j=0; j<properties.size(); j++)
                        {
                            final String columnName = ((String)properties.get(j));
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

    
    private String util_filterDeleted(final String where)
    {
        String newWhere = where;

        if (supportsLogicalDelete() && (where.indexOf("deleted") == -1))
        {
            // if nothing else, then this is the only expression
            if (where.equals(""))
            {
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


    public DataKeeper list() throws RemoteException
    {
        DataKeeper rowVector = null;

        if (cached)
        {
            synchronized (cachedRowData)
            {
                daoMetrics.incrementQueryGetCount();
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
    public int update(final int sessionID, final Element newValues, final Criteria criteria) throws RemoteException
    {
        int rowsModified = 0;
        Transaction transaction;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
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

                throw DMSError.getFault("5000", new StringBuffer().append("Could not commit the transaction in update for DAO ").append(tableName).append(":").append(exc.toString()).toString());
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


    public int update(final int sessionID, final Element newValues,  final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        int rowsModified = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            updateLastModified(newValues);

            //** get the applicable rows
            final Vector workingset = transaction.get(this, criteria);

            trigger.preUpdate(sessionID, newValues, workingset, criteria, transaction);

            rowsModified = updateDB(transaction.getConnection(), sessionID, newValues, criteria);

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


    public int updateCache(final Element newValues, final Criteria criteria) throws RemoteException
    {
        int retVal = 0;

        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryUpdateCount();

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

    
    public int updateCache(final Element newValues, final Element elementToUpdate) throws RemoteException
    {
        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryUpdateCount();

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

            SQLHelper.logLine(rowsModified, sql);

            auditingCallback.genericAudit(sessionID, 2, whereClause, setClause);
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

            String errorMsg = "";
            if (e instanceof AxisFault)
            {
                AxisFault af = (AxisFault)e;
                org.w3c.dom.Element[] faultDetails = af.getFaultDetails();

                if (faultDetails != null && faultDetails.length >= 2)
                { //** strip the stack trace elements
                    for (int i=1; i<faultDetails.length; i++)
                    {
                        errorMsg = new StringBuffer().append(errorMsg).append(String.valueOf(faultDetails[i].getFirstChild().getNodeValue())).toString();
                        errorMsg = new StringBuffer().append(errorMsg).append("\n").toString();
                    } // End FOR
                } // End IF
            } // End IF

            if ("".equals(errorMsg))
            { //** if we didn't get a message clean out, fall back to the original
                errorMsg = e.toString();
            } // End IF

            throw DMSError.getFault("5000", new StringBuffer().append("Could not commit the transaction in update for DAO ").append(tableName).append(":").append(errorMsg).toString());
        } // end CATCH

        //* Return
        return rowsModified;
    } // end function
    

    //** Add Statement
    public int add(final int sessionID, final Element newValues, final Transaction transaction) throws RemoteException
    {
        updateLastModified(newValues);

        addNotDeleted(newValues);

        updateDefaultValues(newValues);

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

    
    public void addToCache(final Element newValues)
    {
        synchronized (cachedRowData)
        {
            daoMetrics.incrementQueryAddCount();

            cachedRowData.add(newValues);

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

            SQLHelper.logLine(rowsModified, sql);            
            auditingCallback.genericAudit(sessionID, 1, null, new StringBuffer().append(insertColumns).append(" VALUES ").append(insertValues).toString());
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
            Trace.error(this, new StringBuffer().append("ERROR: unexpected exception").append(e.toString()).toString());
        } //** end catch
        finally
        {
            conn.close();
        } //** end finally
        
        //* Return
        return rval;
    } // end function

    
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
    public int delete(final int sessionID, final Criteria criteria, final boolean remove) throws RemoteException
    {
        int rowsDeleted = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        Transaction transaction;
        try
        {
            transaction = new Transaction();
            transaction.begin();
            rowsDeleted = delete(sessionID, criteria, remove, transaction);

            try
            {
                transaction.commit();
            } // end TRY
            catch (final Exception e)
            {
               throw DMSError.getFault("5000", new StringBuffer().append("Could not commit the transaction in update for DAO ").append(tableName).append(":").append(e.toString()).toString());
            } // End CATCH
        } // end TRY
        catch (final RemoteException e)
        {
            throw DMSError.getFault("5000", new StringBuffer().append("Could not delete from ").append(tableName).append(":").append(e.toString()).toString());
        } // end TRY/CATCH

        //* Return
        return rowsDeleted;
    } // end delete


    public int delete(final int sessionID, final Criteria criteria, final boolean remove, final Transaction transaction) throws RemoteException
    {
        int rowsDeleted = 0;

        ensureEncryptedColumnNotUsedInCriteria(criteria);

        try
        {
            try
            {
                processCascadingDeletes(sessionID, criteria, transaction);
            } // end TRY
            catch (final Exception e)
            {
                throw DMSError.getFault("5000", new StringBuffer().append("Error processing cascading delete: ").append(e.toString()).toString());
            } // end TRY/CATCH

            //* get the list of prevailing objects
            final Vector workingset = transaction.get(this, criteria);

            //* Let's invalidate the elements
            for (int i = 0; i < workingset.size(); i++)
            {
                ((Element)(workingset.get(i))).setInvalid();
            } // end FOR

            //* tossing them at the trigger
            trigger.preDelete(sessionID, workingset, criteria, transaction);


            //* Delete the rows from the data-store
            rowsDeleted = deleteFromDB(sessionID, criteria, remove, transaction);


            //** tell the transaction to do something
            if (cached)
            {
                transaction.delete(this, criteria);
            } // end IF

            trigger.postDelete(sessionID, workingset, criteria, transaction);

        } // end TRY
        catch (final SQLException e)
        {
            throw DMSError.getFault("5000", e.toString());
        } // end TRY/CATCH

        //* Return
        return rowsDeleted;
    } // end delete


    public int delete(final int sessionID, final Criteria criteria) throws RemoteException
    {
        return delete(sessionID, criteria, false);
    } // end delete

    
    public int delete(final int sessionID, final Criteria criteria, final Transaction transaction) throws RemoteException
    {
        return delete(sessionID, criteria, false, transaction);
    } // end delete


    public void deleteFromCache(final Criteria criteria) throws RemoteException
    {
        synchronized (cachedRowData)
        {
            try
            {
                daoMetrics.incrementQueryDeleteCount();

                final DataKeeper rowVector = criteria.match(cachedRowData);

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


    private int deleteFromDB(final int sessionID, final Criteria criteria, final boolean remove, final Transaction transaction) throws SQLException
    {
        int rowsDeleted = 0;

        daoMetrics.incrementQueryDeleteCount();

        //* timer
        final TimeElapsedCounter timeCounter = new TimeElapsedCounter();

        if ((remove) || (supportsLogicalDelete() == false))
        { //** physically remove the records
            //* get the required info, create the statement and execute it
            final String whereClause = criteria.buildWhereClause();
            String sql = new String();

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

                SQLHelper.logLine(rowsDeleted, sql);
                auditingCallback.genericAudit(sessionID, 3, whereClause, null);
            } // end TRY
            catch (final SQLException sqlEx)
            {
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
                throw new SQLException(re.toString());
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


    public Element getSingleRow(final Criteria criteria, final String faultCode, final String faultMessage, final Transaction transaction) throws RemoteException  
    {
        final Vector rows = get(criteria, transaction);

        //* Get the results
        if (rows.size() != 1)
        {
            throw DMSError.getFault(faultCode, faultMessage);
        } // end IF

        return (Element)(rows.get(0));
    } // end getSingleRow


    //** Metadata and Referral methods

    public MetaReferral getReferralInfo(final String table)
    {
        try
        {
            final List refs = metadata.getReferrals();

            for (int j = 0; j < refs.size(); j++)
            {
                final MetaReferral metaRef = (MetaReferral) refs.get(j);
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


    public List getAllReferralInfo()
    {
        return metadata.getReferrals();
    } // end


    public boolean isCached()
    {
        return this.cached;
    } // end function


    private boolean supportsLastModified()
    {
        return isValidField("lastupdated");
    } // end function

    
    private boolean supportsLogicalDelete()
    {
        return isValidField("deleted");
    } // end function


    public boolean isValidField(final String columnName)
    {
        //** If the meta information for this table doesn't have information specific to this column
        if (attributes.getMetaAttribute(columnName) == null)
        { //** return false
            return false;
        } // End IF

        //* return
        return true;
    } // end function

    //** Public Metadata methods
    public String getTableName()
    {
        return this.tableName;
    } // end function

    
    public DAOMetrics getDAOMetrics()
    {
        return this.daoMetrics;
    } // end function


    public HashMap getIndexDescriptions()
    {
        return indexDescriptions;
    } // end function


    public IndexKeeper createIndexKeeper()
    {
        return new IndexKeeper(indexDescriptions);
    } // end function


    public MetaAttributeList getAttributeInfo(final Object unused)   
    {
        return attributes;
    } // end function


    public void setTrigger(Trigger trigger)
    {
        this.trigger = trigger;
    } // end function


    private void updateLastModified(final Element el)
    {
        if (supportsLastModified())
        {
            try
            {
                el.put("lastupdated", new Timestamp((new Date()).getTime()));
            } // end TRY
            catch (final java.rmi.RemoteException re)
            {
                //* All is well
            } // end TRY/CATCH
        } // end IF
    } // end function

    
    private void addNotDeleted(final Element el)
    {
        //** If we support logical delete, add the notdeleted value
        if (supportsLogicalDelete())
        {
            try
            {
                if (el.get("deleted") != null)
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


    public void addDeleteBehavior(final Delete delete)
    {
        deleteList.add(delete);

        return;
    } // end function

    
    private void processCascadingDeletes(final int sessionID, final Criteria c, final Transaction t) throws RemoteException
    {
        try
        {
            if (Trace.isDebugEnabled())
            {
                Trace.debug(this, new StringBuffer().append("Processing cascading deletes for ").append(tableName).toString());
            } // end IF

            if (deleteList.size() > 0)
            {
                Element delElement;
                Delete delete;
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
            throw DMSError.getFault("5000", new StringBuffer().append("Could not process cascading deletes: ").append(e.toString()).toString());
        } // end TRY/CATCH
    } // end function


    private void updateDefaultValues(final Element el)
    {
        for (int i = 0; i < metadata.getAttributelist().numAttributes(); i++)
        {
            if (!el.isSet(metadata.getAttributelist().getMetaAttribute(i).getName()))
            {
                try
                {
                    el.put(metadata.getAttributelist().getMetaAttribute(i).getName(), getDefaultAttributeValue(metadata.getAttributelist().getMetaAttribute(i).getName()));
                } // end TRY
                catch (final Exception e)
                {
                    //* okay there is no default
                } // end TRY/CATCH
            } // end IF
        } // end FOR
    } // end function


    private Object getDefaultAttributeValue(final String attributeName) throws Exception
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
                retVal = new Boolean(token[lastIndex]);
                break;

            default:
                throw new Exception("no default");

            case Types.INTEGER: //4:
                try
                {
                    retVal = new Integer(token[lastIndex]);
                } // End TRY
                catch (final Exception e)
                {
                    throw new Exception("no default");
                } //** end catch
                break;

            case Types.BIGINT: //-5:
                try
                {
                    retVal = new Long(token[lastIndex]);
                } // End TRY
                catch (final Exception e)
                {
                    throw new Exception("no default");
                } //** end catch
                break;
        } //** end switch

        return retVal;
    } // end function


    /**Function for displaying data in NCLI
     */
    public String ncli_description()
    {
        //* init return var
        final int COLUMN_WIDTH_TABLENAME = 40;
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
     */
    public String[] ncli_integrityCheck(final int COLUMN_COUNT)
    {
        //* init return
        final String[] rval = new String[COLUMN_COUNT];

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
            if ((attInfo != null) && (!EncryptType.NOT_ENCRYPTED.equals(attInfo.getEncryptType())))
            { //** as an encrypted column cannot be used in criteria, throw an exception
                final String errorMessage = new StringBuffer().append("Encrypted column used in Criteria: ").append(tableName).append(":").append(colName).toString();
                Trace.error(this, errorMessage);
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
            throw DMSError.getFault("5000", errorMessage); //** don't pass the exception, so that no sensitive info is returned to the client
        } // End TRY/CATCH

        return rval;
    } // End function

    //** Class lookup used for the GenericElement type
    static Class genericElementClass;
    static Class loadClass( String className )
    {
        try
        {
            return Class.forName( className );
        }
        catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    } // end function
} // End Class
