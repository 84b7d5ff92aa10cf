/*
 * Gives data sinks a common lifecycle: startup marks the sink started and attempts initialize.
 * isAccepting requires the sink to be started, initialized (attempting initialization when it is
 * not) and not faulted. A failed initialization marks the sink faulted and limits retries to one
 * per INIT_RETRY milliseconds. A fault clears itself when isFaulted is checked more than
 * FAULT_RETRY milliseconds after it was set. Subclasses override initialize and uninitialize and
 * log through the logger built at construction.
 */
package com.garvozo.ignition.gateway.history.sf.sinks;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.QuarantineManager;

import org.apache.log4j.MDC;

public abstract class AbstractSink implements DataSink {

    /**
     * Milliseconds to wait between initialization attempts after a failure. Because lastInitTry
     * starts at 0, the first attempt runs at once.
     */
    private static int INIT_RETRY = 30000;
    /**
     * Milliseconds after faultTime before isFaulted clears the fault.
     */
    private static int FAULT_RETRY = 60000;

    private boolean               isStarted = false;
    private boolean               isInitialized = false;
    private long                  lastInitTry = 0;
    private LoggerEx              log;

    protected boolean             faulted = false;
    protected Exception           faultError = null;
    protected long                faultTime = 0;
    private String                pipelineName;

    protected AbstractSink(String pipelineName) {
        // Must ensure that the pipeline name for this sink is set upon creation
        if (pipelineName == null || "".equals(pipelineName)) {
            throw new IllegalArgumentException(
                "Invalid store and forward pipeline name.");
        }
        this.pipelineName = pipelineName;
        // The logger is built once, here, from createLogger, which uses getLogName.
        log = createLogger();
    }

    @Override
    public void startup() {
        isStarted = true;
        tryToInit();
    }

    @Override
    public void shutdown() {
        if (isStarted) {
            isStarted = false;
            uninitialize();
        }
    }

    @Override
    public String getPipelineName() {
        return this.pipelineName;
    }

    protected LoggerEx getLogger() {
        return log;
    }

    protected final LoggerEx createLogger() {
        return LoggerEx.newBuilder().build(String.format("StoreAndForward.Sink.%s", getLogName()));
    }

    @Override
    public QuarantineManager getQuarantineManager() {
        return null;
    }

    protected void initialize() throws Exception {
        getLogger().debugf("Sink '%s' initialized", getPipelineName());
    }

    /**
     * Clearing isInitialized sends the next isAccepting call through tryToInit again.
     */
    protected void uninitialize() {
        getLogger().debugf("Sink '%s' uninitialized", getPipelineName());
        isInitialized = false;
    }

    protected boolean isStarted() {
        return isStarted;
    }

    protected boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Example: if initialize fails at time T, calls before T+30000 return false without trying,
     * and the first call after that retries. A success sets isInitialized, so every later call
     * returns true at once.
     */
    protected synchronized boolean tryToInit() {
        if (isInitialized) {
            return true;
        } else if (System.currentTimeMillis() - lastInitTry > INIT_RETRY) {
            try {
                initialize();
                isInitialized = true;
                return true;
            } catch (Exception e) {
                setFaulted("Error initializing data sink.", e);
                lastInitTry = System.currentTimeMillis();
                return false;
            }
        } else {
            return false;
        }
    }

    protected void setInitialized(boolean value) {
        isInitialized = value;
    }

    @Override
    public synchronized boolean isAccepting() {
        // The order of the checks matters. A sink that is not started never tries to initialize,
        // and isFaulted runs last so it can clear an expired fault.
        return isStarted && (isInitialized || tryToInit()) && !isFaulted();
    }

    public boolean isFaulted() {

        // Clears the fault as a side effect once more than 60000 ms have passed since faultTime,
        // so the sink is offered data again after that pause.
        if (faulted && System.currentTimeMillis() - faultTime > FAULT_RETRY) {
            MDC.put("store-forward-name", this.pipelineName);
            getLogger().debug("Setting the sink 'not faulted' due to retry timeout.");
            MDC.remove("store-forward-name");
            faulted = false;
        }
        return faulted;
    }

    /**
     * @return the faultError
     */
    public Exception getFaultReason() {
        return faultError;
    }

    /**
     * Marks this sink as faulted, logging the reason when it differs from the previous fault.
     */
    public void setFaulted(String message, Exception e) {
        faulted = true;
        faultTime = System.currentTimeMillis();
        // The exception's message is preferred over the given message. The error is logged only
        // when there was no earlier fault message or the new one differs ignoring case, so repeats
        // of the same failure are not logged again.
        String msg = e != null ? e.getMessage() : message;
        if (faultError == null || faultError.getMessage() == null ||
                (msg != null && !faultError.getMessage().equalsIgnoreCase(msg))) {
            // MDC tags the log line with the pipeline name, and the key is removed right after so
            // it does not stick to later log calls on this thread.
            MDC.put("store-forward-name", this.pipelineName);
            getLogger().error(String.format("Data sink '%s' has been set to faulted: %s %s",
                getPipelineName(), message, e == null?"":e.getMessage()));
            MDC.remove("store-forward-name");
        }
        faultError = e;
    }

}
