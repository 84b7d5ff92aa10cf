/*
 * Regenerates a node's value whenever a watched tag changes. Startup queues an initial publish and
 * then subscribes to the path from getTagPath through the context's tag manager. Each tagChanged
 * records the event and queues another publish, and shutdown unsubscribes. Publishing runs on the
 * context's execution manager, while subclasses supply the path, the logger and the generated
 * value.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.gateway.model.GatewayContext;

/**
 * Abstract class that listens to events from a node and regenerates a value when that node changes
 */
public abstract class AbstractSubscriptionGeneratingTagNode extends AbstractGeneratingTagNode implements TagChangeListener {

	TagPath subscribedPath;
	GatewayContext context;
	TagChangeEvent lastChange = null;

	/**
	 * Create new node, specifying context
	 */
	public AbstractSubscriptionGeneratingTagNode(GatewayContext context) {
		this.context = context;
	}

	@Override
	protected ExecutionManager getExecutionManager() {
		return context.getExecutionManager();
	}

	/**
	 * Subclass provides target tagpath to watch
	 */
	protected abstract TagPath getTagPath();
	
	public TagChangeEvent getLastChange() {
		return lastChange;
	}

	@Override
	public void startup() {
		// The superclass queues the first update before the subscription exists, so the node
		// publishes a value even if the watched tag never changes.
		super.startup();
		// subscribe to item
		subscribedPath = getTagPath();
		context.getTagManager().subscribeAsync(subscribedPath, this);
		getLogger().debugf("Subscribed to '%s'", subscribedPath);
	}

	@Override
	public void shutdown() {
		super.shutdown();
		if (subscribedPath != null && context != null) {
			context.getTagManager().unsubscribeAsync(subscribedPath, this);
			getLogger().debugf("Unsubscribed from '%s'", subscribedPath);
		}
		// Clearing the path makes a second shutdown skip the unsubscribe call.
		subscribedPath = null;
	}

	@Override
	public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
		lastChange = e;
		queueUpdate();
	}

	@Override
	public SecurityContext getSecurityContext() {
		return SecurityContext.emptyContext();
	}
}
