package com.britedor.dmsframework.metadata;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The columns of a table, reachable by position and by name.
 */
public class MetaAttributeList {
	private ArrayList attributes;
	private HashMap attributesByName;

	public MetaAttributeList(int size) {
		attributes = new ArrayList(size);
		attributesByName = new HashMap((int) (size / .75 + 1), (float) 0.75);
	}

	public void addMetaAttribute(MetaAttribute attribute) {
		attributes.add(attribute);
		attributesByName.put(attribute.getName(), attribute);
	}

	public int numAttributes() {
		return attributes.size();
	}

	public MetaAttribute getMetaAttribute(int index) {
		return (MetaAttribute) attributes.get(index);
	}

	/**
	 * @return the column of that name, null when the table has none
	 */
	public MetaAttribute getMetaAttribute(String name) {
		return (MetaAttribute) attributesByName.get(name);
	}
}
