/*
 * Defines a fixed set of comparison operators for criteria as constants of the EnumSet base class.
 * Each constant pairs a numeric id with a label equal to its field name. The private constructor
 * makes these fifteen constants the only instances. Ids come from a shared counter during class
 * initialization, so their values follow declaration order.
 */
package com.britedor.dmsframework.types;

import com.britedor.util.EnumSet;

public final class CriteriaOperations extends EnumSet {

    private static final long serialVersionUID = 8679818298126733443L;     

    /**
     * Each id field initializer reads and advances this counter in textual order. It starts at 1,
     * so EQUALS_ID gets 1, EQUALS_IGNORE_CASE_ID gets 2, and so on up to IS_NULL_ID at 15, leaving
     * id at 16. Inserting or reordering a line shifts every later id.
     */
    static int id = 1;
    private static final int EQUALS_ID = id++;
    private static final int EQUALS_IGNORE_CASE_ID = id++;
    private static final int NOT_EQUALS_ID = id++;
    private static final int GREATER_THAN_ID = id++;
    private static final int GREATER_THAN_OR_EQUALS_ID = id++;
    private static final int LESS_THAN_ID = id++;
    private static final int LESS_THAN_OR_EQUALS_ID = id++;
    private static final int LIKE_ID = id++;
    private static final int NOT_LIKE_ID = id++;
    private static final int LIKE_IGNORE_CASE_ID = id++;
    private static final int LIKE_RIGHT_WILDCARD_ID = id++;
    private static final int IN_ID = id++;
    private static final int NOT_IN_ID = id++;
    private static final int NOT_NULL_ID = id++;
    private static final int IS_NULL_ID = id++;
    
        
    /**
     * Static initializers run top to bottom, so every id field is already set here and each
     * constant takes the id of its matching field.
     */
    public static final CriteriaOperations EQUALS = new CriteriaOperations(EQUALS_ID, "EQUALS");
    public static final CriteriaOperations EQUALS_IGNORE_CASE = new CriteriaOperations(EQUALS_IGNORE_CASE_ID, "EQUALS_IGNORE_CASE");
    public static final CriteriaOperations NOT_EQUALS = new CriteriaOperations(NOT_EQUALS_ID, "NOT_EQUALS");    
    public static final CriteriaOperations GREATER_THAN = new CriteriaOperations(GREATER_THAN_ID, "GREATER_THAN");
    public static final CriteriaOperations GREATER_THAN_OR_EQUALS = new CriteriaOperations(GREATER_THAN_OR_EQUALS_ID, "GREATER_THAN_OR_EQUALS");
    public static final CriteriaOperations LESS_THAN = new CriteriaOperations(LESS_THAN_ID, "LESS_THAN");
    public static final CriteriaOperations LESS_THAN_OR_EQUALS = new CriteriaOperations(LESS_THAN_OR_EQUALS_ID, "LESS_THAN_OR_EQUALS");            
    public static final CriteriaOperations LIKE = new CriteriaOperations(LIKE_ID, "LIKE");
    public static final CriteriaOperations NOT_LIKE = new CriteriaOperations(NOT_LIKE_ID, "NOT_LIKE");
    public static final CriteriaOperations LIKE_IGNORE_CASE = new CriteriaOperations(LIKE_IGNORE_CASE_ID, "LIKE_IGNORE_CASE");
    
    // implied wildcard character on right of text
    public static final CriteriaOperations LIKE_RIGHT_WILDCARD = new CriteriaOperations(LIKE_RIGHT_WILDCARD_ID, "LIKE_RIGHT_WILDCARD");
    public static final CriteriaOperations IN = new CriteriaOperations(IN_ID, "IN");
    public static final CriteriaOperations NOT_IN = new CriteriaOperations(NOT_IN_ID, "NOT_IN");    
    public static final CriteriaOperations NOT_NULL = new CriteriaOperations(NOT_NULL_ID, "NOT_NULL");
    public static final CriteriaOperations IS_NULL = new CriteriaOperations(IS_NULL_ID, "IS_NULL");

    
    /**
     * Private, so no instances beyond the constants above can be created.
     */
    private CriteriaOperations(int id, String label) 
    {
        super(id, label);
    }
}
