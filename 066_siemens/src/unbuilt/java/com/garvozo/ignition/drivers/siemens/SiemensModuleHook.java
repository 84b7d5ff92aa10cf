/*
 * Gateway module hook for the Siemens driver. setup registers the web UI script module and copies
 * the AGLink native and wrapper libraries that match the host OS and CPU into the gateway's
 * lib/core/gateway folder. It then activates AgLink, registers the resource bundle and subscribes
 * the shared SiemensLicenseManager to license changes; shutdown removes the bundle and the
 * listener. The nested extension point creates SiemensDevice instances from SiemensDeviceConfig,
 * and it serializes and validates that config and supplies its form, health check and menu
 * actions. A POST route lets the web UI clear a device's symbolic browse cache by device name.
 */
package com.garvozo.ignition.drivers.siemens;

import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.CaseInsensitiveEnumAdapterFactory;
import com.garvozo.ignition.common.GsonSerializationAdapter;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiemensModuleHook extends AbstractDeviceModuleHook {

    public static final String SIEMENS = "siemens";
    /**
     * Used both as the web module id and as the license key, so the listener added in setup and
     * removed in shutdown is registered under the same value.
     */
    public static final String SIEMENS_MODULE_ID = "com.garvozo.opcua.drivers.siemens-symbolic";
    /**
     * A format pattern whose %s takes the simple class name; for example, SiemensDevice gives
     * drivers.SiemensSymbolic.SiemensDevice.
     */
    public static final String LOGGER_NAME_PREFIX = "drivers.SiemensSymbolic.%s";
    public static final String EMPTY_SYMBOLIC_CONFIG_XML = "EmptySymbolicConfig.xml";

    private final Logger logger = LoggerFactory.getLogger(String.format(LOGGER_NAME_PREFIX, this.getClass().getSimpleName()));
    /**
     * Shared by setup, which registers it, and by the Refresh Browse menu action, which loads its
     * RefreshBrowse component from it.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
        SIEMENS_MODULE_ID,
        "/res/com.garvozo.opcua.drivers.siemens-symbolic/js/web-ui/driver-siemens-symbolic.js"
    );

    @Override
    public void setup(@NotNull GatewayContext context) {
        super.setup(context);
        // Registers the script module so the gateway web UI can load the driver's React
        // components.
        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        // Copy AGLink binaries to gateway for use with AGLink Java Wrapper
        Path pathToLibCoreGateway = context.getSystemManager().getLibDir().toPath().resolve("core/gateway");
        logger.info("path to lib/core/gateway: {}", pathToLibCoreGateway.toAbsolutePath());

        // Pick the native libraries based on detected OS and architecture
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        // Example: os.name Linux with os.arch amd64 matches neither ARM branch and takes the x64
        // files. Each branch copies a core library plus its Java wrapper and overwrites existing
        // copies.
        if (os.contains("linux")) {
            try {
                if (arch.contains("aarch64")) {
                    copyModuleResource("/lib/linux_arm64/libAGLink40_arm64.so",
                        pathToLibCoreGateway.resolve("libAGLink40_arm64.so"));
                    copyModuleResource("/lib/linux_arm64/libAGLink_arm64-Java-Wrapper.so",
                        pathToLibCoreGateway.resolve("libAGLink_arm64-Java-Wrapper.so"));
                } else if (arch.contains("arm")) {
                    copyModuleResource("/lib/linux_arm32/libAGLink40.so",
                        pathToLibCoreGateway.resolve("libAGLink40.so"));
                    copyModuleResource("/lib/linux_arm32/libAGLink-Java-Wrapper.so",
                        pathToLibCoreGateway.resolve("libAGLink-Java-Wrapper.so"));
                } else {
                    copyModuleResource("/lib/linux/libAGLink40_x64.so",
                        pathToLibCoreGateway.resolve("libAGLink40_x64.so"));
                    copyModuleResource("/lib/linux/libAGLink_x64-Java-Wrapper.so",
                        pathToLibCoreGateway.resolve("libAGLink_x64-Java-Wrapper.so"));
                }
            } catch (IOException e) {
                // Any copy failure is rethrown unchecked and aborts setup before AgLink is
                // activated.
                throw new RuntimeException(e);
            }
        } else { // Any non-Linux OS gets the Windows libraries
            try {
                copyModuleResource("/lib/win/AGLink40_x64.dll", pathToLibCoreGateway.resolve("AGLink40_x64.dll"));
                copyModuleResource("/lib/win/AGLink_x64-Java-Wrapper.dll", pathToLibCoreGateway.resolve("AGLink_x64-Java-Wrapper.dll"));

                // On Windows, the OpenSSL 3 libcrypto and libssl DLLs are copied next to the
                // AGLink DLLs.
                copyModuleResource("/lib/win/libcrypto-3-x64.dll", pathToLibCoreGateway.resolve("libcrypto-3-x64.dll"));
                copyModuleResource("/lib/win/libssl-3-x64.dll", pathToLibCoreGateway.resolve("libssl-3-x64.dll"));

            } catch (IOException e) {
                // As in the Linux branch, a failed copy stops setup here.
                throw new RuntimeException(e);
            }
        }

        // Load AgLink* dynamic link library
        AgLink.activate("<AGLINK_LICENSE_KEY>");
        // Reached only after every library copy above has succeeded.
        logger.info("AgLink native library loaded.");

        // Registers the resource bundle under the key siemens, the same prefix that the extension
        // point's name and description keys carry.
        BundleUtil.get().addBundle(SIEMENS, this.getClass(), SIEMENS);

        // Start tracking license state
        SiemensLicenseManager licenseManager = SiemensLicenseManager.getInstance();

        // The same singleton instance is registered here and removed again in shutdown.
        context.getLicenseManager().addLicenseStateUpdateListener(
            SIEMENS_MODULE_ID,
            licenseManager
        );

        // Seeds the manager with the license state at setup instead of waiting for an update
        // event.
        licenseManager.updateLicenseState(context.getLicenseState(SIEMENS_MODULE_ID));
    }

    /**
     * Copies a classpath resource of this module to the given path and replaces any existing file.
     * A missing resource makes requireNonNull throw a NullPointerException, and an IOException,
     * including one from closing the stream, is rethrown as a RuntimeException.
     */
    private static void copyModuleResource(String name, Path targetDir) throws IOException {
        try (InputStream is = Objects.requireNonNull(SiemensModuleHook.class.getResourceAsStream(name))) {
            Files.copy(is, targetDir, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void shutdown() {
        // After the parent shutdown, removes the bundle and the license listener added in setup.
        super.shutdown();

        BundleUtil.get().removeBundle(SIEMENS);

        GatewayContext context = getContext();
        // The null check skips listener removal when no gateway context is set.
        if (context != null) {
            getContext().getLicenseManager().removeLicenseStateUpdateListener(
                SIEMENS_MODULE_ID,
                SiemensLicenseManager.getInstance()
            );
        }
    }

    @Override
    protected @NotNull List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        return List.of(new SiemensDeviceExtensionPoint());
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        // The route path becomes /:deviceName/invalidateBrowseCache, and the handler reads the
        // same name back as a request parameter.
        final String deviceNameParameter = "deviceName";
        routes
            .newRoute(String.format("/:%s/invalidateBrowseCache", deviceNameParameter))
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler((req, resp) -> {
                String deviceName = req.getParameter(deviceNameParameter);
                // A missing or blank name and an unknown device both give 404, another driver's
                // device gives 400, a failed invalidation gives 500 with the exception message,
                // and success gives 200. Each body is a plain message.
                if (deviceName == null || deviceName.isBlank()) {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return "Device not specified";
                }

                // Looks the device up in the running OPC UA server by its configured name.
                Device device = OpcUaModule.INSTANCE.getServer().getDeviceManager().getDevice(deviceName);
                if (device == null) {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return "Device not found: " + deviceName;
                }

                // An absolute-addressed SiemensDevice also lands in the 500 branch, because
                // invalidateBrowseCache throws when there is no symbolic address space.
                if (device instanceof SiemensDevice siemens) {
                    try {
                        siemens.invalidateBrowseCache();
                        resp.setStatus(HttpServletResponse.SC_OK);
                        return "Successfully invalidated cache for device: " + deviceName;
                    } catch (Exception e) {
                        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        return "Failed to invalidate cache for device: " + deviceName + " - " + e.getMessage();
                    }
                } else {
                    resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    return "Device is not a Siemens S7+ device";
                }
            })
            .requirePermission(PermissionType.WRITE)
            .mount();
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    static class SiemensDeviceExtensionPoint extends DeviceExtensionPoint<SiemensDeviceConfig> {

        /**
         * Used both as this extension point's id and as the form's type id in getWebUiComponent.
         */
        static final String TYPE_ID = "com.garvozo.ignition.siemens";

        protected SiemensDeviceExtensionPoint() {
            super(
                TYPE_ID,
                "siemens.SiemensDeviceType.Name",
                "siemens.SiemensDeviceType.Desc",
                SiemensDeviceConfig.class
            );
        }

        /**
         * profileConfig is not used; the device is built from the context and the Siemens settings
         * alone.
         */
        @Override
        protected Device createDevice(DeviceContext context, DeviceProfileConfig profileConfig, SiemensDeviceConfig deviceConfig) {
            return new SiemensDevice(context, deviceConfig);
        }

        @Override
        public void customizeGson(GsonBuilder builder) {
            // Enum values such as device type and address type are read regardless of letter case.
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
            // Durations are written as a JSON number of milliseconds and read back the same way;
            // for example, a 30 second timeout is stored as 30000.
            builder.registerTypeAdapter(
                Duration.class,
                GsonSerializationAdapter.makeAdapter(
                    duration -> new JsonPrimitive(duration.toMillis()),
                    element -> Duration.ofMillis(element.getAsLong())
                )
            );
        }

        @Override
        public Optional<SiemensDeviceConfig> defaultSettings() {
            return Optional.of(SiemensDeviceConfig.DEFAULT);
        }

        @Override
        protected void validate(@Nullable SiemensDeviceConfig settings, @Nullable ValidationErrors.Builder errors) {
            // Skips validation when either argument is null instead of failing.
            if (settings == null || errors == null) return;

            settings.validate(errors);
        }

        /**
         * Returns the same form for every component type, built from the schemas of
         * DeviceProfileConfig and SiemensDeviceConfig.
         */
        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType type) {
            return Optional.of(
                new ExtensionPointResourceForm(
                    DEVICE_RESOURCE_TYPE,
                    "device connection",
                    TYPE_ID,
                    SchemaUtil.fromType(DeviceProfileConfig.class),
                    SchemaUtil.fromType(SiemensDeviceConfig.class)
                )
            );
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String deviceName) {
            String status = device.getStatus();
            // The comparison ignores case, so connected or CONNECTED counts as healthy. Any other
            // status, including null, is unhealthy and carries the status as its message.
            return "Connected".equalsIgnoreCase(status)
                ? HealthCheck.Result.healthy(status)
                : HealthCheck.Result.unhealthy(status);
        }

        @Override
        public List<MenuAction> getMenuActions(){
            // Refresh Browse loads its component from this module's script, while View Details
            // passes no module.
            return List.of(
                new MenuAction("Refresh Browse", "Refresh Browse", new ReactComponentInfo("RefreshBrowse", jsModule)),
                new MenuAction("View Details", "View device details.", new ReactComponentInfo("DeviceDetails", null))
            );
        }
    }
}
