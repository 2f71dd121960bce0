package com.britedor.dmsframework.data;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.util.Trace;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * Transactional support object.
 */
public class Transaction
{
	
	private HashMap atomicChangesByTable;
	private Connection conn;
	
	// Holds elements while in the transaction [String tablename, DataKeeper data]
	private HashMap transactionCache = new HashMap();
	//Holds the state of the transaction
	private static final int CONSTRUCTED_STATE = 1;
	private static final int BEGUN_STATE       = 2;
	private static final int FINISHED_STATE    = 3;
	private int   state;

	public Transaction() throws RemoteException
	{
		atomicChangesByTable = new HashMap();
		try
		{
			this.conn = DAOManager.getDataSource().getConnection();
		} catch (SQLException e)
		{
			throw DMSError.getFault("5000");
		}
		this.state = CONSTRUCTED_STATE;
	}
	
	public void begin() throws RemoteException
	{
		if (state != CONSTRUCTED_STATE)
		{
			throw DMSError.getFault("5000", "Transaction object in invalid state for begin().");
		}
		
		try
		{
			conn.setAutoCommit(false);
		} catch (SQLException e)
		{
			throw DMSError.getFault("5000");
		}
		
		this.state = BEGUN_STATE;
	}
	
	public void rollback()
	{
		Trace.warn(this, "Rolling back transaction!");
		if (state != BEGUN_STATE)
		{
			Trace.error(this, "Transaction object in invalid state for rollback().");
		}
		try
		{
			conn.rollback();	
			conn.close();
		} 
		catch (SQLException e)
		{
			Trace.error(this, "Error performing rollback: " + e.toString());
		}
		this.state = FINISHED_STATE;
		atomicChangesByTable = null;
	}
	
	public void commit() throws RemoteException
	{
		if (state != BEGUN_STATE)
		{
			throw DMSError.getFault("5000", "Transaction object in invalid state for commit_new().");
		}
		this.state = FINISHED_STATE;
		try
		{
			conn.commit();
			conn.close();
			this.commitChangesToDAOCaches();
			atomicChangesByTable = null;
		} catch (SQLException e)
		{
			throw DMSError.getFault("5000", "Error performing commit.");
		}

	}
	
	/**
	 * Applies the elements held by this transaction to the caches of cached DAOs,
	 * then runs through our HashMap of AtomicChanges grouped by DAO name and
	 * notifies each DAO of successful changes so it can update its cache
	 * accordingly.
	 */
	private void commitChangesToDAOCaches() throws RemoteException
	{
		Iterator daoItr = transactionCache.keySet().iterator();
		while (daoItr.hasNext())
		{
			String daoName = (String)daoItr.next();
			DataAccessObjectInterface dao = DAOManager.getDAO(daoName);
			if (dao.isCached())
			{
				Vector elements = (Vector)transactionCache.get(daoName);
				for (int i=0;i<elements.size();i++)
				{
					TransactionElement te = (TransactionElement)elements.get(i);
					switch (te.getState())
					{
					// new element
					case 1: dao.addToCache(te.applyNewToOld()); break;
					// modified element
					case 2: te.applyWorkingCopyToActual();     break;
					// invalidated element
					case 3: 
								Element el = te.getOld();
								el.setInvalid();
								break;
					}
				}
			}
		}
		Iterator alteredTableIter = atomicChangesByTable.keySet().iterator();
		while (alteredTableIter.hasNext())
		{
			String tableName = (String)alteredTableIter.next();
			DataAccessObjectInterface daoInterface = DAOManager.getDAO(tableName); 
			Vector atomicChangeVector = (Vector)atomicChangesByTable.get(tableName);
			Iterator atomicChangesIterator = atomicChangeVector.iterator();
			while (atomicChangesIterator.hasNext())
			{
				AtomicChange atomicChange = (AtomicChange)atomicChangesIterator.next();
				switch (atomicChange.getChangeType())
				{
					// add
					case 1:
						Trace.error(this,"We shouldn't be in add - tell Dana.  NOW");
						daoInterface.addToCache(atomicChange.getNewValues());
	
						break;
					// update
					case 2:
						Trace.error(this,"We shouldn't be in update - tell Dana.  NOW");
						daoInterface.updateCache(atomicChange.getNewValues(), atomicChange.getCriteria());
						break;
					// delete
					case 3:
						daoInterface.deleteFromCache(atomicChange.getCriteria());
						break;
					default:
						throw DMSError.getFault("5000", "Invalid AtomicChange type encountered in commitChangesToDAOCaches().");
				}
			}
		}
	}
	
	public void addAtomicChangeByTable(AtomicChange atomicChange)
	{
		Vector atomicChangeVector = (Vector)atomicChangesByTable.get(atomicChange.getTableName());
		if (atomicChangeVector == null)
		{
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
	public Connection getConnection()
	{
		return this.conn;
	}

	/**
	 * Transaction object must maintain it's own "pseudo-cache" for preserving
	 * uncommitted data.  
	 * Note: TransactionElements should not be added for elements that already exist.
	 * 
	 * @param el the new object to add
	 */
	private void addToTransCache(TransactionElement el)
	{
		DataKeeper els = (DataKeeper)transactionCache.get(el.getDAO().getTableName());
		if (els == null) {
			els = new DataKeeper(el.getDAO());
			transactionCache.put(el.getDAO().getTableName(), els);
		}
		els.add(el);
	}
	
	/**
	 * Used to return all data incl. those currently involved in transaction
	 */
	public DataKeeper get(DataAccessObjectInterface dao, Criteria c)
	{
		DataKeeper cMatch = new DataKeeper(dao);
		try
		{
			DataKeeper dk = c.match((DataKeeper)transactionCache.get(dao.getTableName()));
			cMatch.addAll(dk);
			Iterator cacheItr = dk.iterator();
			//Get list of "real" results and merge to track differences between them
			//and this transaction's "modified" elements.
			DataKeeper daoData = dao.get(c);
			boolean matches = false;
			Iterator itr = daoData.iterator();
			while (itr.hasNext())
			{
				Element tmpEl = (Element)itr.next();
				if (dk != null && dk.size() > 0)
				{
					matches = false;
					cacheItr = dk.iterator();
					while (cacheItr.hasNext())
					{
						TransactionElement cacheEl = (TransactionElement)cacheItr.next();
						if (cacheEl.getOld().equals(tmpEl))
						{
							matches = true;
							break;
						}
					}
					if (!matches)
					{
						TransactionElement te = new TransactionElement(tmpEl);
						addToTransCache(te);
						cMatch.add(te);
					}
				} else
				{
					TransactionElement te = new TransactionElement(tmpEl);
					addToTransCache(te);
					cMatch.add(te);
				}
			}
		} catch (Exception e)
		{
			Trace.error(this,"Exception getting items from DAO/transaction object"+e.toString());
		}
		return cMatch;
	}
	
	public void update(Element newValues, Criteria c)
	{
		try
		{
			if (transactionCache.get(newValues.getDAO().getTableName()) != null)
				c.applyNewValuesToMatchingRows(newValues,(DataKeeper)transactionCache.get(newValues.getDAO().getTableName()));
		} catch (Exception e)
		{
			Trace.error(this,"Exception updating items in transaction object: "+e.toString());
		}
	}
	
	public void delete(DataAccessObjectInterface dao, Criteria c)
	{
		// 3: delete change
		AtomicChange atomicChange = new AtomicChange(3,dao.getTableName(), c, null);	
		addAtomicChangeByTable(atomicChange);
	}
	
	public void add(Element newValues)
	{
		TransactionElement te = new TransactionElement(newValues);
		// 1: new element
		te.updateState(1);
		addToTransCache(te);
	}
	protected void finalize()
	{
		if (state != FINISHED_STATE)
		{
			Trace.error(this,"Transaction garbage collected, but not in final state!");
			rollback();
		}
	}
}
