package com.garvozo.ignition.common.resourcecollection;

import java.util.function.Consumer;

/**
 * Interface to transform external API values into Resource attributes.
 *
 * @param <T> The type of the value being serialized
 */
public interface ResourceAttributeSerializer<T> {

    /**
     * Transforms an attribute object into a Consumer that will apply the changes to a {@link ResourceBuilder}.
     *
     * @param value a value to encode
     * @return a function that will apply the attribute changes to a {@code ResourceBuilder}.
     */
    Consumer<ResourceBuilder> encodeToResource(T value);

    /**
     * Retrieves the value of an attribute from a {@link Resource} instance.
     * If nothing is determined to be decoded, return null.
     *
     * @param resource the resource to decode the value from
     */
    T decodeFromResource(Resource resource);
}
