package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.gson.JsonObject;

/**
 * Provides support for collecting telemetry json objects from registered contributors.
 */
public interface TelemetryManager {

    /**
     * Each call returns a new builder, so contributors built from separate calls share no state.
     */
    static TelemetryContributorBuilder newBuilder() {
        return new TelemetryContributorBuilder();
    }

    JsonObject getTelemetryData();

    void addTelemetryContributor(TelemetryContributor contributor);

    void removeTelemetryContributor(TelemetryContributor contributor);

    /**
     * Implement this interface to contribute data to a given {@link JsonObject} during telemetry collection.
     */
    @FunctionalInterface
    interface TelemetryContributor {

        /**
         *@param root the json object that is being generated that this call can contribute to.
         */
        void contributeTelemetry(JsonObject root);
    }

}
