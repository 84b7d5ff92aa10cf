package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;

/**
 * <p>
 * Interface that defines the query for its history nodes. Properties such as the query window and block size are persisted here.
 */
public interface QueryController {

    /**
     * Gets the id for the current query.
     * @return the string id provided for the query
     */
    public String getQueryId();
    /**
     * returns the blockId the query is currently reading
     * @return the currently reading block id
     */
    public long getBlockId(long time);

    /**
     * returns the size of a block
     *
     * @return the size of the block
     */
    public long getBlockSize(long time);

    /**
     * Generates (or simply retrieves) the next value for the column id
     *
     * @return the column id
     */
    public int generateColumnId();
    
    /**
     * <p>
     * Modify the effective rate of the evaluation, influenced by the read speed.
     * @param rowsRead the number of rows read
     * @param timeTakenMillis the time taken to read them, in milliseconds
     */
    public void modifyEffectiveRate(int rowsRead, int timeTakenMillis);

    /**
     * <p>
     * Gets the parameters that were used to create this query.
     * @return the query parameter object used to model the execution of this query controller
     */
    public TagHistoryQueryParams getQueryParameters();
}
