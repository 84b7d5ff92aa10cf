/*
 * Base type for one kind of device: it binds a type id, name and description keys to a settings
 * class, and builds a `Device` from stored config. The public `createDevice` casts the config's
 * optional settings to that class and passes them, or null, with the profile to the subclass
 * factory. Health defaults to healthy with the device status, and sampling metrics default to
 * empty.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class DeviceExtensionPoint<S> extends AbstractExtensionPoint<S> {

    public static final ResourceType DEVICE_RESOURCE_TYPE = new ResourceType("com.garvozo.opcua", "device");

    private final Class<S> settingsType;

    protected DeviceExtensionPoint(String typeId, String nameKey, String descriptionKey, @NonNull Class<S> settingsType) {
        super(typeId, nameKey, descriptionKey);
        this.settingsType = settingsType;
    }

    /**
     * A settings class of `Void` marks a device kind with no settings, so it reads as empty.
     */
    public Optional<Class<S>> settingsType() {
        return Optional.of(settingsType)
            .filter(clazz -> clazz != Void.class);
    }

    public final ResourceType resourceType() {
        return DEVICE_RESOURCE_TYPE;
    }

    @SuppressWarnings("unchecked")
    public final Device createDevice(DeviceContext context, ExtensionPointConfig<DeviceProfileConfig, ?> config) {
        if (config.settings().isPresent()) {
            // If settings are present while the settings class is `Void`, `orElseThrow` throws
            // `NoSuchElementException`. A settings object of another class makes the cast throw
            // `ClassCastException`.
            Class<S> settingsClazz = settingsType().orElseThrow();
            S settings = config.settings()
                .map(settingsClazz::cast)
                .orElseThrow();
            return createDevice(context, config.profile(), settings);
        } else {
            // No stored settings means the subclass factory receives null, even when the kind
            // declares a settings class.
            return createDevice(context, config.profile(), null);
        }

    }

    protected abstract Device createDevice(DeviceContext context, DeviceProfileConfig profile, @Nullable S settings);

    /**
     * Subclasses override this to report unhealthy states; by default any status string counts as
     * healthy.
     */
    public HealthCheck.Result healthCheck(Device device, String deviceName) {
        return HealthCheck.Result.healthy(device.getStatus());
    }

    public Optional<SamplingMetrics> getSamplingMetrics(Device device, String deviceName) {
        return Optional.empty();
    }
}
