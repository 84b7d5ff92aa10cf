/*
 * Runs progress-reporting tasks on the gateway's execution manager and keeps each live task in a
 * synchronized map keyed by a lowercase random UUID. runAsyncTask builds a proxy, which is
 * client-bound when a session id is given. It registers the proxy and schedules a
 * GatewayProgressTask. That task installs the proxy as the thread's listener, runs the work, then
 * calls finishTask with the result or a wrapped exception, which removes the map entry. The client
 * proxy pushes state to its session as notifications, throttled to 250 ms unless forced, while
 * cancelTask only sets a flag that running code must poll through isCanceled.
 */
package com.garvozo.ignition.gateway.clientcomm.progress;

import com.garvozo.ignition.common.GenericTransferrableException;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.progress.DummyTaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class GatewayProgressManagerImpl implements GatewayProgressManager {
    /**
     * Each thread starts with a dummy listener, so code run outside a managed task can report
     * progress without null checks; GatewayProgressTask swaps in its proxy for the task's
     * duration.
     */
    private static ThreadLocal<TaskProgressListener> threadTaskListener = new ThreadLocal<TaskProgressListener>() {
        protected TaskProgressListener initialValue() {
            return new DummyTaskProgressListener();
        }
    };

    /**
     * Entries are added in registerAndRun and removed in finishTask; the wrapper locks single
     * calls only, so iteration must hold the map's monitor.
     */
    private Map<String, GatewayProgressListenerProxy> tasks = Collections.synchronizedMap(new HashMap<>());
    private GatewayContext context;

    private Logger log;

    public GatewayProgressManagerImpl(GatewayContext context) {
        this.context = context;
        log = LogManager.getLogger("Gateway.ProgressManager");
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
        // initialValue never yields null, but setProgressListenerForThread(null) can store one, so
        // callers still get a fresh dummy here.
        return (l == null) ? new DummyTaskProgressListener() : l;
    }

    @Override
    public void setProgressListenerForThread(TaskProgressListener listener) {
        threadTaskListener.set(listener);
    }

    public List<TaskProgressState> getState() {
        List<TaskProgressState> ret = new ArrayList<TaskProgressState>();
        // Without this block a concurrent put or remove during iteration could throw
        // ConcurrentModificationException.
        synchronized (tasks) {
            for (GatewayProgressListenerProxy p : tasks.values()) {
                ret.add(p.getCurrentState());
            }
        }

        return ret;
    }

    @Override
    public String runAsyncTask(String sessionid, GatewayProgressRunnable task) {
        // Ids are kept lowercase because cancelTask lowercases the incoming id before the lookup.
        String taskId = UUID.randomUUID().toString().toLowerCase();

        GatewayProgressListenerProxy proxy = new ClientProgressListenerProxy(sessionid, taskId);
        getLogger().debug(String.format("Registered new task '%s' for session '%s'", taskId, sessionid));

        registerAndRun(proxy, task);

        return taskId;
    }

    public String runAsyncTask(GatewayProgressRunnable task) {
        String taskId = UUID.randomUUID().toString().toLowerCase();

        GatewayProgressListenerProxy proxy = new GatewayProgressListenerProxy(taskId);
        getLogger().debug(String.format("Registered new gateway task '%s'.", taskId));

        registerAndRun(proxy, task);

        return taskId;
    }

    protected void registerAndRun(GatewayProgressListenerProxy proxy, GatewayProgressRunnable task) {
        // The entry is added before scheduling so that cancelTask and getState can see the task
        // before it runs. Reversing the order could let finishTask remove the id before it is put,
        // leaving a stale entry.
        tasks.put(proxy.getTaskId(), proxy);
        context.getExecutionManager().executeOnce(new GatewayProgressTask(proxy, task));
    }

    @Override
    public void cancelTask(String taskId) {
        GatewayProgressListenerProxy proxy = null;
        // A null taskId throws NullPointerException here.
        proxy = tasks.get(taskId.toLowerCase());

        if (proxy != null) {
            getLogger().debug("Canceling task '" + taskId + "'");
            // This only sets a flag; the task stops only if its code checks isCanceled.
            proxy.cancelTask();
        } else {
            getLogger().warn("Received cancel request for non-existant gateway task '" + taskId + "'");
        }
    }


    protected void finishTaskWithError(String taskId, Exception e) {
        // The exception is converted to a transferable form and delivered through the same path as
        // a normal result.
        finishTask(taskId, GenericTransferrableException.createFrom(e));
    }

    protected void finishTask(String taskId, Serializable result) {
        GatewayProgressListenerProxy proxy = null;
        // Removing first means a second finish for the same id finds nothing and does nothing.
        proxy = tasks.remove(taskId);

        if (proxy != null) {
            proxy.finish(result);

            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Finished task '%s' with result '%s'", taskId, result));
            }
        }
    }

    /**
     * Base proxy that holds state with a no-op notify hook, used for gateway tasks with no client.
     * Each setter notifies only when its value actually changes.
     */
    public class GatewayProgressListenerProxy implements TaskProgressListener {
        String uid;
        String note;
        int max, value;
        boolean indeterminant;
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
            if (this.max != max) {
                this.max = max;
                notifyUpdate(false);
            }
        }

        @Override
        public void setProgress(int val) {
            if (value != val) {
                this.value = val;
                notifyUpdate(false);
            }
        }

        @Override
        public void setNote(String note) {
            // The comparison ignores case, so a note that differs only in case is neither stored
            // nor published.
            if (!TypeUtilities.equalsIgnoreCase(note, this.note)) {
                this.note = note;
                notifyUpdate(true);
            }
        }

        @Override
        public void setIndeterminate(boolean bool) {
            if (indeterminant != bool) {
                this.indeterminant = bool;
                notifyUpdate(true);
            }
        }

        @Override
        public boolean isCanceled() {
            return this.canceled;
        }

        public void cancelTask() {
            this.canceled = true;
        }

        protected void notifyUpdate(boolean force) { }

        public void finish(Serializable result) { }

        public TaskProgressState getCurrentState() {
            return new TaskProgressState(uid, indeterminant, max, value, note);
        }
    }

    public class ClientProgressListenerProxy extends GatewayProgressListenerProxy {
        private final int publishFrequencyMs = 250; //throttle the task updates to once every quarter second

        /** The session id this task is registered for */
        String session;

        /** The last time there was an activity update issued for this task */
        long lastActivity;

        public ClientProgressListenerProxy(String session, String uid) {
            super(uid);
            this.session = session;
            this.lastActivity = System.currentTimeMillis();
        }

        protected void notifyUpdate(boolean force) {
            publishUpdate(getCurrentState(), force);
        }

        /**
         * lastActivity is updated on every call, even when nothing is sent. Example: after a
         * publish at t=1000, an unforced update at 1200 is skipped (200 is not > 250), while one
         * at 1260 is sent. A skipped state is not resent later.
         */
        protected void publishUpdate(TaskProgressState state, boolean force) {
            lastActivity = System.currentTimeMillis();

            if (session == null) return;

            if (force || lastActivity - lastPublish > publishFrequencyMs) {
                lastPublish = lastActivity;
                ClientReqSession sessInst = getContext().getGatewaySessionManager().findSession(session);

                if (sessInst != null) {
                    sessInst.addNotification("", "__progress_manager_update__", state);
                } else {
                    getLogger().warn(String.format("Tried to publish progress update task for non-existent session. Task id: '%s' Session: '%s'", uid, session));
                    // Clearing the session stops further lookups and repeated warnings for this
                    // task.
                    session = null;
                }
            }
        }

        public void finish(Serializable result) {
            // Forced, so the final state is never dropped by the throttle.
            publishUpdate(new TaskProgressState(uid, result), true);
        }
    }

    protected class GatewayProgressTask implements Runnable {
        private GatewayProgressRunnable sourceTask;
        private GatewayProgressListenerProxy proxy;

        public GatewayProgressTask(GatewayProgressListenerProxy proxy, GatewayProgressRunnable task) {
            this.sourceTask = task;
            this.proxy = proxy;
        }

        @Override
        public void run() {
            try {
                // Code inside sourceTask that calls getProgressListenerForThread now reports to
                // this task's proxy.
                threadTaskListener.set(proxy);
                finishTask(proxy.uid, sourceTask.run());
            } catch (Exception e) {
                finishTaskWithError(proxy.uid, e);
            } finally {
                // Pool threads are reused, so without this removal the next job on this thread
                // would report into a finished task.
                threadTaskListener.remove();
            }
        }
    }

}
