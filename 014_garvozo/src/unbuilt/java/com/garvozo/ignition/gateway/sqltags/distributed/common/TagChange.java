package com.garvozo.ignition.gateway.sqltags.distributed.common;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;

/**
 * A tag update that represents that a tag has completely changed. Encapsulates the new tag.
 */
public class TagChange extends TagUpdate {
	private static final long serialVersionUID = -4038646154424485801L;
	
	/**
	 * The full replacement tag. It may be null, and toString allows for that.
	 */
	private Tag tag;
	
	public TagChange(TagPath path, Tag tag) {
		super(path);
		this.tag = tag;
	}
	
	public Tag getTag() {
		return tag;
	}
	
	public String toString() {
		// A null path or tag prints as a placeholder instead of throwing.
		return String.format("TagChange[%s=%s]", getPath() == null ? "[null]" : getPath().toStringFull(),
				tag == null ? "null" : tag.toString());
	}
}
