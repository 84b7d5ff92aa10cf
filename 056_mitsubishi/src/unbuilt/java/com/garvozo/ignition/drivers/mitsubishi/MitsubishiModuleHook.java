/*
 * Adds the "mitsubishi" resource bundle, runs the base hook setup, then registers the license
 * manager singleton for license state updates on MODULE_ID and seeds it with the current state.
 * The hook offers exactly one device type. It names a mounted resource folder and a mount path
 * alias, and mounts the route handlers through MitsubishiRouteHandler. Shutdown removes the bundle
 * before the base shutdown.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceType;

import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class MitsubishiModuleHook extends AbstractDeviceModuleHook {

    public static final String MODULE_ID = "com.garvozo.opcua.drivers.mitsubishi";
    public static final String MITSUBISHI_LOGGER_BASE = "drivers.mitsubishi";

    @Override
    public void setup(@NotNull GatewayContext gatewayContext) {
        // The bundle key "mitsubishi" has to match the key removed in shutdown, or the bundle
        // stays registered after the module stops.
        BundleUtil.get().addBundle("mitsubishi", getClass(), "mitsubishi");

        super.setup(gatewayContext);

        MitsubishiLicenseManager licenseManager = MitsubishiLicenseManager.getInstance();
        // The listener is registered first and the current state is pushed right after, so the
        // manager holds a state even if no update event ever arrives.
        gatewayContext.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseManager);
        licenseManager.updateLicenseState(gatewayContext.getLicenseState(MODULE_ID));
    }

    @Override
    public void shutdown() {
        BundleUtil.get().removeBundle("mitsubishi");

        super.shutdown();
    }

    @NotNull
    @Override
    protected List<DeviceType> getDeviceTypes() {
        // Only the TCP device type is offered.
        return List.of(new MitsubishiTcpDeviceType());
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new MitsubishiRouteHandler(getContext(), routes)
            .mountRoutes();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("mitsubishi");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

}
