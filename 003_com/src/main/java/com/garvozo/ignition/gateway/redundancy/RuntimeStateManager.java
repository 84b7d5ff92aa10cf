/*
 * Deprecated interface for registering and removing runtime state providers and for posting a
 * serializable runtime update under a provider id.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.gateway.redundancy.types.RuntimeStateProvider;

import java.io.Serializable;

@Deprecated
public interface RuntimeStateManager {

    public void registerRuntimeProvider(RuntimeStateProvider runtimeStateProvider);

    public void unregisterRuntimeProvider(RuntimeStateProvider runtimeStateProvider);

    public void postRuntimeUpdate(String providerId, Serializable payload);

}
