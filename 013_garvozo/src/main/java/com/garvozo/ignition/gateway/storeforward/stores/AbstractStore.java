/*
 * Gives store-and-forward stores a shared base. Subclasses supply the storage, retrieval, count
 * and timestamp hooks. This class wraps each hook in a read or write lock, registers throughput
 * and count metrics, and wakes consumers when data arrives. Writers call storeData, which stores
 * under the write lock and then signals. Consumers block in waitForData and then take batches
 * through takeNext or the Reader while holding the read lock. The wait flag and its condition
 * always use the real ReentrantReadWriteLock, even when weak locking swaps the read and write
 * locks for no-op DummyLock instances.
 */
package com.garvozo.ignition.gateway.storeforward.stores;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.Reader;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.exceptions.DataStorageException;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.sinks.AbstractSink;
import com.garvozo.ignition.gateway.storeforward.sinks.info.SinkStatus;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataSummary;
import com.garvozo.ignition.gateway.storeforward.stores.info.DefaultDataStoreInfo;
import com.garvozo.ignition.gateway.storeforward.transaction.TransactionSet;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractStore<T extends PersistentData> extends AbstractSink<T> implements DataStore<T> {

    /**
     * Backs readLock and writeLock unless weak locking is chosen. It always guards isDataAvailable
     * and dataAvailableCondition.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock;
    private final Lock writeLock;
    protected final Reader<T> reader = new StoreReader();
    /**
     * Set by notifyDataStored and onUninitialize and cleared by waitForData. It is only touched
     * while rwLock's write lock is held.
     */
    private boolean isDataAvailable = false;
    protected Condition dataAvailableCondition = rwLock.writeLock().newCondition();
    protected Meter takeMetric;

    protected AbstractStore(GatewayContext context, StorageKey storageKey, PersistentFlavor<T> flavor, boolean weakLocking) {
        super(context, storageKey, flavor);
        takeMetric = new MetricBuilder()
            .registry(getContext().getMetricRegistry())
            .name(getMetricPrefix(), "take-throughput")
            .units("datapoints/second")
            .getOrAddMeter();

        // The gauge samples getDataCount, which takes the read lock on each read and reports 0
        // while the sink is not accepting.
        new MetricBuilder()
            .registry(getContext().getMetricRegistry())
            .name(getMetricPrefix(), "data-count")
            .units("datapoints")
            .getOrAddGauge(() -> (double) getDataCount());

        // With weakLocking, store, take and count calls run without mutual exclusion. The
        // wait/notify path is unaffected because it locks rwLock directly.
        if (weakLocking) {
            readLock = new DummyLock();
            writeLock = new DummyLock();
        } else {
            readLock = rwLock.readLock();
            writeLock = rwLock.writeLock();
        }
    }

    protected synchronized void onStartup() {
        initialize();
    }

    protected synchronized void onUninitialize() {
        // Setting the flag and signalling all waiters releases any thread blocked in waitForData,
        // so it sees the shutdown instead of waiting indefinitely.
        rwLock.writeLock().lock();
        try {
            isDataAvailable = true;
            dataAvailableCondition.signalAll();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    protected LoggerEx createLogger() {
        return LoggerEx.newBuilder()
            .mdcContext("store", id)
            .build("store.forward.store." + getClass().getSimpleName().toLowerCase());
    }

    @Override
    public DefaultDataStoreInfo getInfo() {
        return DefaultDataStoreInfo.newBuilder()
            .description(getTypeDescription())
            .status(status.get())
            .storeMetric(storeMetric)
            .takeMetric(takeMetric)
            .supportedFlavor(getSupportedFlavor())
            .pendingSummary(getPendingSummary())
            .storageKey(getStorageKey())
            .build();
    }

    @Override
    public Reader<T> getReader() {
        return reader;
    }

    public final void storeData(List<T> data) throws DataStorageException {
        // A null list is ignored and sends no notification. An empty list still reaches
        // executeDataStorage and notifyDataStored.
        if (data == null) {
            return;
        }

        long start = System.currentTimeMillis();

        acquireWriteLock();
        try {
            executeDataStorage(data);
        } finally {
            releaseWriteLock();
        }

        if (getLogger().isTraceEnabled()) {
            int size = PersistentDataUtil.size(data);
            getLogger().trace(String.format("Historical data of size %d stored in %d ms", size, System.currentTimeMillis() -start));
        }
        // Consumers are signalled only after the storage step has finished and its lock has been
        // released.
        notifyDataStored();
    }

    @NonNull
    public TransactionSet<T> takeNext() throws InterruptedException {
        acquireReadLock();
        try {
            // The default retrieval asks for a batch of 1 with no timestamp limit. The batchSize
            // in the log message below is a separate field, not that 1.
            TransactionSet<T> ret = retrieveNextData();
            getLogger().debugf(
                "Providing '%d' datapoints contained within '%d' transactions." +
                " Total requested batch size is '%d'.",
                ret.getDataCount(),
                ret.getTransactions().size(),
                batchSize);
            return ret;
        } finally {
            releaseReadLock();
        }
    }

    protected TransactionSet<T> retrieveNextData() throws InterruptedException {
        return takeData(null, 1);
    }

    @NonNull
    protected abstract TransactionSet<T> takeData(@Nullable Long maximumTimestamp, int batchSize) throws InterruptedException;

    protected abstract void executeDataStorage(List<T> data) throws DataStorageException;

    protected void acquireReadLock() {
        readLock.lock();
    }

    protected void releaseReadLock() {
        readLock.unlock();
    }

    protected void acquireWriteLock() {
        writeLock.lock();
    }

    protected void releaseWriteLock() {
        writeLock.unlock();
    }

    protected void notifyDataStored() {
        rwLock.writeLock().lock();
        try {
            isDataAvailable = true;
            dataAvailableCondition.signalAll();
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Loops on the flag to absorb spurious wakeups. The flag is cleared before the lock is
     * released, so a store that signals after that is not lost, and the next call blocks until a
     * new store or shutdown.
     */
    @SuppressWarnings("WeakerAccess")
    protected void waitForData() throws InterruptedException {
        rwLock.writeLock().lock();
        try {
            while (!isDataAvailable) {
                dataAvailableCondition.await();
            }
        } finally {
            // Because the flag is cleared in finally, it is also cleared when await is
            // interrupted, so the pending signal is consumed either way.
            isDataAvailable = false;
            rwLock.writeLock().unlock();
        }
    }

    public final int getDataCount() {
        // When the sink is not accepting, no lock is taken and the subclass is not queried.
        if (!isAccepting()) {
            return 0;
        }

        acquireReadLock();
        try {
            return retrieveDataCount();
        } finally {
            releaseReadLock();
        }
    }

    public final long getOldestTimestamp() {
        if (!isAccepting()) {
            // Long.MAX_VALUE here means no timestamp is available. MemoryStore.takeData reads it
            // as an empty store.
            return Long.MAX_VALUE;
        }

        acquireReadLock();
        try {
            return retrieveOldestTimestamp();
        } finally {
            releaseReadLock();
        }
    }

    public final long getRecentTimestamp() {
        if (!isAccepting()) {
            return Long.MAX_VALUE;
        }

        acquireReadLock();
        try {
            return retrieveRecentTimestamp();
        } finally {
            releaseReadLock();
        }
    }

    protected DataSummary getPendingSummary() {
        // Each of the three getters takes and releases the read lock on its own, so the summary is
        // not read under a single lock hold.
        return new DataSummary(getDataCount(), getOldestTimestamp(), getRecentTimestamp());
    }

    protected void markTakeMetric(int count) {
        // A null meter and counts of zero or less are skipped.
        if (takeMetric != null && count > 0) {
            takeMetric.mark(count);
        }
    }

    protected abstract int retrieveDataCount();

    protected abstract long retrieveOldestTimestamp();

    protected abstract long retrieveRecentTimestamp();

    /**
     * Each takeNext or takeData call through this reader acquires a read lock that is still held
     * when it returns, and close releases one hold. Every take must therefore be matched by
     * exactly one close, or writers on the real lock stay blocked.
     */
    protected class StoreReader implements Reader<T> {

        public TransactionSet<T> takeNext() throws Exception {
            AbstractStore.this.acquireReadLock();
            // The inner takeNext takes and releases its own hold, leaving the hold acquired above
            // for close.
            return AbstractStore.this.takeNext();
        }

        @Override
        public TransactionSet<T> takeData(@Nullable Long maximumTimestamp, int batchSize) throws Exception {
            AbstractStore.this.acquireReadLock();
            return AbstractStore.this.takeData(maximumTimestamp, batchSize);
        }

        @Override
        public void close() throws Exception {
            AbstractStore.this.releaseReadLock();
        }

    }

    /**
     * No-op lock used for weak locking: lock and unlock do nothing, and both tryLock forms always
     * return true.
     */
    protected static class DummyLock implements Lock {

        @Override
        public void lock() {
        }

        @Override
        public void lockInterruptibly() {
        }

        @Override
        public boolean tryLock() {
            return true;
        }

        @Override
        public boolean tryLock(long time, @NonNull TimeUnit unit) {
            return true;
        }

        @Override
        public void unlock() {
        }

        @NonNull
        @Override
        public Condition newCondition() {
            // No condition is available from this lock. Waiting code uses rwLock's condition
            // instead.
            throw new UnsupportedOperationException();
        }

    }

}
