/*
 * Registers the serial scripting functions in the client under "system.serial" and keeps
 * SerialScriptModule's trial-expired flag in step with the module's license, setting it through a
 * static setter at startup and again whenever the activation state changes.
 */
package com.garvozo.ignition.modules.serial;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.modules.serial.scripting.SerialScriptModule;
import com.garvozo.vision.api.client.AbstractClientModuleHook;

public class SerialSupportClientHook extends AbstractClientModuleHook {

    private static final String MODULE_ID = "com.garvozo.serial-support-client";

    @Override
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
        super.startup(context, activationState);
        SerialScriptModule.setTrialExpired(context.getLicenseState(MODULE_ID).isTrialExpired());
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);

        // The base class sets up the manager first, so the serial module is added alongside
        // anything the base registers.
        manager.addScriptModule("system.serial", SerialScriptModule.class, new PropertiesFileDocProvider());
    }

    public void notifyActivationStateChanged(LicenseState licenseState) {
        // Passes on each later change so the flag does not keep the value read at startup.
        SerialScriptModule.setTrialExpired(licenseState.isTrialExpired());
    }

}
