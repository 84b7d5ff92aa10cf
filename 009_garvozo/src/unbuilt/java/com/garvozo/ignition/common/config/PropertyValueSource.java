/*
 * Declares read access to property values: a presence test plus two lookups, one falling back to
 * the property's default and one to a value the caller gives.
 */
package com.garvozo.ignition.common.config;

public interface PropertyValueSource {
    public boolean contains(Property<?> prop);
    
    public <T> T getOrDefault(Property<T> property);
    
    public <T> T getOrElse(Property<T> property, T value);
}
