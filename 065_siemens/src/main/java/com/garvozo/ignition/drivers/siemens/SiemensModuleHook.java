/*
 * Module hook that prepares the gateway for SiemensDevice connections at startup and undoes its
 * registrations at shutdown. Setup registers the web UI script module, copies the AGLink native
 * libraries that match the host OS and CPU into lib/core/gateway, and activates AgLink. It then
 * registers the resource bundle and hooks the singleton SiemensLicenseManager to license changes.
 * One device type is exposed through SiemensDeviceExtensionPoint, which builds devices and
 * supplies Gson adapters, defaults, validation, a settings upgrader, health, metrics and menu
 * actions. Two HTTP routes keyed by device name let the web UI clear a device's browse cache and
 * download its exported symbol file.
 */
package com.garvozo.ignition.drivers.siemens;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.GsonSerializationAdapter;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.JsonSettingsUpgrader;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opcua.OpcUaModule;
import com.garvozo.ignition.gateway.opcua.server.api.AbstractDeviceModuleHook;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceExtensionPoint;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceProfileConfig;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.secrets.SecretReferenceProperty;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.MenuAction;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.nav.WebUiComponent;
import com.garvozo.ignition.gateway.web.systemjs.SystemJsModule;

import de.deltalogic.accon.aglink4.AgLink;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiemensModuleHook extends AbstractDeviceModuleHook {

    /**
     * Key used as both the bundle name and the bundle prefix in setup, and to remove the bundle in
     * shutdown, so all three uses must stay the same value.
     */
    public static final String SIEMENS = "siemens";

    /**
     * One id serves the script module, the license listener's registration and removal, and the
     * license-state lookup, so these all refer to the same module.
     */
    public static final String SIEMENS_MODULE_ID = "com.garvozo.opcua.drivers.siemens-symbolic";
    /**
     * Type id shared by the device extension point and the web form that edits its configuration.
     */
    public static final String DRIVER_TYPE_ID = "com.garvozo.ignition.siemens";
    /**
     * The %s receives a simple class name, e.g. this hook's logger is named
     * drivers.SiemensSymbolic.SiemensModuleHook.
     */
    public static final String LOGGER_NAME_PREFIX = "drivers.SiemensSymbolic.%s";

    private final Logger logger = LoggerFactory.getLogger(LOGGER_NAME_PREFIX.formatted(this.getClass().getSimpleName()));

    /**
     * Static so the instance registered in setup is the same one the menu actions name in their
     * ReactComponentInfo.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
        SIEMENS_MODULE_ID,
        "/res/com.garvozo.opcua.drivers.siemens-symbolic/js/web-ui/driver-siemens-symbolic.js"
    );

    @Override
    public void setup(@NonNull GatewayContext context) {
        super.setup(context);

        // Registering the module lets the gateway serve the RefreshBrowse and ExportPLCSymbols
        // components used by getMenuActions.
        context.getWebResourceManager()
            .getSystemJsModuleRegistry()
            .add(jsModule);


        // Copy AGLink native libraries from module resources to the system lib directory, then activate the license.
        Path pathToLibCoreGateway = context.getSystemManager().getLibDir().toPath().resolve("core/gateway");

        logger.info("path to lib/core/gateway: {}", pathToLibCoreGateway.toAbsolutePath());

        // Both values are lower-cased so the contains checks below match, e.g. "Linux" becomes
        // "linux".
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        // Any OS name without "linux" takes the Windows branch and receives the DLL files.
        if (os.contains("linux")) {
            // Linux
            try {
                // Only an arch containing "aarch64" selects the 64-bit ARM files; any other value
                // containing "arm" gets the 32-bit ARM files, and everything else gets the x64
                // files.
                if (arch.contains("aarch64")) {
                    // ARM 64-bit
                    copyModuleResource("/lib/linux_arm64/libAGLink40_arm64.so",
                        pathToLibCoreGateway.resolve("libAGLink40_arm64.so"));
                    // Each Linux branch copies a pair, the core library and its Java wrapper,
                    // keeping the file names they have in the resources.
                    copyModuleResource("/lib/linux_arm64/libAGLink_arm64-Java-Wrapper.so",
                        pathToLibCoreGateway.resolve("libAGLink_arm64-Java-Wrapper.so"));
                } else if (arch.contains("arm")) {
                    // ARM 32-bit
                    copyModuleResource("/lib/linux_arm32/libAGLink40.so",
                        pathToLibCoreGateway.resolve("libAGLink40.so"));
                    copyModuleResource("/lib/linux_arm32/libAGLink-Java-Wrapper.so",
                        pathToLibCoreGateway.resolve("libAGLink-Java-Wrapper.so"));
                } else {
                    // Intel / AMD x64 (default)
                    copyModuleResource("/lib/linux/libAGLink40_x64.so",
                        pathToLibCoreGateway.resolve("libAGLink40_x64.so"));
                    copyModuleResource("/lib/linux/libAGLink_x64-Java-Wrapper.so",
                        pathToLibCoreGateway.resolve("libAGLink_x64-Java-Wrapper.so"));
                }
            } catch (IOException ex) {
                // A copy failure aborts setup with an unchecked exception, so activation below
                // never runs without the libraries in place.
                throw new RuntimeException(ex);
            }
        } else {
            // Any other OS: Windows libraries
            try {
                // The Windows set adds libcrypto and libssl DLLs to the core and wrapper
                // libraries, and all four go to the same directory.
                copyModuleResource("/lib/win/AGLink40_x64.dll",
                    pathToLibCoreGateway.resolve("AGLink40_x64.dll"));
                copyModuleResource("/lib/win/AGLink_x64-Java-Wrapper.dll",
                    pathToLibCoreGateway.resolve("AGLink_x64-Java-Wrapper.dll"));
                copyModuleResource("/lib/win/libcrypto-3-x64.dll",
                    pathToLibCoreGateway.resolve("libcrypto-3-x64.dll"));
                copyModuleResource("/lib/win/libssl-3-x64.dll",
                    pathToLibCoreGateway.resolve("libssl-3-x64.dll"));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }

        // Activate the AG-Link license and load the native library at module startup.
        AgLink.activate("AGLINK-LICENSE-KEY");

        // Reached only after every copy has succeeded, since any copy failure throws before this
        // point.
        logger.info("AgLink native library loaded.");
        BundleUtil.get().addBundle(SIEMENS, this.getClass(), SIEMENS);

        // Set up the license manager to listen for license state changes and update its internal state accordingly.
        SiemensLicenseManager licenseManager = SiemensLicenseManager.getInstance();

        // The listener receives later license changes, and the call after it seeds the state
        // already in force at startup.
        context.getLicenseManager().addLicenseStateUpdateListener(
            SIEMENS_MODULE_ID,
            licenseManager
        );
        licenseManager.updateLicenseState(context.getLicenseState(SIEMENS_MODULE_ID));
    }

    /**
     * Copies a classpath resource to the given target path, overwriting any existing file.
     */
    private static void copyModuleResource(String name, Path targetDir) throws IOException {
        // getResourceAsStream returns null for a missing resource, so requireNonNull turns a
        // missing library into an immediate NullPointerException; try-with-resources closes the
        // stream.
        try (InputStream is = Objects.requireNonNull(SiemensModuleHook.class.getResourceAsStream(name))) {
            // REPLACE_EXISTING overwrites files left by an earlier start; the second argument is
            // the full target file path, not a directory.
            Files.copy(is, targetDir, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Removes the bundle under the same key it was added with in setup.
        BundleUtil.get().removeBundle(SIEMENS);

        GatewayContext context = getContext();

        // The listener is removed only when a context exists, and it is the same singleton
        // instance that was registered in setup.
        if (context != null) {
            getContext().getLicenseManager().removeLicenseStateUpdateListener(
                SIEMENS_MODULE_ID,
                SiemensLicenseManager.getInstance()
            );
        }
    }

    @Override
    protected @NonNull List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        // The hook offers exactly one device type.
        return List.of(new SiemensDeviceExtensionPoint());
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // Both routes use this name for the path segment and read it back with req.getParameter.
        String deviceNameParameter = "deviceName";
        // Matches requests such as POST /Line1/invalidateBrowseCache; it requires WRITE
        // permission, while the export route needs only READ.
        routes.newRoute(String.format("/:%s/invalidateBrowseCache", deviceNameParameter))
                .method(HttpMethod.POST)
                .type("application/json")
                .nocache()
                .handler((req, resp) -> {
                    String deviceName = req.getParameter(deviceNameParameter);
                    // A blank name is treated like a missing one and answered with 404.
                    if (deviceName == null || deviceName.isBlank()) {
                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return "Device not specified";
                    }

                    // Looks up the device by name in the OPC UA server's device manager; an
                    // unknown name yields null.
                    Device device = OpcUaModule.INSTANCE.getServer()
                            .getDeviceManager()
                            .getDevice(deviceName);

                    if (device == null) {
                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return "Device not found: " + deviceName;
                    }

                    // The pattern match checks the type and binds the cast in one step; devices of
                    // other types fall through to 400.
                    if (device instanceof SiemensDevice siemens) {
                        try {
                            siemens.invalidateBrowseCache();
                            resp.setStatus(HttpServletResponse.SC_OK);
                            return "Successfully invalidated cache for device: " + deviceName;
                        } catch (Exception e) {
                            // Any exception thrown during invalidation becomes a 500 whose text
                            // carries the exception message.
                            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                            return "Failed to invalidate cache for device: " + deviceName + " - " + e.getMessage();
                        }
                    } else {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        return "Device is not a Siemens S7+ device";
                    }
                }).requirePermission(PermissionType.WRITE)
                .mount();

        // GET download of the device's symbol file; its name and lookup checks mirror the
        // invalidation route.
        routes.newRoute(String.format("/:%s/exportPLCSymbols", deviceNameParameter))
                .method(HttpMethod.GET)
                .nocache()
                .handler((req, resp) -> {
                    String deviceName = req.getParameter(deviceNameParameter);
                    if (deviceName == null || deviceName.isBlank()) {
                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return "Device not specified";
                    }

                    Device device = OpcUaModule.INSTANCE.getServer()
                            .getDeviceManager()
                            .getDevice(deviceName);

                    if (device == null) {
                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return "Device not found: " + deviceName;
                    }

                    if (device instanceof SiemensDevice siemens) {
                        Optional<SymbolFileCache.Snapshot> snapshotOpt;
                        try {
                            // An IllegalStateException maps to 400, while an empty Optional means
                            // the symbols are not loaded yet and maps to 409.
                            snapshotOpt = siemens.snapshotExportedSymbols();
                        } catch (IllegalStateException e) {
                            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                            return "Cannot export PLC symbols for device: " + deviceName + " - " + e.getMessage();
                        }
                        if (snapshotOpt.isEmpty()) {
                            resp.setStatus(HttpServletResponse.SC_CONFLICT);
                            return "PLC symbols have not been loaded for device: " + deviceName;
                        }
                        // try-with-resources closes the snapshot after streaming, on success and
                        // on failure alike.
                        try (var snapshot = snapshotOpt.get()) {
                            String cleanName = deviceName.replaceAll("[^A-Za-z0-9._-]", "_");
                            resp.setContentType("application/octet-stream");
                            resp.setHeader("Content-Disposition",
                                "attachment; filename=\"" + cleanName + "_symbols.agl\"");
                            // The declared length comes from the snapshot, so the client knows the
                            // full size before the bytes arrive.
                            resp.setContentLengthLong(snapshot.size());
                            snapshot.inputStream().transferTo(resp.getOutputStream());
                            resp.getOutputStream().flush();
                            // Returns null because the body has already been written directly to
                            // the response stream.
                            return null;
                        } catch (Exception e) {
                            // Before commit, reset drops the octet-stream type and attachment
                            // header so a plain error text can go out; once bytes are sent the
                            // status can no longer change, so the failure is only logged.
                            if (!resp.isCommitted()) {
                                resp.reset();
                                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                                return "Failed to export PLC symbols for device: " + deviceName + " - " + e.getMessage();
                            }
                            logger.warn("Mid-stream failure exporting PLC symbols for device: {}", deviceName, e);
                            return null;
                        }
                    } else {
                        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        return "Device is not a Siemens S7+ device";
                    }
                }).requirePermission(PermissionType.READ)
                .mount();
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        // Names the module's resource folder that the gateway mounts for web access.
        return Optional.of("mounted");
    }

    /**
     * ExtensionPoint definition for Siemens devices.
     */
    static class SiemensDeviceExtensionPoint extends DeviceExtensionPoint<SiemensDeviceConfig> {

        /**
         * The two string keys are bundle keys for the type's display name and description.
         */
        protected SiemensDeviceExtensionPoint() {
            super(
                DRIVER_TYPE_ID,
                "siemens.SiemensDeviceType.Name",
                "siemens.SiemensDeviceType.Desc",
                SiemensDeviceConfig.class
            );

            // The password is held as a secret reference; the getter reads it from advanced(), and
            // the updater rebuilds the immutable config, copying every other field and replacing
            // only the Advanced password, so new config fields must be carried through this
            // constructor call.
            addReferenceProperty(
                "advanced.password",
                SecretReferenceProperty.<SiemensDeviceConfig>builder()
                    .setGetSecretConfigFunction(config -> config.advanced().password())
                    .setUpdateSecretConfigFunction((config, secretConfig) ->
                        new SiemensDeviceConfig(
                            config.connectivity(),
                            config.deviceSettings(),
                            config.requestOptimization(),
                            new SiemensDeviceConfig.Advanced(
                                config.advanced().optimizeWrites(),
                                config.advanced().secureConnectionMode(),
                                secretConfig
                            ),
                            config.configVersion()
                        )
                    )
                    .build()
            );
        }

        @Override
        protected Device createDevice(DeviceContext context, DeviceProfileConfig profileConfig, SiemensDeviceConfig deviceConfig) {
            // Each device of this type is a SiemensDevice built from its device context and parsed
            // config.
            return new SiemensDevice(context, deviceConfig);
        }

        @Override
        public void customizeGson(GsonBuilder builder) {
            // Enum values are read regardless of case, and durations are plain millisecond
            // numbers, e.g. 2500 reads as Duration.ofMillis(2500) and writes back as 2500.
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());

            // Register a custom Duration adapter in milliseconds.
            builder.registerTypeAdapter(Duration.class, GsonSerializationAdapter.makeAdapter(
                duration -> new JsonPrimitive(duration.toMillis()),
                element -> Duration.ofMillis(element.getAsLong())
            ));
        }

        @Override
        public Optional<SiemensDeviceConfig> defaultSettings() {
            // New devices start from the shared SiemensDeviceConfig.DEFAULT.
            return Optional.of(SiemensDeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable SiemensDeviceConfig settings,
                                ValidationErrors.@Nullable Builder errors) {
            // Validation is skipped when either argument is null; otherwise the config adds its
            // own errors to the builder.
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            // The same form is returned for every component type, built from schemas for both the
            // profile config and the device config.
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "device connection",
                DRIVER_TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(SiemensDeviceConfig.class)
            ));
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String deviceName) {
            String status = device.getStatus();

            // Only a status equal to "Connected", ignoring case, counts as healthy; any other
            // status, including null, is unhealthy and reported as the message.
            if ("Connected".equalsIgnoreCase(status)) {
                return HealthCheck.Result.healthy(status);
            } else {
                return HealthCheck.Result.unhealthy(status);
            }
        }

        @Override
        public Optional<SamplingMetrics> getSamplingMetrics(Device device, String deviceName) {
            if (device instanceof SiemensDevice d) {
                // Only SiemensDevice instances report sampling metrics; other devices get an empty
                // result.
                return d.getSamplingMetrics();
            }
            return Optional.empty();
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // The first two actions load their components from jsModule, while View Details passes
            // no module.
            return List.of(
                new MenuAction(
                    "Refresh Browse",
                    "Refresh Browse",
                    new ReactComponentInfo("RefreshBrowse", jsModule)
                ),
                new MenuAction(
                    "Export PLC Symbols",
                    "Export PLC symbols to an AGLink symbol file.",
                    new ReactComponentInfo("ExportPLCSymbols", jsModule)
                ),
                new MenuAction(
                    "View Details",
                    "View device details.",
                    new ReactComponentInfo("DeviceDetails", null)
                )
            );
        }

        @Override
        public Optional<JsonSettingsUpgrader> getSettingsUpgrader() {
            // Older stored settings pass through SiemensDeviceConfig.upgrade before use.
            return Optional.of(SiemensDeviceConfig::upgrade);
        }

    } // SiemensDeviceExtensionPoint

} // SiemensModuleHook
