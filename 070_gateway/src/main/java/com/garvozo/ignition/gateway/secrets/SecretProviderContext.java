package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.Clock;
import java.util.function.LongSupplier;

/**
 * Encapsulates relevant information used to create a {@link SecretProvider}.
 */
public interface SecretProviderContext {

    /**
     * Returns the resource name associated with this context.
     *
     * @return the resource name
     */
    default String getName() {
        // The provider name is the resource name, the same name Referenced secrets and access
        // rules use to find it.
        return getResource().name();
    }

    /**
     * Returns the {@link DecodedResource} containing the resource configuration used to load this provider.
     *
     * @return the resource
     */
    DecodedResource<ExtensionPointConfig<SecretProviderConfig, ?>> getResource();

    /**
     * Returns the Gateway context associated with this context.
     *
     * @return the Gateway context
     */
    GatewayContext getGatewayContext();

    /**
     * Returns the logger associated with this context.
     *
     * @return the logger
     */
    LoggerEx getLog();

    /**
     * Returns the {@link Clock} associated with this context.
     *
     * @return the clock
     */
    Clock getClock();

    /**
     * Returns the ticker {@link LongSupplier} associated with this context that corresponds to the {@link #getClock()}
     * instance.
     *
     * @return the ticker supplier
     */
    LongSupplier getTicker();
}
