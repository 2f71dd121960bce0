package com.britedor.dmsframework.data;

import java.rmi.RemoteException;

/**
 * An implementation of the Element class that is designed to be used in a
 * transactional environment.
 */
public class TransactionElement
	extends Element {
	public static final int UNCHANGED = -1;
	public static final int ADD = 1;
	public static final int UPDATE = 2;
	public static final int DELETE = 3;
	/**
	 * Starts UNCHANGED, and only the first updateState call made while it is UNCHANGED changes it.
	 */
	private int state = UNCHANGED;
	private Element old = null;
	private Element working = null;

	/**
	 * Constructor.
	 *
	 * @param old An element based on data from the database that will be
	 * transformed by add, update, delete.
	 */
	public TransactionElement(Element old) {
		super(old.getDAO() );
		this.old = old;
		// Working starts as an empty element from the same DAO, so any field not written since
		// construction is read from old.
		working = old.getDAO().getNewElement();
	}

	/**
	 * After the underlying database has been correctly updated, the values in
	 * the working copy will be applied to the actual copy.
	 *
	 * @throws RemoteException
	 */
	public void applyWorkingCopyToActual() throws RemoteException {
		//Apply working element's values to old through the DAO cache.
		old.getDAO().updateCache(working, old);
	}

	/**
	 * This method will update the add, update delete state of the transaction
	 * element. Note that if this transaction state has been set before, this
	 * call will just return making this state change without affect.
	 *
	 * @param newState One of UNCHANGED | ADD | UPDATE | DELETE
	 */
	public void updateState(int newState) {
		// Only a move away from UNCHANGED is kept: after ADD or DELETE, a later put still leaves
		// the state at ADD or DELETE. Passing UNCHANGED keeps the state open for the next call.
		if (state == UNCHANGED) {
			state = newState;
		}
	}

	/**
	 * Returns the current state of the transaction.
	 *
	 * @return One of UNCHANGED | ADD | UPDATE | DELETE
	 */
	public int getState() {
		return state;
	}

	/**
	 * If this TransactionElement wraps an Element, then the un modified
	 * Element can be obtained using this call.
	 *
	 * @return The un modified Element object.
	 */
	public Element getOld() {
		return old;
	}

	/**
	 * Applies the working values to the wrapped Element and returns it.
	 *
	 * @return The wrapped Element with the new values applied.
	 */
	public Element applyNewToOld() {
		old.applyNewValues(working);
		return old;
	}

	/**
	 * Add the new value to the transaction.
	 *
	 * @param field The field name.
	 * @param value The new value for the field.
	 *
	 * @throws RemoteException
	 */
	public void put(String field, Object value) throws RemoteException {
		// The state is set before the value is stored, so it is already UPDATE if the store
		// throws.
		updateState(UPDATE);
		super.put(field, value);
	}

	/**
	 * Returns true if the field value by the index specified is NULL.
	 *
	 * @param fieldIdx The index of the field to check.
	 *
	 * @return True if the field specified by the index is NULL.
	 */
	protected boolean isNull(int fieldIdx) {
		// A field not yet set in the working copy reports the NULL state of the original.
		if (!working.isSet(fieldIdx)) return old.isNull(fieldIdx);
		return working.isNull(fieldIdx);
	}

	/**
	 * This method will take all new values from the element supplied and put
	 * these values into the transaction.
	 *
	 * @param toApply The string values to set into the transaction.
	 */
	public void applyNewValues(Element toApply) {
		updateState(UPDATE);
		super.applyNewValues(toApply);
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
		// Writes go only to the working copy; old keeps its values until applyNewToOld or
		// applyWorkingCopyToActual.
		working.setProperty(field, value);
	}

	/**
	 * Implements the abstract low level method to access the field value from
	 * the transaction object.
	 *
	 * @param field The field to access.
	 * @param traceError Not used at this level.
	 *
	 * @return The Object type of the field.
	 *
	 * @throws RemoteException
	 */
	protected Object getProperty(String field, boolean traceError) throws
		RemoteException {
		// Reads fall back to old for fields not set in the working copy. Tracing is always off
		// here, whatever traceError says.
		if (working.isSet(field) ) {
			return working.getProperty(field, false);
		}
		else {
			return old.getProperty(field, false);
		}
	}
}
