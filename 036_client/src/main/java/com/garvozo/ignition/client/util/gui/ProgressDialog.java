/*
 * Shows a progress window while work runs, either for a task started here on a background thread
 * or for progress states pushed in from elsewhere. In the task path, startTask builds the option
 * pane and wraps it in a dialog or an internal frame. It starts a TaskRunner thread, then blocks
 * on setVisible until the runner hides the window or the user presses Cancel. ProgressTask
 * subclasses report progress through methods that queue bar and label changes onto the event
 * thread. In the state path, displayWithState, displayDialog, updateStateInternal and
 * closeIfPossible share instance, dlgInstance and currentState, waiting one second before opening
 * or closing so short tasks don't flash a window.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.progress.ClientProgressManager;
import com.garvozo.ignition.common.gui.progress.ProgressListener;
import com.garvozo.ignition.common.gui.progress.TaskProgressState;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.beans.PropertyVetoException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.swing.ImageIcon;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ProgressDialog extends JOptionPane {
    /**
     * Option a Cancel button reports and the value startTask returns on cancel; getValue() is
     * compared against it by reference.
     */
    public static String CANCEL_OPTION = "Cancel";

    /**
     * instance and dlgInstance are set only while displayDialog is blocked showing the
     * state-driven window, and both go back to null when it returns.
     */
    private static ProgressDialog instance;
    private static Component dlgInstance;
    /**
     * Latest pushed state; null means no state-driven task is running.
     */
    private static TaskProgressState currentState = null;
    /**
     * Guards the check-then-set of currentState between non-EDT callers and the EDT.
     */
    private static final Object stateLock = new Object();

    private JProgressBar bar;
    private JLabel noteLabel;


    protected static Logger getLogger() {
        return LogManager.getLogger(ProgressDialog.class);
    }


    /**
     * Uses a determinate bar with a maximum of 100.
     */
    public static Object startTask(ProgressTask task, Component parent, String message, String title, String note) {
        return startTask(task, parent, message, title, note, 100, false);
    }

    /**
     * Returns the task's result, the exception it threw, or CANCEL_OPTION if the user pressed
     * Cancel.
     */
    public static Object startTask(ProgressTask task,
                                   Component parent,
                                   String message,
                                   String title,
                                   String note,
                                   int max,
                                   boolean indeterminant) {
        ProgressDialog progDlg = createDialog(message, note, max, indeterminant, task.allowsCancel());

        Component dlg;
        // A JDesktopPane parent gets an internal frame, which does not block when shown, so
        // startLWModal below supplies the blocking.
        boolean lw = parent instanceof JDesktopPane;
        if (lw)
            dlg = progDlg.createInternalFrame(parent, title);
        else
            dlg = progDlg.createDialog(parent, title);

        // The dialog must be attached before the thread starts, because the task's progress calls
        // dereference it.
        task.setProgressDialog(progDlg);
        TaskRunner runner = new TaskRunner(task, dlg);

        // The thread is named after the task class, e.g. "progress-task-MyTask".
        new Thread(runner, "progress-task-" + task.getClass().getSimpleName()).start();

        // important to do at the end- this is a blocking call
        dlg.setVisible(true);
        // Pumps events here until stopLWModel ends the loop from TaskRunner or closeIfPossible.
        if (lw)
            startLWModal((JInternalFrame) dlg);
        if (dlg instanceof JDialog)
            ((JDialog) dlg).dispose();

        // Cancel only marks the task, so its later updates are dropped and TaskRunner leaves the
        // closed window alone. The task's run keeps going on its thread, and its result is
        // discarded.
        if (progDlg.getValue() == CANCEL_OPTION) {
            task.cancel();
            return CANCEL_OPTION;
        } else {
            return runner.getReturnValue();
        }
    }

    /**
     * If the frame is flagged visible but not showing, its hidden ancestors are shown first. It
     * then calls Container's non-public startLWModal through reflection, which blocks until
     * stopLWModal. If the method is absent, the lookup yields null and this returns at once;
     * invocation errors are swallowed.
     */
    private static void startLWModal(JInternalFrame dialog) {
        if (dialog.isVisible() && !dialog.isShowing()) {
            Container parent = dialog.getParent();
            while (parent != null) {
                if (!parent.isVisible())
                    parent.setVisible(true);
                parent = parent.getParent();
            }
        }

        try {
            Object obj = AccessController.doPrivileged(new ModalPrivilegedAction(Container.class, "startLWModal"));
            if (obj != null) {
                Method startModal = (Method) obj;
                startModal.invoke(dialog);
            }
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        }
    }

    /**
     * Ends the modal loop through Container's stopLWModal, then closes and hides the frame; a
     * vetoed close is ignored, and setVisible(false) still hides it.
     */
    private static void stopLWModel(JInternalFrame dialog) {
        try {
            Object obj = AccessController.doPrivileged(new ModalPrivilegedAction(Container.class, "stopLWModal"));
            if (obj != null) {
                Method stopModal = (Method) obj;
                stopModal.invoke(dialog);
            }
        } catch (IllegalAccessException ex) {
        } catch (IllegalArgumentException ex) {
        } catch (InvocationTargetException ex) {
        }

        try {
            dialog.setClosed(true);
        } catch (PropertyVetoException e) { }

        dialog.setVisible(false);
    }

    /**
     * The bar runs from 0 to max, and a null note hides the label.
     */
    private static ProgressDialog createDialog(String message,
                                               String note,
                                               int max,
                                               boolean indeterminant,
                                               boolean allowCancel) {

        JProgressBar bar = new JProgressBar(JProgressBar.HORIZONTAL, 0, max);
        bar.setIndeterminate(indeterminant);
        JLabel noteLabel = new JLabel();
        if (note != null)
            noteLabel.setText(note);
        else
            noteLabel.setVisible(false);

        return new ProgressDialog(message, noteLabel, bar, allowCancel);
    }

    private ProgressDialog(Object message, JLabel note, JProgressBar bar, boolean allowCancel) {
        // The message area stacks the message, the note label and the bar, with the icon loaded
        // from clock.png beside this class. When cancel is not allowed, the options are null and
        // the pane falls back to its default buttons for DEFAULT_OPTION.
        super(new Object[]{message, note, bar},
                JOptionPane.PLAIN_MESSAGE,
                JOptionPane.DEFAULT_OPTION,
                new ImageIcon(ProgressDialog.class.getResource("clock.png")),
                allowCancel ? new Object[]{CANCEL_OPTION} : null,
                null);
        this.bar = bar;
        this.noteLabel = note;
    }


    ///ListenerMethods:: Here be dragons for non-AWT threads
    public static void displayWithState(final Component parent, final TaskProgressState state) {
        // Off the EDT, when an open check is already pending and no window exists yet, the newest
        // state is only recorded, because that check reads it later. Otherwise invokeAndWait
        // reruns this method on the EDT, so the caller blocks until the state is applied.
        if (!EventQueue.isDispatchThread()) {
            try {
                synchronized (stateLock) {
                    if (instance == null && currentState != null) {
                        currentState = state;
                        return;
                    }
                }

                EventQueue.invokeAndWait(() -> displayWithState(parent, state));
            } catch (Exception e) {
                getLogger().error("Error invoking on EDT.", e);
            }
        } else {
            getLogger().debug(String.format("Received state update: %s", state));

            if (instance != null) {
                instance.updateStateInternal(state);

                // A null state means the task ended. Closing is deferred 1000 ms so that a task
                // starting right after can reuse the open window.
                if (state == null) {
                    getLogger().debug("State is null, will check in 1 second to close.");
                    EDTUtil.invokeLater(ProgressDialog::closeIfPossible, 1000);
                } else {
                    currentState = state;
                }
            } else {
                synchronized (stateLock) {
                    // Only the change from no state to a state schedules an open check, and later
                    // states just replace currentState. For example, A then B within the second
                    // gives one check that opens with B, while A then null gives a check that
                    // shows nothing.
                    boolean doOpen = (state != null && currentState == null);
                    currentState = state;

                    if (doOpen) {
                        getLogger().debug("New state arrived, will wait 1 second to see if window should " +
                                "open.");

                        EDTUtil.invokeLater(() -> {
                            if (currentState != null && instance == null) {
                                // displayDialog blocks inside this delayed EDT callback until the
                                // window closes.
                                displayDialog(parent, currentState);
                            } else {
                                getLogger().debug("Window will not be displayed- the task must have finished already.");
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Runs on the EDT one second after a null state. Hiding the window unblocks displayDialog's
     * setVisible or its internal-frame modal loop.
     */
    protected static void closeIfPossible() {
        if (currentState != null || dlgInstance == null) {
            getLogger().debug("Window will not be closed- a new task must have come in.");
        } else {
            getLogger().debug("Window will now close, no new task has arrived.");

            if (dlgInstance instanceof JInternalFrame) {
                stopLWModel((JInternalFrame) dlgInstance);
            } else {
                dlgInstance.setVisible(false);
            }
        }
    }

    /**
     * Shows the shared window and blocks until it closes. A Cancel press while a state is still
     * current cancels every task through ClientProgressManager. Clearing both fields afterwards
     * makes the next state open a fresh window.
     */
    protected static void displayDialog(Component parent, TaskProgressState state) {
        String title = "Executing Task";

        // An empty or null note shows "Starting task" instead.
        instance = createDialog(null, StringUtils.isEmpty(state.getNote()) ? "Starting task" : state.getNote(), state.getProgressMax(),
                state.isIndeterminant(), true);

        boolean lw = parent instanceof JDesktopPane;
        if (lw)
            dlgInstance = instance.createInternalFrame(parent, title);
        else
            dlgInstance = instance.createDialog(parent, title);

        dlgInstance.setVisible(true);   //blocks
        if (lw)
            startLWModal((JInternalFrame)dlgInstance);
        if (dlgInstance instanceof JDialog)
            ((JDialog)dlgInstance).dispose();

        if (instance != null && instance.getValue() == CANCEL_OPTION && currentState != null) {
            //user canceled
            ClientProgressManager.getInstance().cancelAllTasks();
        }

        dlgInstance = null;
        instance = null;
    }

    /**
     * A null state shows a full bar, 1 of 1, with "Finishing task...". Either way the state is
     * recorded as currentState.
     */
    protected void updateStateInternal(TaskProgressState state) {
        if (state == null) {
            setNote("Finishing task...");
            setProgressMax(1);
            setProgress(1);
            setIndeterminant(false);
        } else {
            setNote(state.getNote() == null ? "Executing" : state.getNote());
            setProgressMax(state.getProgressMax());
            setProgress(state.getProgress());
            setIndeterminant(state.isIndeterminant());
        }

        currentState = state;
    }

    void setProgressMax(int max) {
        // deal with issues around max < current value
        // don't deal with min != 0.
        if (bar.getValue() > max)
            bar.setValue(max);
        bar.setMaximum(max);
    }

    void setProgress(int p) {
        // Out-of-range values are dropped rather than clamped: with max 100, p = 150 leaves the
        // bar as it was.
        if (p > bar.getMaximum() || p < bar.getMinimum())
            return;
        bar.setValue(p);
    }

    void setIndeterminant(boolean b) {
        bar.setIndeterminate(b);
    }

    void setNote(String note) {
        if (note != null) {
            noteLabel.setText(note);
            noteLabel.setVisible(true);
        } else {
            noteLabel.setVisible(false);
        }
    }

    /**
     * JOptionPane wraps long message text at this many characters per line.
     */
    public int getMaxCharactersPerLineCount() {
        return 80;
    }


    /**
     * Runs the task on its own thread and closes the window once the task returns.
     */
    private static class TaskRunner implements Runnable {
        Object returnValue = null;
        ProgressTask task;
        Component dialog;

        TaskRunner(ProgressTask task, Component dialog) {
            this.task = task;
            this.dialog = dialog;
        }

        Object getReturnValue() {
            return returnValue;
        }

        public void run() {
            try {
                returnValue = task.run();
            } catch (Exception e) {
                // The exception becomes the return value, so startTask hands it to its caller
                // instead of it being lost on this thread.
                returnValue = e;
            }
            // After a cancel the user has already closed the window, so it is not touched again.
            if (!task.isCanceled()) {
                EventQueue.invokeLater(() -> {
                    if (dialog instanceof JInternalFrame) {
                        stopLWModel((JInternalFrame)dialog);
                    } else {
                        dialog.setVisible(false);
                    }
                });
            }
        }
    }

    /**
     * Base for work run by startTask. Its progress setters may be called from the task thread,
     * post to the EDT, and stop doing anything once cancel() has been called.
     */
    public static abstract class ProgressTask implements ProgressListener {
        protected ProgressDialog dialog;
        protected boolean canceled = false;

        public void setProgressDialog(ProgressDialog dialog) {
            this.dialog = dialog;
        }

        public void setProgressMax(final int max) {
            if (!canceled) {
                EventQueue.invokeLater(() -> dialog.setProgressMax(max));
            }
        }

        public void setProgress(final int val) {
            if (!canceled) {
                EventQueue.invokeLater(() -> {
                    dialog.setProgress(val);
                });
            }
        }

        public void setNote(final String note) {
            if (!canceled) {
                EventQueue.invokeLater(() -> dialog.setNote(note));
            }
        }

        public void setIndeterminate(final boolean bool) {
            if (!canceled) {
                EventQueue.invokeLater(() -> dialog.setIndeterminant(bool));
            }
        }

        /**
         * Runs on the background thread; its result or thrown exception is what startTask returns.
         */
        protected abstract Object run() throws Exception;

        /**
         * Return false to show the pane without a Cancel button.
         */
        protected boolean allowsCancel() {
            return true;
        }

        void cancel() {
            canceled = true;
        }

        public boolean isCanceled() {
            return canceled;
        }
    }


    /**
     * Looks up a declared no-arg method by name and makes it accessible, inside a privileged
     * block; it yields null when no such method exists.
     */
    private static class ModalPrivilegedAction implements PrivilegedAction {
        private Class clazz;
        private String methodName;

        public ModalPrivilegedAction(Class clazz, String methodName) {
            this.clazz = clazz;
            this.methodName = methodName;
        }


        public Object run() {
            Method method = null;
            try {
                method = clazz.getDeclaredMethod(methodName);
            } catch (NoSuchMethodException e) { //noop
            }

            if (method != null) {
                method.setAccessible(true);
            }
            return method;
        }
    }
}
