package com.garvozo.ignition.common.config;

/**
 * Resolves an otherwise un-reified property.
 */
public interface PropertyResolver {

    /**
     * May return null when the id is unknown, unless it is wrapped in a fallback resolver.
     */
    public Property<?> resolve(String id);

}
