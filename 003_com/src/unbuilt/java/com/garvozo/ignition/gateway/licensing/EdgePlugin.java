/*
 * Lists the Edge edition plugins, each with a display name, the module IDs it depends on and an
 * optional "key=value" pair it expects in the platform license. isAvailable chains the checks. On
 * the standard edition every plugin is available. Otherwise the dependent modules must be
 * installed. An unactivated gateway then allows the plugin, while an activated one also needs the
 * license pair to match and no dependent module to be trial-expired.
 */
package com.garvozo.ignition.gateway.licensing;

import com.google.common.collect.ImmutableList;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Plugins of the Edge edition, each tied to required modules and a platform license parameter.
 */
public enum EdgePlugin {

    PANEL("Panel", ImmutableList.of("com.garvozo.vision"), "edge-panel=true"),

    ENTERPRISE("Enterprise", ImmutableList.of("com.garvozo.eam"), "edge-enterprise=true"),

    TRANSMISSION("Transmission", ImmutableList.of("com.cirruslink.mqtt.transmission.gateway"), "edge-mqtt=true"),

    IIOT("IIoT", ImmutableList.of("com.cirruslink.mqtt.transmission.gateway"), "edge-iiot=true"),

    /**
     * With no module IDs, allMatch over the empty list makes modulesAreInstalled and
     * modulesAreActivated return true, while modulesAreLicensed returns false.
     */
    SYNC("Sync", Collections.emptyList(), "edge-sync=true"),

    COMPUTE("Compute", Collections.emptyList(), "edge-compute=true"),

    EAM("EAM", ImmutableList.of("com.garvozo.eam"), "edge-eam=true");

    private String pluginName;
    private List<String> moduleIds;
    private String platformLicenseParamKey;
    private String platformLicenseParamValue;

    EdgePlugin(String pluginName, List<String> moduleDependencies, String platformLicenseParam) {
        this.pluginName = pluginName;
        this.moduleIds = moduleDependencies;
        // Each plugin needs at least one module or a license parameter; this is checked only when
        // assertions are enabled.
        assert !moduleDependencies.isEmpty() || StringUtils.isNotBlank(platformLicenseParam);

        if (StringUtils.isBlank(platformLicenseParam)) {
            this.platformLicenseParamKey = "";
            this.platformLicenseParamValue = "";
        }
        else {
            // platformLicenseParam has the form "key=value"
            String[] elements = platformLicenseParam.split("=");
            this.platformLicenseParamKey = elements[0];
            this.platformLicenseParamValue = elements[1];
        }
    }

    public boolean modulesAreInstalled(@Nonnull ModuleManager manager) {
        return moduleIds.stream().allMatch(id -> manager.getModule(id) != null);
    }

    public boolean modulesAreLicensed(LicenseManager manager) {
        // The explicit empty check makes a plugin with no modules count as unlicensed, unlike the
        // allMatch-based checks.
        return !moduleIds.isEmpty() && moduleIds.stream().allMatch(id -> manager.getModuleLicense(id).isPresent());
    }

    public boolean modulesAreActivated(ModuleManager manager) {
        return moduleIds.stream().allMatch(id -> {
            GatewayModule m = manager.getModule(id);
            // A module counts only when it is installed and its license state is not
            // trial-expired.
            return m != null && !m.getInfo().getLicenseState().isTrialExpired();
        });
    }

    public boolean requiresModules() {
        return !moduleIds.isEmpty();
    }

    public boolean hasPlatformLicense(LicenseManager manager) {
        // A blank key means the plugin needs no license parameter.
        if (StringUtils.isBlank(platformLicenseParamKey)) {
            return true;
        }

        // Without a platform license the result is false; a missing detail also gives false,
        // because equals is called on the stored value.
        return manager.getPlatformLicense()
            .map(platform -> platformLicenseParamValue.equals(platform.getLicenseDetail(platformLicenseParamKey)))
            .orElse(false);
    }

    public boolean isAvailable(@Nonnull GatewayContext context) {
        if (PlatformEdition.isStandard()) {
            return true;
        }
        if (!modulesAreInstalled(context.getModuleManager())) {
            return false;
        }
        // When the gateway is not activated, installed modules are enough.
        if (!context.getLicenseManager().isActivated()) {
            return true;
        }
        else {
            return hasPlatformLicense(context.getLicenseManager()) &&
                modulesAreActivated(context.getModuleManager());
        }

    }

    public String getPluginName() {
        return pluginName;
    }

    public List<String> getModuleDependencies() {
        return moduleIds;
    }
}
