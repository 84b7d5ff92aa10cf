package com.garvozo.ignition.gateway.model;

/**
 * A listener who is notified whenever system properties have changed. On the designer side, these
 * can come over the wire from the gateway notifying of a change. On the gateway, these changes are
 * dispatched locally.
 */
@FunctionalInterface
public interface SystemPropertiesListener {
    /**
     * Called once the properties have been changed. The properties will be updated in the native
     * app, but not necessarily written out if this is on the designer side. (ie, when the gateway
     * pushes out new values, the designer may decide to not write this out to disk until its normal
     * write method gets called. It does not do this for the appearance properties)
     * <p>
     * <b>Important:</b> The map is not thread-safe, <b>do not</b> retain a reference!
     *
     * @param map the new properties, applied
     */
    void onSystemPropertiesChanged(SystemPropertiesManager.PropertyMap map);
}
