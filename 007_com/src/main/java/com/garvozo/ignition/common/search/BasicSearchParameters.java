/*
 * Holds search settings exactly as given to the constructor and hands them back through the
 * SearchParameters getters: a string-keyed map of filters, a predicate string and a flag for
 * including immutable items. The map is stored and returned by reference, so later changes the
 * caller makes to it show through.
 */
package com.garvozo.ignition.common.search;

import java.io.Serializable;
import java.util.Map;

public class BasicSearchParameters implements SearchParameters, Serializable {

	Map<String, Filter<?>> searchProviders;
	boolean searchImmutableItems;
	String searchPredicate;

	public BasicSearchParameters(Map<String, Filter<?>> searchProviders, String searchPredicate, boolean searchImmutableItems) {
		this.searchProviders = searchProviders;
		this.searchPredicate = searchPredicate;
		this.searchImmutableItems = searchImmutableItems;
	}
	
	/* (non-Javadoc)
	 * @see com.garvozo.ignition.common.search.SearchParameters#getSearchFilters()
	 */
	@Override
	public Map<String, Filter<?>> getSearchFilters() {
		return searchProviders;
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.common.search.SearchParameters#searchImmutableItems()
	 */
	@Override
	public boolean searchImmutableItems() {
		return searchImmutableItems;
	}

	/* (non-Javadoc)
	 * @see com.garvozo.ignition.common.search.SearchParameters#getSearchPredicate()
	 */
	@Override
	public String getSearchPredicate() {
		return searchPredicate;
	}
}
