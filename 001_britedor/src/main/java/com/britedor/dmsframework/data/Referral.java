package com.britedor.dmsframework.data;

import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.Trace;

import java.util.Iterator;
import java.util.Vector;

/**
 * Children of a parent element linked by a foreign key. They come either from a preloaded vector
 * of elements, or from a query on the named DAO matching remoteFkName to the parent's localFkName
 * value.
 */
public class Referral 
{
    private Element							parent = null;
	private String							daoName = null;
	private String							localFkName = null;
	private String							remoteFkName = null;
	private Vector							elements = null;
	
	/**
	 * Referral - Instantiate a new empty referral
	 */
	public Referral() {};
	
	/**
	 * Referral - Create a new referral
	 */
	public Referral(String tableName, String localFkName, String remoteFkName, Element parent) {
		this.daoName = tableName;
		this.localFkName = localFkName;
		this.remoteFkName = remoteFkName;
		this.parent = parent;
	}
	
	/**
	 * Referral   - Referral used for cached daos
	 */
	public Referral(Vector elements)
	{
		this.elements = elements;
	}
	
	/**
	 * Get the first element matching this referral
	 */
	public Element getFirstElement()  throws Exception
	{
		// If no selection is set: Execute a database query
		// If there are no results the error will be thrown at the DataAccessObject level
		if (elements != null)
		{
			// A preloaded vector always wins over the query settings; an empty one yields null
			// without querying.
			if (elements.size()>0)
				return (Element)elements.get(0);
			else
				return null;
		}
		if (daoName != null && localFkName != null)
		{
			try
			{
				// Query now and return elements
				DataAccessObjectInterface foreignDao = DAOManager.getDAO(daoName);
				Criteria c = new Criteria();
				OrderBy o = new OrderBy();
				Object fkVal = parent.get(localFkName);
				if (fkVal instanceof Integer)
				{
					Integer fkValue = (Integer)parent.get(localFkName);
					c.and(remoteFkName,CriteriaOperations.EQUALS,new Integer(fkValue.toString()));
				}
				if (fkVal instanceof String)
				{
					String fkValue = (String)parent.get(localFkName);
					c.and(remoteFkName,CriteriaOperations.EQUALS,fkValue);
				}
				o.setOrderBy(remoteFkName);
				c.setOrder(o);
				// Passes error code "5000" and a message naming both keys and the value to
				// getSingleRow.
				Element returnElement = foreignDao.getSingleRow(c,"5000","Could not retrieve object."+"("+localFkName+"|"+fkVal+"|"+remoteFkName+")");
				return returnElement;
			}
			catch (Exception e)
			{
				Trace.error(this,"Could not retrieve the referral from the database.",e);
				// The exception is logged here, then rethrown unchanged to the caller.
				throw e;
			}
		}		
		else
		{
			Trace.error(this,"Invalid criteria or referralName");
			// With neither preloaded elements nor a DAO name plus local key, there is nothing to
			// look up.
			throw new Exception("Invalid criteria or referralName");
		}
	}
	
	/**
	 * Get All Referrals - returns a vector of referrals
	 */
	public synchronized Vector getElements() throws Exception
	{
		return getElements(null);
	}

	/**
	 * Get All Referrals - returns a vector of referrals
	 */
	public synchronized Vector getElements(Criteria crit) throws Exception
	{
		// If no selection is set: Execute a database query
		// If there are no results the error will be thrown at the DataAccessObject level
		if (elements != null)
		{
			// Preloaded elements are filtered in memory; without a criteria, the internal vector
			// itself is returned.
			if (crit != null)
				return crit.match(new DataKeeper(elements));
			else
				return elements;
		}
		if (daoName != null && localFkName != null)
		{
			try
			{
				// Query now and return elements
				DataAccessObjectInterface foreignDao = DAOManager.getDAO(daoName);
				Criteria c = new Criteria();
				// The caller's criteria is combined with the foreign-key match, so rows must
				// satisfy both.
				if (crit != null)
					c.and(crit);
				OrderBy o = new OrderBy();
				Object fkVal = parent.get(localFkName);
				if (fkVal instanceof Integer)
				{
					Integer fkValue = (Integer)parent.get(localFkName);
					c.and(remoteFkName,CriteriaOperations.EQUALS,new Integer(fkValue.toString()));
				}
				if (fkVal instanceof String)
				{
					String fkValue = (String)parent.get(localFkName);
					c.and(remoteFkName,CriteriaOperations.EQUALS,fkValue);
				}
				o.setOrderBy(remoteFkName);
				c.setOrder(o);
				Vector elements = foreignDao.get(c);
				return elements;
			}
			catch (Exception e)
			{
				Trace.error(this,"Could not retrieve the referral from the database.",e);
				throw e;
			}
		}		
		else
		{
			Trace.error(this,"Invalid criteria or referralName");
			throw new Exception("Invalid criteria or referralName");
		}
	}
	
	private void removeDeletedElements()
	{
		Iterator iter = elements.iterator();
		while (iter.hasNext())
		{
			Element el = (Element)iter.next();
			if (el.isInvalid())
			{
				iter.remove();
			}
		}
	}
	
	public synchronized void addReferrals(Vector elements)
	{
		// This replaces the vector, which from then on takes precedence over any query.
		this.elements = elements;
	}

	/**
	 * Set the parent
	 */
	public void setParent(Element element)
	{
		parent = element;
	}
	
	/**
	 * Get the referral name
	 */
	public String getReferralName()
	{
		return daoName;
	}	
}
