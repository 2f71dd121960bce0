package com.britedor.dmsframework.metadata;

import com.britedor.dmsframework.types.EncryptType;
import com.britedor.dmsframework.types.PersistenceType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What is known of one table: its persistence and encrypted columns from the
 * storage description, and its columns and referrals from the database.
 */
public class DAOMetaData {
	private String name;
	private String tableName;
	PersistenceType persistence;
	HashMap encryptTypes = new HashMap();
	private MetaAttributeList attributeList;
	private List referrals = new ArrayList();
	private List foreignKeys = new ArrayList();

	public DAOMetaData(String name, String tableName,
					   PersistenceType persistence) {
		this.name = name;
		this.tableName = tableName;
		this.persistence = persistence;
	}

	public PersistenceType getPersistence() {
		return persistence;
	}

	/**
	 * @return the column's encryption, null where the description says nothing
	 */
	public EncryptType getEncryptType(String column) {
		return (EncryptType) encryptTypes.get(column);
	}

	public void addAttributeList(MetaAttributeList attributeList) {
		this.attributeList = attributeList;
	}

	public MetaAttributeList getAttributelist() {
		return attributeList;
	}

	public void addReferral(MetaReferral referral) {
		referrals.add(referral);
	}

	public List getReferrals() {
		return referrals;
	}

	public List getForeignKeys() {
		return foreignKeys;
	}
}
