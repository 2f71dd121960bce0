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
	private ArrayList properties = new ArrayList();
	boolean all  = true;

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
	public String buildPropertySQL()
	{
		String sql = new String();
		if (all)
		{
			sql = "*";
			return sql;
		}
		sql = (String)properties.get(0);
		for (int i=1;i<properties.size();i++)
		{
			sql+=(", " + (String)properties.get(i));
		}
		return sql;
	}
	
	public DataKeeper applyPropertyListWithDistinct(DataKeeper rows, boolean distinct)
	{
		if (!distinct) return rows;
		
		HashMap unique = new HashMap();
		for (int i=0;i<rows.size();i++)
		{
			String key = new String();
			for (int j=0;j<properties.size();j++)
			{
				try
				{
					key += ((Element)rows.get(i)).get((String)properties.get(j)).toString();
				}
				catch (RemoteException re)
				{
				}
			}
			unique.put(key,rows.get(i));
		}
		DataKeeper matches = new DataKeeper(rows.getDAO(),unique.values());
		return matches;
		
	}
	
	public ArrayList getProperties()
	{
		return properties;
	}
	
}
