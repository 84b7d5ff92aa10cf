/*
 * Gateway-wide access to modules: listing, lookup by id, class resolution, version hashes, and
 * install, restart and uninstall, with observers registered for lifecycle events.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.model.ScopeVersionHash;

import java.util.List;

public interface ModuleManager {
    List<GatewayModule> getGatewayModules();

    int getModuleCount();

    List<GatewayModule> getModules();

    GatewayModule getModule(String id);

    Class<?> resolveClass(String classname);

    ScopeVersionHash getVersionHash(int hashIndex);

    void uninstallModule(String id) throws Exception;

    void restartModule(String id) throws Exception;

    /**
     * Installing takes the module's raw bytes along with its id.
     */
    void installModule(String id, byte[] moduleData) throws Exception;

    void addModuleObserver(ModuleObserver observer);

    void removeModuleObserver(ModuleObserver observer);
}
