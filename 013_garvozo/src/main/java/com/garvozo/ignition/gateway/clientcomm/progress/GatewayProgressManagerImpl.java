package com.garvozo.ignition.gateway.clientcomm.progress;

import com.garvozo.ignition.common.GenericTransferrableException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The component gateway modules use to manage threaded gateway-side
 * tasks and their progress.
 */
public class GatewayProgressManagerImpl implements GatewayProgressManager {

    /**
     * This thread local is specific to the gateway thread of execution.  All gateway tasks
     * will share access to this thread local (if one is bound).  It is used to get a
     * handle to a progress listener that can will publish task updates when running
     * within a gateway task context.
     */
    private static final ThreadLocal<TaskProgressListener> threadTaskListener = ThreadLocal.withInitial(
            DummyTaskProgressListener::new);

    /**
     * Keyed by the lowercased task id. Entries stay from registration until finishTask, and
     * cancelTask lowercases its argument to match.
     */
    private final Map<String, GatewayProgressListenerProxy> tasks = Collections.synchronizedMap(new HashMap<>());
    private final GatewayContext context;
    private final Logger log;

    /**
     * Creates a new GatewayProgressManagerImpl instance.
     *
     * @param context the gateway context
     */
    public GatewayProgressManagerImpl(GatewayContext context) {
        this.context = context;
        this.log = LogManager.getLogger("Gateway.ProgressManager");
    }

    protected GatewayContext getContext() {
        return context;
    }

    protected Logger getLogger() {
        return log;
    }

    @Override
    public TaskProgressListener getProgressListenerForThread() {
        TaskProgressListener l = threadTaskListener.get();
        // The initial value makes null unlikely. The null check still covers a listener explicitly
        // set to null.
        return l == null ? new DummyTaskProgressListener() : l;
    }

    @Override
    public void setProgressListenerForThread(TaskProgressListener listener) {
        threadTaskListener.set(listener);
    }

    /**
     * Runs an arbitrary runnable. This method returns immediately.
     * <p>
     * It is up to the task implementor to decide whether they will
     * return an 'interesting' result or null.
     *
     * @param sessionid the session to publish progress details back
     *                  to, null will run the task without progress details
     *                  being available.
     * @param task      the task to run in this manager's thread context.
     * @return the id of the task that is now running
     */
    public String runAsyncTask(String sessionid, GatewayProgressRunnable task) {
        // Ids are lowercased so that cancelTask can match them no matter what case the caller
        // uses.
        String taskId = UUID.randomUUID().toString().toLowerCase();
        GatewayProgressListenerProxy proxy = new ClientProgressListenerProxy(sessionid, taskId);
        getLogger().debug(String.format("Registered new task '%s' for session '%s'", taskId, sessionid));
        registerAndRun(proxy, task);
        return taskId;
    }

    protected void registerAndRun(GatewayProgressListenerProxy proxy, GatewayProgressRunnable task) {
        // The task is registered before it is scheduled, so a cancel or finish can never race
        // ahead of registration.
        tasks.put(proxy.getTaskId(), proxy);

        //
        // Lastly, we launch our new task
        //
        context.getExecutionManager().executeOnce(new GatewayProgressTask(proxy, task));
    }

    public void cancelTask(String taskId) {
        GatewayProgressListenerProxy proxy = tasks.get(taskId.toLowerCase());
        if (proxy != null) {
            getLogger().debug("Canceling task '" + taskId + "'");
            proxy.cancelTask();
        } else {
            getLogger().warn("Received cancel request for non-existent gateway task '" + taskId + "'");
        }
    }

    protected void finishTaskWithError(String taskId, Exception e) {
        finishTask(taskId, GenericTransferrableException.createFrom(e));
    }

    protected void finishTask(String taskId, Serializable result) {
        // Removing here makes finishing happen once. A second finish for the same id finds nothing
        // and does nothing.
        GatewayProgressListenerProxy proxy = tasks.remove(taskId);
        if (proxy != null) {
            proxy.finish(result);
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Finished task '%s' with result '%s'", taskId, result));
            }
        }
    }

    /**
     * A very simple mapping class that exists to provide a {@link TaskProgressListener}
     * but not do anything with the requested calls. Right now this 'proxy' acts as
     * a glorified state container for task state.
     */
    public static class GatewayProgressListenerProxy implements TaskProgressListener {
        String uid;
        String note;
        int max;
        int value;
        boolean indeterminant;
        /**
         * This is the time of the last push, in ms. It is shared by the client subclass for
         * throttling.
         */
        long lastPublish;
        boolean canceled = false;

        public GatewayProgressListenerProxy(String uid) {
            this.uid = uid;
        }

        public String getTaskId() {
            return uid;
        }

        @Override
        public void setProgressMax(int max) {
            // Setters only notify on a real change. Note and indeterminate changes force a push,
            // while max and progress changes are throttled.
            if (this.max != max) {
                this.max = max;
                notifyUpdate(false);
            }
        }

        @Override
        public void setProgress(int val) {
            if (value != val) {
                value = val;
                notifyUpdate(false);
            }
        }

        @Override
        public void setNote(String note) {
            // A note that differs only in letter case counts as unchanged and is not sent.
            if (!TypeUtilities.equalsIgnoreCase(note, this.note)) {
                this.note = note;
                notifyUpdate(true);
            }
        }

        @Override
        public void setIndeterminate(boolean bool) {
            if (indeterminant != bool) {
                indeterminant = bool;
                notifyUpdate(true);
            }
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        public void cancelTask() {
            // Cancelling only sets a flag. The task has to poll isCanceled() and stop by itself.
            canceled = true;
        }

        /**
         * Called when the state of the task changes (note, max, etc). Does nothing by default.
         */
        protected void notifyUpdate(boolean force) {
            // noop
        }

        /**
         * Called when the task has been completed. Does nothing by default.
         */
        public void finish(Serializable result) {
            // noop
        }

        public TaskProgressState getCurrentState() {
            return new TaskProgressState(uid, indeterminant, max, value, note);
        }
    }

    public class ClientProgressListenerProxy extends GatewayProgressListenerProxy {

        private final int publishFrequencyMs = 250;
        String session;
        long lastActivity;

        public ClientProgressListenerProxy(String session, String uid) {
            super(uid);
            this.session = session;
            this.lastActivity = System.currentTimeMillis();
        }

        @Override
        protected void notifyUpdate(boolean force) {
            publishUpdate(getCurrentState(), force);
        }

        /**
         * Publishes an update to the session that this task represents
         *
         * @param state the state to push
         * @param force whether to push pending updates regardless of their age.
         */
        protected void publishUpdate(TaskProgressState state, boolean force) {
            lastActivity = System.currentTimeMillis();
            // Unforced updates are sent at most once every 250 ms. For example, a progress change
            // 100 ms after the last push is not sent, and the newer state is not re-sent later
            // unless another update comes. A null session turns all publishing off.
            if (session != null && (force || lastActivity - lastPublish > publishFrequencyMs)) {
                lastPublish = lastActivity;

                ClientReqSession sessInst = getContext().getGatewaySessionManager().findSession(session);
                if (sessInst == null) {

                    getLogger().warn(String.format(
                            "Tried to publish progress update task for non-existent session. Task id: '%s' Session: '%s'",
                            uid,
                            session));
                    //
                    // Don't keep trying to emit status for a dead session
                    //
                    session = null;
                    return;
                }

                sessInst.addNotification(
                        "",
                        "__progress_manager_update__",
                        state,
                        (value, outputStream) -> SerializationUtils.serialize((Serializable) value, outputStream)
                );
            }
        }

        @Override
        public void finish(Serializable result) {
            // The final state is always forced, so throttling can never swallow the result.
            publishUpdate(new TaskProgressState(uid, result), true);
        }
    }

    protected class GatewayProgressTask implements Runnable {
        private GatewayProgressRunnable sourceTask;
        private GatewayProgressListenerProxy proxy;

        public GatewayProgressTask(GatewayProgressListenerProxy proxy, GatewayProgressRunnable task) {
            sourceTask = task;
            this.proxy = proxy;
        }

        @Override
        public void run() {
            try {
                // Bind our progress listener to this thread so that nested tasks can tap into parent progress publishing.
                threadTaskListener.set(proxy);
                finishTask(this.proxy.uid, sourceTask.run());
            } catch (Exception e) {
                // Failures are wrapped as a transferable exception and delivered as the task's
                // result.
                finishTaskWithError(this.proxy.uid, e);
            } finally {
                threadTaskListener.remove();
            }
        }

    } // GatewayProgressTask
}
