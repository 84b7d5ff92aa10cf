/*
 * Holds the device's repeat flag, time interval rate and legacy flag. The annotated defaults match
 * the DEFAULT instance, and validate reports a rate below 1 into the supplied error builder.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DefaultValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Minimum;

public record ProgrammableSimulatorDeviceConfig(
        @DefaultValue("true") boolean repeat,
        @DefaultValue("1000") @Minimum("1") long timeIntervalRate,
        @DefaultValue("false") boolean legacyMode
) {

    public static final ProgrammableSimulatorDeviceConfig DEFAULT = new ProgrammableSimulatorDeviceConfig(
            true, 1000, false
    );

    public void validate(ValidationErrors.Builder errors) {
        // Rejects zero and negative rates, matching the @Minimum("1") bound.
        errors.checkField(timeIntervalRate > 0, "timeIntervalRate", "Time interval rate must be greater than 0");
    }
}
