/*
 * Gateway module entry point that wires the device driver into the gateway. setup registers the
 * web UI script, copies the AGLink native libraries for the host OS and CPU into lib/core/gateway,
 * activates AgLink, adds the resource bundle and hooks the license manager singleton to license
 * changes; shutdown removes the bundle and listener. The nested extension point turns saved
 * SiemensDeviceConfig values into devices, maps them to JSON, validates them and feeds the web
 * form, health check and a Refresh Browse menu action. A POST route lets a client clear one
 * device's browse cache.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SiemensModuleHook extends AbstractDeviceModuleHook {
    public static final String SIEMENS = "siemens";
    public static final String SIEMENS_MODULE_ID = "com.garvozo.opcua.drivers.siemens-symbolic";
    public static final String LOGGER_NAME_PREFIX = "drivers.SiemensSymbolic." + "%s";
    public static final String EMPTY_SYMBOLIC_CONFIG_XML = "EmptySymbolicConfig.xml";

    /**
     * The logger name is the prefix plus the runtime class's simple name, for example
     * drivers.SiemensSymbolic.SiemensModuleHook.
     */
    private final Logger logger = LoggerFactory.getLogger(String.format(LOGGER_NAME_PREFIX, this.getClass().getSimpleName()));

    /**
     * setup registers this script, and getMenuActions names it as the script holding the
     * RefreshBrowse component.
     */
    private static final SystemJsModule jsModule = new SystemJsModule(
        SIEMENS_MODULE_ID,
        "/res/com.garvozo.opcua.drivers.siemens-symbolic/js/web-ui/driver-siemens-symbolic.js"
    );

    @Override
    public void setup(@NotNull GatewayContext context) {
        super.setup(context);

        context.getWebResourceManager().getSystemJsModuleRegistry().add(jsModule);

        Path pathToLibCoreGateway = context.getSystemManager().getLibDir().toPath().resolve("core/gateway");
        logger.info("path to lib/core/gateway: {}", pathToLibCoreGateway.toAbsolutePath());

        // Both values are lowercased so the contains checks below match however the JVM
        // capitalises them, e.g. "Linux" becomes "linux".
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();

        // Extract the platform's AGLink native libraries into lib/core/gateway
        if (os.contains("linux")) {
            try {
                // 64-bit ARM gets the _arm64 files, any other arch containing "arm" gets the
                // 32-bit files, and anything else, such as amd64, gets the x64 files.
                if (arch.contains("aarch64")) {
                    copyModuleResource("/lib/linux_arm64/libAGLink40_arm64.so", pathToLibCoreGateway.resolve("libAGLink40_arm64.so"));
                    copyModuleResource("/lib/linux_arm64/libAGLink_arm64-Java-Wrapper.so", pathToLibCoreGateway.resolve("libAGLink_arm64-Java-Wrapper.so"));
                } else if (arch.contains("arm")) {
                    copyModuleResource("/lib/linux_arm32/libAGLink40.so", pathToLibCoreGateway.resolve("libAGLink40.so"));
                    copyModuleResource("/lib/linux_arm32/libAGLink-Java-Wrapper.so", pathToLibCoreGateway.resolve("libAGLink-Java-Wrapper.so"));
                } else {
                    copyModuleResource("/lib/linux/libAGLink40_x64.so", pathToLibCoreGateway.resolve("libAGLink40_x64.so"));
                    copyModuleResource("/lib/linux/libAGLink_x64-Java-Wrapper.so", pathToLibCoreGateway.resolve("libAGLink_x64-Java-Wrapper.so"));
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            try {
                copyModuleResource("/lib/win/AGLink40_x64.dll", pathToLibCoreGateway.resolve("AGLink40_x64.dll"));
                copyModuleResource("/lib/win/AGLink_x64-Java-Wrapper.dll", pathToLibCoreGateway.resolve("AGLink_x64-Java-Wrapper.dll"));
                copyModuleResource("/lib/win/libcrypto-3-x64.dll", pathToLibCoreGateway.resolve("libcrypto-3-x64.dll"));
                copyModuleResource("/lib/win/libssl-3-x64.dll", pathToLibCoreGateway.resolve("libssl-3-x64.dll"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Activation comes after the copy, so this platform's native files are already on disk
        // when AgLink is first used.
        AgLink.activate("AGLINK-LICENSE-KEY-PLACEHOLDER");

        logger.info("AgLink native library loaded.");

        // Registered under the "siemens" key, which shutdown uses to remove it.
        BundleUtil.get().addBundle(SIEMENS, getClass(), SIEMENS);

        // The singleton is registered for later license changes and also given the current state
        // at once, so it holds a state before any change event arrives. shutdown removes this same
        // instance.
        SiemensLicenseManager licenseManager = SiemensLicenseManager.getInstance();
        context.getLicenseManager().addLicenseStateUpdateListener(SIEMENS_MODULE_ID, licenseManager);
        licenseManager.updateLicenseState(context.getLicenseState(SIEMENS_MODULE_ID));
    }

    /**
     * targetDir is the full destination file path, not a folder, and REPLACE_EXISTING overwrites a
     * file left by an earlier start. A missing resource makes requireNonNull throw
     * NullPointerException, and a failed copy is rethrown as RuntimeException, so either way setup
     * stops.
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
        super.shutdown();
        BundleUtil.get().removeBundle(SIEMENS);

        GatewayContext context = getContext();
        // Listener removal is skipped when getContext() returns null, while bundle removal above
        // still runs.
        if (context != null) {
            getContext().getLicenseManager().removeLicenseStateUpdateListener(SIEMENS_MODULE_ID,  SiemensLicenseManager.getInstance());
        }
    }

    @Override
    @NotNull
    protected List<DeviceExtensionPoint<?>> getDeviceExtensionPoints() {
        // One extension point, so SiemensDeviceConfig is the only device type this module offers.
        return List.of(new SiemensDeviceExtensionPoint());
    }

    @Override
    public void mountRouteHandlers(RouteGroup routes) {
        final String deviceNameParameter = "deviceName";

        // Handles POST /<deviceName>/invalidateBrowseCache and needs WRITE permission; the
        // returned string is the response body. A missing or blank name gives 404, an unknown
        // device 404, a device of another class 400, success 200, and an exception from
        // invalidateBrowseCache 500 with its message.
        routes
            .newRoute(String.format("/:%s/invalidateBrowseCache", deviceNameParameter))
            .method(HttpMethod.POST)
            .type("application/json")
            .nocache()
            .handler((req, resp) -> {
                String deviceName = req.getParameter(deviceNameParameter);

                if (deviceName != null && !deviceName.isBlank()) {
                    // Looks the device up by name in the device manager of the OpcUaModule
                    // singleton's server.
                    Device device = OpcUaModule.INSTANCE.getServer().getDeviceManager().getDevice(deviceName);
                    
                    if (device == null) {
                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                        return "Device not found: " + deviceName;
                    }
                    
                    if (device instanceof SiemensDevice) {
                        SiemensDevice siemensDevice = (SiemensDevice) device;
                        try {
                            siemensDevice.invalidateBrowseCache();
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
                } else {
                    resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    return "Device not specified";
                }
            })
            .requirePermission(PermissionType.WRITE)
            .mount();
    }

    @Override
    public Optional<String> getMountedResourceFolder() {
        return Optional.of("mounted");
    }

    /**
     * TYPE_ID identifies this device type, and the two bundle keys give its display name and
     * description.
     */
    static class SiemensDeviceExtensionPoint extends DeviceExtensionPoint<SiemensDeviceConfig> {
        static final String TYPE_ID = "com.garvozo.ignition.siemens";

        protected SiemensDeviceExtensionPoint() {
            super(TYPE_ID, "siemens.SiemensDeviceType.Name", "siemens.SiemensDeviceType.Desc", SiemensDeviceConfig.class);

            // The getter reads advanced().password(). The records are immutable, so the updater
            // builds a new config that copies connectivity, deviceSettings and both checkboxes and
            // replaces only the password.
            addReferenceProperty(
                "advanced.password",
                SecretReferenceProperty.builder()
                    .setGetSecretConfigFunction((resource) -> resource.advanced().password())
                    .setUpdateSecretConfigFunction((resource, secret) -> new SiemensDeviceConfig(
                        resource.connectivity(),
                        resource.deviceSettings(),
                        new SiemensDeviceConfig.Advanced(
                            resource.advanced().optimizeWrites(),
                            resource.advanced().forceSecureConnection(),
                            secret
                        )
                    ))
                    .build()
            );
        }

        @Override
        protected Device createDevice(DeviceContext context, DeviceProfileConfig profileConfig, SiemensDeviceConfig deviceConfig) {
            return new SiemensDevice(context, deviceConfig);
        }

        @Override
        public void customizeGson(GsonBuilder builder) {
            // Duration is stored in JSON as a whole number of milliseconds, so DEFAULT's 30
            // seconds is written as 30000, matching the form's @DefaultValue. toMillis drops any
            // sub-millisecond part.
            builder.registerTypeAdapterFactory(new CaseInsensitiveEnumAdapterFactory());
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
            if (settings != null && errors != null) {
                settings.validate(errors);
            }
        }

        @Override
        public Optional<WebUiComponent> getWebUiComponent(ExtensionPoint.ComponentType componentType) {
            // The form is built from two schemas, the profile config and the annotated
            // SiemensDeviceConfig, so the latter's annotations supply its labels, categories,
            // bounds and defaults.
            return Optional.of(new ExtensionPointResourceForm(
                DEVICE_RESOURCE_TYPE,
                "device connection",
                SiemensDeviceExtensionPoint.TYPE_ID,
                SchemaUtil.fromType(DeviceProfileConfig.class),
                SchemaUtil.fromType(SiemensDeviceConfig.class)
            ));
        }

        @Override
        public HealthCheck.Result healthCheck(Device device, String deviceName) {
            var status = device.getStatus();
            // The device counts as healthy only when its status equals "Connected", ignoring case.
            // Any other status, including null, is unhealthy, and the status becomes the result
            // message.
            return "Connected".equalsIgnoreCase(status) ? HealthCheck.Result.healthy(status) : HealthCheck.Result.unhealthy(status);
        }

        @Override
        public List<MenuAction> getMenuActions() {
            // The label and title are both "Refresh Browse", and the component is looked up by
            // name in the script that setup registers.
            return List.of(new MenuAction("Refresh Browse", "Refresh Browse", new ReactComponentInfo("RefreshBrowse", jsModule)));
        }

    }
}
