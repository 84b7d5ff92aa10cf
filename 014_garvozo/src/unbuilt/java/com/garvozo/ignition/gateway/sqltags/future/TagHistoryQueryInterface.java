package com.garvozo.ignition.gateway.sqltags.future;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;

import java.util.Date;
import java.util.List;

/**
 * Abstracts tag history reads for a particular back-end database: which aggregates it offers, how
 * column definitions become a repeatable executor, and how much data exists over time.
 */
public interface TagHistoryQueryInterface {
    /**
     * Get list of available aggregates implemented for the back end database
     *
     * @return A list of available Aggregates
     */
    public List<Aggregate> getAvailableAggregates();

    /**
     * Convert a set of column definitions into a HistoryQueryExecutor, which abstracts the interface for
     * executing a history query into the database for repeated requests over time.
     *
     * @param columns - list of column definitions to be converted into a query
     * @param controller - our query controller used to generate resolutions where necessary
     * @return Executor to query the database with the definitions passed in
     */
    public HistoryQueryExecutor createQuery(final List<ColumnQueryDefinition> columns, final QueryController controller);

     /**
     * For each path requested return a data structure capturing how much data is available over time.
     *
     * @param paths List of what paths to calculate on
     * @param lowBound Optional - project/query start limit
     * @param highBound Optional - project/query end limit
     * @param granularity Granularity for the database to try
     * @return What is my data and when
     * @throws Exception May fail for a variety of reasons
     */
    public TimelineSet queryDensity(List<QualifiedPath> paths, Date lowBound, Date highBound, String granularity) throws Exception;
}
