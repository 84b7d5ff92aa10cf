package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.history.DataStore;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.HistoryFlavor;
import com.garvozo.ignition.gateway.history.QuarantineManager;
import com.garvozo.ignition.gateway.history.TransactionSet;
import com.garvozo.ignition.gateway.history.forwarders.ForwarderThread;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stores data to a primary datasink. When successfully forwarded, data can be stored to/forwarded from a secondary
 * datasink.
 * <p>
 * If noPrimaryFallback is set, data is only taken from the secondary store and the primary store's data is not
 * counted.
 */
public class MultiStageStore extends AbstractStore {
    DataStore primaryStore;
    DataStore secondaryStore;
    ForwarderThread forwarder;
    DataCountListener listener = new DataCountListener();
    boolean noPrimaryFallback;

    public MultiStageStore(String pipelineName, DataStore primary, DataStore secondary, long forwardAge,
                           int forwardCount, boolean noPrimaryFallback) {
        super(pipelineName);
        this.primaryStore = primary;
        this.secondaryStore = secondary;
        this.noPrimaryFallback = noPrimaryFallback;

        forwarder = new ForwarderThread(primaryStore, secondaryStore, forwardAge, forwardCount, null,
            pipelineName, "CacheStorage");
        // The forwarder does not block waiting for data; the store lock is notified by
        // DataCountListener when either store's count changes.
        forwarder.setWaitForData(false); // We run when the data count changes.
        // The forwarder shares this store's lock, so forwarding and takes from this store do not
        // overlap.
        forwarder.setForwardLock(getStoreLock());

        // In no-primary-fallback mode, primary count changes neither wake waiters nor count toward
        // the total.
        if (!noPrimaryFallback)
            primaryStore.addDataCountChangeListener(listener);
        secondaryStore.addDataCountChangeListener(listener);
    }

    @Override
    protected String getDescriptionKey() {
        return "Multistage Store";
    }

    @Override
    public boolean isAccepting() {
        // Acceptance depends only on the primary, since all new data is stored there.
        return primaryStore.isAccepting();
    }

    @Override
    public List<DataSinkInformation> getInfo() {
        List<DataSinkInformation> ret = new ArrayList<DataSinkInformation>();
        List<DataSinkInformation> l = primaryStore.getInfo();
        if (l != null && l.size() > 0)
            ret.addAll(l);
        l = secondaryStore.getInfo();
        if (l != null && l.size() > 0)
            ret.addAll(l);
        return ret;
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        //Secondary should always be where we set the quarantine manager.
        return secondaryStore.getQuarantineManager();
    }

    protected void initialize() throws Exception {
        primaryStore.startup();
        secondaryStore.startup();
        forwarder.start();
    }

    @Override
    public void shutdown() {
        // The base shutdown runs first, then the forwarder stops before the stores it moves data
        // between are shut down.
        super.shutdown();
        forwarder.shutdown();
        primaryStore.shutdown();
        secondaryStore.shutdown();
    }

    @Override
    public boolean acceptsData(HistoryFlavor dataType) {
        return primaryStore.acceptsData(dataType) && secondaryStore.acceptsData(dataType);
    }

    @Override
    protected int syncdGetDataCount() {
        return secondaryStore.getDataCount() + (noPrimaryFallback ? 0 : primaryStore.getDataCount());
    }

    @Override
    protected int syncdGetQuarantinedDataCount() {
        // Quarantine counts are summed from both stores; a store without a quarantine manager adds
        // zero.
        int ret = primaryStore.getQuarantineManager() == null ? 0 : primaryStore.getQuarantineManager().getQuarantinedDataCount();
        ret += secondaryStore.getQuarantineManager() == null ? 0 : secondaryStore.getQuarantineManager().getQuarantinedDataCount();
        return ret;
    }

    @Override
    protected boolean supportsQuarantine() {
        return false;
    }

    @Override
    protected long syncdGetOldestTimestamp() {
        if (noPrimaryFallback) {
            return secondaryStore.getOldestTimestamp();
        }

        // When we're not in no-primary fallback mode, we need to ask both stores for the age since we want the oldest
        // data from either store.

        long p = primaryStore.getOldestTimestamp();
        long s = secondaryStore.getOldestTimestamp();

        // The oldest timestamp is the smaller of the two; a store with no data can be expected to
        // report a large value.
        return (p < s ? p : s);
    }

    @Override
    protected void syncdStoreData(HistoricalData data) throws Exception {
        primaryStore.storeData(data);
    }

    @Override
    protected TransactionSet syncdTakeNext(boolean wait, int desiredTransactionSize, Date olderThan)
        throws InterruptedException {
        TransactionSet ret = null;
        int sizeFromSecondary = 0;

        // If we need to wait, try to grab it from the secondary, primary, and then wait on our lock since that
        // will give us notification when primary OR secondary gets data.

        while (ret == null) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Taking data for forward. Primary count: %d, secondary count: %d, allow primary access=%s, wait=%s", primaryStore.getDataCount(), secondaryStore.getDataCount(), !noPrimaryFallback, wait));
            }

            // The secondary is taken first without blocking, so data already moved there leaves
            // before newer primary data.
            ret = secondaryStore.takeNext(false, desiredTransactionSize, olderThan);
            if (ret != null && ret.size() > 0)
                sizeFromSecondary = ret.getDataCount();

            if (!noPrimaryFallback) {
                // The primary only fills the remainder, e.g. 100 wanted and 60 from secondary asks
                // primary for 40.
                if (sizeFromSecondary < desiredTransactionSize) {
                    TransactionSet temp =
                        primaryStore.takeNext(false, desiredTransactionSize - sizeFromSecondary, olderThan);
                    if (temp != null && temp.size() > 0) {
                        if (ret != null) {
                            ret.addAll(temp);
                        }
                        else {
                            ret = temp;
                        }
                    }
                }
            }

            if (!wait || ret != null)
                return ret;

            // The wait is released by DataCountListener whenever either listened store's count
            // changes, and the loop then retries both stores.
            getStoreLock().wait();
        }
        return ret;
    }

    @Override
    protected void notifyDataStored() {
        // The store lock is notified by the DataCountListener instead.
    }

    protected class DataCountListener implements PropertyChangeListener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            //	Notify that some data exists! Note that even though the primary store may have added the data,
            // it is the secondary store that is forwarding it on, so this is appropriate.
            synchronized (getStoreLock()) {
                getStoreLock().notify();
            }
            // The reported count is this store's combined count, not that of the store that
            // changed.
            notifyDataCountChanged(getDataCount());
        }
    }

}
