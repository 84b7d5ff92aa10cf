/*
 * Presents a tag whose properties come from a PropertySet of overrides where that set holds them,
 * and otherwise from the wrapped tag. Each getter first checks overrides.contains, then either
 * reads and converts the override or delegates to the wrapped tag. Name, type and ordering always
 * come from the wrapped tag. Alarm configuration, event scripts and extended properties are
 * layered onto the wrapped tag's values through their extend helpers rather than replaced.
 */
package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.ExtendedTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;

import java.io.Serializable;

/**
 * Tag which layers a set of override properties over another tag.
 * Every value is taken from the overrides if present there, otherwise from the wrapped tag.
 */
public class ExtendedTag implements Tag, Serializable {

    /**
     * Wrapped tag that answers every property absent from overrides; it is read on each call, not
     * copied, so later changes to it show through.
     */
    Tag internal;
    /**
     * Held by reference, so changes made to this set after construction affect later reads.
     */
    PropertySet overrides;

    public ExtendedTag(Tag source, PropertySet overrides) {
        this.internal = source;
        this.overrides = overrides;
    }

    /**
     * Wraps a raw override so callers always get a QualifiedValue; a value that already is one
     * passes through unchanged, and anything else, null included, goes into a new
     * BasicQualifiedValue.
     */
    protected QualifiedValue tv(Object val) {
        return (val instanceof QualifiedValue) ? (QualifiedValue) val : new BasicQualifiedValue(val);
    }

    protected QualifiedValue ov(Property prop) {
        return tv(overrides.get(prop));
    }

    @Override
    public String getName() {
        return internal.getName();
    }

    @Override
    public TagType getType() {
        return internal.getType();
    }

    @Override
    public DataType getDataType() {
        // The stored override is passed through TypeUtilities.coerceGeneric on each call to obtain
        // a DataType, rather than being cast.
        return overrides.contains(TagProp.DataType)
                ? TypeUtilities.coerceGeneric(overrides.get(TagProp.DataType), DataType.class)
                : internal.getDataType();
    }

    @Override
    public boolean isEnabled() {
        return overrides.contains(TagProp.Enabled) ? TypeUtilities.toBool(overrides.get(TagProp.Enabled)) : internal.isEnabled();
    }

    @Override
    public QualifiedValue getCurrentValue() {
        return overrides.contains(TagProp.Value) ? ov(TagProp.Value) : internal.getCurrentValue();
    }

    @Override
    public AccessRightsType getAccessRights() {
        return overrides.contains(TagProp.AccessRights)
                ? TypeUtilities.coerceGeneric(overrides.get(TagProp.AccessRights), AccessRightsType.class)
                : internal.getAccessRights();
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        return overrides.contains(TagAttribute.PermissionModel) ? overrides.get(TagAttribute.PermissionModel) : internal.getPermissionModel();
    }

    @Override
    public AlarmConfiguration getAlarmStates() {
        // The override set is layered onto the wrapped tag's alarms by
        // ExtendedAlarmConfiguration.extend instead of replacing them.
        return overrides.contains(TagAttribute.AlarmConfiguration) ?
                ExtendedAlarmConfiguration.extend(internal.getAlarmStates(), overrides.get(TagAttribute.AlarmConfiguration))
                : internal.getAlarmStates();
    }

    @Override
    public TagEventScripts getEventScripts() {
        return overrides.contains(TagProp.EventScripts) ?
                ExtendedTagEventScripts.extend(internal.getEventScripts(), (TagEventScripts) overrides.get(TagProp.EventScripts))
                : internal.getEventScripts();
    }

    @Override
    public QualifiedValue getAttribute(Property<?> prop) {
        // Properties without an override are answered wholly by the wrapped tag,
        // ExtendedProperties included.
        if (!overrides.contains(prop))
            return internal.getAttribute(prop);

        QualifiedValue ret = null;

        // Extended properties are merged: the wrapped tag's set is extended by the override set,
        // and the result is wrapped as a QualifiedValue.
        if (prop == TagProp.ExtendedProperties) {
            ret = tv(ExtendedPropertySet.extend((PropertySet) internal.getAttribute(prop).getValue(), (PropertySet) overrides.get(prop)));
        }
        else {
            ret = ov(prop);
        }

        return ret;
    }

    @Override
    public int compareTo(Tag o) {
        // Ordering ignores overrides and matches the wrapped tag's.
        return internal.compareTo(o);
    }
}
