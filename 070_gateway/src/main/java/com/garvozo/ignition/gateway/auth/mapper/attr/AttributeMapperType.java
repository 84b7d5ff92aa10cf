package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.ValidationErrors;

/**
 * Represents an attribute mapper type, which provides all the details for {@link AttributeMapperFactory} to
 * {@link #create(AttributeMapperContext) create} {@link AttributeMapper}s that utilize it.
 */
public interface AttributeMapperType {

    /**
     * Gets attribute mapper type's id, which is used to construct and use it during mapper creation via the
     * {@link AttributeMapperConfig#getType() type} property in its configuration.
     *
     * @return the attribute mapper type's id
     */
    String id();

    /**
     * Gets the attribute mapper type's schema.
     * <p>
     * This is wholly responsible for the JSON document stored within the {@link AttributeMapperConfig#getConfig() config}
     * property of an {@code AttributeMapperConfig}.
     *
     * @return the attribute mapper type's schema
     * @see AttributeMapperConfig#getJsonSchema(AttributeMapperType)
     */
    JsonObject jsonSchema();

    /**
     * Performs all validations applicable to the given JSON element representing an instance of given attribute mapper type's configuration.
     *
     * @param config the JSON element representing an instance of this attribute mapper type's configuration
     * @param errors the error reporting destination
     */
    default void validate(JsonElement config, ValidationErrors.Builder errors) {
        // do nothing
    }

    /**
     * Creates an {@code AttributeMapper} utilizing this attribute mapper type and based on the given context.
     * <p>
     * The given context provides all of the information necessary for the construction of an attribute mapper
     * that utilizes this mapper type.
     *
     * @param context the context for the attribute mapper
     * @param <T>     the Java object to be produced by the attribute mapper
     * @return the created attribute mapper
     * @throws AttributeMapperTypeException if an error occurs while creating the attribute mapper
     * @see AttributeMapperConfig#getConfig()
     */
    <T> AttributeMapper<T> create(AttributeMapperContext<T> context) throws AttributeMapperTypeException;

}
