/*
 * Holds pending historical data in memory as a FIFO buffer of timestamped entries plus a retry
 * queue, and hands it out in transaction sets that drain retries before the buffer. One counter
 * tracks entries in both lists rather than data points. It is checked against the record limit
 * only when new data is inserted, never when retries are queued. Consecutive groupable data of the
 * same flavor and group are merged into one entry on insert, and groupable data taken together are
 * merged again by group id. Forward transactions created here split out bad data when they
 * complete or fail, then either requeue it at the front with an attempt count or pass it to the
 * quarantine store, dropping it if that fails.
 */
package com.garvozo.ignition.gateway.history.stores;

import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.history.AbstractBulkForwardTransaction;
import com.garvozo.ignition.gateway.history.GroupableData;
import com.garvozo.ignition.gateway.history.HistoricalData;
import com.garvozo.ignition.gateway.history.QuarantineStore;
import com.garvozo.ignition.gateway.history.RetryHistoricalData;
import com.garvozo.ignition.gateway.history.TransactionSet;
import com.garvozo.ignition.gateway.history.sf.BasicDataTransaction;
import com.garvozo.ignition.gateway.history.sf.BasicTransactionSet;
import com.garvozo.ignition.gateway.history.sf.DefaultDataSinkInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;

public class MemoryStore extends AbstractStore {

    /**
     * Data buffer.
     */
    private final LinkedList<DataEntry> buffer = new LinkedList<DataEntry>();

    private final LinkedList<BasicForwardTransaction> retryTransactions = new LinkedList<BasicForwardTransaction>();

    /**
     * Counts entries across buffer and retryTransactions, not data points; each remove and
     * put-back in the take loops adjusts it to match the two lists.
     */
    private int dataCntInStore = 0;

    /**
     * Stays null unless set; without it, data reaching the attempt limit is counted as dropped.
     */
    private QuarantineStore quarantineStore = null;


    public MemoryStore(String pipelineName, int maxRecords) {
        super(pipelineName);
        setMaxRecords(maxRecords);
    }

    /**
     * Set the store where data should be placed if it is determined to be quarantined.
     *
     * @param quarantineStore the data store to be used if data is quarantined.
     */
    public void setQuarantineStore(QuarantineStore quarantineStore) {
        this.quarantineStore = quarantineStore;
    }

    @Override
    protected String getDescriptionKey() {
        return "StoreAndForward.DataSinks.Memory.Name";
    }

    @Override
    protected void addMessages(DefaultDataSinkInfo info) {
        if (!info.isAvailable() && isFull()) {
            info.addMessage(new LocalizedString("StoreAndForward.Errors.MemorySinkFull", new Object[0]));
        }
    }

    @Override
    protected boolean supportsQuarantine() {
        return false;
    }

    @Override
    protected int syncdGetQuarantinedDataCount() {
        return 0;
    }

    @Override
    protected int syncdGetDataCount() {
        return dataCntInStore;
    }

    @Override
    protected void syncdStoreData(HistoricalData data) throws Exception {
        long start = System.currentTimeMillis();
        // insertInBuffer throws when the buffer is full, so the storage metric is updated only for
        // data actually inserted or merged.
        insertInBuffer(data);
        getStoreStatus().getStorageMetric().update(start, data.getDataCount());
    }

    @Override
    protected TransactionSet syncdTakeNext(boolean wait, int desiredTransactionSize, Date olderThan) throws InterruptedException {
        // Blocks only when both lists are empty and the caller asked to wait; otherwise an empty
        // store yields null.
        while (buffer.isEmpty() && retryTransactions.isEmpty() && wait) {
            waitForData();
        }
        long start = System.currentTimeMillis();
        long timestampLimit = olderThan == null ? Long.MAX_VALUE : olderThan.getTime();
        int dataCount = 0;
        // A desired size of zero or less is treated as 1. Sizes count data points and are checked
        // before each take, so a set can overshoot: with a size of 10, 8 points taken and a next
        // entry of 5 points, the set holds 13.
        int tranSize = desiredTransactionSize > 0 ? desiredTransactionSize : 1;
        BasicTransactionSet set = new BasicTransactionSet();
        try {
            while (dataCount < tranSize && !retryTransactions.isEmpty()) {
                BasicForwardTransaction t = retryTransactions.removeFirst();
                dataCntInStore--;
                if (t == null) {
                    break;
                }
                // Retries sit in the order they were queued, so once one is too new, the rest are
                // not taken; the removed transaction is put back at the front.
                if (t.getTimestamp() >= timestampLimit) {
                    retryTransactions.addFirst(t);
                    dataCntInStore++;
                    // Returning here means the buffer is not read in this call.
                    return dataCount > 0 ? set : null;
                }
                set.add(t);
                dataCount += t.getData().getDataCount();
            }
            Map<String, GroupableData> groupableData = new HashMap<String, GroupableData>();
            DataEntry e;
            long groupTimestamp = Long.MAX_VALUE;
            while (dataCount < tranSize && !buffer.isEmpty()) {
                e = buffer.removeFirst();
                dataCntInStore--;
                // An entry at or past the age limit stops the take, and since it was already
                // removed and counted down, it is returned to the buffer and counted again.
                if (e == null) {
                    break;
                }
                if (e.getTimestamp() >= timestampLimit) {
                    buffer.addFirst(e);
                    dataCntInStore++;
                    break;
                }
                // The group timestamp is the earliest of all entries taken, grouped or not.
                // Entries at 100 (group A), 200 (not groupable) and 300 (group A) give a
                // transaction at 200 and one merged group A transaction stamped 100.
                groupTimestamp = Math.min(groupTimestamp, e.getTimestamp());
                if (e.getData() instanceof GroupableData) {
                    // Merging here keys on group id alone, while insertInBuffer also requires a
                    // matching flavor.
                    String id = ((GroupableData) e.getData()).getGroupId();
                    GroupableData g = groupableData.get(id);
                    if (g == null) {
                        groupableData.put(id, (GroupableData) e.getData());
                    }
                    else {
                        groupableData.put(id, g.groupData((GroupableData) e.getData()));
                    }
                }
                else {
                    set.add(new BasicForwardTransaction(e.getData(), e.getTimestamp()));
                }
                dataCount += e.getData().getDataCount();
            }
            for (GroupableData de : groupableData.values()) {
                set.add(new BasicForwardTransaction(de, groupTimestamp));
            }
            return !set.isEmpty() ? set : null;
        }
        finally {
            if (dataCount > 0) { // Don't update metrics if there are no records taken.
                getStoreStatus().getTakeMetric().update(start, dataCount);
            }
        }
    }

    @Override
    protected long syncdGetOldestTimestamp() {
        long ret = Long.MAX_VALUE;
        if (!retryTransactions.isEmpty()) {
            // A queued retry takes precedence over the buffer even if the buffer's head is older;
            // with both lists empty the result is Long.MAX_VALUE.
            ret = retryTransactions.peek().getTimestamp();
        }
        else if (!buffer.isEmpty()) {
            ret = buffer.peek().getTimestamp();
        }
        return ret;
    }

    protected void insertInBuffer(HistoricalData data) throws Exception {
        // The limit is checked before merging, so a full buffer rejects data even if it could
        // merge into the last entry.
        if (dataCntInStore < getMaxRecords()) {
            boolean addedToExistingGroup = false;
            if (data instanceof GroupableData) {
                // Try to group this data if we can
                if (buffer.size() > 0 && buffer.getLast().data instanceof GroupableData) {
                    GroupableData existingGd = (GroupableData) buffer.getLast().data;
                    GroupableData newGd = (GroupableData) data;
                    if (existingGd.getFlavor().equals(newGd.getFlavor()) && existingGd.getGroupId().equals(newGd.getGroupId())) {
                        existingGd = existingGd.groupData(newGd);
                        buffer.removeLast();
                        buffer.add(new DataEntry(existingGd));
                        addedToExistingGroup = true;
                    }
                }
            }
            if (!addedToExistingGroup) {
                buffer.add(new DataEntry(data));
                dataCntInStore++;
            }
        }
        else {
            // Rejected data is counted as dropped before the exception reaches the caller.
            getStoreStatus().incrementDroppedCount(data.getDataCount());
            throw new Exception("Unable to add data to memory buffer, buffer full.");
        }
    }

    protected void queueRetry(BasicForwardTransaction transaction) {
        // Retries go to the front and are counted without checking the record limit, so they are
        // taken before newer buffered data.
        dataCntInStore++;
        retryTransactions.addFirst(transaction);
    }

    protected class DataEntry {

        private final HistoricalData data;

        private final long timestamp;


        public DataEntry(HistoricalData d) {
            data = d;
            // The timestamp is the entry's creation time, which the olderThan limit in
            // syncdTakeNext compares against.
            timestamp = System.currentTimeMillis();
        }

        public HistoricalData getData() {
            return data;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    protected class BasicForwardTransaction extends AbstractBulkForwardTransaction {

        /**
         * Starts empty, so badDataCount is zero until markComplete or markFailed fills it.
         */
        private BasicDataTransaction badDataTransaction = new BasicDataTransaction();


        // $LOCK-SUPPRESS ERROR | lock checker does not understand multi thread on one object stuff
        protected BasicForwardTransaction(HistoricalData data, long timestamp) {
            super(MemoryStore.this.getLogger().getName() + ".MemoryForwardTransaction",
                MemoryStore.this.getStoreStatus().getForwardMetric(), timestamp);
            addData(data);
        }

        @Override
        public int badDataCount() {
            return badDataTransaction.getDataCount();
        }

        @Override
        public int markComplete() {

            // The attempt is counted before bad data is checked, so both the quarantine test and
            // the copy's count include it. With a failure limit of 3 and a prior count of 2, the
            // count becomes 3 and any bad data is quarantined rather than requeued.
            setCurrentAttemptCount(getAttemptCount() + 1);

            //we need to extract all the data that might have been bad so that it can be quarantined if necessary
            Pair<BasicDataTransaction, Exception> pair = RetryHistoricalData.onlyBadData(getData());
            // The pair's exception becomes the quarantine reason if the bad part is quarantined.
            badDataTransaction = pair.getLeft();

            if (!badDataTransaction.isEmpty()) {
                if (shouldQuarantine()) {
                    storeQuarantineData(badDataTransaction, pair.getRight());
                }
                else if (getAttemptCount() > 0) {
                    // The copy keeps the original timestamp and the updated attempt count, so the
                    // olderThan and attempt limits still apply to it.
                    BasicForwardTransaction copy = new BasicForwardTransaction(badDataTransaction, getTimestamp());
                    copy.setCurrentAttemptCount(getAttemptCount());
                    requeueData(copy);
                }
            }
            return super.markComplete();
        }

        @Override
        public int markFailed(Exception err) {
            //set bad data from fail to data that has not been retried
            badDataTransaction = getDataFromFail();

            //since this call will set the attempt count, we need to extract retryable data before
            //calling it.
            int failedCount = super.markFailed(err);
            // Unlike markComplete, the failed data is requeued or quarantined even when it is
            // empty.
            if (shouldQuarantine()) {
                storeQuarantineData(badDataTransaction, err);
            }
            else {
                //signify that any retried data was not retried again.
                BasicForwardTransaction copy = new BasicForwardTransaction(badDataTransaction, getTimestamp());
                copy.setCurrentAttemptCount(getAttemptCount() + 1);
                requeueData(copy);
            }

            return failedCount;
        }

        private boolean shouldQuarantine() {
            // With storeAttemptsBeforeFailure of 3, counts 0 to 2 requeue and 3 or more
            // quarantine.
            return getAttemptCount() >= MemoryStore.this.storeAttemptsBeforeFailure;
        }
        /**
         * Collects the data of a failed transaction that should be retried or quarantined.
         */
        private BasicDataTransaction getDataFromFail() {
            BasicDataTransaction transaction = new BasicDataTransaction();
            // Retry data already running on its bad part contributes only that part, skipped if
            // null; other retry data is marked as retried and included whole.
            RetryHistoricalData.onlyRetryHistoricalData(getData()).forEach(data ->
            {
                RetryHistoricalData retry = (RetryHistoricalData) data;
                if (retry.usingBadData()) {
                    HistoricalData retryData = retry.badData();
                    if (retryData != null) {
                        transaction.addData(retryData);
                    }
                }
                else {
                    retry.setRetry(true); //retry failures will have anything retried marked as retried.
                    transaction.addData(data);
                }
            });

            RetryHistoricalData.notRetryHistoricalData(getData()).forEach(transaction::addData);
            return transaction;
        }

        private void storeQuarantineData(HistoricalData data, Exception failureReason) {
            boolean stored = false;
            // Data is dropped when no quarantine store is set or when storing to it throws.
            if (MemoryStore.this.quarantineStore != null) {
                try {
                    MemoryStore.this.quarantineStore.storeQuarantinedData(data, failureReason);
                    stored = true;
                }
                catch (Exception e) {
                    writeLog(Level.ERROR, "Unable to store data to quarantine.", e);
                }
            }
            if (!stored) {
                drop(data);
            }
        }

        private void requeueData(BasicForwardTransaction transaction) {
            try {
                MemoryStore.this.queueRetry(transaction);
                // After queueing, the store is signalled that data arrived, the same as for
                // freshly stored data.
                MemoryStore.this.notifyDataStored();
            }
            catch (Exception e) {
                writeLog(Level.ERROR, "Unable to insert data into memory buffer.", e);
                drop(transaction.getData());
            }
        }

        protected void drop(HistoricalData data) {
            // Dropping only increments the dropped counter; the data itself is discarded.
            MemoryStore.this.getStoreStatus().incrementDroppedCount(data.getDataCount());
        }
    }

}
