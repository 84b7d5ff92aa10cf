package com.garvozo.ignition.common.config;

/**
 * A runtime parameter: an untyped property identified only by its name.
 */
public class RuntimeParameter extends BasicProperty<Object> {

    public RuntimeParameter(String name) {
        // The type is always Object, so coercion to this property leaves values untouched.
        super(name, Object.class);
    }

    /**
     * Gets a runtime parameter by name based on the supplied property
     *
     * @param prop the property with the runtime parameter name to use.
     * @return The runtime parameter with the property's name, or null if the property is null.
     */
    public static RuntimeParameter get(Property<?> prop) {
        if (prop == null) {
            return null;
        }

        if (prop instanceof RuntimeParameter) {
            return (RuntimeParameter) prop;
        }

        // A new instance is created on each call; equality between parameters depends on how
        // BasicProperty defines it.
        return get(prop.getName());
    }

    /**
     * Gets a runtime parameter by name.
     *
     * @param name the name of the runtime parameter to use
     * @return The runtime parameter with the provided name.
     */
    public static RuntimeParameter get(String name) {
        return new RuntimeParameter(name);
    }

}
