package com.garvozo.ignition.gateway.tags.distributed.server;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.model.SecurityTagPath;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2VersionAdapter;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.SecureValueChange;
import com.garvozo.ignition.gateway.tags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.common.ValueChange;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.codecs.CodecAdaptation;
import com.garvozo.metro.api.codecs.MessageCodecFactory;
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
 * Tag value update queue - provides coalescing logic.
 *
 */
public class TagValueQueue extends StandardQueue {

    /**
     * A task stops accepting updates once it holds more than this many distinct keys, so one
     * message carries at most 1001 distinct values; repeat updates to a key already held overwrite
     * it and do not count.
     */
    private static final int MAX_VALUES_PER_UPDATE = 1000;
    /**
     * More than this many pending tasks (for example 11 full tasks, about 11,000 values) forces an
     * immediate flush instead of waiting for the timer.
     */
    private static final int MAX_PENDING_PER_FLUSH = 10;


    public static final String CURRENT_ID_PROP = "_cur_sub_id";
    public static final String FLUSH_TIME = "_flush_ms";
    public static final String USE_SECURE_VALUES = "_use_secure_values";
    public static final String USE_EXT_DOC_CODEC = "_use_ext_doc_codec";

    protected static final Property<?> CONFIG_CHANGE = new BasicProperty();

    long currentId;
    long flushRateMS;
    boolean useSecureValues;
    boolean useExtDocCodec;


    /*
     * Queue support structures
     */
    private final LinkedList<TagValueQueueMessageTask> pendingTagTasks = new LinkedList<>();
    private final String taskId;
    private volatile boolean flushRegistered = false;

    /**
     * @param properties the queue properties
     */
    public TagValueQueue(Properties properties) {
        super(properties);
        // Defaults to -1 when no subscription id is given; the id is stamped on every generated
        // update.
        currentId = Long.parseLong(properties.getProperty(CURRENT_ID_PROP, "-1"));
        // Flush period defaults to one second; any lower value is raised to 100 ms below.
        flushRateMS = Long.parseLong(properties.getProperty(FLUSH_TIME, "1000"));

        if (flushRateMS < 100) {
            /*
             * Impose a floor on flush rate
             * 100 ms is totally uberfast
             *
             * There's still a cap on # messages that can be pending, so we
             * shouldn't balloon
             *
             */
            flushRateMS = 100L;
        }

        useSecureValues = Boolean.parseBoolean(properties.getProperty(USE_SECURE_VALUES, "false"));
        useExtDocCodec = Boolean.parseBoolean(properties.getProperty(USE_EXT_DOC_CODEC, "false"));

        // A random suffix keeps the execution-manager registration unique, so deInitialize
        // unregisters only this queue's flush task even when two queues share a subscription id.
        taskId = String.format("remote-sub-%d-%s", currentId, UUID.randomUUID());
    }

    protected String getLoggerName() {
        return "GatewayNetwork.Local.Tags.SubscriptionQueue";
    }

    protected TagValueQueueMessageTask t(TaskHolder th) {
        return (TagValueQueueMessageTask) th.getTask();
    }

    @Override
    public void deInitialize() {
        super.deInitialize();
        // Locked on the same monitor as enqueue so a concurrent enqueue cannot re-register the
        // flush after it is removed here.
        synchronized (pendingTagTasks) {
            IgnitionGateway.get().getExecutionManager().unRegisterAll(taskId);
            flushRegistered = false;
        }
    }

    @Override
    protected boolean enqueue(MessageTask<?> job) {
        TagValueQueueMessageTask task = null;

        synchronized (pendingTagTasks) {

            // Only the newest task takes merges; once it is full, or its data has already been
            // generated, a new task is started.
            if (!pendingTagTasks.isEmpty() && !pendingTagTasks.getLast().isFull()) {
                task = pendingTagTasks.getLast();
                getLogger().trace(String.format("Tag subscription update task %s merged into existing task %s", job.taskId(), task.taskId()));
            } else {
                task = new TagValueQueueMessageTask(job, DataGenerator.create(useSecureValues));
                pendingTagTasks.addLast(task);
                getLogger().trace(String.format("New tag update queue task created for job id %s", job.taskId()));
            }

            // Merging replaces any earlier value for the same key, so between flushes only the
            // latest value per tag, or per tag and security hash, is sent.
            task.update(job.getData());

            // The periodic flush is registered lazily on the first enqueue and stays registered
            // until deInitialize.
            if(!flushRegistered){
                IgnitionGateway.get().getExecutionManager().register(taskId, "flush", this::flushTasks, (int)flushRateMS);
                flushRegistered = true;
            }

            if (pendingTagTasks.size() > MAX_PENDING_PER_FLUSH) {
                getLogger().debug("Forcing flush due to number of outstanding tasks.");
                flushTasks();
            }

        }

        // Returning false means the job is held here; it reaches the base queue only through
        // flushTasks.
        return false;
    }

    /*
     * Called when the execution manager thinks we should flush our tasks
     *
     */
    protected void flushTasks() {
        // Read inside the lock but used after it, so data-available fires only when something was
        // actually handed over.
        int cnt = 0;

        synchronized (pendingTagTasks) {
            cnt = pendingTagTasks.size();

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Flushing %d task to the underlying queue.", cnt));
            }

            // Holding the lock while handing tasks to the base queue keeps enqueue from merging
            // into a task mid-transfer.
            for (TagValueQueueMessageTask t : pendingTagTasks) {
                if (super.enqueue(t)) {
                    updateQueueInsertMeter();
                }
            }

            // Every pending task is dropped after the loop, including any the base queue refused.
            pendingTagTasks.clear();
        }

        if (cnt > 0) {
            maybeFireDataAvailable();
        }
    }

    /**
     * Inner class to represent a work task
     *
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected class TagValueQueueMessageTask<P, T> implements MessageTask<Object> {

        private final DataGenerator<P, T> dataGenerator;

        @SuppressWarnings("squid:S1840")
        volatile int pendingUpdateCount = 0;
        MessageTask internal;
        Object generatedData = null;

        /**
         * Create a new queue task wrapper.
         *
         * @param mt the internal message task
         * @param dataGenerator the data generator that will generate the data to send (e.g., ValueChange or SecureValueChange)
         */
        public TagValueQueueMessageTask(MessageTask mt, DataGenerator<P, T> dataGenerator) {
            this.internal = mt;
            this.dataGenerator = dataGenerator;
        }

        /**
         * No timeout configuration.
         */
        public int getTimeoutMS() {
            return 0;
        }

        /**
         * Delegates to the internal task.
         */
        @Override
        public Message getMessage() {
            return internal.getMessage();
        }

        /**
         * Determine if the task has so many updates that postponing them is no longer wise.
         *
         * @return true if we should stop collecting updates, false if we should take more
         */
        public boolean isFull() {
            synchronized (this) {
                // Once data is generated the snapshot is fixed, so later merges would be lost; the
                // task reports full to stop them.
                return generatedData != null || pendingUpdateCount > MAX_VALUES_PER_UPDATE;
            }
        }

        /**
         * Get the data for this task in question.
         */
        @Override
        public Object getData() {
            synchronized (this) {
                if (generatedData == null) {
                    // Generated once and cached, so repeated calls return the same snapshot even
                    // if more updates arrive.
                    generatedData = dataGenerator.createData(currentId);
                }

                /*
                 * Use the ext doc codec if requested
                 * to send docs across the wire
                 */
                if (useExtDocCodec) {
                    // The codec is registered again on every call so it is present before the
                    // wrapped data is encoded.
                    MessageCodecFactory.get().registerCodec(TagProviderService2VersionAdapter.EXT_DOC_CODEC);
                    return new CodecAdaptation(TagProviderService2VersionAdapter.EXT_DOC_CODEC.getId(), "_js_", generatedData);
                }

                return generatedData;
            }
        }

        /**
         * Update the object with the data from the ValueChange we received.

         * @param update this is the new value change from the listener
         */

        public void update(T update) {
            if (dataGenerator.add(update)) {
                // The count rises only for a new key, so isFull measures distinct keys and not raw
                // update volume.
                pendingUpdateCount++;
            }
        }

        /**
         * Delegates to the internal task.
         *
         * @return originating task id
         */
        @Override
        public long taskId() {
            return internal.taskId();
        }

        /**
         * Target intent - see message task interface.
         */
        @Override
        public String getTargetIntent() {
            return internal.getTargetIntent();
        }

        /**
         * see internal/messagetask
         */
        @Override
        public boolean expectsResponse() {
            return internal.expectsResponse();
        }

        /**
         * see internal/messagetask
         */
        @Override
        public boolean isValid() {
            return internal.isValid();
        }

        /**
         * see internal/messagetask
         */
        @Override
        public void messageSent() {
            internal.messageSent();
        }

        /**
         * We received delivery ack from the peer.
         */
        @Override
        public void deliveryAck() {
            internal.deliveryAck();
        }

        /**
         * Error of some kind - deal with appropriately
         */
        @Override
        public void error(Throwable err) {
            internal.error(err);
        }

        /**
         * We received response data from the peer.
         */
        @Override
        public void responseReceived(Object data) {
            internal.responseReceived(data);
        }

        @Override
        public void whenComplete(BiConsumer<? super Object, ? super Throwable> consumer){
            internal.whenComplete(consumer);
        }

        /**
         * Set the internal operation type - this is used for internal message stats.
         */
        @Override
        public void setMessageOperation(MessageStatTracker.MessageOperation op) {
            internal.setMessageOperation(op);
        }

    }

    /*
     * Encapsulation of data generation logic:
     *
     *    1) create of container item in the Map
     *    2) add to SubscriptionUpdate or SecureSubscriptionUpdate
     */
    abstract static class DataGenerator<P, T> {

        Map<P, T> pendingUpdates = new HashMap<>();

        /**
         * Handle a single value change event.
         *
         * @param update the value change
         * @return true if this is the first update for this resource
         */
        abstract boolean add(T update);

        abstract Object createData(long currentId);

        /**
         * The secure generator keys on path plus security hash, so one path seen under different
         * security hashes is kept as separate values.
         */
        static DataGenerator<?, ?> create(boolean useSecure) {
            return useSecure ? new SecuredValueChangeDataGenerator() : new ValueChangeDataGenerator();
        }

        private static class ValueChangeDataGenerator extends DataGenerator<TagPath, ValueChange> {

            @Override
            boolean add(ValueChange update) {
                // A later change for the same path replaces the earlier one; true only when the
                // path was not yet pending.
                return pendingUpdates.put(update.getPath(), update) == null;
            }

            @Override
            Object createData(long currentId) {
                // Values go out in HashMap order, not arrival order.
                List<ValueChange> updateList = new ArrayList<>(pendingUpdates.values());
                return new SubscriptionUpdate(currentId, updateList.toArray(new ValueChange[0]));
            }

        }

        private static class SecuredValueChangeDataGenerator extends DataGenerator<SecurityTagPath, SecureValueChange> {

            @Override
            boolean add(SecureValueChange update) {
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
