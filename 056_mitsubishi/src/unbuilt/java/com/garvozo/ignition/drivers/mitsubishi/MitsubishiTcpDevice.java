/*
 * An OPC UA address space composite for one configured PLC. It owns a MELSEC client chosen by PLC
 * series, a request executor, and read and write optimizers. It also owns three child address
 * spaces, which a LifecycleManager starts and stops together. The connection follows the gateway's
 * redundancy level: the client connects only while the level is Active and disconnects otherwise.
 * startup() must be called after construction: it connects if Active, loads the tag CSV into
 * nodes, and hands over existing data items. Each instance is kept in a static map by device name
 * from construction until shutdown().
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
import com.garvozo.ignition.drivers.mitsubishi.util.tags.TagCsvFile;
import com.garvozo.ignition.drivers.mitsubishi.util.tags.TagCsvParser;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.opcua.server.api.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.eclipse.milo.opcua.sdk.server.api.AddressSpaceComposite;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MitsubishiTcpDevice extends AddressSpaceComposite implements Device {

    /**
     * Keyed by device name. A second device with the same name replaces the entry, and shutdown of
     * either device removes it.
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
    private final MitsubishiTcpDeviceSettings deviceSettings;

    private final RedundancyStateListener redundancyStateListener;
    /**
     * Written from the redundancy listener callback. volatile makes each write visible to the next
     * read from any thread.
     */
    private volatile ActivityLevel redundancyActivityLevel;

    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());

    public MitsubishiTcpDevice(DeviceContext deviceContext, MitsubishiTcpDeviceSettings deviceSettings) {
        super(deviceContext.getServer());

        this.deviceContext = deviceContext;
        this.deviceSettings = deviceSettings;

        MelsecClientConfig config = MelsecClientConfig.newConfig(b -> {
            b.setSeries(deviceSettings.getSeries());
            b.setHostname(deviceSettings.getHostname());
            b.setPort(deviceSettings.getPort());
            b.setLocalAddress(deviceSettings.getLocalAddress());

            b.setRequestTimeout(deviceSettings.getTimeout());

            b.setLazy(false);
        });

        // If the series is unsupported, this throws before the executor or any address space
        // exists, so nothing is left running.
        client = getMelsecClient(config.getSeries(), config);

        // The executor is started and waited on in the constructor, so it is already running when
        // startup() later triggers reads or writes.
        requestExecutor = RequestExecutor.create(1, deviceSettings.getWritePriorityRatio());
        requestExecutor.startupBlocking();

        readOptimizer = new ReadOptimizer(deviceSettings.getSeries(), client, deviceSettings.getMaxGapSize());
        writeOptimizer = new WriteOptimizer(deviceSettings.getSeries(), client);

        mitsubishiDiagnosticsAddressSpace = new MitsubishiDiagnosticsAddressSpace(getServer(), this);
        // The child address spaces are only registered here. They start when startup() runs the
        // lifecycle manager.
        lifecycleManager.addLifecycle(mitsubishiDiagnosticsAddressSpace);

        samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace(getServer(), this, deviceContext);
        lifecycleManager.addLifecycle(samplingDiagnosticsAddressSpace);

        deviceAddressSpace = new DeviceAddressSpace(getServer(), this);
        lifecycleManager.addLifecycle(deviceAddressSpace);

        // The startup task is added after deviceAddressSpace exists, because onStartup builds tag
        // nodes into it.
        lifecycleManager.addStartupTask(this::onStartup);
        lifecycleManager.addShutdownTask(this::onShutdown);

        // Subscribe to redundancy updates
        redundancyActivityLevel = deviceContext.getGatewayContext().getRedundancyManager().getCurrentState().getActivityLevel();
        redundancyStateListener = new RedundancyStateListener() {
            @Override
            public void redundancyStateChanged(RedundancyState newState) {
                ActivityLevel prevLevel = redundancyActivityLevel;
                redundancyActivityLevel = newState.getActivityLevel();
                logger.debug(String.format("Redundancy ActivityLevel change: %s -> %s", prevLevel, redundancyActivityLevel));

                // Every level other than Active disconnects. Each state event triggers a connect
                // or a disconnect, even when the level has not changed.
                if (redundancyActivityLevel != ActivityLevel.Active) {
                    transitionToInactive();
                } else {
                    transitionToActive();
                }
            }

            @Override
            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus clusterPeerConnectionStatus) {
            }
        };
        deviceContext.getGatewayContext().getRedundancyManager().addRedundancyStateListener(redundancyStateListener);

        // The device can be found through getDevice as soon as construction ends, before startup()
        // has run.
        INSTANCES.put(getName(), this);
    }

    @NotNull
    public String getName() {
        return deviceContext.getName();
    }

    @NotNull
    @Override
    public String getTypeId() {
        return "com.garvozo.MitsubishiTcpDeviceType";
    }

    @NotNull
    @Override
    public String getStatus() {
        return client.getConnectionState();
    }

    @NotNull
    @Override
    public Optional<SamplingMetrics> getSamplingMetrics() {
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    public final void startup() {
        lifecycleManager.startup();
    }

    /**
     * The executor is stopped and waited on before the client disconnects. The listener is removed
     * next so a later redundancy event cannot reconnect. Then the lifecycles stop, every data item
     * of this device gets a fixed status code, and the device leaves the registry last.
     */
    public final void shutdown() {
        requestExecutor.shutdownBlocking();
        client.disconnect();

        deviceContext.getGatewayContext().getRedundancyManager().removeRedundancyStateListener(redundancyStateListener);

        lifecycleManager.shutdown();

        getDeviceContext().getSubscriptionModel().getDataItems(deviceContext.getName()).forEach(item -> {
            item.setQuality(new StatusCode(1083179008L));
        });

        INSTANCES.remove(getName());
    }

    private void onStartup() {
        // The current level is read again here, not taken from the field.
        ActivityLevel activityLevel = deviceContext.getGatewayContext().getRedundancyManager().getCurrentState().getActivityLevel();
        if (activityLevel == ActivityLevel.Active) {
            transitionToActive();
        }

        // connect() is asynchronous, so tag loading goes ahead without waiting for the connection.
        loadTagsFile();

        // Data items that already existed before startup are passed to onDataItemsCreated.
        onDataItemsCreated(getDeviceContext().getSubscriptionModel().getDataItems(getDeviceContext().getName()));
    }

    private void onShutdown() {

    }

    /**
     * iQR and iQF use the 4E client, Q and L use the 3E client, and F uses the 1E client. Any
     * other series throws IllegalArgumentException.
     */
    private MelsecClient getMelsecClient(MelsecSeries series, MelsecClientConfig config) {
        return switch (series) {
            case iQR, iQF -> new Melsec4EClient(config);
            case Q, L -> new Melsec3EClient(config);
            case F -> new Melsec1EClient(config);
            default -> throw new IllegalArgumentException("series: " + series);
        };
    }

    private void transitionToInactive() {
        logger.debugf("Device %s: Transitioning to Inactive state...", getName());

        // The disconnect is asynchronous. A failure is only logged at debug level and is not
        // retried here.
        client.disconnect().whenComplete((v, ex) -> {
            if (ex != null) {
                logger.debug("Error disconnecting", ex);
            }
        });
    }

    private void transitionToActive() {
        logger.debugf("Device %s: Transitioning to Active state...", getName());

        // The connect is asynchronous. A failure is only logged at debug level. Another attempt
        // comes only from a later Active transition or a new startup.
        client.connect().whenComplete((v, ex) -> {
            if (ex != null) {
                logger.debug("Error connecting", ex);
            }
        });
    }

    @Nullable
    public static MitsubishiTcpDevice getDevice(String deviceName) {
        // Returns null when no device with that name is registered, for example after its
        // shutdown().
        return INSTANCES.get(deviceName);
    }

    public DeviceContext getDeviceContext() {
        return deviceContext;
    }

    public MitsubishiTcpDeviceSettings getDeviceSettings() {
        return deviceSettings;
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

    /**
     * The tag file is created if missing. An IOException from getting or parsing the file only
     * logs a warning, and startup continues with no tag nodes built.
     */
    private void loadTagsFile() {
        try {
            File tagFile = TagCsvFile.getOrCreate(getDeviceContext().getDeviceFolderPath());
            deviceAddressSpace.buildTagNodes(TagCsvParser.parse(tagFile));
        } catch (IOException e) {
            logger.warn("Unable to load tags file", e);
        }
    }
}
