/*
 * Plugs a Micro800 device driver into the gateway. setup first confirms this hook is the one
 * registered for MODULE_ID. It then registers the web UI script, the message bundle, a license
 * listener and the persistent-record schema, and shutdown removes the bundle and the listener. The
 * nested extension point turns a Micro800DeviceConfig into a Micro800Device, and it supplies that
 * device type's form, menu actions, defaults, validation, health check and sampling metrics. The
 * migration strategy maps legacy settings-record columns onto the config's dotted field paths and
 * copies each device's tags.csv into the migrated resource.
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
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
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
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class Micro800ModuleHook extends AbstractDeviceModuleHook {

    public static final String MODULE_ID = "com.garvozo.opcua.drivers.micro800";

    private final LoggerEx logger = LoggerEx.newBuilder().build(Micro800ModuleHook.class);

    /**
     * Package-private alias of the shared OPC UA executor, so classes in this package can schedule
     * work on it. This hook neither creates it nor shuts it down.
     */
    static final ScheduledExecutorService SCHEDULER = OpcUa.SHARED_SCHEDULED_EXECUTOR;

    /**
     * One static instance serves two places: it is registered in setup and referenced by the
     * Addresses menu action. Both therefore point at the same script path under MODULE_ID.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
        MODULE_ID,
        "/res/micro800/js/web-ui/micro800.js"
    );

    @Override
    public void setup(@NonNull GatewayContext context) {
        super.setup(context);

        // Fails setup if this hook is not the instance registered for MODULE_ID. A null module
        // counts as a mismatch, so nothing below it is reached.
        GatewayModule module = context.getModuleManager().getModule(MODULE_ID);
        if (module == null || module.getHook() != this) {
            throw new IllegalStateException("This hook is not the registered micro800 module hook.");
        }

        // This runs after the identity check, so a mismatched hook never registers the script.
        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        BundleUtil.get().addBundle("micro800", getClass(), "micro800");

        // The singleton is registered as a listener under MODULE_ID, and the current state is then
        // pushed into it directly. It therefore holds a license state even if no update event ever
        // arrives.
        context.getLicenseManager().addLicenseStateUpdateListener(
            Micro800ModuleHook.MODULE_ID,
            Micro800LicenseManager.getInstance()
        );
        Micro800LicenseManager.getInstance().updateLicenseState(
            context.getLicenseState(Micro800ModuleHook.MODULE_ID)
        );

        // A SQLException is only logged, so setup still completes and the module loads even when
        // the record table could not be created or updated.
        try {
            context.getSchemaUpdater().updatePersistentRecords(Micro800DeviceSettings.META);
        } catch (SQLException e) {
            logger.error("Failed to create or update persistent record for Micro800DeviceSettings", e);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // The "micro800" key and the license manager singleton are the same ones setup registered,
        // so removal targets exactly what was added.
        BundleUtil.get().removeBundle("micro800");

        var context = getContext();
        // The assert only runs when assertions are enabled. Otherwise a null context fails with
        // NullPointerException on the next line.
        assert context != null;
        context.getLicenseManager().removeLicenseStateUpdateListener(
            MODULE_ID,
            Micro800LicenseManager.getInstance()
        );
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
        // "micro800" is the same segment used for the bundle key and the JS resource path.
        return Optional.of("micro800");
    }

    @Override
    public boolean isMakerEditionCompatible() {
        return true;
    }

    /**
     * Each withCustomFieldName maps a legacy settings column to the dotted path of the matching
     * config component; for example, CONCURRENCY becomes advanced.concurrentRequests. These paths
     * must stay in step with the component names and the keys used in validate. connectionPath has
     * no legacy column mapped.
     */
    @Override
    public List<IdbMigrationStrategy> getRecordMigrationStrategies() {
        var strategy = ExtensionPointRecordMigrationStrategy
            .newBuilder(Micro800DeviceExtensionPoint.TYPE_ID)
            .resourceType(DeviceExtensionPoint.DEVICE_RESOURCE_TYPE)
            .profileMeta(DeviceSettingsRecord.META)
            .settingsRecordForeignKey(Micro800DeviceSettings.DEVICE_SETTINGS)
            .settingsMeta(Micro800DeviceSettings.META)
            .settingsEncoder(
                b -> b.withCustomFieldName(Micro800DeviceSettings.HOSTNAME, "connectivity.hostname")
                    .withCustomFieldName(Micro800DeviceSettings.PORT, "connectivity.port")
                    .withCustomFieldName(Micro800DeviceSettings.LOCAL_ADDRESS, "connectivity.localAddress")
                    .withCustomFieldName(Micro800DeviceSettings.TIMEOUT, "connectivity.timeout")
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

    static class Micro800DeviceExtensionPoint extends DeviceExtensionPoint<Micro800DeviceConfig> {

        /**
         * The same TYPE_ID is passed to the superclass constructor, the resource form and the
         * migration builder, so all three must agree.
         */
        static final String TYPE_ID = "com.garvozo.Micro800DeviceType";

        protected Micro800DeviceExtensionPoint() {
            super(
                TYPE_ID,
                "micro800.Micro800DeviceType.Name",
                "micro800.Micro800DeviceType.Desc",
                Micro800DeviceConfig.class
            );
        }

        @Override
        public Device createDevice(DeviceContext context, DeviceProfileConfig profileConfig, Micro800DeviceConfig deviceConfig) {
            // profileConfig is not used here; the device receives only the context and the
            // Micro800 settings.
            return new Micro800Device(context, deviceConfig);
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The same form is returned for every component type. Set.of("ADVANCED") names the
            // FormCategory used on the Advanced fields, which ties the form's grouping to those
            // annotations.
            return Optional.of(
                new ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "Device Connection",
                    TYPE_ID,
                    SchemaUtil.fromType(DeviceProfileConfig.class),
                    SchemaUtil.fromType(Micro800DeviceConfig.class),
                    Set.of("ADVANCED")
                )
            );
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // Addresses loads the DeviceConfiguration component from this module's script. View
            // Details passes null for its module.
            return List.of(
                new MenuAction(
                    "Addresses",
                    "Address Configuration",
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
        public Optional<Micro800DeviceConfig> defaultSettings() {
            return Optional.of(Micro800DeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable Micro800DeviceConfig settings, ValidationErrors.@Nullable Builder errors) {
            // If either argument is null, nothing is validated and no errors are added.
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String deviceName) {
            String status = device.getStatus();

            // The comparison ignores case, so "connected" counts as healthy. Any other status,
            // including null, is reported unhealthy with that status as the message.
            if ("Connected".equalsIgnoreCase(status)) {
                return HealthCheck.Result.healthy(status);
            } else {
                return HealthCheck.Result.unhealthy(status);
            }
        }

        @Override
        public Optional<SamplingMetrics> getSamplingMetrics(Device device, String deviceName) {
            // A device of any other type yields empty metrics.
            if (device instanceof Micro800Device d) {
                return d.getSamplingMetrics();
            }

            return Optional.empty();
        }
    }

    private static class Micro800TagsMigration implements ExtensionPointRecordMigrationStrategy.ResourceMigrationAugmenter {
        @Override
        public void augment(
            MigrationContext context,
            PersistentRecord profileRecord,
            @Nullable PersistentRecord settingsRecord,
            ResourceBuilder resourceBuilder
        ) {
            // The cast relies on profile records being DeviceSettingsRecord, as declared by
            // profileMeta above; any other type throws ClassCastException. The device name becomes
            // a path segment.
            String deviceName = ((DeviceSettingsRecord) profileRecord).getName();

            // For a device named Line1, this resolves to <dataDir>/opcua/devices/Line1/tags.csv.
            var tagFilePath = context.getSystemManager().getDataDir().toPath()
                .resolve("opcua")
                .resolve("devices")
                .resolve(deviceName)
                .resolve("tags.csv");

            // If the file is missing, the resource gets no tags data and migration continues. A
            // read failure is rethrown unchecked, which aborts this augment call.
            if (Files.exists(tagFilePath)) {
                try {
                    var tagFileBytes = Files.readAllBytes(tagFilePath);
                    resourceBuilder.putData("tags.csv", tagFileBytes);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

}
