/*
 * Declares the remote tag history operations offered over the Gateway Network, each annotated with
 * a ServiceDescription. It lists providers and their aggregates, streams query results, and
 * returns density timelines, annotations and browse results. The queryId parameters pass the same
 * optional id that ties one query together across historian providers.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.sqltags.history.annotations.Annotation;
import com.garvozo.ignition.common.sqltags.history.annotations.TypeFilter;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.metro.api.Stream;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.Date;
import java.util.List;

@ServiceDescription(
    name = "Tag History",
    description = "Retrieves tag historical data over the Gateway Network"
)
public interface TagHistoryService {

    @ServiceDescription(
        description = "Returns a list of historical providers"
    )
    List<String> getHistoricalProviders();

    /**
     * The provider is chosen by name, unlike the path-based operations below, which name their
     * targets through qualified paths.
     */
    @ServiceDescription(
        description = "Returns a list of aggregates under a specified provider"
    )
    List<Aggregate> getAvailableAggregates(String providerName);

    /**
     * Results come back as a Stream of datasets rather than a finished list;
     * RemoteTagHistoryQueryExecutor reads this stream row by row and closes it when done.
     */
    @ServiceDescription(
        description = "Returns tag history query results"
    )
    Stream<StreamingDataset> queryTagHistory(TagHistoryQueryParams queryParams);

    /**
     * Matches the shape of TagHistoryQueryInterface.queryDensity, so a remote call can be answered
     * by a provider's density query.
     */
    @ServiceDescription(
        description = "Returns tag history query density results"
    )
    TimelineSet queryDensity(List<QualifiedPath> paths,
        Date startDate,
        Date endDate,
        String queryId);

    /**
     * Matches AnnotationQueryProvider.queryAnnotations parameter for parameter, including the type
     * filter and query id.
     */
    @ServiceDescription(
        description = "Returns tag history annotation results"
    )
    List<Annotation> queryAnnotations(List<QualifiedPath> paths,
        Date start,
        Date end,
        TypeFilter filter,
        String queryId);

    @ServiceDescription(
        description = "Returns a list of historical tags as browse results"
    )
    BrowseResults browseHistoricalTags(QualifiedPath qp, BrowseFilter filter);

}
