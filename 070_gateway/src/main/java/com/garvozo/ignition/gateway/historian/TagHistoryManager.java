package com.garvozo.ignition.gateway.historian;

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
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.ProfileStatus;
import com.garvozo.ignition.gateway.services.ModuleService;

import java.util.Date;
import java.util.List;

/**
 * Public API allowing access to the Gateway's Tag History Manager.
 */
public interface TagHistoryManager extends ModuleService {

    /**
     * @return The names of all registered tag history providers
     */
    List<String> getTagHistoryProviders();

    /**
     * Query the status for the history provider by name.
     *
     * @param historyProvider name of the provider to get the status for.
     * @return the status for the provider.
     */
    ProfileStatus getStatus(String historyProvider);

    /**
     * @param providerName The name of the tag history provider
     * @return Tag History Query interface associated with the given name, or null if the provider is not found.
     */
    TagHistoryQueryInterface getQueryInterface(String providerName);

    /**
     * Execute a query against tag history and write the data into the given writer.
     *
     * @param queryParams params controlling for what and how we should query
     * @param writer      writer to write the tag dataset to
     */
    void queryHistory(
        TagHistoryQueryParams queryParams,
        StreamingDatasetWriter writer);

    /**
     * Execute a density query over the given paths.
     *
     * @param paths List of paths to query density for.
     * @param start Start of the queried range.
     * @param end   End of the queried range.
     * @return A TimelineSet for the given query.
     * @throws Exception if the query fails
     */
    TimelineSet queryHistoryDensity(
        List<QualifiedPath> paths,
        Date start,
        Date end) throws Exception;

    /**
     * Executes a density query with streaming output.
     */
    void queryHistoryDensity(
        StreamingDatasetWriter writer,
        List<? extends Path> paths,
        Date start,
        Date end) throws Exception;

    /**
     * Perform a query over historical annotations.
     *
     * @param paths     List of paths to filter by. No filter should be applied if null or
     *                  empty list.
     * @param startDate Annotation start must be after this date. No filter should be applied if null.
     * @param endDate   Annotation end must be before this date. No filter should be applied if null.
     * @param typeFilter Flags for including/excluding annotation types. Must not be null.
     * @return The matching annotations.
     */
    List<Annotation> queryAnnotations(
            List<? extends Path> paths,
            Date startDate,
            Date endDate,
            TypeFilter typeFilter);

    /**
     * Stores the list of Annotations and returns a list of QualifiedValues,
     * one per annotation passed in.
     *
     * @param annotations The List of annotations to store.
     * @return List of results, one per annotation.
     */
    List<QualifiedValue> storeAnnotations(List<Annotation> annotations);

    /**
     * Browse the historical tags available from the gateway.
     *
     * @param root The starting path for the browse.
     * @param filter A filter for the browse to apply.
     */
    Results<Result> browseHistoricalTags(QualifiedPath root, BrowseFilter filter);

    /**
     * @return true if the gateway is licensed for storage
     */
    boolean isLicensedForStorage();

}
