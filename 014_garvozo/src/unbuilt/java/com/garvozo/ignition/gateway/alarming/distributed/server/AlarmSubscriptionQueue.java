package com.garvozo.ignition.gateway.alarming.distributed.server;

import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.distributed.common.AlarmSubscriptionUpdate;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.impl.MessageStatTracker;
import com.garvozo.metro.impl.queues.StandardQueue;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.function.BiConsumer;

/**
 * This queue implementation will be used to save updates to alarms for a subscription. When enqueue is called for the
 * subscription, rather than inserting a data entry it will tag along the most recent pending task created by the
 * queue and append the current update to it, as long as that task's data has not been generated yet. Pending tasks
 * are flushed to the underlying queue periodically (every 1s by default), or sooner if too many are outstanding.
 * <p>
 * For example:
 * <p>
 * alarm a receives an update @ t1 from a, alarm a gets added to subscription 1 (as a message@t1) alarm a
 * receives update @ t2 from a, alarm a gets added to the same message even though subscription 1 isn't flushed yet
 */
public class AlarmSubscriptionQueue extends StandardQueue {
    public static final String ALM_SUBSCRIPTION_ID_PROP = "_alm_sub_id";
    public static final String FLUSH_TIME_PROP = "_flush_ms";
    private final int flushRateMillis;
    private final UUID subscriptionId;
    private final String taskId;
    private final LinkedList<AlarmUpdateQueueMessageTask> pendingTasks = new LinkedList<>();
    private volatile boolean flushRegistered = false;
    private static final int MAX_PENDING_PER_FLUSH = 10;

    private static final String EXECUTION_ID = "remote-alarm-sub-%s";

    public AlarmSubscriptionQueue(Properties props) {
        super(props);
        subscriptionId = UUID.fromString(props.getProperty(ALM_SUBSCRIPTION_ID_PROP));
        // A missing or non-numeric flush property defaults to 1000 ms or throws respectively; any
        // value below 100 ms is raised to 100.
        flushRateMillis = Math.max(100, Integer.valueOf(props.getProperty(FLUSH_TIME_PROP, "1000")));
        taskId = String.format(EXECUTION_ID, subscriptionId);
    }

    protected String getLoggerName() {
        return "GatewayNetwork.Local.Alarms.SubscriptionQueue";
    }

    @Override
    public void deInitialize() {
        super.deInitialize();
        synchronized (pendingTasks) {
            // Unregistering and clearing under the same lock as enqueue keeps a concurrent enqueue
            // from re-registering the flush halfway through shutdown.
            IgnitionGateway.get().getExecutionManager().unRegisterAll(taskId);
            flushRegistered = false;
            pendingTasks.clear();
        }
    }

    @Override
    public void cancelAllPending() {
        super.cancelAllPending();
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }

    @Override
    protected boolean enqueue(MessageTask<?> job) {
        AlarmUpdateQueueMessageTask task = null;
        synchronized (pendingTasks) {
            @SuppressWarnings("unchecked")
            List<AlarmEvent> events = (List<AlarmEvent>) job.getData();

            for (AlarmEvent evt : events) {
                // Events join the newest pending task until its data has been generated; after
                // that a fresh task is started so nothing is appended to an already built update.
                if (pendingTasks.isEmpty() || pendingTasks.getLast().isComplete()) {
                    task = new AlarmUpdateQueueMessageTask(job, subscriptionId);
                    pendingTasks.addLast(task);
                    getLogger().trace(String.format("New alarm subscription update task created for job id %s",
                            job.taskId()));
                } else {
                    task = pendingTasks.getLast();
                    getLogger().trace(String.format("Alarm subscription update task %s merged with " +
                            "existing task %s", job.taskId(), task.taskId()));
                }
                // Every event of the job goes into some pending task, so a job with an empty event
                // list adds nothing and creates no task.
                task.update(evt);
            }
            // The periodic flush is registered lazily on the first enqueue and stays registered
            // until deInitialize unregisters it.
            if (!flushRegistered) {
                IgnitionGateway.get().getExecutionManager()
                        .register(taskId, "flush", this::flushTasks, flushRateMillis);
                flushRegistered = true;
            }
            //if we have too many pending updates force a flush on this thread.
            if (pendingTasks.size() >= MAX_PENDING_PER_FLUSH) {
                getLogger().debug("Forcing flush due to number of outstanding tasks.");
                flushTasks();
            }
        }
        // Always false, because the job is held in a pending task and only handed to the
        // underlying queue by flushTasks.
        return false;
    }

    protected void flushTasks() {
        int cnt = 0;
        synchronized (pendingTasks) {
            cnt = pendingTasks.size();
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Flushing %d task(s) to the underlying queue.", cnt));
            }
            // Each pending task is passed to the parent queue's enqueue, bypassing the merging
            // override above.
            for (AlarmUpdateQueueMessageTask task : pendingTasks) {
                if (super.enqueue(task)) {
                    updateQueueInsertMeter();
                }
            }
            pendingTasks.clear();
        }
        // Listeners are only notified when at least one task was pending, and outside the lock.
        if (cnt > 0) {
            maybeFireDataAvailable();
        }
    }

    /**
     * Wraps the first job that opened it, delegating messaging calls to that job while its data
     * becomes the accumulated events of every merged job.
     */
    protected class AlarmUpdateQueueMessageTask implements MessageTask<Object> {
        final List<AlarmEvent> pendingUpdates = new LinkedList<>();
        final UUID subscriptionId;
        MessageTask internal;
        AlarmSubscriptionUpdate generatedData = null;

        public AlarmUpdateQueueMessageTask(MessageTask mt, UUID subscriptionId) {
            this.internal = mt;
            this.subscriptionId = subscriptionId;
        }

        /**
         * Always 0, regardless of the wrapped job's timeout.
         */
        public int getTimeoutMS() {
            return 0;
        }

        public Message getMessage() {
            return internal.getMessage();
        }

        public boolean isComplete() {
            synchronized (this) {
                return generatedData != null;
            }
        }

        /**
         * The update is built once, on first call, and cached; from then on isComplete is true and
         * enqueue stops adding to this task.
         */
        public Object getData() {
            synchronized (this) {
                if (generatedData == null) {
                    generatedData = new AlarmSubscriptionUpdate(this.subscriptionId, pendingUpdates);
                }
                return generatedData;
            }
        }

        public void update(AlarmEvent update) {
            synchronized (this) {
                pendingUpdates.add(update);
            }
        }

        public long taskId() {
            return internal.taskId();
        }

        public String getTargetIntent() {
            return internal.getTargetIntent();
        }

        public boolean expectsResponse() {
            return internal.expectsResponse();
        }

        public boolean isValid() {
            return internal.isValid();
        }

        public void messageSent() {
            internal.messageSent();
        }

        public void deliveryAck() {
            internal.deliveryAck();
        }

        public void error(Throwable err) {
            internal.error(err);
        }

        public void responseReceived(Object data) {
            internal.responseReceived(data);
        }

        public void whenComplete(BiConsumer<? super Object, ? super Throwable> consumer) {
            internal.whenComplete(consumer);
        }

        public void setMessageOperation(MessageStatTracker.MessageOperation op) {
            internal.setMessageOperation(op);
        }
    }
}
