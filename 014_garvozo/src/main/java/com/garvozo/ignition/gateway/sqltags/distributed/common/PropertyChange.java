/*
 * Records a new qualified value for one property of the tag at the inherited path, for use as a
 * TagUpdate.
 */
package com.garvozo.ignition.gateway.sqltags.distributed.common;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;

public class PropertyChange extends TagUpdate {
	private static final long serialVersionUID = 8226111350673398425L;
	
	QualifiedValue value;
	TagProp prop;
	
	public PropertyChange(TagPath path, QualifiedValue value, TagProp prop) {
		super(path);
		this.value = value;
		this.prop = prop;
	}
	
	public QualifiedValue getValue() {
		return value;
	}
	
	public TagProp getProp() {
		return prop;
	}
	
	/**
	 * Renders the path with its plain toString, not toStringFull as the base class does; a null
	 * path prints "null".
	 */
	public String toString() {
		return String.format("%s.%s=%s", getPath(), prop, value);
	}
}
