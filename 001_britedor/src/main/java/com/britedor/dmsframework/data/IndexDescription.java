/*
 * Describes one index by its name, whether it is unique or the primary key, and the ordered column
 * names that callers add one at a time with addColumnName.
 */
package com.britedor.dmsframework.data;

public class IndexDescription
{
	
	private String[] columnNames;
	private int columnCount = 0;
	private String indexName;
	private boolean uniqueIndex;
	private boolean primaryKey;
	
	public IndexDescription(String indexName, boolean uniqueIndex, boolean primaryKey)
	{
		super();
		
		this.indexName          = indexName;
		this.uniqueIndex        = uniqueIndex;
		this.primaryKey         = primaryKey;
	}
	
	public void addColumnName(String columnName)
	{
		// The array stays null until the first add, so getColumnNames returns null for an index
		// with no columns.
		if (this.columnNames == null)
		{
			this.columnNames  = new String[1];
		}
		else
		{
			// Grow the array by one, keeping the existing column names
			String[] tempArray = this.columnNames;
			
			this.columnNames = new String[this.columnCount + 1];
			
			System.arraycopy(tempArray, 0, this.columnNames, 0, this.columnCount);
		}
		
		// columnCount always equals the array length here, so the new name fills the last slot;
		// for example, a third add copies two names into a three-slot array.
		this.columnNames[this.columnCount++] = columnName;
	}
	
	
	public String[] getColumnNames()
	{
		return this.columnNames;
	}
	
	public String getIndexName()
	{
		return this.indexName;
	}
	
	public boolean isUniqueIndex()
	{
		return this.uniqueIndex;
	}	

	public boolean isPrimaryKey()
	{
		return this.primaryKey;
	}	
}
