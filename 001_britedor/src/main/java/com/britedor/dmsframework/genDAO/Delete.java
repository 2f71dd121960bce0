package com.britedor.dmsframework.genDAO;

import com.britedor.dmsframework.types.DeleteType;

/**
 * Delete objectInfo's for delete behavior on the gen dao to be cascaded to
 * other DAOs. These Deletes are associated with a given DAO.
 *
 */
public class Delete {
	/**
	 * Describes one cascade: the DAO the delete reaches, the field on each side that links the
	 * records, and how the delete is applied.
	 */
	DeleteType deleteType;
	DataAccessObjectInterface dao;
	String localFieldName;
	String remoteFieldName;

	/**
	 * Constructor. Information pertaining to the Delete behavior as it would relate to the current DAO
	 * is specified.
	 *
	 */
	public Delete(DataAccessObjectInterface dao, String localFieldName,
				  String remoteFieldName, DeleteType deleteType) {
		// Values are stored as given, with no check for null.
		this.deleteType = deleteType;
		this.dao = dao;
		this.localFieldName = localFieldName;
		this.remoteFieldName = remoteFieldName;
	}

	public DataAccessObjectInterface getDAO() {
		return dao;
	}

	public String getLocalFieldName() {
		return localFieldName;
	}

	public String getRemoteFieldName() {
		return remoteFieldName;
	}

	public DeleteType getDeleteType() {
		return deleteType;
	}
}
