/*
 * Defines a search provider, identified by its name, that collects searchable results for a filter
 * while reporting progress, and applies a replacement, returning a quality code.
 */
package com.garvozo.ignition.gateway.search;

import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.search.Filter;
import com.garvozo.ignition.common.search.SearchReplacement;
import com.garvozo.ignition.common.search.SearchResult;

import java.util.List;

public interface GatewaySearchProvider {

    /**
     * SearchProviderManager uses this name as the registry key.
     */
    String getName();

    List<SearchResult> retrieveSearchableObjects(Filter<?> filter, boolean objectTypesOnly, TaskProgressListener taskProgressListener);

    QualityCode processReplacement(SearchReplacement replacement);
}
