/*
 * Records changes to a tag as a property set diff: each setter stores one TagProp or TagAttribute
 * value, each isXChanged method asks whether that property was modified, and the getters read the
 * values back. The diff itself implements MutableTag, so code that edits tags can fill it through
 * the tag setters. Reading an absent alarm configuration, event scripts or extended properties
 * entry creates an empty nested diff and stores it, so later edits go into that nested diff.
 */
package com.garvozo.ignition.common.sqltags.tags;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.MutableTag;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagPermissionsModel;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScripts;
import com.garvozo.ignition.common.sqltags.model.scripts.TagEventScriptsDiff;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.io.Serializable;

public class TagDiff extends PropertySetDiff implements MutableTag, Serializable {
	private static final long serialVersionUID = 1L;
	

	public TagDiff(PropertySet copy) {
		super(copy);
	}

	public TagDiff() {
	    
	}

	/**
	 * Sets the name and tag type straight away, so both are present in the new diff.
	 */
	public TagDiff(String name, TagType type) {
		setName(name);
		setType(type);
	}

	public boolean isScanClassChanged() {
		return isModified(TagProp.ScanClass);
	}

	public boolean isNameChanged() {
		return isModified(TagProp.Name);
	}
	
	public boolean isDataTypeChanged() {
		return isModified(TagProp.DataType);
	}

	public boolean isEventScriptsModified() {
		return isModified(TagProp.EventScripts);
	}
	
	public boolean isDriverNameChanged() {
		return isModified(TagProp.DriverName);
	}
	
	public boolean isAlarmStatesModified() {
		return isModified(TagAttribute.AlarmConfiguration);
	}
	
	public boolean isEnabledChanged() {
		return isModified(TagProp.Enabled);
	}

    public boolean isValueChanged() {
        return isModified(TagProp.Value);
    }

	
	public void setType(TagType type) {
		set(TagProp.TagType, type);
	}
	
	public boolean isTypeChanged() {
		return isModified(TagProp.TagType);
	}
	
	public boolean isAccessRightsChanged() {
		return isModified(TagProp.AccessRights);
	}

	public boolean isPermissionModelChanged() {
		return isModified(TagAttribute.PermissionModel);
	}
	
	public AlarmConfiguration getAlarmStates() {
		return get(TagAttribute.AlarmConfiguration);
	}
	
	public <T> T get(Property<T> prop) {
	    // When the stored value is null, the three nested-diff properties get an empty diff that
	    // is also stored, so repeated calls return the same object; for other properties null is
	    // returned and nothing is stored. This means getAlarmStates and getEventScripts never
	    // return null.
	    T ret = super.get(prop);
	    if ( ret == null ) {
    	    if (TagAttribute.AlarmConfiguration.equals(prop)) {
                ret = (T) new AlarmConfigurationDiff();
    	    } else if (TagProp.EventScripts.equals(prop)) {
                ret = (T) new TagEventScriptsDiff();
    	    } else if (TagProp.ExtendedProperties.equals(prop)) { 
                ret = (T) new PropertySetDiff();
    	    }
    	    
            // Set the result in our property map
            if ( ret != null ) {
                set(prop, ret);
            }
	    }
	    
	    return ret;
	}

	public String getName() {
		return (String)get(TagProp.Name);
	}
	
	public TagType getType() {
		// Falls back to TagType.DB when no tag type has been set, then coerces the stored value to
		// TagType.
		return TypeUtilities.coerceGeneric(getOrElse(TagProp.TagType, TagType.DB), TagType.class);
	}
	
	public DataType getDataType() {
		return (DataType)get(TagProp.DataType);
	}
	
	public boolean isEnabled() {
		// An unset enabled flag reads as true.
		return (Boolean)getNonNull(TagProp.Enabled, true);
	}
	
	public QualifiedValue getCurrentValue() {
		return (QualifiedValue)get(TagProp.Value);
	}
	
	public AccessRightsType getAccessRights() {
		return (AccessRightsType)get(TagProp.AccessRights);
	}
	
	public TagPermissionsModel getPermissionModel() {
		return get(TagAttribute.PermissionModel);
	}
	
	public TagEventScripts getEventScripts() {
		return (TagEventScripts)get(TagProp.EventScripts);
	}

    /**
     * Value returns the stored QualifiedValue as is; every other property, the nested-diff ones
     * included, goes through get and is wrapped in a new BasicQualifiedValue.
     */
    public QualifiedValue getAttribute(Property<?> prop) {
        if (WellKnownTagProps.Value.equals(prop)) {
            return getCurrentValue();
        }

        return new BasicQualifiedValue(get(prop));
    }

    /**
     * Compares names case-sensitively, and a null tag counts as equal, unlike the folder-first,
     * case-insensitive ordering in AbstractTag.
     */
    public int compareTo(Tag o) {
        return (o == null)?0:getName().compareTo(o.getName());
	}


	public void setEnabled(boolean en) {
		set(TagProp.Enabled, en);
	}


	public void setName(String name) {
		set(TagProp.Name, name);
	}


	public void setDataType(DataType type) {
		set(TagProp.DataType, type);
	}


	public void setAccessRights(AccessRightsType type) {
		set(TagProp.AccessRights, type);
	}


	public void setPermissionModel(TagPermissionsModel model) {
		set(TagAttribute.PermissionModel, model);
	}


	public void setAlarmStates(AlarmConfiguration config) {
		set(TagAttribute.AlarmConfiguration, config);
	}


	public void setEventScripts(TagEventScripts scripts) {
		set(TagProp.EventScripts, scripts);
	}


    /**
     * Only the raw value of a non-Value property is recorded; its quality and timestamp are
     * dropped.
     */
    public void setAttribute(Property<?> prop, QualifiedValue value) throws ClassCastException {
        if (WellKnownTagProps.Value.equals(prop)) {
            setCurrentValue(value);
        } else {
            set(new PropertyValue(prop, value.getValue()));
        }
    }


    public void setCurrentValue(QualifiedValue value) throws ClassCastException {
        set(TagProp.Value, value);
    }


    /**
     * A null TagValue records null as the value; otherwise its value, quality and timestamp are
     * copied.
     */
    public void setValue(TagValue tv) throws ClassCastException {
        QualifiedValue qv;
        if ( tv == null )
            qv = null;
        else 
            qv = new BasicQualifiedValue(tv.getValue(), tv.getQuality(), tv.getTimestamp());
        set(TagProp.Value, qv);
    }
    
    /**
     * The cast is unchecked, so a wrong target type surfaces as ClassCastException where the
     * caller assigns the result.
     */
    public <T> T getAttrValue(TagProp prop) {
        return (T) get(prop);
    }
}
