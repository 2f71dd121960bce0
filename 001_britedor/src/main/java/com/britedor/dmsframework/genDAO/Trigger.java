package com.britedor.dmsframework.genDAO;

import com.britedor.dmsframework.data.Criteria;
import com.britedor.dmsframework.data.Element;
import com.britedor.dmsframework.data.Transaction;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The GenericDAO class uses a Trigger to manage any post and pre behavior
 * required for DMS system Entities. DBA-oriented triggers should be made
 * inside of the DB, not here.
 */
public class Trigger {
	/**
	 * Actions on TOP of the regular processing that needs to occur when a
	 * DMS Entity is added to the DAO. This method is called before the regular
	 * processing.
	 */
	public void preInsert(int sessionID, Element el, Transaction trans) throws
		SQLException, RemoteException {}

	/**
	 * Actions on TOP of the regular processing that needs to occur when a
	 * DMS Entity is added to the DAO. This method is called after the reg
	 * processing.
	 */
	public void postInsert(int sessionID, Element el, Transaction trans) throws
		SQLException, RemoteException {}

	/**
	 * Actions on TOP of the regular processing that needs to occur when a
	 * DMS Entity is updated via the DAO. This method is called before the
	 * regular processing.
	 */
	public void preUpdate(int sessionID, Element newValues,
						  Vector workingSet, Criteria whereClause, Transaction trans) throws
		SQLException, RemoteException {}

	/**
	 * Actions on TOP of the regular processing that needs to occur when a
	 * DMS Entity is updated via the DAO. This method is called after the reg
	 * processing.
	 */
	public void postUpdate(int sessionID, Element newValues, Vector updatedEls,
						   Criteria whereClause, Transaction trans) throws
		SQLException, RemoteException {}

	/**
	 * Actions on TOP of the regular processing that needs to occur when a
	 * DMS Entity is deleted via the DAO. This method is called before the
	 * regular processing.
	 */
	public void preDelete(int sessionID, Vector elements, Criteria whereClause,
						  Transaction trans) throws SQLException, RemoteException {}

	/**
	 * Actions on TOP of the regular processing that needs to occur when a
	 * DMS Entity is deleted via the DAO. This method is called after the
	 * regular processing.
	 */
	public void postDelete(int sessionID, Vector elements, Criteria whereClause,
						   Transaction trans) throws SQLException, RemoteException {}
}
