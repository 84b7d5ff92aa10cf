// Stands in for com.garvozo.metro.impl.queues.AbstractQueue of the gateway network library.
package com.garvozo.metro.impl.queues;

import com.codahale.metrics.Meter;
import com.codahale.metrics.Timer;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.MessageQueueStatus;
import com.garvozo.metro.api.MessageTask;
import com.garvozo.metro.api.QueuePriority;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A queue of message tasks for one server. Tasks wait as pending until the server takes them;
 * taken tasks are outstanding until they complete. Its properties: "name" (the id),
 * "friendlyName", "priority", "tasktimeout" (milliseconds a call waits for its answer by default)
 * and "_server" (the server it sends to).
 */
public abstract class AbstractQueue implements MessageQueue {
    public static final String SERVER_PROP = "_server";

    private final Deque<TaskHolder> pending = new ArrayDeque<>();
    private final Set<TaskHolder> outstanding = ConcurrentHashMap.newKeySet();
    private final Meter insertMeter = new Meter();
    private final Timer sendTimer = new Timer();
    private final Properties properties = new Properties();
    private volatile boolean paused;
    private volatile Runnable dataAvailableListener;
    private volatile Logger logger;
    private long totalCount;

    /**
     * A task and when it was queued.
     */
    public static final class TaskHolder {
        private final MessageTask<?> task;
        private final long queuedAt = System.nanoTime();
        private volatile long sentAt;

        TaskHolder(MessageTask<?> task) {
            this.task = task;
        }

        public MessageTask<?> getTask() {
            return task;
        }
    }

    protected AbstractQueue(Properties properties) {
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    protected String getLoggerName() {
        return "GatewayNetwork.Queue";
    }

    protected Logger getLogger() {
        if (logger == null) {
            logger = LoggerFactory.getLogger(getLoggerName());
        }
        return logger;
    }

    @Override
    public String getId() {
        return properties.getProperty("name", "default");
    }

    /**
     * The server this queue sends to, or null when it has none.
     */
    public ServerId getServer() {
        String server = properties.getProperty(SERVER_PROP);
        return server == null ? null : ServerId.fromString(server);
    }

    public Properties getProperties() {
        return (Properties) properties.clone();
    }

    /**
     * Takes on the changed properties; the id stays.
     */
    public void applyPropertyChange(Properties changes) {
        String id = getId();
        properties.putAll(changes);
        properties.setProperty("name", id);
    }

    /**
     * Called when pending tasks are waiting; the server that owns the queue takes them then.
     */
    public void setDataAvailableListener(Runnable listener) {
        this.dataAvailableListener = listener;
    }

    @Override
    public void post(Message message) {
        submit(new BasicMessageTask<>(message, false));
    }

    @Override
    public <R> void call(Message message, BiConsumer<R, Throwable> callback) {
        BasicMessageTask<R> task = new BasicMessageTask<>(message, true);
        task.whenComplete(callback::accept);
        submit(task);
    }

    @Override
    public <R> void call(String intentName, Object data, BiConsumer<R, Throwable> callback) {
        call(Message.MessageBuilder.newMessage(intentName).data(data)
            .timeoutMS(Integer.parseInt(properties.getProperty("tasktimeout", "0"))).build(), callback);
    }

    @Override
    public <R> void call(String intentName, Object data, BiConsumer<R, Throwable> callback, int timeoutMS) {
        call(Message.MessageBuilder.newMessage(intentName).data(data).timeoutMS(timeoutMS).build(), callback);
    }

    private void submit(MessageTask<?> task) {
        if (enqueue(task)) {
            updateQueueInsertMeter();
        }
        maybeFireDataAvailable();
    }

    /**
     * Adds the task to the pending tasks. Returns whether it was added; a subclass that holds the
     * task back (to merge it with others) returns false.
     */
    protected boolean enqueue(MessageTask<?> task) {
        synchronized (pending) {
            pending.addLast(new TaskHolder(task));
        }
        return true;
    }

    protected void updateQueueInsertMeter() {
        insertMeter.mark();
        synchronized (pending) {
            totalCount++;
        }
    }

    /**
     * Tells the owning server that tasks are waiting, unless the queue is paused or empty.
     */
    protected void maybeFireDataAvailable() {
        Runnable listener = dataAvailableListener;
        boolean hasPending;
        synchronized (pending) {
            hasPending = !pending.isEmpty();
        }
        if (!paused && hasPending && listener != null) {
            listener.run();
        }
    }

    /**
     * The next pending task, now outstanding; null when none waits or the queue is paused.
     */
    public TaskHolder takeNext() {
        if (paused) {
            return null;
        }
        TaskHolder holder;
        synchronized (pending) {
            holder = pending.pollFirst();
        }
        if (holder != null) {
            holder.sentAt = System.nanoTime();
            outstanding.add(holder);
        }
        return holder;
    }

    /**
     * Records that an outstanding task has completed.
     */
    public void taskDone(TaskHolder holder) {
        if (outstanding.remove(holder)) {
            sendTimer.update(System.nanoTime() - holder.sentAt, java.util.concurrent.TimeUnit.NANOSECONDS);
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
        maybeFireDataAvailable();
    }

    public boolean isPaused() {
        return paused;
    }

    @Override
    public void cancelAllPending() {
        List<TaskHolder> cancelled;
        synchronized (pending) {
            cancelled = new ArrayList<>(pending);
            pending.clear();
        }
        for (TaskHolder holder : cancelled) {
            holder.task.error(new CancellationException("The task was cancelled in queue '%s'".formatted(getId())));
        }
    }

    /**
     * Cancels the pending tasks and fails the outstanding ones, when the queue is destroyed.
     */
    public void deInitialize() {
        cancelAllPending();
        for (TaskHolder holder : new ArrayList<>(outstanding)) {
            outstanding.remove(holder);
            holder.task.error(new CancellationException("Queue '%s' was destroyed".formatted(getId())));
        }
    }

    @Override
    public MessageQueueStatus getStatus() {
        int pendingCount;
        long total;
        synchronized (pending) {
            pendingCount = pending.size();
            total = totalCount;
        }
        return new MessageQueueStatus(getId(), properties.getProperty("friendlyName", getId()),
            QueuePriority.fromName(properties.getProperty("priority")), pendingCount, outstanding.size(),
            insertMeter.getOneMinuteRate(), sendTimer.getSnapshot().getMean(), total, paused);
    }

    /**
     * The tasks of the queue: the outstanding ones, then the pending ones. The direction does not
     * change what is listed.
     */
    public List<JobDump> dumpQueue(boolean incoming) {
        long now = System.nanoTime();
        List<JobDump> dump = new ArrayList<>();
        for (TaskHolder h : outstanding) {
            dump.add(toDump(h, "outstanding", now));
        }
        synchronized (pending) {
            for (TaskHolder h : pending) {
                dump.add(toDump(h, "pending", now));
            }
        }
        return dump;
    }

    private static JobDump toDump(TaskHolder h, String state, long now) {
        Message m = h.task.getMessage();
        return new JobDump(h.task.taskId(), h.task.getTargetIntent(),
            m == null ? "" : m.getDiagnosticId().toFriendlyName(), state, (now - h.queuedAt) / 1_000_000L);
    }
}
