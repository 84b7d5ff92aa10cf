package com.garvozo.ignition.common.search;

import java.io.Serializable;

/**
 * Defines a text replacement for a particular {@link SearchResult}.
 */
public class SearchReplacement implements Serializable {
	/**
	 * Both fields stay null when the no-argument constructor is used. In that case
	 * getSearchProvider throws on the null result.
	 */
	private SearchResult searchResult;
	private String replacementText;

	public SearchReplacement() {	
	}

	/**
	 * Constructs a new {@link SearchReplacement} for the specified search result. The {@link #getReplacementText()} should be a finished  value.
	 * It can either be the result of {@link SearchResult#getText()} with specific parts replaced, using the information in the search result 
	 * object and the matcher, or a completely new value that replaces the entire field. It is up to the search provider implementer to decide.
	 * @param searchResult	The previously returned search result
	 * @param replacementText  The finished replacement text
	 */
	public SearchReplacement(SearchResult searchResult, String replacementText) {
		this.searchResult = searchResult;
		this.replacementText = replacementText;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	/**
	 * Gets the replaced value of {@link SearchResult#getText()}, for the original match. The result of {@link SearchResult#getName()} should be used to 
	 * commit this change into the non-text part of the SearchResult - the data that is not presented to the user.
	 * 
	 * @return the new value of the text portion for the specific match. 
	 */
	public String getReplacementText() {
		return replacementText;
	}

	/**
	 * The provider is always taken from the wrapped result, never stored separately.
	 */
	public String getSearchProvider() {
		return searchResult.getSearchProviderName();
	}
}
