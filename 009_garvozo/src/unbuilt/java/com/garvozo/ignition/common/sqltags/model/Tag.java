/*
 * Read-only view of a tag: its name, kind, data type, enabled state, current value, access rights,
 * permission model and alarm configuration, plus lookup of any property by TagProp. It is
 * Comparable, so tags can be sorted, and MutableTag adds setters to it.
 */
package com.garvozo.ignition.common.sqltags.model;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

/**
 * Read-only interface to tag properties.
 */
public interface Tag extends Comparable<Tag>, TagObject {

    public String getName();

    TagType getType();

    public DataType getDataType();

    public boolean isEnabled();

    public TagValue getValue();

    public AccessRightsType getAccessRights();

    public TagPermissionsModel getPermissionModel();

    public AlarmConfiguration getAlarmStates();

    public boolean isAlarmingSupported();

    public TagValue getAttribute(TagProp prop);
}
