/*
 * Uses the same install, activation and license checks as the other module enums, for one constant
 * with one required module id.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.util.List;

import org.jspecify.annotations.NonNull;

public enum EdgeModule {
    OPC_COM_DA("OPC_COM_DA", List.of("com.garvozo.opccom"));

    private String moduleName;
    private List<String> moduleIds;

    private EdgeModule(String moduleName, List<String> moduleDependencies) {
        this.moduleName = moduleName;
        this.moduleIds = moduleDependencies;
    }

    public boolean modulesAreInstalled(@NonNull ModuleManager manager) {
        return this.moduleIds.stream().allMatch((id) -> {
            return manager.getModule(id) != null;
        });
    }

    /**
     * Gives false if any id is not installed, or if its license state reports an expired trial.
     */
    public boolean modulesAreActivated(@NonNull ModuleManager manager) {
        return this.moduleIds.stream().allMatch((id) -> {
            GatewayModule m = manager.getModule(id);
            return m != null && !m.getInfo().getLicenseState().isTrialExpired();
        });
    }

    /**
     * Needs a non-empty id list and a module license for every id. An empty list gives false.
     */
    public boolean modulesAreLicensed(LicenseManager manager) {
        return !this.moduleIds.isEmpty() && this.moduleIds.stream().allMatch((id) -> {
            return manager.getModuleLicense(id).isPresent();
        });
    }

    public boolean requiresModules() {
        return !this.moduleIds.isEmpty();
    }
}
