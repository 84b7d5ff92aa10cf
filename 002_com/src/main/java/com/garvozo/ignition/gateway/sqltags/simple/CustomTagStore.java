/*
 * Pairs a numeric id with a TagStore so that both travel together; neither field changes after
 * construction.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStore;

public class CustomTagStore {
	
	private long id;
	private TagStore store;

	public CustomTagStore(long id, TagStore store) {
		this.id = id;
		this.store = store;
	}
	
	public long getId() {
		return id;
	}
	
	public TagStore getStore() {
		return store;
	}

}
