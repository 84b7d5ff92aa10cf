/*
 * Contract for the gateway's module registry: listing and looking up modules, resolving classes,
 * reporting a version hash for each scope, tracking a menu version, and installing, restarting or
 * uninstalling modules, with observers that can be added and removed.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.model.ScopeVersionHash;

import java.io.File;
import java.util.List;
import java.util.UUID;

public interface ModuleManager
{
    List<GatewayModule> getGatewayModules();

    int getModuleCount();

    List<GatewayModule> getModules();

    GatewayModule getModule(String moduleId);

    Class<?> resolveClass(String className);

    ScopeVersionHash getVersionHash(int scope);

    UUID getMenuVersion();

    void updateMenuVersion();

    void uninstallModule(String moduleId) throws Exception;

    void restartModule(String moduleId) throws Exception;

    /**
     * Both installModule overloads take the original file name alongside the module content, given
     * either as bytes or as a file.
     */
    void installModule(String originalFileName, byte[] bytes) throws Exception;

    void installModule(String originalFileName, File file) throws Exception;

    void addModuleObserver(ModuleObserver observer);

    void removeModuleObserver(ModuleObserver observer);
}
