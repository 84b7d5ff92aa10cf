/*
 * Plugs the TCP device type into the gateway. Setup registers a resource bundle, the web UI script
 * module and the license listener; shutdown removes the bundle and the listener again. The single
 * device extension point builds devices from their saved config and supplies the config form, menu
 * actions, defaults, validation, a health check and sampling metrics. Tag import and export routes
 * are mounted through a separate handler object. For older stored records, a migration strategy
 * maps each settings column to a grouped field name and copies the device's tags.csv file into the
 * migrated resource.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.migration.ExtensionPointRecordMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MitsubishiModuleHook extends AbstractDeviceModuleHook {
    public static final String MITSUBISHI_LOGGER_BASE = "drivers.mitsubishi";
    public static final String MODULE_ID = "com.garvozo.opcua.drivers.mitsubishi";
    /**
     * Built once and shared: setup registers it, and the Addresses menu action loads its component
     * from it. Both therefore refer to the same script path under MODULE_ID.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
            MODULE_ID,
            "/res/mitsubishi/js/web-ui/driver-mitsubishi.js");

    @Override
    public void setup(@NonNull GatewayContext context) {
        // The bundle name matches the prefix of the type name and description keys passed by the
        // extension point below. removeBundle in shutdown uses the same name.
        BundleUtil.get().addBundle("mitsubishi", getClass(), "mitsubishi");

        super.setup(context);

        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        // The listener covers later license changes. The direct updateLicenseState call seeds the
        // flag from the state current at setup, so the flag does not wait for the first event.
        MitsubishiLicenseManager licenseManager = MitsubishiLicenseManager.getInstance();
        context.getLicenseManager().addLicenseStateUpdateListener(MODULE_ID, licenseManager);
        licenseManager.updateLicenseState(context.getLicenseState(MODULE_ID));
    }

    @Override
    public void shutdown() {
        super.shutdown();

        BundleUtil.get().removeBundle("mitsubishi");

        GatewayContext context = getContext();
        assert context != null;
        // Removed with the same module ID and the same singleton it was added with in setup.
        // getContext is expected to hold the context set during setup.
        context.getLicenseManager().removeLicenseStateUpdateListener(MODULE_ID, MitsubishiLicenseManager.getInstance());
    }

    @Override
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        // Only one device type is offered. Its TYPE_ID also keys the record migration below.
        return List.of(new MitsubishiTcpDeviceExtensionPoint());
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // A new handler is built for each mount call and keeps the gateway context and route group
        // for its callbacks.
        MitsubishiRouteHandler routeHandler = new MitsubishiRouteHandler(
                this.getContext(),
                routes
        );
        routeHandler.mountRoutes();
    }

    @Override
    public Optional<String> getMountPathAlias() {
        return Optional.of("mitsubishi");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }
    
    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        // Migrates legacy records of this device type. Profile fields come from
        // DeviceSettingsRecord, and settings come from the TCP settings record linked through its
        // DEVICE_SETTINGS foreign key. Each settings column is written under a custom name that
        // groups it into a connectivity, requestOptimization or deviceSettings section; for
        // example, PORT is written as connectivity.port. The tags augmenter then adds the tag
        // file.
        IdbMigrationStrategy tcpStrategy = ExtensionPointRecordMigrationStrategy.newBuilder(MitsubishiTcpDeviceExtensionPoint.TYPE_ID)
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(MitsubishiTcpDeviceSettings.DEVICE_SETTINGS)
            .settingsMeta(MitsubishiTcpDeviceSettings.META)
            .settingsEncoder(b -> b
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.HOSTNAME, "connectivity.hostname")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.PORT, "connectivity.port")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.TIMEOUT, "connectivity.timeout")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.MAX_GAP_SIZE, "requestOptimization.maxGapSize")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.WRITE_PRIORITY_RATIO, "requestOptimization.writePriorityRatio")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.SERIES, "deviceSettings.series")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.PC_NUMBER, "deviceSettings.pcNumber")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.NETWORK_NUMBER, "deviceSettings.networkNumber")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.DESTINATION_IO_MODULE_NUMBER, "deviceSettings.destinationIoModuleNumber")
                    .withCustomFieldName(MitsubishiTcpDeviceSettings.DESTINATION_MODULE_STATION_NUMBER, "deviceSettings.destinationModuleStationNumber"))
            .resourceMigrationAugmenter(new MitsubishiTagsMigration())
            .build();

        return List.of(tcpStrategy);
    }

    /**
     * Ties the TCP device type to its config class: it creates devices, describes the config form
     * and menus, and reports health and metrics for devices it owns.
     */
    static class MitsubishiTcpDeviceExtensionPoint extends DeviceExtensionPoint<MitsubishiTcpDeviceConfig> {

        static final String TYPE_ID = "com.garvozo.MitsubishiTcpDeviceType";

        protected MitsubishiTcpDeviceExtensionPoint() {
            // The second and third arguments are bundle keys for the type's display name and
            // description, resolved through the bundle added in setup.
            super(
                TYPE_ID,
                "mitsubishi.MitsubishiTcpDeviceType.Name",
                "mitsubishi.MitsubishiTcpDeviceType.Desc",
                MitsubishiTcpDeviceConfig.class);
        }

        @Override
        public Device createDevice(
                DeviceContext context,
                DeviceProfileConfig profileConfig,
                MitsubishiTcpDeviceConfig deviceConfig) {
            return new MitsubishiTcpDevice(
                    context,
                    deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // Returns the same form whatever component type is asked for. Both schemas are derived
            // from the config classes, so the form follows their fields.
            return Optional.of(new ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "Device Connection",
                    TYPE_ID,
                    SchemaUtil.fromType(DeviceProfileConfig.class),
                    SchemaUtil.fromType(MitsubishiTcpDeviceConfig.class)
            ));
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // Addresses loads the DeviceConfiguration component from this module's script. View
            // Details passes a null module instead.
            return List.of(
                    new MenuAction(
                        "Addresses",
                        "Device Configuration",
                        new ReactComponentInfo("DeviceConfiguration", jsModule)
                    ),
                    new MenuAction(
                        "View Details",
                        "View device details.",
                        new ReactComponentInfo("DeviceDetails", null)
                    )
            );
        }

        @Override
        public Optional<MitsubishiTcpDeviceConfig> defaultSettings() {
            // Gives new devices MitsubishiTcpDeviceConfig.DEFAULT as their starting settings.
            return Optional.of(MitsubishiTcpDeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable MitsubishiTcpDeviceConfig settings, ValidationErrors.@Nullable Builder builder) {
            // With no settings or no builder to collect errors, nothing is checked and no error is
            // recorded. Otherwise the config validates itself into the builder.
            if (settings == null || builder == null) return;
            settings.validate(builder);
        }

        @Override
        protected void customizeGson(GsonBuilder builder) {
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String ignoredResourceName) {
            String status = device.getStatus();

            // Healthy only when the status equals Connected, ignoring case. For example,
            // "connected" passes, while "Connecting" or a null status is unhealthy. The status
            // text is the result message either way.
            return "Connected".equalsIgnoreCase(status) ?
                    HealthCheck.Result.healthy(status) :
                    HealthCheck.Result.unhealthy(status);
        }

        @Override
        public Optional<SamplingMetrics> getSamplingMetrics(Device device, String ignoredResourceName) {
            // Only devices created by this extension point carry metrics; any other Device gets an
            // empty result.
            if (device instanceof MitsubishiTcpDevice d) {
                return d.getSamplingMetrics();
            }

            return Optional.empty();
        }
    }

    // Carries a device's tags.csv from the data directory over into its migrated resource.
    private static class MitsubishiTagsMigration implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        @Override
        public void augment(MigrationContext context, PersistentRecord profileRecord, @Nullable PersistentRecord settingsRecord, ResourceBuilder resourceBuilder) {
            // The cast relies on the profile record being a DeviceSettingsRecord, as set by
            // profileMeta above. The device name selects the folder, e.g. <data
            // dir>/opcua/devices/Press1/tags.csv.
            String deviceName = ((DeviceSettingsRecord) profileRecord).getName();
            Path tagFilePath = context.getSystemManager().getDataDir().toPath()
                .resolve("opcua")
                .resolve("devices")
                .resolve(deviceName)
                .resolve("tags.csv");

            // A device without a tag file migrates with no tags.csv data. A read failure is
            // rethrown unchecked, so the augment call fails instead of silently dropping the file.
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
