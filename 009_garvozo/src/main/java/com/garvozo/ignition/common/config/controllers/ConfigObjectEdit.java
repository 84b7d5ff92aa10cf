/*
 * Gives a read view in which a property comes from target once target has modified it, and from
 * source otherwise, while every set and unset goes to target only. Extended properties and alarm
 * configuration are special cases. When target holds a diff or nothing for one of them,
 * getProperty joins source's value and that diff into a combined config. setProperty turns such a
 * combined value back into its edit before storing it in target. isOverridden asks only source and
 * isModified asks only target.
 */
package com.garvozo.ignition.common.config.controllers;

import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationConfig;
import com.garvozo.ignition.common.alarming.config.AlarmConfigurationDiff;
import com.garvozo.ignition.common.config.ConfigObject;
import com.garvozo.ignition.common.config.MutableConfigObject;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertySetConfig;
import com.garvozo.ignition.common.config.PropertySetDiff;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagProp;

/**
 * A ConfigObjectEdit is a special Config Object that delegate propert get, set, and isModified operations to another
 * MutableConfigObject. This allows a caller to apply a one-off modification to a config object in a safe restricted
 * way.
 */
public class ConfigObjectEdit implements MutableConfigObject {
    /**
     * Base values for reads; this class never writes to it.
     */
    private ConfigObject source;
    /**
     * Receives every write and unset, and supplies a value on read whenever it reports the
     * property as modified.
     */
    private MutableConfigObject target;
    
    public ConfigObjectEdit(ConfigObject source, MutableConfigObject target) {
        this.source = source;
        this.target = target;
        
    }
    public Object getProperty(Property prop) {
		// Extended properties are matched by identity here, while alarm configuration below is
		// matched with equals.
		if(prop == TagProp.ExtendedProperties) {
			PropertySet exPropVal = (PropertySet)target.getProperty(prop); 
			// A missing or diff value is combined with source's nested set. Any other value stored
			// in target replaced the whole set and is returned as it is.
			if(exPropVal == null || exPropVal instanceof PropertySetDiff) {
	    		return new PropertySetConfig((PropertySet)source.getProperty(prop), (PropertySetDiff)exPropVal);
	    	}
	    	else {
	    		return exPropVal;
	    	}
		}
		if(TagAttribute.AlarmConfiguration.equals(prop)) {
			AlarmConfiguration exAlmVal = (AlarmConfiguration)target.getProperty(prop);
			// An alarm value in target that is not a diff is not returned here; it falls through
			// to the modified check below.
			if(exAlmVal == null || exAlmVal instanceof AlarmConfigurationDiff) {
				return new AlarmConfigurationConfig((AlarmConfiguration)source.getProperty(prop), (AlarmConfigurationDiff)exAlmVal);
			}
		}
		// Covers all other properties, plus an alarm value that is not a diff, which is read from
		// target only if target reports it modified.
		return target.isModified(prop) ? target.getProperty(prop) : source.getProperty(prop); 
	}

	public void setProperty(Property prop, Object value) {
		// Storing only the edit held by a combined value keeps target holding a diff, which
		// getProperty can later join with source again.
		if(prop == TagProp.ExtendedProperties && value instanceof PropertySetConfig) {
			target.setProperty(prop, ((PropertySetConfig) value).getEdit());
		}
		else if(TagAttribute.AlarmConfiguration.equals(prop) && value instanceof AlarmConfigurationConfig) {
			target.setProperty(prop, ((AlarmConfigurationConfig)value).getEdit());
		}
		else {
			target.setProperty(prop, value);
		}
	}
	
	public boolean hasValue(Property prop) {
		// True if either layer has the property, so unsetting it in target does not hide a value
		// that source still has.
		return target.hasValue(prop) || source.hasValue(prop);
		
	}
	public boolean isOverridden(Property prop) {
		return source.isOverridden(prop);
	}
	public void unsetProperty(Property prop) {
		target.unsetProperty(prop);
	}
	public boolean isModified(Property prop) {
		return target.isModified(prop);
	}
}
