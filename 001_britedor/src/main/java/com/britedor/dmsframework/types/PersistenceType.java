/*
 * Four persistence and caching modes as EnumSet constants, each with a label equal to its field
 * name and an id drawn from a counter in declaration order.
 */
package com.britedor.dmsframework.types;

import com.britedor.util.EnumSet;

public final class PersistenceType extends EnumSet {
	private static final long serialVersionUID = 1L;
    /**
     * Starts at 1, so NO_PERSISTENCE is 1, CACHED 2, CACHED_WARM 3 and NOT_CACHED 4; moving a line
     * renumbers those after it.
     */
    static int id = 1;
    private static final int NO_PERSISTENCE_ID = id++;
    private static final int CACHED_ID = id++;
    private static final int CACHED_WARM_ID = id++;
    private static final int NOT_CACHED_ID = id++;
    
    public static final PersistenceType NO_PERSISTENCE = new PersistenceType(NO_PERSISTENCE_ID, "NO_PERSISTENCE");
    public static final PersistenceType CACHED = new PersistenceType(CACHED_ID, "CACHED");
    public static final PersistenceType CACHED_WARM = new PersistenceType(CACHED_WARM_ID, "CACHED_WARM");
    public static final PersistenceType NOT_CACHED = new PersistenceType(NOT_CACHED_ID, "NOT_CACHED");
    
    private PersistenceType(int id, String label) 
    {
        super(id, label);
    }
}
