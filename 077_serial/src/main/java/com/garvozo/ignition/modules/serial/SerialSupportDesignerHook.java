/*
 * Registers the serial scripting functions in the Designer under "system.serial" and sets
 * SerialScriptModule's trial-expired flag through its static setter, once at startup and again on
 * each activation-state change.
 */
package com.garvozo.ignition.modules.serial;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.modules.serial.scripting.SerialScriptModule;

public class SerialSupportDesignerHook extends AbstractDesignerModuleHook {

    private static final String MODULE_ID = "com.garvozo.serial-support-client";

    @Override
    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
        super.startup(context, activationState);
        // The flag is read from the context's license state for MODULE_ID after the base startup
        // has run, not from the activationState argument.
        SerialScriptModule.setTrialExpired(context.getLicenseState(MODULE_ID).isTrialExpired());
    }

    @Override
    public void initializeScriptManager(ScriptManager manager) {
        super.initializeScriptManager(manager);

        manager.addScriptModule("system.serial", SerialScriptModule.class, new PropertiesFileDocProvider());
    }

    public void notifyActivationStateChanged(LicenseState licenseState) {
        // Each later change overwrites the startup value, keeping the flag current.
        SerialScriptModule.setTrialExpired(licenseState.isTrialExpired());
    }

}
