/*
 * Query methods over the gateway's modules. They return the gateway module lists and active module
 * info, look up a module by name, and give extension points per resource type. They also resolve a
 * class by name, return a version hash per bundle id, and report the demo countdown state.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.licensing.DemoCountdownState;
import com.garvozo.ignition.common.model.ScopeVersionHash;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ExtensionPoint;

import java.util.Collection;
import java.util.List;

public interface ModuleManager {

    List<GatewayModule> getGatewayModules();

    Collection<? extends ExtensionPoint<?>> getExtensionPoints(ResourceType type);

    int getModuleCount();

    List<GatewayModule> getModules();

    List<ModuleInfo> getActiveModules();

    GatewayModule getModule(String moduleName);

    Class<?> resolveClass(String className);

    ScopeVersionHash getVersionHash(int bundleId);

    DemoCountdownState getDemoCountdownState();

}
