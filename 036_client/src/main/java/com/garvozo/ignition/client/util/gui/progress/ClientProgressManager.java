package com.garvozo.ignition.client.util.gui.progress;

import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.PushNotificationListener;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.ProgressDialog2;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.impl.BasicExecutionEngine;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.gui.progress.ProgressManager;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * A progress manager that listens for progress updates coming from the gateway and allows the client to start tasks and
 * report on their progress. Any tasks that are started on the client run on a single background thread.
 */
public class ClientProgressManager implements ProgressManager {

    private static ClientProgressManager instance;
    private Map<String, RunningTask> runningTasks;
    private LinkedList<RunningTask> taskStack;

    private Logger log;
    private PushNotificationListener pushListener;
    private ExecutionManager taskExecutionManager;
    private boolean uiPaused;
    private List<ModelListener> listeners;
    private ClientContext context;

    public static synchronized ClientProgressManager getInstance() {
        if (instance == null) {
            instance = new ClientProgressManager();
        }
        return instance;
    }

    private ClientProgressManager() {
        uiPaused = false;
        listeners = new ArrayList<>();
        runningTasks = Collections.synchronizedMap(new HashMap<String, RunningTask>());
        taskStack = new LinkedList<>();
        log = LogManager.getLogger(getClass());
        // One worker thread, so client tasks run one at a time in submission order.
        taskExecutionManager = new BasicExecutionEngine(1, "ClientProgressManager");
    }

    public void startup() {

        // Progress states arrive as push notifications of this type, and each one is handled on
        // the notification thread rather than the EDT.
        pushListener = new FilteredPushNotificationListener("", "__progress_manager_update__") {
            protected boolean dispatchOnEDT() {
                return false;
            }

            protected void receive(PushNotification n) {
                TaskProgressState state = (TaskProgressState) n.getMessage();
                updateTask(state);
            }
        };
        GatewayConnectionManager.getInstance().addPushNotificationListener(pushListener);
        getLogger().info("Progress manager started.");
    }

    protected ExecutionManager getExecutionManager() {
        return taskExecutionManager;
    }

    protected Logger getLogger() {
        return log;
    }

    public void addListener(ModelListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(ModelListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Set whether the task progress UI should be "paused". When unpaused, the UI is updated right away.
     */
    public void setUIPaused(boolean value) {
        uiPaused = value;
        if (!uiPaused) {
            updateUI();
        }
    }

    public void shutdown() {
        if (pushListener != null) {
            GatewayConnectionManager.getInstance().removePushNotificationListener(pushListener);
        }

        getLogger().info("Progress manager shut down.");
    }

    /**
     * Submits the given task into this manager for execution in the background. The task will run as soon as possible
     * and the user is notified of the progress.
     *
     * @param task The task that should be run asynchronously. This will run in the background when the task manager
     *             gets around too it.
     * @return A handle that can be used to wait for execution of the given task to complete and using it to cancel the
     *         task if necessary.
     */
    public TaskHandle runTask(AsyncClientTask task) {
        return runTask(task, false);
    }

    /**
     * Submits the given task into this manager for execution in the background. The task will run as soon as possible
     * and the user is notified of the progress.
     *
     * @param task     The task that should be run asynchronously. This will run in the background when the task manager
     *                 gets around too it.
     * @param dominant Whether the task that will be run is considered dominate or not. Dominant tasks will be user
     *                 visible by default and if there are other non-dominant tasks that are currently running, they will
     *                 be hidden by default.
     * @return A handle that can be used to wait for execution of the given task to complete and using it to cancel the
     *         task if necessary.
     */
    public TaskHandle runTask(AsyncClientTask task, boolean dominant) {

        ClientRunningTask crt = new ClientRunningTask(task, dominant);
        // The task is registered before it is handed to the executor, so its first progress update
        // always finds it in the map.
        registerTask(crt);
        getExecutionManager().executeOnce(crt);
        return crt;

    }

    @Override
    public <T> void run(CompletableFuture<T> cf, Consumer<T> handler, Object owner) {
        // Failures are shown to the user and the handler is called only on success; the owner
        // argument is not used.
        cf.whenComplete((x, t) -> {
            if (t != null) {
                ErrorUtil.showError("Error executing operation.", t);
            } else {
                handler.accept(x);
            }
        });
    }

    /**
     * Cancels all tasks that are currently running.
     */
    public void cancelAllTasks() {
        getLogger().debug("Cancelling all tasks.");
        // runningTasks is the lock that guards taskStack as well as the map, so every access to
        // the stack synchronizes on it.
        synchronized (runningTasks) {
            for (RunningTask t : taskStack) {
                t.cancel();
            }
        }
    }

    /**
     * Explicitly cancel a given task based on it's UID.
     *
     * @param uid The unique ID of the task to cancel.
     */
    public void cancelTask(String uid) {
        getLogger().debug("Canceling task: " + uid);
        RunningTask task;
        synchronized (runningTasks) {
            task = runningTasks.get(uid.toLowerCase());
        }
        if (task != null) {
            // Finished tasks are only dropped from the manager, since there is nothing left to
            // cancel; an unknown uid just refreshes the UI.
            if (task.getCurrentState().isFinished()) {
                unregisterTask(task);
            } else {
                task.cancel();
            }
        } else {
            updateUI();
        }
    }

    protected void updateTask(TaskProgressState state) {
        RunningTask task = null;
        if (getLogger().isTraceEnabled()) {
            getLogger().trace(String.format("Received state update: %s", state));
        }

        synchronized (runningTasks) {
            // The lookup holds the lock only briefly; registerTask checks the map again, so an
            // entry added between the two calls is updated rather than duplicated.
            task = runningTasks.get(state.getTaskUID());
        }

        if (task == null) {
            RunningTask gatewayTask = new GatewayRunningTask(state);
            registerTask(gatewayTask);
        } else {
            task.setCurrentState(state);
        }
    }

    public TaskHandle registerGatewayTask(String taskId) {
        synchronized (runningTasks) {
            RunningTask task = runningTasks.get(taskId.toLowerCase());
            if (task == null) {
                task = new GatewayRunningTask(taskId);
                task.setDominant(true);
                registerTask(task);
            }
            return task;
        }
    }

    protected void registerTask(RunningTask task) {
        synchronized (runningTasks) {
            if (getLogger().isDebugEnabled()) {
                getLogger().debug(String.format("Registering running task '%s'", task.getUid()));
            }
            // A repeat uid keeps the registered object and copies the new state onto it, so
            // handles already given to callers stay valid.
            if (runningTasks.containsKey(task.getUid())) {
                getLogger().debug(String.format("Task '%s' is already registered. Will update with current state.",
                    task.getUid()));
                runningTasks.get(task.getUid()).setCurrentState(task.getCurrentState());
            } else {
                runningTasks.put(task.getUid(), task);
                // A state that is already finished is kept in the map but never put on the stack,
                // so it is not shown; the unregister that follows removes it from the map.
                if (!task.getCurrentState().isFinished()) {
                    // The stack is kept ordered: dominant tasks before non-dominant ones, and
                    // within each group larger progress maxima first. The default position is the
                    // end, so a task that outranks nothing is appended. For example, a new
                    // non-dominant task with max 50 goes in front of a non-dominant task with max
                    // 10, but behind every dominant task.
                    int pos = taskStack.size();
                    RunningTask t2;
                    for (int i = 0; i < taskStack.size(); i++) {
                        t2 = taskStack.get(i);
                        if ((task.isDominant() && !t2.isDominant())
                            || ((task.isDominant() == t2.isDominant())
                            && task.getCurrentState().getProgressMax() > t2.getCurrentState().getProgressMax())) {
                            pos = i;
                            break;
                        }
                    }
                    taskStack.add(pos, task);
                } else {
                    getLogger().debug("Received state completion update for non-registered task id '" + task.getUid() +
                        "'. The result likely arrived before the caller was able to register it. An unregister message should follow soon.");
                }
            }
        }
        // The UI is refreshed outside the runningTasks lock; updateUI takes the listeners lock and
        // then the runningTasks lock again itself.
        updateUI();
    }

    protected void unregisterTask(RunningTask task) {
        synchronized (runningTasks) {
            RunningTask t = runningTasks.remove(task.getUid());
            if (t != null) {
                if (getLogger().isDebugEnabled()) {
                    getLogger().debug(String.format("Unregistering running task '%s'", task.getUid()));
                }
            }
            taskStack.remove(task);
        }
        updateUI();
    }

    protected void updateUI() {
        // The UI stays blank until setClientContext has been called.
        if (context == null) {
            return;
        }
        if (!uiPaused) {
            // If we have listeners then notifiy them that our model has changed.
            synchronized (listeners) {
                // When any model listener is registered, listeners handle the display and the
                // default dialog is skipped.
                if (!listeners.isEmpty()) {
                    for (ModelListener l : listeners) {
                        l.progressModelChanged();
                    }
                    return;
                }
            }

            // No listeners - we're in "default mode". Use the ProgressDialog to display max one task.
            RunningTask current;
            synchronized (runningTasks) {
                // peek gives the head of the ordered stack, which is the highest-ranked task, or
                // null when nothing is running, in which case the dialog is shown with a null
                // state.
                current = taskStack.peek();
            }

            ProgressDialog2.displayWithState(context.getRootPaneContainer()
                .getContentPane(), current == null ? null : current.getCurrentState());
        }
    }

    public void setClientContext(ClientContext context) {
        this.context = context;
    }

    public List<TaskProgressState> getStates() {
        List<TaskProgressState> ret = new ArrayList<>();
        synchronized (runningTasks) {
            for (RunningTask t : taskStack) {
                ret.add(t.getCurrentState());
            }
        }
        return ret;
    }

    /**
     * A class that represents a single task that should be run on the client. It's considered to be running if it's
     * either in the process of being executed on the client or if the gateway has sent a state update to inform the
     * client that it's working on the task.
     */
    protected class RunningTask implements TaskHandle {

        String uid;
        TaskProgressState currentState;
        private Object waitObj = new Object();
        private Object retValue;
        private boolean isFinished;
        private long lastActivity;
        private boolean isDominant = false;

        public RunningTask(String uid) {
            isFinished = false;
            // Uids are lower-cased here, and cancelTask and registerGatewayTask lower-case their
            // lookup keys, so map lookups ignore case; updateTask looks up the incoming uid as is.
            this.uid = uid.toLowerCase();
            lastActivity = System.currentTimeMillis();
            currentState = new TaskProgressState(this.uid, true, 0, 0, "Waiting for gateway...");
        }

        public RunningTask(TaskProgressState state) {
            this(state.getTaskUID());
            currentState = state;
            if (currentState.isFinished()) {
                isFinished = true;
                retValue = state.getResult();
            }
        }

        public RunningTask() {
            this(UUID.randomUUID().toString());
        }

        public String getUid() {
            return uid;
        }

        public boolean isDominant() {
            return isDominant;
        }

        public void setDominant(boolean isDominant) {
            this.isDominant = isDominant;
        }

        public TaskProgressState getCurrentState() {
            return currentState;
        }

        public void setCurrentState(TaskProgressState state) {
            lastActivity = System.currentTimeMillis();
            currentState = state;
            // A null state counts as finished, with a null result, so waiters are released instead
            // of blocking until the timeout.
            if (state == null || state.isFinished()) {
                finish(state == null ? null : state.getResult());
            }
            notifyStateChanged();
        }

        /**
         * Let the progress manager know that the state of this task has changed and that updates to the UI may be
         * necessary.
         */
        protected void notifyStateChanged() {
            updateUI();
        }

        public Object waitForResult(int timeout) throws Exception {
            synchronized (waitObj) {
                // The loop exits when the task finishes or when no state update has arrived for
                // timeout ms; each update resets lastActivity, so a task that keeps reporting
                // progress can wait far longer than timeout in total.
                while (!isFinished && System.currentTimeMillis() - lastActivity < timeout) {
                    waitObj.wait(timeout);
                }

                // The task is unregistered whether it finished or timed out, so a later gateway
                // update for the same uid registers it again as a new GatewayRunningTask.
                unregisterTask(this);

                if (!isFinished) {
                    throw new TimeoutException(
                        "Results for asynchronous rpc call were not received within the specified amount of time [" +
                            Integer.toString(timeout) + " ms] for task '" + getUid() + "'");
                }
            }

            // An Exception delivered as the result is rethrown to the caller instead of returned,
            // so a task that finishes with an exception surfaces it here.
            if (retValue != null && retValue instanceof Exception) {
                throw (Exception) retValue;
            }

            return retValue;
        }

        public void finish(Object result) {
            // retValue is set before isFinished is raised under waitObj, so a waiter that sees
            // isFinished also sees the result.
            retValue = result;
            synchronized (waitObj) {
                isFinished = true;
                waitObj.notify();
            }
        }

        public void cancel() {
            // Does nothing here; subclasses may override this.
        }
    }

    /**
     * An implementation of RunningTask that is used for a gateway task.
     */
    protected class GatewayRunningTask extends RunningTask {

        public GatewayRunningTask(TaskProgressState state) {
            super(state);
        }

        public GatewayRunningTask(String uid) {
            super(uid);
        }

        @Override
        public void cancel() {
            try {
                GatewayConnectionManager.getInstance().getGatewayInterface().invoke("Progress.cancelTask", getUid());
            } catch (Exception e) {
                ErrorUtil.showError("Error canceling task.", e);
            }
        }

    }

    /**
     * An implementation of RunningTask that will handle tasks running locally on the client.
     */
    protected class ClientRunningTask extends RunningTask implements Runnable {

        private AsyncClientTask task;
        ListeningProgressState progListener;

        public ClientRunningTask(AsyncClientTask task, boolean isDominant) {
            super();
            this.task = task;
            // The fresh state from the constructor replaces the parent's "Waiting for gateway..."
            // state; ListeningProgressState writes progress straight into this object.
            this.currentState = new TaskProgressState(getUid());
            setDominant(isDominant);
        }

        public void run() {


            Object result = null;
            try {
                progListener = new ListeningProgressState(getCurrentState());
                task.run(progListener);
            } catch (Exception e) {
                // Exceptions are shown here and also stored as the result, so a waiter gets them
                // rethrown.
                ErrorUtil.showError(e);
                result = e;
            } finally {
                // The state is marked finished even when the task throws, and then the task is
                // removed, so the UI never keeps a task that has stopped running.
                currentState.setFinished(true);
                finish(result);
                unregisterTask(this);
            }


        }

        @Override
        public void cancel() {
            // progListener is null until run begins, so cancelling a task that has not started yet
            // has no effect on it.
            if (progListener != null) {
                progListener.cancel();
            }
        }

        @Override
        public void setCurrentState(TaskProgressState state) {
            // Client task state changes only through its own progress listener; updates pushed
            // from the gateway must not overwrite it.
            throw new UnsupportedOperationException("Cannot update client task in this manner.");
        }

        protected class ListeningProgressState implements TaskProgressListener {

            ProgressListener coreListener;
            boolean canceled = false;

            public ListeningProgressState(ProgressListener internal) {
                coreListener = internal;
            }

            @Override
            public boolean isCanceled() {
                return canceled;
            }

            public void cancel() {
                // Cancelling only raises a flag; the task has to poll isCanceled and stop by
                // itself.
                canceled = true;
            }

            @Override
            public void setProgressMax(int max) {
                coreListener.setProgressMax(max);
                // Every progress call refreshes the UI straight away, on the task thread.
                notifyStateChanged();
            }

            @Override
            public void setProgress(int val) {
                coreListener.setProgress(val);
                notifyStateChanged();
            }

            @Override
            public void setNote(String note) {
                coreListener.setNote(note);
                notifyStateChanged();
            }

            @Override
            public void setIndeterminate(boolean bool) {
                coreListener.setIndeterminate(bool);
                notifyStateChanged();
            }
        }
    }

    public interface ModelListener {
        public void progressModelChanged();
    }

}
