/*
 * Represents one configured Siemens PLC as an OPC UA device. The constructor turns a
 * SiemensDeviceConfig into a SiemensS7Client and registers three lifecycles: the diagnostics
 * address space, one that connects and shuts down the client, and either an absolute or a symbolic
 * address space, chosen by the configured address type. startup and shutdown do not run that work
 * directly; they queue it on startStopQueue. The address spaces are handed this device, whose
 * getters expose the client and the config. Status comes from the client, and browse-cache
 * invalidation goes to the symbolic address space.
 */
package com.garvozo.ignition.drivers.siemens;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.opcua.AbsoluteAddressSpace;
import com.garvozo.ignition.drivers.siemens.opcua.DiagnosticsAddressSpace;
import com.garvozo.ignition.drivers.siemens.opcua.SymbolicAddressSpace;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretException;

import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;
import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.eclipse.milo.opcua.stack.core.util.ExecutionQueue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SiemensDevice extends AddressSpaceComposite implements Device {

    private static final String DEVICE_NAME = "device-name";
    private final LoggerEx logger;
    /**
     * Holds every lifecycle added in the constructor, so startup and shutdown act on all of them
     * together through the queue below.
     */
    private final LifecycleManager lifecycleManager = new LifecycleManager();
    private final SiemensS7Client client;
    private final SiemensDeviceConfig siemensDeviceConfig;
    private final DeviceContext context;

    /**
     * Set only when the address type is not ABSOLUTE, so it stays null for absolute addressing and
     * invalidateBrowseCache throws in that case.
     */
    @Nullable
    private SymbolicAddressSpace symbolicAddressSpace;

    /**
     * Milo's ExecutionQueue runs submitted tasks one at a time in submission order, so a shutdown
     * queued after a startup never overlaps it.
     */
    ExecutionQueue startStopQueue = new ExecutionQueue(OpcUa.SHARED_EXECUTOR);

    public SiemensDevice(DeviceContext context, SiemensDeviceConfig siemensDeviceConfig) {
        super(context.getServer());
        this.context = context;
        this.siemensDeviceConfig = siemensDeviceConfig;
        // Every log line from this device carries the device name under the device-name MDC key,
        // so output from several devices can be told apart.
        this.logger = LoggerEx.newBuilder().mdcContext(DEVICE_NAME, context.getName())
            .build(String.format(SiemensModuleHook.LOGGER_NAME_PREFIX, this.getClass().getSimpleName()));

        Secret<?> passwordSecret;
        // The secret is created once here, and its plaintext is read only inside the client
        // configuration lambda below.
        if (siemensDeviceConfig.advanced().password() != null) {
            passwordSecret = Secret.create(context.getGatewayContext(), siemensDeviceConfig.advanced().password());
        } else {
            passwordSecret = null;
        }

        client = SiemensS7Client.create(
            config -> {
                config.hostname = siemensDeviceConfig.connectivity().hostname();
                config.port = siemensDeviceConfig.connectivity().port();
                config.rack = siemensDeviceConfig.deviceSettings().rack();
                config.slot = siemensDeviceConfig.deviceSettings().slot();
                config.deviceType = siemensDeviceConfig.deviceSettings().deviceType();
                config.addressType = siemensDeviceConfig.deviceSettings().addressType();
                // The Duration is narrowed to whole milliseconds in an int, so 30 seconds becomes
                // 30000; a validated config keeps it within Integer.MAX_VALUE ms.
                config.timeout = (int) siemensDeviceConfig.connectivity().timeout().toMillis();
                // A SecretException is logged and the password simply stays unset, so the client
                // is still created without one.
                try {
                    if (passwordSecret != null) {
                        config.password = passwordSecret.getPlaintext().getAsString();
                    }
                } catch (SecretException e) {
                    logger.warn("Failed to get PLC password from config.");
                }
                config.forceSecureConnection = siemensDeviceConfig.advanced().forceSecureConnection();
            }, context
        );

        lifecycleManager.addLifecycle(new DiagnosticsAddressSpace(this));
        // Connect failures are logged rather than thrown, so starting the manager does not fail
        // when the PLC is unreachable; the state then shows through getStatus.
        lifecycleManager.addLifecycle(new Lifecycle() {

            @Override
            public void startup() {
                try {
                    client.connect();
                } catch (Exception e) {
                    logger.warn("Failed to connect.", e);
                }
            }

            @Override
            public void shutdown() {
                try {
                    client.shutdown();
                } catch (Exception e) {
                    logger.warn("Failure occurred while shutting down.", e);
                }
            }
        });

        // Only one address space is created. For example, SYMBOLIC, the default, yields a
        // SymbolicAddressSpace and keeps a reference to it for invalidateBrowseCache.
        if (siemensDeviceConfig.deviceSettings().addressType() == AddressType.ABSOLUTE) {
            lifecycleManager.addLifecycle(new AbsoluteAddressSpace(this, context.getName()));
        } else {
            symbolicAddressSpace = new SymbolicAddressSpace(this);
            lifecycleManager.addLifecycle(symbolicAddressSpace);
        }
    }

    @Override
    public @NotNull String getStatus() {
        return client.getStatus();
    }

    @Override
    public void startup() {
        // Returns at once, and the manager's startup runs later on the shared executor through the
        // queue; shutdown below works the same way.
        startStopQueue.submit(((AbstractLifecycle) lifecycleManager)::startup);
    }

    @Override
    public void shutdown() {
        startStopQueue.submit(((AbstractLifecycle) lifecycleManager)::shutdown);
    }

    @Override
    public DeviceContext getDeviceContext() {
        return context;
    }

    public SiemensDeviceConfig getSiemensDeviceConfig() {
        return siemensDeviceConfig;
    }

    public SiemensS7Client getClient() {
        return client;
    }

    /**
     * Throws when the device uses absolute addressing, and the invalidateBrowseCache route turns
     * any exception from here into an HTTP 500 carrying its message.
     */
    public void invalidateBrowseCache() throws Exception {
        if (symbolicAddressSpace != null) {
            symbolicAddressSpace.reloadSymbols();
        } else {
            throw new Exception("Symbolic address space not available. This is expected if using absolute addressing");
        }
    }
}
