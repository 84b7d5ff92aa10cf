/*
 * Defines edge plugins, each tied to required module ids and to platform-license details that
 * would enable it. Each such detail is a key paired with the value "true". isAvailable combines
 * the checks: on standard or cloud editions every plugin is available. Otherwise the modules must
 * be installed, and on an activated gateway the platform license must match and the modules must
 * not be trial-expired.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;

public enum EdgePlugin {

    PANEL("Panel", List.of("com.garvozo.vision"), allowedParams("edge-panel")),
    ENTERPRISE("Enterprise", List.of("com.garvozo.eam"), allowedParams("edge-enterprise")),
    TRANSMISSION("Transmission", List.of("com.cirruslink.mqtt.transmission.gateway"), allowedParams("edge-mqtt")),
    /**
     * IIOT, SYNC and COMPUTE have no module ids, so their installed and activated checks pass
     * vacuously and only the license parameters limit them.
     */
    IIOT("IIoT", Collections.emptyList(), allowedParams("edge-iiot", "edge-mqtt")),
    SYNC("Sync", Collections.emptyList(), allowedParams("edge-sync", "edge-enterprise")),
    COMPUTE("Compute", Collections.emptyList(), allowedParams("edge-compute")),
    EAM("EAM", List.of("com.garvozo.eam"), allowedParams("edge-eam", "edge-enterprise"));

    private String pluginName;
    private List<String> moduleIds;
    private List<Pair<String, String>> platformLicenseParams;

    private EdgePlugin(String pluginName, List<String> moduleDependencies, List<Pair<String, String>> platformLicenseParams) {
        this.pluginName = pluginName;
        this.moduleIds = moduleDependencies;
        // Each plugin needs at least one module id or license parameter. This assert is enforced
        // only when the JVM runs with assertions on.
        assert !moduleDependencies.isEmpty() || !platformLicenseParams.isEmpty();
        this.platformLicenseParams = platformLicenseParams;
    }

    public boolean modulesAreInstalled(@NonNull ModuleManager manager) {
        return this.moduleIds.stream().allMatch((id) -> {
            return manager.getModule(id) != null;
        });
    }

    public boolean modulesAreLicensed(LicenseManager manager) {
        return !this.moduleIds.isEmpty() && this.moduleIds.stream().allMatch((id) -> {
            return manager.getModuleLicense(id).isPresent();
        });
    }

    public boolean modulesAreActivated(ModuleManager manager) {
        return this.moduleIds.stream().allMatch((id) -> {
            GatewayModule m = manager.getModule(id);
            return m != null && !m.getInfo().getLicenseState().isTrialExpired();
        });
    }

    public boolean requiresModules() {
        return !this.moduleIds.isEmpty();
    }

    public boolean hasPlatformLicense(LicenseManager manager) {
        LicenseDetails license = manager.getPlatformLicense().orElse(null);
        // An empty parameter list gives true even when there is no license. Otherwise a license
        // must be present and at least one detail must equal "true" exactly, case-sensitively. For
        // example, SYNC passes when either "edge-sync" or "edge-enterprise" is "true".
        return this.platformLicenseParams.isEmpty() || license != null && this.platformLicenseParams.stream().anyMatch((param) -> {
            return param.getValue().equals(license.getLicenseDetail(param.getKey()));
        });
    }

    public boolean isAvailable(@NonNull GatewayContext context) {
        if (!PlatformEdition.isStandard() && !PlatformEdition.isCloud()) {
            if (!this.modulesAreInstalled(context.getModuleManager())) {
                return false;
            } else if (!context.getLicenseManager().isActivated()) {
                return true;
            } else {
                // The license check runs first, and && skips the module activation lookup when it
                // fails.
                return this.hasPlatformLicense(context.getLicenseManager()) && this.modulesAreActivated(context.getModuleManager());
            }
        } else {
            return true;
        }
    }

    public String getPluginName() {
        return this.pluginName;
    }

    public List<String> getModuleDependencies() {
        return this.moduleIds;
    }

    /**
     * Turns each key into a (key, "true") pair. For example, ("edge-iiot", "edge-mqtt") gives two
     * pairs that each expect "true".
     */
    private static List<Pair<String, String>> allowedParams(String... licenseParams) {
        return Arrays.stream(licenseParams).map((param) -> {
            return Pair.of(param, "true");
        }).collect(Collectors.toList());
    }
}
