/*
 * Keeps store-and-forward data in memory. Each stored item becomes a timestamped entry in a buffer
 * deque. Failed or partly failed transactions return through a separate retry deque, which
 * takeData drains first. takeData merges the buffered entries it takes into one transaction per
 * call, and an atomic counter tracks the pending size across both deques. Transactions report
 * their outcome through onComplete and onFailure. These either requeue the data with its attempt
 * count or, once attempts run out, hand it to the quarantine interface, counting it as dropped
 * when that interface is absent or fails.
 */
package com.garvozo.ignition.gateway.storeforward.stores;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.storeforward.StorageKey;
import com.garvozo.ignition.gateway.storeforward.data.PersistentData;
import com.garvozo.ignition.gateway.storeforward.data.RetryPersistentData;
import com.garvozo.ignition.gateway.storeforward.data.util.PersistentDataUtil;
import com.garvozo.ignition.gateway.storeforward.flavor.PersistentFlavor;
import com.garvozo.ignition.gateway.storeforward.quarantine.QuarantineInterface;
import com.garvozo.ignition.gateway.storeforward.stores.info.DataSummary;
import com.garvozo.ignition.gateway.storeforward.stores.info.DefaultDataStoreInfo;
import com.garvozo.ignition.gateway.storeforward.transaction.AbstractBulkForwardTransaction;
import com.garvozo.ignition.gateway.storeforward.transaction.BasicTransactionSet;
import com.garvozo.ignition.gateway.storeforward.transaction.TransactionSet;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class MemoryStore extends AbstractStore<PersistentData> {

    private static final LocalizedString DESCRIPTION = new LocalizedString("StoreAndForward.DataStores.Memory");
    /**
     * Once a transaction's attempt count is 2 or more, its bad data goes to quarantine instead of
     * back to the retry deque.
     */
    private static final int STORE_ATTEMPTS_QUARANTINE = 2;

    private final Clock clock;
    /**
     * New data in arrival order: entries are appended at the tail and taken from the head.
     */
    private final ConcurrentLinkedDeque<DataEntry<PersistentData>> buffer;
    /**
     * Requeued transactions are pushed at the head, so the most recently requeued one is taken
     * first.
     */
    private final ConcurrentLinkedDeque<MemoryForwardTransaction> retryTransactions;
    /**
     * Pending size across both deques. It is raised on insert and requeue and lowered when
     * takeData hands data out.
     */
    private final AtomicInteger dataCount;
    /**
     * Only counts dropped data for getInfo; the data itself is not kept.
     */
    private final AtomicInteger droppedCount;
    private QuarantineInterface<PersistentData> quarantineInterface = null;

    public MemoryStore(GatewayContext context, StorageKey storageKey, PersistentFlavor<?> flavor, Clock clock) {
        this(context, storageKey, flavor, clock, false);
    }

    @SuppressWarnings({"WeakerAccess", "unchecked"})
    public MemoryStore(GatewayContext context, StorageKey storageKey, PersistentFlavor<?> flavor, Clock clock, boolean weakLocking) {
        super(context, storageKey, (PersistentFlavor<PersistentData>) flavor, weakLocking);
        buffer = new ConcurrentLinkedDeque<>();
        retryTransactions = new ConcurrentLinkedDeque<>();
        dataCount = new AtomicInteger();
        droppedCount = new AtomicInteger();
        this.clock = clock;
    }

    @Override
    public DefaultDataStoreInfo getInfo() {
        return DefaultDataStoreInfo.newBuilder(super.getInfo())
            .droppedSummary(new DataSummary(droppedCount.get(), -1, -1))
            .build();
    }

    @NonNull
    @Override
    protected LocalizedString getTypeDescription() {
        return DESCRIPTION;
    }

    @Override
    protected int retrieveDataCount() {
        return dataCount.get();
    }

    @Override
    protected long retrieveRecentTimestamp() {
        // The newest buffered entry is used first. The retry deque's tail is used only when the
        // buffer is empty, and Long.MAX_VALUE is returned when both are empty.
        return getTimeStampEntry(buffer, DataEntry::timestamp, true)
            .or(() -> getTimeStampEntry(retryTransactions, AbstractBulkForwardTransaction::getTimestamp, true))
            .orElse(Long.MAX_VALUE);
    }

    @Override
    protected long retrieveOldestTimestamp() {
        // The head of the retry deque takes precedence over the buffer's head. Long.MAX_VALUE
        // means nothing is pending.
        return getTimeStampEntry(retryTransactions, AbstractBulkForwardTransaction::getTimestamp, false)
            .or(() -> getTimeStampEntry(buffer, DataEntry::timestamp, false))
            .orElse(Long.MAX_VALUE);
    }

    @Override
    protected void executeDataStorage(List<PersistentData> data) {
        if (data == null || data.isEmpty()) {
            return;
        }
        // Every item in one call gets the same single clock reading and becomes its own entry.
        long entryMillis = clock.millis();
        data.stream()
            .map(pd -> new DataEntry<>(pd, entryMillis))
            .forEach(this::insertInBuffer);
        markStoreMetric(PersistentDataUtil.size(data));
    }

    @NonNull
    @Override
    protected TransactionSet<PersistentData> takeData(@Nullable Long maximumTimestamp, int batchSize) {
        BasicTransactionSet<PersistentData> ret = new BasicTransactionSet<>();
        // A Long.MAX_VALUE oldest timestamp means both deques are empty or the store is not
        // accepting, so an empty set is returned.
        if (Long.MAX_VALUE == getOldestTimestamp()) {
            return ret;
        }
        AtomicInteger addedCount = new AtomicInteger();
        // A null maximum means no limit.
        long timestampLimit = Objects.requireNonNullElse(maximumTimestamp, Long.MAX_VALUE);
        // first, take data from retry transactions
        while (addedCount.intValue() < batchSize && !retryTransactions.isEmpty()) {
            MemoryForwardTransaction transaction = retryTransactions.poll();
            if (transaction == null) {
                break;
            }
            if (transaction.getTimestamp() > timestampLimit) {
                // hit our maximum timestamp
                retryTransactions.offerFirst(transaction);
                return ret;
            }
            ret.addTransaction(transaction);
            // Retry data leaves the pending count here, one transaction at a time. Buffered data
            // is subtracted after coalescing.
            dataCount.getAndUpdate(count -> count - transaction.getDataCount());
            addedCount.getAndAdd(transaction.getDataCount());
        }
        // second, take data from incoming transactions, coalesce into 1, and add to set
        ArrayList<DataEntry<PersistentData>> totalEntries = new ArrayList<>();
        // The check runs before each entry, so the last entry can overshoot. With batchSize 10 and
        // entries of size 4, three are taken, for running totals 4, 8 and 12.
        while (addedCount.intValue() < batchSize && !buffer.isEmpty()) {
            DataEntry<PersistentData> dataEntry = buffer.poll();
            if (dataEntry == null) {
                break;
            }
            if (dataEntry.timestamp() > timestampLimit) {
                // The first entry past the limit is pushed back, and the entries behind it are not
                // examined.
                buffer.offerFirst(dataEntry);
                break;
            }
            totalEntries.add(dataEntry);
            addedCount.getAndAdd(dataEntry.size());
        }
        AtomicInteger entryCount = new AtomicInteger();
        // The reduction folds every taken entry into the first one's list, giving a single
        // transaction stamped with the smallest timestamp.
        totalEntries.stream()
            .reduce(DataEntry::coalesce)
            .ifPresent(e -> {
                ret.addTransaction(new MemoryForwardTransaction(e.data(), e.timestamp()));
                entryCount.getAndAdd(e.size());
            });
        // When no entries were taken, entryCount stays 0 and the pending count is unchanged.
        dataCount.getAndUpdate(count -> count - entryCount.get());
        // The take metric counts retry data and buffered data together.
        markTakeMetric(addedCount.intValue());
        getLogger().debugf("Returning %d data points over %d transactions", addedCount.intValue(),
            ret.getTransactions().size());

        return ret;
    }

    @SuppressWarnings("WeakerAccess")
    protected void insertInBuffer(DataEntry<PersistentData> entry) {
        int size = entry.size();
        buffer.add(entry);
        dataCount.getAndAdd(size);

        if (getLogger().isTraceEnabled()) {
            getLogger().tracef("Inserted data in memory buffer. {dataSize: '%d', flavor: '%s', memoryTotal: '%d'}",
                size, getSupportedFlavor(), dataCount.get());
        }
    }

    protected void queueRetry(MemoryForwardTransaction transaction) {
        // The data rejoins the pending count and goes to the head, so the next takeData returns it
        // before newer buffered data.
        this.dataCount.getAndAdd(transaction.getDataCount());
        retryTransactions.addFirst(transaction);
    }

    public void setQuarantineInterface(QuarantineInterface<PersistentData> quarantineInterface) {
        this.quarantineInterface = quarantineInterface;
    }

    private <T> Optional<Long> getTimeStampEntry(Deque<T> items, Function<T, Long> extractor, boolean isLast) {
        // isLast selects the tail instead of the head. An empty deque gives an empty Optional.
        return Optional.ofNullable(isLast ? items.peekLast() : items.peek()).map(extractor);
    }

    /**
     * Entries hold mutable lists because coalesce appends to them.
     */
    protected record DataEntry<T extends PersistentData>(@NonNull List<T> data, long timestamp) {
        DataEntry(T data, long timestamp) {
            // Lists.newArrayList puts the single item in a growable list so coalesce can add to
            // it.
            this(Lists.newArrayList(data), timestamp);
        }

        public int size() {
            return PersistentDataUtil.size(data);
        }

        /**
         * Appends the other entry's data to this entry's own list, changing the receiver, and
         * keeps the earlier timestamp. Merging times 1000 and 1200 gives 1000.
         */
        private DataEntry<T> coalesce(DataEntry<T> entry) {
            data.addAll(entry.data);
            return new DataEntry<>(data, Math.min(timestamp, entry.timestamp));
        }
    }

    protected class MemoryForwardTransaction extends AbstractBulkForwardTransaction<PersistentData> {
        /**
         * Filled by onComplete or onFailure and reported by badDataCount; it is empty until one of
         * them runs.
         */
        private List<PersistentData> badDataTransaction = new ArrayList<>();

        protected MemoryForwardTransaction(List<PersistentData> data, long timestamp) {
            super(MemoryStore.this.getSupportedFlavor(),
                MemoryStore.this.getLogger().getName() + ".MemoryForwardTransaction", timestamp);
            addData(data);
        }
        @Override
        public int badDataCount() {
            return PersistentDataUtil.size(badDataTransaction);
        }
        @Override
        public int onComplete() {
            @SuppressWarnings({"unchecked", "rawtypes"})
            Pair<List<PersistentData>, Exception> pair = (Pair) RetryPersistentData.onlyAttemptedBadData(getData());
            badDataTransaction = pair.getLeft();

            // The attempt is counted before shouldQuarantine is checked. A count of 1 becomes 2,
            // and any bad data is then quarantined.
            setCurrentAttemptCount(getAttemptCount() + 1);
            // bad data is quarantined once the attempts are used up; otherwise the data not yet attempted is requeued
            if (!badDataTransaction.isEmpty()) {
                if (shouldQuarantine()) {
                    storeQuarantineData(badDataTransaction, pair.getRight());
                } else {
                    // Only the items nonEnabledData selects are requeued. They are marked
                    // SHOULD_ATTEMPT, and the copy keeps this attempt count so the limit carries
                    // over.
                    List<PersistentData> notAttempted = RetryPersistentData.nonEnabledData(getData());
                    if (!notAttempted.isEmpty()) {
                        MemoryForwardTransaction copy = new MemoryForwardTransaction(notAttempted, getTimestamp());
                        RetryPersistentData.setRetry(notAttempted, RetryPersistentData.RetryState.SHOULD_ATTEMPT);
                        copy.setCurrentAttemptCount(getAttemptCount());
                        requeueData(copy);
                    }
                }
            }
            return super.onComplete();
        }

        @Override
        public int onFailure(Exception err) {
            // The bad data is gathered before super.onFailure runs, and super's return value is
            // passed back unchanged.
            badDataTransaction = getDataFromFail();

            int failedCount = super.onFailure(err);

            // onFailure does not increment the attempt count itself, so this check uses the count
            // the transaction already holds.
            if (shouldQuarantine()) {
                storeQuarantineData(badDataTransaction, err);
            } else {
                // The copy keeps the original timestamp and the attempt count reached so far.
                MemoryForwardTransaction copy = new MemoryForwardTransaction(badDataTransaction, getTimestamp());
                RetryPersistentData.setRetry(badDataTransaction, RetryPersistentData.RetryState.SHOULD_ATTEMPT);
                copy.setCurrentAttemptCount(getAttemptCount());
                // requeue the bad data for another attempt
                requeueData(copy);
            }
            return failedCount;
        }

        @Override
        public String toString() {
            return "BasicForwardTransaction(attempt: " + getAttemptCount() + ", time= " +
                getTimestamp() + ", data=[" + getData() + "])";
        }

        private boolean shouldQuarantine() {
            return getAttemptCount() >= STORE_ATTEMPTS_QUARANTINE;
        }

        private List<PersistentData> getDataFromFail() {
            // Builds the failed set from three groups: the BAD-marked part of retry-enabled items,
            // whole retry-disabled items, and every item that is not RetryPersistentData.
            List<PersistentData> transaction = new ArrayList<>();
            RetryPersistentData.onlyRetryPersistentData(getData())
                .forEach(data -> {
                    if (data.retryEnabled()) {
                        // Only the portion marked BAD is taken. If nothing is marked, the item is
                        // skipped and only traced.
                        data.getMarkedData(RetryPersistentData.DataState.BAD)
                            .ifPresentOrElse(transaction::add, () -> MemoryStore.this.getLogger()
                                .tracef("RetryPersistentData doesn't contain bad data although retryState = %s.",
                                    data.retryState().toString()));
                    } else {
                        // Items with retry disabled are marked BAD as a whole and kept in full.
                        data.markAll(RetryPersistentData.DataState.BAD);
                        transaction.add(data);
                    }
                });
            // Items that are not RetryPersistentData are added unchanged.
            RetryPersistentData.nonRetryPersistentData(getData()).forEach(transaction::add);
            return transaction;
        }

        private void storeQuarantineData(List<PersistentData> data, Exception failureReason) {
            boolean stored = false;
            // Without a quarantine interface, or when it throws, the data is counted as dropped.
            // An IllegalStateException is logged only at DEBUG, and any other failure at ERROR.
            if (MemoryStore.this.quarantineInterface != null) {
                try {
                    MemoryStore.this.quarantineInterface.storeQuarantined(data, failureReason);
                    stored = true;
                } catch (IllegalStateException ise) {
                    writeLog(Level.DEBUG, "Unable to store data to quarantine.", ise);
                } catch (Exception e) {
                    writeLog(Level.ERROR, "Unable to store data to quarantine.", e);
                }
            }
            if (!stored) {
                drop(data);
            }
        }

        private void requeueData(MemoryForwardTransaction transaction) {
            try {
                MemoryStore.this.queueRetry(transaction);
                // Wakes a consumer blocked in waitForData, so the requeued data is forwarded
                // without waiting for a new store.
                MemoryStore.this.notifyDataStored();
            } catch (Exception e) {
                writeLog(Level.ERROR, "Unable to insert data into memory buffer.", e);
                // If requeuing throws, the transaction's data is counted as dropped.
                drop(transaction.getData());
            }
        }

        protected void drop(List<PersistentData> data) {
            // Only increments droppedCount; the data itself is not stored anywhere.
            MemoryStore.this.droppedCount.getAndAdd(PersistentDataUtil.size(data));
        }
    }
}
