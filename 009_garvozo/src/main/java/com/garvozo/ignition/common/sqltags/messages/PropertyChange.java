/*
 * Serializable message for one changed tag property: the path, which property changed and its new
 * value, fixed in the constructor; SQLTagsPollResponse carries lists of these.
 */
package com.garvozo.ignition.common.sqltags.messages;

import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;

/**
 * A value that has changed and the associated path.
 */
public class PropertyChange implements Serializable {

	TagPath path;
	TagProp property;
	TagValue value;

	public PropertyChange(TagPath path, TagProp property, TagValue value) {
		this.path = path;
		this.property = property;
		this.value = value;
	}

	public TagPath getPath() {
		return path;
	}

	public TagValue getValue() {
		return value;
	}

	public TagProp getProperty() {
		return property;
	}

	/**
	 * Prints as "path=value" and leaves the property out.
	 */
	public String toString() {
		return path + "=" + value;
	}
}
