/*
 * Debounces transaction processing onto the wrapped model. Each processTransactions call appends
 * its transactions and replaces any scheduled run with a new one 250 ms out, so a burst of calls
 * becomes one batch delivered 250 ms after the last call. runLock serializes batch delivery and
 * fireSubscriptionChanged on the model. getItemCount and reset go straight to the model without
 * that lock.
 */
package com.garvozo.xopc.driver.api;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.ThreadSafe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Lets transactions pile up and be executed all at once.
 */
@ThreadSafe
public class BatchingTransactionProcessor implements TransactionProcessor {

    /**
     * Held while the model processes a batch or fires a subscription change, so those two never
     * overlap.
     */
    private final Object runLock = new Object();
    /**
     * Guards the future field, which both callers and the runnable write.
     */
    private final Object futureLock = new Object();

    private final List<BasicTransactionProcessor.SubscriptionTransaction> transactionQueue = new ArrayList<>();
    private Future<?> future = null;

    private final LoggerEx log;
    private final TransactionProcessor model;
    private final ScheduledExecutorService executor;

    public BatchingTransactionProcessor(LoggerEx parentLogger, TransactionProcessor model, ScheduledExecutorService executor) {
        this.model = model;
        this.executor = executor;

        log = parentLogger.createSubLogger(getClass());
    }

    @Override
    public synchronized void processTransactions(List<BasicTransactionProcessor.SubscriptionTransaction> transactions) {
        // use a separate lock for the queue so adding transactions is not held up while a batch is being processed
        synchronized (transactionQueue) {
            transactionQueue.addAll(transactions);
        }

        // read and write to the future under lock
        synchronized (futureLock) {
            if (future != null) {
                // cancel(false) does not interrupt a batch that is already running. The new run
                // then picks up whatever remains in the queue.
                future.cancel(false);
                log.debug("Rescheduling TransactionRunnable for +250ms.");
            } else {
                log.debug("Scheduling TransactionRunnable for +250ms.");
            }

            // For example, calls at 0, 100 and 200 ms give a single run at about 450 ms.
            future = executor.schedule(new TransactionRunnable(), 250, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public synchronized void fireSubscriptionChanged() {
        // Runs on the executor so that the caller does not block on runLock while a batch is being
        // processed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (runLock) {
                    model.fireSubscriptionChanged();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return model.getItemCount();
    }

    @Override
    public void reset() {
        model.reset();
    }

    private class TransactionRunnable implements Runnable {
        @Override
        public void run() {
            synchronized (futureLock) {
                // Cleared before processing, so a call that arrives mid-batch schedules a fresh
                // run rather than canceling this one.
                future = null;
            }

            // all serialization of TransactionRunnable happens under this lock
            synchronized (runLock) {
                List<BasicTransactionProcessor.SubscriptionTransaction> transactions;
                synchronized (transactionQueue) {
                    // The queue is copied and then cleared under its lock, so transactions added
                    // while the model works wait for the next batch.
                    transactions = new ArrayList<>(transactionQueue);
                    transactionQueue.clear();
                }

                log.debug(String.format("Processing %s transactions.", transactions.size()));
                model.processTransactions(transactions);
            }
        }
    }
}
