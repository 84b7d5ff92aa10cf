package com.garvozo.ignition.common.config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A source for the getting of property values.
 */
public interface PropertyValueSource {

    Collection<Property<?>> getProperties();

    /**
     * Each property is paired with its configured value, or its default when it is not set, so
     * unset properties still show up.
     */
    default List<PropertyValue> getValues() {
        List<PropertyValue> ret = new ArrayList<>();
        for (Property<?> p : getProperties()) {
            ret.add(new PropertyValue(p, getOrDefault(p)));
        }
        return ret;
    }

    /**
     * Retrieve the value of this prop from this object, NOT its ancestors if this object can inherit values.
     *
     * @param prop the property to retrieve
     * @return the value as configured, but not those that are inherited through defaulting or ancestors. Null if not configured.
     */
    @Nullable
    <T> T get(Property<T> prop);

    /**
     * @param prop the property to check
     * @return true if this property set contains the property, explicitly.
     */
    boolean contains(Property<?> prop);

    /**
     * Get the value of this property if present, otherwise if the default value as provided by the property.
     *
     * @param prop the property to retrieve
     * @return the value defined by the property, if not set, that property's default.  This
     * method does not return inherited values for instances which have parents.
     */
    @Nullable
    <T> T getOrDefault(Property<T> prop);

    /**
     * Get the value of this property if present, otherwise if the provided value if not set, or if null, the property's
     * default value, as provided by {@link Property#getDefaultValue()}.  This
     * method does not return inherited values for instances which have parents.
     **
     * @param prop the property to retrieve
     * @param alternate the alternate value to use, if the property is not set
     * @return the value defined by the property, if not set, that property's default.
     */
    @Nullable
    <T> T getOrElse(Property<T> prop, T alternate);

    /**
     * Get the value of this property if present, otherwise if the default value as provided by the property, or otherwise the provided value if null.
     *
     * @param prop The property to retrieve the value for
     * @param value The default value to return if null
     * @return The value if present
     */
    @Nonnull
    default <T> T getNonNull(Property<T> prop, @Nonnull T value) {
        // Lookup order is: the configured value, then the property default, then the caller's
        // fallback. A fallback given as null can still produce a null result.
        T retVal = get(prop);
        if (retVal == null) {
            retVal = prop.getDefaultValue();
        }

        if (retVal == null) {
            retVal = value;
        }

        return retVal;
    }

    /**
     * Get the value of this property if present, otherwise the default value as provided by the property, or otherwise the value returned by the supplier.
     *
     * @param prop The property to retrieve
     * @param supplier A supplier for a value
     * @return The value found
     */
    @Nonnull
    default <T> T getNonNull(Property<T> prop, @Nonnull Supplier<T> supplier) {
        // The supplier is called only when both the configured value and the default are null, so
        // a costly fallback is built only when it is needed.
        T retVal = get(prop);
        if (retVal == null) {
            retVal = prop.getDefaultValue();
        }

        if (retVal == null) {
            retVal = supplier.get();
        }

        return retVal;
    }

}
