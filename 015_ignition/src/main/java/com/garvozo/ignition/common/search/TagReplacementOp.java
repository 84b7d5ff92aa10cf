/*
 * Pairs one tag search result with the text meant to replace it. Both fields are private and have
 * getters but no setters, and the no-argument constructor leaves both null.
 */
package com.garvozo.ignition.common.search;

import com.garvozo.ignition.common.tags.search.TagSearchResult;

import java.io.Serializable;

@Deprecated(since = "8.3.0")
public class TagReplacementOp implements Serializable {
	private TagSearchResult searchResult;
	private String replacementText;
	
	public TagReplacementOp() { }
	
	public TagReplacementOp(TagSearchResult result, String replacementText) {
		this.searchResult = result;
		this.replacementText = replacementText;
	}
	
	public TagSearchResult getSearchResult() { return searchResult; }
	public String getReplacementText() { return replacementText; }
}
