/*
 * Records usage statistics for one data access object: initialization figures set once by callers,
 * running counts of accesses and add/get/update/delete queries, and a hit count per index. The
 * constructor fixes the list of index names from the object's index descriptions, and
 * incrementIndexUsageCount then bumps the counter at the matching position.
 */
package com.britedor.dmsframework.data;

import com.britedor.dmsframework.genDAO.DataAccessObjectInterface;

import java.util.HashMap;

public class DAOMetrics {

    private int initializationDuration = 0;
    private int initialCacheSize = 0;
    private long initialMemFootprint = 0;

    private int accessCount = 0;
    private int queryAddCount = 0;
    private int queryGetCount = 0;
    private int queryDeleteCount = 0;
    private int queryUpdateCount = 0;

    /**
     * Parallel arrays: indexUsage[i] counts uses of indexNames[i]. Both stay null when the object
     * reports no index descriptions.
     */
    private String[] indexNames;
    private int[] indexUsage;

    public DAOMetrics(DataAccessObjectInterface dao) {
        HashMap indexDescriptions = dao.getIndexDescriptions();
        if (indexDescriptions == null) {
            indexNames = null;
            indexUsage = null;
        }
        else {
            // Names come in the key set's iteration order. That order is captured once here, so
            // each name keeps the same position as its counter.
            indexNames = (String[]) indexDescriptions.keySet().toArray(new String[]{});
            indexUsage = new int[indexDescriptions.size()];
        }
    }

    public void setInitializationDuration(int initializationDuration) {
        this.initializationDuration = initializationDuration;
    }

    public void setInitialCacheSize(int initialCacheSize) {
        this.initialCacheSize = initialCacheSize;
    }

    public void incrementAccessCount() {
        accessCount++;
    }

    public void incrementQueryAddCount() {
        queryAddCount++;
    }

    public void incrementQueryDeleteCount() {
        queryDeleteCount++;
    }

    public void incrementQueryGetCount() {
        queryGetCount++;
    }

    public void incrementQueryUpdateCount() {
        queryUpdateCount++;
    }

    public void incrementIndexUsageCount(String indexName) {
        // A null name, or an object without indexes, is ignored. A name not in the list also
        // changes nothing, and only the first match is counted.
        if (indexName == null || indexNames == null || indexUsage == null) {
            return;
        }

        for (int i = 0; i < indexNames.length; i++) {
            if (indexName.equals(indexNames[i])) {
                indexUsage[i]++;
                break;
            }
        }
    }

    public int getAccessCount() {
        return accessCount;
    }

    public String[] getIndexNames() {
        return indexNames;
    }

    public int[] getIndexUsage() {
        return indexUsage;
    }

    public int getInitialCacheSize() {
        return initialCacheSize;
    }

    public int getInitializationDuration() {
        return initializationDuration;
    }

    public int getQueryAddCount() {
        return queryAddCount;
    }

    public int getQueryDeleteCount() {
        return queryDeleteCount;
    }

    public int getQueryGetCount() {
        return queryGetCount;
    }

    public int getQueryUpdateCount() {
        return queryUpdateCount;
    }

    public long getInitialMemFootprint() {
        return initialMemFootprint;
    }

    public void setInitialMemFootprint(long initialMemFootprint) {
        this.initialMemFootprint = initialMemFootprint;
    }

    /**
     * Integer division truncates; for example, a footprint of 1000 over 3 elements gives 333. A
     * cache size of 0 returns 0 instead of dividing by zero.
     */
    public long getAveragePerElementOverhead() {
        long result = 0;
        if (initialCacheSize != 0) {
            result=initialMemFootprint / initialCacheSize;
        }
        return result;
    }
}
