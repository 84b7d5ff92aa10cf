/*
 * Carries one tag change to listeners. The changed Tag is held as the event source, along with its
 * path, the changed property and, when given, the changed array positions; getTag casts the source
 * back to Tag.
 */
package com.garvozo.ignition.common.sqltags.model.event;

import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

import javax.swing.event.ChangeEvent;

import org.apache.commons.lang3.builder.ToStringBuilder;

public class TagChangeEvent extends ChangeEvent {
	private TagPath tagPath;
	private TagProp prop;
	/**
	 * Null unless the four-argument constructor set it; the array is stored as passed.
	 */
	private int[] indexes;

	public TagChangeEvent(TagPath path, Tag tag, TagProp prop) {
		super(tag);
		this.tagPath = path;
		this.prop = prop;
	}

	public TagChangeEvent(TagPath path, Tag tag, TagProp prop, int[] arrayIndexes) {
		this(path, tag, prop);
		this.indexes = arrayIndexes;
	}

	public Tag getTag() {
		return (Tag) getSource();
	}

	public TagPath getTagPath() {
		return tagPath;
	}

	public TagProp getTagProperty() {
		return prop;
	}

	public int[] getChangedArrayIndexes() {
		return indexes;
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this);
	}

}
