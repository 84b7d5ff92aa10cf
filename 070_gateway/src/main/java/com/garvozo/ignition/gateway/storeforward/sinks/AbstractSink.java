package com.garvozo.ignition.gateway.storeforward.sinks;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricFilter;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.BatchWriter;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.flavor.util.PersistentFlavorUtils;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DataSinkInformation;
import com.garvozo.ignition.gateway.storeforward.sinks.info.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.storeforward.sinks.info.SinkStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.NonNull;

/**
 * Generic abstract class to define common methods and properties for all {@link DataSink}s.
 *
 * @param <T> The type param for the {@link PersistentData} object that this abstract {@link DataSink} provides storage 
 *            routines for.
 */
public abstract class AbstractSink<T extends PersistentData> implements DataSink<T> {

    private final GatewayContext context;
    private final AtomicReference<Exception> faultError = new AtomicReference<>();
    private final AtomicReference<StorageKey> storageKey;

    private LoggerEx log;
    protected final PersistentFlavor<T> flavor;
    protected final String id;
    protected AtomicReference<SinkStatus> status = new AtomicReference<>(SinkStatus.STOPPED);
    protected Meter storeMetric;
    protected int batchSize;

    protected AbstractSink(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor, int batchSize) {
        // The sink key, flavor and context are required; a null value fails here and not later in
        // a lifecycle call.
        this.context = Objects.requireNonNull(context, "GatewayContext must be defined when constructing sink!");
        Objects.requireNonNull(storageKey, "Sink must have storageKey defined!");
        this.storageKey = new AtomicReference<>(storageKey);
        this.id = storageKey.sinkId();
        this.flavor = Objects.requireNonNull(flavor, "Flavor must be defined when constructing sink!");
        // Zero or negative becomes Integer.MAX_VALUE. The writer then flushes only on explicit
        // flush or close, and the datasource sink stores everything in one group.
        this.batchSize = batchSize <= 0 ? Integer.MAX_VALUE : batchSize; // negative value or zero implies "no limit"

        // The meter name comes from getMetricPrefix, which calls the abstract getTypeDescription
        // while the subclass constructor has not run yet. Overrides must not depend on subclass
        // fields.
        storeMetric = new MetricBuilder()
            .registry(context.getMetricRegistry())
            .name(getMetricPrefix(), "store-throughput")
            .units("datapoints/second")
            .getOrAddMeter();
    }

    protected AbstractSink(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor) {
        this(context, storageKey, flavor, 1);
    }

    /**
     * Performs gateway-scoped configuration at the start up event.
     */
    @Override
    public final synchronized void startup() {
        // updateStatus returns false when the status is already STARTED, so a repeated startup
        // does not run onStartup twice. It does not check the state it moves from.
        if (updateStatus(SinkStatus.STARTED)) {
            getLogger().debugf("Starting data sink '%s'.", id);
            try {
                onStartup();
            } catch (Exception e) {
                onFailure(e);
            }
        }
    }

    protected synchronized void onStartup() {
        // default impl to perform custom startup logic, if needed.
    }

    /**
     * Performs gateway-scoped configuration operations when the underlying service is reporting an appropriate state.
     * For example, in the case of a datasource or database, the sink has some concept of when the target is usable,
     * versus when it is under maintenance, or not carrying out meaningful work.
     * <br/><br/>
     * Moves the sink to the accepting state unless {@link #onInitialize()} fails, in which case the sink is faulted.
     * Subclasses customize this step through {@link #onInitialize()}.
     */
    protected final synchronized void initialize() {
        // faultError is cleared before the hook so a fault from an earlier cycle does not block
        // ACCEPTING. onFailure moves the sink to FAULTED and records the error, which skips the
        // step below.
        if (updateStatus(SinkStatus.INITIALIZING)) {
            getLogger().debugf("Initializing data sink '%s", id);
            faultError.set(null);
            try {
                onInitialize();
            } catch (Exception e) {
                onFailure(e);
            }
            // The check has to follow the hook, because onFailure sets the error after the status
            // changes.
            if (faultError.get() == null) {
                updateStatus(SinkStatus.ACCEPTING);
            }
        }
    }
    
    protected synchronized void onInitialize() throws Exception {
        // subclass hook
    }

    /**
     * Performs clean-up operations when the underlying service is reporting an inappropriate state.
     * For example, in the case of a datasource or database, the sink has some concept of when the target is usable,
     * versus when it is under maintenance, or not carrying out meaningful work.
     */
    protected final synchronized void uninitialize() {
        // Unlike initialize, exceptions thrown by onUninitialize are not caught and reach the
        // caller.
        if (updateStatus(SinkStatus.UNINITIALIZED)) {
            getLogger().debugf("Uninitializing data sink '%s'.", id);
            onUninitialize();
        }
    }
    
    protected synchronized void onUninitialize() {
        // subclass hook
    }

    /**
     * Performs any clean-up operations at the gateway-scope. 
     */
    @Override
    public final synchronized void shutdown() {
        // Only the first shutdown runs onShutdown. Datasource status changes are ignored once the
        // sink is STOPPED.
        if (updateStatus(SinkStatus.STOPPED)) {
            getLogger().debugf("Shutting down data sink '%s'.", id);
            onShutdown();
        }
    }
    
    /**
     * Removes every metric whose name starts with this sink's prefix. Sinks sharing a prefix with
     * this one lose their metrics as well.
     */
    protected synchronized void onShutdown() {
        // cleanup metrics
        context.getMetricRegistry().removeMatching(MetricFilter.startsWith(getMetricPrefix()));
    }

    /**
     * Logs a critical failure that has prevented the {@link DataSink} from delivering data, moves the sink to the
     * faulted state and records the error.
     */
    protected synchronized void onFailure(Exception exception) {
        getLogger().errorf("Data sink '%s' has encountered critical failure.", id, exception);
        updateStatus(SinkStatus.FAULTED);
        // The error is set after the status changes to FAULTED; initialize reads it only after the
        // hook returns, so the order does not affect it.
        faultError.set(exception);
    }

    /**
     * Returns whether this {@link DataSink} is currently accepting data.
     *
     * @return A boolean indicating if this sink is at an appropriate state to begin the "storing data" lifecycle.
     */
    @Override
    public synchronized boolean isAccepting() {
        return status.get() == SinkStatus.ACCEPTING;
    }

    /**
     * Gets the default {@link BatchWriter} implementation that serves as a proxy to this
     * {@link AbstractSink}'s {@link #storeData(List)} implementation, buffering data until the sink's batch size is
     * reached. Sinks that need different behavior should override this method to return a customized writer.
     */
    @Override
    public BatchWriter<T> getWriter() {
        // Every call returns a new writer with its own buffer, which starts from the sink's
        // current batch size.
        return new SinkWriter(batchSize);
    }

    @Override
    public DataSinkInformation getInfo() {
        return DefaultDataSinkInfo.newBuilder()
            .description(getTypeDescription())
            .status(status.get())
            .storeMetric(storeMetric)
            .supportedFlavor(getSupportedFlavor())
            .storageKey(getStorageKey())
            .build();
    }

    @Override
    public PersistentFlavor<T> getSupportedFlavor() {
        return flavor;
    }


    /**
     * Compares the given flavor to this sink's supported flavor.
     */
    @Override
    public QualityCode validateFlavor(PersistentFlavor<?> flavor) {
        return PersistentFlavorUtils.compareFlavors(this.flavor, flavor) ? QualityCode.Good : QualityCode.Bad_NotFound;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{identifier='" + getStorageKey() + "', type=" + getTypeDescription() + "}";
    }

    public StorageKey getStorageKey() {
        return this.storageKey.get();
    }

    public Optional<Exception> getFaultError() {
        return Optional.ofNullable(faultError.get());
    }

    protected GatewayContext getContext() {
        return this.context;
    }

    protected String getMetricPrefix() {
        StorageKey storageKey = getStorageKey();
        // Lowercased, so keys differing only in case share one metric prefix.
        return String.format(
            "storeforward.%s.%s.%s.%s",
            storageKey.engineId(),
            flavor.signature(),
            storageKey.sinkId(),
            getTypeDescription()
        ).toLowerCase();
    }

    protected abstract @NonNull LocalizedString getTypeDescription();

    protected LoggerEx getLogger() {
        if (log == null) {
            log = createLogger();
        }
        return log;
    }

    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder()
            .mdcContext("sink", id)
            .build("store.forward.sink." + getClass().getSimpleName());
    }

    protected void markStoreMetric(int count) {
        if ((storeMetric != null) && (count > 0)) {
            storeMetric.mark(count);
        }
    }

    protected boolean updateStatus(SinkStatus status) {
        // Set without a condition: any state can move to any other, and only a repeat of the same
        // state reports false.
        SinkStatus previous = this.status.getAndSet(status);
        
        return previous != status;
    }


    protected class SinkWriter implements BatchWriter<T> {

        /**
         * Guarded by its own monitor, not the sink's. Flush holds this lock during the whole
         * store, so queueing blocks while data is written.
         */
        final List<T> dataQueue = new ArrayList<>();
        int batchSize;
        private int bufferedSize;

        public SinkWriter(int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public void setBatchSize(int batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public boolean queueData(T data) throws Exception {
            return queueData(List.of(data));
        }

        @Override
        public boolean queueData(List<T> data) throws Exception {
            synchronized (dataQueue) {
                dataQueue.addAll(data);
                bufferedSize += sizeOf(data);
                // A batch size of zero or less flushes on every queue call, because bufferedSize
                // is always at least zero.
                if (bufferedSize >= batchSize) {
                    // A storage failure propagates out of queueData after the buffer has been
                    // cleared, so the failed data is not queued again.
                    flush(); // will "trigger" the sink's underlying store implementation.
                    return true;
                }
            }
            return false;
        }

        @Override
        public void flush() throws Exception {
            synchronized (dataQueue) {
                if (dataQueue.isEmpty()) {
                    return; // nothing to do
                }
                List<T> batch = new ArrayList<>(dataQueue);
                dataQueue.clear();
                bufferedSize = 0;

                // the sink stores using this writer's batch size for the duration of the call
                final int originalBatchSize = AbstractSink.this.batchSize;
                AbstractSink.this.batchSize = this.batchSize;
                try {
                    AbstractSink.this.storeData(batch);
                } finally {
                    // Restored even on failure so the sink's own batch size survives a failed
                    // flush.
                    AbstractSink.this.batchSize = originalBatchSize;
                }
            }
        }


        @Override
        public void close() throws Exception {
            flush();
        }

        protected int sizeOf(List<T> data) {
            return data.size();
        }
    }
}
