package com.garvozo.ignition.gateway.historian;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Query API for a single history provider. Only browse, createQuery and queryDensity have to be
 * implemented.
 */
public interface TagHistoryQueryInterface {

    /**
     * A list of aggregates this provider can support for query aggregation.
     * @return a list of aggregates this provider can support.
     */
    default List<Aggregate> getAvailableAggregates() {
        // By default a provider advertises every aggregate in the global registry.
        return AggregationFunctionRegistry.get().getAvailableAggregates();
    }

    /**
     * Browse the history provider.
     *
     * @param root The starting path for the browse.
     * @param filter A filter for the browse to apply.
     * @return the browse results.
     */
    Results<? extends Result> browse(QualifiedPath root, BrowseFilter filter);

    /**
     * @param columns The query definitions.
     * @param controller A callback to indicate when the execution environment is ready to execute and when the query
     *                   is cancelled (see {@link QueryController}).
     * @return A tag history query executor that is ready to use.
     */
    HistoryQueryExecutor createQuery(
            List<ColumnQueryDefinition> columns,
            QueryController controller);

    /**
     * Execute a density query over the given paths.
     *
     * @param paths List of paths to query density for.
     * @param start Start of the queried range.
     * @param end   End of the queried range.
     * @param storageId An identifier for the query.
     * @return a TimelineSet for the given paths and range.
     * @throws Exception if the query fails
     */
    TimelineSet queryDensity(
            List<QualifiedPath> paths,
            Date start, Date end, String storageId) throws Exception;

    /**
     * Perform a query over historical annotations.
     * @param paths List of paths to filter by. No filter should be applied if null or
     *     empty list.
     * @param startDate Annotation start must be after this date. No filter should be applied if null.
     * @param endDate Annotation end must be before this date. No filter should be applied if null.
     * @param typeFilter Flags for including/excluding annotation types. Must not be null.
     * @param storageId An identifier for the query. May be null.
     * @return The matching annotations. Empty by default.
     * @throws Exception if the query fails
     */
    default List<Annotation> queryAnnotations(
            List<QualifiedPath> paths,
            Date startDate,
            Date endDate,
            TypeFilter typeFilter,
            String storageId) throws Exception {
        // By default there is no annotation support: an empty result rather than an exception.
        return Collections.emptyList();
    }

}
