/*
 * Base for one kind of device: it holds the settings class, and createDevice casts a config's
 * settings to it before calling the subclass's factory. Subclasses may override the defaults for
 * health checks and sampling metrics.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public abstract class DeviceExtensionPoint<S> extends AbstractExtensionPoint<S> {

    /**
     * Shared by every device type; DeviceExtensionPointManager returns this same constant.
     */
    public static final ResourceType DEVICE_RESOURCE_TYPE = new ResourceType("com.garvozo.opcua", "device");

    private final Class<S> settingsType;

    protected DeviceExtensionPoint(String typeId, String nameKey, String descriptionKey, @NotNull Class<S> settingsType) {
        super(typeId, nameKey, descriptionKey);

        this.settingsType = settingsType;
    }

    public Optional<Class<S>> settingsType() {
        // Void.class marks a device type with no settings, so this returns empty for it.
        return Optional.of(settingsType).filter(clazz -> clazz != Void.class);
    }

    @Override
    public final ResourceType resourceType() {
        return DEVICE_RESOURCE_TYPE;
    }

    public final Device createDevice(DeviceContext context, ExtensionPointConfig<DeviceProfileConfig, ?> config) {
        // When settings are present, a Void settings type makes orElseThrow throw
        // NoSuchElementException, and settings of another class make cast throw
        // ClassCastException.
        if (config.settings().isPresent()) {
            var settingsClazz = settingsType().orElseThrow();
            S settings = config.settings().map(settingsClazz::cast).orElseThrow();

            return createDevice(context, config.profile(), settings);
        } else {
            // With no settings the subclass factory receives null, so implementations must accept
            // a null settings argument.
            return createDevice(context, config.profile(), null);
        }
    }

    protected abstract Device createDevice(DeviceContext context, DeviceProfileConfig profile, S settings);

    /**
     * By default the device is reported healthy, with its status text as the message.
     */
    public HealthCheck.Result healthCheck(Device device, String deviceName) {
        return HealthCheck.Result.healthy(device.getStatus());
    }

    /**
     * Empty unless a subclass overrides it.
     */
    public Optional<SamplingMetrics> getSamplingMetrics(Device device, String deviceName) {
        return Optional.empty();
    }
}
