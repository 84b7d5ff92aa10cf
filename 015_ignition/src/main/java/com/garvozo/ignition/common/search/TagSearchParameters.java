/*
 * Holds search settings for the SearchParameters interface: a map of filters keyed by string, a
 * predicate string and a flag for immutable items. The getters return these exactly as the
 * constructor received them, including the map itself.
 */
package com.garvozo.ignition.common.search;

import java.io.Serializable;
import java.util.Map;

@Deprecated(since = "8.3.0")
public class TagSearchParameters implements SearchParameters, Serializable {
	Map<String, Filter<?>> searchProviders;
	boolean searchImmutableItems;
	String searchPredicate;

	public TagSearchParameters(Map<String, Filter<?>> searchProviders, String searchPredicate, boolean searchImmutableItems) {
		this.searchProviders = searchProviders;
		this.searchPredicate = searchPredicate;
		this.searchImmutableItems = searchImmutableItems;
	}
	
	@Override
	public Map<String, Filter<?>> getSearchFilters() {
		return searchProviders;
	}
	
	@Override
	public boolean searchImmutableItems() {
		return searchImmutableItems;
	}

	@Override
	public String getSearchPredicate() {
		return searchPredicate;
	}
}
