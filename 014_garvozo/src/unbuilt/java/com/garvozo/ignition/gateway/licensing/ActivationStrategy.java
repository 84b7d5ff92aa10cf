package com.garvozo.ignition.gateway.licensing;

/**
 * Handles the details of how a module or the platform was activated
 * and acts as a sort of abstraction over its change listeners.
 */
interface ActivationStrategy {
    /**
     * Implementations are assumed to be started before use and shut down once they are no longer
     * needed.
     */
    void startup();

    void shutdown();

    /**
     * The returned Runnable is presumably what removes the listener again.
     */
    Runnable addChangeListener(Runnable callback);

    void contributeLicenseDetails(LicenseDetailCollection.Builder details);
}
