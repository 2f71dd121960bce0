/*
 * Enumerates four delete behaviours as EnumSet constants, numbered from a shared counter in
 * declaration order: NO_DELETE 1, ON_DELETE_CASCADE 2, ON_DELETE_CASCADE_PERMANENT 3,
 * ON_DELETE_CASCADE_LOGICAL 4.
 */
package com.britedor.dmsframework.types;

import com.britedor.util.EnumSet;

public final class DeleteType extends EnumSet {
	private static final long serialVersionUID = 1L;        
	static int id = 1;
    private static final int NO_DELETE_ID = id++;
    private static final int ON_DELETE_CASCADE_ID = id++;
    private static final int ON_DELETE_CASCADE_PERMANENT_ID = id++;
    private static final int ON_DELETE_CASCADE_LOGICAL_ID = id++;
    
    public static final DeleteType NO_DELETE = new DeleteType(NO_DELETE_ID, "NO_DELETE");
    public static final DeleteType ON_DELETE_CASCADE = new DeleteType(ON_DELETE_CASCADE_ID, "ON_DELETE_CASCADE");
    public static final DeleteType ON_DELETE_CASCADE_PERMANENT = new DeleteType(ON_DELETE_CASCADE_PERMANENT_ID, "ON_DELETE_CASCADE_PERMANENT");
    public static final DeleteType ON_DELETE_CASCADE_LOGICAL = new DeleteType(ON_DELETE_CASCADE_LOGICAL_ID, "ON_DELETE_CASCADE_LOGICAL");
    
    /**
     * Private, so the four constants are the only instances; adding one means adding both an id
     * field and a constant.
     */
    private DeleteType(int id, String label) 
    {
        super(id, label);
    }
}
