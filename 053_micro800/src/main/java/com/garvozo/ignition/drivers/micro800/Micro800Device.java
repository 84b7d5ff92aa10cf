/*
 * Runs one Micro800 controller connection inside the OPC UA server. The constructor builds the
 * EtherNet/IP CIP client, the connection pool, the request executor, the read and write optimizers
 * and three address-space fragments, and registers for redundancy changes. startup and shutdown go
 * through a lifecycle manager: its startup task loads tags from a tags.csv resource and, if the
 * gateway is active or warm, connects and starts browsing. Later redundancy edges call
 * transitionToActive or transitionToInactive, which attach or detach the existing subscription
 * items, the periodic browse-hash request and the browse listener. A static map keyed by device
 * name lets other code look up a running instance.
 */
package com.garvozo.ignition.drivers.micro800;

import com.digitalpetri.enip.EtherNetIpClientConfig;
import com.digitalpetri.enip.cip.CipClient;
import com.digitalpetri.enip.cip.CipConnectionPool;
import com.digitalpetri.enip.cip.epath.EPath;
import com.digitalpetri.enip.cip.epath.EPathSegment;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.micro800.browse.Micro800BrowseState;
import com.garvozo.ignition.drivers.micro800.browse.Micro800BrowseStateManager;
import com.garvozo.ignition.drivers.micro800.browse.Micro800BrowseStateManager.BrowseStateListener;
import com.garvozo.ignition.drivers.micro800.cip.Micro800CipConnectionFactory;
import com.garvozo.ignition.drivers.micro800.diagnostics.Micro800DiagnosticsAddressSpace;
import com.garvozo.ignition.drivers.micro800.opcua.Micro800DeviceAddressSpace;
import com.garvozo.ignition.drivers.micro800.requests.ReadBrowseHashRequest;
import com.garvozo.ignition.drivers.micro800.requests.ReadOptimizer;
import com.garvozo.ignition.drivers.micro800.requests.WriteOptimizer;
import com.garvozo.ignition.drivers.micro800.tags.Micro800DataType;
import com.garvozo.ignition.drivers.micro800.tags.Micro800Tag;
import com.garvozo.ignition.drivers.micro800.tags.address.Micro800AddressParser;
import com.garvozo.ignition.drivers.micro800.util.ConnectionPathParser;
import com.garvozo.ignition.drivers.micro800.util.tags.Micro800TagRecord;
import com.garvozo.ignition.drivers.micro800.util.tags.Micro800TagRecordCsvParser;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsAddressSpace;
import com.garvozo.ignition.gateway.opcua.drivers.diagnostics.SamplingDiagnosticsBus;
import com.garvozo.ignition.gateway.opcua.drivers.requests.RequestExecutor;
import com.garvozo.ignition.gateway.opcua.drivers.requests.ScheduledRequest;
import com.garvozo.ignition.gateway.opcua.server.api.Device;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceContext;
import com.garvozo.ignition.gateway.opcua.server.api.OpcUa;
import com.garvozo.ignition.gateway.opcua.server.api.SamplingMetrics;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceComposite;
import org.eclipse.milo.opcua.sdk.server.AddressSpaceFragment;
import org.eclipse.milo.opcua.sdk.server.LifecycleManager;
import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;
import org.eclipse.milo.opcua.stack.core.types.builtin.StatusCode;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class Micro800Device extends AddressSpaceComposite implements Device {

    /**
     * Vendor ID and serial number passed to the EtherNet/IP client config in the constructor.
     */
    public static final int CIP_VENDOR_ID = 0x00000455;
    public static final int CIP_VENDOR_SERIAL = 8;

    /**
     * Live devices keyed by device name. The constructor fills it and onShutdown removes the
     * entry. A second device with the same name replaces the first entry, and removal is by name
     * only.
     */
    private static final ConcurrentHashMap<String, Micro800Device> INSTANCES = new ConcurrentHashMap<>();

    private final LoggerEx logger;
    private final LifecycleManager lifecycleManager = new LifecycleManager();

    private final DeviceContext deviceContext;
    private final Micro800DeviceConfig deviceConfig;
    private final RequestExecutor requestExecutor;
    private final ReadOptimizer readOptimizer;
    private final WriteOptimizer writeOptimizer;

    private final CipClient client;
    private final CipConnectionPool connectionPool;

    private final Micro800BrowseStateManager browseStateManager;

    private final BrowseStateListener browseStateListener;

    /**
     * Tags found by the most recent completed browse, used to work out which nodes a new browse
     * must remove. Tags loaded from tags.csv are never added here, so a browse never removes their
     * nodes.
     */
    private final Set<Micro800Tag> browsedTags = ConcurrentHashMap.newKeySet();

    /**
     * Holds the periodic browse-hash request while active so transitionToInactive and onShutdown
     * can cancel it. getAndSet(null) means only one of them sees and cancels a given request.
     */
    private final AtomicReference<ScheduledRequest> readBrowseHashRequestRef = new AtomicReference<>(null);

    private final SamplingDiagnosticsAddressSpace samplingDiagnosticsAddressSpace;
    private final Micro800DiagnosticsAddressSpace micro800DiagnosticsAddressSpace;
    private final Micro800DeviceAddressSpace micro800DeviceAddressSpace;

    private final RedundancyStateListener redundancyStateListener;

    /**
     * Written by the redundancy listener and read by startup and the data-item callbacks; volatile
     * so each read sees the latest level.
     */
    private volatile ActivityLevel currentActivityLevel;

    public Micro800Device(DeviceContext deviceContext, Micro800DeviceConfig deviceConfig) {
        super(deviceContext.getServer());

        this.deviceContext = deviceContext;
        this.deviceConfig = deviceConfig;

        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", deviceContext.getName())
            .build(getClass().getName());

        // An explicit local bind address is applied only when one is configured; port 0 lets the
        // operating system choose the local port.
        var config = EtherNetIpClientConfig.builder(deviceConfig.connectivity().hostname())
            .setPort(deviceConfig.connectivity().port())
            .setBootstrapConsumer(b -> {
                if (!TypeUtilities.isNullOrEmpty(deviceConfig.connectivity().localAddress())) {
                    b.localAddress(deviceConfig.connectivity().localAddress(), 0);
                }
            })
            .setVendorId(CIP_VENDOR_ID)
            .setSerialNumber(CIP_VENDOR_SERIAL)
            .setTimeout(Duration.ofMillis(deviceConfig.connectivity().timeout()))
            .setEventLoop(OpcUa.SHARED_EVENT_LOOP)
            .setExecutor(OpcUa.SHARED_EXECUTOR)
            .setWheelTimer(OpcUa.SHARED_WHEEL_TIMER)
            .setLazy(false)
            .setPersistent(true)
            .build();

        // The same concurrentRequests value also sizes the connection pool below. The executor is
        // started before anything can offer requests to it.
        this.requestExecutor = RequestExecutor.create(
            deviceConfig.advanced().concurrentRequests(),
            deviceConfig.advanced().writePriorityRatio()
        );
        requestExecutor.startupBlocking();

        // Falls back to an empty path when none is configured or parsing fails, as
        // getConnectionPath shows.
        var connectionPath = new EPath.PaddedEPath(getConnectionPath(deviceConfig));

        this.client = new CipClient(config, connectionPath);

        var connectionFactory = new Micro800CipConnectionFactory(
            client,
            connectionPath,
            deviceConfig.advanced().cipConnectionSize(),
            deviceConfig.advanced().cipConnectionTimeout()
        );

        this.connectionPool = new CipConnectionPool(
            deviceConfig.advanced().concurrentRequests(),
            connectionFactory
        );

        this.readOptimizer = new ReadOptimizer(
            client,
            connectionPool,
            deviceConfig.advanced().cipConnectionSize(),
            hasConnectionPath(),
            deviceContext.getName()
        );
        this.writeOptimizer = new WriteOptimizer(
            client,
            connectionPool,
            deviceContext.getName()
        );

        this.browseStateManager = new Micro800BrowseStateManager(this);
        // Registered only while active or warm, in transitionToActive, and removed in
        // transitionToInactive and onShutdown.
        this.browseStateListener = new BrowseStateListener() {
            @Override
            public void onBrowseCompleted(Micro800BrowseState browseState) {
                var globalTags = browseState.getGlobalTags();

                // Remove nodes that no longer exist on this device
                List<Micro800Tag> tagsToRemove = (List<Micro800Tag>) CollectionUtils.removeAll(browsedTags, globalTags);
                tagsToRemove.forEach(micro800DeviceAddressSpace::removeNode);
                tagsToRemove.forEach(browsedTags::remove);

                // Build nodes for the current global tags
                globalTags.forEach(micro800DeviceAddressSpace::buildNode);

                browsedTags.addAll(globalTags);

                // Clear the subscription model and re-add the existing subscription items
                ReentrantLock lock = micro800DeviceAddressSpace.getSubscriptionModel().getLock();
                // The subscription model is cleared and refilled while its lock is held, so the
                // two steps happen as one under that lock.
                lock.lock();
                try {
                    micro800DeviceAddressSpace.getSubscriptionModel().clear();
                    addExistingSubscriptionItems(micro800DeviceAddressSpace);
                } finally {
                    lock.unlock();
                }
            }

            @Override
            public void onBrowseFailed(Throwable ex) {
                logger.debugf("Browsed failed: %s", ex.getMessage(), ex);

                // Try again in two seconds
                Micro800ModuleHook.SCHEDULER.schedule(
                    browseStateManager::getBrowseState,
                    2_000,
                    TimeUnit.MILLISECONDS
                );
            }

            @Override
            public void onBrowseHashChanged(long oldBrowseHash, long newBrowseHash) {
            }
        };

        // Each fragment is added to the lifecycle manager so it starts and stops with the device.
        this.samplingDiagnosticsAddressSpace = new SamplingDiagnosticsAddressSpace(
            getServer(),
            this,
            deviceContext
        );
        lifecycleManager.addLifecycle(samplingDiagnosticsAddressSpace);

        this.micro800DiagnosticsAddressSpace = new Micro800DiagnosticsAddressSpace(
            getServer(),
            this
        );
        lifecycleManager.addLifecycle(micro800DiagnosticsAddressSpace);

        this.micro800DeviceAddressSpace = new Micro800DeviceAddressSpace(
            getServer(),
            this
        );
        lifecycleManager.addLifecycle(micro800DeviceAddressSpace);

        // set initial activity level
        this.currentActivityLevel = deviceContext.getGatewayContext()
            .getRedundancyManager()
            .getCurrentState()
            .getActivityLevel();

        this.redundancyStateListener = new RedundancyStateListener() {
            public void redundancyStateChanged(RedundancyState newState) {
                ActivityLevel previousActivityLevel = currentActivityLevel;
                currentActivityLevel = newState.getActivityLevel();

                logger.debugf("Redundancy ActivityLevel change: %s -> %s", previousActivityLevel, currentActivityLevel);

                // Only crossings between "active or warm" and any other level act. Active to a
                // warm level does nothing. Active to a level that is neither calls
                // transitionToInactive.
                boolean previouslyActiveOrWarm = isActiveOrWarm(previousActivityLevel);
                boolean currentlyActiveOrWarm = isActiveOrWarm(currentActivityLevel);

                if (!previouslyActiveOrWarm && currentlyActiveOrWarm) {
                    transitionToActive();
                } else if (previouslyActiveOrWarm && !currentlyActiveOrWarm) {
                    transitionToInactive();
                }
            }

            public void redundancyConnStatusChanged(ClusterPeerConnectionStatus clusterStatus) {
            }
        };

        deviceContext.getGatewayContext()
            .getRedundancyManager()
            .addRedundancyStateListener(redundancyStateListener);

        // save static service reference
        INSTANCES.put(deviceContext.getName(), this);

        lifecycleManager.addStartupTask(this::onStartup);
        lifecycleManager.addShutdownTask(this::onShutdown);
    }

    private List<EPathSegment> getConnectionPath(Micro800DeviceConfig deviceConfig) {
        // A null or empty path gives an empty list. A parse failure of any kind is logged and also
        // gives an empty list, so construction continues.
        var connectionPath = deviceConfig.connectivity().connectionPath();

        if (connectionPath != null && !connectionPath.isEmpty()) {
            try {
                return ConnectionPathParser.parseUnsafe(connectionPath);
            } catch (Throwable t) {
                logger.warnf("invalid connection path: %s", connectionPath, t);
                logger.warn("defaulting to blank connection path");

                return List.of();
            }
        } else {
            return List.of();
        }
    }

    public void startup() {
        lifecycleManager.startup();
    }

    public void shutdown() {
        lifecycleManager.shutdown();
    }

    /**
     * Tags are loaded before the active transition so configured tag nodes exist before existing
     * subscription items are re-added.
     */
    private void onStartup() {
        loadTagConfig();

        if (isActiveOrWarm(currentActivityLevel)) {
            transitionToActive();
        }
    }

    /**
     * Repeats the inactive teardown, then also stops the executor, forgets browsed tags and
     * unregisters the redundancy listener. The listener is removed first so a browse that finishes
     * during shutdown does not rebuild nodes.
     */
    private void onShutdown() {
        browseStateManager.removeBrowseStateListener(browseStateListener);
        browseStateManager.setIdle();

        var scheduledRequest = readBrowseHashRequestRef.getAndSet(null);
        if (scheduledRequest != null) {
            scheduledRequest.cancel();
        }

        removeExistingSubscriptionItems(samplingDiagnosticsAddressSpace);
        removeExistingSubscriptionItems(micro800DiagnosticsAddressSpace);
        removeExistingSubscriptionItems(micro800DeviceAddressSpace);

        // Shut down only after the browse-hash request is cancelled.
        requestExecutor.shutdownBlocking();

        browsedTags.clear();

        deviceContext.getGatewayContext()
            .getRedundancyManager()
            .removeRedundancyStateListener(redundancyStateListener);

        // Not awaited here, unlike transitionToInactive, which waits up to one second.
        client.disconnect();

        // remove static service reference
        INSTANCES.remove(deviceContext.getName());
    }

    private boolean isActiveOrWarm(ActivityLevel activityLevel) {
        return activityLevel == ActivityLevel.Active || activityLevel.isWarm();
    }

    private void transitionToActive() {
        logger.debug("Transitioning to Active state...");

        // Asynchronous; this method does not wait for it. A connect failure is only logged, and
        // the subscription and browse steps below still run.
        client.connect()
            .whenComplete((v, ex) -> {
                if (ex != null) {
                    logger.debug("Error connecting", ex);
                }
            });

        addExistingSubscriptionItems(samplingDiagnosticsAddressSpace);
        addExistingSubscriptionItems(micro800DiagnosticsAddressSpace);
        addExistingSubscriptionItems(micro800DeviceAddressSpace);

        // if auto-rebrowse is enabled, schedule a ReadBrowseHashRequest
        if (deviceConfig.advanced().autoRebrowseEnabled()) {
            // A null hash is ignored. Otherwise the manager compares it with the hash it holds.
            var request = new ReadBrowseHashRequest(this, browseHash -> {
                if (browseHash != null) {
                    browseStateManager.compareBrowseHash(browseHash);
                }
            });
            // Repeats every five seconds. It is stored before being offered so a later transition
            // can find and cancel it.
            readBrowseHashRequestRef.set(new ScheduledRequest(request, Duration.ofSeconds(5)));
            requestExecutor.offer(readBrowseHashRequestRef.get());
        }

        // register a listener so micro800DeviceAddressSpace is updated if anything about the browse state changes
        browseStateManager.addBrowseStateListener(browseStateListener);

        // request the browse state right away
        browseStateManager.getBrowseState();
    }

    private void transitionToInactive() {
        logger.debug("Transitioning to Inactive state...");

        // The listener comes off first so a browse completing during teardown does not touch the
        // address space.
        browseStateManager.removeBrowseStateListener(browseStateListener);
        browseStateManager.setIdle();

        var scheduledRequest = readBrowseHashRequestRef.getAndSet(null);
        if (scheduledRequest != null) {
            scheduledRequest.cancel();
        }

        removeExistingSubscriptionItems(samplingDiagnosticsAddressSpace);
        removeExistingSubscriptionItems(micro800DiagnosticsAddressSpace);
        removeExistingSubscriptionItems(micro800DeviceAddressSpace);

        // Waits at most one second. A timeout or failure is only logged. An interrupt restores the
        // thread's interrupt flag.
        try {
            client.disconnect().get(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.debug("Thread interrupted while disconnecting", e);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.debug("Error disconnecting", e);
        }
    }

    @Override
    public @NonNull String getStatus() {
        // Device status is the CIP client's state string, passed through unchanged.
        return client.getState();
    }

    public Optional<SamplingMetrics> getSamplingMetrics() {
        // Always present, since the diagnostics fragment is created in the constructor.
        return Optional.of(samplingDiagnosticsAddressSpace.getSamplingMetrics());
    }

    public static @Nullable Micro800Device getDevice(String deviceName) {
        return INSTANCES.get(deviceName);
    }

    public DeviceContext getDeviceContext() {
        return deviceContext;
    }

    public Micro800DeviceConfig getDeviceConfig() {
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

    public CipClient getClient() {
        return client;
    }

    public CipConnectionPool getConnectionPool() {
        return connectionPool;
    }

    public SamplingDiagnosticsBus getSamplingDiagnosticsBus() {
        return samplingDiagnosticsAddressSpace.getDiagnosticsBus();
    }

    public Micro800BrowseStateManager getBrowseStateManager() {
        return browseStateManager;
    }

    /**
     * True whenever a non-empty path is configured, even if parsing it failed and an empty path
     * was used.
     */
    public boolean hasConnectionPath() {
        var connectionPath = deviceConfig.connectivity().connectionPath();

        return connectionPath != null && !connectionPath.isEmpty();
    }

    /**
     * A missing tags.csv gives no tags. A failure opening or parsing the file is logged as an
     * error and builds no nodes. A record that fails to convert is logged and skipped, and the
     * other records still load.
     */
    private void loadTagConfig() {
        List<Micro800TagRecord> tagRecords;

        try {
            var inputStream = deviceContext.getDecodedResource().resource()
                .getDataStream("tags.csv")
                .orElse(null);

            if (inputStream != null) {
                try {
                    tagRecords = Micro800TagRecordCsvParser.parse(inputStream);
                } finally {
                    // Closes the stream even if parsing throws.
                    IOUtils.closeQuietly(inputStream);
                }
            } else {
                tagRecords = List.of();
            }
        } catch (Exception e) {
            logger.error("Failed to load tag configuration file", e);
            return;
        }

        List<Micro800Tag> tags = new ArrayList<>();

        for (Micro800TagRecord tagRecord : tagRecords) {
            try {
                tags.add(
                    new Micro800Tag(
                        Micro800AddressParser.parseStaticAddress(tagRecord.address()),
                        Micro800DataType.valueOf(tagRecord.dataType().toUpperCase()).getCipDataType(),
                        tagRecord.dimension(),
                        tagRecord.stringSize(),
                        tagRecord.getAccessLevel()
                    )
                );
            } catch (Exception e) {
                logger.debugf("Failed to load tag record due to exception: %s", tagRecord, e);
            }
        }

        logger.debugf("Building nodes for %s configured tags(s)", tags.size());

        tags.forEach(micro800DeviceAddressSpace::buildNode);
    }

    // region Overridden AddressSpaceComposite methods

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        // Callbacks are dropped while not active or warm. transitionToActive later re-adds every
        // existing item from the subscription model, so items created in the meantime are picked
        // up then. The same applies to the two overrides below.
        if (isActiveOrWarm(currentActivityLevel)) {
            super.onDataItemsCreated(dataItems);
        }
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        if (isActiveOrWarm(currentActivityLevel)) {
            super.onDataItemsModified(dataItems);
        }
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        if (isActiveOrWarm(currentActivityLevel)) {
            super.onMonitoringModeChanged(monitoredItems);
        }
    }
    // endregion

    private void addExistingSubscriptionItems(AddressSpaceFragment addressSpace) {
        // Takes every data item the shared subscription model holds for this device's name and
        // keeps those the fragment's create filter accepts. It then hands them to that fragment as
        // newly created. Failures are only logged, so one fragment failing does not stop the calls
        // for the others.
        try {
            var filter = addressSpace.getFilter();

            List<DataItem> filteredDataItems = deviceContext.getSubscriptionModel()
                .getDataItems(deviceContext.getName()).stream()
                .filter(dataItem -> filter.filterOnCreateDataItem(getServer(), dataItem.getReadValueId()))
                .toList();

            addressSpace.onDataItemsCreated(filteredDataItems);
        } catch (Exception e) {
            logger.debugf(
                "Failed to add existing subscription items to addressSpace=%s",
                addressSpace,
                e
            );
        }
    }

    private void removeExistingSubscriptionItems(AddressSpaceFragment addressSpace) {
        try {
            var filter = addressSpace.getFilter();

            // Uses the fragment's delete filter over the same data items and hands the matches to
            // the fragment as deleted. It then sets each removed item's quality to the fixed
            // status code below. Failures are only logged.
            List<DataItem> filteredDataItems = deviceContext.getSubscriptionModel()
                .getDataItems(deviceContext.getName()).stream()
                .filter(dataItem -> filter.filterOnDataItemsDeleted(getServer(), dataItem.getReadValueId()))
                .toList();

            addressSpace.onDataItemsDeleted(filteredDataItems);

            filteredDataItems.forEach(di -> di.setQuality(new StatusCode(0x40900000L)));
        } catch (Exception e) {
            logger.debugf(
                "Failed to remove existing subscription items from addressSpace=%s",
                addressSpace,
                e
            );
        }
    }

}
