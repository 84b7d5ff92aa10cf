package com.garvozo.vision.api.client;

import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.script.ScriptManager;

/**
 * Base hook of a module's client side, whose callbacks do nothing, so a module overrides only what
 * it needs.
 */
public abstract class AbstractClientModuleHook {

    /**
     * Called when the client starts the module.
     */
    public void startup(ClientContext context, LicenseState activationState) throws Exception {
        // empty
    }

    /**
     * Called when the client's script manager is created, to add the module's script functions.
     */
    public void initializeScriptManager(ScriptManager manager) {
        // empty
    }
}
