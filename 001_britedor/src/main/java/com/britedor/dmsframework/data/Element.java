package com.britedor.dmsframework.data;

import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.metadata.MetaAttribute;
import com.britedor.dmsframework.metadata.MetaAttributeList;
import com.britedor.dmsframework.metadata.MetaReferral;
import com.britedor.util.DateHelper;
import com.britedor.util.Trace;

import java.rmi.RemoteException;

/**
 ***********************************************************************************************************************************
 * 
 * This class represents one generic database object (i.e., one table row).
 * It offers hashtable-like methods such as put() and get(); the storage itself
 * is provided by subclasses through setProperty() and getProperty().
 * This class represents a "row" in a dataAccessObject
 *
 */
public abstract class Element implements com.britedor.dmsframework.data.SimpleMap 
{
    /**
     * Must be non-null from construction on, because nearly every method reads attribute metadata
     * through it.
     */
    protected com.britedor.dmsframework.genDAO.DataAccessObjectInterface myDao = null;
    
    //This array is to determine, which fields have been modified
    protected boolean[] dataMemberSet = null;

   //Set by setInvalid() once the Element has been deleted; it is never reset.
   protected boolean isInvalid = false;
    
	/**
	 * Passed to getAttributeInfo on every call, so the attribute list, and with it every attribute
	 * index, depends on this value.
	 */
	protected Object daoBag = null;

    /*************************************************************************************************************************
     * Constructor method.
     * Constructor takes in a data access object that this element belongs to
     *
     * @param myDao DataAccessObjectInterface that is to process the results of the db access methods
     */
    public Element(DataAccessObjectInterface myDao)
    {
        // daoBag is still null when the attribute count is read here. The flag array's length is
        // fixed at construction, and every index from getIndex must be below it.
        this.myDao = myDao;
		//Set length of array to be number of attributes in DAO
		dataMemberSet = new boolean[myDao.getAttributeInfo(this.daoBag).numAttributes()];
    }
	
	/**
	 * Constructor takes in a data access object that this element belongs to
	 */
	public Element(DataAccessObjectInterface myDao, Object bag)
    {
        this.myDao = myDao;
	    // The bag must be assigned before the array is sized, since the attribute count is read
	    // for this bag.
	    this.daoBag = bag;
		//Set length of array to be number of attributes in DAO
		dataMemberSet = new boolean[myDao.getAttributeInfo(this.daoBag).numAttributes()];
    }

    /*************************************************************************************************************************
     * Sets the value stored under the given key.
     * A standard put for the elements of this DAO.
     *
     * @param key the name of the property.
     * @param value an Object representing the value to store.
     * @throws RemoteException if there is an error placing the value
     */
    public void put(String key, Object value)
      throws RemoteException
    {
        // Writes do not call valid(); only reads do.
        setProperty(key, value);
    } //end put


    /*************************************************************************************************************************
     * Get the Object value stored under the given key.
     * A standard get for the elements of this DAO.
     *
     * @param key the name of the property.
     * @return Object that is stored under the given key
     * @throws RemoteException if there is an error retrieving the value
     */
    public Object get(String key)
        throws RemoteException
    {
	// For a deleted element this only logs; the read still happens.
	valid();

        return getProperty(key,false);
    } //end get
        
    
   public Integer getInteger(String name) throws RemoteException {
        return (Integer)get(name);
    }
    
     public int getInt(String name) throws RemoteException {
        // A null value throws NullPointerException here on unboxing, whereas getInteger returns
        // null.
        Integer tmp = (Integer)get(name);
        return tmp.intValue();
    }
    
    public String getString(String name) throws RemoteException {
        return (String)get(name);
    }
    
     public Boolean getBool(String name) throws RemoteException {
        return (Boolean)get(name);
    }
    
 

    /*************************************************************************************************************************
     * Is the value represented by key set?
     * Returns true if the indicated attribute has been "set" to a value.
     * Used to keep track of whether or not a datamember should be included in
     * SQL queries resulting from update or insert.
     *
     * @param key the name of the property.
     * @return boolean true if the value corresponding to `key` was explicitly set, false otherwise
     */
	public boolean isSet(String key)
	{
		// An unknown key logs an error and reports false rather than throwing.
		int tindex = getIndex(key);
		if(tindex < 0)
		{
			Trace.error(this, "Attribute(Column) " + key + " does not exist in DAO");
			return false;
		}
		else
		{
			return isSet (tindex);
		}
	}

    /*************************************************************************************************************************
     * Is the value represented by index set?
     * Returns true if the indicated index refers to an attribute that has been "set" to a value.
     *
     * @param index int representing the index of the attribute.
     * @return boolean true if the value corresponding to this index was explicitly set, false otherwise
     */
	protected boolean isSet(int index)
	{
		// The valid range is 0 to numAttributes - 1. A negative index logs and returns false; an
		// index that is too large throws ArrayIndexOutOfBoundsException.
		if(index >= 0) return dataMemberSet[index];
		Trace.error(this, "Invalid index for attribute provided: " + index);
		return false;
	}

    /*************************************************************************************************************************
     * Clears the "set" flag of the given key.
     * Unsets the indicated attribute so that it will not be involved in updates.
     *
     * @param key a String representation of the key that is to be unset
     */
	public void unSet(String key)
	{
		int tindex = getIndex(key);
		if(tindex < 0) 
		 {
			Trace.error(this, "Attribute(Column) " + key + " does not exist in DAO");
			return;	
		 }
		unSet(tindex);
	}
	
	/**
	 * Unsets the indicated attribute so that it will not be involved in updates.
	 * 
	 * @param index
	 */	
    private void unSet(int index)
    {
		if(index >= 0) dataMemberSet[index] = false;
		else Trace.error(this, "Invalid index for attribute provided: " + index);
		
	} 

	/**
	 * Return true if the indicated attribute is NULL
	 */	 
	public boolean isNull(String Key)
	{
		int index = getIndex(Key);

		return isNull(index);
	}
	
 	protected abstract boolean isNull(int index);

    /*************************************************************************************************************************
     * Apply all the values that are set in the given Element to this one.
     * Apply the data in the newValue Element to this Element.  Applies
     * all set data members from newValue to this Element.
     *
     * @param newValSetIn Element containing all the new values that are to be applied
     */
    public void applyNewValues(Element newValSetIn)
    {
	
        int i=0;
        String key = null;

	// get the list of attributes for this object and loop through them
	MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
	// Copies only attributes flagged as set in newValSetIn. It reads them with get, so rules are
	// applied rather than raw values taken. One failing attribute is logged, and the rest are
	// still copied.
	for(i=0; i<attrList.numAttributes(); i++)
        {

	    key = attrList.getMetaAttribute(i).getName();

            try
            {
                if (newValSetIn.isSet(key) )
                {
                    setProperty(key, newValSetIn.get(key));
                }
            }
            catch (Exception getException)
            {
                Trace.error(this, "Error applying new values to an element: " + getException.toString());
            }
        }
    }

    /*************************************************************************************************************************
     * Given an implemented SimpleMap object, give the SimpleMap all entries that are set
     * Send all set properties to a SimpleMap.
     *
     * @param destinationMap is an implementation of SimpleMap, any entries should be given to destinationMap
     *
     */
	public void giveAll(SimpleMap destinationMap)
	{
		// Without a DAO there is no attribute list, so nothing is passed on.
		if(myDao == null) return;

		int i;
		int numAttributes = 0;
		String tmpName = null;
		// get the list of attributes for this object and loop through them
		MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
		numAttributes = attrList.numAttributes();
		for(i=0; i<numAttributes; i++)
        {
			tmpName = attrList.getMetaAttribute(i).getName();
			// A RemoteException skips that attribute only.
			try { if(isSet(i)) destinationMap.put(tmpName, get (tmpName)); }
			catch (RemoteException re) { /* ignored */ }
		}
		
	}
	


    /*************************************************************************************************************************
     * Constructs a properly formatted sql set clause.
     *
     * @return String which contains a sql version of this element's modified values.
     */
    public String buildSetClause () 
    throws RemoteException
    { 
        valid();
        StringBuffer rval = new StringBuffer();
        int numAttributes = 0;
        String key = null;
        Object value = null;
        int counter = 0;

		// get the list of attributes for this object and loop through them
		MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
		numAttributes = attrList.numAttributes();
	
		// Emits "col = 'value'" for each set attribute, in index order, or "col = NULL", joined by
		// ", ". Example: a set name "abc" and a null age give "name = 'abc', age = NULL". Nothing
		// set gives "".
		for (int i=0; i<numAttributes; i++)
		{
			key = attrList.getMetaAttribute(i).getName();
			if (isSet(i)) 
			{
				value = null;
        	    try
	            {
    	            value = getProperty(key,false);
                }
	            catch ( RemoteException re)
	            {
		            throw re;
   	            }
            	// NULL is decided by isNull, not by the fetched value, and is written unquoted.
            	if (isNull(i)) {
            		if (counter++ > 0) rval.append(", ");
	            	rval.append(key + " = ");
    	        	rval.append("NULL");
                }
                else {// add just the modified value 
                	if(counter++ > 0) rval.append(", ");
		        	rval.append(key + " = '");
        		    Object o = value;
            		// Dates are written as text that includes the time zone; all other values go
            		// through toString.
            		if (value instanceof java.util.Date) 
					{
						o = DateHelper.formatTimeWithTZ((java.util.Date) value);
		        	}
        		    // The DAO may convert the text first, and the converted text is what gets
        		    // escaped inside the quotes.
        		    rval.append( com.britedor.util.SQLHelper.escapeChars(myDao.processDataGoingToDB(key,o.toString())) );
		        	rval.append("'");
				}
            }
        }

        return (rval.toString());
    } // end buildSetClause 



    /*************************************************************************************************************************
     * Constructs a string representing the column list of a properly formatted sql insert clause.
     * No setting of the values.
     * Builds a String SQL insert clause list of what attributes are set.
     * The StringBuffer will contain something that looks like this:<br/>
     * <code>( portal, platform, something_else )</code>
     *
     * @return String which contains the names of this element's set columns.
     */
    public String buildInsertClauseColumns ()
    { 
        valid();
        StringBuffer rval = new StringBuffer();
        int numAttributes = 0;
        int counter = 0;

        // get the list of attributes for this object and loop through them
        MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
        numAttributes = attrList.numAttributes();

        rval.append("(");
        // Must walk the attributes in the same order, with the same isSet test, as
        // buildInsertClauseValues, so that columns and values line up by position. Nothing set
        // gives "()".
        for (int i=0; i<numAttributes; i++)
        {
            if (isSet(i)) // Add just the set columns
			{
				if(counter++ > 0) rval.append(", ");
                rval.append(attrList.getMetaAttribute(i).getName());
            }
        }

        rval.append(")");

        return (rval.toString());
    } // end buildInsertClauseColumns 


    /*************************************************************************************************************************
     * Constructs a string representing the value list of a properly formatted sql insert clause.
     * Builds a String SQL insert clause list of what attribute values are set.
     * The StringBuffer will contain something that looks like this:<br/>
     * <code>( 'abc', '5', 'something else' )</code>
     *
     * @return String which contains a sql version of this element's values.
     */
    public String buildInsertClauseValues () 
    throws RemoteException
    { 
        valid();
        StringBuffer rval = new StringBuffer();
        int numAttributes = 0;
        String key = null;
        Object value = null;
        int counter = 0;

        // get the list of attributes for this object and loop through them
        MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
        numAttributes = attrList.numAttributes();

        rval.append("(");
        for (int i=0; i<numAttributes; i++)
        {
            key = attrList.getMetaAttribute(i).getName();
    
            // Uses the same order and test as buildInsertClauseColumns, so each value sits at its
            // column's position.
            if (isSet(i))
            {
                value = null;
                try
                {
                    value = getProperty(key,false);
                }
                catch (RemoteException re)
                {
                    throw re;
                }

                // NULL is unquoted. Other values are quoted and escaped the same way as in
                // buildSetClause.
                if (isNull(i)) {
                    if(counter++ > 0) rval.append(", ");
                    rval.append("NULL");
                }
                else {
                    if(counter++ > 0) rval.append(", ");
                    rval.append("'");
                    Object o = value;
                    if (value instanceof java.util.Date) {
                         o = DateHelper.formatTimeWithTZ((java.util.Date) value);
                    }
                    rval.append( com.britedor.util.SQLHelper.escapeChars(myDao.processDataGoingToDB(key,o.toString())) );
			        rval.append("'");
                }
            } // if (isSet)
        } // for

        rval.append(")");
        return (rval.toString());
    } // end buildInsertClauseValues 

    /*************************************************************************************************************************
     * Get a referral based on the referral's name
     * Returns a referral object with the passed in 
     * name.  If the referral doesn't exist, null is returned
     *
     * @param referralName String representation of the referral name
     * @return Referral that represents the referral between this Element and the Element which this Element referes to
     */
    public Referral getReferral(String referralName) 
    {
        MetaReferral myReferral = myDao.getReferralInfo(referralName);
        // An unknown referral name returns null.
        if (myReferral == null)
        {
            return null;
        }
        
        Referral rval = new Referral(referralName, myReferral.getLocalField(), myReferral.getRemoteField(), this);
        return (rval);
    } // end getReferral

    public DataAccessObjectInterface getDAO() {
        return (this.myDao);
    } // end getDAO


	/**
	 * Check for the existence of a key in the data map
	 *
	 * @param key 
	 *
	 * @return boolean true if key is in map
	 */
    public boolean containsKey(String key) 
    {
        boolean rval = false;
        
        // True when the name is an attribute of the DAO, in exact or lowercase form. It says
        // nothing about whether a value is set.
        if (getIndex(key) >= 0)
        {
            rval = true;
        }
        return (rval);
    } // end containsKey

    
    /*************************************************************************************************************************
     * Get the property index (number 0-n) for the given name
     *
     * @param name the name (key) to search on
     * @return int representation of the index that the key represents
     */
    protected int getIndex(String name) {
 	MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
	// Tries an exact match first, then the lowercase name with a warning. Example: "UserName"
	// finds "username" but logs a warning. A result of -1 means neither form exists.
	MetaAttribute att = attrList.getMetaAttribute(name);
	if(att == null)
	{
	    if(attrList.getMetaAttribute(name.toLowerCase()) == null)//Still not found
	    {
		    return -1;
		}
	    Trace.warn("Incorrect capitalization on field name passed to " + 
		myDao.getTableName() + " Element: " +name+". Should be all lowercase for greater efficiency.");
	    return (attrList.getMetaAttribute(name.toLowerCase()).getIndex());
	}
	return (att.getIndex());
    }
    
    /*************************************************************************************************************************
     * Get the MetaAttributeList object associated with this Element
     *
     * @return MetaAttributeList object that this Element is associated with
     */
    public MetaAttributeList getAttributeInfo()
    {
        return myDao.getAttributeInfo(this.daoBag);
    }


	/*************************************************************************************************************************
	 * Does this Element equal the specified Element
	 *
	 * @return boolean true if this Element is equal to the passed in Element  
	 */
	public boolean equals(Element element)
	{
		
		// This overloads equals(Object) rather than overriding it, so HashSet and Vector.remove
		// never use it. It compares every attribute in this element's list through get, and two
		// nulls count as equal.
		boolean matches = true;
		String key = null;
		Object elementValue = null;
		Object thisValue = null;

		try{

			//get the list of attributes for this DAO and loop through them
            MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
			for (int i=0; i<attrList.numAttributes(); i++) {
            
				key = attrList.getMetaAttribute(i).getName();
		    
				elementValue = element.get(key);
            	thisValue = this.get(key);
                
				//This step makes sure that both entries are not null.  Then assign matches.
				if(elementValue != null || thisValue != null)
				{
					// When only elementValue is null the first test catches it, so elementValue is
					// never dereferenced as null.
					if((elementValue == null && thisValue != null) || !elementValue.equals(thisValue))
					{
						matches = false;
						break;
					}
				}
			}
		} catch (Exception re) {
			// Any exception, including a key missing from element, counts as no match.
			matches = false;
		}
		if(!matches)
		{
			if(Trace.isDebugEnabled())
			{
				Trace.debug(this, "name: "+key);
				Trace.debug(this, "values: " + elementValue + "|" + thisValue); 
			}
		}
		return matches;
	}

	/*************************************************************************************************************************
	 * Marks this element as deleted; later accesses are reported as errors
	 */
	public void setInvalid(){
	    // Never cleared. From then on valid() logs on each read but does not block it.
	    this.isInvalid = true;
	}

	public boolean isInvalid(){
	    return(this.isInvalid);
	}

	protected void valid(){
	    if  (this.isInvalid){
			Trace.error(this, "SERIOUS:  a deleted Element of type " + myDao.getTableName() + " is being accessed.");
		}
	}
	
    /*************************************************************************************************************************
     * Get the value of the specified properyName
     *
     * @param propertyName name of the property (or key) that is being used to retrieve a value
     * @param raw if true then the raw (original db) value returned, otherwise apply rules
     * @return Object that is the value pertaining to the specified key
     */
	protected abstract Object getProperty(String propertyName, boolean raw)
	  throws RemoteException;

    /*************************************************************************************************************************
     * Sets the value for the specified key
     *
     * @param propertyName String representation of the key that the value is to be stored under
     * @param value Object representing the value to store
     */
	protected abstract void setProperty(String propertyName, Object value)
	  throws RemoteException;

 	/**
	*
	* A debugging method that prints the content of each of the properties of the
	* element to the debug stream, if tracing is enabled.
	*/
	public void dump()
   {
		try {
		// Reads go through get, so a deleted element logs errors here too. All exceptions are
		// swallowed, so dumping never fails the caller.
		if(Trace.isDebugEnabled())
		{
	    	// get the list of attributes for this object and loop through them
	 	    MetaAttributeList attrList = myDao.getAttributeInfo(this.daoBag);
			Trace.debug(this, "DAO Dump For " + this.getDAO().getTableName());
			for(int i=0; i<attrList.numAttributes(); i++)
        	{
				String name = attrList.getMetaAttribute(i).getName();
				Object elementValue = get(name);

        	    // output attribute name
            	Trace.debug(this, name+": "+elementValue);
       		}
		}} catch (Exception exc) {
			// swallow all Exceptions/Errors
		}
    }
	

} // end of class
