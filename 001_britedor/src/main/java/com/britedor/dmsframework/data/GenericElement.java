/*
 * Holds an element's attribute values in an array indexed by attribute position, sized from the
 * DAO's attribute count. Writes go through setProperty, which maps a name to an index, marks that
 * slot in dataMemberSet and stores the value. Reads through getProperty return a slot's value only
 * when isSet reports the slot as set.
 */
package com.britedor.dmsframework.data;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.util.Trace;

import java.rmi.RemoteException;

/**
 * 
 * This class is a generalized data container.  
 * 
 */
public class GenericElement extends Element
{
	private Object[] data = null;

	// New Element...
	public GenericElement(DataAccessObjectInterface myDao)
	{
		super(myDao);
		data = new Object[myDao.getAttributeInfo(daoBag).numAttributes()];
	}

	// For existing element...
	public GenericElement(DataAccessObjectInterface myDao, Object objectBag)
	{
		super(myDao, objectBag);
		data = new Object[myDao.getAttributeInfo(daoBag).numAttributes()];
	}

	public boolean isNull(int index)
	{
		boolean rval = true;
		// A negative index is reported as null without touching the array, so a name that getIndex
		// cannot resolve reads as null.
		if (index >= 0) rval = data[index] == null;
		return rval;
	}

	protected void setProperty(String name, Object value) throws RemoteException
	{
		valid();
		int index = getIndex(name);
		if (index >= 0)
		{
			dataMemberSet[index] = true;
			data[index] = value;
		}
		else
		{
			throw DMSError.getFault("6000", "Cannot set invalid property: " + name + " on DAO: " + myDao.getTableName());
		}
	}

	protected Object getProperty(String name, boolean traceError) throws RemoteException
	{
		valid();

		Object rval = null;

		int index = getIndex(name);
		if (index < 0 && traceError)
		{
			Trace.debug(this, "Requested column " + name + " does not exist in table " + myDao.getTableName());
		}
		if (isSet(index))
		{
			rval = data[index];
		}
		return rval;
	}
}
