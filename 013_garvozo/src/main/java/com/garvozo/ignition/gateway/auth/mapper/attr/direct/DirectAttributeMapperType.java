package com.garvozo.ignition.gateway.auth.mapper.attr.direct;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapper;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperContext;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperType;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperTypeException;
import com.garvozo.ignition.gateway.config.ValidationErrors;

/**
 * An attribute mapper type that creates {@link DirectAttributeMapper}s, which read an attribute from some attribute source and directly maps it to a specific type.
 * <p>
 * The {@code jsonSchema} implementation returns the {@link DirectAttributeMapperConfig#getJsonSchema() direct} attribute mapper configuration's schema:
 * all configurations of this type must be validated against this structure.
 *
 * @see DirectAttributeMapper
 */
public class DirectAttributeMapperType implements AttributeMapperType {

    /**
     * Must match the "type" value in stored AttributeMapperConfig documents. The registry keys
     * this type by it.
     */
    public static final String TYPE_ID = "direct";

    /**
     * The adapter sends all parsing through DirectAttributeMapperConfig.fromJsonTree, so validate
     * and create apply the same rules.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeAdapter(DirectAttributeMapperConfig.class, new DirectAttributeMapperConfig.GsonAdapter())
        .create();

    @Override
    public String id() {
        return TYPE_ID;
    }

    @Override
    public JsonObject jsonSchema() {
        return DirectAttributeMapperConfig.getJsonSchema();
    }

    /**
     * Validation consists of attempting the same parse that create performs. Every failure becomes
     * one message, the exception's text, which may be null.
     */
    @Override
    public void validate(JsonElement config, ValidationErrors.Builder errors) {
        try {
            gson.fromJson(config, DirectAttributeMapperConfig.class);
        } catch (Exception e) {
            errors.addMessage(e.getMessage());
        }
    }

    @Override
    public <T> AttributeMapper<T> create(AttributeMapperContext<T> context) throws AttributeMapperTypeException {
        // Parse errors, including a missing attributePath, are wrapped in
        // AttributeMapperTypeException. The factory then wraps that again with the type id.
        try {
            var config = context.config().getConfig();

            var directAttributeMapperConfig = gson.<DirectAttributeMapperConfig>fromJson(
                config, DirectAttributeMapperConfig.class
            );

            var type = context.type();

            return DirectAttributeMapper.of(directAttributeMapperConfig, type);
        } catch (Exception e) {
            throw new AttributeMapperTypeException("Unable to create direct attribute mapper", e);
        }
    }

}
