package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.Path;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDatasetWriter;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Result;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;

import java.util.Date;
import java.util.List;

/**
 * Entry point that spans every registered provider. Query methods accept any Path subtype, while
 * provider-level calls take QualifiedPath lists. History and density results are pushed into the
 * supplied writer rather than returned. Only queryHistoryDensity declares a checked exception; the
 * other queries and browsing declare none.
 */
public interface TagHistoryManager {

    /**
     * @return a list of all the registered providers
     */
    List<String> getTagHistoryProviders();

    /**
     * Perform historical queries.
     *
     * @param queryParams the query parameters that will determine which historian providers
     *                    will be used and how the query will return data.
     * @param streamingDatasetWriter the writer that receives the query results
     */
    void queryHistory(TagHistoryQueryParams queryParams, StreamingDatasetWriter streamingDatasetWriter);

    /**
     * Query the history density for a list of paths.
     *
     * @param streamingDatasetWriter the writer that receives the query results
     * @param paths list of paths to query and aggregate
     * @param start starting date for the query
     * @param end ending date for the query
     */
    void queryHistoryDensity(
        StreamingDatasetWriter streamingDatasetWriter,
        List<? extends Path> paths,
        Date start,
        Date end
    ) throws Exception;

    /**
     * Query annotations for a list of paths.
     *
     * @param paths list of paths to query
     * @param start starting date for the query
     * @param end ending date for the query
     * @param filter filter for which annotations to include
     * @return a list of annotations
     */
    List<Annotation> queryAnnotations(
        List<? extends Path> paths,
        Date start,
        Date end,
        TypeFilter filter
    );

    /**
     * Store annotations.
     *
     * @param annotations list of annotations to be stored
     */
    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);

    /**
     * Browses the tags that have history under the given path, filtered by the browse filter.
     */
    Results<Result> browseHistoricalTags(QualifiedPath qp, BrowseFilter filter);
}
