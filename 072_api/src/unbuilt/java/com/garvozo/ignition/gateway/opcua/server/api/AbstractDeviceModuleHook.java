/*
 * Base hook for modules that supply devices: setup stores the gateway context, startup and
 * shutdown do nothing, and the extension points come from the subclass's device list.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractDeviceModuleHook extends AbstractGatewayModuleHook {

    private GatewayContext context;

    @Override
    public void setup(GatewayContext context) {
        this.context = context;
    }

    @Override
    public void startup(LicenseState activationState) {}

    @Override
    public void shutdown() {}

    /**
     * Final, so subclasses supply devices only through getDeviceExtensionPoints; copying into a
     * new ArrayList widens the element type to ExtensionPoint.
     */
    @Override
    public final List<ExtensionPoint<?>> getExtensionPoints() {
        return new ArrayList<>(getDeviceExtensionPoints());
    }

    protected abstract List<DeviceExtensionPoint<?>> getDeviceExtensionPoints();

    /**
     * Null until setup has run.
     */
    protected @Nullable GatewayContext getContext() {
        return context;
    }
}
