/*
 * Base for launch steps that holds a step's message, progress, state and indeterminate flag, and
 * reports each change to PropertyChangeListeners on the AWT event thread. Subclasses supply
 * getString for bundle lookups and log. setMessagef resolves a bundle key through getString,
 * formats it, and stores the result with setMessage. Static helpers open configured HTTP GET
 * connections and run an action while holding an exclusive lock on resources.lck in the context's
 * resource directory, with locking messages shown on the calling step.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.LaunchContext;
import com.garvozo.ignition.client.launch.LaunchStep;

import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.channels.FileLock;

public abstract class AbstractLaunchStep implements LaunchStep {

    /**
     * Observable step status; each setter records the old value and publishes the change through
     * firePropertyChange.
     */
    String message = "";
    int progress = 0;
    StepState state = StepState.PENDING;
    boolean indeterminate = false;


    /**
     * An action that should be run under a lock context.
     */
    public interface LockedAction<T> {
        /**
         * Called once while the resources lock is held; its return value or exception passes
         * straight out of runLockedAction.
         */
        T run() throws Exception;
    }

    protected static HttpURLConnection newConnection(String url) throws IOException, MalformedURLException, ProtocolException {
        // Default read timeout is 60000 ms (one minute); the overload fixes the connect timeout at
        // 15000 ms.
        return newConnection(url, 60000);
    }

    protected static HttpURLConnection newConnection(String url, int readTimeout) throws IOException, MalformedURLException, ProtocolException {
        // openConnection only configures the request, so the setters below still apply and nothing
        // is sent until the caller connects or reads. A malformed url fails here with
        // MalformedURLException.
        HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
        con.setUseCaches(false);
        con.setConnectTimeout(15000);
        con.setReadTimeout(readTimeout);
        con.setRequestMethod("GET");
        return con;
    }


    /**
     * Resolves a resource bundle key to display text; setMessagef relies on it for every message.
     */
    protected abstract String getString(String key);


    /**
     * Have the context log a message
     *
     * @param message the message to log
     * @param data    the array of data objects to substitute into the message if called for
     */
    @Override
    public abstract void log(String message, Object... data);


    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public StepState getState() {
        return state;
    }

    @Override
    public boolean isIndeterminate() {
        return indeterminate;
    }


    /**
     * Invoke the given action under the resources lock in the specified launch context.
     *
     * @param context the context the lockfile lives in
     * @param step    the step calling the action
     * @param action  the action to perform
     * @return the result of calling action.run()
     * @throws Exception if an error occurs.
     */
    public static <T> T runLockedAction(LaunchContext context, AbstractLaunchStep step, LockedAction<T> action) throws Exception {

        if (step != null) {
            // The step may be null, in which case the lock is taken without any status messages.
            step.setMessagef("BaseStep.Locking");
        }

        File lockFile = new File(context.getResourceDir(), "resources.lck");
        // Mode rws creates resources.lck if it is absent. lock() blocks until this process holds
        // an exclusive lock on the whole file, which other processes sharing the resource
        // directory also contend for.
        RandomAccessFile file = new RandomAccessFile(lockFile, "rws");
        FileLock lock = file.getChannel().lock();

        try {
            if (step != null) {
                step.setMessagef("BaseStep.Locked");
            }
            // The action's result or exception propagates, and the finally block releases the lock
            // and closes the file in both cases.
            return action.run();
        } finally {
            lock.release();
            file.close();
        }

    }

    @Override
    public void setMessagef(String bundleKey, Object... formatArgs) {
        String s = getString(bundleKey);
        // Formatting happens only when arguments are given, so a bundle string containing % is
        // shown verbatim when called without arguments. For example, text "Downloading %s" with
        // argument a.jar becomes "Downloading a.jar".
        if (formatArgs != null && formatArgs.length > 0)
            setMessage(String.format(s, formatArgs));
        else
            setMessage(s);

    }

    @Override
    public void setMessage(String message) {
        String old = this.message;
        this.message = message;
        firePropertyChange("message", old, message);
    }

    @Override
    public void setProgress(int progress) {
        // Only progress skips unchanged values here. The other setters always call
        // firePropertyChange, and PropertyChangeSupport itself drops events whose old and new
        // values are equal and non-null.
        if (this.progress != progress) {
            int old = this.progress;
            this.progress = progress;
            firePropertyChange("progress", old, progress);
        }
    }

    @Override
    public void setState(StepState state) {
        StepState old = this.state;
        this.state = state;
        firePropertyChange("state", old, state);
    }

    @Override
    public void setIndeterminate(boolean indeterminate) {
        boolean old = this.indeterminate;
        this.indeterminate = indeterminate;

        firePropertyChange("indeterminate", old, indeterminate);
    }

    protected void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
        // Listeners are notified later on the AWT event dispatch thread, not on the calling
        // thread. Old and new values are captured now, so a listener may get an event after the
        // field has already changed again.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                changeSupport.firePropertyChange(propertyName, oldValue, newValue);
            }
        });
    }

    /**
     * Initialized at construction, before any setter can run, even though it is declared after its
     * first use in the source.
     */
    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    @Override
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }
}
