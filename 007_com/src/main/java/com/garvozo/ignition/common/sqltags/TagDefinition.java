/*
 * Holds a tag's whole definition as entries in the property set it extends: name, type, data type,
 * value, rights, alarms and scripts are all read and written through get and set, and the typed
 * getters supply fallbacks for unset entries. Child nodes are kept in a separate list that is
 * created on first use. Legacy alarm states are staged and only converted when getAlarmStates is
 * next called. The copy constructors first merge the source's attributes, then overwrite the core
 * fields and deep-copy permissions, alarms and scripts, and copy children recursively. compareTo
 * sorts folders before other tags, then by name in alphanumeric order.
 */
package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.BasicTagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A simple implementation of MutableTag.
 */
public class TagDefinition extends BasicPropertySet implements MutableTag, TagNode, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Stays null until addChild or a copying constructor fills it; getChildren hides the null by
     * returning an empty list and otherwise returns this list itself, not a copy.
     */
    private List<TagNode> children;
    // Legacy alarm states are staged here and converted on the next call to getAlarmStates()
    private AlarmStateList legacyAlerts = null;

    public TagDefinition() {
    }


    /**
     * The name and type become ordinary properties; the non-null type is only checked when
     * assertions are enabled.
     */
    public TagDefinition(String name,
                         TagType type) {
        this();
        assert (type != null);
        set(TagProp.Name, name);
        set(TagProp.TagType, type);
    }


    @Override
    public String getName() {
        return (String) get(TagProp.Name);
    }


    /**
     * Transient, so it is rebuilt after deserialization. This field is private, so only setType
     * and applyDiff clear it. Changing TagProp.TagType through set, merge or setRawAttributes leaves the old
     * type cached.
     */
    private transient volatile TagType tagTypeCache = null;

    /**
     * Reads TagProp.TagType once, falling back to TagType.DB when unset, and coerces whatever is
     * stored into a TagType.
     */
    @Override
    public TagType getType() {
        if (tagTypeCache == null) {
            tagTypeCache = TypeUtilities.coerceGeneric(this.getOrElse(TagProp.TagType, TagType.DB), TagType.class);
        }
        return tagTypeCache;
    }


    @Override
    public DataType getDataType() {
        // Int4 is handed to getNonNull as the fallback data type.
        return (DataType) getNonNull(TagProp.DataType, DataType.Int4);
    }


    @Override
    public boolean isEnabled() {
        return (Boolean) getNonNull(TagProp.Enabled, Boolean.valueOf(true));
    }


    @Override
    public QualifiedValue getCurrentValue() {
        QualifiedValue ret = (QualifiedValue) getOrDefault(TagProp.Value);
        // A null stored value is replaced by a fresh value derived from UNKNOWN, so callers always
        // get a non-null value.
        return ret == null? QualifiedValue.UNKNOWN.derive(): ret;
    }


    @Override
    public AccessRightsType getAccessRights() {
        return (AccessRightsType) getNonNull(TagProp.AccessRights, AccessRightsType.Read_Write);
    }


    @Override
    public TagPermissionsModel getPermissionModel() {
        // The fallback BasicTagPermissions is built on every call, even when a model is stored,
        // because Java evaluates the argument first.
        return getNonNull(TagAttribute.PermissionModel, new BasicTagPermissions());
    }


    @Override
    public AlarmConfiguration getAlarmStates() {
        // The upgraded configuration replaces any stored one, and clearing the staged list makes
        // the conversion run only once.
        if (legacyAlerts != null) {
            set(TagAttribute.AlarmConfiguration, LegacyAlarmUpgrader.createFrom(this, legacyAlerts));
            legacyAlerts = null;
        }

        // Goes through the overridden get, which creates and stores an empty
        // BasicAlarmConfiguration when none exists.
        return get(TagAttribute.AlarmConfiguration);
    }


    @Override
    public TagEventScripts getEventScripts() {
        return (TagEventScripts) get(TagProp.EventScripts);
    }


    public PropertySet getExtendedProperties() {
        return (PropertySet) get(TagProp.ExtendedProperties);
    }


    @Nullable
    @Override
    public QualifiedValue getAttribute(Property<?> prop) {
        // A null property is treated as a request for the value; the full qualified value is
        // returned rather than being wrapped again.
        if (prop == null ||
                WellKnownTagProps.Value.equals(prop)) {
            return getCurrentValue();
        }

        Object ret;

        // Shortcut quality for well-known property set interface
        if (WellKnownTagProps.Quality.equals(prop)) {
            ret = getCurrentValue().getQuality();
        } else if (WellKnownTagProps.Timestamp.equals(prop) || TagProp.LastChange.getName().equals(prop.getName())) {
            // timestamps are taken from the current value
            ret = getCurrentValue().getTimestamp();
        } else {
            ret = getOrDefault(prop);
        }

        // Other attributes lose their own quality: the raw value is wrapped in a new
        // BasicQualifiedValue.
        return new BasicQualifiedValue(ret);
    }


    @Override
    public List<? extends TagNode> getChildren() {
        if (children == null) {
            return Collections.emptyList();
        } else {
            return children;
        }
    }

    // Mutables:
    @Override
    public void setEnabled(boolean en) {
        set(TagProp.Enabled, en);
    }


    @Override
    public void setName(String name) {
        set(TagProp.Name, name);
    }


    public void setType(TagType type) {
        set(TagProp.TagType, type);
        // Clears the cached type so the next getType reads the new value.
        tagTypeCache = null;
    }


    @Override
    public void setDataType(DataType type) {
        set(TagProp.DataType, type);
    }


    @Override
    public void setAccessRights(AccessRightsType type) {
        set(TagProp.AccessRights, type);
    }


    public void setPermissionModel(TagPermissionsModel model) {
        set(TagAttribute.PermissionModel, model);
    }


    @Override
    public void setAlarmStates(AlarmConfiguration config) {
        set(TagAttribute.AlarmConfiguration, config);
    }


    @Override
    public void setEventScripts(TagEventScripts scripts) {
        set(TagProp.EventScripts, scripts);
    }


    @Override
    public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException {
        // The value keeps its quality and timestamp; every other property stores only the raw
        // value, and a null argument stores null.
        if (WellKnownTagProps.Value.equals(prop)) {
            setCurrentValue(value);
        } else {
            set(new PropertyValue(prop, value == null ? null : value.getValue()));
        }
    }


    @Override
    public void setCurrentValue(QualifiedValue value) throws ClassCastException {
        set(TagProp.Value, value);
    }


    /**
     * Uses the same TagProp.Value entry as setCurrentValue, so whichever is called last wins.
     */
    public void setValue(TagValue tv) throws ClassCastException {
        set(TagProp.Value, tv);
    }


    /**
     * No duplicate check: two children may share a name, and getChild then finds only the first.
     */
    public void addChild(TagNode tag) {
        if (children == null) {
            children = new ArrayList<>();
        }

        children.add(tag);
    }


    public void addChildren(Collection<TagNode> tags) {
        for (TagNode t : tags) {
            addChild(t);
        }
    }


    /**
     * Removes only the first child whose name matches case-insensitively; returns null when
     * nothing matched.
     */
    public Tag removeChild(String name) {
        Tag t = getChild(name);
        if (t != null) {
            children.remove(t);
        }
        return t;
    }


    /**
     * Linear, case-insensitive search, so "Motor1" finds a child named "motor1".
     */
    public TagNode getChild(String name) {
        if (children == null) {
            return null;
        }
        for (TagNode t : children) {
            if (t.getName().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }


    @Override
    public <T> T get(Property<T> prop) {
        T ret;

        // The type is answered from the getType cache, not from the stored entry.
        if (TagAttribute.TagTypeEnum.equals(prop)) {
            ret = (T) getType();
        } else {
            ret = super.get(prop);
        }

        // Non-null version
        if (ret == null) {
            if (TagAttribute.AlarmConfiguration.equals(prop)) {
                ret = (T) new BasicAlarmConfiguration();
            } else if (TagProp.EventScripts.equals(prop)) {
                ret = (T) new BasicTagEventScripts();
            } else if (TagProp.ExtendedProperties.equals(prop)) {
                ret = (T) new BasicPropertySet();
            }
            if (ret != null) {
                set(prop, ret);
            }
        }

        return ret;
    }


    @Override
    public <T> T getOrDefault(Property<T> prop) {
        // Non-null version
        if (TagAttribute.TagTypeEnum.equals(prop) ||
                TagAttribute.AlarmConfiguration.equals(prop) ||
                TagProp.EventScripts.equals(prop) ||
                TagProp.ExtendedProperties.equals(prop)) {
            return get(prop);
        } else {
            return super.getOrDefault(prop);
        }
    }


    public TagDefinition(Tag copy) {
        this(copy, true);
    }


    public TagDefinition(TagDefinition copy) {
        this(copy, true);
    }


    public TagDefinition(TagDiff diff, TagType type) {
        assert (type != null);
        // Merge first so the explicit type below overrides any type carried by the diff; setType
        // also clears the type cache.
        merge(diff);
        setType(type);
    }


    public TagDefinition(Tag copy, boolean copyTagChildren) {
        this(copy, copyTagChildren, false);
    }


    public TagDefinition(Tag copy, boolean copyTagChildren, boolean onlyLocalDefinitions) {
        // When the source is itself a PropertySet, getAttributesFrom returns it unchanged, so all
        // of its entries are merged; the setters below then overwrite the core fields.
        merge(TagDefinition.getAttributesFrom(copy));

        setName(copy.getName());
        setType(copy.getType());
        setEnabled(copy.isEnabled());
        setDataType(copy.getDataType());
        setCurrentValue(copy.getCurrentValue());
        setAccessRights(copy.getAccessRights());

        // Permissions are copied only when the source has a non-empty access map.
        if (copy.getPermissionModel() != null && copy.getPermissionModel().getAccessMap() != null
                && !copy.getPermissionModel().getAccessMap().isEmpty()) {
            setPermissionModel(new BasicTagPermissions(copy.getPermissionModel()));
        }

        // On a TagDefinition source this call may convert staged legacy alarms on the source or
        // store an empty configuration there.
        if (copy.getAlarmStates() != null) {
            setAlarmStates(new BasicAlarmConfiguration(copy.getAlarmStates()));
        }

        if (copy.getEventScripts() != null) {
            setEventScripts(new BasicTagEventScripts(copy.getEventScripts()));
        }

        // Overrides, extended properties, event scripts and alarms are rebuilt from the source
        // with the second argument true.
        if (onlyLocalDefinitions) {
            // special handling for local overrides
            // property overrides
            OverrideMap overrides = (OverrideMap) copy.getAttribute(TagProp.PropertyOverrides).getValue();
            if (overrides != null &&
                    overrides.size() > 0) {
                OverrideMap localMap = new OverrideMap(overrides, true);
                set(TagProp.PropertyOverrides, localMap);
            }

            // extended properties
            PropertySet extendedProps = (PropertySet) copy.getAttribute(TagProp.ExtendedProperties).getValue();
            if (extendedProps != null &&
                    extendedProps.getCount() > 0) {
                PropertySet localProps = new BasicPropertySet(extendedProps, true);
                set(TagProp.ExtendedProperties, localProps);
            }

            // event scripts
            TagEventScripts eventScripts = (TagEventScripts) copy.getAttribute(TagProp.EventScripts).getValue();
            if (eventScripts != null) {
                BasicTagEventScripts localEventScripts = new BasicTagEventScripts();
                localEventScripts.merge(eventScripts, true);
                set(TagProp.EventScripts, localEventScripts);
            }

            // alarms
            if (getAlarmStates() != null) {
                // Starts from this object's alarm configuration, already copied above, rather than
                // from the source's.
                BasicAlarmConfiguration alarms = new BasicAlarmConfiguration();
                alarms.merge(getAlarmStates(), true);
                setAlarmStates(alarms);
            }
        }

        // Each child is copied with TagDefinition(Tag), so grandchildren are copied too, while
        // onlyLocalDefinitions does not carry down to children.
        if (copy instanceof TagNode && copyTagChildren) {
            Collection<? extends Tag> copyChildren = ((TagNode) copy).getChildren();
            if (copyChildren != null) {
                children = new ArrayList<>(copyChildren.size());

                for (Tag child : copyChildren) {
                    children.add(new TagDefinition(child));
                }
            }
        }
    }


    /**
     * Only stages the legacy list; nothing is stored until getAlarmStates converts it.
     */
    public void setAlarmStates(AlarmStateList states) {
        legacyAlerts = states;
    }


    /**
     * Returns null for a null tag and the tag itself when it is already a PropertySet; otherwise
     * builds a new set.
     */
    public static PropertySet getAttributesFrom(Tag copy) {
        if (copy == null) {
            return null;
        }

        // no need to copy if the tag is already a property set
        if (copy instanceof PropertySet) {
            return ((PropertySet) copy);
        }

        PropertySet ret = new BasicPropertySet();

        if (copy != null) {
            for (TagProp prop : TagProp.values()) {
                // Only TagProp entries marked as attributes are considered.
                if (prop.isAttribute()) {
                    Object defaultVal = prop.getDefaultValue();

                    QualifiedValue cloneVal = copy.getAttribute(prop);

                    // Only transfer good values that are not equal to the default val.
                    if (cloneVal != null &&
                            cloneVal.getQuality().isGood() &&
                            !TypeUtilities.equals(defaultVal, cloneVal.getValue())) {

                        Object v = cloneVal.getValue();

                        if (TagProp.EventScripts.equals(prop)) {
                            // Event scripts are copied into a new BasicTagEventScripts so the
                            // result does not share the source's scripts.
                            v = v == null ? null : new BasicTagEventScripts((TagEventScripts) v);
                        }

                        ret.set(prop, v);
                    }
                }
            }
        }

        return ret;
    }


    public void setRawAttributes(Map<TagProp, Object> value) {
        // A null map is ignored; entries are set one by one in the map's iteration order.
        if (value != null) {
            for (Map.Entry<TagProp, Object> e : value.entrySet()) {
                set(e.getKey(), e.getValue());
            }
        }
    }

    @Override
    public boolean isInherited(Property<?> prop) {
        // Every TagProp counts as inherited; other properties defer to the superclass.
        return prop instanceof TagProp || super.isInherited(prop);
    }


    public OverrideMap getPropertyOverrides() {
        // The overridden get does not create this entry, so an empty OverrideMap is created and
        // stored here on first call.
        OverrideMap ret = (OverrideMap) get(TagProp.PropertyOverrides);
        if (ret == null) {
            ret = new OverrideMap();
            set(TagProp.PropertyOverrides, ret);
        }

        return ret;
    }

    /**
     * Orders names with embedded numbers by numeric value, so "Tag2" sorts before "Tag10".
     */
    private static AlphanumComparator ALPHANUM_COMP = new AlphanumComparator(false);

    @Override
    public int compareTo(Tag that) {
        // A null tag or a tag without a name makes this tag sort first.
        if (that == null || that.getName() == null)
            return -1;

        TagType thisType = this.getType();
        TagType thatType = that.getType();

        // Folder comes before Tag
        if (thisType == TagType.Folder && thatType == TagType.Folder) {
            return ALPHANUM_COMP.compare(getName(), that.getName());
        }

        if (thisType == TagType.Folder && thatType != TagType.Folder) {
            return -1;
        }

        if (thisType != TagType.Folder && thatType == TagType.Folder) {
            return 1;
        }

        return ALPHANUM_COMP.compare(getName(), that.getName());
    }


    /**
     * Builds a minimal definition with only name, value, type and data type; the value is stored
     * as a legacy BasicTagValue through setValue.
     */
    public static TagDefinition fromNodeDescription(NodeDescription info) {
        TagDefinition ret = new TagDefinition();

        ret.setName(info.getName());
        ret.setValue(BasicTagValue.fromQualifiedValue(info.getCurrentValue()));
        ret.setType(TagType.fromTagObjectType(info.getObjectType()));
        ret.setDataType(info.getDataType().legacyDataType());

        return ret;
    }


    public void applyDiff(TagDiff diff) {
        merge(diff);
        // The diff may change TagProp.TagType, so the cached type is cleared.
        tagTypeCache = null;
    }
}
