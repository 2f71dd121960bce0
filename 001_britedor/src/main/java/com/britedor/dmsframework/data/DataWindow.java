package com.britedor.dmsframework.data;

/**
 ************************************************************************************************
 * <p>
 * A DataWindow used for wrapping the offset and limit for SQL queries
 * </p>
 * 
 */
public class DataWindow
{
    /**
     * A value of 0 in either field means unset: no LIMIT or OFFSET clause in SQL, and no cut in
     * applyWindow.
     */
    private int offset = 0;
    private int limit = 0;


    public DataWindow() {
    }


    /**
     ************************************************************************************************
     * Constructor - Defines the offset of the first row and the maximum number of rows.
     *
     * @param offset (integer) 
     * @param limit - (integer)
     */
    public DataWindow(int offset, int limit) {
        this.offset = offset;
        this.limit = limit;
    }
    
    public DataWindow(String offset, String limit)
    {
    	// Text that is not numeric throws NumberFormatException.
    	this.offset = (new Integer(offset)).intValue();
    	this.limit = (new Integer(limit)).intValue();
    }

    
    public void setLimit(int limit){

    	this.limit = limit;
    }
    
    public void setOffset(int offset){

    	this.offset = offset;
    }


	/**
	 * Only positive values are emitted, each with a leading space so the result can be appended to
	 * a query. Example: limit 10 and offset 20 give " LIMIT 10 OFFSET 20"; both at 0 give "".
	 */
	public String buildSQL(){
		String sql = new String();
		
		if(limit > 0) sql = " LIMIT " + limit;
		if(offset > 0) sql = sql + " OFFSET " + offset; 

		return sql;

	}
     
       
    /**
     ************************************************************************************************
     * Returns the portion of the passed-in DataKeeper that is appropriate given
     * the limit and start of this data window.  
     *
     * The pre-windowed size of the passed-in data keeper is carried over to the result.
     *
     * @param inputVector - the vector of elements on which the data window should be applied
     * @returns - DataKeeper containing those elements within the data window
     */
    public DataKeeper applyWindow(DataKeeper inputVector) {
        DataKeeper outputVector = inputVector;
        
        // Bounds are clamped to the input size. Example: with 25 rows, offset 20 and limit 10 give
        // rows 20 to 24, while offset 30 gives an empty keeper.
        if (limit > 0) {
        
        	int startIndex = offset; 
        	int endIndex = offset + limit;
        
	        if (endIndex > inputVector.size())
	        	endIndex = inputVector.size();

	        if (startIndex > endIndex)
	        	startIndex = endIndex;
        	
	        outputVector = new DataKeeper(inputVector.getDAO(), inputVector.subList(startIndex, endIndex));
		}
        else if (offset > 0) {
            // no limit: the rows from the offset on, as buildSQL's OFFSET gives
            outputVector = new DataKeeper(inputVector.getDAO(), inputVector.subList(Math.min(offset, inputVector.size()), inputVector.size()));
        }
        
        // With no window the input itself is returned, so this then sets its own value.
        outputVector.setPreWindowedSize(inputVector.getPreWindowedSize());

        return outputVector;
    }
}
