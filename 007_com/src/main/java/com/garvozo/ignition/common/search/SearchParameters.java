/*
 * Serializable read-only view of search settings: predicate text, keyed filters, immutable-item
 * flag.
 */
package com.garvozo.ignition.common.search;

import java.io.Serializable;
import java.util.Map;

public interface SearchParameters extends Serializable {

	boolean searchImmutableItems();

	String getSearchPredicate();

	Map<String, Filter<?>> getSearchFilters();

}
