package com.britedor.dmsframework.data;

import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.metadata.MetaAttribute;
import com.britedor.dmsframework.metadata.MetaAttributeList;
import com.britedor.dmsframework.metadata.MetaReferral;
import com.britedor.util.DateHelper;
import com.britedor.util.SQLHelper;
import com.britedor.util.Trace;

import java.rmi.RemoteException;
import java.util.Date;

/**
 * This class represents a "row" in a dataAccessObject
 */
public abstract class Element implements SimpleMap {

	protected DataAccessObjectInterface myDao = null; //the dao that I came from
	protected boolean[] dataMemberSet = null;
	protected boolean isInvalid = false;
	
	protected Object daoBag = null;
	
	/**
	 * Constructor takes in a data access object that this element belongs to
	 * @param newDao dataAccessObjectInterface
	 */
	public Element(DataAccessObjectInterface newDao) {
		myDao = newDao;
		//Set length of array to be number of attributes in DAO
		dataMemberSet = new boolean[myDao.getAttributeInfo(daoBag).numAttributes()];
	}

	/**
	 * Constructor takes in a data access object that this element belongs to
	 * @param newDao
	 */
	public Element(DataAccessObjectInterface newDao, Object mybag) {
		myDao = newDao;
		daoBag = mybag;
		//Set length of array to be number of attributes in DAO
		dataMemberSet = new boolean[myDao.getAttributeInfo(daoBag).numAttributes()];
	}

	/**
	 * A standard put for the elements of this DAO.
	 * 
	 * @param name String name of attribute to set
	 * @param newData Object new value for attribute
	 */
	public void put(String name, Object newData) throws RemoteException {
			setProperty(name , newData);
	}
	
	/**
	 * A standard get for the elements of this DAO.
	 * 
	 * @param name String name of attribute to get
	 */
	public Object get(String name) throws RemoteException {
		valid();
		
		return getProperty(name, false);
	}
	
	public Integer getInteger(String name) throws RemoteException {
			
		return ((Integer) get(name));
	}

	public int getInt(String name) throws RemoteException {
		Integer tmp = ((Integer) get(name));
		return tmp.intValue();
	}
	
	public String getString(String name) throws RemoteException {
		return ((String) get(name));
	}

	public Boolean getBool(String name) throws RemoteException {
		return ((Boolean) get(name));
	}

	/**
	 * Returns true if the indicated attribute has been "set" to a value.
	 * Used to keep track of whether or not a datamember should be included in
	 * SQL queries resulting from update or insert.
	 * 
	 * @param attributeName String name of attribute to check setting.
	 * @return boolean true if set
	 */	
	public boolean isSet(String attributeName) {
		int index = getIndex(attributeName);
		
		if (index < 0) {
			Trace.error(this, "Attribute(Column) " + attributeName + " does not exist in DAO");
			return false;
		}
		
		return isSet(index);
	}

	/**
	 * Returns true if the indicated index refers to an attribute that has been "set" to a value.
	 * 
	 * @param index
	 * @return boolean
	 */	
	protected boolean isSet(int index) {
		boolean doesExist = false;
		
		if (index >= 0) {
			doesExist = (dataMemberSet[index]);
		} else {
			Trace.error(this, "Invalid index for attribute provided: " + index);
		}
		
		return doesExist;
	}

	/**
	 * Unsets the indicated attribute so that it will not be involved in updates.
     *
	 * @param attributeName name to unset
	 */	
	public void unSet(String attributeName) {
		int index = getIndex(attributeName);
		
		if (index < 0) {
			Trace.error(this, "Attribute(Column) " + attributeName + " does not exist in DAO");
			return;
		}
		
		unSet(index);
	}

	/**
	 * Unsets the indicated attribute so that it will not be involved in updates.
	 * 
	 * @param index
	 */	
	private void unSet(int index) {
		if (index >= 0) {
			dataMemberSet[index] = false;
		} else {
			Trace.error(this, "Invalid index for attribute provided: " + index);
		}
	}
	
	/**
	 * Return true if the indicated attribute is NULL
	 */	 
	public boolean isNull(String attributeName) {
		return isNull(getIndex(attributeName));
	}

	/**
	 * Return true if the indicated attribute is NULL
	 */	 
	abstract protected boolean isNull(int index);

	/**
	 * Apply the data in the newValue Element to this Element.  Applies
	 * all set data members from newValue to this Element.
	 * 
	 * @param newValue Element containing new values to apply.
	 */	
	public void applyNewValues(Element newValue) {
		
		MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);

		for (int i = 0; i < attrList.numAttributes(); i++) {
			String name = attrList.getMetaAttribute(i).getName();
			
			try {	
				if (newValue.isSet(name)) {
					setProperty(name, newValue.get(name));
				}
			} catch (Exception e) {
				Trace.error(this, "Error applying new values to an element: " + e.toString());
			}
		}
	}
	
	/**
	 * Send all set properties to a SimpleMap.
	 * 
	 * @param destinationMap SimpleMap object into which all set attributes will be put
	 */
	public void giveAll(SimpleMap destinationMap) {
		
		if (myDao != null) {
			MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);
		
			for (int i = 0; i < attrList.numAttributes(); i++) {
				String name = attrList.getMetaAttribute(i).getName();
				
				try {			
					if (isSet(i)) {
						destinationMap.put(name, get(name));
					}
				} catch (RemoteException re) { /* No exception will be thrown in this branch */ }
			}
		}
	}

	public String buildSetClause() throws RemoteException {
		valid();
		
		StringBuffer rval = new StringBuffer();
		Object value;
		String key;
		int counter = 0;
		
		MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);

		for (int i = 0; i < attrList.numAttributes(); i++) {
			key = attrList.getMetaAttribute(i).getName();

			
			if (isSet(i)) {
				value = null;
				
				try {
					value = getProperty(key, false);
				} catch (RemoteException re) { /* No exception will be thrown in this branch */ }
				
				if (isNull(i)) {
					if (counter++ > 0) {
						rval.append(", ");
					}
					rval.append(key + " = ");
					rval.append("NULL");
				} else {
					if (counter++ > 0) {
						rval.append(", ");
					}
					rval.append(key + " = '");
					Object o = value;
					if (value instanceof java.util.Date) {
						o = DateHelper.formatTimeWithTZ((Date)value);
					}
					rval.append(SQLHelper.escapeChars(myDao.processDataGoingToDB(key, o.toString())));
					rval.append("'");
				}
			}
		}
		
		return rval.toString();
	}
	
	/**
	 * Builds a String SQL insert clause list of what attributes are set.
	 * The StringBuffer will contain something that looks like this:<br/>
	 * <code>( portal, platform, something_else )</code>
	 *
	 * @return String SQL string representing insert columns.
	 */
	public String buildInsertClauseColumns() {
		valid();
				
		StringBuffer rval = new StringBuffer();
		String key;
		int counter = 0;

		MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);
		
		rval.append("(");

		for (int i = 0; i < attrList.numAttributes(); i++) {
			if (isSet(i)) {
				if (counter++ > 0) {
					rval.append(", ");
				}
				rval.append(attrList.getMetaAttribute(i).getName());
			}
		}
		
		rval.append(")");
		
		return rval.toString();
	}

	/**
	 * Builds a String SQL insert clause list of what attribute values are set.
	 * The StringBuffer will contain something that looks like this:<br/>
	 * <code>( 'abc', '5', 'something else' )</code>
	 *
	 * @return String SQL string representing insert values.
	 */
	public String buildInsertClauseValues() throws RemoteException {
		valid();
		
		StringBuffer rval = new StringBuffer();
		Object value;
		String key;
		int counter = 0;

		MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);
		
		rval.append("(");
	
		for (int i = 0; i < attrList.numAttributes(); i++) {
			key = attrList.getMetaAttribute(i).getName();

			if (isSet(i)) {
				value = null;
				
				try {
					value = getProperty(key, false);
				} catch (RemoteException re) { /* No exception will be thrown in this branch */ }
				
				if (isNull(i)) {
					
					if (counter++ > 0) {
						rval.append(", ");
					}
					rval.append("NULL");
				} else {
					
					if (counter++ > 0) {
						rval.append(", ");
					}
					
					rval.append("'");
					Object o = value;
					if (value instanceof java.util.Date) {
						o = DateHelper.formatTimeWithTZ((Date)value);
					}
					rval.append(SQLHelper.escapeChars(myDao.processDataGoingToDB(key, o.toString())));
					rval.append("'");
				}
			}
		}
		
		rval.append(")");
		
		return rval.toString();
	}

	/**
	 * Returns a referral object with the passed in 
	 * name.  If the referral doesn't exist, null is returned
	 *
	 * @param reference String name of referenec desired
	 *
	 * @return Referral object
	 */
	public Referral getReferral(String reference) {
		
		MetaReferral referral = myDao.getReferralInfo(reference);
		
		if (referral == null) {
			return null;
		}
		
		Referral ref = new Referral(reference, referral.getLocalField(), referral.getRemoteField(), this);
		
		return ref;
	}

	public DataAccessObjectInterface getDAO() {
		return myDao;
	}
	
	/**
	 * Check for the existence of a key in the data map
	 *
	 * @param key 
	 *
	 * @return boolean true if key is in map
	 */
	public boolean containsKey(String key) {
		boolean rval = false;
		
		if (getIndex(key) >= 0) {
			rval = true;
		}
		
		return rval;
	}
	
		
	protected int getIndex(String name) {
		MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);
		
		MetaAttribute att = attrList.getMetaAttribute(name);
		
		if (att == null) {
			if (attrList.getMetaAttribute(name.toLowerCase()) == null) {
				return -1;
			} else {
				Trace.warn("Incorrect capitalization on field name passed to " + myDao.getTableName() + " Element: " + name + ". Should be all lowercase for greater efficiency.");
				return attrList.getMetaAttribute(name.toLowerCase()).getIndex();
			}
		}
		
		return att.getIndex();
	}
	
	protected abstract void setProperty(String key, Object value) throws RemoteException;

	protected abstract Object getProperty(String key, boolean mustBePrimary) throws RemoteException;
	
	public MetaAttributeList getAttributeInfo() {
		return myDao.getAttributeInfo(daoBag);
	}

	public boolean equals(Element element) {

		boolean matches = true;
		String key = null;
		
		//Tracing vars
		Object elementValue = null;
		Object thisValue = null;
		
		try{
			MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);

			for (int i = 0; i < attrList.numAttributes(); i++) {
				key = attrList.getMetaAttribute(i).getName();

				elementValue = element.get(key);
				thisValue = get(key);
				
				//This step makes sure that both entries are not null.  Then assign matches.
				if ((elementValue != null) || (thisValue != null)){
				
					if ((elementValue == null) && (thisValue != null)) {
						matches = false;
						break;
					}
				
					if (elementValue.equals(thisValue) == false){
						matches = false;
						break;
					}
				}
			}
		} catch (Exception e){
			matches = false;
		}		
		
		if (!matches && Trace.isDebugEnabled()) {
			Trace.debug(this, "name: " + key);
			Trace.debug(this, "values: " + elementValue + "|" + thisValue);
		}
		
		return matches;
	}
		
	public void setInvalid() {
		isInvalid = true;
	}
	
	public boolean isInvalid() {
		return isInvalid;
	}
	
	protected void valid() {
		if (isInvalid) {
			Trace.error(this, "SERIOUS:  a deleted Element of type " + myDao.getTableName() + " is being accessed.");
		}
	}
	
	public void dump() {
		try {
			if (Trace.isDebugEnabled()) {
				
				MetaAttributeList attrList = myDao.getAttributeInfo(daoBag);
		
				Trace.debug(this, "DAO Dump For " + getDAO().getTableName());

				for (int i = 0; i < attrList.numAttributes(); i++) {
					String name = attrList.getMetaAttribute(i).getName();
				
					Object elementValue = get(name);
					
					Trace.debug(this, name + ": " + elementValue.toString());
				}
			}				
		} catch (Exception e) {
		}
	}
}
