/*
 * Plugs serial scripting into the gateway and keeps SerialScriptModule's static trial-expired flag
 * in step with license updates. The listener added during setup is removed during shutdown, so
 * setup must run first because shutdown reads the stored context.
 */
package com.garvozo.ignition.modules.serial;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.gateway.licensing.LicenseStateUpdateListener;
import com.garvozo.ignition.gateway.model.AbstractGatewayModuleHook;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.modules.serial.scripting.SerialScriptModule;

public class SerialSupportGatewayHook extends AbstractGatewayModuleHook {

    private static final String MODULE_ID = "com.garvozo.serial-support-gateway";

    /**
     * Held in a field so shutdown removes the same instance that setup added.
     */
    private final LicenseStateUpdateListener licenseListener = e ->
        SerialScriptModule.setTrialExpired(e.getLicenseState().isTrialExpired());

    /**
     * Volatile because setup writes it and shutdown may read it on another thread.
     */
    private volatile GatewayContext context;

    @Override
    public void setup(GatewayContext context) {
        this.context = context;

        GatewayModule gatewayModule = context.getModuleManager().getModule(MODULE_ID);
        // Checked before the listener is added, so a failed check leaves no listener registered.
        if (gatewayModule == null || gatewayModule.getHook() != this) {
            // this hook is not the one registered for the module
            throw new IllegalStateException("This hook is not the registered serial support module hook.");
        }

        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseListener);
    }

    @Override
    public void startup(LicenseState activationState) {
    }

    @Override
    public void shutdown() {
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, licenseListener);
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);
        // Scripts reach SerialScriptModule under the "system.serial" name.
        manager.addScriptModule("system.serial", SerialScriptModule.class, new PropertiesFileDocProvider());
    }

    /**
     * @return true if this module is compatible with ignition Maker Edition.
     */
    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }
}
