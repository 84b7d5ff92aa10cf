package com.garvozo.ignition.gateway.history.sinks;

import com.garvozo.ignition.gateway.SRContext;
import com.garvozo.ignition.gateway.history.DataSink;
import com.garvozo.ignition.gateway.history.QuarantineManager;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Base sink with lifecycle, lazy initialization retried at most every 30 seconds, and a fault
 * state that clears after 60 seconds.
 */
public abstract class AbstractSink implements DataSink {
	
	/**
	 * Milliseconds between failed initialize attempts.
	 */
	private static int INIT_RETRY = 30000;
	/**
	 * Milliseconds after which a fault clears itself on the next isFaulted check.
	 */
	private static int FAULT_RETRY = 60000;
	
	private boolean isStarted = false;
	private boolean isInitialized = false;
	private long lastInitTry = 0L;
	private Logger log;

	protected boolean faulted = false;
	protected Exception faultError=null;
	protected long faultTime = 0L;
	
	/**
	 * Pipeline name this sink is associated with, for logging purposes
	 * and for naming things if needed.
	 */
	private String pipelineName;
	
	/**
	 * Constructor that accepts the pipeline name. 
	 * When the pipeline is built, this will mark the name that it was created with.
	 * @throws IllegalArgumentException if pipeline name is null or empty.
	 */
	protected AbstractSink(String pipelineName) {
		super();
		// Rejects a null or empty name, since it is used in the logger name.
		if (pipelineName == null || "".equals(pipelineName)) 
			throw new IllegalArgumentException("Invalid store and forward pipeline name.");
		this.pipelineName = pipelineName;
	}

	public void startup() {
		isStarted = true;
		tryToInit();
	}
	
	public void shutdown() {
		isStarted = false;
		uninitialize();
	}

	public String getPipelineName() {
		return pipelineName;
	}
	
	protected Logger getLogger() {
		// create on demand
		synchronized (this) {
			if (log == null) log = createLogger();
		}
		return log;
	}
	
	/**
	 * Create a logger for this sink.
	 */
	protected Logger createLogger() {
		return LogManager.getLogger(String.format("StoreAndForward.%s.%s", 
			pipelineName, getLogName()));
	}
	
	/**
	 * Name to append to the log
	 * @return class name by default.
	 */
	public String getLogName() {
		return this.getClass().getSimpleName();
	}
	
	public QuarantineManager getQuarantineManager() {
		return null;
	}
	
	/**
	 * Do any setup for this data sink that is necessary prior to attempting to store data to it.
	 * Should clear any fault/error conditions. 
	 * @throws Exception thrown if an error occurs during the initialization process.
	 */
	protected void initialize() throws Exception {
		//override me
	}
	
	/**
	 * Do any shutdown steps that are necessary to be performed to safely destroy the internal connections
	 * and resources of this data sink.
	 */
	protected void uninitialize() {
		isInitialized = false;
	}
	
	
	protected boolean isStarted() {
		return isStarted;
	}
	
	protected boolean isInitialized() {
		return isInitialized;
	}
	
	
	protected boolean tryToInit() {
		if (isInitialized) {
			// we're done. Initialized and ready to go...
			return true;
		} else if (System.currentTimeMillis() - lastInitTry > INIT_RETRY) {
			
			try {
				initialize();
				isInitialized = true;
				return true;
			} catch (Exception e) {
				getLogger().error("Error initializing data sink.", e);
				// update the last try so that we wait before trying the next method...
				lastInitTry = System.currentTimeMillis();
			}
		}
		return false;
	}
	
	protected void setInitialized(boolean value) {
		isInitialized = value;
	}
	
	public boolean isAccepting() {
		// Each call may attempt initialization, which is throttled by INIT_RETRY.
		return SRContext.get() != null && isStarted && (isInitialized || tryToInit()) && !isFaulted();
	}
	
	/**
	 * Indicates if the sink has hit a condition that prevents it from operating. 
	 * @return true if the sink should stop operations due to a fault condition.
	 */
	public boolean isFaulted() {
		// Reading the fault state can also clear it, so isFaulted() has a side effect.
		if (faulted && System.currentTimeMillis() - faultTime > FAULT_RETRY) {
			getLogger().debug("Setting the sink 'not faulted' due to retry timeout.");
			faulted = false;
		}
		return faulted;
	}
	
	/**
	 * Set fault related attributes.
	 * If an error with the same message was already set, then the fault time will be updated, but the error will not be logged again.
	 * @param e - the new exception to associate.
	 */
	public void setFaulted(String shortMessage, Exception e) {
		faulted = true;
		faultTime = System.currentTimeMillis();
		String lastMessage = faultError == null ? null : faultError.getMessage();
		// A repeated message, ignoring case, only refreshes the fault time, so an ongoing fault is
		// not logged every time.
		if (faultError == null || lastMessage == null || !lastMessage.equalsIgnoreCase(e.getMessage())) {
			getLogger().error(String.format("Data sink '%s' has been set to faulted.", this.getPipelineName()), e);
		}
		faultError = e;
	}
	
	
}
