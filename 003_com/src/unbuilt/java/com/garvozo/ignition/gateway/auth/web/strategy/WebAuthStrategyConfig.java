package com.garvozo.ignition.gateway.auth.web.strategy;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.gateway.auth.config.AbstractTypedConfig;

import javax.annotation.Nonnull;

/**
 * Contains the data necessary to configure a {@link WebAuthStrategy}. This
 * config can be retrieved from an IdP configuration backed by the gateway
 * through {@link IdpAdapterConfig#getWebAuthStrategyConfig()}, or an IdP/auth strategy
 * configuration UI.
 */
public class WebAuthStrategyConfig extends AbstractTypedConfig {
    /**
     * Pairs the strategy type with its raw JSON config; interpretation of the JSON is left to the
     * adapter matching the type.
     */
    public WebAuthStrategyConfig(
        @Nonnull String type,
        @Nonnull JsonElement config
    ) {
        super(type, config);
    }

    /**
     * Gson adapter that rebuilds a WebAuthStrategyConfig from its serialized type and config
     * element.
     */
    public static class GsonAdapter extends AbstractGsonAdapter<WebAuthStrategyConfig> {
        @Nonnull
        @Override
        protected WebAuthStrategyConfig create(
            @Nonnull String type,
            @Nonnull JsonElement config
        ) {
            return new WebAuthStrategyConfig(type, config);
        }
    }
}
