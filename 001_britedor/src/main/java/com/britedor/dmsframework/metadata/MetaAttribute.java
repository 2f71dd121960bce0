package com.britedor.dmsframework.metadata;

import com.britedor.dmsframework.types.EncryptType;

/**
 * Describes one column of a table, as the database's catalog reports it.
 */
public class MetaAttribute {
	private String name;
	private int type;
	private int nullable;
	private String columnDefault;
	private int index;
	private EncryptType encryptType = EncryptType.NOT_ENCRYPTED;

	/**
	 * @param name the column name
	 * @param type the column's java.sql.Types code
	 * @param nullable the catalog's NULLABLE value
	 * @param columnDefault the catalog's raw COLUMN_DEF, null when there is none
	 * @param index the column's position in the table's attribute list
	 */
	public MetaAttribute(String name, int type, int nullable,
						 String columnDefault, int index) {
		this.name = name;
		this.type = type;
		this.nullable = nullable;
		this.columnDefault = columnDefault;
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getDefault() {
		return columnDefault;
	}

	public int getIndex() {
		return index;
	}

	public EncryptType getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(EncryptType encryptType) {
		this.encryptType = encryptType;
	}
}
