package com.britedor.dmsframework.metadata;

import com.britedor.dmsframework.types.DeleteType;

/**
 * A foreign key declared in the storage description: the referenced table,
 * the column of this table, the column of the referenced table, and what a
 * delete in the referenced table does to the rows of this one.
 */
public class MetaForeignKey extends MetaReferral {
	private DeleteType deleteType;

	public MetaForeignKey(String name, String localField, String remoteField,
						  DeleteType deleteType) {
		super(name, localField, remoteField);
		this.deleteType = deleteType;
	}

	public DeleteType getDeleteType() {
		return deleteType;
	}
}
