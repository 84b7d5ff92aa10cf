/*
 * Serves two read-only JSON list endpoints about the gateway's modules: one for every configured
 * module that is not quarantined, and one for each quarantined module. Call mount once with a
 * RouteGroup to register both routes. Each handler reads fresh data from the gateway's module
 * manager on every call. getModules fills a ModuleInfoRecord for each module through its Builder.
 * getQuarantinedModules builds a QuarantinedModules entry for each module and gets its
 * human-readable reason from getQuarantineReasonString.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.modules.ModuleConfiguration;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.modules.ModuleUtil;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

public class ModuleRoutes {

    /**
     * Used as the OpenAPI tag on both routes, so the two endpoints are grouped together in
     * generated docs.
     */
    public static final String API_GROUP = "modules";

    /**
     * Used only by getModules, to warn when a loaded module reports a null state or a null license
     * state.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.Status.ModulesRoutes");

    /**
     * The type hierarchy adapter sends every Throwable, including subclasses, through
     * ThrowableSerializer. That covers the exception component of ModuleInfoRecord. The healthy
     * route uses this one shared instance both as its item serializer and as its renderer.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeHierarchyAdapter(Throwable.class, new ThrowableSerializer())
        .create();

    /**
     * Each route is built fluently and only becomes active once its chain ends in mount(). The
     * search field names match record component names of the item type that route returns.
     */
    public void mount(RouteGroup routes) {

        // This route is cached for five seconds, so a change in module state may not show up until
        // that window passes.
        routes.newRoute("/modules/healthy")
            .itemListHandler(this::getModules)
            .searchFields("id", "name", "version", "description", "vendorId", "vendorName", "state",
                "faultCause", "exception")
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(ModuleInfoRecord.class))
            .renderer(GSON::toJson)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("All Healthy Modules")
                .description("A list of all \"healthy\" (non-quarantined) modules on this Ignition Gateway.")
                .response(200, "Module data returned successfully."))
            .cache(5, TimeUnit.SECONDS)
            .mount();

        // This route sets no custom renderer, and nocache makes every request read the current
        // quarantine list.
        routes.newRoute("/modules/quarantined")
            .itemListHandler(this::getQuarantinedModules)
            .searchFields("id", "name", "version", "reason")
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(QuarantinedModules.class))
            .requirePermission(PermissionType.READ)
            .openApi(api -> api
                .tag(API_GROUP)
                .summary("Quarantined Modules")
                .description("Information about all quarantined modules on this Ignition Gateway.")
                .response(200, "Quarantined Module data returned successfully."))
            .nocache()
            .mount();

    }

    /**
     * Iterates the module configuration entries rather than the loaded modules. A configured
     * module that has no loaded GatewayModule still gets a record, holding only id, onStartup and
     * shouldUpgrade.
     */
    private List<ModuleInfoRecord> getModules(RequestContext request, HttpServletResponse response) {
        ModuleManagerImpl moduleManager = IgnitionGateway.get().getModuleManager();
        ModuleConfiguration moduleConfiguration = moduleManager.getConfiguration();
        List<ModuleInfoRecord> ret = new ArrayList<>();
        // Quarantined ids are collected first so that each configuration entry can be skipped when
        // it appears in this list; the lookup is a linear contains scan.
        List<String> quarantinedModuleIds = new ArrayList<>();
        moduleManager.getQuarantinedModules().forEach(q -> quarantinedModuleIds.add(q.getId()));
        moduleConfiguration.entries().forEach((moduleId, entry) -> {
            if (!quarantinedModuleIds.contains(moduleId)) {
                ModuleInfoRecord.Builder builder = new ModuleInfoRecord.Builder();
                builder.id(moduleId);
                builder.onStartup(entry.onStartup());
                builder.shouldUpgrade(entry.shouldUpgrade());
                // A null module here leaves every field after shouldUpgrade at its builder
                // default, which is null or false.
                GatewayModule gatewayModule = moduleManager.getModule(moduleId);
                if (gatewayModule != null) {
                    ModuleInfo info = gatewayModule.getInfo();
                    if (info != null) {
                        builder.name(info.getName())
                            .version(info.getVersion().toString())
                            .description(info.getDescription())
                            .vendorId(info.getVendorId())
                            .vendorName(info.getVendorName())
                            .selfSigned(info.isSelfSigned());
                        // With moduleId "abc" and documentation root "index.html", this gives
                        // "/system/moduledocs/abc/index.html". A null or empty root gives a null
                        // docUrl.
                        builder.docUrl(
                            info.getDocumentationRoot() != null && !info.getDocumentationRoot().isEmpty() ?
                                String.format("/system/moduledocs/%s/%s", moduleId, info.getDocumentationRoot()) :
                                null);
                        // Stays null unless the module is ACTIVE and has a non-null license state.
                        String startupTimeString = null;
                        Map<String, String> licenseRestrictionsMap = new HashMap<>();
                        ModuleState state = gatewayModule.getState();
                        String stateString;
                        // A null state is reported as the string "FAULTED", but the local variable
                        // stays null. Neither equals check below matches it, so the record ends up
                        // with no fault details and a licenseState of "n/a".
                        if (state != null) {
                            stateString = state.toString();
                        } else {
                            log.warnf("Module %s has null ModuleState", info.getName());
                            stateString = "FAULTED";
                        }
                        builder.state(stateString);
                        String licenseStateString = null;
                        // Calling equals on the constant keeps a null state from throwing. The
                        // fault time is the timestamp recorded for the FAULTED state.
                        if (ModuleState.FAULTED.equals(state)) {
                            builder.exception(gatewayModule.getFaultReason())
                                .faultCause(gatewayModule.getFaultCause().toString())
                                .faultTime(gatewayModule.getStateTimestamp(ModuleState.FAULTED).toString());
                            licenseStateString = "n/a";
                        } else if (ModuleState.ACTIVE.equals(state)) {
                            // If the license state is null, only a warning is logged.
                            // licenseState, startupTime and restrictions then all stay null for
                            // this ACTIVE module.
                            LicenseState licenseState = info.getLicenseState();
                            if (licenseState != null) {
                                startupTimeString =
                                    gatewayModule.getStateTimestamp(ModuleState.ACTIVE).toString();
                                licenseStateString = String.valueOf(licenseState.getLicenseMode());
                                LicenseDetails moduleLicense = licenseState.getModuleLicense();
                                if (moduleLicense != null) {
                                    List<LicenseRestriction> details = moduleLicense.getLicenseDetails();
                                    // A repeated restriction name keeps the value of the last
                                    // entry in the list. The isEmpty check only skips the loop, so
                                    // an existing module license with no details still produces an
                                    // empty map rather than null.
                                    if (!details.isEmpty()) {
                                        for (LicenseRestriction restriction : details) {
                                            licenseRestrictionsMap.put(restriction.getRestrictionName(),
                                                restriction.getRestrictionValue());
                                        }
                                    }
                                    // Restrictions are set only when a module license exists;
                                    // otherwise they stay null.
                                    builder.restrictions(licenseRestrictionsMap);
                                }
                            } else {
                                log.warnf("Module %s has null license state", info.getName());
                            }
                        } else {
                            // Every state other than FAULTED and ACTIVE, including a null state,
                            // gets "n/a".
                            licenseStateString = "n/a";
                        }
                        // Set on every path where module info exists; either value may be null.
                        builder.licenseState(licenseStateString)
                            .startupTime(startupTimeString);
                    } else {
                        // Explicitly null, which is the same as the builder default; nothing else
                        // is filled in when module info is missing.
                        builder.state(null);
                    }
                }
                // Reached for every non-quarantined configuration entry, whether or not the module
                // is loaded.
                ret.add(builder.build());
            }
        });
        return ret;
    }

    /**
     * Joins one localized message for each failed check with single spaces, always in the order
     * certificate, license, then dev mode. For example, certAccepted false, licenseAccepted true
     * and devModeOrSigned false give NoCert text, a space, then NoDev text. If all three are true,
     * the result is an empty string.
     */
    private String getQuarantineReasonString(boolean certAccepted, boolean licenseAccepted, boolean devModeOrSigned) {
        StringBuilder reasonSB = new StringBuilder();

        if (!certAccepted) {
            reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoCert"));
        }

        if (!licenseAccepted) {
            // The emptiness check means a separator is added only between messages, never before
            // the first one.
            if (!reasonSB.isEmpty()) {
                reasonSB.append(" ");
            }
            reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoLicense"));
        }

        if (!devModeOrSigned) {
            if (!reasonSB.isEmpty()) {
                reasonSB.append(" ");
            }
            reasonSB.append(BundleUtil.i18n("Config.Modules.Quarantine.Reason.NoDev"));
        }

        return reasonSB.toString();
    }

    /**
     * Builds one entry for each module the manager reports as quarantined. allowUnsigned is read
     * once per request and shared by the certificate check and the dev-mode flag.
     */
    private List<QuarantinedModules> getQuarantinedModules(RequestContext request, HttpServletResponse response) {
        ModuleManagerImpl moduleManager = IgnitionGateway.get().getModuleManager();
        ModuleConfiguration moduleConfig = moduleManager.getConfiguration();
        boolean allowUnsigned = moduleManager.isAllowUnsigned();
        List<QuarantinedModules> quarantinedModules = new ArrayList<>();
        moduleManager.getQuarantinedModules().forEach(m -> {
            boolean certAccepted = ModuleUtil.certificateAccepted(m, moduleConfig, allowUnsigned);
            boolean licenseAccepted = ModuleUtil.licenseAccepted(m, moduleConfig);
            // Passed to ModuleUtil together with the module configuration; these flags are what
            // getQuarantineReasonString uses to choose its messages.
            Integer quarantineReason = moduleManager.getQuarantineReason(m);
            // bit 4 of the quarantine reason marks an unsigned module
            boolean isUnsigned = ((quarantineReason != null ? quarantineReason : 0) & 4) != 0;
            // True when unsigned modules are allowed or the module is not flagged as unsigned. For
            // example, a null reason gives isUnsigned false, which makes this true whatever
            // allowUnsigned is.
            boolean devModeOrSigned = allowUnsigned || !isUnsigned;
            quarantinedModules.add(new QuarantinedModules(
                m.getId(),
                m.getName(),
                m.getVersion().getVerboseString(),
                certAccepted,
                licenseAccepted,
                getQuarantineReasonString(certAccepted, licenseAccepted, devModeOrSigned)));
        });
        return quarantinedModules;
    }

    /**
     * The JSON item type for the healthy route. Its Description annotations feed the schema built
     * by SchemaUtil.fromType, and the Nullable components are the ones getModules may leave unset.
     */
    private record ModuleInfoRecord(
        @Description("The ID of the module.") String id,
        @Description("The action to be performed on the module on the next gateway startup.") String onStartup,
        @Description("Module is pending upgrade on next gateway startup.") boolean shouldUpgrade,
        @Description("The module name.") @Nullable String name,
        @Description("Module version.") @Nullable String version,
        @Description("Module description. Only available on fully loaded modules.") @Nullable String description,
        @Description("URL to module documentation, if available. Only available on fully loaded modules.") @Nullable
            String docUrl,
        @Description("Vendor ID. Only available on fully loaded modules.") @Nullable Integer vendorId,
        @Description("Vendor Name. Only available on fully loaded modules.") @Nullable String vendorName,
        @Description("If this module is signed with a self-signed certificate.") boolean selfSigned,
        @Description("Module state. Only available on fully loaded modules.") @Nullable String state,
        @Description("For modules that fail to load, this is the provided fault cause.") @Nullable String faultCause,
        @Description("For modules that fail to load, this is the exception thrown.") @Nullable Throwable exception,
        @Description("For modules that fail to load, this is the time of the fault.") @Nullable String faultTime,
        @Description("Module license state. Only available on fully loaded modules.") @Nullable String licenseState,
        @Description("The time the module started. Only available on fully loaded modules.") @Nullable String startupTime,
        @Description("License parameters/restriction for the module. " +
            "Only available on fully loaded modules.") @Nullable Map<String, String> restrictions
    ) {
        // A mutable holder that lets getModules fill only the fields that apply to each module.
        // Any setter that is not called leaves its component null, or false for the booleans.
        private static class Builder {
            private String id;
            private String onStartup;
            private boolean shouldUpgrade;
            private String name;
            private String version;
            private String description;
            private String docUrl;
            private Integer vendorId;
            private String vendorName;
            private String state;
            private String faultCause;
            /**
             * Explicitly false, which matches the Java default, so an unloaded module is reported
             * as not self-signed.
             */
            private boolean selfSigned = false;
            private Throwable exception;
            private String faultTime;
            private String licenseState;
            private String startupTime;
            private Map<String, String> restrictions;

            private Builder id(String id) {
                this.id = id;
                return this;
            }

            private Builder onStartup(String onStartup) {
                this.onStartup = onStartup;
                return this;
            }

            private Builder shouldUpgrade(boolean shouldUpgrade) {
                this.shouldUpgrade = shouldUpgrade;
                return this;
            }

            private Builder name(String name) {
                this.name = name;
                return this;
            }

            private Builder version(String version) {
                this.version = version;
                return this;
            }

            private Builder description(String description) {
                this.description = description;
                return this;
            }

            /**
             * Despite its parameter name, this receives the full documentation URL already built
             * in getModules, or null.
             */
            private Builder docUrl(String documentationRoot) {
                this.docUrl = documentationRoot;
                return this;
            }

            private Builder vendorId(Integer vendorId) {
                this.vendorId = vendorId;
                return this;
            }

            private Builder vendorName(String vendorName) {
                this.vendorName = vendorName;
                return this;
            }

            private Builder selfSigned(boolean selfSigned) {
                this.selfSigned = selfSigned;
                return this;
            }

            private Builder state(String state) {
                this.state = state;
                return this;
            }

            private Builder faultCause(String faultCause) {
                this.faultCause = faultCause;
                return this;
            }

            private Builder exception(Throwable exception) {
                this.exception = exception;
                return this;
            }

            private Builder faultTime(String faultTime) {
                this.faultTime = faultTime;
                return this;
            }

            private Builder licenseState(String licenseState) {
                this.licenseState = licenseState;
                return this;
            }

            private Builder startupTime(String startupTime) {
                this.startupTime = startupTime;
                return this;
            }

            private Builder restrictions(Map<String, String> restrictions) {
                this.restrictions = restrictions;
                return this;
            }

            /**
             * Arguments must follow the record's component order. Swapping two same-typed strings,
             * such as faultTime and licenseState, would compile but put the values in the wrong
             * fields. The restrictions map is passed by reference, not copied.
             */
            private ModuleInfoRecord build() {
                return new ModuleInfoRecord(
                    id,
                    onStartup,
                    shouldUpgrade,
                    name,
                    version,
                    description,
                    docUrl,
                    vendorId,
                    vendorName,
                    selfSigned,
                    state,
                    faultCause,
                    exception,
                    faultTime,
                    licenseState,
                    startupTime,
                    restrictions);
            }
        }
    }

    /**
     * The JSON item type for the quarantined route. Its reason is empty when all three checks in
     * getQuarantineReasonString pass.
     */
    private record QuarantinedModules(
        @Description("The ID of the module.")  String id,
        @Description("The module name.") String name,
        @Description("Module version.") String version,
        @Description("Whether this module's certificate has already been accepted.") boolean certAccepted,
        @Description("Whether this module's license has already been accepted.") boolean licenseAccepted,
        @Description("The reason this module was quarantined.") String reason
    ) {}

}
