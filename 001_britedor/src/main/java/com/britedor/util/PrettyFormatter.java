package com.britedor.util;

/**
 * Pads strings and lays out a String[][] as a text table, with row 0 as the header.
 */
public class PrettyFormatter
{
	/* in: 2dim sparse String-array; int offset
	   out: int (maximum string length in offset-column)
	*/
	private static int maxColumn(String[][] source, int offset)
	{
		// Columns are at least 4 characters wide.
		int max = 4;
		try
		{
			for (int i = 0; i < source.length; i++)
			{
				if (source[i] != null && source[i][offset].length() > max)
					max = source[i][offset].length();
			}
		}
		catch (Exception e)
		{
			// A null cell or a short row ends the scan; the width found so far is used.
			Trace.error(null, "Error in maxColumn()");
		}
		return max;
	}

	/* in: String source, int width, char filler
	   out: String with constant width (appended with filler)
	*/
	public static String setWidth(String source, int width, char filler)
	{
		// Never truncates; a source longer than width is returned unchanged.
		StringBuffer ret = new StringBuffer();
		ret.append(source);
		while (ret.length() < width)
			ret.append(filler);

		return ret.toString();
	}

	/* in: String source, int width, char filler
	   out: String with constant width (prepended/left filled with filler)
	*/
	public static String setLWidth(String source, int width, char filler)
	{
		StringBuffer ret = new StringBuffer();
		ret.append(source);
		while (ret.length() < width)
			ret.insert(0, filler);

		return ret.toString();
	}

	/* format a sparse double-array of String to a String-array.
	   out: String-array with the header line formatted adorned
	   with padding spaces and dividers.
	*/
	public static String[] FormatArray(String[][] source)
	{
		int height = 0; // height
		int width = 0; // width 
	
		// Count number of elements
		for (int heightCounter = 0; heightCounter < source.length; heightCounter++)
			if (source[heightCounter]!=null)
				height++;
		// The column count comes from the header row, so source[0] must not be null.
		width = source[0].length;
	
		// Example: a header plus 3 data rows gives height 4 and 6 lines: header, divider, 3 rows
		// and a footer.
		String sb[] = new String[height+2]; // add header and the '----+----' line
		for (int k = 0; k < height+2; k++)
			sb[k] = "";
		
		for (int i = 0; i < width; i++)
		{
			// Find widest element in this column
			int j = maxColumn(source, i);
	
			// Add header element
			sb[0]+= (setWidth(source[0][i],j,' '));
	
			// Add divider elements
			if (i+1 < width) sb[0]+= (" | ");
			sb[1]+= (setWidth("-",j,'-'));
			if (i+1 < width) sb[1]+= ("-+-");
			else             sb[1]+= ("---");
	
			// Add the rest of the table
			int row = 2;
			for (int k = 1; k < source.length; k++)
				if (source[k]!=null) // Skip null elements
				{
					sb[row]+= (setWidth(source[k][i],j,' '));
					if (i+1 < width) sb[row]+= (" | ");
					row++;
				}
	
		}  // width loop
		// The footer overwrites the last slot and counts data rows only, excluding the header.
		sb[height+1] = "  ( "+(height-1)+" rows)";
		return sb;
	}
	
}
