/*
 * Base gateway module hook for device modules. `setup` stores the gateway context for
 * `getContext`, and `startup` and `shutdown` do nothing. The gateway's extension points are
 * exactly the subclass's device extension points.
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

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

    @Override
    public final List<ExtensionPoint<?>> getExtensionPoints() {
        // The copy widens `List<DeviceExtensionPoint<?>>` to `List<ExtensionPoint<?>>`, which
        // Java's invariant generic lists would not allow directly.
        return new ArrayList<>(getDeviceExtensionPoints());
    }

    /**
     * Returns null until `setup` has run.
     */
    protected @Nullable GatewayContext getContext() {
        return context;
    }

    protected abstract List<DeviceExtensionPoint<?>> getDeviceExtensionPoints();

}
