package com.garvozo.ignition.gateway.licensing;

import java.util.EventListener;

/**
 * Receives license state changes for the module it was registered under.
 */
public interface LicenseStateUpdateListener extends EventListener {

    /**
     * Handler for receiving updates to a module's license state.
     * @param event event containing the updated license state and module id.
     */
    void licenseStateUpdated(LicenseStateUpdateEvent event);

}
