/*
 * Base for constant alarm property descriptors, each holding a name, a value type, a default value
 * and a bindable flag. values lets a subclass list its public static AlarmProperty fields through
 * reflection. Equality and hashing go by name ignoring case, so a descriptor equals any Property
 * with the same name in any letter case.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;

public abstract class WellKnownAlarmProperties<T> implements AlarmProperty<T> {

    Class<T> dtype;
    /**
     * True unless the four-argument constructor passes false.
     */
    boolean bindable = true;
    T defaultVal;
    String simpleName;

    /**
     * Leaves name, type and default null.
     */
    public WellKnownAlarmProperties() {}

    protected WellKnownAlarmProperties(String simpleName, Class<T> dtype, T defaultVal) {
        this.dtype = dtype;
        this.defaultVal = defaultVal;
        this.simpleName = simpleName;
    }

    protected WellKnownAlarmProperties(String simpleName, Class<T> dtype, T defaultVal, boolean bindable) {
        this(simpleName, dtype, defaultVal);
        this.bindable = bindable;
    }

    public String name() {
        return simpleName;
    }

    @Override
    public String getName() {
        return simpleName;
    }

    @Override
    public Class<T> getType() {
        return dtype;
    }

    @Override
    public boolean isBindable() {
        return bindable;
    }

    @Override
    public boolean isAdvanced() {
        return false;
    }

    @Override
    public T getDefaultValue() {
        return defaultVal;
    }

    /**
     * getFields sees only public fields, inherited ones included, and its order is not specified;
     * field.get(null) reads each static value.
     */
    protected static AlarmProperty<?>[] values(Class<? extends WellKnownAlarmProperties> c) {

        // use reflection to iterate static fields
        Field[] fields = c.getFields();

        List<AlarmProperty<?>> ret = new ArrayList<AlarmProperty<?>>();
        if (fields != null) {
            try {
                for (Field field : fields) {
                    if (Modifier.isStatic(field.getModifiers()) &&
                            AlarmProperty.class.isAssignableFrom(field.getType())) {
                        ret.add((AlarmProperty<?>) field.get(null));
                    }
                }
            } catch (IllegalArgumentException e) {
                // shouldn't happen; log this
                LogManager.getLogger(c).fatal("Error retriving static member variables.", e);
            } catch (IllegalAccessException e) {
                // shouldn't happen; log this
                LogManager.getLogger(c).fatal("Error retriving static member variables.", e);
            }
        }

        // After a reflection error, the fields collected so far are still returned.
        return ret.size() == 0 ? new AlarmProperty[0] : ret.toArray(new AlarmProperty[ret.size()]);
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        if (this == obj)
            return true;
        if (obj instanceof Property) {
            return getName().equalsIgnoreCase(((Property<?>) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Lowercasing keeps the hash consistent with the case-insensitive equals.
        return getName().toLowerCase().hashCode();
    }
}
