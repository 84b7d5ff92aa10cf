package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.gateway.model.entity.Entity;

import java.util.stream.Stream;

/**
 * A pluggable source of licenses with its own startup and shutdown lifecycle.
 */
interface ActivationStrategy {
    void startup();

    void shutdown();

    /**
     * Add a changelistener for detecting when a strategy's data has reloaded. Strategies SHOULD include this in all
     * reload-affecting function calls but can decide when and how to call them.
     *
     * @param changelistener A runnable to run on reload/notables
     * @return The instance provided to enable easier method chaining
     */
    Runnable addChangeListener(Runnable changelistener);

    /**
     * Adds this strategy's license details to the shared collection being built.
     */
    void contributeLicenseDetails(LicenseDetailCollection.Builder builder);

    /**
     * A method for adding any mandatory telemetry for licenses introduced in an activation strategy. An example for
     * this would be adding a certificate fingerprint to a LicenseEntry alongside the license data.
     *
     * @param licenses All the contributed licenses, can be modified.
     */
    default void contributeTelemetry(JsonArray licenses) {};

    /**
     * Return a stream of {@link Entity entities} that are unique to this strategy.
     *
     * @return The stream of entities
     */
    default Stream<Entity> getEntities() {
        return Stream.empty();
    }
}
