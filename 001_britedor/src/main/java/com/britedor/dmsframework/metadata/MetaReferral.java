package com.britedor.dmsframework.metadata;

/**
 * A link from a table to another one: the other table, the column of this
 * table and the matching column of the other table.
 */
public class MetaReferral {
	private String name;
	private String localField;
	private String remoteField;

	public MetaReferral(String name, String localField, String remoteField) {
		this.name = name;
		this.localField = localField;
		this.remoteField = remoteField;
	}

	public String getName() {
		return name;
	}

	public String getLocalField() {
		return localField;
	}

	public String getRemoteField() {
		return remoteField;
	}
}
