package com.britedor.dmsframework.genDAO;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.DAOMetrics;
import com.britedor.dmsframework.data.DataKeeper;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.IndexKeeper;
import com.britedor.dmsframework.data.Transaction;
import com.britedor.dmsframework.metadata.MetaAttributeList;
import com.britedor.dmsframework.metadata.MetaReferral;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;

/**
 *  An interface that defines the methods available on the genDAO entities.
 */
public interface DataAccessObjectInterface {
	/**
	 * This method will be called once, after a GenericDAO-derived class is
	 * instantiated. The DAOManager's initializeDAOs() method does this work.
	 *
	 * @throws RemoteException
	 * Indicate an error may occurred during DAO initialization, raised by the
	 * loading data from database work.
	 *
	 */
	public void initialize() throws RemoteException;

	/**
	 * Indicate if this DAO has been initialized.
	 *
	 * @return boolean
	 * True for initialized.
	 */
	public boolean isInitialized();

	/**
	 * Will return an empty Element that is associated with this particular
	 * DataAccessObject.
	 *
	 * @return Empty Element for this DataAccessObject.
	 */
	public Element getNewElement();

	/**
	 * Sets the element class which will be used by the DataAccessObject
	 * instantiate new elements.
	 *
	 * @param elemClass The element class.
	 */
	public void setCustomElement(Class elemClass);

	/**
	 * Set an auditor for the DataKeepers created using this DAO.
	 *
	 * @param audiCB The AuditingCallback to use.
	 */
	public void setAuditingCallback(AuditingCallback audiCB);
	/**
	 * Gets the records form the DAO that meet the criteria specified. It will
	 * not instantiate the data fields for the Elements
	 * returned until specifically requested.
	 *
	 * @param whereClause
	 * Criteria to be added to the WHERE clause of the retrieval query.
	 *
	 * @return
	 * The collection in a DataKeeper structure containing the records retrieved
	 * from the database.
	 *
	 * @throws RemoteException
	 * Indicate an error may occurred during retrieving data, raised by the
	 * database accessing work.
	 */
	public DataKeeper get(Criteria whereClause) throws RemoteException;

	/**
	 * Gets the records from the DAO involved in the transaction that meet the
	 * criteria specified. It will not instantiate the data fields for the
	 * Elements returned until specifically requested.
	 *
	 * @param criteria Criteria to be added to the WHERE clause of the retrieval
	 * query.
	 * @param transObj Transaction that is related to this select action.
	 *
	 * @return The collection in a DataKeeper structure
	 * containing the records retrieved from the database.
	 * @throws RemoteException Indicate an error may occurred during retrieving
	 * data, raised by the database accessing work.
	 */
	public DataKeeper get(Criteria criteria, Transaction transObj) throws
		RemoteException;

	/**
	 * This does a count(*) on the DAO using the Criteria specified and returns
	 * an int
	 *
	 * @param criteria Criteria to be added to the WHERE clause of the retrieval
	 * query.
	 *
	 * @return The Count of records represented by Criteria.
	 */
	public int count(Criteria criteria) throws RemoteException;

	/**
	 * This does a count(*) on the DAO using the Criteria specified and returns
	 * an int
	 *
	 * @param criteria Criteria to be added to the WHERE clause of the retrieval
	 * query.
	 * @param transObj Used to get a transaction-local view of the data.
	 *
	 * @return The Count of records represented by Criteria.
	 */
	public int count(Criteria criteria, Transaction transObj) throws
		RemoteException;

	/**
	 * Gets the whole table into a DataKeeper.
	 *
	 * @return DataKeeper contain the whole tablets info.
	 */
	public DataKeeper list() throws RemoteException;

	/**
	 * Updates the DAO with the values from the Element provided. If the WHERE
	 * clause is null, then all records in the database are updated. Calls
	 * preUpdate and postUpdate on the Trigger class if one is installed for
	 * this DAO.
	 *
	 * @param sessionID The Session ID.
	 * @param newValues The new values to apply.
	 * @param criteria The Criteria specified for use in the WHERE clause of the
	 * query, i.e. which rows to be updated.
	 *
	 * @return The number of row updated.
	 * @throws RemoteException Indicate an error may occurred during update
	 * action raised by the database operation.
	 */
	public int update(int sessionID, Element newValues, Criteria criteria) throws
		RemoteException;

	/**
	 * Updates the DAO with the values from the Element provided within
	 * transaction. If the WHERE clause is null, then all records in the
	 * database are updated. Calls preUpdate and postUpdate on the Trigger class
	 * if one is installed for this DAO.
	 *
	 * @param sessionID The Session ID.
	 * @param newValues The new values to apply.
	 * @param criteria The Criteria specified for use in the WHERE clause of the
	 * query, i.e. which rows to be updated.
	 * @param transObj Transaction that the update action will be involved
	 *
	 * @return The number of row updated.
	 * @throws RemoteException Indicate an error may occurred during update
	 * action raised by the database operation.
	 */
	public int update(int sessionID, Element newValues, Criteria criteria,
					  Transaction transObj) throws RemoteException;

	/**
	 * Updates the cache with the values from the Element provided. If the WHERE
	 * clause is null, then all records in the database are updated.
	 *
	 * @param newValues The new values to apply.
	 * @param criteria The Criteria specified for use in the WHERE clause of the
	 * query, i.e. which rows to be updated.
	 *
	 * @return The number of row updated.
	 * @throws RemoteException Indicate an error may occurred during update
	 * action raised by the database operation.
	 */
	public int updateCache(Element newValues, Criteria criteria) throws
		RemoteException;

	/**
	 * Updates the cached Element with the values supplied.
	 *
	 * @param newValues values which the caller want to update the cache with.
	 * @param preUpd the cached Element to update.
	 *
	 * @return Number of records updated in the cache.
	 * @throws RemoteException Indicate an error may occurred during update
	 * action raised by the database operation.
	 */
	public int updateCache(Element newValues, Element preUpd) throws
		RemoteException;

	/**
	 * Add a new Element to the DAO. Calls preInsert and postInsert on the
	 * Trigger class if one is installed for this DAO.
	 *
	 * @param sessionID The SessionID of the request to add the new record.
	 * @param el The Element to add to a table associated with this DAO.
	 *
	 * @return The new row id of the new record.
	 * @throws RemoteException Indicate an error may occurred during add action
	 * raised by the database operation.
	 */
	public int add(int sessionID, Element el) throws RemoteException;

	/**
	 * Add a new Element to the DAO within a transaction. Calls preInsert and
	 * postInsert on the Trigger class if one is installed for this DAO.
	 *
	 * @param sessionID SessionID of the request to add
	 * @param el The Element to add to a table associated with this DAO.
	 * @param transObj Transaction that the update action will be involved
	 *
	 * @return The new row id of the new record.
	 * @throws RemoteException Indicate an error may occurred during add action
	 */
	public int add(int sessionID, Element el, Transaction transObj) throws
		RemoteException;

	/**
	 * Add a new Element to the cache.
	 *
	 * @param el The Element to be added to the DAO.
	 * @throws RemoteException Indicate an error may occurred during add action
	 * raised by the database operation.
	 */
	public void addToCache(Element el) throws RemoteException;

	/**
	 *	Deletes the record(s) from the DAO.
	 * Calls preDelete and postDelete on the Trigger class if one is installed for this DAO.
	 * <P>
	 * 	The Criteria specified identifies the records in the ResourceAttibuteList that will be deleted.
	 * </P>
	 *
	 *  @param	sessionID	The session ID of the delete request.
	 *	@param	whereClause	The Criteria specified for use in the WHERE clause of the query, i.e. which rows to be deleted.
	 *  @param	targetOnly	Whether only the target records are deleted.
	 * @throws RemoteException	Indicate an error may occurred during delete action raised by the database operation.
	 *	@return				The number of row deleted.
	 */
	public int delete(int sessionID, Criteria whereClause, boolean targetOnly) throws
		RemoteException;

	/**
	 *	Deletes the record(s) from the DAO.
	 * Calls preDelete and postDelete on the Trigger class if one is installed for this DAO.
	 * <P>
	 * 	The Criteria specified identifies the records in the ResourceAttibuteList that will be deleted.
	 * This deletion is done within transaction unless the current transObj is null.
	 * </P>
	 *
	 *  @param	sessionID	The session ID of the delete request.
	 *	@param	whereClause	The Criteria specified for use in the WHERE clause of the query, i.e. which rows to be deleted.
	 *  @param	targetOnly	Whether only the target records are deleted.
	 *  @param	transObj	The transObj is the transaction that all the actions underneath
	 * 						should be conpleted/rollbacked within.
	 * @throws RemoteException	Indicate an error may occurred during delete action raised by the database operation.
	 *	@return				The number of row deleted.
	 */
	public int delete(int sessionID, Criteria whereClause, boolean targetOnly,
					  Transaction transObj) throws RemoteException;

	/**
	 *	Deletes the record(s) from the DAO.
	 * 	The Criteria specified identifies the records in the ResourceAttibuteList that will be deleted.
	 *
	 *  @param	sessionID		The session ID of the delete request.
	 *	@param	whereClause		The Criteria specified for use in the WHERE clause of the query, i.e. which rows to be deleted.
	 * @throws RemoteException	Indicate an error may occurred during delete action raised by the database operation.
	 *	@return				The number of row deleted.
	 */
	public int delete(int sessionID, Criteria whereClause) throws RemoteException;

	/**
	 *	Deletes the record(s) from the DAO.
	 * 	The Criteria specified identifies the records in the ResourceAttibuteList
	 *	that will be deleted. Deletion will be conducted in the transObj.
	 *
	 *  @param	sessionID	The session ID of the delete request.
	 *	@param	whereClause	The Criteria specified for use in the WHERE clause of the query, i.e. which rows to be deleted.
	 *  @param	transObj	The transObj is the transaction that all the actions underneath
	 * 						should be conpleted/rollbacked within.
	 * @throws RemoteException	Indicate an error may occurred during delete action raised by the database operation.
	 *	@return				The number of row deleted.
	 */
	public int delete(int sessionID, Criteria whereClause, Transaction transObj) throws
		RemoteException;

	/**
	 *	Deletes the record(s) from the DAO cache.
	 * 	The Criteria specified identifies the records in the ResourceAttibuteList that will be deleted.
	 *  @param	whereClause	The Criteria specified for use in the WHERE clause of the query, i.e. which rows to be deleted.
	 * @throws RemoteException	Indicate an error may occurred during delete action raised by the database operation.
	 */
	public void deleteFromCache(Criteria whereClause) throws RemoteException;

	/**
	 *	Get a single Element, or null, from the cache.
	 *  @param	whereClause	 The Criteria specified for use in the WHERE clause of the query, i.e. which row to be obtained.
	 *  @param  faultCode	  The fault code if not exactly one row is found.
	 *  @param  faultMessage	  The fault message if not exactly one row is found.
	 * @throws RemoteException	Indicate an error may occurred during getSingleRow action raised by the database operation.
	 */
	public Element getSingleRow(Criteria whereClause, String faultCode,
								String faultMessage) throws RemoteException;

	/**
	 *	Get a single Element, or null, from the cache within transaction.
	 *
	 *  @param	whereClause	 The Criteria specified for use in the WHERE clause of the query, i.e. which row to be obtained.
	 *  @param  faultCode	  The fault code if not exactly one row is found.
	 *  @param  faultMessage	  The fault message if not exactly one row is found.
	 * @throws RemoteException	Indicate an error may occurred during getSingleRow action raised by the database operation.
	 */
	public Element getSingleRow(Criteria whereClause, Transaction transObj,
								String faultCode, String faultMessage) throws
		RemoteException;

	/**
	 * Returns the referral (foreign key) information relating this DAO to the
	 * given table.
	 *
	 * @param tableName The name of the table whose foreign key information is required.
	 *
	 * @return The foreign key information for the table.
	 */
	public MetaReferral getReferralInfo(String tableName);

	/**
	 * Return all relevant foreign keys for building relations between other
	 * tables.
	 *
	 * @return A list of MetaReferral objects containing the info on the
	 * associated tables.
	 */
	public List getAllReferralInfo();

	/**
	 * If this DAO is configured to handle cached persistence.
	 *
	 * @return If this DAO uses cache persistence
	 */
	public boolean isCached();

	/**
	 * Used to test for the existence of the fieldName in the DAO.
	 *
	 * @param fieldName The field name to use in the validity test.
	 *
	 * @return True if the field exists on the DAO and False if the field is
	 * un-known to the DAO.
	 */
	public boolean isValidField(String fieldName);

	/**
	 *  Utility method for retrieving the table name for this dao
	 *
	 *  @return   the table name
	 */
	public String getTableName();

	/**
	 *  Used to retrieve metrics related to this generic DAO's activities in the
	 *  cache.
	 *
	 *  @return  the DAOMetrics object.
	 */
	public DAOMetrics getDAOMetrics();

	/**
	 *  Utility method for retrieving the index descriptions for this dao.
	 *
	 *  @return   the index descriptions keyed by index name
	 */
	public HashMap getIndexDescriptions();

	/**
	 * Creates and returns a IndexKeeper object that can be used to help
	 * translate Elements into unique Strings based on the index
	 * for the table.
	 *
	 * @return  IndexKeeper object that can be used to help
	 * translate Elements into unique Strings based on the index
	 * for the table.
	 */
	public IndexKeeper createIndexKeeper();

	/**
	 *  Utility method for retrieving the attribute information
	 *  for this DAO object.
	 *
	 *	@param caller An Object designed as a pointer back to the caller for the
	 *  attribute mapping.
	 *
	 *  @return   the attribute list
	 */
	public MetaAttributeList getAttributeInfo(Object caller);

	/**
	 * Sets the Trigger that handles pre and post actions for this DAO.
	 */
	public void setTrigger(Trigger trigger);

	/**
	 * Adds a <code>deleteBehavior</code> to the given <code>GenericDAO</code>.
	 * A single DAO can have multiple <code>deleteBehaviors</code>.
	 *
	 */
	public void addDeleteBehavior(Delete deleteBehavior);

	/**
	 * Returns a one-line readable description of this DAO, used when listing
	 * all DAOs.
	 *
	 * @return The description line for the table that this class represent.
	 */
	public String ncli_description();

	/**
	 * Processes the data i.e. encrypts or decrypts before it is sent to
	 * getter/setter methods.
	 */
	public String processDataGoingToDB(String fieldName, String ObjectValue) throws
		RemoteException;

}
