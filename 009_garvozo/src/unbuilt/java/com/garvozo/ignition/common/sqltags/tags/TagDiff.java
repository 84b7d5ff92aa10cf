/*
 * Records pending edits to a tag as values paired with "changed" flags for the core properties
 * (name, data type, enabled, value, access rights, permission model, tag type), an alarm
 * configuration diff, and a map holding every other property. Setters store a value and raise its
 * flag, while getAttribute and setAttribute send the core properties to their fields and
 * everything else to the map. A caller fills in the diff, then inspects it with hasChanges,
 * isOnlyRuntimeChange, isModified or getAllChanges, and uses applyTo to copy each flagged change
 * onto a real MutableTag. The whole diff can also be turned into Base64 text and read back.
 */
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A set of changes to a tag's properties, which can be applied to a MutableTag.
 */
public class TagDiff implements MutableTag, Serializable {
    /**
     * Fixed serial version, used when toBase64String and fromBase64String write and read this
     * object through Java serialization.
     */
    private static final long serialVersionUID = 1L;

    String name;
    /**
     * Each value field is paired with a flag, and the flag rather than the value decides whether a
     * change is reported or applied, so a null or false value can still be a real change.
     */
    boolean nameChanged = false;
    DataType dataType;

    boolean dataTypeChanged = false;
    boolean enabled;
    boolean enabledChanged = false;
    TagValue value;
    boolean valueChanged = false;
    AccessRightsType accessRights;
    boolean accessRightsChanged = false;
    TagPermissionsModel permissionModel;
    boolean permissionModelChanged = false;
    /**
     * Starts empty so that isAlarmStatesModified, hasChanges and isOnlyRuntimeChange can call
     * hasChanges on it without a null check.
     */
    AlarmConfigurationDiff alarmStates = new AlarmConfigurationDiff();
    TagType tagType;
    /**
     * Like the other flags it starts false; the two-argument constructor sets tagType without
     * raising it, so a type given there is not counted as a change.
     */
    boolean tagTypeChanged;
    /**
     * This should only be used for attributes which are not explicitly defined in the apis above.
     * Use setAttribute and getAttribute to access it.
     */
    protected Map<TagProp, Object> attributes = new HashMap<TagProp, Object>();

    public TagDiff() {
        super();
    }

    /**
     * Assigns the fields directly instead of calling setName and setType, so neither counts as a
     * change; for example, new TagDiff(t, "Motor") followed by setName("MOTOR") still reports no
     * name change.
     */
    public TagDiff(TagType type, String name) {
        this();
        this.tagType = type;
        this.name = name;
    }

    /**
     * Driver name and scan class have no dedicated fields, so a change means the key is present in
     * the map, even when the stored value is null.
     */
    public boolean isDriverNameChanged() {
        return attributes.containsKey(TagProp.DriverName);
    }

    public boolean isScanClassChanged() {
        return attributes.containsKey(TagProp.ScanClass);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        // The comparison ignores case, so renaming "Motor" to "MOTOR" neither stores the new
        // spelling nor raises the flag.
        if (!TypeUtilities.equalsIgnoreCase(this.name, name)) {
            this.name = name;
            nameChanged = true;
        }
    }

    public boolean isNameChanged() {
        return nameChanged;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public void setDataType(DataType dataType) {
        // Compares by reference, so setting the data type already held leaves the flag as it was.
        if (this.dataType != dataType) {
            this.dataType = dataType;
            dataTypeChanged = true;
        }
    }

    public boolean isDataTypeChanged() {
        return dataTypeChanged;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // No comparison is made here or in setValue, so setting the current value again still
        // counts as a change.
        this.enabled = enabled;
        enabledChanged = true;
    }

    public boolean isEnabledChanged() {
        return enabledChanged;
    }

    @Override
    public TagValue getValue() {
        return this.value;
    }

    @Override
    public void setValue(TagValue value) {
        this.value = value;
        valueChanged = true;
    }

    public boolean isValueChanged() {
        return valueChanged;
    }

    @Override
    public TagValue getAttribute(TagProp prop) {
        Object val;
        // Five core properties are read from their own fields; any other property comes from the
        // map, or from its default when this diff holds no entry for it.
        if (TagProp.Name.equals(prop)) {
            val = getName();
        } else if (TagProp.Enabled.equals(prop)) {
            val = isEnabled();
        } else if (TagProp.AccessRights.equals(prop)) {
            val = getAccessRights();
        } else if (TagProp.Value.equals(prop)) {
            val = getValue();
        } else if (TagProp.DataType.equals(prop)) {
            val = getDataType();
        } else {
            // we might have the value in the map,
            // otherwise tell us what the default value of this item should be
            if (!attributes.containsKey(prop)) {
                val = prop.getDefaultValue();
            } else {
                val = attributes.get(prop);
            }
        }

        // A value is returned as the stored TagValue itself, keeping its own quality, while every
        // other result is wrapped with good quality.
        return prop == TagProp.Value ? (TagValue)val : new BasicTagValue(val, DataQuality.GOOD_DATA);
    }

    @Override
    public void setAttribute(TagProp prop, TagValue value) {
        // The writeable check runs before any routing, so a read-only property throws even if it
        // is one of the core fields.
        if (!prop.isWriteable()) {
            throw new IllegalArgumentException("Cannot write to property " + prop);
        }

        if (TagProp.Name.equals(prop)) {
            setName(TypeUtilities.toString(value.getValue()));
        } else if (TagProp.Enabled.equals(prop)) {
            // Enabled and DataType go through TypeUtilities.coerce, while access rights are cast
            // directly, so that value must already be an AccessRightsType.
            setEnabled((Boolean)TypeUtilities.coerce(value.getValue(), Boolean.class));
        } else if (TagProp.AccessRights.equals(prop)) {
            setAccessRights((AccessRightsType)value.getValue());
        } else if (TagProp.Value.equals(prop)) {
            setValue(value);
        } else if (TagProp.DataType.equals(prop)) {
            setDataType((DataType)TypeUtilities.coerce(value.getValue(), DataType.class));
        } else {
            // Only the raw value is kept for map properties; the quality of the TagValue passed in
            // is dropped.
            attributes.put(prop, value.getValue());
        }
    }

    public void setAttrValue(TagProp prop, Object value) {
        // Wraps a plain object so it goes through the same writeable check and routing as
        // setAttribute.
        setAttribute(prop, new BasicTagValue(value));
    }

    public Set<TagProp> getChangedAttributes() {
        // Returns the map's own key set, which holds only map properties; changes held in the core
        // fields are not included.
        return attributes.keySet();
    }

    public PropertySet getAllChanges() {
        // Starts from the map of other properties and adds each flagged core change on top,
        // putting tag type under TagProp.TagType and alarm and permission changes under
        // TagAttribute keys.
        PropertySet ret = new BasicPropertySet(attributes);
        if (isNameChanged()) {
            ret.set(TagProp.Name, getName());
        }

        if (isDataTypeChanged()) {
            ret.set(TagProp.DataType, getDataType());
        }

        if (isValueChanged()) {
            ret.set(TagProp.Value, getValue());
        }

        if (isAlarmStatesModified()) {
            ret.set(TagAttribute.AlarmConfiguration, getAlarmStates());
        }

        if (isPermissionModelChanged()) {
            ret.set(TagAttribute.PermissionModel, getPermissionModel());
        }

        if (isEnabledChanged()) {
            ret.set(TagProp.Enabled, isEnabled());
        }

        if (isAccessRightsChanged()) {
            ret.set(TagProp.AccessRights, getAccessRights());
        }

        if (isTypeChanged()) {
            ret.set(TagProp.TagType, getType());
        }

        return ret;
    }

    /**
     * These members of the tag interface have no meaning for a diff and throw
     * UnsupportedOperationException when called.
     */
    public Set<TagProp> getBindableProperties() {
        throw new UnsupportedOperationException();
    }

    public Quality getDataQuality() {
        throw new UnsupportedOperationException();
    }

    public Date getLastChange() {
        throw new UnsupportedOperationException();
    }

    @Override
    public TagType getType() {
        return tagType;
    }

    public void setType(TagType type) {
        // Raises the flag on every call, even when the type is unchanged, unlike setName and
        // setDataType.
        this.tagType = type;
        this.tagTypeChanged = true;
    }

    public boolean isTypeChanged() {
        return tagTypeChanged;
    }

    @Override
    public int compareTo(Tag o) {
        throw new UnsupportedOperationException();
    }

    public String toBase64String() throws IOException {
        // Serializes the whole object including the attribute map, so every value stored there
        // must be Serializable for this to succeed.
        return Base64.encodeObject(this, 2);
    }

    public static TagDiff fromBase64String(String str) {
        // The decoded object is cast, so text that decodes to another type throws
        // ClassCastException.
        return (TagDiff)Base64.decodeToObject(str);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Diff[");

        // Only flagged fields are printed, each followed by a comma, then every map entry; a diff
        // with only enabled set to false prints Diff[enabled="false",].
        if (isTypeChanged()) {
            sb.append("type").append("=\"").append(tagType.toString()).append("\",");
        }

        if (isNameChanged()) {
            sb.append("name").append("=\"").append(name).append("\",");
        }

        if (isValueChanged()) {
            sb.append("value").append("=\"").append((value == null ? "NULL" : value.toString())).append("\",");
        }

        if (isDataTypeChanged()) {
            sb.append("type").append("=\"").append(dataType.toString()).append("\",");
        }

        if (isEnabledChanged()) {
            sb.append("enabled").append("=\"").append(enabled).append("\",");
        }

        // Map entries appear in HashMap iteration order, which is not fixed.
        for (Map.Entry<TagProp, Object> entry : attributes.entrySet()) {
            sb.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\",");
        }

        sb.append("]");
        return sb.toString();
    }

    @Override
    public AccessRightsType getAccessRights() {
        return accessRights;
    }

    @Override
    public void setAccessRights(AccessRightsType accessRights) {
        // Access rights and the permission model raise their flag on every call, without comparing
        // to the value already held.
        this.accessRights = accessRights;
        accessRightsChanged = true;
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        return permissionModel;
    }

    @Override
    public void setPermissionModel(TagPermissionsModel permissionModel) {
        this.permissionModel = permissionModel;
        permissionModelChanged = true;
    }

    public boolean isAccessRightsChanged() {
        return accessRightsChanged;
    }

    public boolean isPermissionModelChanged() {
        return permissionModelChanged;
    }

    public Map<TagProp, Object> getRawAttributes() {
        return attributes;
    }

    @Override
    public AlarmConfigurationDiff getAlarmStates() {
        return alarmStates;
    }

    @Override
    public void setAlarmStates(AlarmConfiguration config) {
        // Compares references; when a different configuration is given, the diff is rebuilt from
        // scratch by adding each of its definitions, and null leaves an empty diff.
        if (alarmStates != config) {
            alarmStates = new AlarmConfigurationDiff();
            if (config != null) {
                for (AlarmDefinition d : config.getDefinitions()) {
                    alarmStates.add(d);
                }
            }
        }
    }

    @Override
    public boolean isAlarmingSupported() {
        throw new UnsupportedOperationException();
    }

    public boolean isAlarmStatesModified() {
        // Alarm changes have no flag of their own; the answer comes from the alarm diff.
        return alarmStates.hasChanges();
    }

    public boolean isValueChangeApplicable() {
        // True only when this diff changes none of the OPC server, OPC item path or expression
        // type properties.
        return !attributes.containsKey(TagProp.OPCServer)
                && !attributes.containsKey(TagProp.OPCItemPath)
                && !attributes.containsKey(TagProp.ExpressionType);
    }

    public boolean isOnlyRuntimeChange() {
        // A runtime-only change has no core flag raised, no alarm change, and only runtime
        // properties in the map; an empty diff therefore returns true.
        if (!(nameChanged || tagTypeChanged || dataTypeChanged || enabledChanged
                || valueChanged || accessRightsChanged || permissionModelChanged
                || alarmStates.hasChanges())) {
            for (TagProp p : attributes.keySet()) {
                if (!p.isRuntimeProperty()) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    public boolean hasChanges() {
        // Any raised flag, an alarm change or a non-empty map counts, whichever properties the map
        // holds.
        return nameChanged || tagTypeChanged || dataTypeChanged || enabledChanged || valueChanged
                || accessRightsChanged || permissionModelChanged || alarmStates.hasChanges()
                || attributes.size() > 0;
    }

    public void applyTo(MutableTag tag) {
        // Copies the flagged changes in this order: name, data type, enabled, value, permission
        // model, access rights, alarm states, then map entries; fields whose flag is down are left
        // untouched on the target.
        if (isNameChanged()) {
            tag.setName(getName());
        }

        if (isDataTypeChanged()) {
            tag.setDataType(getDataType());
        }

        if (isEnabledChanged()) {
            tag.setEnabled(isEnabled());
        }

        if (isValueChanged()) {
            tag.setValue(getValue());
        }

        if (isPermissionModelChanged()) {
            tag.setPermissionModel(getPermissionModel());
        }

        if (isAccessRightsChanged()) {
            tag.setAccessRights(getAccessRights());
        }

        if (isAlarmStatesModified()) {
            tag.setAlarmStates(getAlarmStates());
        }

        for (Map.Entry<TagProp, Object> p : attributes.entrySet()) {
            // Map values are wrapped in new BasicTagValue objects on the way out, since only the
            // raw values were kept.
            tag.setAttribute(p.getKey(), new BasicTagValue(p.getValue()));
        }
    }

    public <T> T getAttrValue(TagProp prop) {
        // The cast is unchecked and T is chosen by the caller, so a wrong type fails where the
        // result is used, not here.
        return (T)getAttribute(prop).getValue();
    }

    public boolean isModified(Property prop) {
        // Core tag properties are answered from their flags and other tag properties from the map;
        // AlarmStates and PermissionModel use their own state, and any other property returns
        // false.
        if (prop instanceof TagProp) {
            TagProp tp = (TagProp)prop;
            switch (tp) {
                case Name:
                    return isNameChanged();

                case DataType:
                    return isDataTypeChanged();

                case Value:
                    return isValueChanged();

                case AccessRights:
                    return isAccessRightsChanged();

                case Enabled:
                    return isEnabledChanged();

                default:
                    return getChangedAttributes().contains(prop);
            }
        } else if (TagAttribute.AlarmStates.equals(prop)) {
            return isAlarmStatesModified();
        } else if (TagAttribute.PermissionModel.equals(prop)) {
            return isPermissionModelChanged();
        } else {
            return false;
        }
    }

    public void revert(TagProp prop) {
        // Clears both the value and its flag so the property no longer counts as changed, while
        // map properties are simply removed; enabled falls back to false because the field is
        // primitive.
        switch (prop) {
            case Name:
                this.name = null;
                this.nameChanged = false;
                break;

            case DataType:
                this.dataType = null;
                this.dataTypeChanged = false;
                break;

            case Value:
                this.value = null;
                this.valueChanged = false;
                break;

            case AccessRights:
                this.accessRights = null;
                this.accessRightsChanged = false;
                break;

            case Enabled:
                this.enabled = false;
                this.enabledChanged = false;
                break;

            default:
                attributes.remove(prop);
        }
    }
}
