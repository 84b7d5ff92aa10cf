package com.garvozo.ignition.gateway.tags.distributed.server;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;
import com.garvozo.ignition.gateway.tags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.ValueChange;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.impl.MessageStatTracker;
import com.garvozo.metro.impl.queues.StandardQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * Queue that coalesces tag value messages into batched update tasks and hands them to the
 * underlying queue on a periodic or forced flush.
 */
public class TagValueQueue extends StandardQueue {
    /**
     * Maximum number of pending values in a single update task.
     */
    private static final int MAX_VALUES_PER_UPDATE = 1000;

    /**
     * Number of pending tasks above which a flush is forced.
     */
    private static final int MAX_PENDING_PER_FLUSH = 10;

    /**
     * Property keys read once in the constructor.
     */
    public static final String CURRENT_ID_PROP = "_cur_sub_id";
    public static final String FLUSH_TIME = "_flush_ms";
    public static final String USE_SECURE_VALUES = "_use_secure_values";

    protected static final Property<?> CONFIG_CHANGE = new BasicProperty();

    // current subscription ID to use
    long currentId;
    long flushRateMS;
    boolean useSecureValues;

    private final LinkedList<TagValueQueueMessageTask> pendingTagTasks = new LinkedList<>();
    private final String taskId;
    private volatile boolean flushRegistered = false;

    public TagValueQueue(Properties properties) {
        super(properties);
        currentId = Long.parseLong(properties.getProperty(CURRENT_ID_PROP, "-1"));
        // Flush interval defaults to 1000 ms and is never below 100 ms, for example a configured
        // 20 becomes 100.
        flushRateMS = Math.max(100, Long.parseLong(properties.getProperty(FLUSH_TIME, "1000")));
        useSecureValues = Boolean.parseBoolean(properties.getProperty(USE_SECURE_VALUES, "false"));
        // Includes a random UUID so each queue instance registers its flush under a distinct id.
        taskId = String.format("remote-sub-%d-%s", currentId, UUID.randomUUID().toString());
    }

    protected String getLoggerName() {
        return "GatewayNetwork.Local.Tags.SubscriptionQueue";
    }

    protected TagValueQueueMessageTask t(StandardQueue.TaskHolder th) {
        return (TagValueQueueMessageTask) th.getTask();
    }

    @Override
    public void deInitialize() {
        super.deInitialize();
        // Held so unregistering and clearing the flag cannot interleave with enqueue registering
        // the flush.
        synchronized (pendingTagTasks) {
            IgnitionGateway.get().getExecutionManager().unRegisterAll(taskId);
            flushRegistered = false;
        }
    }

    /**
     * Merges the job's data into the last pending task, or adds a new pending task if there is none
     * or the last one is full. Pending tasks are handed to the underlying queue on flush.
     */
    @Override
    protected boolean enqueue(MessageTask<?> job) {
        // Always returns false because the job is only merged into a pending task here; insertion
        // into the underlying queue and its meter update happen during flush.
        TagValueQueueMessageTask task = null;
            synchronized (pendingTagTasks) {
                //check if we can piggyback on an existing task
                if (pendingTagTasks.isEmpty() || pendingTagTasks.getLast().isFull()) {
                    //No pending task or the last one is full, add a new item
                    task = new TagValueQueueMessageTask(job, DataGenerator.create(useSecureValues));
                    pendingTagTasks.addLast(task);
                    getLogger().trace(String.format("New tag update queue task created for job id %d", job.taskId()));

                } else {
                    task = pendingTagTasks.getLast();
                    getLogger().trace(String.format("Tag subscription update task %d merged into existing task %d", job.taskId(), task.taskId()));
                }
                // The task's generator decides the expected type: ValueChange normally,
                // SecureValueChange when secure values are enabled.
                task.update(job.getData()); // the data here, if not secure values should be a ValueChange, securevalues a SecureValueChange
                // Registers the periodic flush lazily on first data, and again after deInitialize
                // cleared the flag.
                if (!flushRegistered) {
                    //register the periodic flush
                    IgnitionGateway.get().getExecutionManager().register(taskId, "flush", this::flushTasks, (int) flushRateMS);
                    flushRegistered = true;
                }
                // More than 10 pending tasks forces an immediate flush while still holding the
                // lock.
                if (pendingTagTasks.size() > MAX_PENDING_PER_FLUSH) {
                    //There are many tasks pending so don't wait.
                    getLogger().debug("Forcing flush due to number of outstanding tasks.");
                    flushTasks();
                }
            }
        return false;
    }

    /**
     * Flush pending Subscription Updates to the underlying queue.
     */
    protected void flushTasks() {
        int cnt = 0;

        // Same lock as enqueue, so no task is added between handing the list off and clearing it.
        synchronized (pendingTagTasks) {
            cnt = pendingTagTasks.size();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Flushing %d task to the underlying queue.", cnt));
            }
            for (TagValueQueueMessageTask t : pendingTagTasks) {
                if (super.enqueue(t)) {
                    updateQueueInsertMeter();
                }
            }
            pendingTagTasks.clear();
        }
        // Notifies outside the lock and only when something was flushed.
        if (cnt > 0) {
            maybeFireDataAvailable();
        }
    }

    /**
     * Wraps the first job of a batch, delegating message callbacks to it while the payload comes
     * from the merged pending updates.
     */
    protected class TagValueQueueMessageTask<P, T> implements MessageTask<Object> {
        private final DataGenerator<P, T> dataGenerator;
        /**
         * Counts only updates that added a new key, as add returns true only then.
         */
        volatile int pendingUpdateCount = 0;
        MessageTask internal;
        Object generatedData = null;

        public TagValueQueueMessageTask(MessageTask mt, DataGenerator<P, T> dataGenerator) {
            internal = mt;
            this.dataGenerator = dataGenerator;
        }

        public int getTimeoutMS() {
            return 0;
        }

        @Override
        public Message getMessage() {
            return internal.getMessage();
        }

        /**
         * Is the pending task full?
         *
         * @return True if the data has already been generated or the number of pending updates is larger
         * than {@link #MAX_VALUES_PER_UPDATE}.
         */
        public boolean isFull() {
            synchronized (this) {
                // Once data is generated the task no longer takes merges, since later additions
                // would not be sent.
                return generatedData != null || pendingUpdateCount > MAX_VALUES_PER_UPDATE;
            }
        }

        /**
         * Synchronized to ensure consistency if the flush task comes in while sending. Allow
         * repeated calls as the same value will be returned.
         *
         * @return A copy of the pending updates that can be located and serialized.
         */
        @Override
        public Object getData() {
            synchronized (this) {
                if (generatedData == null) {
                    // Generated once and cached, so later sends return the same snapshot.
                    generatedData = dataGenerator.createData(currentId);
                }
                return generatedData;
            }
        }

        /**
         * Add a value change to the pending updates.
         *
         * @param update value change to append
         */
        public void update(T update) {
            // Not synchronized on the task; callers hold the queue's pending-task lock.
            if (dataGenerator.add(update)) {
                ++pendingUpdateCount;
            }
        }

        @Override
        public long taskId() {
            return internal.taskId();
        }

        @Override
        public String getTargetIntent() {
            return internal.getTargetIntent();
        }

        @Override
        public boolean expectsResponse() {
            return internal.expectsResponse();
        }

        @Override
        public boolean isValid() {
            return internal.isValid();
        }

        @Override
        public void messageSent() {
            internal.messageSent();
        }

        @Override
        public void deliveryAck() {
            internal.deliveryAck();
        }

        @Override
        public void error(Throwable err) {
            internal.error(err);
        }

        @Override
        public void responseReceived(Object data) {
            internal.responseReceived(data);
        }

        @Override
        public void whenComplete(BiConsumer<? super Object, ? super Throwable> consumer) {
            internal.whenComplete(consumer);
        }

        @Override
        public void setMessageOperation(MessageStatTracker.MessageOperation op) {
            internal.setMessageOperation(op);
        }

    }

    /**
     * Holds pending updates keyed so that a newer change for the same key replaces the older one,
     * keeping only the latest value per key.
     */
    abstract static class DataGenerator<P, T> {
        Map<P, T> pendingUpdates = new HashMap<>();

        abstract boolean add(T update);

        abstract Object createData(long currentId);

        static DataGenerator<?, ?> create(boolean useSecure) {
            return useSecure ? new SecuredValueChangeDataGenerator() : new ValueChangeDataGenerator();
        }

        private static class ValueChangeDataGenerator extends DataGenerator<TagPath, ValueChange> {

            @Override
            boolean add(ValueChange update) {
                // Returns true only when no earlier value for the same path was present.
                return pendingUpdates.put(update.getPath(), update) == null;
            }

            @Override
            Object createData(long currentId) {
                List<ValueChange> updateList = new ArrayList<>(pendingUpdates.values());
                return new SubscriptionUpdate(currentId, updateList.toArray(new ValueChange[0]));
            }
        }

        private static class SecuredValueChangeDataGenerator extends DataGenerator<SecurityTagPath, SecureValueChange> {
            @Override
            boolean add(SecureValueChange update) {
                // Keyed by path and hash, so one path under two hashes yields two entries.
                SecurityTagPath stp = new SecurityTagPath(update.getPath(), update.getSecurityHash());
                return pendingUpdates.put(stp, update) == null;
            }

            @Override
            Object createData(long currentId) {
                List<SecureValueChange> updateList = new ArrayList<>(pendingUpdates.values());
                return new SecureSubscriptionUpdate(currentId, updateList.toArray(new SecureValueChange[0]));
            }
        }

    }

}
