/*
 * Keeps named quick-client subscriptions in a synchronized map keyed by subscription name. Each
 * entry holds a rate, a last-access time and the list of nodes subscribed through the gateway's
 * OPC manager. Callers reach entries through get(name, rate), which creates a missing entry and
 * refreshes its access time. Adding the first nodes sets the OPC subscription rate, and removing
 * the last node or calling destroy cancels the whole subscription. A Reaper task is registered
 * when the map gains its first entry and unregistered when it empties; it runs every 60 seconds
 * and cancels subscriptions untouched for five minutes.
 */
package com.garvozo.ignition.gateway.web.components.quickclient;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.CommonQualities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.opc.NodeSubscriptionDefinition;
import com.garvozo.ignition.gateway.opc.OPCManager;
import com.garvozo.ignition.gateway.opc.SubscribableNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.wicket.Application;

/**
 * Manages current subscriptions for the Quick Client.  Singleton.
 */
class QuickClientSubscriptionManager {
	//
	// Singleton implementation
	//
	private static QuickClientSubscriptionManager _instance = new QuickClientSubscriptionManager();
	static QuickClientSubscriptionManager get() {
		return _instance;
	}
	
	//
	// Implementation
	//
	private final Map<String, Subscription> subscriptions = Collections.synchronizedMap(new HashMap<String, Subscription>());
	Logger log = Logger.getLogger(this.getClass());
	/**
	 * Idle limit in milliseconds: 5 * 60 * 1000 = 300000, five minutes, compared by the Reaper
	 * against each subscription's lastAccessed.
	 */
	private static final long TIMEOUT = (5 * 60 * 1000);
	
	private QuickClientSubscriptionManager() {
	}

	/**
	 * Goes through get, so polling the node list creates the subscription if absent and keeps it
	 * alive against the Reaper. The result is a read-only view of the live list, so later adds and
	 * removes show through it.
	 */
	public List<QuickClientNode> getNodes(String subscriptionName, int rate) {
		Subscription sub = get(subscriptionName, rate);
		
		if(sub == null) {
			return Collections.emptyList();
		}
		else {
			return Collections.unmodifiableList(sub.nodes);
		}
	}
	
	/**
	 * Only changes an existing subscription and does not touch it; an unknown name is silently
	 * ignored.
	 */
	public void setRate(String subscriptionName, int rate) {
		Subscription sub = subscriptions.get(subscriptionName);
		if(sub != null) {
			sub.rate = rate;
			getOPCManager().setSubscriptionRate(subscriptionName, rate);
		}
	}
	
	/**
	 * Lookup and creation share the map's lock, so concurrent callers with the same name get one
	 * Subscription and the Reaper is registered once, on the 0-to-1 transition. The rate argument
	 * is used only at creation; an existing subscription keeps its rate.
	 */
	private Subscription get(String subscriptionName, int rate) {
		Subscription sub;
		synchronized(subscriptions) {
			sub = subscriptions.get(subscriptionName);
			
			if(sub == null) {
				sub = new Subscription(subscriptionName, rate);
				subscriptions.put(subscriptionName, sub);
		
				// This was the first subscription -- register our reaper
				if(subscriptions.size() == 1) {
					log.debug("Registering the quick client subscription manager daemon");
					// Registered under this class's simple name as owner, so destroy and the
					// Reaper can drop it with unRegisterAll; it runs every 60 seconds.
					getExecutionManager().register(this.getClass().getSimpleName(), 
							"QuickClientSubscriptionReaper", 
							new Reaper(getOPCManager(), getExecutionManager()), 
							60, TimeUnit.SECONDS);
				}
			}
		}
		
		sub.touch();
		return sub;
	}

	public void addNode(String subscriptionName, int rate, ServerNodeId node) {
		addNodes(subscriptionName, rate, Arrays.asList(node));
	}

	/**
	 * An empty list still creates or touches the subscription but subscribes nothing.
	 */
	public void addNodes(String subscriptionName, int rate, List<ServerNodeId> nodes) {
		Subscription sub = get(subscriptionName, rate);
		
		// This is the first node of the subscription -- set up our subscription
		if(sub.nodes.size() == 0 && nodes.size() > 0) {
			getOPCManager().setSubscriptionRate(sub.name, sub.rate);
		}

		if(nodes.size() > 0) {		
			// Each node is wrapped with the subscription name, which the OPC manager reads back
			// through getSubscriptionName.
			List<QuickClientNode> qcNodes = new ArrayList(nodes.size());
			for(ServerNodeId node : nodes) {
				qcNodes.add(new QuickClientNode(sub.name, node));
			}

			getOPCManager().subscribe(qcNodes);
			sub.nodes.addAll(qcNodes);
		}
	}
	
	/**
	 * Returns how many nodes the subscription held, or 0 for an unknown name. Removal and daemon
	 * unregistration happen under the lock; the OPC cancel happens after it.
	 */
	public int destroy(String subscriptionName) {
		Subscription sub;
		synchronized(subscriptions) {
			sub = subscriptions.remove(subscriptionName);

			if(sub != null && subscriptions.size() == 0) {
				log.debug("Unregistering the quick client subscription manager daemon");
				getExecutionManager().unRegisterAll(this.getClass().getSimpleName());
			}
		}
		
		if(sub != null) {
			getOPCManager().cancelSubscription(subscriptionName);
			int size = sub.nodes.size();
			// Clearing empties any view previously returned by getNodes.
			sub.nodes.clear();
			return size;
		}
		else {
			return 0;
		}
	}

	/**
	 * The index is a position in the node list as returned by getNodes. An out-of-range index is
	 * ignored but still creates or touches the subscription. For example, with one node,
	 * removeNode(name, rate, 0) leaves the list empty and destroys the subscription.
	 */
	public void removeNode(String subscriptionName, int rate, int index) {		
		Subscription sub = get(subscriptionName, rate);
		if(index >= 0 && index < sub.nodes.size()) {
			QuickClientNode qcNode = sub.nodes.remove(index);
			getOPCManager().unsubscribe(Arrays.asList(qcNode));

			if(sub.nodes.size() == 0) {
				destroy(subscriptionName);
			}
		}
	}
	
	//--- Inner classes
	
	public static class QuickClientNode implements SubscribableNode, NodeSubscriptionDefinition {
		String subscriptionId;
		ServerNodeId nodeId;
		/**
		 * Starts with a null value and STALE quality until the OPC manager delivers the first
		 * value.
		 */
		QualifiedValue value = new BasicQualifiedValue(null, CommonQualities.STALE);
		Logger log = Logger.getLogger(this.getClass());

		public QuickClientNode(String subscriptionId, ServerNodeId nodeId) {
			this.subscriptionId = subscriptionId;
			this.nodeId = nodeId;
		}

		/**
		 * The node serves as its own subscription definition.
		 */
		@Override
		public NodeSubscriptionDefinition getNodeSubscriptionDefinition() {
			return this;
		}
		
		@Override
		public void setQuality(Quality quality) {
			// Keeps the last value but swaps its quality, by building a new qualified value and
			// storing it through setValue.
			setValue(new BasicQualifiedValue(value.getValue(), quality));
		}
		
		public QualifiedValue getValue() {
			return value;
		}
		
		@Override
		public void setValue(QualifiedValue value) {			
			if(log.isDebugEnabled()) {
				log.debug("QuickClientNode[" + nodeId + "].setValue(" + value + ")");
			}
			
			this.value = value;
		}
		
		@Override 
		public QualifiedValue getLastSubscriptionValue() {
			return value;
		}

		@Override 
		public DataType getRequestedDataType() {
			return null;
		}

		@Override
		public ServerNodeId getServerNodeId() {
			return nodeId;
		}

		@Override
		public String getSubscriptionName() {
			return subscriptionId;
		}
		
	}


	/**
	 * Resolves the Wicket application bound to the current thread as the gateway context on every
	 * call. The Reaper is handed both managers up front instead of calling these.
	 */
	private OPCManager getOPCManager() {
		GatewayContext context = (GatewayContext)Application.get();
		return context.getOPCManager();
	}

	private ExecutionManager getExecutionManager() {
		GatewayContext context = (GatewayContext)Application.get();
		return context.getExecutionManager();
	}
	
	/**
	 * Per-name state; lastAccessed is in epoch milliseconds and is refreshed by touch on every
	 * get.
	 */
	private class Subscription {
		String name;
		int rate;
		List<QuickClientNode> nodes;
		long lastAccessed;
		
		Subscription(String subscriptionName, int rate) {
			this.name = subscriptionName;
			this.rate = rate;
			nodes = new ArrayList<QuickClientNode>();
			touch();
		}

		void touch() {
			lastAccessed = System.currentTimeMillis();
		}
	}

	private class Reaper implements Runnable {
		OPCManager opcManager;
		ExecutionManager executionManager;
		
		public Reaper(OPCManager opcManager, ExecutionManager executionManager) {
			this.opcManager = opcManager;
			this.executionManager = executionManager;
		}
		
		@Override
		public void run() {
			// Iterating a synchronized map's views requires holding its lock; entries are removed
			// through the iterator.
			synchronized(subscriptions) {
				Iterator<Subscription> iter = subscriptions.values().iterator();
				while(iter.hasNext()) {
					Subscription sub = iter.next();
					// With now at 1,000,000 ms, the cutoff is 700,000, so an entry last touched at
					// 650,000 expires and one at 720,000 stays.
					if(sub.lastAccessed < (System.currentTimeMillis() - TIMEOUT)) {
						log.info("Unsubscribing abandoned quick client subscription: " + sub.name);
						// A failed cancel is logged, and the entry is still removed from the map.
						try {
							opcManager.cancelSubscription(sub.name);
						}
						catch(Exception ex) {
							log.error("Error unsubscribing abandoned quick client subscription: " + sub.name, ex);
						}
						iter.remove();
					}
				}
				
				// Once nothing is left, the Reaper unregisters itself; the next get will register
				// a new one.
				if(subscriptions.size() == 0) {
					log.debug("Unregistering the quick client subscription manager daemon");
					executionManager.unRegisterAll(QuickClientSubscriptionManager.this.getClass().getSimpleName());
				}
			}
		}
	}
}
