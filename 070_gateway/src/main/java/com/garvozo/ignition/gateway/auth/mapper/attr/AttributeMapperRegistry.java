package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Represents a registry with which all {@link AttributeMapperType}s are registered for use
 * within an {@link AttributeMapperFactory}.
 */
public class AttributeMapperRegistry {

    private final Map<String, AttributeMapperType> attributeMapperTypes;

    /**
     * Constructs an instance of {@code AttributeMapperRegistry}, assigning the given attribute mapper types.
     *
     * @param attributeMapperTypes the variable list of attribute mapper type instances to register
     * @.throws NullPointerException if {@code attributeMapperTypes} is {@code null}
     */
    public AttributeMapperRegistry(AttributeMapperType... attributeMapperTypes) {
        // Null entries in the varargs array are dropped. Two types sharing an id make
        // toUnmodifiableMap throw IllegalStateException, so ids must be unique. The map cannot be
        // changed after construction.
        this.attributeMapperTypes = Arrays.stream(Objects.requireNonNull(attributeMapperTypes, "attributeMapperTypes cannot be null"))
            .filter(Objects::nonNull)
            .collect(Collectors.toUnmodifiableMap(AttributeMapperType::id, Function.identity()));
    }

    /**
     * Gets the attribute mapper type with the given id.
     *
     * @param id the id
     * @return an {@code Optional} containing the requested {@code AttributeMapperType} if an attribute mapper type is mapped to the id;
     * otherwise, an empty {@code Optional}
     * @throws NullPointerException if {@code id} is {@code null}
     */
    public Optional<AttributeMapperType> get(String id) {
        // A null id throws NullPointerException because the lookup rejects it first. An unknown id
        // gives an empty Optional.
        var attributeMapperType = attributeMapperTypes.get(Objects.requireNonNull(id, "id cannot be null"));

        return Optional.ofNullable(attributeMapperType);
    }

    /**
     * Gets the JSON schema that defines all registered attribute mapper types.
     * <p>
     * The JSON schema generally represents the definition of an {@link AttributeMapperConfig}.
     * As such, the JSON schema is a {@code oneOf} operation for all attribute mapper types where each
     * attribute mapper type's JSON schema is defined by {@link AttributeMapperConfig#getJsonSchema(AttributeMapperType)}.
     *
     * @return the combined JSON schema object for all registered attribute mapper types
     */
    public JsonObject getJsonSchema() {
        // Each registered type adds one oneOf branch built from
        // AttributeMapperConfig.getJsonSchema. Branch order follows the map's iteration order,
        // which is unspecified. With no types registered, oneOf gets an empty list.
        List<Consumer<SchemaUtil.Builder>> attributeMapperTypeSchemas = new ArrayList<>(attributeMapperTypes.size());

        for (var attributeMapperType : attributeMapperTypes.values()) {
            attributeMapperTypeSchemas.add(attributeMapperTypeSchema -> attributeMapperTypeSchema
                .copy(AttributeMapperConfig.getJsonSchema(attributeMapperType))
            );
        }

        return SchemaUtil.builder()
            .oneOf(attributeMapperTypeSchemas)
            .build();
    }

}
