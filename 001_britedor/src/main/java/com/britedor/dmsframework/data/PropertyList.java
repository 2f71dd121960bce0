package com.britedor.dmsframework.data;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Simple object that holds a list of properties to "Project" from any Selection.
 */
public class PropertyList
{
	//properties list
	private ArrayList properties = new ArrayList();
	//indicates any or all
	boolean all  = true;

	/**
	 * Default ProperyList Constructor.
	 */
	public PropertyList()
	{
	}

	/**
	 * Adds a property to the PropertyList
	 * @param property the property name to add to the list
	 */
	public void addProperty(String property)
	{
		properties.add(property);
		all = false;
	}
	
	/**
	 * Adds all elements of a collection to the existing list of properties.
	 * @param c the Collection of properties to add
	 */
	public void addProperties(Collection c)
	{
		properties.addAll(c);
		all = false;
	}
	
	/**
	 * Builds the SQL string that describes the properties found in the list.
	 * @return the SQL string that describes the list of properties
	 */
	//Assumes SQL is being generated against Elements return by a DAO.
	public String buildPropertySQL()
	{
		String sql = new String();
		if (all)
		{
			// Until a property is added, the projection is every column.
			sql = "*";
			return sql;
		}
		// Example: the properties "id" and "name" give "id, name".
		sql = (String)properties.get(0);
		for (int i=1;i<properties.size();i++)
		{
			sql+=(", " + (String)properties.get(i));
		}
		return sql;
	}
	
	//Assumes Elements of DataKeeper 'rows' come from a DAO.
	//'distinct' is passed to this method to save us work if it isn't necessary.
	public DataKeeper applyPropertyListWithDistinct(DataKeeper rows, boolean distinct)
	{
		// Rows come back unchanged unless distinct is asked for and at least one property was
		// added.
		if (!distinct) return rows;
		//with all properties selected, the rows are kept as they are
		if (all) return rows;
		
		HashMap unique = new HashMap();
		for (int i=0;i<rows.size();i++)
		{
			//distinction is made based on a combination of all values fetched for this Element.
			String key = new String();
			for (int j=0;j<properties.size();j++)
			{
				//append values for this element.
				try
				{
					Object keyPart = ((Element)rows.get(i)).get((String)properties.get(j));
					// A null value appends "null", so the key is the values' string forms joined
					// in property order.
					key = key + (keyPart == null ? keyPart : keyPart.toString());
				}
				catch (RemoteException re)
				{
				}
			}
			//store distinct combination
			unique.put(key,rows.get(i));
		}
		// Among rows that share a key, the last one wins, and the result follows HashMap order,
		// not input order.
		DataKeeper matches = new DataKeeper(rows.getDAO(),unique.values());
		return matches;
		
	}
	
	public ArrayList getProperties()
	{
		// This is the internal list, so changes made through it leave the all flag untouched.
		return properties;
	}
	
}
