package com.garvozo.ignition.gateway.sqltags.history.query;

import com.garvozo.ignition.gateway.sqltags.history.query.columns.ResultNode;

import java.util.List;

/**
 * An executor is driven in this order: initialize, getColumnNodes, startReading, then processData
 * while hasMore() is true, and finally endReading.
 */
public interface HistoryQueryExecutor {

    /**
     * Prepares the executor before reading begins.
     */
    void initialize() throws Exception;

    /**
     * returns bean type parameters for column nodes
     */
    public List<? extends ResultNode> getColumnNodes();

    /**
     * returns the effective query window size in millis
     */
    public default int getEffectiveWindowSizeMS() {
        // -1 means the executor reports no window size.
        return -1;
    }

    /**
     * called before reading has begun.
     */
    public void startReading() throws Exception;

    /**
     * called when reading has ended
     */
    public void endReading();

    /**
     * Returns true if there is more data available to be processed for this executor
     */
    public boolean hasMore();

    /**
     * Returns the time of the next available chunk of data
     */
    public long nextTime();

    /**
     * Process the next block of data available for this executor
     * returns the timestamp of the data processed
     */
    public long processData() throws Exception;

}
