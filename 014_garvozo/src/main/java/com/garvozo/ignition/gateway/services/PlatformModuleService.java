package com.garvozo.ignition.gateway.services;

import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Lifecycle hooks for a gateway service: setup receives the gateway context, and shutdown releases
 * the service.
 */
public interface PlatformModuleService {
    /**
     * Sets up the service.
     * @param context the context 
     */
    void setupService(GatewayContext context);

    /**
     * Shuts down the service.
     */
    void shutdownService();
}
