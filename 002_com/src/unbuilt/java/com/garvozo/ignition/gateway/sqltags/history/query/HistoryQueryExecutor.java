package com.garvozo.ignition.gateway.sqltags.history.query;

import java.util.List;

/**
 * <p>
 * Core executor for a single query of history data on the gateway level.
 */
public interface HistoryQueryExecutor {

    /**
     * <p>
     * Performs pre-processing on the query executor, enabling it to read the data sources
     * @throws Exception if an error occurs during the initialization process
     */
    public void initialize() throws Exception;

    /**
     * Retrieves a list of columns that will be used to perform data gathering
     *
     * @return ordered collection column nodes for reading
     */
    public List<? extends HistoryNode> getColumnNodes();

    /**
     * <P>
     * Gets the suggested effective history window in milliseconds
     * @return The window size in milliseconds
     */
    public int getEffectiveWindowSizeMS();

    /**
     * <p>
     * Perform a read operation on the data streams from the history execution
     * @throws Exception if the starting fails
     */
    public void startReading() throws Exception;
    /**
     * Wrap up and terminate resources used for the results of the query (for reading and writing).
     */
    public void endReading();
    
    /**
     * Reports whether any column still has data left to process.
     */
    boolean hasMore();
    /**
     * Gives the timestamp that the next call to processData will work from.
     */
    long nextTime();

    /**
     * <P>
     * Read an iterate a certain data chunk over through each column in item order.
     *
     * @return The approximate number of data points read in the given iteration
     * @throws Exception if any error occurs during processing
     */
    public long processData() throws Exception;
}
