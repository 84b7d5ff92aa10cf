/*
 * Typed configuration entry for an attribute mapper, pairing a type string with its raw JSON
 * config through AbstractTypedConfig.
 */
package com.garvozo.ignition.gateway.auth.mapper.attr;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;

import javax.annotation.Nonnull;

public class AttributeMapperConfig extends AbstractTypedConfig {

    public AttributeMapperConfig(@Nonnull String type, @Nonnull JsonElement config) {
        super(type, config);
    }

    public static class GsonAdapter extends AbstractGsonAdapter<AttributeMapperConfig> {

        @Nonnull
        @Override
        protected AttributeMapperConfig create(@Nonnull String type, @Nonnull JsonElement config) {
            // create is handed the type and config element and only wraps them in the concrete
            // class.
            return new AttributeMapperConfig(type, config);
        }
    }
}
