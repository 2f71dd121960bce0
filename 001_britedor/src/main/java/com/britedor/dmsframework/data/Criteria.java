package com.britedor.dmsframework.data;

import com.britedor.dmsframework.types.CriteriaOperations;

import java.lang.reflect.Array;
import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class represents a piece of a where clause.
 */
public class Criteria
    extends CriteriaBase
{
    public static final int            AND = 1;
    public static final int            OR  = 2;

    private CriteriaBase               criteria1        = null;
    /**
     * -1 means no operator; it is set only when a second piece is added.
     */
    private int                        operation        = -1;
    private CriteriaBase               criteria2        = null;
    private PropertyList               properties       = null;
    private OrderBy                    order            = null;
    private DataWindow                 dataWindow       = null;
    private boolean                    distinctSelection  = false;

    /**
     * Create an empty criteria.
     */
    public Criteria()
    {
    }

    /**
     * Constructs a criteria using a three operand expression.
     *
     * @param columnName The name of the column values will be matched to.
     * @param op         The dao operator.
     * @param value      The value to match to.
     */
    public Criteria( String columnName, CriteriaOperations op, Object value )
    {
        // Goes through and(), so on an empty criteria the element simply becomes the left piece.
        CriteriaElement critElem = new CriteriaElement( columnName, op, value );
        and( critElem );
    }

    /**
     * Constructs a criteria using a single criteria element.
     *
     * @param criteria1 The criteria element.
     */
    public Criteria( CriteriaElement criteria1 )
    {
        // Leaves operation at -1 until a second piece is added.
        this.criteria1 = criteria1;
    }

    /**
     * Constructs a criteria combining two criteria with an operation.
     *
     * @param criteria1 The left criteria.
     * @param operation AND or OR.
     * @param criteria2 The right criteria.
     */
    public Criteria( CriteriaBase criteria1, int operation, CriteriaBase criteria2 )
    {
        this.criteria1 = criteria1;
        this.operation = operation;
        this.criteria2 = criteria2;
    }

    /**
     * Add criteria to the current one using the given operation.
     * Adds a piece of criteria where a logical operator is necessary,
     * if the existing criteria isn't empty.
     *
     * @param operation   AND or OR.
     * @param newCriteria The criteria base.
     */
    private void incrementalAdd( int operation, CriteriaBase newCriteria )
    {
        // The first piece fills the left side and the second fills the right side and sets
        // operation. Later pieces nest into the right side, so a, and(b), or(c) gives a AND (b OR
        // c): grouping is to the right, not by SQL precedence.
        if ( criteria1 == null )
        {
            criteria1 = newCriteria;
        }
        else if ( criteria2 == null )
        {
            this.operation = operation;
            criteria2 = newCriteria;
        }
        else
        {
            // The outer operation is kept; the new operator applies only inside the nested right
            // side.
            Criteria tempCrit = new Criteria( criteria2, operation, newCriteria );
            criteria2 = tempCrit;
        }
    }

    /**
     * Add criteria to the current one (as an AND).
     *
     * @param newCriteria   The new piece of criteria to AND to the end of this one.
     */
    public void and( CriteriaBase newCriteria )
    {
        incrementalAdd( AND, newCriteria );
    }

    /**
     * Adds a piece of criteria, based on the values provided, to the end of this one, joining the two with an AND operator.
     * If this Criteria object already holds two pieces, the right-hand piece is replaced by
     * a new Criteria object joining it to the new piece with an AND.
     *
     * @param columnName    The column name we're checking.
     * @param op            The operator of the given operation.
     * @param value         The value the criteria must use in its comparison.
     */
    public void and( String columnName, CriteriaOperations op, Object value )
        throws RemoteException
    {
        // An empty int[] is rejected only for IN, while an empty String[] is rejected for every
        // operator. Other empty array types pass.
        if ( ( op.equals( CriteriaOperations.IN ) && value != null &&
               value instanceof int[] && ( (int[])value ).length == 0 ) ||
             ( value instanceof String[] && ( (String[])value ).length == 0 ) )
        {
            throw new RemoteException( "Empty array passed into Criteria not permitted." );
        }
        CriteriaElement critElem = new CriteriaElement( columnName, op, value );
        and( critElem );
    }

    /**
     * Adds a piece of criteria, based on the values provided, to the end of this one, joining the two with an AND operator.
     * If this Criteria object already holds two pieces, the right-hand piece is replaced by
     * a new Criteria object joining it to the new piece with an AND.
     *
     * @param columnName    The column name we're checking.
     * @param op            The operator of the given operation.
     */
    public void and( String columnName, CriteriaOperations op )
    {
        CriteriaElement critElem = new CriteriaElement( columnName, op, null );
        and( critElem );
    }

    /**
     * Add criteria to the current one (as an OR).
     *
     * @param newCriteria   The new piece of criteria to OR to the end of this one.
     */
    public void or( CriteriaBase newCriteria )
    {
        incrementalAdd( OR, newCriteria );
    }

    /**
     * Adds a piece of criteria, based on the values provided, to the end of this one, joining the two with an OR operator.
     * If this Criteria object already holds two pieces, the right-hand piece is replaced by
     * a new Criteria object joining it to the new piece with an OR.
     *
     * @param columnName    The column name we're checking.
     * @param op            The operator of the given operation.
     * @param value         The value the criteria must use in its comparison.
     */
    public void or( String columnName, CriteriaOperations op, Object value )
        throws RemoteException
    {
        if ( ( op.equals( CriteriaOperations.IN ) && value != null &&
               value instanceof int[] && ( (int[])value ).length == 0 ) ||
             ( value instanceof String[] && ( (String[])value ).length == 0 ) )
        {
            throw new RemoteException( "Empty array passed into Criteria not permitted." );
        }
        CriteriaElement critElem = new CriteriaElement( columnName, op, value );
        or( critElem );
    }

    /**
     * Adds a piece of criteria, based on the values provided, to the end of this one, joining the two with an OR operator.
     * If this Criteria object already holds two pieces, the right-hand piece is replaced by
     * a new Criteria object joining it to the new piece with an OR.
     *
     * @param columnName    The column name we're checking.
     * @param op            The operator of the given operation.
     */
    public void or( String columnName, CriteriaOperations op )
    {
        CriteriaElement critElem = new CriteriaElement( columnName, op, null );
        or( critElem );
    }

    /**
     * Filters the rowData to contain only rows that match this criteria
     * object.
     *
     * @param rowData The rows to match to.
     */
    public DataKeeper match( DataKeeper rowData )
        throws Exception
    {
        // Always returns a new keeper. Null input yields an empty one, and the DAO is copied only
        // when the input has rows.
        DataKeeper matchingRows = new DataKeeper();
        if ( rowData != null )
        {
            if ( rowData.size() > 0 )
            {
                matchingRows.setDAO( rowData.getDAO() );
            }

            // Potentially apply indexing for speed improvements
            /*
                only iterate over the rows using criteria if we have an index for it
                criteria objs must consist of only anded comparisons using an operation supported by indexing
            */
            if ( rowData.supportsIndexing() && operationsAreAllANDs() && criteriaOperationsAreAllSupportedByIndexing() )
            {
                rowData = DataKeeper.useIndexingOnRows( this, rowData );
            }

            // main evaluation loop
            Iterator rowIter = rowData.iterator();
            while ( rowIter.hasNext() )
            {
                Element row = (Element)rowIter.next();
                if ( match( row ) )
                {
                    matchingRows.add( row );
                }
            }

            /* whittle down to requested properties */
            if ( properties != null )
            {
                // Order matters: filter, project, sort, record size, window. The pre-window size
                // is taken after projection and DISTINCT, so it is the total a caller can page
                // over.
                matchingRows = properties.applyPropertyListWithDistinct( matchingRows, distinctSelection );
            }

            /* sort matching rows */
            // sort the rows as required
            if ( order != null )
            {
                order.sort( matchingRows );
            }

            /* set the size to the total number of rows currently selected */
            // grab how big it was before windowing is applied
            matchingRows.setPreWindowedSize( matchingRows.size() );

            /* window appropriately */
            if ( dataWindow != null )
            {
                matchingRows = dataWindow.applyWindow( matchingRows );
            }

        }
        return matchingRows;
    }

    /**
     * This method goes through the rowData and applies the newValues DOM to all the rows
     * that match the critera.
     * 
     * @param newValues The values to apply to each matching row.
     * @param rowData   The rows to search and update.
     * @return The number of rows updated.
     * @throws Exception 
     */
    public int applyNewValuesToMatchingRows( Element newValues, DataKeeper rowData )
        throws Exception
    {
        // Both the count and the rows changed come from match, so a data window on this criteria
        // also limits which rows get updated.
        int counter = 0;

        /* create a reference sub-data keeper containing all the matching rows */
        DataKeeper matchingRows = match( rowData );
        counter = matchingRows.size();

        /* iterate through these matching rows, removing them from the passed in "rowData" keeper
           and modifying them with the new values.  after modification, add the rows back in to
           the passed in "rowData" keeper.  */
        // remove it from the main collection then apply updates
        // then add it back in to the main collection.
        Iterator rowIter = matchingRows.iterator();
        while ( rowIter.hasNext() )
        {
            Element row = (Element)rowIter.next();
            // Each row is taken out of rowData before its values change and put back afterwards,
            // so rowData never holds it while it is being modified.
            rowData.remove( row );
            row.applyNewValues( newValues );
            rowData.add( row );
        }
        return counter;
    }

    /**
     * Determines whether the given DOM matches the criteria held in this object.
     * @param row The row to test.
     * @return True if the given row matches the criteria, False if it doesn't.
     */
    private boolean match( Element row )
        throws Exception
    {
        // An empty criteria matches every row. With operation -1 there is no short circuit, and
        // only the left piece is tested.
        boolean rval = true;
        // Check out the left-hand piece of criteria first.
        if ( criteria1 != null )
        {
            rval = subMatch( criteria1, row );
            if ( rval )
            {
                // short circuit if rval true and operation is OR
                if ( operation == OR )
                {
                    return true;
                }
            }
            else
            {
                // short circuit if rval false and operation is AND
                if ( operation == AND )
                {
                    return false;
                }
            }
        }

        // We only get here if the left-hand piece didn't decide the result on its own.

        if ( criteria2 != null )
        {
            rval = subMatch( criteria2, row );
        }
        return rval;
    }

    private boolean subMatch( CriteriaBase crit, Element row )
        throws Exception
    {
        // A node that is neither a CriteriaElement nor a Criteria counts as matching.
        boolean rval = true;
        if ( crit instanceof CriteriaElement )
        {
            rval = ( (CriteriaElement)crit ).matches( row );
        }
        else if ( crit instanceof Criteria )
        {
            rval = ( (Criteria)crit ).match( row );
        }
        return rval;
    }

    private boolean operationsAreAllANDs()
    {
        boolean rval = true;
        // An empty criteria reports false, so indexing is never tried for it. A lone left piece
        // counts as all-AND.
        if ( criteria1 == null && criteria2 == null )
        {
            rval = false;
        }
        else if ( criteria1 != null && criteria2 == null )
        {
            rval = true;
        }
        else if ( criteria1 != null && criteria2 != null )
        {
            // use of AND is required if this combination exists
            rval = ( operation == AND ? true : false );
            if ( rval && criteria1 instanceof Criteria )
            {
                rval = rval && ( (Criteria)criteria1 ).operationsAreAllANDs();
            }
            if ( rval && criteria2 instanceof Criteria )
            {
                rval = rval && ( (Criteria)criteria2 ).operationsAreAllANDs();
            }
        }
        return rval;
    }

    private boolean criteriaOperationsAreAllSupportedByIndexing()
    {
        boolean rval = true;
        if ( criteria1 == null && criteria2 == null )
        {
            rval = false;
        }
        else if ( criteria1 != null && criteria2 == null )
        {
            rval = criteriaOperationIsSupportedByIndexing( criteria1 );
        }
        else if ( criteria1 != null && criteria2 != null )
        {
            rval = criteriaOperationIsSupportedByIndexing( criteria1 ) &&
                   criteriaOperationIsSupportedByIndexing( criteria2 );
        }
        return rval;
    }

    private boolean criteriaOperationIsSupportedByIndexing( CriteriaBase crit )
    {
        // A node that is neither a leaf nor a Criteria counts as supported.
        boolean rval = true;
        if ( crit instanceof CriteriaElement )
        {
            CriteriaOperations co = ( (CriteriaElement)crit ).getComparison();
            Object m_value = ((CriteriaElement)crit).getValue();
            // EQUALS supported all the time, IN supported only if values to evaluate in set.
            rval = (co.equals(CriteriaOperations.EQUALS) || (co.equals(CriteriaOperations.IN) && m_value != null && Array.getLength(m_value) != 0));
        }
        else if ( crit instanceof Criteria )
        {
            rval = ( (Criteria)crit ).criteriaOperationsAreAllSupportedByIndexing();
        }
        return rval;
    }

    /**
     * Returns the column names of this criteria.
     * Creates a Set of String column names that this piece of criteria requires.
     * @return A set the column names.
     */
    public Set getColumnNames()
    {
        // Duplicate column names across leaves collapse into one entry.
        HashSet retSet = new HashSet();
        Vector criteriaVector = getCriteriaElementVector();
        // Build the set of column names from the Collection of CriteriaElement objects
        Iterator criteriaIter = criteriaVector.iterator();
        while ( criteriaIter.hasNext() )
        {
            CriteriaElement critElem = (CriteriaElement)criteriaIter.next();
            retSet.add( critElem.getName() );
        }
        return retSet;
    }

    /**
     * Retrieves the Collection of CriteriaElement objects that make up this piece of Criteria.
     * @return The Collection of CriteriaElement objects.
     */
    public Vector getCriteriaElementVector()
    {
        // Depth-first, left before right; e.g. a AND (b OR c) yields [a, b, c].
        Vector retVector = new Vector();
        if ( criteria1 != null )
        {
            retVector.addAll( getCriteriaElementVector( criteria1 ) );
        }
        if ( criteria2 != null )
        {
            retVector.addAll( getCriteriaElementVector( criteria2 ) );
        }
        return retVector;
    }

    /**
     * Retrieves the Collection of CriteriaElement objects that make up this piece of Criteria.
     *
     * @param crit  The Criteria object whose CriteriaElement objects we want.
     * @return The Collection of CriteriaElement objects.
     */
    private Vector getCriteriaElementVector( CriteriaBase crit )
    {
        Vector retVector = new Vector();
        if ( crit instanceof CriteriaElement )
        {
            retVector.add( crit );
        }
        else if ( crit instanceof Criteria )
        {
            retVector.addAll( ( (Criteria)crit ).getCriteriaElementVector() );
        }
        return retVector;
    }

    /**
     * Returns the where portion of the SQL representation of the Criteria if there is one.
     * Builds the "WHERE" portion of the SQL.
     *
     * @return The where portion of the SQL representation of the Criteria if there is one.  Returns
     * an empty string if there is no where portion.
     */
    public String buildWhereClause()
    {
        // Every non-empty level is wrapped in parentheses, so a AND (b OR c) becomes "(a AND (b OR
        // c))", with each leaf giving its own clause. An empty criteria yields "".
        StringBuffer sql = new StringBuffer();
        if ( criteria1 != null )
        {
            if ( criteria1 instanceof CriteriaElement )
            {
                sql.append( ( (CriteriaElement)criteria1 ).buildWhereClause() );
            }
            else if ( criteria1 instanceof Criteria )
            {
                sql.append( ( (Criteria)criteria1 ).buildWhereClause() );
            }
        }
        if ( criteria2 != null )
        {
            if ( operation == AND )
            {
                sql.append( " AND " );
            }
            if ( operation == OR )
            {
                sql.append( " OR " );
            }
            if ( criteria2 instanceof CriteriaElement )
            {
                sql.append( ( (CriteriaElement)criteria2 ).buildWhereClause() );
            }
            else if ( criteria2 instanceof Criteria )
            {
                sql.append( ( (Criteria)criteria2 ).buildWhereClause() );
            }
        }

        if ( sql.length() > 0 )
        {
            sql.insert( 0, "(" );
            sql.append( ")" );
        }

        return sql.toString();
    }

    /**
     * Returns the order by portion of the SQL representation of the Criteria if there is one.
     * Builds the ORDER BY part of our SQL, if we have an order by.
     *
     * @return The order by portion of the SQL representation of the Criteria if there is one.  Returns
     * an empty string if there is no order by portion.
     */
    public String buildOrderClause()
    {
        StringBuffer sql = new StringBuffer();
        if ( order != null )
        {
            sql.append( order.buildOrderSQL() );
        }
        return sql.toString();
    }

    /**
     * Returns the limit/offset portion of the SQL representation of the Criteria if there is one.
     * Builds the WINDOW part of our SQL, if we have a WINDOW.
     *
     * @return The limit/offset portion of the SQL representation of the Criteria if there is one.  Returns
     * an empty string if there is no data window.
     */
    public String buildDataWindowClause()
    {
        StringBuffer sql = new StringBuffer();
        if ( dataWindow != null )
        {
            sql.append( dataWindow.buildSQL() );
        }
        return sql.toString();
    }

    /**
     * Returns the select portion of the SQL representation of the Criteria.
     * Builds the selection part of our SQL query.
     *
     * @return The select portion of the SQL representation of the Criteria.
     */
    public String buildSelectionStatement()
    {
        // Produces "SELECT  *" or "SELECT  DISTINCT " followed by the property SQL; the extra
        // spaces are harmless in SQL.
        String rval = "SELECT ";

        if ( distinctSelection )
        {
            rval += " DISTINCT ";
        }

        if ( properties != null )
        {
            rval += properties.buildPropertySQL();
        }
        else
        {
            rval += " *";
        }

        return rval;
    }

    /**
     * Returns a select count statement based on this class.
     *
     * @return The count portion of the SQL representation of the Criteria.
     */
    public String buildCountSelectionStatement()
    {
        // E.g. "SELECT  DISTINCT P" becomes "SELECT COUNT(  DISTINCT P)", and with no property
        // list the result is "SELECT COUNT(  *)".
        String rval = buildSelectionStatement();

        /* we now have "SELECT [DISTINCT] x,y,z" -- transform it into something like
           "SELECT COUNT( [DISTINCT] x,y,z)"
        */

        if ( properties != null && properties.getProperties().size() > 1 )
        {
            /* several columns are counted as one row value: "COUNT( [DISTINCT] (x,y,z))" */
            rval = rval.replace( properties.buildPropertySQL(), "(" + properties.buildPropertySQL() + ")" );
        }
        rval = rval.replaceFirst( "SELECT", "SELECT COUNT(" );
        rval += ")";
        return rval;
    }

    //
    // GET AND SET METHODS
    //

    public CriteriaBase getLeft()
    {
        return criteria1;
    }

    public CriteriaBase getRight()
    {
        return criteria2;
    }

    public int getOperation()
    {
        return operation;
    }

    public void setOrder( OrderBy order )
    {
        this.order = order;
    }

    public OrderBy getOrder()
    {
        return order;
    }

    public void setDataWindow( DataWindow window )
    {
        this.dataWindow = window;
    }

    public DataWindow getDataWindow()
    {
        return this.dataWindow;
    }

    public void setDistinctSelection( boolean distinctSelection )
    {
        this.distinctSelection = distinctSelection;
    }

    public void setPropertyList( PropertyList pl )
    {
        properties = pl;
    }

    public boolean isDistinctSelection()
    {
        return distinctSelection;
    }

    public PropertyList getProperties()
    {
        return properties;
    }
}
