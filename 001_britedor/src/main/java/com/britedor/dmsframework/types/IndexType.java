/*
 * Three index settings as EnumSet constants with ids from a counter in declaration order:
 * INDEX_DEFAULT 1, INDEX_ON 2, INDEX_OFF 3.
 */
package com.britedor.dmsframework.types;

import com.britedor.util.EnumSet;

public final class IndexType extends EnumSet {
	private static final long serialVersionUID = 1L;        
	static int id = 1;
    private static final int INDEX_DEFAULT_ID = id++;
    private static final int INDEX_ON_ID = id++;
    private static final int INDEX_OFF_ID = id++;
    
    public static final IndexType INDEX_DEFAULT = new IndexType(INDEX_DEFAULT_ID, "INDEX_DEFAULT");
    public static final IndexType INDEX_ON = new IndexType(INDEX_ON_ID, "INDEX_ON");
    public static final IndexType INDEX_OFF = new IndexType(INDEX_OFF_ID, "INDEX_OFF");
    
    /**
     * Private, so only the three constants above exist; their labels match their field names.
     */
    private IndexType(int id, String label) 
    {
        super(id, label);
    }
}
