/*
 * Gateway hook for the Micro800 driver. setup registers the web UI script, the resource bundle and
 * the license listener, seeds the license flag, and creates or updates the settings table;
 * shutdown removes the bundle and the listener. It contributes one device type, whose extension
 * point builds Micro800Device instances from Micro800DeviceConfig, supplies the React form and
 * menu actions, and maps device status to health. A migration strategy turns legacy
 * Micro800DeviceSettings rows into device resources, mapping each column to a dotted config key
 * and copying the device's tags.csv into the resource when it exists.
 */
package com.garvozo.ignition.drivers.micro800;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Micro800ModuleHook extends AbstractDeviceModuleHook {

    /**
     * This id keys the module lookup, the JS module, the license listener and the license-state
     * query, so it must match the module's declared id.
     */
    public static final String MODULE_ID = "com.garvozo.opcua.drivers.micro800";
    private final LoggerEx logger = LoggerEx.newBuilder().build(Micro800ModuleHook.class);
    static final ScheduledExecutorService SCHEDULER = OpcUa.SHARED_SCHEDULED_EXECUTOR;
    /**
     * Static so the nested extension point can hand this same module to its ReactComponentInfo
     * instances; setup adds it to the SystemJs registry.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(MODULE_ID, "/res/micro800/js/web-ui/micro800.js");


    @Override
    public void setup(@NotNull GatewayContext context) {
        super.setup(context);

        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || module.getHook() != this) {
            System.exit(0);
        }

        // Add jsModule to SystemJsModuleRegistry so that jsModule can be used in webUiComponent
        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        // Register the resource bundle
        String resourceBundleName = "micro800";
        // The bundle name must match the literal that shutdown removes.
        BundleUtil.get().addBundle(resourceBundleName, getClass(), resourceBundleName);
        // The listener is added before the current state is seeded, so an update arriving between
        // the two steps is still delivered rather than lost.
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, Micro800LicenseManager.getInstance());
        Micro800LicenseManager.getInstance().updateLicenseState(context.getLicenseState(MODULE_ID));

        try {
            // A SQLException is only logged, so setup still finishes with everything above
            // registered.
            context.getSchemaUpdater().updatePersistentRecords(Micro800DeviceSettings.META);
        } catch (SQLException e) {
            logger.error("Failed to create or update persistent record for Micro800DeviceSettings", e);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();
        BundleUtil.get().removeBundle("micro800");
        GatewayContext context = getContext();
        assert context != null;
        // Removing the listener stops further updates but leaves the singleton's last flag value
        // as it was.
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, Micro800LicenseManager.getInstance());
    }

    @Override
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        return List.of(new Micro800DeviceExtensionPoint());
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        new Micro800RouteHandler(routes).mountRoutes();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("micro800");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // The type id here equals Micro800DeviceExtensionPoint.TYPE_ID. Each column is mapped to a
        // dotted config key; for example, HOSTNAME becomes connectivity.hostname, and CONCURRENCY
        // becomes advanced.concurrentRequests under a different name from its column.
        IdbMigrationStrategy strategy = ExtensionPointRecordMigrationStrategy
            .newBuilder("com.garvozo.Micro800DeviceType")
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(Micro800DeviceSettings.DEVICE_SETTINGS)
            .settingsMeta(Micro800DeviceSettings.META)
            .settingsEncoder(b -> b
                // Connection
                .withCustomFieldName(Micro800DeviceSettings.HOSTNAME, "connectivity.hostname")
                .withCustomFieldName(Micro800DeviceSettings.PORT, "connectivity.port")
                .withCustomFieldName(Micro800DeviceSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                .withCustomFieldName(Micro800DeviceSettings.TIMEOUT, "connectivity.timeout")
                // Advanced
                .withCustomFieldName(Micro800DeviceSettings.WRITE_PRIORITY_RATIO, "advanced.writePriorityRatio")
                .withCustomFieldName(Micro800DeviceSettings.AUTO_REBROWSE_ENABLED, "advanced.autoRebrowseEnabled")
                .withCustomFieldName(Micro800DeviceSettings.CIP_CONNECTION_SIZE, "advanced.cipConnectionSize")
                .withCustomFieldName(Micro800DeviceSettings.CIP_CONNECTION_TIMEOUT, "advanced.cipConnectionTimeout")
                .withCustomFieldName(Micro800DeviceSettings.CONCURRENCY, "advanced.concurrentRequests")
            )
            .resourceMigrationAugmenter(new Micro800TagsMigration())
            .build();
        return List.of(strategy);
    }

    /**
     * Binds TYPE_ID to Micro800DeviceConfig, so every device of this type is configured through
     * that class.
     */
    static class Micro800DeviceExtensionPoint extends DeviceExtensionPoint<Micro800DeviceConfig> {

        static final String TYPE_ID = "com.garvozo.Micro800DeviceType";

        protected Micro800DeviceExtensionPoint() {
            // The name and description are passed as resource bundle keys, not as display text.
            super(
                TYPE_ID,
                "micro800.Micro800DeviceType.Name",
                "micro800.Micro800DeviceType.Desc",
                Micro800DeviceConfig.class
            );
        }

        @Override
        public Device createDevice(DeviceContext context, DeviceProfileConfig profileConfig, Micro800DeviceConfig deviceConfig) {
            // The device is built from the context and its own config alone; the profile config is
            // not passed on.
            return new Micro800Device(context, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // Every ComponentType gets the same Micro800Form component from this module's script.
            return Optional.of(new ReactComponentInfo("Micro800Form", jsModule));
        }

        @Override
        public List<MenuAction> getMenuActions() {
            return List.of(
                new MenuAction(
                    "Addresses", "Address Configuration",
                    new ReactComponentInfo("DeviceConfiguration", jsModule)
                ),
                new MenuAction(
                    "View Details", "View device details.",
                    new ReactComponentInfo("DeviceDetails", null)
                )
            );
        }

        @Override
        public Optional<Micro800DeviceConfig> defaultSettings() {
            return Optional.of(Micro800DeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable Micro800DeviceConfig settings, @Nullable ValidationErrors.Builder errors) {

            // With no settings or no error builder there is nowhere to check or record, so
            // validation is skipped; otherwise the config runs its own checks.
            if (settings == null || errors == null) return;

            settings.validate(errors);
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String deviceName) {
            // Healthy only when the status equals "Connected", ignoring case: "connected" is
            // healthy, "Connecting" is not. The status text becomes the message in both cases, and
            // a null status is unhealthy.
            String status = device.getStatus();
            if ("Connected".equalsIgnoreCase(status)) {
                return HealthCheck.Result.healthy(status);
            }

            return HealthCheck.Result.unhealthy(status);
        }

        @Override
        public Optional<SamplingMetrics> getSamplingMetrics(Device device, String deviceName) {
            // Only Micro800Device instances expose metrics; any other Device yields empty.
            if (device instanceof Micro800Device d) {
                return d.getSamplingMetrics();
            }
            return Optional.empty();
        }

    }

    /**
     * Adds a device's legacy tag file to the resource built during migration.
     */
    private static class Micro800TagsMigration implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {

        @Override
        public void augment(MigrationContext context, PersistentRecord profileRecord, @Nullable PersistentRecord settingsRecord, ResourceBuilder resourceBuilder) {
            // The cast relies on the profile records being DeviceSettingsRecord rows, as set by
            // profileMeta in the strategy.
            String deviceName = ((DeviceSettingsRecord) profileRecord).getName();

            // Resolves to <data dir>/opcua/devices/<device name>/tags.csv.
            Path tagFilePath = context
                .getSystemManager()
                .getDataDir()
                .toPath()
                .resolve("opcua")
                .resolve("devices")
                .resolve(deviceName)
                .resolve("tags.csv");

            // A missing file is not an error, and the resource simply gets no tags.csv. A read
            // failure is wrapped in a RuntimeException and thrown out of augment.
            if (Files.exists(tagFilePath)) {
                try {
                    byte[] tagFileBytes = Files.readAllBytes(tagFilePath);
                    resourceBuilder.putData("tags.csv", tagFileBytes);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
