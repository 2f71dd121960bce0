package com.britedor.dmsframework.data.customElement;

import com.britedor.dmsframework.DMSError;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.util.Trace;

import java.rmi.RemoteException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * CustomElement lets you hide a data bean instance from the DMS caching structure
 * while still allowing a decorator class type to access the bean behind the
 * DMS security and object structure.
 */
public class CustomElement
	extends Element {

	private Object dataBean = null;
	/**
	 * One flag per DAO attribute, indexed like dataMemberSet. A null put is recorded here and
	 * never written to the bean, so the bean may still hold an earlier value.
	 */
	private boolean[] dataMemberSetToNull = null;

	/**
	 * Constructor.
	 *
	 * @param myDao The Data Access Object.
	 * @param bean The data instance the DAO is wrapping.
	 */
	public CustomElement(DataAccessObjectInterface myDao, Object bean) {
		super(myDao);
		dataBean = bean;
		dataMemberSetToNull = new boolean[myDao.getAttributeInfo(daoBag).
			numAttributes()];
	}

	/**
	 * Returns true if the field value by the index specified is NULL.
	 *
	 * @param fieldIdx The index of the field to check.
	 *
	 * @return True if the field specified by the index is NULL.
	 */
	public boolean isNull(int fieldIdx) {
		// A negative index or a field never set reports NULL.
		boolean retVal = true;
		//Return true if the field is invalid i.e. less than 0
		if (fieldIdx >= 0) {
			//If the Element has not been given the field value attempting to
			//isNull will always return true.
			if (dataMemberSet[fieldIdx]) {
				retVal = dataMemberSetToNull[fieldIdx];
			}
		}
		return retVal;
	}

	/**
	 * Implements the abstract low level method to store the data into what
	 * ever mechanism the derived version is supposed to use.
	 *
	 * @param field The name identifying the field to set.
	 * @param value The new field value.
	 *
	 * @throws RemoteException
	 */
	protected void setProperty(String field, Object value) throws
		RemoteException {
		valid();
		int fieldIdx = getIndex(field);
		if (fieldIdx >= 0) {
			try {
				// The field is marked set before the bean write, so the mark stays even when that
				// write throws.
				dataMemberSet[fieldIdx] = true;
				//NULL the field?
				if (value == null) {
					//Record this means it can be accessed to report NULL
					//correctly.
					dataMemberSetToNull[fieldIdx] = true;
				}
				else {
					//Record the field is not NULL
					dataMemberSetToNull[fieldIdx] = false;
					//DMS Strings are stored in the bean as character arrays.
					//Set the value into the bean using its setter. We can do
					//this via naming introspection.
					if (value instanceof String) {
						// The bean holds DMS Strings as char arrays; getProperty turns them back
						// into Strings.
						value = ( (String) value).toCharArray();
					}
					BeanUtils.setProperty(dataBean, field, value);
				}
			}
			catch (Exception ex) {
				// Only a failure while writing a non-null value becomes a fault.
				if (value != null) {
					Trace.warn("Failed to set property: " + field +
							   " on bean from DAO: " +
							   myDao.getTableName());
					throw DMSError.getFault("6000", "Failed to set property: " + field + " on bean from DAO: " + myDao.getTableName());
				}
			}
		}
		else {
			throw DMSError.getFault("6000",
									"Cannot set invalid property: " + field +
									" on DAO: " + myDao.getTableName());
		}
	}

	/**
	 * Implements the abstract low level method to access the field value from
	 * the object.
	 *
	 * @param field The field to access.
	 * @param traceErrors Whether a failure to read the bean property is traced.
	 *
	 * @return The Object type of the field.
	 *
	 * @throws RemoteException
	 */
	protected Object getProperty(String field, boolean traceErrors) throws
		RemoteException {
		valid();
		Object rval = null;
		int fieldIdx = getIndex(field);
		if (fieldIdx >= 0) {
			//If the field has never been put into the Element, NULL is returned.
			if (dataMemberSet[fieldIdx]) {
				//We can't use isNull() because the logic behind NULL is contingent on
				//this call to getProperty(). We just have to try to access the field
				try {
					//BeanUtilities accessors will correctly set NULL references for Java
					//Object types. This means that we have to check if the field has
					//been set to NULL
					if (!dataMemberSetToNull[fieldIdx]) {
						// The bean is read only when the field was not set to NULL, so a NULL put
						// hides whatever the bean still holds.
						rval = PropertyUtils.getProperty(dataBean, field);
						//DMS Strings are stored in the bean as character
						//arrays. Therefore the conversion
						//from char[] to String must be performed.
						if (rval instanceof char[]) {
							// A new String is built from the array on each read.
							rval = new String( (char[]) rval);
						}
					}
				}
				catch (Exception ex) {
					//There may be times when the field will be accessed
					//when no value is available. Control of the tracing is
					//request based and not element based.
					if (traceErrors) {
						// A read failure is never thrown; the caller gets null.
						Trace.warn("Failed to get property: " + field +
								   " from bean from DAO: " +
								   myDao.getTableName());
					}
				}
			}
		}
		else {
			throw DMSError.getFault("6000",
									"Cannot get invalid property: " + field +
									" on DAO: " + myDao.getTableName());
		}
		// Null here means never set, set to NULL, or the bean read failed.
		return rval;
	}

	/**
	 * Low level method access to the bean data instance.
	 *
 	 * @return The bean instance
	 */
	public Object getBeanInstance() {
		// This is the bean passed to the constructor. Writing to it directly leaves the set and
		// NULL flags unchanged.
		return dataBean;
	}
}
