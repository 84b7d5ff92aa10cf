package com.garvozo.ignition.gateway.sqltags.history;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.util.TimelineSet;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.sqltags.config.TagHistoryProviderType;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Gateway-side manager that owns provider types and registered providers, on top of the
 * cross-provider queries in TagHistoryManager.
 */
public interface GatewayTagHistoryManager extends ExtensionPointManager, TagHistoryManager {

    void addTagHistoryProviderType(TagHistoryProviderType type) throws Exception;

    void removeTagHistoryProviderType(TagHistoryProviderType type) throws Exception;

    void registerTagHistoryProvider(TagHistoryProvider factory);

    void unregisterTagHistoryProvider(String providerName);

    /**
     * Marked nullable, so callers must check the result before using it.
     */
    @Nullable
    TagHistoryProvider getTagHistoryProvider(String name);

    /**
     * Perform queries in local providers and aggregates the sum of each time window.
     *
     * @param paths list of paths to query and aggregate
     * @param start starting date for the query
     * @param end ending date for the query
     * @return aggregated timeline set for local providers
     */
    TimelineSet queryDensity(List<QualifiedPath> paths, Date start, Date end) throws Exception;
}
