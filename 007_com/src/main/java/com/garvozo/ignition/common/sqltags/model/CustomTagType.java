package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

/**
 * This class represents a custom tag type. The subtype is the custom type
 * number as a string; the UUID has the form _custom_&lt;subtype&gt;.
 */
public class CustomTagType implements ExtendedTagType {
	private String subType;
	
	public CustomTagType(int subType) {
		// The number is kept in decimal text form. For example, 7 becomes "7", giving the UUID
		// "_custom_7".
		this.subType = Integer.valueOf(subType).toString(); 
	}

	@Override
	public TagType getCoreType() {
		return TagType.Custom;
	}

	@Override
	public String getSubType() {
		return subType;
	}
	
	public String getUUID() {
		return String.format("_custom_%s", subType);
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality depends only on the subtype text. hashCode is overridden to match.
		return obj != null && obj instanceof CustomTagType && ((CustomTagType)obj).subType.equals(this.subType);
	}

	@Override
	public int hashCode() {
		return subType.hashCode();
	}
}
