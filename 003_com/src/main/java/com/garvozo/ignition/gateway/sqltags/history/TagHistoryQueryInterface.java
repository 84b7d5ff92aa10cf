package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.sqltags.history.query.ColumnQueryDefinition;
import com.garvozo.ignition.gateway.sqltags.history.query.HistoryQueryExecutor;
import com.garvozo.ignition.gateway.sqltags.history.query.QueryController;
import com.garvozo.ignition.gateway.sqltags.history.query.processing.AggregationFunctionRegistry;

import java.util.Date;
import java.util.List;

/**
 * Query side of a provider. Annotation queries default to empty; createQuery and queryDensity have
 * no default.
 */
public interface TagHistoryQueryInterface extends AnnotationQueryProvider {

    /**
     * By default every aggregate in the global registry is offered. A provider that supports fewer
     * must override this.
     */
    default List<Aggregate> getAvailableAggregates() {
        return AggregationFunctionRegistry.get().getAvailableAggregates();
    }

    HistoryQueryExecutor createQuery(List<ColumnQueryDefinition> columns, QueryController controller);

    /**
     * Query the history density for a list of paths.
     *
     * @param paths list of paths to query and aggregate
     * @param start starting date for the query
     * @param end ending date for the query
     * @param queryId optional id that will tie a query across Historian providers
     * @return the density timeline set
     */
    TimelineSet queryDensity(
        List<QualifiedPath> paths,
        Date start,
        Date end,
        String queryId
    ) throws Exception;

}
