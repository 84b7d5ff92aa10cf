package com.garvozo.ignition.gateway.history.forwarders;

import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.DataStore;
import com.garvozo.ignition.gateway.history.ForwardTransaction;
import com.garvozo.ignition.gateway.history.HistoricalData;

import java.util.List;

import org.apache.log4j.MDC;

/**
 * The thread that periodically takes data from the store and sends it through the sink. Runs periodically, and has a
 * half-second wait between events if there is no data to forward. This will periodically block on store and sink
 * operations.
 *
 */
public class ForwarderThread extends Thread {
    /**
     * Set by shutdown() and checked only at the top of each pass through the main loop, so a pass
     * that has already started finishes first.
     */
    private boolean shutdown = false;
    private final DataSink dataSink;
    private final DataStore dataStore;
    private String dataSinkName;
    private String dataStoreName;
    /**
     * Milliseconds to sleep when there is nothing to forward, the sink is not accepting, or a pass
     * has failed.
     */
    private final int waitTime = 500;
    private final String pipeline;

    /**
     * Negative means the count never holds back forwarding. The value is also passed to the store
     * as the desired transaction size.
     */
    private int forwardCount = -1;
    /**
     * Negative means every trigger check passes on age alone.
     */
    private long forwardAge = -1l;
    private Timeline forwardSchedule = null;

    // set to the current time when a forward is triggered
    private long lastForward = 0;

    private final LoggerEx engineLogger;

    private final LoggerEx log;

    /*
     * An object that can be used to lock the forwarding thread. Forwarding occurs only while holding
     * this object. Defaults to an empty object if not otherwise provided.
     */
    private Object forwardLock = new Object();

    /**
     * Passed to the store as the wait flag of takeNext.
     */
    private boolean waitForData = true;

    public ForwarderThread(DataStore store, DataSink sink, long forwardAge, int forwardCount,
            Timeline forwardSchedule, String pipelineName,
            String engineName) {
        super(String.format("gateway-storeforward-pipeline[%s]-engine[%s]", pipelineName, engineName));

        dataSink = sink;
        dataStore = store;
        // A null sink makes run() exit at once, and the sink and store names then stay null in log
        // messages.
        if (dataSink != null) {
            dataSinkName = dataSink.getClass().getSimpleName();
        }
        if (dataStore != null) {
            dataStoreName = dataStore.getClass().getSimpleName();
        }
        this.forwardCount = forwardCount;
        this.forwardAge = forwardAge;
        this.forwardSchedule = forwardSchedule;
        this.pipeline = pipelineName;

        String engineLogger = String.format("StoreAndForward.Sink.%s", engineName);
        this.log = LoggerEx.newBuilder().build(engineLogger + ".ForwardThread");
        this.engineLogger = LoggerEx.newBuilder().build(engineLogger);

        TPC.setSystem(this, "Store-and-Forward");
    }

    public LoggerEx getLogger() {
        return log;
    }

    public LoggerEx getEngineLogger() {
        return engineLogger;
    }

    /*
     * Causes the thread to stop on next pass through the main loop
     */
    public void shutdown() {
        shutdown = true;
    }

    protected int getForwardCount() {
        return forwardCount;
    }

    protected DataSink getSink() {
        return dataSink;
    }

    protected DataStore getStore() {
        return dataStore;
    }

    public void setWaitForData(boolean value) {
        waitForData = value;
    }

    public void setForwardLock(Object lock) {
        // A null lock is replaced so the synchronized block in run() always has a monitor.
        if (lock == null) {
            lock = new Object();
        }

        this.forwardLock = lock;
    }

    @Override
    public void run() {
        MDC.put("store-forward-name", pipeline);
        // Set when the store returned nothing, so the next pass sleeps instead of querying the
        // store again at once.
        boolean sleepNext = false;

        try {
            while (!shutdown && dataSink != null) {
                try {
                    // Forwarding either is triggered, is not triggered, or an exception is thrown.
                    // The thread should never die from a forwarding exception, so on error it
                    // waits and tries again.
                    if (sleepNext || !dataSink.isAccepting() || !isForwardTriggered()) {
                        Thread.sleep(waitTime);
                        sleepNext = false;
                        continue;
                    }

                    // forwarding happens only while holding the forward lock
                    synchronized (forwardLock) {
                        // Taking and storing both happen inside the lock, so a holder of the same
                        // lock sees either no forward or a whole one.
                        final List<ForwardTransaction> nextSet = this.synchedTakeNext();

                        int goodCnt = 0, badTrans = 0, badCnt = 0;
                        long startTime = System.currentTimeMillis();

                        if (nextSet == null || nextSet.size() <= 0) {
                            // This continue leaves the synchronized block, and the next pass
                            // sleeps before checking the trigger again.
                            sleepNext = true;
                            continue;
                        }

                        HistoricalData d = null;
                        for (ForwardTransaction nextTran : nextSet) {
                            try {
                                d = nextTran.getData();
                                dataSink.storeData(d);
                                // markComplete and markFailed return data point counts. They feed
                                // the log line, where the transaction total includes failed ones.
                                goodCnt += nextTran.markComplete();
                            } catch (Exception storeError) {
                                // mark this transaction failed and continue with the rest
                                badTrans++;
                                // One failing transaction does not stop the rest of the set.
                                badCnt += nextTran.markFailed(storeError);
                            }
                        }

                        getEngineLogger().debugf("[%s->%s] Forward of %d transactions/%d datapoints took %d ms. %d transactions/%d datapoints failed.", dataStoreName, dataSinkName, nextSet.size(),
                                goodCnt, (System.currentTimeMillis() - startTime),
                                badTrans, badCnt);
                    }
                } catch (Exception e) {
                    // Rethrown so the outer handler ends the thread.
                    if (e instanceof InterruptedException) {
                        throw (InterruptedException) e;
                    } else if (e instanceof NullPointerException && shutdown) {
                        // if the pipeline or store for this pipeline was set to null then simply
                        // retry the loop.
                    } else {
                        getLogger().error("Error in run thread.", e);
                        // Sleeping after a logged error keeps a repeating failure from spinning
                        // the loop.
                        Thread.sleep(waitTime);
                    }
                }
            }
        } catch (InterruptedException e) {
            // thread interrupted, likely for shutdown
        } catch (Exception ie) {
            getLogger().error("Unexpected error - will result in early thread death. Could be caused by shutdown.", ie);
        } finally {
            MDC.remove("store-forward-name");
        }
    }

    /*
     * For overriding in subclasses of this class. By default, returns the next TransactionSet from the store.
     */
    protected List<ForwardTransaction> synchedTakeNext() throws Exception {
        // No olderThan limit, so any pending data may be taken.
        return dataStore.takeNext(waitForData, forwardCount, null);
    }

    /* Should forwarding occur now? Returns true if so, false if not */
    protected boolean isForwardTriggered() {
        MDC.put("store-forward-name", pipeline);

        final long now = System.currentTimeMillis();

        // first, are we within the right time schedule for forwarding?
        if (forwardSchedule != null && !forwardSchedule.covered(forwardSchedule.getStyle().toLongForStyle(now))) {
            // The schedule works in its own style's units, so now is converted before both covered
            // and nextEvent.
            if (log.isTraceEnabled()) {
                final long next = forwardSchedule.nextEvent(forwardSchedule.getStyle().toLongForStyle(now));
                log.trace("Forward trigger did not execute - not currently scheduled. Next scheduled event: " + (next <= 0 ? "never" : forwardSchedule.getStyle().toDateForStyle(next).toString()));
            }
            MDC.remove("store-forward-name");
            return false;
        }

        // AbstractStore reports Long.MAX_VALUE when it is uninitialized or faulted. oldestData <
        // now then fails, and only the count can trigger.
        final long oldestData = dataStore.getOldestTimestamp();

        // the larger of the time since the last forward and the age of the oldest data
        final long age = Math.max(now - lastForward, now - oldestData);

        // will we trigger forwarding due to age? a negative forward age means always forward
        final boolean ageForward = forwardAge < 0 || (oldestData < now && age >= forwardAge);

        boolean countForward = false;
        // -1 means not queried and is shown as "?" in the trace.
        Integer datacnt = -1;
        // The count is only fetched when age has not already triggered.
        if (!ageForward) {
            datacnt = dataStore.getDataCount();
            countForward = forwardCount < 0 || datacnt >= forwardCount;
        }

        if (log.isTraceEnabled()) {
            log.trace(String.format("Checking forward trigger - Result: %s [Age: %d ms vs. %d ms, Count: %s vs %s]", Boolean.valueOf(ageForward || countForward).toString(), age, forwardAge, datacnt < 0 ? "?" : datacnt.toString(), forwardCount));
        }

        MDC.remove("store-forward-name");

        boolean ret = ageForward || countForward;
        if (ret) {
            // Updated on every trigger, even if the store then returns no data. lastForward starts
            // at 0, so the first check sees a very large time since the last forward. Example:
            // now=10000, lastForward=9000, oldest=7000 gives age=max(1000,3000)=3000; with
            // forwardAge 2000 this triggers.
            lastForward = System.currentTimeMillis();
        }

        return ret;
    }
}
