/*
 * Turns a JSON configuration tree into a direct attribute mapper: create parses the tree into a
 * DirectAttributeMapperConfig, then hands it with the requested target class to
 * DirectAttributeMapper.of, which picks the lookup variant.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr.direct;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.mapper.attr.AttributeMapperAdapter;

import javax.annotation.Nonnull;

/**
 * Responsible for creating {@link DirectAttributeMapper} instances.
 */
public class DirectAttributeMapperAdapter implements AttributeMapperAdapter {

    public static final String TYPE_ID = "direct";

    @Nonnull
    public String getType() {
        return TYPE_ID;
    }

    @Override
    @Nonnull
    public <T> DirectAttributeMapper<T> create(@Nonnull JsonElement config,
                                               @Nonnull Class<T> clazz) {
        // Nothing is caught here, so errors from reading a malformed tree reach the caller as they
        // are thrown.
        DirectAttributeMapperConfig directAttributeMapperConfig =
                DirectAttributeMapperConfig.fromJsonTree(config);
        return DirectAttributeMapper.of(directAttributeMapperConfig, clazz);
    }
}
