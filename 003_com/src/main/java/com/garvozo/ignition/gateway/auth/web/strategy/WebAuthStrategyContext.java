/*
 * Gives strategy creation its IdP adapter config and gateway context; the default name and
 * strategy config methods read through getConfig on every call.
 */
package com.garvozo.ignition.gateway.auth.web.strategy;

import com.garvozo.ignition.gateway.auth.idp.IdpAdapterConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

public interface WebAuthStrategyContext {
    IdpAdapterConfig getConfig();

    default String getName() {
        return getConfig().getName();
    }

    default WebAuthStrategyConfig getWebAuthStrategyConfig() {
        return getConfig().getWebAuthStrategyConfig();
    }

    GatewayContext getGatewayContext();
}
