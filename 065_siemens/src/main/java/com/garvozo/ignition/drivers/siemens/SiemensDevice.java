/*
 * Builds one OPC UA device for a Siemens S7 PLC. The constructor turns a SiemensDeviceConfig into
 * an S7 client, a request executor, a single-thread blocking executor and a set of address spaces,
 * and registers each with one LifecycleManager. startup and shutdown do not run that manager
 * directly; they hand its startup or shutdown to the shared REGISTRY under the device name.
 * Absolute addressing gets an AbsoluteAddressSpace, and any other address type gets a
 * SymbolFileCache plus a SymbolicAddressSpace, so the two symbolic fields stay null in absolute
 * mode. The getters expose the shared client and executors to the address spaces, which receive
 * this device.
 */
package com.garvozo.ignition.drivers.siemens;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.opcua.AbsoluteAddressSpace;
import com.garvozo.ignition.drivers.siemens.opcua.DiagnosticsAddressSpace;
import com.garvozo.ignition.drivers.siemens.opcua.SiemensSamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.drivers.siemens.opcua.SymbolicAddressSpace;
import com.garvozo.ignition.drivers.siemens.requests.OrderingStrategy;
import com.garvozo.ignition.drivers.siemens.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretException;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.milo.opcua.sdk.server.AbstractLifecycle;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.Lifecycle;
import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SiemensDevice extends AddressSpaceComposite implements Device {
    private static final String DEVICE_NAME = "device-name";
    @SuppressWarnings("NotNullFieldNotInitialized")
    private final LoggerEx logger;
    private final LifecycleManager lifecycleManager = new LifecycleManager();
    private final SiemensS7Client client;
    private final SiemensDeviceConfig siemensDeviceConfig;
    private final DeviceContext context;
    private final RequestExecutor requestExecutor;
    private final ExecutorService blockingExecutor;
    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;
    private @Nullable SymbolicAddressSpace symbolicAddressSpace;
    private @Nullable SymbolFileCache symbolFileCache;

    /**
     * Static, so every SiemensDevice in the JVM shares one registry built on the shared OPC UA
     * executor, with start and stop calls keyed by device name.
     */
    static final StartStopQueueRegistry REGISTRY = new StartStopQueueRegistry(OpcUa.SHARED_EXECUTOR);

    @SuppressWarnings("NullAway")
    public SiemensDevice(DeviceContext context, SiemensDeviceConfig siemensDeviceConfig) {
        super(context.getServer());

        this.context = context;
        this.siemensDeviceConfig = siemensDeviceConfig;
        logger = LoggerEx
                .newBuilder()
                .mdcContext(DEVICE_NAME, context.getName())
                .build(
                        String.format("drivers.SiemensSymbolic.%s", this.getClass().getSimpleName())
                );

        // Stays null when no password is configured, and then the client configuration below
        // leaves its password unset.
        Secret<?> passwordSecret;
        if (siemensDeviceConfig.advanced().password() != null) {
             passwordSecret = Secret.create(
                    context.getGatewayContext(),
                    siemensDeviceConfig.advanced().password()
            );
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
                    // Validation caps the timeout at Integer.MAX_VALUE milliseconds, so for a
                    // validated config this cast keeps the value; the default 30 seconds becomes
                    // 30000.
                    config.timeout = (int) siemensDeviceConfig.connectivity().timeout().toMillis();

                    // The plaintext is read inside the configuration callback. If reading the
                    // secret fails, only a warning is logged and the client is still created
                    // without a password.
                    try {
                        if (passwordSecret != null) {
                            config.password = passwordSecret.getPlaintext().getAsString();
                        }
                    } catch (SecretException e) {
                        logger.warn("Failed to get PLC password from config.");
                    }

                    config.secureConnectionMode = siemensDeviceConfig.advanced().secureConnectionMode();
                },
                context
        );

        requestExecutor = RequestExecutor.create(
                1,
                siemensDeviceConfig.requestOptimization().writePriorityRatio(),
                OrderingStrategy.EDF
        );

        // One daemon thread per device, named like siemens-blocking-<device>-0, so it does not
        // keep the JVM alive. It is stopped with shutdownNow in the lifecycle registered below.
        blockingExecutor = Executors.newSingleThreadExecutor(
                new ThreadFactoryBuilder()
                        .setNameFormat("siemens-blocking-" + context.getName() + "-%d")
                        .setDaemon(true)
                        .build()
        );

        // Lifecycles are registered in this order: diagnostics spaces, then the executors, then
        // the client connection, then the addressing-specific spaces. The executors are therefore
        // registered before the client connects, and the tag spaces come last.
        lifecycleManager.addLifecycle(new DiagnosticsAddressSpace(this));

        samplingDiagnosticsAddressSpace = new SiemensSamplingDiagnosticsAddressSpace(
                getServer(),
                this,
                context
        );
        lifecycleManager.addLifecycle(samplingDiagnosticsAddressSpace);

        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                requestExecutor.startupBlocking();
            }

            @Override
            public void shutdown() {
                // The request executor is stopped before the blocking executor; shutdownNow
                // interrupts running tasks rather than waiting for them to finish.
                requestExecutor.shutdownBlocking();
                blockingExecutor.shutdownNow();
            }
        });

        lifecycleManager.addLifecycle(new Lifecycle() {
            @Override
            public void startup() {
                // A failed connect is only logged and not rethrown, so an unreachable PLC does not
                // make this startup call fail.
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

        if (siemensDeviceConfig.deviceSettings().addressType() == AddressType.ABSOLUTE) {
            lifecycleManager.addLifecycle(
                    new AbsoluteAddressSpace(this, context.getName())
            );
        } else {
            // Symbolic mode only. The cache lives under the gateway temp directory, keyed by
            // device name, and is registered before the SymbolicAddressSpace built on this device.
            symbolFileCache = new SymbolFileCache(
                    context.getGatewayContext().getSystemManager().getTempDir().toPath(),
                    context.getName()
            );
            lifecycleManager.addLifecycle(symbolFileCache);
            symbolicAddressSpace = new SymbolicAddressSpace(this);
            lifecycleManager.addLifecycle(symbolicAddressSpace);
        }
    }

    @Override
    public @NonNull String getStatus() {
        return client.getStatus();
    }

    @Override
    public void startup() {
        // Startup runs through REGISTRY instead of directly, keyed by device name, so when it
        // actually runs is up to the registry.
        REGISTRY.start(context.getName(), ((AbstractLifecycle) (Object) lifecycleManager)::startup);
    }

    @Override
    public void shutdown() {
        REGISTRY.stop(context.getName(), ((AbstractLifecycle) (Object) lifecycleManager)::shutdown);
    }

    public DeviceContext getDeviceContext() {
        return context;
    }

    public SiemensDeviceConfig getSiemensDeviceConfig() {
        return siemensDeviceConfig;
    }

    public SiemensS7Client getClient() {
        return client;
    }

    public RequestExecutor getRequestExecutor() {
        return requestExecutor;
    }

    public ExecutorService getBlockingExecutor() {
        return blockingExecutor;
    }

    public SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return samplingDiagnosticsAddressSpace.getDiagnosticsBus();
    }

    public Optional<SamplingMetrics> getSamplingMetrics() {
        // Always present, because the sampling diagnostics space is created in the constructor for
        // every device.
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    public @Nullable SymbolFileCache getSymbolFileCache() {
        return symbolFileCache;
    }

    public Optional<SymbolFileCache.Snapshot> snapshotExportedSymbols() {
        // Absolute-mode devices have no cache, so asking them for a symbol snapshot throws;
        // otherwise the Optional comes straight from SymbolFileCache.open.
        if (symbolFileCache == null) {
            throw new IllegalStateException("Device does not use symbolic addressing");
        }
        return symbolFileCache.open();
    }

    public void invalidateBrowseCache() throws Exception {
        // Reloads symbols through the symbolic space. In absolute mode a plain Exception tells the
        // caller there is nothing to reload.
        if (symbolicAddressSpace != null) {
            symbolicAddressSpace.reloadSymbols();
        }else{
            throw new Exception("Symbolic address space not available. This is expected if using absolute addressing");
        }
    }
}
