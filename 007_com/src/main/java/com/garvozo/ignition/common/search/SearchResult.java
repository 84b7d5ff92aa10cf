/*
 * Serializable search result exposing provider name, location, name, text and whether it is
 * mutable.
 */
package com.garvozo.ignition.common.search;

import java.io.Serializable;

public interface SearchResult extends Serializable {

	public String getSearchProviderName();

	public String getLocation();

	public String getName();

	public String getText();

	public boolean isMutable();
}
