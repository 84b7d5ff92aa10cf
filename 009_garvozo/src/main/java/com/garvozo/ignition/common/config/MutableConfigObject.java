package com.garvozo.ignition.common.config;

/**
 * A {@link ConfigObject} whose properties can be set and unset.
 */
public interface MutableConfigObject extends ConfigObject {

    /**
     * Sets the value locally on this object.
     */
    void setProperty(Property prop, Object value);

    /**
     * Clears the local value, so an inherited value, if any, applies again.
     */
    void unsetProperty(Property prop);

    boolean isModified(Property prop);
}
