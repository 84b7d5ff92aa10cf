/*
 * Declares the edits on a configuration property model: plain, classified and dependant
 * properties, classified and resource values, allowed values, custom-value permission and
 * immutability, plus a snapshot. The varargs and single-value defaults wrap their arguments with
 * Arrays.asList and delegate to the collection forms, so implementers write only those.
 */
package com.garvozo.ignition.common.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public interface MutableConfigurationPropertyModel extends ConfigurationPropertyModel {
    ConfigurationPropertyModel getModelSnapshot();
    void addProperties(Collection<Property<?>> properties);
    default void addProperties(Property<?>... properties) {
        // The list passed on is fixed-size and backed by the varargs array.
        addProperties(Arrays.asList(properties));
    };
    void removeProperties(Collection<Property<?>> properties);
    default void removeProperties(Property<?>... properties) {
        removeProperties(Arrays.asList(properties));
    }
    void addClassifiedProperties(String classifier, Property<?> prop, Collection<Property<?>> properties);
    <T> void addClassifiedValue(String classifier, Property<T> prop, T value);
    void removeClassifiedProperties(String classifier, Property<?> prop);
    <T> void removeClassifiedValue(String classifier, Property<T> prop, T value);
    <T> void addResourceValue(String resourceKey, T... values);
    <T> void setResourceValues(String resourceKey, Collection<T> values);

    default <T> void addDependantProperties(Property<T> prop, T value, Property<?>... properties) {
        // Example: addDependantProperties(mode, "auto", a, b) becomes addDependantProperties(mode,
        // ["auto"], [a, b]) through the next default.
        addDependantProperties(prop, value, Arrays.asList(properties));
    }
    default <T> void addDependantProperties(Property<T> prop, T value, Collection<Property<?>> properties) {
        // Wraps the single value in a one-element list, so both defaults end in the collection
        // overload.
        addDependantProperties(prop, Arrays.asList(value), properties);
    }
    <T> void addDependantProperties(Property<T> prop, Collection<T> values, Collection<Property<?>> properties);
    <T> void removeDependantProperties(Property<T> prop, T value);
    <T> void setAllowedValues(Property<T> prop, List<T> values);
    <T> void setResourceValueSource(Property<T> prop, String source);
    <T> void registerAllowedValues(Property<T> prop, List<T> values);
    void setAllowCustomValue(Property<?> prop, boolean allow);
    void markImmutable(Property<?> prop);
}
