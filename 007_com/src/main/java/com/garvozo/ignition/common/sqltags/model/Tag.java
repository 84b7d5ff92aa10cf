package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

import javax.annotation.Nullable;

/**
 * A tag definition together with its current value and attributes.
 */
public interface Tag extends Comparable<Tag> {
	
    String getName();
    
    TagType getType();

    DataType getDataType();

    boolean isEnabled();
	
	QualifiedValue getCurrentValue();
	
	AccessRightsType getAccessRights();
	
	/**
	 * Gets the permission model of the tag, which can be used to determine granular access rights.
	 * 
	 * @return the permission set model
	 */
	TagPermissionsModel getPermissionModel();
	
	/**
	 * May return null when the tag has no alarm configuration; callers must check before use.
	 */
	@Nullable
	AlarmConfiguration getAlarmStates();
	
	TagEventScripts getEventScripts();

	/**
	 * Returns a QualifiedValue wrapper. Callers such as TagInfo read its value directly without a
	 * null check.
	 */
	QualifiedValue getAttribute(Property<?> prop);
}
