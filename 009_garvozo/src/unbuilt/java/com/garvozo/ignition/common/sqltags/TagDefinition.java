package com.garvozo.ignition.common.sqltags;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.LegacyAlarmUpgrader;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.AlarmStateList;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.jidesoft.comparator.AlphanumComparator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A definition of a Tag.
 */
public class TagDefinition implements MutableTag, TagNode, Serializable {

    private static final long serialVersionUID = 1L;
    private Map<TagProp, Object> attributes;
    private List<TagNode> children;
    private String name;
    private boolean enabled = true;
    private DataType dataType = DataType.Int4;
    private TagType tagType = TagType.DB;
    /**
     * A new tag starts with a null value of UNKNOWN quality, stamped at creation time.
     */
    private TagValue value = new BasicTagValue(null, DataQuality.UNKNOWN);
    private AccessRightsType accessRights = AccessRightsType.Read_Write;
    private TagPermissionsModel permissionModel;

    private AlarmConfiguration alarmConfig = null;

    /**
     * Legacy alert states, converted to an alarm configuration lazily in {@link #getAlarmStates()}.
     */
    private AlarmStateList legacyAlerts = null;

    /**
     * Constructs a new TagDefinition. Tag Type is initially a DB tag
     */
    public TagDefinition() {
    	// Children stay null until addChild is called; getChildren reports that as an empty list.
    	this.attributes = new HashMap<TagProp, Object>();
    }

    /**
     * Creates a new tag with the given name and type.
     *
     * @param name The name of the node
     * @param type The type of the node
     */
    public TagDefinition(String name, TagType type) {
    	// Runs the no-arg constructor so the attribute map exists before anything else is set.
    	this();
    	assert (type != null);
        this.name = name;
        this.tagType = type;
        this.accessRights = AccessRightsType.Read_Write;
        this.enabled = true;
    }

    /**
     * Creates a copy of the given Tag and all of its children.
     *
     * @param copy Tag to copy.
     */
    public TagDefinition(Tag copy) {
        this(copy, true /* copy children */);
    }

    /**
     * Creates a copy of the given TagDefinition and all of its children.
     *
     * @param copy        TagDefinition to copy.
     */
    public TagDefinition(TagDefinition copy) {
        this(copy, true /* copy children */);
    }

    /**
     * Creates a Tag from a TagDiff.
     *
     * @param diff        TagDiff to copy data from.
     * @param type        Type of this tag, usually from the key used to access it within some collection.
     */
    public TagDefinition(TagDiff diff, TagType type) {
        // This constructor skips this(), so attributes are filled at the end from the diff.
        // Enabled and access rights keep their field defaults unless the diff marks them changed.
        // The data type is always taken from the diff, and the value stays at the UNKNOWN default.
        assert (type != null);
        this.name = diff.getName();
        this.tagType = type;
        if (diff.isEnabledChanged()) {
            this.enabled = diff.isEnabled();
        }
        this.dataType = diff.getDataType();
        if (diff.isAccessRightsChanged()) {
            this.accessRights = diff.getAccessRights();
        }
        if (diff.isPermissionModelChanged() && diff.getPermissionModel() != null) {
            this.permissionModel = new BasicTagPermissions(diff.getPermissionModel());
        }
        if (diff.isAlarmStatesModified() && diff.getAlarmStates() != null) {
            this.alarmConfig = new BasicAlarmConfiguration(diff.getAlarmStates().getDefinitions());
        }
        this.attributes = TagDefinition.getAttributesFrom(diff);
    }

    /**
     * Creates a copy of the given Tag.
     *
     * @param copy            Tag to copy.
     * @param copyTagChildren If true, also copy the children of the Tag
     */
    public TagDefinition(Tag copy, boolean copyTagChildren) {
        this(copy, copyTagChildren, false);
    }

    /**
     * Creates a copy of the given Tag
     * @param copy        Tag to copy.
     * @param copyTagChildren If true, also copy the children of the Tag
     * @param onlyLocalDefinitions    If true, then only override attritubes or local alarm attributes are copied (used internally)
     */
    public TagDefinition(Tag copy, boolean copyTagChildren, boolean onlyLocalDefinitions) {
        this.name = copy.getName();
        this.tagType = copy.getType();
        this.enabled = copy.isEnabled();
        this.dataType = copy.getDataType();
        // The source's TagValue object is shared, not copied.
        this.value = copy.getValue();
        this.accessRights = copy.getAccessRights();
        if (copy.getPermissionModel() != null) {
            this.permissionModel = new BasicTagPermissions(copy.getPermissionModel());
        }
        if (copy.getAlarmStates() != null) {
            // On a TagDefinition source, this call may convert that tag's legacy alerts and store
            // a config in it.
            this.alarmConfig = new BasicAlarmConfiguration(copy.getAlarmStates());
        }
        // Uses a shallow copy of the raw map when the source is a TagDefinition. For other tag
        // types it holds only good-quality, non-default attributes.
        this.attributes = TagDefinition.getAttributesFrom(copy);          
        
        if (onlyLocalDefinitions) {
            // The filtered map is stored as null when empty, so the key stays present with a null
            // value, and getAttribute then returns null rather than the default.
            OverrideMap overrides = (OverrideMap) this.attributes.get(TagProp.PropertyOverrides);
            if (overrides != null) {
                OverrideMap localMap = new OverrideMap(overrides, true);
                this.attributes.put(TagProp.PropertyOverrides, (localMap.size() > 0) ? localMap : null);
            }
            
            PropertySet extendedProps = (PropertySet) attributes.get(TagProp.ExtendedProperties);
            if (extendedProps != null) {
                PropertySet localProps = new BasicPropertySet(extendedProps, true);
                this.attributes.put(TagProp.ExtendedProperties, (localProps.getCount() > 0) ? localProps : null);
            }
            
            // filter the alarm config so it only contains local alarms
            if (alarmConfig != null) {
                BasicAlarmConfiguration alarms = new BasicAlarmConfiguration();
                alarms.merge(this.alarmConfig, true);
                this.alarmConfig = alarms;
            }
        }

        // Children are copied only when the source is a TagNode and copying is requested;
        // otherwise children stay null.
        if (copy instanceof TagNode && copyTagChildren) {
            Collection<? extends Tag> copyChildren = ((TagNode) copy).getChildren();
            if (copyChildren != null) {
                this.children = new ArrayList<TagNode>(copyChildren.size());
                for (Tag child : copyChildren) {
                    // Each child is copied in full with its descendants; the local-only filter
                    // applies to this tag alone.
                    this.children.add(new TagDefinition(child));
                }
            }
        }
    }

    /**
     * Nothing stops two children from having the same name; getChild then returns only the first.
     */
    public void addChild(TagNode tag) {
        if (children == null) {
            children = new ArrayList<TagNode>();
        }
        children.add(tag);
    }

    /**
     * Adds the given tags as children of this tag.
     *
     * @param tags A list of the tags that are to be added.
     */
    public void addChildren(Collection<TagNode> tags) {
        for (TagNode t : tags) {
            addChild(t);
        }
    }

    /**
     * Removes a child from this tag by name. If the child wasn't found,
     * null is returned.  (!) Doesn't delete the tag (recursively)
     * if it's a folder.
     *
     * @param name String name of the tag to remove.
     * @return The Tag object that was removed.
     */
    public Tag removeChild(String name) {
        // Removes the first child whose name matches, ignoring case.
        Tag t = getChild(name);
        if (t != null) children.remove(t);
        return t;
    }

    /**
     * Gets the child by name.
     *
     * @param name Name of the tag to get.
     * @return Child tag with the given name, if found, or otherwise null.
     */
    public TagNode getChild(String name) {
        if (this.children == null) return null;
        for (TagNode t : this.children) {
            // Names match ignoring case, and the first match wins; a null name matches nothing.
            if (t.getName().equalsIgnoreCase(name)) return t;
        }
        return null;
    }

    /**
     * Retrieves the value of the tag (folders never have a value)
     *
     * @return the value
     */
    @Override
    public TagValue getValue() {
        return this.value;
    }

    /**
     * Sets the value property of the tag (folders never have a value)
     *
     * @param value the value to set
     */
    @Override
    public void setValue(TagValue value) {
        this.value = value;
    }

    /**
     * Gets an attribute (property) of this tag. If the property is null, a value of unknown quality is returned.
     * Attributes that are not set return the property's default value.
     *
     * @param prop The property
     * @return The value of the property.
     */
    @Override
    public TagValue getAttribute(TagProp prop) {
        // A null property yields an UNKNOWN value instead of throwing.
        if (prop == null) {
            return new BasicTagValue(null, DataQuality.UNKNOWN);
        } else {
            Object ret = null;

            // The tag's own value is returned as stored. Every other result is wrapped as
            // GOOD_DATA with the current time.
            if (TagProp.Value.equals(prop)) return this.getValue();

            if (TagProp.Name.equals(prop)) {
                ret = this.getName();
            } else if (TagProp.Enabled.equals(prop)) {
                ret = this.isEnabled();
            } else if (TagProp.AccessRights.equals(prop)) {
                ret = this.getAccessRights();
            } else if (TagProp.Quality.equals(prop)) {
                ret = this.getValue().getQuality();
            } else if (TagProp.LastChange.equals(prop)) {
                ret = this.getValue().getTimestamp();
            } else if (TagProp.DataType.equals(prop)) {
                ret = this.getDataType();
            } else if (TagProp.TagType.equals(prop)) {
                ret = this.getType();
            } else {
                // A key stored with a null value returns null, not the property default.
                if (attributes.containsKey(prop)) {
                    ret = attributes.get(prop);
                } else {
                    ret = prop.getDefaultValue();
                }
            }

            return new BasicTagValue(ret, DataQuality.GOOD_DATA);
        }
    }

    @Override
    public AccessRightsType getAccessRights() {
        return accessRights;
    }

    @Override
    public void setAccessRights(AccessRightsType type) {
        this.accessRights = type;
    }

    @Override
    public List<? extends TagNode> getChildren() {
        // When the list is present, the live list is returned, so callers can change it; the empty
        // list returned otherwise cannot be changed.
        if (this.children == null)
            return Collections.emptyList();
        else
            return this.children;
    }

    public Quality getDataQuality() {
        // Always STALE, whatever the quality of the tag's value.
        return CommonQualities.STALE;
    }

    @Override
    public DataType getDataType() {
        return this.dataType;
    }

    @Override
    public String getName() {
        // getName never returns null, but toString prints the raw field.
        return this.name == null ? "UNKNOWN" : this.name;
    }

    @Override
    public TagType getType() {
        return this.tagType;
    }

    public void setType(TagType type) {
        this.tagType = type;
    }

    /**
     * Indicates whether the tag is enabled/disabled
     *
     * @return the enabled
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Indicates whether the tag is enabled/disabled
     *
     * @return the enabled
     * @deprecated use {@link #isEnabled()}
     */
    @Deprecated
    public boolean getEnabled() {
        return this.enabled;
    }

    @Override
    public TagPermissionsModel getPermissionModel() {
        return permissionModel;
    }

    @Override
    public AlarmConfiguration getAlarmStates() {
        // if the state list contains legacy alerts and no config, then convert
        // lazily now
        if (this.alarmConfig == null) {
            if (this.legacyAlerts != null) {
                // The conversion reads the attribute map. Clearing legacyAlerts means it runs only
                // once.
                this.alarmConfig = LegacyAlarmUpgrader.createFrom(this.attributes, this.legacyAlerts);
                this.legacyAlerts = null;
            }
            
            // Never returns null: if nothing was converted, an empty config is created and kept,
            // so this getter changes state.
            if (this.alarmConfig == null) {
                this.alarmConfig = new BasicAlarmConfiguration();
            }
        }

        return this.alarmConfig;
    }

    @Override
    public boolean isAlarmingSupported() {
        return (this.tagType != TagType.Client);
    }

    @Override
    public void setAlarmStates(AlarmConfiguration alarms) {
        this.alarmConfig = alarms;
    }

    /**
     * <b>Legacy Alerts</b>
     * <p>
     * Set legacy alarm states for the tag. These are used to convert old alert
     * states to the new configuration format. When the alarm states are queried, the
     * current alarm config will be converted automatically if it is null and
     * there were legacy alerts set.
     *
     * @param alerts The legacy alert states.
     */
    public void setAlarmStates(AlarmStateList alerts) {
        // This has no effect once alarmConfig is set, because getAlarmStates converts legacy
        // alerts only while alarmConfig is null.
        this.legacyAlerts = alerts;
    }

    @Override
    public void setAttribute(TagProp prop, TagValue value) throws ClassCastException {
        // Only the generic branch at the end allows a null value; the other branches read
        // value.getValue(). Wrong value types fail with ClassCastException.
        if (TagProp.Value.equals(prop)) {
            this.setValue(value);
        } else if (TagProp.Name.equals(prop)) {
            this.setName((String) TypeUtilities.toString(value.getValue()));
        } else if (TagProp.Enabled.equals(prop)) {
            this.setEnabled((Boolean) TypeUtilities.coerce(value.getValue(), Boolean.class));
        } else if (TagProp.Quality.equals(prop)) {              // this will okay because BasicTagValue always reflects a valid value/quality pair
            // Rebuilding the value keeps the current data but resets its timestamp to now.
            this.setValue(new BasicTagValue(this.getValue().getValue(), (DataQuality) value.getValue()));
        } else if (TagProp.LastChange.equals(prop)) {
            throw new IllegalArgumentException("Cannot set a tag's last change time.");
        } else if (TagProp.AccessRights.equals(prop)) {
            this.setAccessRights((AccessRightsType) value.getValue());
        } else {
            if (TagProp.DataType.equals(prop)) {
                // The data type is routed to its field before the generic branch, so it never goes
                // into the attribute map.
                setDataType((DataType) TypeUtilities.coerce(value.getValue(), DataType.class));
            } else {
                // A null TagValue stores null under the key rather than removing it.
                attributes.put(prop, (value == null) ? null : TypeUtilities.coerceNullSafe(value.getValue(), prop.getType()));
            }
        }
    }
    
    /**
     * Given a Tag, get a Map of attributes (property values) that are set in the Tag. Only attributes with good
     * quality that differ from the property's default are included.
     * @param copy Tag to get attributes from.
     * @return A Map<TagProp, Object> of non-default attributes set in the Tag.
     */
    public static Map<TagProp, Object> getAttributesFrom(Tag copy) {
    	// A null tag gives a null map, not an empty one.
    	if (copy == null) {
    		return null;
    	}
        Map<TagProp, Object> ret = null;
        if (copy instanceof TagDefinition) {
        	// For a TagDefinition the stored map is copied as it is, including null or default
        	// entries. The quality and default filter below applies only to other Tag types.
        	ret = new HashMap<TagProp, Object>(((TagDefinition) copy).attributes);
        } else {
	        ret = new HashMap<TagProp, Object>();
	
	        if (copy != null) {
	            for (TagProp prop : TagProp.values()) {
	                if (prop.isAttribute()) {
	                    Object defaultVal = prop.getDefaultValue();
	                    TagValue cloneVal = copy.getAttribute(prop);
	                    // For example, a property whose default is 0 and whose current value is 0
	                    // is skipped, and so is any value without good quality.
	                    if (cloneVal != null && cloneVal.getQuality().isGood() && !TypeUtilities.equals(defaultVal, cloneVal.getValue())) {
	                        ret.put(prop, cloneVal.getValue());
	                    }
	                }
	            }
            }
        }
        return ret;
    }
    
    /**
     * Get the raw map of attributes.
     * @return The attribute map. 
     */
    public Map<TagProp, Object> getRawAttributes() {
    	// This is the live map, so changes to it change the tag.
    	return attributes;
    }

    /**
     * Raw set of the attribute map.
     * <p>Be careful using this. Only useful for repetitive copy operations.</p>
     * @param value The map to use.
     */
    public void setRawAttributes(Map<TagProp, Object> value) {
        // The map is used directly, not copied; later changes by the caller show through.
        attributes = value;
    }

    @Override
    public void setDataType(DataType type) {
        this.dataType = type;
    }

    @Override
    public void setEnabled(boolean en) {
        this.enabled = en;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void setPermissionModel(TagPermissionsModel permissionModel) {
        this.permissionModel = permissionModel;
    }

    /**
     * Return the set of extended properties for this tag, creating an empty one if none is set.
     * @return A set of extended properties.
     */
    public PropertySet getExtendedProperties() {
        // Creates and stores an empty set when none is present, including when the key holds null.
        // Calling this getter therefore adds an attribute entry.
        PropertySet ret = (PropertySet) attributes.get(TagProp.ExtendedProperties);
        if (ret == null) {
            ret = new BasicPropertySet();
            attributes.put(TagProp.ExtendedProperties, ret);
        }

        return ret;
    }

    public OverrideMap getPropertyOverrides() {
        // Like getExtendedProperties, this stores a new empty map when none is set.
        OverrideMap ret = (OverrideMap) attributes.get(TagProp.PropertyOverrides);
        if (ret == null) {
            ret = new OverrideMap();
            attributes.put(TagProp.PropertyOverrides, ret);
        }

        return ret;
    }

    private static AlphanumComparator ALPHANUM_COMP = new AlphanumComparator(false);

    // Sorts folders at the top.
    @Override
    public int compareTo(Tag that) {
        // A null tag, or one with no name, sorts after this one.
        if (that == null || that.getName() == null) return -1;

        // Folders sort before all other types. Within either group, names compare
        // alphanumerically, with numeric runs compared as numbers, so "Tag2" sorts before "Tag10".
        if (this.getType() == TagType.Folder && that.getType() == TagType.Folder) {
            return ALPHANUM_COMP.compare(this.getName(), that.getName());
        } else if (this.getType() == TagType.Folder && that.getType() != TagType.Folder) {
            return -1;
        } else if (this.getType() != TagType.Folder && that.getType() == TagType.Folder) {
            return 1;
        } else {
            return ALPHANUM_COMP.compare(this.getName(), that.getName());
        }
    }

    /**
     * Apply a tag diff to this tag.
     *
     * @param diff TagDiff to apply.
     */
    public void applyDiff(TagDiff diff) {
        // Only fields the diff marks as changed are touched; a changed permission model may be set
        // to null.
        if (diff.isNameChanged()) setName(diff.getName());
        if (diff.isDataTypeChanged()) setDataType(diff.getDataType());
        if (diff.isValueChanged()) setValue(diff.getValue());
        if (diff.isEnabledChanged()) setEnabled(diff.isEnabled());
        if (diff.isAccessRightsChanged()) setAccessRights(diff.getAccessRights());
        if (diff.isPermissionModelChanged()) setPermissionModel(diff.getPermissionModel());

        if (diff.isAlarmStatesModified()) {
            AlarmConfigurationDiff almDiff = diff.getAlarmStates();
            // getAlarmStates never returns null, and it first converts any legacy alerts so the
            // diff applies on top of them.
            AlarmConfiguration ours = getAlarmStates();

            for (String alm : almDiff.getRemoved()) {
                ours.remove(alm);
            }

            for (AlarmDefinition d : almDiff.getDefinitions()) {
                // Removing by name before adding makes each definition replace any alarm of the
                // same name instead of sitting beside it.
                ours.remove(d.getName());
                ours.add(d);
            }
        }

        // Attributes are applied last, so a changed Value, Name or Enabled attribute here
        // overrides the field changes above.
        for (TagProp prop : diff.getChangedAttributes()) {
            setAttribute(prop, diff.getAttribute(prop));
        }
    }

    /**
     * Convert this Tag to a Base64 String
     *
     * @return The Tag as a BASE64 encoded String
     * @throws IOException If an error occurs
     */
    public String toBase64String() throws IOException {
        // 2 is the Base64 encoding options flag
        return Base64.encodeObject(this, 2);
    }
    
    /**
     * Generate a new Tag from a Base64 encoded tag.
     * @param str Base64 string.
     * @return The Tag.
     */
    public static Tag fromBase64String(String str) {
    	// A decoded object that is not a Tag fails here with ClassCastException.
    	return (Tag) Base64.decodeToObject(str);
    }

    /**
     * @return A String representation of the TagDefinition.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Tag[");
        sb.append("name=\"").append(name).append("\",");
        if (dataType != null)
            sb.append("datatype=\"").append(dataType.toString()).append("\",");
        sb.append("tagtype=\"").append(this.tagType.toString()).append("\",");
        // Folders show only their child count; other tags show value, enabled and every raw
        // attribute.
        if (tagType == TagType.Folder) {
            sb.append("children=");
            if (children == null) {
                sb.append("0,");
            } else {
                sb.append(children.size()).append(",");
            }
        } else{ 
            sb.append("value=\"").append(value == null ? "NULL" : value.toString()).append("\",");
            sb.append("enabled=\"").append(enabled).append("\",");

            // now the properties
            for (Map.Entry<TagProp, Object> entry : attributes.entrySet()) {
                sb.append(entry.getKey()).append("=\"").append(entry.getValue()).append("\",");
            }       	
        }
        sb.append("]");
        return sb.toString();
    }

}
