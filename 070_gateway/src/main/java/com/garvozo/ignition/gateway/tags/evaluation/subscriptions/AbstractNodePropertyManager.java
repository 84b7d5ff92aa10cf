package com.garvozo.ignition.gateway.tags.evaluation.subscriptions;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.PropertyNotFoundException;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

/**
 * Abstract class that handles individual property read/write/subscription operations in a uniform fashion.
 * <p>
 * The {@link NodeSubscription} objects given to this class may be called from any thread.
 */
public abstract class AbstractNodePropertyManager {

	/**
	 * The subscription for the default property (a null property).
	 */
	NodeSubscription defaultSub = null;

	/**
	 * Created on the first property subscription and set back to null once empty, so every reader
	 * must handle null.
	 */
	@Nullable
	Map<Property<?>, NodeSubscription> propSubs = null;

	/**
	 * Plain list with no locking; add and remove should not run during a browse that applies
	 * modifiers.
	 */
	protected List<DescriptionModifier> descriptionModifiers = new ArrayList<>();

	/**
	 * The logger used by this manager.
	 *
	 * @return the logger
	 */
	protected abstract LoggerEx getLogger();

	public Node getPropertyNode(Property<?> prop) {
		return new PropertyNode(prop);
	}

	public SubscriptionMonitor getSubscriptionMonitor(@Nullable Property<?> prop) {
		return new AbstractNodePropertyManagerPropertyMonitor(this, prop);
	}

	/**
	 * Add a {@link NodeDescription} for every published property to the given results.
	 *
	 * @return always {@link QualityCode#Good}
	 */
	public QualityCode browse(final List<NodeDescription> results, final BrowseFilter filter, int startingOffset, final AtomicInteger currentOffset){
		// All published properties are always added, so the filter, offset and current position
		// are ignored and no paging occurs.
		for( Property<?> p:getPublishedProperties() ) {
			results.add(createDescriptionFor(p));
		}
		return QualityCode.Good;
	}

	/**
	 * Get the set of properties to publish in the browse results.
	 *
	 * @return the published properties
	 */
	protected abstract Collection<? extends Property<?>> getPublishedProperties();

	/**
	 * Build the browse description of a property, applying all registered description modifiers.
	 *
	 * @param p the property to describe
	 * @return the description of the property
	 */
	protected NodeDescription createDescriptionFor(Property<?> p) {
		NodeDescription.NodeDescriptionBuilder builder = NodeDescription.property(p, getPropertyQualifiedValue(p), NodeDescription.newBuilder());

		descriptionModifiers.forEach(m->m.configureDescription(p, builder));
		return builder.build();
	}

	/**
	 * Return the default property for this Node.
	 *
	 * @return the default subscription property
	 */
	protected abstract Property<?> getDefaultSubscriptionProp();

	/**
	 * A method to do a synchronous read on the value for a given {@link Property}.
	 *
	 * @param prop the property value to read
	 * @param <T>  whatever type the read value should take
	 * @return the current value of the property
	 * @throws PropertyNotFoundException if the property is not found
	 */
	protected abstract <T> T getPropertyValue(@Nullable Property<T> prop) throws PropertyNotFoundException;

	/**
	 * Get the current value of a property as a qualified value. If the property is not found, a "not found"
	 * value is returned.
	 *
	 * @param prop the property who's value we want to get
	 */
	protected QualifiedValue getPropertyQualifiedValue(Property<?> prop) {
		// Starts as not found so a missing property gives a quality value rather than an
		// exception.
		QualifiedValue ret = BasicQualifiedValue.NOT_FOUND.derive();
		try {
			ret = BasicQualifiedValue.fromObject(getPropertyValue(prop));
		} catch (PropertyNotFoundException ignored) {
			// don't report the error; this is expected in this case
		}
		return ret;
	}

	protected Set<Property<?>> getSubscribedSet() {
		synchronized (this) {
			// A copy is returned so callers can iterate while subscriptions change without a
			// concurrent modification error.
			return propSubs == null ? Collections.emptySet() : new HashSet<>(propSubs.keySet());
		}
	}

	// -------------------------------------------------------------------------
	// ---------------- Default non-subscription impl's ------------------------
	// -------------------------------------------------------------------------
	// Generally overridden by child objects

	public void readProperty(Property<?> prop,
							 CompletableFuture<QualifiedValue> cf,
							 SecurityContext security) {
		cf.complete(getPropertyQualifiedValue(prop));
	}

	public <T> void writeProperty(Property<T> prop,
							  CompletableFuture<QualityCode> cf,
							  SecurityContext security,
							  Object value) {
		cf.complete(QualityCode.Bad_Unsupported);
	}

	// -------------------------------------------------------------------------
	// ------------------ Subscription Util / Helper Methods -------------------
	// -------------------------------------------------------------------------
	// These should generally be left alone.

	/**
	 * Fire the subscription for every property that we are currently subscribed to.
	 */
	public void fireAllSubscriptions() {
		synchronized (this) {
			// Iterates a snapshot, so a subscription added or removed during firing does not
			// affect this pass. The default subscriber is fired too when no per-property
			// subscription on the default property reaches it.
			Set<Property<?>> subscribed = getSubscribedSet();
			subscribed.forEach(this::fireSubscription);
			if (defaultSub != null && !subscribed.contains(getDefaultSubscriptionProp())) {
				fireSubscription(getDefaultSubscriptionProp());
			}
		}
	}

	/**
	 * Fire subscription for the given property.
	 */
	public void fireSubscription(Property<?> prop) {
		synchronized (this) {
			fireSubscription(prop, () -> getPropertyQualifiedValue(prop));
		}
	}

	/**
	 * Fire subscription for the given property but only to the target this property subscription is maintained by.
	 *
	 * @param prop the property to fire the subscription against
	 */
	public void fireSubscriptionOnly(Property<?> prop) {
		synchronized (this) {
			// Passes false so a newly added subscription gets its value without re-notifying the
			// default target.
			fireSubscription(prop, () -> getPropertyQualifiedValue(prop), false);
		}
	}

	/**
	 * Add a modifier that is applied to every property description.
	 *
	 * @param modifier the modifier to add
	 */
	public void addDescriptionModifier(final DescriptionModifier modifier) {
		descriptionModifiers.add(modifier);
	}

	/**
	 * Remove a previously added description modifier.
	 *
	 * @param modifier the modifier to remove
	 */
	public void removeDescriptionModifier(final DescriptionModifier modifier) {
		descriptionModifiers.remove(modifier);
	}

	/**
	 * Get the {@link NodeSubscription} for a given {@link Property}. A null property represents the default
	 * subscription.
	 *
	 * @param prop a property on this node who's managed subscription we want to get
	 * @return the {@link NodeSubscription} for this {@link Property}, or null if nobody is subscribed
	 */
	protected NodeSubscription getTarget(Property<?> prop) {
		// A null property selects the default subscription rather than a property entry.
		NodeSubscription target = null;
		synchronized (this) {
			if (prop == null) {
				target = defaultSub;
			} else {
				target = (propSubs == null) ? null : propSubs.get(prop);
			}
		}
		return target;
	}

	/**
	 * Whether the given property has a subscription. A null property or the default property also counts as
	 * subscribed when there is a default subscription.
	 *
	 * @param prop the property object for the node who's subscription status is being checked.
	 * @return true if the object has a target
	 */
	protected boolean hasTarget(Property<?> prop) {
		synchronized (this) {
			// The default property counts as subscribed through the default subscription as well
			// as its own map entry.
			return (prop == null || prop.equals(getDefaultSubscriptionProp())) && defaultSub != null ||
					propSubs != null && propSubs.containsKey(prop);
		}
	}

	/**
	 * Clear all subscriptions and disconnect them recursively.
	 */
	public void clearSubscriptions() {
		clearSubscriptions(true);
	}

	/**
	 * Clear all subscriptions. Also propagate the disconnect to the cleared subscriptions so that they have a
	 * chance to clean up after themselves.
	 */
	public void clearSubscriptions(boolean recursive) {
		// Subscriptions are detached under the lock but disconnected after it, so disconnect
		// callbacks cannot deadlock against this manager.
		NodeSubscription ds = null;
		List<NodeSubscription> propNs = null;
		synchronized (this) {
			if (defaultSub != null) {
				ds = defaultSub;
				defaultSub = null;
			}
			if (propSubs != null) {
				propNs = Lists.newArrayList(propSubs.values());
				propSubs.clear();
				propSubs = null;
			}
			getLogger().debugf( "Cleared subscriptions." );
		}

		// Disconnect the cleared subscriptions outside of the lock.
		if (propNs != null) {
			propNs.forEach( node -> node.disconnectNode(recursive) );
		}
		if (ds != null) {
			ds.disconnectNode(recursive);
		}
	}

	public void subscribe(Property<?> prop, NodeSubscription sub) {
		// A null subscription is ignored here; clearing goes through unsubscribe instead.
		if (sub == null) return;
		synchronized (this) {
			if (prop == null) {
				defaultSub = sub;
			} else {
				if (propSubs == null)
					propSubs = new HashMap<>();
				propSubs.put(prop, sub);
			}
			getLogger().debugf("Subscribing to '%s': %s", prop, sub);
			// The new subscriber gets the current value at once, still under the lock, so no
			// concurrent change can slip in between registering and the first value.
			fireSubscriptionOnly( prop ); // new subscription then get new value and send it
		}
	}

	public synchronized void unsubscribe(Property<?> prop) {
		synchronized (this) {
			if (prop == null) {
				defaultSub = null;
			} else if (propSubs != null) {
				propSubs.remove(prop);
				// The map is dropped when empty so that null keeps meaning no property
				// subscriptions.
				if (propSubs.isEmpty())
					propSubs = null;
			}
		}
	}

	public void fireSubscription(Property<?> prop, Supplier<QualifiedValue> valueSupplier) {
		fireSubscription(prop, valueSupplier, true);
	}

	/**
	 * Fires the subscription for a given property to the target for that property and, if requested, to the
	 * default target.
	 *
	 * @param prop          the property for firing the subscription.
	 * @param valueSupplier supplies the value to fire; only called if there is a target
	 * @param fireToDefault whether to also fire to the default target
	 */
	public void fireSubscription(Property<?> prop, Supplier<QualifiedValue> valueSupplier, boolean fireToDefault) {
		synchronized(this) {
			NodeSubscription target = getTarget(prop);
			NodeSubscription defaultTarget = null;

			// A null property and the default property are aliases, so a value fired on either
			// also reaches the subscriber registered under the other.
			if( prop == null ) {
				defaultTarget = getTarget(getDefaultSubscriptionProp());
			} else if( prop.equals(getDefaultSubscriptionProp())) {
				defaultTarget = getTarget(null);
			}

			if (target == null && defaultTarget == null) {
				// if there's nobody to report to, skip it
				getLogger().tracef( "[prop=%s] No targets for subscription", prop );
				return;
			}

			// The supplier is called only when someone listens, so an unsubscribed property costs
			// no read.
			QualifiedValue v = valueSupplier.get();
			getLogger().tracef(  "[prop=%s] Firing value '%s' to target=%s, defaultTarget=%s", prop, v, target, defaultTarget);
			fireSubscriptionToTarget(target, v);
			// Skipped when both resolve to the same subscription so it is not notified twice with
			// one value.
			if( fireToDefault && defaultTarget != target ) {
				fireSubscriptionToTarget(defaultTarget, v);
			}
		}
	}

	/**
	 * Fires the value to the given target, if there is one.
	 * @param target the subscription to notify, may be null
	 * @param value the value to fire
	 */
	protected void fireSubscriptionToTarget(NodeSubscription target, QualifiedValue value) {
		if (target != null)
			target.valueChanged(value);
	}

	// -------------------------------------------------------------------------
	// ------------------ Property Node Facade Implementation ------------------
	// -------------------------------------------------------------------------

	/**
	 * A node representing a particular property of this manager.
	 */
	protected class PropertyNode implements Node {

		protected Property<?> prop;

		public PropertyNode(Property<?> prop) {
			this.prop = prop;
		}

		@Override
		public void setSubscription(NodeSubscription sub) {
			// A null subscription unsubscribes; any other replaces the existing one for this
			// property.
			if (sub == null) {
				unsubscribe(prop);
			}
			if (sub != null) {
				subscribe(prop, sub);
			}
		}

		@Override
		public void setLeased(boolean value) {
			// no-op
		}

		@Override
		public void read(CompletableFuture<QualifiedValue> cf, SecurityContext security, Optional<SubIndex> subIndex) {
			readProperty(prop, cf, security);
		}
		@Override
		public void write(CompletableFuture<QualityCode> cf, SecurityContext security, Object value, Optional<SubIndex> subIndex) {
			writeProperty(prop, cf, security, value);
		}

		@Override
		public String toString() {
			return String.format("PropertyNode[%s]", prop);
		}
	}

	/**
	 * A subscription wrapper that only propagates values to the wrapped subscription if they have changed.
	 * The timestamp is part of the comparison unless it was turned off in the constructor.
	 */
	protected static class ChangeTrackingNodeSubscription implements NodeSubscription {
		NodeSubscription internal;
		/**
		 * Starts stale so the first real value always differs and is passed on.
		 */
		QualifiedValue lastValue = QualifiedValue.STALE.derive();
		boolean includeTS = true;

		public ChangeTrackingNodeSubscription(NodeSubscription internal) {
			this.internal = internal;
		}

		public ChangeTrackingNodeSubscription(NodeSubscription internal, boolean includeTimestamp) {
			this.internal = internal;
			this.includeTS = includeTimestamp;
		}


		@Override
		public void valueChanged(QualifiedValue v) {
			
			// With includeTS false, a value that only has a new timestamp is suppressed.
			if (!lastValue.equals(v, includeTS) )
			{
				lastValue = v;
				internal.valueChanged(lastValue);
			}
		}

		@Override
		public void disconnectNode() {
			internal.disconnectNode();
		}

		@Override
		public void disconnectNode(boolean fullUnsubscribe ) {
			internal.disconnectNode(fullUnsubscribe);
		}

		@Override
		public boolean isLeased() {
			return internal.isLeased();
		}
	}

	@FunctionalInterface
	public interface DescriptionModifier {
		void configureDescription(Property<?> p, NodeDescription.NodeDescriptionBuilder at);
	}

	/**
	 * Reports and changes the subscription state of one property, or of the default subscription
	 * when the property is null.
	 */
	private static class AbstractNodePropertyManagerPropertyMonitor implements SubscriptionMonitor {

		private final AbstractNodePropertyManager propertyManager;
		private final @Nullable Property<?> property;

		AbstractNodePropertyManagerPropertyMonitor(AbstractNodePropertyManager propertyManager, @Nullable Property<?> property) {
			this.propertyManager = propertyManager;
			this.property = property;
		}

		@Override
		public final void setSubscription(NodeSubscription sub) {
			if (sub == null) {
				propertyManager.unsubscribe(property);
			}
			if (sub != null) {
				propertyManager.subscribe(property, sub);
			}
		}

		@Override
		public final boolean subscribed() {
			// A null property checks the default subscription only, not a map entry.
			return propertyManager.getTarget(property) != null;
		}
	}
}
