/*
 * Serves as a map key that treats two tag history queries as interchangeable for caching. The hash
 * is a CRC of the tag paths alone, computed once in the constructor. equals also matches
 * aggregation mode, return format, return size class, query flags and aliases. Keys that are equal
 * always share their paths, so they also share a hash.
 */
package com.garvozo.ignition.common.sqltags.history.cache;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.CRCUtil;

/**
 * Determines the uniqueness of a query request for caching.
 */

public class CacheKey {

    /**
     * Read by equals on both keys. Its paths must not change after construction, or the cached
     * hash goes stale.
     */
    protected TagHistoryQueryParams params;
    private int hashCode;

    /**
     * Create a cache key based on the common parameters of a query.
     */
    public CacheKey(TagHistoryQueryParams params){
        this.params = params;
        hashCode = calculateHash();
    }

    private int calculateHash() {
        return Long.valueOf(CRCUtil.crc(params.getPaths())).intValue();
    }

    @Override
    public int hashCode() {
        return hashCode;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null || !(obj instanceof CacheKey)) {
            return false;
        }
        TagHistoryQueryParams other = ((CacheKey) obj).params;
        return  params.getAggregationMode() == other.getAggregationMode() &&
                params.getReturnFormat() == other.getReturnFormat() &&
                ( (params.getReturnSize() > 1) == (other.getReturnSize() > 1) /* both multi-row or both not */
                || (params.getReturnSize() == other.getReturnSize())) &&
                params.getQueryFlags().equals(other.getQueryFlags()) &&
                params.getPaths().equals(other.getPaths()) &&
                TypeUtilities.equals(params.getAliases(), other.getAliases());
    }
}
