/*
 * Declares the Gateway Network contract for reading tag history from a remote gateway. A caller
 * can list providers, list each provider's aggregates, run a history query, ask for data density
 * over a time range, or browse historical tags under a path prefix. The annotations give the
 * service and each method a name and description.
 */
package com.garvozo.ignition.gateway.sqltags.history.distributed;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.StreamingDataset;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.BrowseResults;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.TagHistoryQueryParams;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.metro.api.Stream;
import com.garvozo.metro.api.services.ServiceDescription;

import java.util.Date;
import java.util.List;

@ServiceDescription(
    name = "Tag History",
    description = "Retrieves tag historical data over the Gateway Network")
public interface TagHistoryService {

    @ServiceDescription(description = "Returns a list of historical providers")
    List<String> getHistoricalProviders();

    @ServiceDescription(description = "Returns a list of aggregates under a specified provider")
    List<Aggregate> getAvailableAggregates( String provider );

    /**
     * All query options travel in one params object, and the answer is a Stream of
     * StreamingDataset values rather than a single dataset.
     */
    @ServiceDescription(description = "Returns tag history query results")
    Stream<StreamingDataset> queryTagHistory( TagHistoryQueryParams params );

    /**
     * The range is given by start and end Dates for an explicit list of paths within one named
     * provider, and the answer comes back as a TimelineSet.
     */
    @ServiceDescription(description = "Returns tag history query density results")
    TimelineSet queryDensity( List<QualifiedPath> paths, Date start, Date end, String provider );

    @ServiceDescription(description = "Returns a list of historical tags as browse results")
    BrowseResults browseHistoricalTags(QualifiedPath pathPrefix, BrowseFilter filter );

}
