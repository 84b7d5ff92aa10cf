/*
 * Registers and removes launch handlers, each keyed by a scope code string.
 */
package com.garvozo.ignition.gateway.launch;

public interface LaunchManager {

    void addLaunchHandler(String scopeCode, LaunchHandler handler);

    void removeLaunchHandler(String scopeCode);

}
