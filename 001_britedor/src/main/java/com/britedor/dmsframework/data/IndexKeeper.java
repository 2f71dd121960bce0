/*
 * Maps each IndexDescription among the given map's values to a new, empty IndexInstance, giving
 * one entry per index.
 */
package com.britedor.dmsframework.data;

import java.util.HashMap;
import java.util.Iterator;

public class IndexKeeper extends HashMap
{
	
	public IndexKeeper(HashMap indexDescriptions)
	{
		// A capacity of size / 0.75 + 1 lets all entries fit without a rehash at load factor 0.75;
		// for example, 3 descriptions give a capacity of 5.
		super((int) (indexDescriptions.size() / .75 + 1), (float) 0.75);
		
		Iterator indexDescriptionsIterator = indexDescriptions.values().iterator();
		
		while (indexDescriptionsIterator.hasNext())
		{
			IndexDescription indexDescription = (IndexDescription) indexDescriptionsIterator.next();
			
			this.put(indexDescription, new IndexInstance());
		}
		
	}
}
