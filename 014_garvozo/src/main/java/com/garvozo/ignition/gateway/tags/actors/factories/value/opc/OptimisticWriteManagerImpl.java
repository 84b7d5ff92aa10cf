/*
 * Tracks at most one pending write per tag path, with the value wanted and the last value seen.
 * Incoming updates either fulfil the write, which drops it, or become the new last known value.
 * When a timeout is given, a single-thread scheduler runs the task after that delay. If the task
 * is still the live entry for its path, it is removed and its failure handler receives the last
 * known value. All map access is synchronized on the task map, and the failure handler is called
 * after the lock is released.
 */
package com.garvozo.ignition.gateway.tags.actors.factories.value.opc;

import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.model.TagLoggers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public class OptimisticWriteManagerImpl {

    private static final LoggerEx log =
        LoggerEx.newBuilder().build(TagLoggers.EXEC_ACTORS.getName() + ".opc.writemanager");

    /**
     * One worker thread, so timeout checks run one after another rather than in parallel.
     */
    private ScheduledExecutorService executor =
        new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("OptimisticWriteManager"));

    /**
     * Guarded by synchronizing on this map itself; each path maps to its current pending write
     * only.
     */
    private final Map<TagPath, WriteTask> tasks = new HashMap<>();

    public void registerWrite(TagPath tag, DataType dataType, QualifiedValue lastValue, QualifiedValue desiredValue, int timeoutMS, Consumer<QualifiedValue> failureHandler) {

        synchronized (tasks) {
            log.debugf("Registering write [tag=%s, timeout=%s, lastValue=%s, desiredValue=%s]", tag, timeoutMS, lastValue, desiredValue);
            // A new write replaces any pending one; cancelling marks the old task finished, so if
            // its scheduled run still fires, checkTimeout ignores it.
            WriteTask t = tasks.remove(tag);

            if (t != null) {
                log.debugf("Canceling previous write [tag=%s]", tag);
                t.cancel();
            }

            WriteTask newT = new WriteTask(tag, dataType, desiredValue, failureHandler);
            // Seeding with the value from before the write means a timeout with no updates in
            // between falls back to that value.
            newT.update(lastValue);

            tasks.put(tag, newT);

            // With a zero or negative timeout nothing is scheduled, so the entry stays until a
            // matching update arrives or a later write replaces it.
            if (timeoutMS > 0) {
                executor.schedule(newT, timeoutMS, TimeUnit.MILLISECONDS);
            }
        }
    }

    public void update(TagPath tag, QualifiedValue value) {
        synchronized (tasks) {
            WriteTask t = tasks.get(tag);
            if (t != null) {
                // Updates for paths with no pending write are ignored entirely.
                if (fulfillsWrite(value, t.getDesiredValue(), t.getDataType())) {
                    log.debugf("Write value fulfilled, canceling timeout [tag=%s, value=%s]", tag , value);
                    t.cancel();
                    tasks.remove(tag);
                } else {
                    log.debugf("Updating last known value [tag=%s, value=%s]", tag, value);
                    t.update(value);
                }
            }
        }
    }

    protected void checkTimeout(WriteTask task) {
        boolean invokeFailureHandler = false;
        synchronized (tasks) {
            // Acts only if the task was not cancelled and is still the exact object registered for
            // its path, so a stale task never removes a newer write.
            if (!task.isFinished()
                && tasks.containsKey(task.getPath())
                && task == tasks.get(task.getPath())) {
                log.debugf("Write timout exceeded, falling back to last known value [tag=%s, value=%s]", task.getPath(), task.getLastValue());
                task.cancel();
                tasks.remove(task.getPath());
                invokeFailureHandler = true;
            }
        }

        // The handler runs outside the lock, so the map is not held while caller code executes.
        if (invokeFailureHandler) {
            task.getFailureHandler().accept(task.getLastValue());
        }
    }


    /**
     * Determine if an incoming update fulfills the desired value
     *
     */
    protected boolean fulfillsWrite(QualifiedValue incoming, QualifiedValue desired, DataType dataType) {

        // A null incoming or desired value, or an incoming value without good quality, never
        // counts as fulfilling the write.
        boolean nonNullAndGoodQuality = incoming != null && desired != null && incoming.getQuality().isGood();

        if (nonNullAndGoodQuality) {
            Object incomingValue = incoming.getValue();
            // For String tags the incoming value is first converted to a string, so a non-String
            // value from the device is compared by its string form.
            if (dataType == DataType.String) {
                return TypeUtilities.equals(
                    TypeUtilities.toString(incomingValue),
                    desired.getValue());
            }
            return TypeUtilities.equals(incomingValue, desired.getValue());
        }

        return false;

    }

    /**
     * Scheduled as the timeout job for one write; running it just asks the outer manager to check
     * whether the write is still pending.
     */
    protected class WriteTask implements Runnable {
        /**
         * Volatile because cancel is called under the map lock while the flag may be read from the
         * scheduler thread.
         */
        private volatile boolean finished = false;
        private final AtomicReference<QualifiedValue> lastValue = new AtomicReference<>();
        private final TagPath path;
        private final DataType dataType;
        private final QualifiedValue desiredValue;
        private final Consumer<QualifiedValue> failureHandler;

        public WriteTask(TagPath path, DataType dataType, QualifiedValue desired, Consumer<QualifiedValue> failureHandler) {
            this.path = path;
            this.dataType = dataType;
            this.desiredValue = desired;
            this.failureHandler = failureHandler;
        }

        public Consumer<QualifiedValue> getFailureHandler() {
            return failureHandler;
        }

        public boolean isFinished() {
            return finished;
        }

        public TagPath getPath() {
            return path;
        }

        public DataType getDataType() {
            return dataType;
        }

        public QualifiedValue getLastValue() {
            return lastValue.get();
        }

        public QualifiedValue getDesiredValue() {
            return desiredValue;
        }

        public void update(QualifiedValue value) {
            lastValue.set(value);
        }

        /**
         * Only sets the flag; the scheduled run is not removed from the executor and is
         * neutralized by checkTimeout instead.
         */
        public void cancel() {
            finished = true;
        }



        @Override
        public void run() {
            checkTimeout(this);
        }
    }
}
