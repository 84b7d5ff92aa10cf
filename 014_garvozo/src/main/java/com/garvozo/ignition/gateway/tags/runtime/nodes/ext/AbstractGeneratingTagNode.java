package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Abstract base class for tags that need to generate values periodically.  Handles queing of updates and making sure
 * only one will execute at a time
 */
public abstract class AbstractGeneratingTagNode implements Node {

	NodeSubscription subscription;
	/**
	 * Set and tested under this object's lock; volatile so reads outside the lock see the latest
	 * value.
	 */
	volatile boolean scheduled = false;
	boolean leased = false;
	boolean started = false;

	// the executionManager used for queued task execution
	protected abstract ExecutionManager getExecutionManager();

	protected abstract LoggerEx getLogger();

	/**
	 * Returns if subclass needs lease active to subscribe
	 */
	protected boolean requireLeaseToRun() {
		return false;
	}

	@Override
	public void setSubscription(NodeSubscription subscription) {
		this.subscription = subscription;
		manageLifecycle();
	}

	/**
	 * Subclasses can override to delay subsequent value changes by some time interval
	 */
	public int getDebounceTimeMS() {
		return 0;
	}

	@Override
	public void setLeased(boolean value) {
		leased = value;
		manageLifecycle();
		getLogger().tracef("Set leased = %s", value);
	}

	protected void manageLifecycle() {
		// A subscription is always required; the lease matters only when requireLeaseToRun() is
		// true. With the default, a subscription alone starts the node.
		boolean shouldBeStarted = (subscription != null) && (!requireLeaseToRun() || leased);
		if (!started && shouldBeStarted) {
			startup();
		} else if (started && !shouldBeStarted) {
			shutdown();
		}
	}

	public void startup() {
		getLogger().debugf("Starting up...");
		
		// Queues an initial publish so a new subscriber gets a value without waiting for a change.
		queueUpdate();
		started = true;
	}

	public void shutdown() {
		getLogger().debugf("Shutdown.");
		// A publish that is already queued still runs, but it only sends a value while a
		// subscription is set.
		started = false;
	}

	/**
	 * Subclass implements to generate current value for tag
	 */
	protected abstract QualifiedValue generateValue();

	@Override
	public void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {
		// Reads bypass the queue and generate the value on the calling thread.
		cf.complete(generateValue());
	}

	/**
	 * Call to interally queue an update to be done by the executor
	 */
	public void queueUpdate() {
		synchronized (this) {
			// Coalesces updates: while one publish is pending, further calls do nothing, so a
			// burst of changes gives one publish after the debounce delay.
			if (!scheduled) {
				scheduled = true;
				getExecutionManager().executeOnce(this::publish, getDebounceTimeMS());
				getLogger().tracef("Updated queued.");
			}
		}
	}

	/**
	 * Called by executor when the task posted by queueUpdate
	 */
	protected void publish() {
		synchronized (this) {
			// Cleared before generating, so a change that arrives during generateValue() queues a
			// new publish instead of being lost.
			scheduled = false;
		}
		if (subscription != null) {
			subscription.valueChanged(generateValue());
		}
	}
}
