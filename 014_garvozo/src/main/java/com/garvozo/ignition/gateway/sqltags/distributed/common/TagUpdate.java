package com.garvozo.ignition.gateway.sqltags.distributed.common;

import com.garvozo.ignition.common.sqltags.model.TagPath;

import java.io.Serializable;

/**
 * Represents an update to a tag. This is used to encapsulate updates for publication to consumers
 * via the TagIntent data bus messages.
 */
public class TagUpdate implements Serializable  {	
	private static final long serialVersionUID = -6730168541643089031L;
	
	/**
	 * The path of the updated tag. It may be null, and toString prints "[null]" for it.
	 */
	private TagPath path;
	
	public TagUpdate(TagPath path) {
		this.path = path;
	}
	
	public TagPath getPath() {
		return path;
	}
	
	public String toString() {
		return String.format("TagUpdate[%s]", path == null ? "[null]" : path.toStringFull());
	}
}
