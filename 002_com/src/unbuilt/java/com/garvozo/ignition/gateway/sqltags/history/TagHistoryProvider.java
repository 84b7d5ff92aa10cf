package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

/**
 * <p>
 * Provider in charge of performing historical queries for tag data.
 */
public interface TagHistoryProvider {
    /**
     * Notify the provider the gateway is starting up.
     */
    public void startup();

    /**
     * Notify the provider the gateway is shutting down. Should attempt to release any resources or terminate tasks.
     */
    public void shutdown();

    /**
     * @return the identifiable name of the history provider, should be unique.
     */
    public String getName();

    /**
     * Create a query which performs the reading of values from the history for the tags specified by the given paths.
     * @param paths the history to query
     * @param controller the query controller governing the query
     * @return the query execution object for the data
     */
    public HistoryQueryExecutor createQuery(List<TagPath> paths, QueryController controller);

    /**
     * @return the list of available tags for ad-hoc querying.
     */
    public List<TagPath> browseTags();

    /**
     * Queries a timeline which indicates data density of the history
     * @param paths data points to query data density on
     * @param start start time to query from
     * @param end end time to query to
     * @param density resolution to query at
     * @return the timeline describing datapoint density over a timeframe
     * @throws Exception if the density query fails
     */
    public TimelineSet queryDensity(List<TagPath> paths, Date start, Date end, String density) throws Exception;

}
