/*
 * Base for a store-and-forward store in which subclasses supply the syncd* methods and the final
 * public methods call them while holding storeLock, so store operations run one at a time. Each
 * successful storeData wakes one thread blocked in waitForData and fires a dataCount property
 * change to registered listeners. The store counts as full once maxRecords is non-negative and
 * either the pending or the quarantined count reaches it, and a full store stops accepting. Before
 * initialization or while faulted, both counts read as zero and the oldest timestamp as
 * Long.MAX_VALUE.
 */
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.history.BasicDataStoreStatus;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStore;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.TransactionSet;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;
import com.garvozo.ignition.gateway.history.sf.sinks.AbstractSink;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.List;

public abstract class AbstractStore extends AbstractSink implements DataStore {
    protected int storeAttemptsBeforeFailure = 2;
    private PropertyChangeSupport dataCountSupport = new PropertyChangeSupport(this);
    protected final Object storeLock = new Object();
    /**
     * Old value for the next dataCount event; starting at -1 makes the first real count differ
     * from it, so that first event is delivered.
     */
    private Integer lastNotifiedDataCount = -1;
    private BasicDataStoreStatus status;
    /**
     * A negative value means no limit, and isFull then never reports full.
     */
    protected int maxRecords = -1;

    public AbstractStore(String pipelineName) {
        super(pipelineName);
    }

    public void startup() {
        this.status = new BasicDataStoreStatus(supportsQuarantine());
        this.status.setMaxRecords(this.getMaxRecords());
        super.startup();
    }

    protected void uninitialize() {
        super.uninitialize();
        // Wakes one thread blocked in waitForData so it is not left waiting after the store is
        // uninitialized.
        synchronized (this.storeLock) {
            this.storeLock.notify();
        }

    }

    protected Object getStoreLock() {
        return this.storeLock;
    }

    public int getMaxRecords() {
        return this.maxRecords;
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
        // The status object exists only after startup, which copies the current maxRecords into
        // it, so a limit set earlier is not lost.
        if (this.status != null) {
            this.status.setMaxRecords(maxRecords);
        }

    }

    protected boolean isFull() {
        // Example: with maxRecords 1000, 400 pending and 1000 quarantined, the store is full; with
        // maxRecords 0 it is always full, since counts are never below zero.
        return this.getMaxRecords() >= 0 && (this.getDataCount() >= this.getMaxRecords() || this.getQuarantinedDataCount() >= this.getMaxRecords());
    }

    public boolean isAccepting() {
        return super.isAccepting() && !this.isFull();
    }

    protected abstract boolean supportsQuarantine();

    public BasicDataStoreStatus getStoreStatus() {
        return this.status;
    }

    protected abstract String getDescriptionKey();

    public List<DataSinkInformation> getInfo() {
        DefaultDataSinkInfo ret = new DefaultDataSinkInfo();
        this.status.setPendingCount(this.getDataCount());
        this.status.setQuarantinedCount(this.getQuarantinedDataCount());
        ret.setDescriptionKey(this.getDescriptionKey());
        ret.setIsAvailable(this.isAccepting());
        ret.setIsStore(true);
        ret.setStatus(this.status);
        this.addMessages(ret);
        return List.of(ret);
    }

    protected void addMessages(DefaultDataSinkInfo info) {
        // The full-cache message is added only when availability, taken from isAccepting in
        // getInfo, is false and the store is full.
        if (!info.isAvailable() && this.isFull()) {
            info.addMessage(new LocalizedString("StoreAndForward.Errors.DataCacheFull", new Object[0]));
        }

    }

    public void addDataCountChangeListener(PropertyChangeListener listener) {
        this.dataCountSupport.addPropertyChangeListener(listener);
    }

    public void removeDataCountChangeListener(PropertyChangeListener listener) {
        this.dataCountSupport.removePropertyChangeListener(listener);
    }

    protected void notifyDataCountChanged(Integer newCount) {
        // PropertyChangeSupport skips the event when the old and new counts are equal, so
        // listeners hear only real changes.
        this.dataCountSupport.firePropertyChange(new PropertyChangeEvent(this, "dataCount", this.lastNotifiedDataCount, newCount));
        this.lastNotifiedDataCount = newCount;
    }

    public boolean acceptsData(HistoryFlavor dataType) {
        return true;
    }

    public boolean isLicensedFor(HistoryFlavor dataType) {
        return true;
    }

    protected void notifyDataStored() {
        synchronized (this.storeLock) {
            this.storeLock.notify();
        }

        // The count notification runs after the lock is released; getDataCount then takes
        // storeLock again on its own.
        this.notifyDataCountChanged(this.getDataCount());
    }

    protected void waitForData() throws InterruptedException {
        synchronized (this.storeLock) {
            // Returns after a notify from notifyDataStored or uninitialize, or after a spurious
            // wakeup, so callers must check the store state again.
            this.storeLock.wait();
        }
    }

    public final int getDataCount() {
        if (this.isInitialized() && !this.isFaulted()) {
            synchronized (this.storeLock) {
                return this.syncdGetDataCount();
            }
        } else {
            return 0;
        }
    }

    public final int getQuarantinedDataCount() {
        if (this.isInitialized() && !this.isFaulted()) {
            synchronized (this.storeLock) {
                return this.syncdGetQuarantinedDataCount();
            }
        } else {
            return 0;
        }
    }

    public final long getOldestTimestamp() {
        if (this.isInitialized() && !this.isFaulted()) {
            synchronized (this.storeLock) {
                return this.syncdGetOldestTimestamp();
            }
        } else {
            // ForwarderThread's test oldestData < now then fails, so a store that is not ready
            // never triggers an age-based forward.
            return Long.MAX_VALUE;
        }
    }

    protected abstract int syncdGetDataCount();

    protected abstract int syncdGetQuarantinedDataCount();

    protected abstract long syncdGetOldestTimestamp();

    public final TransactionSet takeNext(boolean wait, int desiredTransactionSize, Date olderThan) throws InterruptedException {
        synchronized (this.storeLock) {
            TransactionSet ret = this.syncdTakeNext(wait, desiredTransactionSize, olderThan);
            if (this.getLogger().isDebugEnabled()) {
                // A null set is logged as zero points and zero transactions;
                // desiredTransactionSize is the caller's request, such as ForwarderThread's
                // forwardCount.
                this.getLogger().debug(String.format("Providing transaction set of %d data points [%d transactions of %d requested] for forward. ", ret == null ? 0 : ret.getDataCount(), ret == null ? 0 : ret.size(), desiredTransactionSize));
            }

            return ret;
        }
    }

    protected abstract TransactionSet syncdTakeNext(boolean wait, int desiredTransactionSize, Date olderThan) throws InterruptedException;

    public final void storeData(HistoricalData data) throws Exception {
        if (data == null) {
            // Null data is ignored: nothing is stored and no listener or waiting thread is
            // notified.
            return;
        }

        // Taken before the lock is acquired, so the traced time also includes any wait for
        // storeLock.
        long start = System.currentTimeMillis();

        synchronized (this.storeLock) {
            this.syncdStoreData(data);
        }

        if (this.getLogger().isTraceEnabled()) {
            this.getLogger().trace(String.format("Historical data of size %d stored in %d ms", data.getDataCount(), System.currentTimeMillis() - start));
        }

        // Reached only if syncdStoreData did not throw, so a failed store wakes no waiter and
        // fires no count change.
        this.notifyDataStored();
    }

    protected abstract void syncdStoreData(HistoricalData data) throws Exception;
}
