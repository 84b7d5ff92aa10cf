package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;

/**
 * Describes a query's time range and how it is cut into fixed-size blocks; columns use it to map
 * value timestamps onto blocks. The range is start-inclusive and end-exclusive.
 */
public interface QueryController {

    /**
     * @return A session wide ID used for uniquely identifying and tracking history queries.
     */
    public String getQueryId();

    /**
     * Converts a time stamp to a block id for the intialized interval and resolution
     *
     * @param timestamp the timestamp to convert
     * @return the block id
     */
    public long getBlockId(long timestamp);

    /**
     * @return the inclusive start of the execution range. If this was a relative query, will be the absolute start date
     * (roundUpOnIntervalBoundary'ed) as resolved by the query initialization.
     */
    public long getQueryStart();

    /**
     * @return the exclusive end of the execution range.
     */
    public long getQueryEnd();

    /**
     * @return The bock size for this query, in milliseconds.
     */
    public long getBlockSize();

    /**
     * @return Returns the original query parameters used.
     */
    public TagHistoryQueryParams getQueryParameters();
}
