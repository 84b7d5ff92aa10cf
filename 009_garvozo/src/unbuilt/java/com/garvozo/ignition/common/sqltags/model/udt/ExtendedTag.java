/*
 * Wraps a base tag and a set of property overrides, and presents the combined result as a Tag.
 * Each overridable getter checks whether the override set contains its property; if so, it returns
 * the override, coerced or wrapped as needed, and otherwise it delegates to the wrapped tag. Name,
 * tag type, alarming support and ordering come only from the wrapped tag. Both fields must be
 * non-null before the overridable getters are used, since they dereference overrides and fall back
 * on internal.
 */
package com.garvozo.ignition.common.sqltags.model.udt;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.ExtendedAlarmConfiguration;
import com.garvozo.ignition.common.config.ExtendedPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.Serializable;

public class ExtendedTag implements Tag, Serializable {
    Tag internal;
    PropertySet overrides;

    public ExtendedTag(Tag source, PropertySet overrides) {
        this.internal = source;
        this.overrides = overrides;
    }

    /**
     * Returns the value unchanged if it is already a TagValue, and otherwise wraps it in a
     * BasicTagValue, so overrides stored as plain objects can still be returned as tag values.
     */
    protected TagValue tv(Object val) {
        return val instanceof TagValue ? (TagValue) val : new BasicTagValue(val);
    }

    protected TagValue ov(Property p){
        return tv(overrides.get(p));
    }

    public String getName() {
        return internal.getName();
    }

    public TagType getType() {
        return internal.getType();
    }

    /**
     * A stored DataType override may not be the enum itself, so it is coerced to DataType before
     * it is returned.
     */
    public DataType getDataType() {
        return overrides.contains(TagProp.DataType) ?
               TypeUtilities.coerceGeneric(overrides.get(TagProp.DataType), DataType.class) :
               internal.getDataType();
    }


    public boolean isEnabled() {
        return overrides.contains(TagProp.Enabled) ? TypeUtilities.toBool(overrides.get(TagProp.Enabled)) : internal.isEnabled();
    }

    public TagValue getValue() {
        return overrides.contains(TagProp.Value) ? ov(TagProp.Value) : internal.getValue();
    }

    public AccessRightsType getAccessRights() {
        return overrides.contains(TagProp.AccessRights) ?
               TypeUtilities.coerceGeneric(overrides.get(TagProp.AccessRights), AccessRightsType.class) :
               internal.getAccessRights();
    }

    public TagPermissionsModel getPermissionModel() {
        return overrides.contains(TagAttribute.PermissionModel) ? overrides.get(TagAttribute.PermissionModel) : internal.getPermissionModel();
    }

    /**
     * With an alarm override present, the override configuration is layered on the wrapped tag's
     * configuration instead of replacing it.
     */
    public AlarmConfiguration getAlarmStates() {
        if(!overrides.contains(TagAttribute.AlarmConfiguration)) return internal.getAlarmStates();
        return new ExtendedAlarmConfiguration(overrides.get(TagAttribute.AlarmConfiguration), internal.getAlarmStates());
    }

    public boolean isAlarmingSupported() {
        return internal.isAlarmingSupported();
    }

    /**
     * ExtendedProperties is merged rather than replaced: the wrapped tag's own property set is
     * extended with the override set through ExtendedPropertySet.extend. Any other overridden
     * property replaces the base value outright.
     */
    public TagValue getAttribute(TagProp prop) {
        if (!overrides.contains(prop)) {
            return internal.getAttribute(prop);
        } else {
            TagValue ret = null;
            if(prop == TagProp.ExtendedProperties){
                ret = tv(ExtendedPropertySet.extend((PropertySet)internal.getAttribute(prop).getValue(), (PropertySet)overrides.get(prop)));
            }else {
                ret = ov(prop);
            }
            return ret;
        }
    }

    public int compareTo(Tag o) {
        return internal.compareTo(o);
    }
}
