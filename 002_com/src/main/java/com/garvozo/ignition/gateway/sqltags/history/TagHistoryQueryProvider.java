package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.util.Date;
import java.util.List;

/**
 * <p>
 * This interface defines the behavior of a TagHistoryQueryProvider.
 *
 * In this context, a query provider is made available by a connector and
 * implements the functionality of the query system, acting as a conduit
 * between the client provider and the local connector implementation.
 */
public interface TagHistoryQueryProvider {
    /**
     * Base name for history loggers; implementations may build more specific logger names from it.
     */
    public static final String HISTORY_LOG_BASE_NAME = "History.SQLTags";

    /**
     * Perform a query, get results in the dataset format. Does <b>not</b>
     * perform any aggregation.
     * @param tagPaths list of tags to query for
     * @param startDate start date of query inclusive
     * @param endDate end date of query exclusive
     * @param returnSize  maximum number of records returned, or 0 for automatic selection
     * @return dataset of historical data
     */
    public Dataset query(List<TagPath> tagPaths, Date startDate, Date endDate,
                         int returnSize) throws Exception;
    /**
     * Perform a query, get results in dataset format, optionally aggregating
     * and performing filtering.
     * @param tagPaths the tags to query history for
     * @param startDate start date of query inclusive
     * @param endDate end date of query exclusive
     * @param returnSize maximum number of records for return, or 0 for automatic selection
     * @param aggMode aggregation mode for the dataset
     * @param format format of the query
     * @param aggs list of aggregations to apply
     * @return dataset of aggregated historical data
     */
    public Dataset query(List<TagPath> tagPaths, Date startDate, Date endDate,
                         int returnSize, AggregationMode aggMode,
                         ReturnFormat format, List<String> aggs) throws Exception;
    /**
     * Perform a query, streaming resulting data to the given writer
     * @param writer writer to stream to
     * @param tagPaths tags to query for
     * @param startDate start of the query inclusive
     * @param endDate end of the query exclusive
     * @param returnSize maximum number of records returned, or 0 for automatic selection
     */
    public void query(StreamingDatasetWriter writer, List<TagPath> tagPaths,
                      Date startDate, Date endDate,
                      int returnSize) throws Exception;
    /**
     * Perform a query, streaming resulting data to the given writer.
     * @param writer writer to stream to
     * @param tagPaths tags to query data for
     * @param startDate start time of query inclusive
     * @param endDate end time of query exclusive
     * @param returnSize maximum number of records returned, or 0 for automatic
     *                      selection
     * @param aggregation aggregation mode to apply to the dataset
     */
    public void query(StreamingDatasetWriter writer, List<TagPath> tagPaths,
                      Date startDate, Date endDate, int returnSize,
                      AggregationMode aggregation) throws Exception;
    /**
     * Perform a query, streaming resulting data to the given writer, optionally
     * aggregating and performing filtering.
     * @param writer writer to stream to
     * @param tagPaths the list of tags to select history from.
     * @param startDate start date of query inclusive
     * @param endDate end date of query exclusive
     * @param returnSize  maximum number of records returned, or 0 for automatic
     *                    selection
     * @param aggMode aggregation mode to apply to the dataset
     * @param format format of resulting dataset
     * @param aggregates list of aggregation modes
     */
    public void query(StreamingDatasetWriter writer, List<TagPath> tagPaths,
             Date startDate, Date endDate, int returnSize,
             AggregationMode aggMode, ReturnFormat format,
             List<String> aggregates) throws Exception;

    /**
     * Query the density of a set of tags.
     * @param writer the writer to stream the data to
     * @param tagPaths the list of tags to query density information for
     * @param startDate the start date of the query
     * @param endDate the end date of the query
     */
    public void queryDensity(StreamingDatasetWriter writer,
                             List<TagPath> tagPaths, Date startDate, Date endDate) throws Exception;

    /**
     * Get the list of tags (absolute path) that are available for querying in the connector
     * @return the absolute paths of tags in the tag history store
     * @throws Exception if an error occurs querying for the tags
     */
    public List<TagPath> getAvailableTags() throws Exception;
}
