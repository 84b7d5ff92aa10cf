/*
 * Adds setters to the read-only Tag, so one object can have its enabled state, name, data type,
 * access rights, permissions, alarm configuration, property values and current value changed.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

/**
 *  Includes setter methods for changing various attributes of a tag.
 */
public interface MutableTag extends Tag {

    void setEnabled(boolean enabled);

    void setName(String name);

    void setDataType(DataType dataType);

    void setAccessRights(AccessRightsType accessRights);

    void setPermissionModel(TagPermissionsModel permissionModel);

    /**
     * @param alarmStates the alarm configuration
     */
    void setAlarmStates(AlarmConfiguration alarmStates);

    /**
     * Both value setters declare ClassCastException, so callers should be ready for it when the
     * value's type does not suit the tag.
     */
    void setAttribute(TagProp prop, TagValue value) throws ClassCastException;

    void setValue(TagValue value) throws ClassCastException;
}
