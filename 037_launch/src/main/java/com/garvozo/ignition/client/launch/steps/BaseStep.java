/*
 * Launch step base bound to a LaunchContextImpl, which supplies bundle text, logging and the
 * context for locked actions. It adds a wait that reports progress, a ten-second pause after an
 * HTTP 503 failure, and restartClient. restartClient refreshes gateway info, builds a LaunchSpec
 * and runs a RestartTask before exiting the JVM. Subclasses provide only a description key and
 * their run logic.
 */
package com.garvozo.ignition.client.launch.steps;

import com.garvozo.ignition.client.launch.BootstrapSwing;
import com.garvozo.ignition.client.launch.BootstrapUtilities;
import com.garvozo.ignition.client.launch.LaunchContextImpl;
import com.garvozo.ignition.client.launch.LaunchException;
import com.garvozo.ignition.client.launch.LaunchSpec;
import com.garvozo.ignition.client.launch.RestartTask;

import java.io.IOException;
import java.util.List;

public abstract class BaseStep extends AbstractLaunchStep {

    /**
     * Shared launch state that supplies the bundle, log, cache and gateway details to every step.
     */
    protected LaunchContextImpl context;

    protected BaseStep(LaunchContextImpl context) {
        this.context = context;
    }

    protected <T> T runLockedAction(LockedAction<T> action) throws Exception {
        // Binds the static helper to this step's context and passes this step, so locking messages
        // appear on it.
        return runLockedAction(context, this, action);
    }


    @Override
    public String getDescription() {
        String key = getDescriptionKey();

        // A step with no description key reports a null description rather than looking one up.
        if (key != null)
            return context.getBundle().getString(key);
        else
            return null;
    }

    protected String getString(String key) {
        return context.getBundle().getString(key);
    }

    /**
     * Have the context log a message
     *
     * @param message the message to log
     * @param data    the array of data objects to substitute into the message if called for
     */
    public void log(String message, Object... data) {
        context.log(message, data);
    }

    /**
     * Returns the bundle key of this step's description, or null if there is none.
     */
    public abstract String getDescriptionKey();


    /**
     * Synchronized because wait needs this object's monitor, which it releases during each 100 ms
     * slice. For secs = 10 the loop runs 100 times and progress goes 0, 1, ..., 99, then is set to
     * 100.
     */
    protected synchronized void waitFor(int secs) throws Exception {

        setProgress(0);

        for (int i = 0; i < secs * 10; i++) {
            wait(100);
            setProgress(Math.round(((float) (i * 100)) / (secs * 10)));
        }

        setProgress(100);
    }

    protected void maybeWaitFor503(Exception ex) throws Exception {
        // Only an HttpResponseException with code 503 causes a pause. Any other exception returns
        // at once without being rethrown, leaving the caller to handle it.
        if (ex instanceof HttpResponseException && ((HttpResponseException) ex).getResponseCode() == 503) {
            context.log("HTTP 503 encountered - waiting...");
            setMessagef("ServiceUnavailable");
            waitFor(10);
        }
    }

    protected void restartClient() throws LaunchException {
        // When the parent is the Swing bootstrap, it is given the context through setFrameState
        // before the new client starts.
        if (context.getParent() instanceof BootstrapSwing) {
            ((BootstrapSwing) context.getParent()).setFrameState(context);
        }

        // query the target gateway once more, falling back to the current values if that fails
        BootstrapUtilities.GatewayInfoResults newGwInfo = null;
        try {
            newGwInfo = BootstrapUtilities.gatewayInfo(context.getGatewayAddress());
            context.log("Updated gateway info from target gateway");
        } catch (IOException e) {
            context.log("Unable to retrieve latest gateway info from the target gateway. Falling back to old values.");
        }

        String targetPlatformEdition = context.getPlatformEdition();
        List<String> edgeFlags = context.getEdgeFlags();
        if (newGwInfo != null) {
            targetPlatformEdition = newGwInfo.platformEdition;
            edgeFlags = newGwInfo.edgeFlags;
            context.setAttribute("useCondensedFont", newGwInfo.useCondensedDialogFont);
        }

        // Addresses, main class, project, scope and user object come from the current context;
        // only edition and edge flags may come from the fresh gateway query. The current time is
        // passed as the second argument.
        LaunchSpec spec = new LaunchSpec(
                context.getMainClass(),
                System.currentTimeMillis(),
                context.getGatewayAddresses(),
                targetPlatformEdition,
                edgeFlags,
                context.getProjectName(),
                context.getScopeCode(),
                context.getUserObject()
        );

        // The restarted process is given the parent's class as its entry point, while the
        // context's main class travels inside the spec.
        String mainClass = context.getParent().getClass().getName();

        RestartTask task = new RestartTask(mainClass, context, spec);
        task.run();

        // A problem reported by the task becomes a LaunchException and this process keeps running.
        // Otherwise the JVM exits, so this method never returns normally.
        if (task.getProblem() != null) {
            throw new LaunchException(task.getProblem().getMessage(), task.getProblem());
        }

        System.exit(0);
    }
}
