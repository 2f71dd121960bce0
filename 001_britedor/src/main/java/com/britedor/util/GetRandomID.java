/*
 * Finds a value not yet present in a table column by drawing random numbers from DMSRandomID and
 * asking the table's DAO for rows whose column equals the candidate, stopping at the first draw
 * with no match. Each variant makes at most 1500 draws; if the last one still collides, a -1
 * sentinel is left and fault 3033 is thrown.
 */
package com.britedor.util;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.genDAO.DAOManager;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;

import java.rmi.RemoteException;
import java.util.Vector;

public class GetRandomID
{
	public static int getRandomID(String table, String columnName) throws RemoteException
	{
		int randomID = 0;
		int retry = 0;
		do
		{
			randomID = DMSRandomID.getInstance().getID();
			Criteria criteria = new Criteria();
			criteria.and(columnName,CriteriaOperations.EQUALS,new Integer(randomID));
			DataAccessObjectInterface dao =  DAOManager.getDAO(table);
			Vector results = dao.get(criteria);
			if(results.size() == 0)
			{
				//not used before
				break;
			}
			else
				randomID = -1;
		}
		while(++retry < 1500);

		// randomID is -1 only when the 1500th draw collided, since a free value breaks out before
		// the reset.
		if(randomID == -1)
		{
			throw DMSError.getFault("3033","Could not produce a random "+columnName+" that did not already exist");
		}
		return randomID;
	}
	
	public static String getRandomIDWithPrefix(String table, String columnName, String prefix, int width) throws RemoteException
	{
		String randomID = "";
		int tempInt = 0, retry = 0;
		do
		{
			/** getting the number of permutations for the length desired */
			Double tmpDouble = new Double(Math.pow(10,width));
			tempInt = DMSRandomID.getInstance().getID(0,tmpDouble.intValue());
			// setWidth pads on the right, so with prefix "A", width 4 and draw 42 the candidate is
			// "A4200".
			randomID = prefix+PrettyFormatter.setWidth(Integer.toString(tempInt),width,'0');
			Criteria criteria = new Criteria();
			criteria.and(columnName,CriteriaOperations.EQUALS,new String(randomID));
			DataAccessObjectInterface dao =  DAOManager.getDAO(table);
			Vector results = dao.get(criteria);
			if(results.size() == 0)
			{
				//not used before
				break;
			}
			else
				tempInt = -1;
		}
		while(++retry < 1500);
		
		/** if tempInt = -1 throw an exception */
		if(tempInt == -1)
		{
			// Reached only when the last draw collided; tempInt, not randomID, carries the
			// sentinel because randomID keeps the colliding string.
			throw DMSError.getFault("3033","Could not produce a random "+columnName+" that did not already exist");
		}
	
		return randomID;
	}
	
	/**
	 * Same retry loop, with each draw bounded by lowlimit and highlimit as getID interprets them.
	 */
	public static int getRandomID(String table, String columnName, int lowlimit, int highlimit) throws RemoteException
	{
		int randomID = 0;
		int retry = 0;
		do
		{
			randomID = DMSRandomID.getInstance().getID(lowlimit, highlimit);
			Criteria criteria = new Criteria();
			criteria.and(columnName,CriteriaOperations.EQUALS,new Integer(randomID));
			DataAccessObjectInterface dao =  DAOManager.getDAO(table);
			Vector results = dao.get(criteria);
			if(results.size() == 0)
			{
				//not used before
				break;
			}
			else
				randomID = -1;
		}
		while(++retry < 1500);

		if(randomID == -1)
		{
			throw DMSError.getFault("3033","Could not produce a random "+columnName+" that did not already exist");
		}
		return randomID;
	}
}
