package com.garvozo.ignition.common.config;

/**
 * Adds edit tracking on top of PropertySet.
 */
public interface PropertySetEdit extends PropertySet {

    /**
     * Returns true if the value for the provided Property has been set (overriden) from some state inherited from a
     * source {@link PropertySet}.
     *
     * @param prop property to test
     */
    boolean isModified(Property<?> prop);

    /**
     * Ensures the provided property's value is read from its source property set and ignores local modifications,
     * if any exist.
     *
     * @param prop target property
     */
    void revert(Property<?> prop);
}
