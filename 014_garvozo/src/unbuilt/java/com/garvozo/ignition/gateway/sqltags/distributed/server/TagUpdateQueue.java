package com.garvozo.ignition.gateway.sqltags.distributed.server;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.sqltags.distributed.common.PropertyChange;
import com.garvozo.ignition.gateway.sqltags.distributed.common.SubscriptionUpdate;
import com.garvozo.ignition.gateway.sqltags.distributed.common.TagChange;
import com.garvozo.ignition.gateway.sqltags.distributed.common.TagUpdate;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.impl.MessageStatTracker;
import com.garvozo.metro.impl.queues.StandardQueue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * Simple queue wrapper over the standard Ignition one.
 * Listens for tag updates at tag value or config level and attempts to coalesce
 * subsequent update messages if they come from the same client at little intervals. This
 * will batch and merge value updates and config changes for tags subscribed to from
 * remote gateways.
 */
public class TagUpdateQueue extends StandardQueue {

    /**
     * Each update type will keep this many values, merging additions together when possible.
     */
    private static final int MAX_VALUES_PER_UPDATE = 1000;

    /**
     * How many (unique) tasks to keep before doing an immediate flush of the queue to Metro.
     */
    private static final int MAX_PENDING_PER_FLUSH = 10;

    /*
    Constructor field names
     */
    public static final String CURRENT_ID_PROP = "_cur_sub_id";
    public static final String FLUSH_TIME = "_flush_ms";

    /**
     * State data
     */
    long currentId;
    long flushRateMS;

    /**
     * Messages we have waiting for the next time we decide to flush updates.
     */
    private LinkedList<TagUpdateQueueMessageTask> pendingTagTasks = new LinkedList<>();

    /**
     * Unique ID to track/register execution registrations.
     */
    private String taskId;

    /**
     * Fired on first use.
     */
    private volatile boolean flushRegistered = false;

    /**
     * Sentinel used in Mapping for config updates.
     */
    protected static final Property<?> CONFIG_CHANGE = new BasicProperty<>();

    /**
     * @param properties A set of configuration fields. Client configured via it's ID.
     */
    public TagUpdateQueue(Properties properties) {
        super(properties);
        this.currentId = Long.parseLong(properties.getProperty(CURRENT_ID_PROP, "-1"));
        // Flush period has a floor of 100 ms; with no setting it is 1000 ms.
        this.flushRateMS = Math.max(100, Long.parseLong(properties.getProperty(FLUSH_TIME, "1000")));
        // The random UUID keeps execution registrations distinct even when several queues share a
        // subscription id.
        this.taskId = String.format("remote-sub-%d-%s", currentId, UUID.randomUUID().toString());
    }

    @Override
    protected String getLoggerName() {
        return "GatewayNetwork.Local.Tags.SubscriptionQueue";
    }

    /**
     * @param t The holder of a task.
     * @return The Task (or null)
     */
    protected TagUpdateQueueMessageTask t(TaskHolder t) {
        return (TagUpdateQueueMessageTask) t.getTask();
    }

    @Override
    public void deInitialize() {
        super.deInitialize();
        synchronized (pendingTagTasks) {
            // Done under the same lock as enqueue so a concurrent enqueue cannot re-register the
            // flush between unregistering and clearing.
            IgnitionGateway.get().getExecutionManager().unRegisterAll(taskId);
            flushRegistered = false;
            pendingTagTasks.clear();
        }
    }

    @Override
    protected boolean enqueue(MessageTask<?> task) {
        // Tasks are merged into the last pending wrapper until it is full, then a new wrapper
        // starts.
        TagUpdateQueueMessageTask tqt = null;
        synchronized (pendingTagTasks) {
            // onto the end of the list if not full...
            if (pendingTagTasks.isEmpty() || pendingTagTasks.getLast().isFull()) {
                tqt = new TagUpdateQueueMessageTask(task);
                pendingTagTasks.addLast(tqt);
                getLogger().trace(String.format("New tag update queue task created for job id %s", task.taskId()));
            } else {
                tqt = pendingTagTasks.getLast();
                getLogger().trace(String.format("Tag subscription update task %s merged into existing task %s", task.taskId(), tqt.taskId()));
            }

            // Assumes the task data is a TagUpdate, either a TagChange or a PropertyChange.
            tqt.update((TagUpdate) task.getData());

            // The periodic flush is registered lazily on the first enqueue and again after
            // deInitialize.
            if (!flushRegistered) {
                IgnitionGateway.get().getExecutionManager().register(
                        taskId, "flush", this::flushTasks, (int) flushRateMS);
                flushRegistered = true;
            }

            // if we've piled up too much in the buffer, immediate flush
            if (pendingTagTasks.size() > MAX_PENDING_PER_FLUSH) {
                getLogger().debug("Forcing flush due to number of outstanding tasks.");
                flushTasks();
            }
        }
        // Always false: the task is only buffered here, and reaches the underlying queue when
        // flushTasks runs.
        return false;
    }

    @Override
    public void cancelAllPending() {
        super.cancelAllPending();
        synchronized (pendingTagTasks) {
            pendingTagTasks.clear();
        }
    }

    protected void flushTasks() {
        int cnt = 0;
        synchronized (pendingTagTasks) {
            // Runs under the pending lock, so no update can join a wrapper while it is being
            // handed on.
            cnt = pendingTagTasks.size();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("[%s] Flushing %d task to the underlying queue.", taskId, cnt));
            }
            for (TagUpdateQueueMessageTask mt : pendingTagTasks) {
                if (super.enqueue(mt)) {
                    updateQueueInsertMeter();
                }
            }
            pendingTagTasks.clear();
        }
        // Listeners are only notified when something was actually flushed.
        if (cnt > 0)
            maybeFireDataAvailable();
    }

    /**
     * Wrapper for MessageTaks that lets us collect and replace data
     * object on an ongoing basis.
     */
    protected class TagUpdateQueueMessageTask implements MessageTask<Object> {
        MessageTask internal;
        SubscriptionUpdate generatedData = null;
        Map<TagPath, Map<Property, TagUpdate>> pendingUpdates = new HashMap<>();

        /**
         * Counts entries across all tag maps: a TagChange counts as one and replaces that tag's
         * earlier entries.
         */
        volatile int pendingUpdateCount = 0;

        public TagUpdateQueueMessageTask(MessageTask mt) {
            this.internal = mt;
        }

        public int getTimeoutMS() {
            return 0;
        }

        @Override
        public Message getMessage() {
            return internal.getMessage();
        }

        public boolean isFull() {
            synchronized (this) {
                // A wrapper is full once its data was generated, so later updates cannot change a
                // message already built, or past 1000 entries.
                return this.generatedData != null || pendingUpdateCount > MAX_VALUES_PER_UPDATE;
            }
        }

        @Override
        public Object getData() {
            synchronized (this) {
                if (generatedData == null) {
                    // Data is built once, lazily, and cached; per tag at most one TagChange or one
                    // latest PropertyChange per property is sent.
                    List<TagUpdate> updateList = pendingUpdates.values().stream().flatMap(m -> m.values().stream()).collect(Collectors.toList());
                    generatedData = new SubscriptionUpdate(currentId, updateList.toArray(new TagUpdate[updateList.size()]));
                }

                return generatedData;
            }
        }

        public void update(TagUpdate update) {
            Map<Property, TagUpdate> tagMap = pendingUpdates.computeIfAbsent(update.getPath(), f -> new HashMap<>());
            if (update instanceof TagChange) {
                // replacing all existing updates (including config changes with the tag itself)
                pendingUpdateCount = pendingUpdateCount - tagMap.size();
                tagMap.clear();
                tagMap.put(CONFIG_CHANGE, update);
                pendingUpdateCount++;
            } else {
                PropertyChange pc = (PropertyChange) update;
                if (tagMap.containsKey(CONFIG_CHANGE)) {
                    // config change for this tag is already pending/waiting. Update instead of
                    // storing value separately
                    TagChange tc = (TagChange) tagMap.get(CONFIG_CHANGE);
                    TagDefinition tag = (TagDefinition) tc.getTag();
                    // A property change after a pending config change is folded into that tag
                    // definition, adding no entry.
                    tag.setAttribute(pc.getProp(), new BasicTagValue(pc.getValue()));
                } else {
                    // Counted only when the property is new for this tag; a repeat just replaces
                    // the older value.
                    if (tagMap.put(pc.getProp(), pc) == null) pendingUpdateCount++;
                }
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
        public void responseReceived(Object payload) {
            internal.responseReceived(payload);
        }

        @Override
        public void whenComplete(BiConsumer<? super Object, ? super Throwable> completeCallback) {
            internal.whenComplete(completeCallback);
        }

        @Override
        public void setMessageOperation(MessageStatTracker.MessageOperation messageOperation) {
            internal.setMessageOperation(messageOperation);
        }
    }

}
