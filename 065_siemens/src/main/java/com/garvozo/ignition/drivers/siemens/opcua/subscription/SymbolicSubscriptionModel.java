/*
 * Keeps the subscription items of a device addressed by symbol name and turns them into batched
 * read requests. Item changes are registered under the model's lock and populated from the symbol
 * table after the lock is released; when no symbols are available they stay unpopulated. A
 * listener added in the constructor runs populateAll on the blocking executor once symbols load,
 * rebuilding and populating every registered item. Each change ends with optimizeAndSchedule, and
 * buildRequests turns the items of each sampling interval into size-bounded batches, one read
 * request per batch.
 */
package com.garvozo.ignition.drivers.siemens.opcua.subscription;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.drivers.siemens.SiemensDevice;
import com.garvozo.ignition.drivers.siemens.SiemensS7Client;
import com.garvozo.ignition.drivers.siemens.SymbolFsm;
import com.garvozo.ignition.drivers.siemens.requests.AsyncRequest;
import com.garvozo.ignition.drivers.siemens.requests.SubscriptionSymbolicReadRequest;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicBatchConfig;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicReadBatcher;
import com.garvozo.ignition.drivers.siemens.requests.SymbolicSizeEstimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.eclipse.milo.opcua.sdk.server.items.DataItem;
import org.eclipse.milo.opcua.sdk.server.items.MonitoredItem;

/**
 * Subscription model for `SYMBOLIC` addressing mode.
 *
 * <p>Items are registered as they arrive from {@code onDataItemsCreated} / {@code onDataItemsModified}
 * and populated right away when symbols are available. Otherwise they await the symbol table
 * (registered as a listener at construction time) and populate on {@code onSymbolsLoaded}.
 */
public class SymbolicSubscriptionModel extends SiemensSubscriptionModel<SymbolicSubscriptionItem> {

    private final SiemensS7Client client;
    private final SymbolFsm symbolFsm;
    /**
     * Runs the blocking work: population after a symbol load, closing of removed items, and the
     * I/O of the read requests built here.
     */
    private final ExecutorService blockingExecutor;
    private final LoggerEx logger;
    private final SymbolicBatchConfig batchConfig;
    private final SymbolicSizeEstimator sizeEstimator;

    public SymbolicSubscriptionModel(SiemensDevice device, SymbolFsm symbolFsm) {
        this(device, device.getClient(), symbolFsm, device.getBlockingExecutor(),
            SymbolicBatchConfig.DEFAULT, SymbolicSizeEstimator.descriptorBased());
    }

    SymbolicSubscriptionModel(SiemensDevice device, SiemensS7Client client,
                              SymbolFsm symbolFsm, ExecutorService blockingExecutor) {
        this(device, client, symbolFsm, blockingExecutor,
            SymbolicBatchConfig.DEFAULT, SymbolicSizeEstimator.descriptorBased());
    }

    SymbolicSubscriptionModel(SiemensDevice device, SiemensS7Client client,
                              SymbolFsm symbolFsm, ExecutorService blockingExecutor,
                              SymbolicBatchConfig batchConfig, SymbolicSizeEstimator sizeEstimator) {
        super(device);
        this.client = client;
        this.symbolFsm = symbolFsm;
        this.blockingExecutor = blockingExecutor;
        this.batchConfig = batchConfig;
        this.sizeEstimator = sizeEstimator;
        this.logger = LoggerEx.newBuilder()
            .mdcContext("device-name", device.getDeviceContext().getName())
            .build("drivers.SiemensSymbolic." + this.getClass().getSimpleName());

        // Registered in the constructor, so a symbol table loaded later still triggers population
        // of everything registered by then; the failure and not-supported callbacks do nothing,
        // which leaves items unpopulated.
        symbolFsm.addListener(new SymbolFsm.Listener() {
            @Override
            public void onSymbolsLoaded(String symbolInfo) {
                try {
                    // Population is handed to the blocking executor rather than run on the
                    // notifying thread; if the executor rejects the task, the exception is
                    // swallowed and this load populates nothing.
                    blockingExecutor.execute(SymbolicSubscriptionModel.this::populateAll);
                } catch (Exception ignored) {
                    // executor shut down
                }
            }

            @Override
            public void onSymbolsLoadFailed(Throwable ex) {}

            @Override
            public void onSymbolsNotSupported() {}

            @Override
            public void onSymbolsUnloaded() {
                // Nothing to do beyond a log line so an unexpected dispose leaves a trace.
                logger.debug("onSymbolsUnloaded: items already invalidated by SymbolContext.dispose");
            }
        });
    }

    @Override
    protected Optional<SymbolicSubscriptionItem> createItem(DataItem dataItem) {
        // Population is deferred to populateNow whenever symbols are available — or to
        // onSymbolsLoaded otherwise.
        return Optional.of(new SymbolicSubscriptionItem(dataItem));
    }

    @Override
    public void onDataItemsCreated(List<DataItem> dataItems) {
        List<SymbolicSubscriptionItem> added;
        // Only registration runs under the lock; population goes through the symbol table and runs
        // after the lock is released.
        synchronized (this) {
            added = addItems(dataItems);
        }
        populateNow(added);
        optimizeAndSchedule();
    }

    @Override
    public void onDataItemsModified(List<DataItem> dataItems) {
        List<SymbolicSubscriptionItem> added;
        synchronized (this) {
            added = addItems(dataItems);
        }
        populateNow(added);
        optimizeAndSchedule();
    }

    @Override
    public void onMonitoringModeChanged(List<MonitoredItem> monitoredItems) {
        Map<Boolean, List<DataItem>> partitioned = partitionBySamplingEnabled(monitoredItems);
        List<SymbolicSubscriptionItem> added;
        synchronized (this) {
            // Items whose sampling is turned off are removed and those with sampling on are added,
            // both in one synchronized block; only the list returned by addItems is then
            // populated.
            removeItems(partitioned.get(false));
            added = addItems(partitioned.get(true));
        }
        populateNow(added);
        optimizeAndSchedule();
    }

    @Override
    protected List<AsyncRequest> buildRequests(long samplingInterval, List<SymbolicSubscriptionItem> items) {
        if (items.isEmpty()) {
            return List.of();
        }
        // Splits the items using the per-item size estimate and the batch config; each batch
        // becomes its own SubscriptionSymbolicReadRequest sharing the client, executor and symbol
        // state machine.
        List<List<SymbolicSubscriptionItem>> batches = SymbolicReadBatcher.split(items, sizeEstimator, batchConfig);
        String deviceName = device.getDeviceContext().getName();
        List<AsyncRequest> requests = new ArrayList<>(batches.size());
        for (List<SymbolicSubscriptionItem> batch : batches) {
            requests.add(new SubscriptionSymbolicReadRequest(client, blockingExecutor, symbolFsm, batch, deviceName));
        }
        return requests;
    }

    @Override
    protected void onItemRemoved(SymbolicSubscriptionItem item) {
        try {
            // Closing runs on the blocking executor, not the caller's thread; a rejected task is
            // ignored, so the item is then not closed.
            blockingExecutor.execute(item::close);
        } catch (Exception ignored) {
            // executor shut down
        }
    }

    /**
     * Populates the given items right away if symbols are available. Otherwise the items wait
     * for {@code onSymbolsLoaded}.
     */
    private void populateNow(List<SymbolicSubscriptionItem> items) {
        if (items.isEmpty()) {
            return;
        }
        try {
            symbolFsm.withSymbols((ctx) -> {
                for (var item : items) {
                    item.populate(ctx);
                }
                return null;
            });
        } catch (Exception ex) {
            // Any exception, including one thrown by an item's populate, is only logged at debug
            // level; the items stay registered and are rebuilt and populated again by populateAll
            // when symbols load.
            logger.debug("populateNow: symbols unavailable; onSymbolsLoaded will catch up", ex);
        }
    }

    /**
     * Re-creates every registered item with a fresh SymbolicSubscriptionItem wrapping the
     * original DataItem, then populates them. Called on the executor after symbols are loaded.
     */
    void populateAll() {
        List<SymbolicSubscriptionItem> freshItems;
        // Under the lock, each map entry keeps its DataItem key and gets a new
        // SymbolicSubscriptionItem as its value, so the items populated below replace whatever was
        // registered before; for example, three registered DataItems yield three fresh items, all
        // populated together.
        synchronized (this) {
            freshItems = new java.util.ArrayList<>(subscribedItems.size());
            for (var e : subscribedItems.entrySet()) {
                var fresh = new SymbolicSubscriptionItem(e.getKey());
                e.setValue(fresh);
                freshItems.add(fresh);
            }
        }
        populateNow(freshItems);
        optimizeAndSchedule();
    }
}
