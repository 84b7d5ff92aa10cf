package com.garvozo.ignition.common.config;

import java.io.Serializable;

/**
 * A generically typed get/set slot on a property set, with a name, a value type and a default value.
 */
public interface Property<T> extends Serializable {

    /**
     * Used as the event name in change notifications and as the identifier that resolvers look up.
     */
    public String getName();

    /**
     * The target of coercion when values are read and written.
     */
    public Class<? extends T> getType();

    public T getDefaultValue();

}
