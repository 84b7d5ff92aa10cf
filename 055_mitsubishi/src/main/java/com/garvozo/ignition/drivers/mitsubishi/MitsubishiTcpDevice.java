/*
 * Runs one Mitsubishi PLC connection inside the OPC UA server. The constructor turns the config
 * into a MelsecClient chosen by series, a single-slot RequestExecutor and read/write optimizers,
 * and registers three address spaces plus startup and shutdown tasks with a LifecycleManager.
 * startup() drives that manager. Its startup task connects the client only when this gateway is
 * redundancy-Active, then builds tag nodes from an optional tags.csv and replays existing data
 * items through onDataItemsCreated. A redundancy listener connects or disconnects the client on
 * every activity-level change, and live devices are kept in a static map by name until shutdown()
 * tears everything down.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.mitsubishi.diagnostics.MitsubishiDiagnosticsAddressSpace;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Melsec1EClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Melsec3EClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.Melsec4EClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClient;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecClientConfig;
import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.drivers.mitsubishi.opcua.DeviceAddressSpace;
import com.garvozo.ignition.drivers.mitsubishi.requests.ReadOptimizer;
import com.garvozo.ignition.drivers.mitsubishi.requests.WriteOptimizer;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.TagCsvParser;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MitsubishiTcpDevice extends AddressSpaceComposite implements Device {

    /**
     * Static registry keyed by device name and shared by every device in the JVM; getDevice reads
     * it. A later device with the same name overwrites the entry, and shutdown removes only its
     * own mapping.
     */
    private static final ConcurrentHashMap<String, MitsubishiTcpDevice> INSTANCES = new ConcurrentHashMap<>();

    private final LifecycleManager lifecycleManager = new LifecycleManager();
    private final DeviceAddressSpace deviceAddressSpace;
    private final MitsubishiDiagnosticsAddressSpace mitsubishiDiagnosticsAddressSpace;
    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;

    private final MelsecClient client;
    private final RequestExecutor requestExecutor;
    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;

    private final DeviceContext deviceContext;
    private final MitsubishiTcpDeviceConfig deviceConfig;

    private final RedundancyStateListener redundancyStateListener;
    /**
     * Last activity level seen. It is seeded in the constructor and overwritten by each redundancy
     * state change, and it is volatile so that write is visible to other threads.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    public MitsubishiTcpDevice(DeviceContext deviceContext, MitsubishiTcpDeviceConfig deviceConfig) {
        super(deviceContext.getServer());

        this.deviceContext = deviceContext;
        this.deviceConfig = deviceConfig;

        // Network and PC numbers are narrowed to short, which keeps their validated values intact
        // (at most 239 and 255).
        var config = MelsecClientConfig.newConfig(b -> b
            .setSeries(deviceConfig.deviceSettings().series())
            .setHostname(deviceConfig.connectivity().hostname())
            .setPort(deviceConfig.connectivity().port())
            .setLocalAddress(deviceConfig.connectivity().localAddress())
            .setRequestTimeout(deviceConfig.connectivity().timeout())
            .setNetworkNumber((short) deviceConfig.deviceSettings().networkNumber())
            .setPcNumber((short) deviceConfig.deviceSettings().pcNumber())
            .setDestinationIoModuleNumber(deviceConfig.deviceSettings().destinationIoModuleNumber())
            .setDestinationModuleStationNumber(deviceConfig.deviceSettings().destinationModuleStationNumber())
            .setLazy(false));

        // The configured series decides which protocol client is built; an unsupported series
        // throws out of this constructor.
        client = getMelsecClient(config.getSeries(), config);

        // Only one request is executed at a time.
        requestExecutor = RequestExecutor.create(1, deviceConfig.requestOptimization().writePriorityRatio());
        // Started here, before startup(), so the executor is already running when the optimizers
        // and address spaces are built; shutdown() stops it.
        requestExecutor.startupBlocking();

        readOptimizer = new ReadOptimizer(
            deviceConfig.deviceSettings().series(),
            client,
            deviceConfig.requestOptimization().maxGapSize()
        );

        writeOptimizer = new WriteOptimizer(
            deviceConfig.deviceSettings().series(),
            client
        );

        // The three address spaces are added to the lifecycle manager in this order, each
        // constructed with this device.
        mitsubishiDiagnosticsAddressSpace = new MitsubishiDiagnosticsAddressSpace(getServer(), this);
        lifecycleManager.addLifecycle(mitsubishiDiagnosticsAddressSpace);

        samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace(getServer(), this, deviceContext);
        lifecycleManager.addLifecycle(samplingDiagnosticsAddressSpace);

        deviceAddressSpace = new DeviceAddressSpace(getServer(), this);
        lifecycleManager.addLifecycle(deviceAddressSpace);

        // onStartup builds tag nodes in deviceAddressSpace, so it is registered after that address
        // space's lifecycle.
        lifecycleManager.addStartupTask(this::onStartup);
        lifecycleManager.addShutdownTask(this::onShutdown);

        // Seeded at construction so the listener's first log line has a previous level to print.
        redundancyActivityLevel = deviceContext.getGatewayContext()
            .getRedundancyManager()
            .getCurrentState()
            .getActivityLevel();

        redundancyStateListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                ActivityLevel prevLevel = redundancyActivityLevel;
                redundancyActivityLevel = newState.getActivityLevel();

                logger.debug(String.format(
                    "Redundancy ActivityLevel change: %s -> %s",
                    prevLevel,
                    redundancyActivityLevel
                ));

                // Any level other than Active disconnects. Every change that lands on Active calls
                // connect, even when the client is already connected.
                if (redundancyActivityLevel != ActivityLevel.Active) {
                    transitionToInactive();
                } else {
                    transitionToActive();
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) {
            }
        };

        // Registered in the constructor, not in startup(), so a redundancy change before startup()
        // can already connect the client; shutdown() removes it.
        deviceContext.getGatewayContext()
            .getRedundancyManager()
            .addRedundancyStateListener(redundancyStateListener);

        INSTANCES.put(deviceContext.getName(), this);
    }

    @Override
    @NonNull
    public String getStatus() {
        return client.getConnectionState();
    }

    Optional<SamplingMetrics> getSamplingMetrics() {
        // Wrapped with Optional.of, so the result is never empty.
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    public final void startup() {
        lifecycleManager.startup();
    }

    public final void shutdown() {
        // The executor is stopped first so no queued read or write is started against the client
        // after it disconnects. The disconnect future is not waited on.
        requestExecutor.shutdownBlocking();
        client.disconnect();

        // Removed before the lifecycle shutdown so a later redundancy change cannot reconnect the
        // client of a device being torn down.
        deviceContext.getGatewayContext()
            .getRedundancyManager()
            .removeRedundancyStateListener(redundancyStateListener);

        lifecycleManager.shutdown();

        // Mark all data items uncertain.
        getDeviceContext()
            .getSubscriptionModel()
            .getDataItems(deviceContext.getName())
            .forEach(item -> item.setQuality(new StatusCode(1083179008L)));

        // Two-argument remove deletes the entry only while it still maps to this instance, so a
        // replacement device already registered under the same name stays.
        INSTANCES.remove(deviceContext.getName(), this);
    }

    private void onStartup() {
        ActivityLevel activityLevel = deviceContext.getGatewayContext()
            .getRedundancyManager()
            .getCurrentState()
            .getActivityLevel();

        // When not Active, the client stays disconnected until the listener sees Active. Tags are
        // loaded either way.
        if (activityLevel == ActivityLevel.Active) {
            transitionToActive();
        }

        loadTagsFile();

        // Handle data items that already exist.
        onDataItemsCreated(getDeviceContext()
            .getSubscriptionModel()
            .getDataItems(getDeviceContext().getName()));
    }

    private void onShutdown() {
    }

    private MelsecClient getMelsecClient(MelsecSeries series, MelsecClientConfig config) {
        // Example: series Q gives a Melsec3EClient, F gives a Melsec1EClient, and iQF gives a
        // Melsec4EClient.
        return switch (series) {
            case iQR, iQF -> new Melsec4EClient(config);
            case Q, L -> new Melsec3EClient(config);
            case F -> new Melsec1EClient(config);
            default -> throw new IllegalArgumentException("series: " + series);
        };
    }

    private void transitionToInactive() {
        logger.debugf("Device %s: Transitioning to Inactive state...", deviceContext.getName());

        // Asynchronous: the method returns at once, and a failure is only logged at debug level,
        // with no retry here.
        client.disconnect().whenComplete((v, ex) -> {
            if (ex != null) {
                logger.debug("Error disconnecting", ex);
            }
        });
    }

    private void transitionToActive() {
        logger.debugf("Device %s: Transitioning to Active state...", deviceContext.getName());

        // Asynchronous like transitionToInactive; a failed connect is logged at debug level and
        // not retried here.
        client.connect().whenComplete((v, ex) -> {
            if (ex != null) {
                logger.debug("Error connecting", ex);
            }
        });
    }

    @Nullable
    public static MitsubishiTcpDevice getDevice(String deviceName) {
        return INSTANCES.get(deviceName);
    }

    public DeviceContext getDeviceContext() {
        return deviceContext;
    }

    public MitsubishiTcpDeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public RequestExecutor getRequestExecutor() {
        return requestExecutor;
    }

    public ReadOptimizer getReadOptimizer() {
        return readOptimizer;
    }

    public WriteOptimizer getWriteOptimizer() {
        return writeOptimizer;
    }

    public SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return samplingDiagnosticsAddressSpace.getDiagnosticsBus();
    }

    private void loadTagsFile() {
        // A missing tags.csv builds no tag nodes. An IOException while reading or parsing is
        // logged as a warning and startup continues, and the stream is closed in finally even if
        // parsing or node building throws.
        try {
            @Nullable
            InputStream inputStream = getDeviceContext().getDecodedResource().resource()
                .getDataStream("tags.csv").orElse(null);

            if (inputStream != null) {
                try {
                    deviceAddressSpace.buildTagNodes(TagCsvParser.parse(inputStream));
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        } catch (IOException e) {
            logger.warn("Unable to load tags file", e);
        }
    }
}
