package com.garvozo.ignition.gateway.mail;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.nio.file.Path;
import java.time.InstantSource;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.LongSupplier;

/**
 * This interface exists to provide context required to instantiate a new {@link EmailProfile}.
 */
public interface EmailProfileType<S> extends ExtensionPoint<S> {

    /**
     * Create a new {@link EmailProfile} using the provided {@code factoryContext}.
     *
     * @param factoryContext the context required to create the instance.
     * @return a new {@link EmailProfile} based on the decoded resource of the {@code factoryContext}.
     */
    EmailProfile.Lifecycle createNewProfile(FactoryContext factoryContext) throws Exception;

    /**
     * This interface provides the means to instantiate a new {@link EmailProfile} instance.
     */
    interface FactoryContext {

        /**
         * Get an instance of the gateway context.
         *
         * @return an instance of the gateway context.
         */
        GatewayContext getGatewayContext();

        /**
         * Get an instance of {@link LoggerEx} that derives its object name from the specified {@code args}.
         *
         * @return an instance of {@link LoggerEx} that derives its object name from the specified {@code args}.
         */
        LoggerEx getLog(Object... args);

        /**
         * Get an instance of the platform clock.
         *
         * @return an instance of the platform clock.
         */
        InstantSource getClock();

        /**
         * Get an instance of the tick tracker.
         *
         * @return an instance of the tick tracker.
         */
        LongSupplier getTicker();

        /**
         * Get an instance of {@link ExecutorService} where one or more worker threads are pooled.
         *
         * @return an instance of {@link ExecutorService} where one or more worker threads are pooled.
         */
        ExecutorService getExecutorService();

        /**
         * Get an instance of ScheduledExecutorService where one or more worker threads are pooled.
         *
         * @return an instance of ScheduledExecutorService where one or more worker threads are pooled.
         */
        ScheduledExecutorService getScheduledExecutorService();

        /**
         * Source of the name and type accessors below; the new profile is built from this
         * resource.
         */
        DecodedResource<ExtensionPointConfig<EmailProfileConfig, ?>> getDecodedResource();

        /**
         * Return the name of the profile, as defined in the database {@code resource} table.
         *
         * @return the name of the profile, as defined in the database {@code resource} table.
         */
        default String getName() {
            // Reads the same fields as EmailProfile.Managed, so a profile created from this
            // context reports a matching name and type.
            return getDecodedResource().name();
        }

        /**
         * Return the type name for this profile, as defined in the database {@code resource} table.
         *
         * @return the type name for this profile, as defined in the database {@code resource} table.
         */
        default String getProfileType() {
            return getDecodedResource().config().type();
        }

        /**
         * Get an instance of the platform data directory.
         *
         * @return an instance of the platform data directory.
         */
        Path getPathToDataDir();
    }

}
