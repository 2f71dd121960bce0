package com.britedor.dmsframework.data;

import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;
import com.britedor.dmsframework.types.CriteriaOperations;
import com.britedor.util.Trace;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Vector;

/**
 ************************************************************************************************
 * <p>
 * It should be used whenever storing a collection of Elements.
 * </p>
 * <p>
 * If a DataKeeper is constructed with a DAO, then indexing will be enabled for that data keeper
 * if the DAO provides an IndexKeeper. Indexing will NOT be enabled for data keepers that are
 * constructed without a DAO.  If a data keeper is constructed with only a pre-existing collection
 * of elements, then the DAO of the first element is used.
 * </p>
 * 
 */
public class DataKeeper extends java.util.Vector
{  
    /**
     * Holds the index for this keeper only. When it is null, indexing is off, and every index
     * method either returns early or logs an error. Each setDAO call with a non-null DAO replaces
     * it.
     */
    private IndexKeeper indexKeeper = null;
    private DataAccessObjectInterface myDAO = null;
    
    /**
     * Holds the row count before a window was applied. Nothing here computes it; it is stored, and
     * DataWindow.applyWindow copies it to the windowed result. It defaults to 0.
     */
    private int preWindowedSize;

    public DataKeeper(){
        super();
    }


    public DataKeeper(DataAccessObjectInterface myDAO) {
        super();
        this.setDAO(myDAO);
    }

    public DataKeeper(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     ************************************************************************************************
     * Constructor for use when you have an existing collection of elements that you want to store in
     * this DataKeeper.
     * <p>
     * The collection passed in must have a size >= 1, since this is used to get the DAO.
     * </p>
     */
    public DataKeeper(Collection c) {
        // Precondition: c must hold at least one entry, and the first entry must be an Element,
        // because objects[0] supplies the DAO. An empty collection throws
        // ArrayIndexOutOfBoundsException.
        super(c.size());

        // Locking c keeps its size and contents steady between toArray and the loop, for
        // collections that synchronize on themselves.
        synchronized(c) {
            Object[] objects = c.toArray();
            Element el = (Element)objects[0];
            // The DAO must be set before the adds below. Otherwise no IndexKeeper exists yet, and
            // the elements would not be indexed.
            this.setDAO(el.getDAO());
            for (int i=0; i<c.size(); i++) {
                this.add(objects[i]);
            }
        }
    }

    /**
     ************************************************************************************************
     * Sets up a DataKeeper given a DAO and a collection of elements.
     * 
     * @param myDAO the DAO used for this data keeper
     * @param c the elements to store
     */
    public DataKeeper(DataAccessObjectInterface myDAO, Collection c) {
        super(c.size());

        // The same order rule applies here: the DAO and its IndexKeeper come first, so every add
        // below is indexed.
        this.setDAO(myDAO);

        synchronized(c) {
            Object[] objects = c.toArray();

            for (int i=0; i<c.size(); i++) {
                this.add(objects[i]);
            }
        }
    }

    /**
     * Each call creates a fresh IndexKeeper from the DAO, so elements added earlier are not in the
     * new index. A null DAO clears myDAO but leaves the previous IndexKeeper in place.
     */
    public void setDAO(DataAccessObjectInterface myDAO) {
        this.myDAO = myDAO;
        if (myDAO != null) {
            this.indexKeeper = myDAO.createIndexKeeper();
        }
    }

    public DataAccessObjectInterface getDAO() {
        return this.myDAO;
    }

    /**
     ************************************************************************************************
     * Returns true if this data keeper supports indexing.
     * 
     * @return true if an IndexKeeper is present
     */
    public boolean supportsIndexing() {
        return (this.indexKeeper != null);
    }

    public IndexKeeper getIndexKeeper() {
        return this.indexKeeper;
    }

    /**
     ************************************************************************************************
     * Finds elements in this data keeper with the supplied field name/value pair.
     * <p>
     * This is only supported if indexing has been enabled.  This assumes there is a current
     * IndexDescription which has the specified field as the single key element.
     * </p>
     * 
     * @param field
     * @param obj
     * @return the matching elements
     */
    @SuppressWarnings("unchecked")
    public DataKeeper findInIndex(String field, Object obj) {
        // Without an index this logs an error and returns an empty keeper that has no DAO. It does
        // not fall back to scanning the rows.
        if (this.indexKeeper == null) {
            Trace.error(this, "Indexing is not enabled for table " +
                    (myDAO == null ? null : myDAO.getTableName()));
            return new DataKeeper();
        }

        IndexDescription indexDesc = null;
        // Picks the first index whose key is exactly this one column. Compound indexes that merely
        // include the field are not used.
        Iterator candidateIndexDescriptionIter = this.indexKeeper.keySet().iterator();
        while (candidateIndexDescriptionIter.hasNext()) {
            IndexDescription tmpIndexDesc = (IndexDescription) candidateIndexDescriptionIter.next();
            String[] columnNames = tmpIndexDesc.getColumnNames();
            if (columnNames != null && columnNames.length == 1 && field.equals(columnNames[0])) {
                indexDesc = tmpIndexDesc;
                break;
            }
        }

        // If we were unable to find an index description in the index keeper with which to use for
        // looking up the entry, then we're stuffed...
        if (indexDesc == null) {
            Trace.error(this, "Could not find existing index for field " + field + 
                    " on table " + myDAO.getTableName());
            return new DataKeeper();
        }

        //
        // Populate a new index key values object with the supplied object
        //
        Object[] objArray = new Object[1];
        // The single value becomes a one-column key, which matches the single-column index found
        // above.
        objArray[0] = obj;
        IndexKeyValues ikv = new IndexKeyValues(objArray);

        return findInIndex(indexDesc, ikv);
    }

    /**
     * Looks up one key tuple. Under a key, the index stores either a single Element or a Vector of
     * Elements. Either way the result is a new keeper with this DAO and its own fresh index.
     */
    @SuppressWarnings("unchecked")
    public DataKeeper findInIndex(IndexDescription indexDescription,
            IndexKeyValues indexKeyValues) {
        if (this.indexKeeper == null) {
            Trace.error(this, "Indexing is not enabled for table " +
                    (myDAO == null ? null : myDAO.getTableName()));
            return new DataKeeper();
        }

        // This is returned as is, and empty, when the index or the key is absent.
        DataKeeper result = new DataKeeper(this.myDAO);

        IndexInstance indexInstance = (IndexInstance) this.indexKeeper.get(indexDescription);
        if (indexInstance != null) {
            Object value = indexInstance.get(indexKeyValues);
            if (value != null) {
                if (value instanceof Element) {
                    result.add(value);
                }
                else if (value instanceof Vector) {
                    // The bucket is copied element by element, so changing the result does not
                    // alter the index.
                    result = new DataKeeper(this.myDAO, (Vector) value); // indexed as they are added
                }
                else {
                    Trace.error(this, "Unsupported type returned by indexInstance.get()");
                }
            }
        }

        return result;
    }

    /**
     ************************************************************************************************
     * Adds an object to this DataKeeper.
     */
    public synchronized boolean add(Object obj) {
        // Goes through addElement so that add() also indexes the element.
        this.addElement(obj);
        return true;
    }

    /**
     ************************************************************************************************
     * Adds an object to the Vector.  If this object is an Element, then it will also be added
     * to the IndexKeeper for this class... if indexing is enabled.
     */
    public synchronized void addElement(Object obj) {
        // Only Elements are indexed. Other objects are stored in the Vector but never show up in
        // index lookups. The index is updated before the Vector.
        if (obj instanceof Element) {
            this.addToIndex(obj);
        }
        super.addElement(obj);
    }

    /**
     ************************************************************************************************
     * Adds an object to the IndexKeeper for this class... if indexing is enabled.  If
     * indexing is not enabled, then this method does nothing.
     * 
     * @param obj
     */
    @SuppressWarnings("unchecked")
    public synchronized void addToIndex(Object obj) {
        // Callers must pass only Elements. The cast runs before the indexing check, so any other
        // object throws ClassCastException even when indexing is off.
        Element element = (Element) obj;

        if (this.indexKeeper == null) {
            // no indexing is enabled, so return
            return;
        }

        // Every index receives the element, under a key built from the element's own column
        // values.
        Iterator indexKeeperIter = this.indexKeeper.keySet().iterator();
        while (indexKeeperIter.hasNext()) {
            IndexDescription indexDescription = (IndexDescription) indexKeeperIter.next();
            IndexInstance indexInstance = (IndexInstance) this.indexKeeper.get(indexDescription);

            IndexKeyValues indexKeyValues = new IndexKeyValues(indexDescription, element);

            // A key maps to one Element at first. It is promoted to a Vector when a second Element
            // has the same key, and later duplicates are appended to that Vector. Example: adding
            // A, B and C, all with key k, gives k→A, then k→[A,B], then k→[A,B,C].
            Object value = indexInstance.get(indexKeyValues);
            if (value == null) {
                indexInstance.put(indexKeyValues, element);
            }
            else if (value instanceof Element) {
                Vector valueVector = new Vector();
                valueVector.add(value);
                valueVector.add(element);
                indexInstance.put(indexKeyValues, valueVector);
            }
            else if (value instanceof Vector) {
                ((Vector) value).add(element);
            }
        }
    }

    /**
     * Goes through removeElement so that the index entry is dropped too.
     */
    public boolean remove(Object obj) {
        return this.removeElement(obj);
    }

    /**
     ************************************************************************************************
     * Removes the collection of elements from this data keeper
     * 
     * @param c a collection of Element objects.
     * @return true on success, false on failure.
     */
    public synchronized boolean removeAll(Collection c) {

        // A null collection returns false and removes nothing.
        if (null == c) {
            return false;
        }

        Iterator iter = c.iterator();
        int removalFailures = 0;

        // Each object removes only its first occurrence. Failures are counted and the loop keeps
        // going, so true means every object was found and removed.
        while (iter.hasNext()) {
            Object obj = iter.next();

            if (!this.remove(obj))
                ++removalFailures;
        }

        return (0 == removalFailures);
    }

    /**
     ************************************************************************************************
     * Removes an object from the Vector.  If the object is also an Element, then it will also
     * be removed from the IndexKeeper for this class... if indexing is enabled.
     */
    public synchronized boolean removeElement(Object obj) {
        // Index removal rebuilds the key from the element's column values, so it runs before the
        // Vector removal.
        if (obj instanceof Element) {
            // Remove the element from the IndexKeeper first.
            this.removeFromIndex(obj);
        }

        return super.removeElement(obj);
    }

    /**
     ************************************************************************************************
     * Removes an object from the IndexKeeper for this class... if indexing is enabled.  If
     * indexing is not enabled, then this method does nothing.  This method presumes the obj
     * either exists or doesn't exist in the corresponding vectors which the IndexKeeper points
     * to.  Therefore, we don't bother trying to remove from different vectors.
     * 
     * @param obj
     */
    @SuppressWarnings("unchecked")
    public synchronized void removeFromIndex(Object obj) {
        Element element = (Element) obj;

        if (this.indexKeeper == null) {
            // No indexing is enabled, so return
            return;
        }

        Iterator indexKeeperIter = this.indexKeeper.keySet().iterator();
        while (indexKeeperIter.hasNext()) {
            IndexDescription indexDescription = (IndexDescription) indexKeeperIter.next();
            IndexInstance indexInstance = (IndexInstance) this.indexKeeper.get(indexDescription);

            // The key is rebuilt from the element's current values. The key columns of an indexed
            // element must therefore not change while it is held here.
            IndexKeyValues indexKeyValues = new IndexKeyValues(indexDescription, element);

            Object value = indexInstance.get(indexKeyValues);
            // A bucket that shrinks to one Element stays a Vector; only an empty one is removed.
            // Lookups must therefore accept both forms.
            if (value != null) {
                if (value instanceof Element) {
                    // value is typed Object, so this calls equals(Object), not the overloaded
                    // equals(Element) that compares column values.
                    if (element.equals(value)) {
                        indexInstance.remove(indexKeyValues);
                    }
                }
                else if (value instanceof Vector) {
                    ((Vector) value).remove(element);
                    // Remove the entire vector mapping, if it's empty.
                    if (((Vector) value).isEmpty()) { 
                        indexInstance.remove(indexKeyValues);
                    }
                }
            }
        }
    }

    /**
     ************************************************************************************************
     * This method evaluates the criteria and returns only those rows that match, using only
     * index entries.
     * @param criteria the Criteria against which to filter the rows.
     * @param inRows the rows to filter
     * @return the subset of rows which are filtered in, without any contained rows filtered out.
     */
    @SuppressWarnings("unchecked")
    public static DataKeeper useIndexingOnRows(Criteria criteria, DataKeeper inRows) {
        // Applicable indexes are sorted into four lists so that lookups run in this order: unique
        // compound, unique simple, non-unique compound, then non-unique simple. The most selective
        // index seeds the intersection, and an empty result stops the search early.
        LinkedList uniqueCompoundIndexes = new LinkedList();
        LinkedList uniqueSimpleIndexes = new LinkedList();
        LinkedList compoundIndexes = new LinkedList();
        LinkedList simpleIndexes = new LinkedList();
        LinkedList masterIndexDescriptionList;

        // Precondition: inRows must support indexing, since a null IndexKeeper throws
        // NullPointerException here. It also needs a DAO for the metrics call below.
        IndexKeeper indexKeeper = inRows.getIndexKeeper();
        Iterator indexDescIter = indexKeeper.keySet().iterator();
        Vector criteriaElementVector = criteria.getCriteriaElementVector();
        Set criteriaColumnNames = criteria.getColumnNames();

        //each indexDescription will be looped through and we compare the fields in the index with
        //the fields in the criteria.
        while (indexDescIter.hasNext())
        {
            IndexDescription indexDescription = (IndexDescription) indexDescIter.next();

            //at this point we determine whether or not this indexDescription is applicable
            //we know an indexDescription is applicable when the columns in the index are 
            //also members of criteriaColumnNames
            boolean applicableIndexDescription = true;

            //get all the names of the columns from the index description
            String[] columnNames = indexDescription.getColumnNames();

            for (int i = 0; i < columnNames.length; i ++)
            {
                // An index applies only if every one of its columns is named in the criteria.
                // Example: index (a, b) applies to criteria on a, b and c, but not to criteria on
                // a alone.
                if (!criteriaColumnNames.contains(columnNames[i]))
                {
                    applicableIndexDescription = false;
                    break;
                }
            }

            // The usage count is raised for every applicable index, including ones never reached
            // because the intersection empties first.
            if (applicableIndexDescription)
            {
                //uniqueness first and then column size
                if (indexDescription.isUniqueIndex())
                {
                    if (columnNames.length > 1)
                        uniqueCompoundIndexes.add(indexDescription);
                    else
                        uniqueSimpleIndexes.add(indexDescription);
                }
                else
                {
                    if (columnNames.length > 1)
                        compoundIndexes.add(indexDescription);
                    else
                        simpleIndexes.add(indexDescription);
                }

                //an indexDescription with this name is being used, increment usage count
                inRows.getDAO().getDAOMetrics().incrementIndexUsageCount(indexDescription.getIndexName());
            }
        }

        //At this point, the uniqueCompoundIndexes list should be filled with all (i.e. 1 or more) 
        //unique compound indexes.  The uniqueSimpleIndexes list should be filled with all unique 
        //simple indexes.  The compoundIndexes list should be filled with all NON-unique compound 
        //indexes.
        masterIndexDescriptionList = new LinkedList();
        masterIndexDescriptionList.addAll(uniqueCompoundIndexes);
        masterIndexDescriptionList.addAll(uniqueSimpleIndexes);
        masterIndexDescriptionList.addAll(compoundIndexes);
        masterIndexDescriptionList.addAll(simpleIndexes);
        // When no index applies, inRows itself comes back. Otherwise the result is a new keeper
        // built from a HashSet, so row order is not that of inRows.
        inRows = DataKeeper.useIndexingOnRowsUsingIndexDescriptions(inRows, masterIndexDescriptionList, criteriaElementVector);
        return inRows;
    }

    /**
     ************************************************************************************************
     * Only used internally to look up rows through the index descriptions of the data keeper.
     * 
     * @param inRows the rows on which the indexes are used
     * @param indexDescriptionList the list of index descriptions used to do an index search
     * @param criteriaElementVector the list of criteria elements that may match the index description values
     * @return outRows the collection of rows found through all the index descriptions
     */
    @SuppressWarnings("unchecked")
    private static DataKeeper useIndexingOnRowsUsingIndexDescriptions(
            DataKeeper inRows, LinkedList indexDescriptionList,
            Vector criteriaElementVector) {

        // we loop through each indexDescription from the list
        HashSet intersectingSet = new HashSet();
        DataKeeper outRows;
        CriteriaElement critElem;

        // With no usable index the input is returned unfiltered, as the same instance.
        if (indexDescriptionList.size() == 0)
            return inRows;

        for (int i = 0; i < indexDescriptionList.size(); i ++)
        {
            //for each indexDescription in the list, we loop thru all the columns that are used
            //to define this indexDescription.
            IndexDescription indexDescription = (IndexDescription) indexDescriptionList.get(i);

            //in order to use an index described by an index description, we need to scan the
            //criteriaElementVector for the various column values.  each time we encounter a
            //criteria element with the specified column name we must then build an IndexKeyValue
            //object so that we may use it on the indexKeeper.
            Object[][] columnValuesRectangularArray;
            // Counts the key tuples to look up. It becomes 1 at the first matching criteria
            // element, then is multiplied by each IN array's length. Example: index (a, b) with a
            // EQUALS 5 and b IN {1,2,3} gives 1 × 3 = 3 tuples. An empty IN array makes it 0, so
            // this index finds no rows and the search ends empty.
            int numberOfIndexKeyValues = 0;
            String[] columnNames = indexDescription.getColumnNames();
            Object[] columnValues = new Object[columnNames.length];

            for (int j = 0; j < columnNames.length; j ++)
            {
                for (int k = 0; k < criteriaElementVector.size(); k ++)
                {
                    critElem = (CriteriaElement) criteriaElementVector.get(k);
                    if (critElem.getName().equals(columnNames[j]))
                    {
                        //we found the critElem that corresponds to the column name
                        //we must now find its value from within this critElem
                        if (numberOfIndexKeyValues == 0)
                            numberOfIndexKeyValues ++;
                        // Only EQUALS and IN supply key values, and the first such element for a
                        // column wins. Other comparisons are passed over and the scan continues.
                        if (critElem.getComparison().equals(CriteriaOperations.EQUALS))
                        {
                            columnValues[j] = critElem.getValue();
                            break;
                        }
                        else if (critElem.getComparison().equals(CriteriaOperations.IN)) {
                            // The IN value is an array, possibly of primitives, so it is read
                            // through java.lang.reflect.Array rather than cast to Object[].
                            Object primitiveArray = critElem.getValue();
                            int primitiveArrayLength = Array.getLength(primitiveArray);

                            //if the probe has an IN in it, them primitiveArrayLength will be > 1
                            numberOfIndexKeyValues *= primitiveArrayLength;
                            Vector valuesVector = new Vector(primitiveArrayLength);
                            for (int primCounter = 0; primCounter < primitiveArrayLength; primCounter ++)
                            {
                                valuesVector.add(Array.get(primitiveArray, primCounter));
                            }
                            columnValues[j] = valuesVector;
                            break;
                        }
                        //other comparison operations are not used for index lookups
                    }
                }
            }
            // The number of rows one cycle of the earlier IN columns spans. Each IN column repeats
            // each of its values this many times in a row, and the span then grows by that
            // column's size.
            int permutedVectorLength = 1;

            //at this point, we know how many indexKeyValues will reference all the possible values
            //of the criteria elements.
            //the first dimension of this array represents the instance of the indexKeyValue collection
            //the second 'dimension' represents the Object that provides one of any number of column values.
            columnValuesRectangularArray = new Object[numberOfIndexKeyValues][columnNames.length];

            // Fills the tuples column by column as a cross product. Example: a IN {x, y} and b IN
            // {1, 2, 3} give 6 rows. Column a, with a repeat of 1, reads x,y,x,y,x,y. The repeat
            // then becomes 2, so column b reads 1,1,2,2,3,3. The tuples are
            // (x,1),(y,1),(x,2),(y,2),(x,3),(y,3). A single-valued column is copied into every
            // row.
            for (int columnCounter = 0; columnCounter < columnNames.length; columnCounter ++)
            {
                int rowCounter = 0;
                Vector columnValuesVector = null;
                boolean currentColumnContainsVector = columnValues[columnCounter] instanceof Vector;
                if (currentColumnContainsVector)
                    columnValuesVector = (Vector) columnValues[columnCounter];
                // The count is the product of all IN sizes, so each pass of the inner loops fills
                // a whole multiple of rows, and the loop ends exactly at the last row.
                while (rowCounter < numberOfIndexKeyValues)
                {

                    if (currentColumnContainsVector)
                    {
                        //1.)     We need to find the length of the underlying vector that comprises
                        //the current column that has a multiple presence to the criteria element
                        //(i.e. an IN in the operation)

                        //2.)     We need it to loop through ONLY that length for that column
                        for (int columnValuesIterator = 0; columnValuesIterator < 
                        columnValuesVector.size(); columnValuesIterator ++)
                        {
                            //now we need to "multitply" permuteVectorLength times for the
                            //current value
                            for (int vectorIterator = 0; vectorIterator < 
                            permutedVectorLength; vectorIterator ++)
                            {

                                //3.)     We need to repeat the sequential iterated elements from within
                                //that vector permutedVectorLength times.

                                columnValuesRectangularArray[rowCounter][columnCounter] = 
                                    columnValuesVector.get(columnValuesIterator);
                                rowCounter ++;
                            }
                        }
                    }
                    else
                    {
                        columnValuesRectangularArray[rowCounter][columnCounter] = columnValues[columnCounter];
                        rowCounter ++;
                    }
                }

                //permuteVectorLength needs to be multiplied by the length of the vector that is contained IFF
                //the current column contains a vector.  if a column does not contain a vector, then its
                //value is always multiplied by one, so it doesn't matter

                if (currentColumnContainsVector)
                    permutedVectorLength *= columnValuesVector.size();
            }

            //by now, columnValuesRectangularArray should contain every permutation of the column values

            HashSet unifyingSet = new HashSet();
            // Collects the union of the rows found for every tuple of this index.
            for (int indexKeyValuesCounter = 0; indexKeyValuesCounter <= 
            numberOfIndexKeyValues - 1; indexKeyValuesCounter ++)
            {
                //from here we find the datakeeper which will be used in the next section
                IndexKeyValues ikv = new IndexKeyValues(columnValuesRectangularArray[indexKeyValuesCounter]);
                unifyingSet.addAll(inRows.findInIndex(indexDescription, ikv));

            }

            // The first index seeds the result, and each later one keeps only the rows it also
            // finds. The output therefore holds rows matched by every applicable index.
            if (i == 0)
            {
                intersectingSet.addAll(unifyingSet);
            }
            else
            {
                // HashSet matches rows by equals(Object) and hashCode; the overloaded
                // equals(Element) plays no part.
                intersectingSet.retainAll(unifyingSet);
            }
            // Once the set is empty, later indexes cannot add rows back, so the loop stops.
            if (intersectingSet.size() == 0)
            {
                break;
            }
        }
        // Built from a HashSet, so row order is not preserved. The new keeper gets a fresh index
        // of just these rows.
        outRows = new DataKeeper(inRows.getDAO(),intersectingSet);
        return outRows;
    }

    public int getPreWindowedSize() {
        return preWindowedSize;
    }

    public void setPreWindowedSize(int preWindowedSize) {
        this.preWindowedSize = preWindowedSize;
    }
   
}
