/*
 * Lists groups of add-on gateway modules by the module ids they need. Each group can check whether
 * its modules are installed in the ModuleManager, whether their trials have not expired, and
 * whether the LicenseManager holds a license for each one. Every constant lists exactly one id.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.util.List;

import org.jspecify.annotations.NonNull;

public enum CirrusModule {
    MQTT_ENGINE("MQTT_ENGINE", List.of("com.cirruslink.mqtt.engine.gateway")),
    MQTT_DISTRIBUTOR("MQTT_DISTRIBUTOR", List.of("com.cirruslink.mqtt.distributor.gateway")),
    MQTT_TRANSMISSION("MQTT_TRANSMISSION", List.of("com.cirruslink.mqtt.transmission.gateway")),
    AWS_ENGINE("AWS_ENGINE", List.of("com.cirruslink.engine.sitewise.gateway")),
    AWS_INJECTOR("AWS_INJECTOR", List.of("com.cirruslink.injector.aws.gateway")),
    AZURE_INJECTOR("AZURE_INJECTOR", List.of("com.cirruslink.injector.azure.gateway")),
    IBM_CLOUD_INJECTOR("IBM_CLOUD_INJECTOR", List.of("com.cirruslink.injector.ibm.cloud.gateway")),
    GCP_INJECTOR("GCP_INJECTOR", List.of("com.cirruslink.injector.gcp.cloud.gateway"));

    private String moduleName;
    private List<String> moduleIds;

    private CirrusModule(String moduleName, List<String> moduleDependencies) {
        this.moduleName = moduleName;
        this.moduleIds = moduleDependencies;
    }

    /**
     * Uses allMatch, so an empty id list would give true.
     */
    public boolean cirrusModulesAreInstalled(@NonNull ModuleManager manager) {
        return this.moduleIds.stream().allMatch((id) -> {
            return manager.getModule(id) != null;
        });
    }

    /**
     * A module counts as activated when it is installed and its trial has not expired. A missing
     * module gives false.
     */
    public boolean modulesAreActivated(ModuleManager manager) {
        return this.moduleIds.stream().allMatch((id) -> {
            GatewayModule m = manager.getModule(id);
            return m != null && !m.getInfo().getLicenseState().isTrialExpired();
        });
    }

    public boolean requiresModules() {
        return !this.moduleIds.isEmpty();
    }

    /**
     * The isEmpty guard makes an empty id list give false here, unlike the installed and activated
     * checks, which give true for an empty list.
     */
    public boolean modulesAreLicensed(LicenseManager manager) {
        return !this.moduleIds.isEmpty() && this.moduleIds.stream().allMatch((id) -> {
            return manager.getModuleLicense(id).isPresent();
        });
    }
}
