package com.garvozo.ignition.common.config;

/**
 * Wrapper around property resolvers that falls back to a {@link BasicProperty}
 * instead of returning null. This class assumes the identifier is used as the
 * property's name.
 */
public class FallbackPropertyResolver implements PropertyResolver {

    PropertyResolver internal;

    public FallbackPropertyResolver() {
    }

    public FallbackPropertyResolver(PropertyResolver internal) {
        this.internal = internal;
    }

    @Override
    public Property<?> resolve(String id) {
        // A null internal resolver, or a failed resolve, still gives a new Object-typed property
        // named by the id, so this never returns null.
        Property<?> ret = internal == null? null : internal.resolve(id);
        if (ret == null) {
            ret = new BasicProperty<Object>(id, Object.class);
        }
        return ret;
    }
}
