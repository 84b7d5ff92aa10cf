/*
 * Builds one alarm definition through chained calls. create() starts a builder, and name, property
 * and boundProperty each write into the single BasicAlarmDefinition held in ret. build() then
 * returns that same instance. Property names are looked up in the well-known alarm property
 * directory, and names it lacks fall back to a String-typed property.
 */
package com.garvozo.ignition.common.tags.config;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.BoundAlarmProperty;
import com.garvozo.ignition.common.alarming.config.WellKnownAlarmPropertyDirectory;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;

/**
 * Builds alarm definitions.
 */
public class AlarmDefinitionBuilder {

    /**
     * All setters write into this one definition. build() returns the object itself, so setter
     * calls made after build() still change the definition already returned.
     */
    BasicAlarmDefinition ret = new BasicAlarmDefinition();

    public static AlarmDefinitionBuilder create() {
        return new AlarmDefinitionBuilder();
    }

    public AlarmDefinitionBuilder name(String name) {
        ret.setName(name);
        return this;
    }

    /**
     * When the directory returns null for a name, a new String-typed property is made, so
     * property() then coerces the value toward String.
     */
    protected Property<?> getProperty(String name) {
        Property<?> prop = WellKnownAlarmPropertyDirectory.get(name);
        if (prop == null) {
            prop = new BasicProperty<>(name, String.class);
        }
        return prop;
    }

    public AlarmDefinitionBuilder property(String name, Object value) {
        Property<?> prop = getProperty(name);
        // The raw value is converted to the property's declared type before it is stored.
        ret.set(new PropertyValue(prop, TypeUtilities.coerce(value, prop.getType())));
        return this;
    }

    public AlarmDefinitionBuilder boundProperty(String name, BoundAlarmProperty.BindType bindType, String value) {
        Property<?> prop = getProperty(name);
        // The binding is stored as its value string plus bind type, with no type coercion, unlike
        // property().
        ret.setBoundProperty(prop, new BoundAlarmProperty(value, bindType));
        return this;
    }

    public AlarmDefinition build() {
        return ret;
    }
}
