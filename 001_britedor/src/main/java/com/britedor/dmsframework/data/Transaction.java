package com.britedor.dmsframework.data;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.util.DBHelper;
import com.britedor.util.Trace;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Transactional support object.
 */
public class Transaction
{
	
	/**
	 * Change records are grouped by table name and applied to cached DAOs only after a successful
	 * commit. The map is set to null once the transaction ends.
	 */
	private HashMap atomicChangesByTable;
	private Connection conn;
	
	// Holds elements while in the transaction [String tablename, DataKeeper data]
	private HashMap transactionCache = new HashMap();
	//Holds the state of the transaction
	//states of the transaction object.
	private static final int CONSTRUCTED_STATE = 1;
	private static final int BEGUN_STATE       = 2;
	private static final int FINISHED_STATE    = 3;
	/**
	 * The state is -1 until initialize succeeds, then moves from CONSTRUCTED to BEGUN to FINISHED;
	 * rollback may go straight from CONSTRUCTED to FINISHED.
	 */
	private int   state = -1;
	private String name = null;
	
	private static int transactionID = 0; //create a transaction id (just a counter atm)
	private int id = 0;

	/**
	 * Constructor for Transaction
	 */
	public Transaction(String semanticName) throws RemoteException
	{
		this.name = new String(semanticName);
		initialize();
	}

	/**
	 * Constructor for Transaction, if called can't supply semantic name
	 */
	public Transaction() throws RemoteException
	{
		initialize();
	}
	
	public void initialize() throws RemoteException
	{
		//generate id
		synchronized (Transaction.class) {
			// The class lock gives each transaction a distinct id even when transactions are built
			// on several threads at once.
			transactionID++;
			this.id = transactionID;
		}
		atomicChangesByTable = new HashMap();
		try
		{
			// The connection is taken at construction, before begin(). If this fails, the state
			// stays -1 and a fault is thrown.
			conn = DBHelper.getConnection(DAOManager.getDataSource());
		} catch (RemoteException e)
		{
			conn = null;
			Error("Transaction object could not be created successfully: " + e.toString());
			throw DMSError.getFault("5000", "Transaction object " + this.id + " could not be created successfully: " + e.toString());
		}
		this.state = CONSTRUCTED_STATE;
	}
	
	/**
	 * Begin the transaction.
	 */
	public void begin() throws RemoteException
	{
		if (state != CONSTRUCTED_STATE)
		{
			throw DMSError.getFault("5000", "Transaction object " + this.id + " in invalid state for begin().");
		}
		
		try
		{
			// Without this, each statement on the connection would commit by itself and rollback
			// could not undo it.
			conn.setAutoCommit(false);
		} catch (SQLException e)
		{
			Error("Could not begin the transaction.");
			throw DMSError.getFault("5000", e.toString());
		}
		
		this.state = BEGUN_STATE;
	}
	
	/**
	 * Roll back all actions contained in this transaction.
	 *
	 */
	public void rollback()
	{
		Warn("Rolling back transaction!");
		// A wrong state is only logged; the rollback and close still go ahead. This lets finalize
		// release the connection of a transaction that was never begun.
		if (state != BEGUN_STATE)
		{
			Error("Transaction object in invalid state for rollback.");
		}
		try
		{
			conn.rollback();	
			// Warnings are read before close, because a closed JDBC connection no longer reports
			// them.
			SQLWarning warn = conn.getWarnings();
			conn.close();
			if (warn != null && warn.getMessage() != null)
			{
				Error("Transaction object db warning: " + warn.getMessage());
			}
			conn = null;
		} 
		catch (SQLException e)
		{
			Error("Error performing rollback on transaction: " + e.toString());
			try { conn.close(); } catch (SQLException ce) { }
		}
		this.state = FINISHED_STATE;
		atomicChangesByTable = null;
		
		if (Trace.isDebugEnabled())
		{
			dump();
		}
	}
	
	/**
	 * Commit all actions contained in this transaction.
	 * @throws RemoteException
	 */
	public void commit() throws RemoteException
	{
		if (state != BEGUN_STATE)
		{
			throw DMSError.getFault("5000", "Transaction object " + this.id + " in invalid state for commit.(" + state + ")");
		}
		// The state is set before the database commit, so a commit that fails cannot be retried
		// through this object.
		this.state = FINISHED_STATE;
		try
		{
			// Caches are updated only after this commit succeeds. A RemoteException from that step
			// is not caught here; it reaches the caller with the connection already closed.
			conn.commit();
			conn.close();
			
			//Commit the Transaction Object's cache data to DAOs.
			this.commitChangesToDAOCaches();
			atomicChangesByTable = null;
		} catch (SQLException e)
		{
			try { conn.rollback(); conn.close(); } catch (SQLException re) { }
			throw DMSError.getFault("5000", "Error performing commit.");
		}

	}
	
	/**
	 * Applies the elements held by this transaction to the caches of cached DAOs,
	 * then runs through our HashMap of AtomicChanges grouped by DAO name and
	 * notifies each DAO of successful changes so it can update its cache
	 * accordingly.
	 * Apply transactional atomic changes to the underlying cached DAO mirrors
	 * so that cached DAOs will be accurate.
	 * @throws RemoteException
	 */
	private void commitChangesToDAOCaches() throws RemoteException
	{
		//Uncached DAOs don't need to commit cache data to their DAOs. For those
		//DAOs v/ TransactionElements, commit transaction elements' values to corresponding DAO element
		Iterator daoItr = transactionCache.keySet().iterator();
		while (daoItr.hasNext())
		{
			String daoName = (String)daoItr.next();
			DataAccessObjectInterface dao = DAOManager.getDAO(daoName);
			// Only cached DAOs hold in-memory copies that need these changes.
			if (dao.isCached())
			{
				Vector elements = (Vector)transactionCache.get(daoName);
				for (int i=0;i<elements.size();i++)
				{
					// ADD appends the merged element to the DAO cache, UPDATE copies the working
					// values onto the cached element, and DELETE marks the cached element invalid.
					TransactionElement te = (TransactionElement)elements.get(i);
					switch (te.getState())
					{
					// new element
					//Append the new value to the DAO
					case TransactionElement.ADD: dao.addToCache(te.applyNewToOld()); break;
					// modified element
					//Add 'new' values to actual values.
					case TransactionElement.UPDATE: te.applyWorkingCopyToActual();     break;
					// invalidated element
					//invalidate the actual element
					case TransactionElement.DELETE: 
								Element el = te.getOld();
								el.setInvalid();
								break;
					default:
								break;
					}
				}
			}
		}

		//For those DAOs w/ AtomicChanges, handle updates/deletes.
		Iterator alteredTableIter = atomicChangesByTable.keySet().iterator();
		while (alteredTableIter.hasNext())
		{
			String tableName = (String)alteredTableIter.next();
			DataAccessObjectInterface daoInterface = DAOManager.getDAO(tableName); 
			//Grab the vector of atomicChanges for this modified table
			Vector atomicChangeVector = (Vector)atomicChangesByTable.get(tableName);
			Iterator atomicChangesIterator = atomicChangeVector.iterator();
			//Iterate over the atomicChange elements for this table and apply each to the daoInterface.
			while (atomicChangesIterator.hasNext())
			{
				AtomicChange atomicChange = (AtomicChange)atomicChangesIterator.next();
				switch (atomicChange.getChangeType())
				{
					// add
					case 1:
						//add: no error checking is performed.  DeleteFromCache may have left cachedDAO in inconsistent state.
						Error("We shouldn't be in add.");
						daoInterface.addToCache(atomicChange.getNewValues());
	
						break;
					// update
					case 2:
						//update: no error checking is performed.  DeleteFromCache may have left cachedDAO in inconsistent state.
						Error("We shouldn't be in update.");
						daoInterface.updateCache(atomicChange.getNewValues(), atomicChange.getCriteria());
						break;
					// delete
					case 3:
						//delete
						daoInterface.deleteFromCache(atomicChange.getCriteria());
						break;
					default:
						// An unknown change type fails after the database has already committed,
						// so any changes not yet reached are never applied to the caches.
						throw DMSError.getFault("5000", "Invalid AtomicChange type encountered in commitChangesToDAOCaches().");
				}
			}
		}
	}
	
	/**
	 * Add Atomic Change to Transaction so that it can be tracked
	 * @param atomicChange
	 */
	public void addAtomicChangeByTable(AtomicChange atomicChange)
	{
		// Changes keep their arrival order within each table.
		Vector atomicChangeVector = (Vector)atomicChangesByTable.get(atomicChange.getTableName());
		//if this is our first change...
		if (atomicChangeVector == null)
		{
			//create the vector, add obj, put in map
			atomicChangeVector = new Vector();
			atomicChangeVector.add(atomicChange);
			atomicChangesByTable.put(atomicChange.getTableName(), atomicChangeVector);
		}
		else 
		{
			atomicChangeVector.add(atomicChange);
		}
	}
	
	// The connection used by this transaction.
	/**
	 * Gets the connection for this transaction object
	 */
	public Connection getConnection()
	{
		return this.conn;
	}

	/**
	 * Transaction object must maintain it's own "pseudo-cache" for preserving
	 * uncommitted data.  
	 * Note: TransactionElements should not be added for elements that already exist.
	 * 
	 * Add an element to the transaction cache
	 * @param el the new object to add
	 */
	private void addToTransCache(TransactionElement el)
	{
		//get the elements cached for this table
		DataKeeper els = (DataKeeper)transactionCache.get(el.getDAO().getTableName());
		//if this is our first element...
		if (els == null) {
			//create the DataKeeper, add obj, put in map
			els = new DataKeeper(el.getDAO());
			transactionCache.put(el.getDAO().getTableName(), els);
		}
		//store the element in the DataKeeper
		els.add(el);
	}
	
	/**
	 * Used to return all data incl. those currently involved in transaction
	 * Gets a set of elements from the Transaction object that meet the criteria specified.
	 * This method goes to the database and then checks that the elements retreived are in the
	 * transaction object's cache. If not then it adds them and returns this objects version of
	 * the element. Hence doing very small repetitive calls to this class is not very efficient.
	 * 
	 * @param dao
	 * @param c Criteria
	 * @return DataKeeper
	 */
	public DataKeeper get(DataAccessObjectInterface dao, Criteria c)
		throws RemoteException
	{
		DataKeeper cMatch = new DataKeeper(dao);
		DataWindow window = c.getDataWindow();
		try
		{
			//the window is applied once, to all the rows found; an uncached DAO reads all its rows through our connection
			c.setDataWindow(null);
			// For an uncached DAO there is nothing to match from the transaction cache, and every
			// row read from the DAO is wrapped below.
			DataKeeper transCacheElems = dao.isCached() ? (DataKeeper)transactionCache.get(dao.getTableName()) : null;
			DataKeeper matchedTransCacheElems = c.match(transCacheElems);
			cMatch.addAll(matchedTransCacheElems);
			//Get list of "real" results and merge to track differences between them
			//and this transaction's "modified" elements.
			DataKeeper daoData = null;
			if (dao.isCached())
			{
				daoData = dao.get(c); //get from locally cached data
			}
			else
			{
				daoData = dao.get(c, this); //NOTE: don't pass this transaction unless the dao is NOT cached
			}
			c.setDataWindow(window);
			boolean alreadyInTransCache = false;
			//go through all, if found in transaction cache use TE from cache, otherwise create them with them
			Iterator itr = daoData.iterator();
			while (itr.hasNext())
			{
				Element daoDataElem = (Element)itr.next();
				alreadyInTransCache = false;
				if (transCacheElems != null && transCacheElems.size() > 0)
				{
					Iterator transCacheItr = transCacheElems.iterator();
					while (transCacheItr.hasNext())
					{
						TransactionElement cacheEl = (TransactionElement)transCacheItr.next();
						// This is an identity test: a DAO row counts as already held only if it is
						// the very object a cached TransactionElement wraps.
						if (cacheEl.getOld() == daoDataElem)
						{
							alreadyInTransCache = true;
							break;
						}
					}
				}
				if (!alreadyInTransCache)
				{
					// A new row is wrapped and held, so a later get on a cached DAO returns this
					// same wrapper with its pending changes.
					TransactionElement te = new TransactionElement(daoDataElem);
					addToTransCache(te);
					cMatch.add(te);
				}
			}
			
			// finally if necessary apply some sort of post processing here to the criteria
			if (c.isDistinctSelection() || c.getDataWindow() != null || c.getOrder() != null)
			{
				// The window was restored above, so it limits the merged rows, not each source
				// separately.
				cMatch = c.match(cMatch);
			}
		} catch (Exception e)
		{
			// The caller's window is restored on failure too, since the criteria object belongs to
			// the caller.
			c.setDataWindow(window);
			Error("Exception getting items from DAO/transaction object: " + e.toString());
			throw DMSError.getFault("5000", "Exception getting items from DAO/transaction object: " + e.toString());
		}
		return cMatch;
	}
	
	/**
	 * Update the elements that fit the Criteria c in the transaction passing in the values in newValues
	 * @param newValues
	 * @param c
	 */
	public void update(Element newValues, Criteria c)
		throws RemoteException
	{
		try
		{
			// Only elements already held in this transaction are changed; a table with none held
			// here is left alone.
			if (transactionCache.get(newValues.getDAO().getTableName()) != null)
				c.applyNewValuesToMatchingRows(newValues,(DataKeeper)transactionCache.get(newValues.getDAO().getTableName()));
		} catch (Exception e)
		{
			Error("Exception updating items in transaction object " + this.id + ": " + e.toString());
			throw DMSError.getFault("5000", "Exception updating items in transaction object " + this.id + ": " + e.toString());
		}
	}
	
	/**
	 * Delete the elements that match the criteria within the given transaction.
	 * @param dao
	 * @param c
	 */
	public void delete(DataAccessObjectInterface dao, Criteria c)
	{
		//create AtomicChange for delete operation.
		// 3: delete change
		AtomicChange atomicChange = new AtomicChange(3,dao.getTableName(), c, null);	
		//Keep track of it so we can apply to DAO cache when necessary.
		addAtomicChangeByTable(atomicChange);
	}
	
	/**
	 * Add an element to the data modeling layer.
	 * @param newValues
	 */
	public void add(Element newValues)
	{
		//Add "transaction element" to our group of transactions, marked as new.
		TransactionElement te = new TransactionElement(newValues);
		// 1: new element
		te.updateState(1);
		// The new element stays within this transaction until commit.
		addToTransCache(te);
	}
	protected void finalize()
	{
		// Releases the connection of a transaction dropped before commit or rollback.
		if (state != FINISHED_STATE)
		{
			Error("Transaction garbage collected, but not in final state!");
			rollback();
		}
	}
	
	public void dump()
	{
		String componentName;
		
		Iterator iter = transactionCache.keySet().iterator();
		
		while (iter.hasNext())
		{
			componentName = (String) iter.next();
			Debug("               Component: " + componentName);
		}
	}
	
	private void Error(String msg)
	{
		Trace.error(this, formatMessage(msg));
	}
	
	private void Warn(String msg)
	{
		Trace.warn(this, formatMessage(msg));
	}
	
	private void Debug(String msg)
	{
		Trace.debug(this, formatMessage(msg));
	}
	
	private String formatMessage(String msg)
	{
		String ret = new String();
		
		if (name != null)
		{
			// Example: "Transaction save (7-2): msg" for id 7 in the begun state.
			ret = "Transaction " + name + " (" + this.id + "-" + state + "): " + msg;
		}
		else
		{
			ret = "Transaction (" + this.id + "-" + state + "): " + msg;
		}
			
		return ret;
	}
}
