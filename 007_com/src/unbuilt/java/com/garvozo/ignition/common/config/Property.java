package com.garvozo.ignition.common.config;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * The interface for a Property. All Properties are given a name and type. Implementations may also need to implement
 * equals() and hashCode() in an identity based fashion.
 */
public interface Property<T> extends Serializable {

    /**
     * The name of the property.
     */
    public String getName();

    /**
     * The class type of values associated with this property.
     */
    public Class<? extends T> getType();

    /**
     * May be null; getOrDefault callers then receive null for a missing property.
     */
    @Nullable
    public T getDefaultValue();
}
