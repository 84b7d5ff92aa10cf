/*
 * Adds setters to Tag for the enabled state, name, data type, access rights, alarm configuration,
 * event scripts, attributes and current value. setAttribute and setCurrentValue declare
 * ClassCastException, so callers should expect it when a value's type does not fit.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

/**
 * A tag whose definition and current value can be modified.
 */
public interface MutableTag extends Tag {
	public void setEnabled(boolean enabled);

	public void setName(String name);
	
	public void setDataType(DataType type);
	
	public void setAccessRights(AccessRightsType accessRights);
	
	public void setAlarmStates(AlarmConfiguration alarmStates);
	
	public void setEventScripts(TagEventScripts eventScripts);
	
	public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException;
	
	public void setCurrentValue(QualifiedValue value) throws ClassCastException;
}
