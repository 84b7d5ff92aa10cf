package com.garvozo.ignition.common.config;

/**
 * Supports "Inherited" notion of getting a property; that is, you can ask if the value retrieved is locally set,
 * or potentially coming from an ancestor/parent.
 */
public interface ConfigObject {

    /**
     * Returns the effective value, which may come from an ancestor.
     */
    Object getProperty(Property prop);

    boolean hasValue(Property prop);

    /**
     * Tells a value set on this object apart from one taken from an ancestor.
     */
    boolean isOverridden(Property prop);
}
