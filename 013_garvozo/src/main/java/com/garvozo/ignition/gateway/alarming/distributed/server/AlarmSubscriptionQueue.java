/*
 * Batches alarm subscription messages before they reach the standard message queue. enqueue
 * unpacks each AlarmEventsHolder and appends its events to the newest still-open task for that
 * subscription ID, holding tasks in a map instead of queuing them. A periodic flush, registered on
 * the first enqueue, or an immediate flush once ten or more tasks are held, hands every held task
 * to the base queue and empties the map. A task closes once its payload has been generated, so
 * later events start a new task.
 */
package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.ignition.gateway.tags.distributed.TagProviderService2VersionAdapter;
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
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;

public class AlarmSubscriptionQueue extends StandardQueue {
    
    public static final String FLUSH_TIME_PROP = "_flush_ms";
    public static final String USE_EXT_DOC_CODEC = "_use_ext_doc_codec";
    
    /**
     * Number of held tasks, across all subscriptions, at which enqueue flushes without waiting for
     * the timer.
     */
    private static final int MAX_PENDING_PER_FLUSH = 10;
    /**
     * Execution-manager key, one per server, used to register and unregister the flush task.
     */
    private static final String EXECUTION_ID = "remote-alarm-sub-%s";
    
    private final int flushRateMillis;
    private final boolean useExtDocCodec;
    private final String taskId;
    /**
     * Held tasks per subscription ID in arrival order; guarded by synchronizing on the map itself
     * and emptied by each flush.
     */
    private final HashMap<UUID, LinkedList<AlarmUpdateQueueMessageTask>> pendingTasks = new HashMap<>();
    /**
     * Lets enqueue register the periodic flush once; deInitialize resets it after unregistering.
     */
    private volatile boolean flushRegistered = false;
    
    public AlarmSubscriptionQueue(Properties properties) {
        super(properties);
        // Example: a flush property of "50" gives max(100, 50) = 100 ms; a non-numeric value makes
        // Integer.valueOf throw and the constructor fails.
        flushRateMillis = Math.max(100, Integer.valueOf(properties.getProperty(FLUSH_TIME_PROP, "1000")));
        useExtDocCodec = Boolean.parseBoolean(properties.getProperty(USE_EXT_DOC_CODEC, "false"));
        taskId = String.format(EXECUTION_ID, getServer());
    }
    
    protected String getLoggerName() {
        return "GatewayNetwork.Local.Alarms.SubscriptionQueue";
    }
    
    /**
     * Unregisters the flush timer and drops held tasks under the map lock; the next enqueue
     * registers the timer again.
     */
    @Override
    public void deInitialize() {
        super.deInitialize();
        synchronized (pendingTasks) {
            IgnitionGateway.get().getExecutionManager().unRegisterAll(taskId);
            flushRegistered = false;
            pendingTasks.clear();
        }
    }
    
    @Override
    public void cancelAllPending() {
        // Also discards tasks held here; the periodic flush stays registered.
        super.cancelAllPending();
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }
    
    /**
     * Always returns false; jobs reach the base queue only through flushTasks.
     */
    @Override
    protected boolean enqueue(MessageTask<?> job) {
        AlarmUpdateQueueMessageTask task = null;
        synchronized (pendingTasks) {
            AlarmSubscriptionManager.AlarmEventsHolder eventsObj =
                (AlarmSubscriptionManager.AlarmEventsHolder) job.getMessage().getData();
            UUID subId = eventsObj.subscriptionId();
            List<AlarmEvent> events = eventsObj.alarmEvents();

            LinkedList<AlarmUpdateQueueMessageTask> pendingForSub = pendingTasks.computeIfAbsent(subId, k -> new LinkedList<>());

            // Example: a job with events e1 and e2 for a subscription whose last task is open adds
            // both to that task; if that task's payload was already generated, a new task wrapping
            // this job takes e1 and e2 joins it. A merged task keeps the first job's message and
            // completion handling.
            for (AlarmEvent evt : events) {
                if(pendingForSub.isEmpty() || pendingForSub.getLast().isComplete()) {
                    task = new AlarmUpdateQueueMessageTask(job, eventsObj.subscriptionId(), useExtDocCodec);
                    pendingForSub.addLast(task);
                    getLogger().trace(
                        String.format("New alarm subscription update task created for job id %s", job.taskId()));
                } else {
                    task = pendingForSub.getLast();
                    getLogger().trace(
                        String.format("Alarm subscription update task %s merged with existing task %s",
                        job.taskId(), task.taskId()));
                }

                task.update(evt);
            }

            if (!flushRegistered) {
                IgnitionGateway.get().getExecutionManager().register(taskId, "flush", this::flushTasks, flushRateMillis);
                flushRegistered = true;
            }

            // Tasks are counted, not events, so ten single-event tasks force a flush while one
            // task with many events does not.
            if (getPendingTaskCount() >= MAX_PENDING_PER_FLUSH) {
                getLogger().debug("Forcing flush due to number of outstanding tasks.");
                flushTasks();
            }
        }
        return false;
    }

    private int getPendingTaskCount() {
        int count = 0;
        synchronized (pendingTasks) {
            for (LinkedList<AlarmUpdateQueueMessageTask> entry : pendingTasks.values()) {
                count += entry.size();
            }
        }
        return count;
    }

    /**
     * Hands every held task to the base enqueue and clears the map in one step; the insert meter
     * counts only tasks the base queue accepted.
     */
    protected void flushTasks() {
        int cnt = 0;
        synchronized (pendingTasks) {
            cnt = getPendingTaskCount();
            
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Flushing %d task(s) to the underlying queue.", cnt));
            }

            List<AlarmUpdateQueueMessageTask> allPending = new ArrayList<>(cnt);
            for (LinkedList<AlarmUpdateQueueMessageTask> entry : pendingTasks.values()) {
                allPending.addAll(entry);
            }

            for (AlarmUpdateQueueMessageTask task : allPending) {
                if (super.enqueue(task)) {
                    updateQueueInsertMeter();
                }
            }
            pendingTasks.clear();
        }
        
        // Data availability is signalled only when at least one task was held.
        if (cnt > 0) {
            maybeFireDataAvailable();
        }
    }
    
    /**
     * Wraps the first job of a merge group and collects further events for the same subscription;
     * the message, ids, validity and completion callbacks all delegate to that job.
     */
    protected static class AlarmUpdateQueueMessageTask implements MessageTask<Object> {
        final List<AlarmEvent> pendingUpdates = new LinkedList<>();
        final UUID subscriptionId;
        
        MessageTask internal;
        AlarmSubscriptionUpdate generatedData = null;
        private final boolean useExtDocCodec;
        
        public AlarmUpdateQueueMessageTask(MessageTask mt, UUID subscriptionId, boolean useExtDocCodec) {
            this.internal = mt;
            this.subscriptionId = subscriptionId;
            this.useExtDocCodec = useExtDocCodec;
        }
        
        public int getTimeoutMS() {
            return 0;
        }
        
        @Override
        public Message getMessage() {
            return internal.getMessage();
        }
        
        /**
         * True once getData has built the payload; enqueue then starts a new task rather than
         * adding to this one.
         */
        public boolean isComplete() {
            synchronized (this) {
                return generatedData != null;
            }
        }
        
        /**
         * Builds the update from the collected events on the first call and reuses it afterwards;
         * with the extended codec it registers that codec and wraps the update with the codec's
         * id. Locking on this keeps update from adding events while the payload is built.
         */
        @Override
        public Object getData() {
            synchronized (this) {
                if (generatedData == null) {
                    generatedData = new AlarmSubscriptionUpdate(subscriptionId, pendingUpdates);
                }

                if (useExtDocCodec) {
                    MessageCodecFactory.get().registerCodec(TagProviderService2VersionAdapter.EXT_DOC_CODEC);
                    return new CodecAdaptation(TagProviderService2VersionAdapter.EXT_DOC_CODEC.getId(), "_js_", generatedData);
                } else {
                    return generatedData;
                }
            }
        }
        
        public void update(AlarmEvent update) {
            synchronized (this) {
                pendingUpdates.add(update);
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
}
