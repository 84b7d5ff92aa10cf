/*
 * Lets a Driver implementation be offered as a device extension point. Subclasses supply
 * createDriver. The final createDevice wraps a LegacyDriverAdapter around a factory that calls
 * back into that method, and getSamplingMetrics reads metrics only from such adapters.
 */
package com.garvozo.ignition.gateway.opcua.server;

import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.xopc.driver.api.Driver;
import com.garvozo.xopc.driver.api.DriverContext;

import java.util.Optional;

import org.jspecify.annotations.NonNull;

public abstract class DriverExtensionPointAdapter<S> extends DeviceExtensionPoint<S> {

    protected DriverExtensionPointAdapter(String typeId, String nameKey, String descriptionKey, Class<S> settingsType) {
        super(typeId, nameKey, descriptionKey, settingsType);
    }

    protected abstract Driver createDriver(
            DriverContext driverContext,
            DeviceProfileConfig profileConfig,
            S deviceConfig);

    @Override
    public final Device createDevice(
            DeviceContext deviceContext,
            DeviceProfileConfig profileConfig,
            S deviceConfig) {

        // No driver is built at this point; the anonymous factory forwards whatever DriverContext
        // the adapter passes it, together with the profile and device config, to the subclass's
        // createDriver.
        return new LegacyDriverAdapter<>(
                deviceContext,
                profileConfig,
                deviceConfig,
                new LegacyDriverAdapter.DriverFactory<>() {
                    @Override
                    public @NonNull Driver createDriver(
                            @NonNull DriverContext driverContext,
                            @NonNull DeviceProfileConfig profileConfig,
                            S deviceConfig) {

                        return DriverExtensionPointAdapter.this.createDriver(
                                driverContext,
                                profileConfig,
                                deviceConfig);
                    }
                });
    }

    @Override
    public Optional<SamplingMetrics> getSamplingMetrics(Device device, String deviceName) {
        // Any device that is not a LegacyDriverAdapter, such as one built by another extension
        // point, gets an empty Optional instead of metrics.
        if (device instanceof LegacyDriverAdapter<?> adapter) {
            return adapter.getSamplingMetrics();
        } else {
            return Optional.empty();
        }
    }

}
