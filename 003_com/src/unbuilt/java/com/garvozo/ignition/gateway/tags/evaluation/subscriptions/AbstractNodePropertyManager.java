/*
 * Keeps the subscriptions of a node whose children are the properties of some value source, and
 * pushes values to them only when told to. Subclasses supply the property list, the default
 * property and the value lookup. subscribe, unsubscribe and the fire methods record targets in
 * defaultSub and propSubs and deliver values to them. Every access to those two fields happens
 * while this object's monitor is held. The fire methods also run subscriber callbacks under that
 * monitor, while clearSubscriptions disconnects subscribers outside it.
 */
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

import javax.annotation.Nullable;

/**
 * An abstract utility for implementing a partial node which extracts properties from
 * an underlying source.  It does not self-refresh; subscriptions are fired explicitly.
 */
public abstract class AbstractNodePropertyManager {
    /**
     * Subscription registered with a null property; it receives values of the default subscription
     * property.
     */
    NodeSubscription defaultSub = null;

    /**
     * Per-property subscriptions. The map is created on the first subscribe and set back to null
     * once it is emptied or cleared, so null means there are none.
     */
    @Nullable
    Map<Property<?>, NodeSubscription> propSubs = null;

    protected List<DescriptionModifier> descriptionModifiers = new ArrayList<>();



    protected abstract LoggerEx getLogger();


    /**
     * Each call returns a new wrapper; all subscription state stays in this manager, not in the
     * node.
     */
    public Node getPropertyNode(Property<?> prop) {
        return new PropertyNode(prop);
    }

    public SubscriptionMonitor getSubscriptionMonitor(@Nullable Property<?> prop) {
        return new SubscriptionMonitor(this, prop);
    }


    /**
     * Adds one description for every published property in a single pass; the filter and both
     * offsets are not consulted.
     */
    public QualityCode browse(List<NodeDescription> results, BrowseFilter filter, int startingOffset, AtomicInteger currentOffset) {
        for (Property<?> p : getPublishedProperties()) {
            results.add(createDescriptionFor(p));
        }
        return QualityCode.Good;
    }

    protected abstract Collection<? extends Property<?>> getPublishedProperties();

    protected NodeDescription createDescriptionFor(Property<?> p) {
        // Builds the description from the property's current value, then lets each registered
        // modifier adjust the builder in the order the modifiers were added.
        var builder = NodeDescription.property(p, getPropertyQualifiedValue(p), NodeDescription.newBuilder());
        descriptionModifiers.forEach(m -> m.configureDescription(p, builder));
        return builder.build();
    }

    protected abstract Property<?> getDefaultSubscriptionProp();

    protected abstract <T> T getPropertyValue(Property<T> prop) throws PropertyNotFoundException;

    protected QualifiedValue getPropertyQualifiedValue(Property<?> prop) {
        // Starts from a derived NOT_FOUND value and keeps it if the lookup throws
        // PropertyNotFoundException; other exceptions propagate to the caller.
        QualifiedValue ret = BasicQualifiedValue.NOT_FOUND.derive();
        try {
            ret = BasicQualifiedValue.fromObject(getPropertyValue(prop));
        } catch (PropertyNotFoundException ignored) {
        }
        return ret;
    }


    protected Set<Property<?>> getSubscribedSet() {
        Set set;
        synchronized (this) {
            // Copies the keys under the lock so callers can iterate while subscriptions change;
            // the result is an empty set when propSubs is null.
            set = propSubs == null ? Collections.emptySet() : new HashSet<>(propSubs.keySet());
        }
        return set;
    }

    public void readProperty(Property<?> prop, CompletableFuture<QualifiedValue> cf, SecurityContext security) {
        cf.complete(getPropertyQualifiedValue(prop));
    }

    public <T> void writeProperty(Property<T> prop, CompletableFuture<QualityCode> cf, SecurityContext security, Object value) {
        cf.complete(QualityCode.Bad_Unsupported);
    }


    /**
     * Fires each property-specific subscription, then fires the default property if a default
     * subscriber exists and that property was not already among them, so it is not fired twice.
     * Example: propSubs holds A, the default property is D and defaultSub is set, so A fires first
     * and then D fires and reaches defaultSub.
     */
    public void fireAllSubscriptions() {
        synchronized (this) {
            Set<Property<?>> subscribed = getSubscribedSet();
            subscribed.forEach(this::fireSubscription);
            if (defaultSub != null && !subscribed.contains(getDefaultSubscriptionProp())) {
                fireSubscription(getDefaultSubscriptionProp());
            }
        }
    }


    public void fireSubscription(Property<?> property) {
        synchronized (this) {
            // A null property reads the default property's value but still passes null on as the
            // key, so the target lookup also goes to the default subscription.
            Property<?> valueProp = property == null ? getDefaultSubscriptionProp() : property;
            fireSubscription(property, () -> getPropertyQualifiedValue(valueProp));
        }
    }

    public void addDescriptionModifier(DescriptionModifier modifier) {
        descriptionModifiers.add(modifier);
    }

    /**
     * Null selects the default subscription; any other property selects its entry in propSubs, or
     * null if there is none.
     */
    protected NodeSubscription getTarget(Property<?> property) {
        NodeSubscription target = null;
        synchronized (this) {
            if (property == null) {
                target = defaultSub;
            } else {
                target = propSubs == null ? null : propSubs.get(property);
            }
        }
        return target;
    }

    protected boolean hasTarget(Property<?> prop) {
        boolean z;
        synchronized (this) {
            // True when a default subscriber exists and prop is null or equal to the default
            // property, or when propSubs has an entry for prop.
            z = (prop == null || prop.equals(getDefaultSubscriptionProp())) && defaultSub != null || propSubs != null && propSubs.containsKey(prop);
        }
        return z;
    }

    /**
     * Detaches both kinds of subscription under the lock but calls disconnectNode only after
     * releasing it, so subscriber callbacks do not run while this monitor is held. Property
     * subscribers are disconnected before the default one.
     */
    public void clearSubscriptions() {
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
            getLogger().debugf("Cleared subscriptions.");
        }
        if (propNs != null) {
            propNs.forEach(NodeSubscription::disconnectNode);
        }
        if (ds != null) {
            ds.disconnectNode();
        }
    }

    public void subscribe(Property<?> prop, NodeSubscription sub) {
        // A null subscription is ignored. A null property replaces the default subscriber, and any
        // other property replaces its entry in propSubs. The current value is fired at once, so
        // the new subscriber starts with a value.
        if (sub == null) {
            return;
        }
        synchronized (this) {
            if (prop == null) {
                defaultSub = sub;
            } else {
                if (propSubs == null) {
                    propSubs = new HashMap<>();
                }
                propSubs.put(prop, sub);
            }
            getLogger().debugf("Subscribing to '%s': %s", prop, sub);
            fireSubscription(prop);
        }
    }

    /**
     * Removes the entry without calling disconnectNode, and an emptied map is dropped back to
     * null.
     */
    public synchronized void unsubscribe(Property<?> prop) {
        synchronized (this) {
            if (prop == null) {
                defaultSub = null;
            } else if (propSubs != null) {
                propSubs.remove(prop);
                if (propSubs.isEmpty()) {
                    propSubs = null;
                }
            }
        }
    }


    public void fireSubscription(Property<?> prop, Supplier<QualifiedValue> valueSupplier) {
        synchronized (this) {
            // target is the entry for prop, or the entry for the default property when prop is
            // null. defaultTarget is the default subscriber, looked up only when prop is null or
            // the very same object as the default property.
            NodeSubscription target = prop == null ? getTarget(getDefaultSubscriptionProp()) : getTarget(prop);
            NodeSubscription defaultTarget = prop != getDefaultSubscriptionProp() && prop != null ? null : getTarget(null);

            // The value is computed only when at least one target exists, and it is sent once when
            // both targets are the same subscriber. Example: if default property D has both a
            // propSubs entry and defaultSub, firing D sends to both, while firing another property
            // sends only to its own entry.
            if (target == null && defaultTarget == null) {
                getLogger().tracef("[prop=%s] No targets for subscription", prop);
            } else {
                QualifiedValue v = valueSupplier.get();
                getLogger().tracef("[prop=%s] Firing value '%s' to target=%s, defaultTarget=%s", prop, v, target, defaultTarget);
                fireSubscriptionToTarget(target, v);
                if (defaultTarget != target) {
                    fireSubscriptionToTarget(defaultTarget, v);
                }
            }
        }
    }

    protected void fireSubscriptionToTarget(NodeSubscription target, QualifiedValue value) {
        if (target != null) {
            target.valueChanged(value);
        }
    }

    @FunctionalInterface
    public interface DescriptionModifier {
        /**
         * Called with each property and its description builder before the description is built.
         */
        void configureDescription(Property<?> property, NodeDescription.NodeDescriptionBuilder builder);
    }

    /**
     * A thin Node wrapper for a single property.  Reads, writes and subscriptions are delegated
     * to the containing property manager.
     */
    protected class PropertyNode implements Node {
        /**
         * Property this node stands for; a null value routes subscriptions to the default
         * subscriber.
         */
        Property<?> prop;

        public PropertyNode(Property<?> prop) {
            this.prop = prop;
        }

        @Override
        public void setSubscription(NodeSubscription subscription) {
            // A null subscription unsubscribes; any other subscription subscribes and replaces the
            // previous one for this property.
            if (subscription == null) {
                unsubscribe(prop);
            }
            if (subscription != null) {
                subscribe(prop, subscription);
            }
        }

        @Override
        public void setLeased(boolean value) {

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
     * Just makes sure that we don't echo redundant values.
     */
    protected static class ChangeTrackingNodeSubscription implements NodeSubscription {
        NodeSubscription internal;
        /**
         * Starts as a derived STALE value, so the first value is forwarded unless it equals that
         * value.
         */
        QualifiedValue lastValue = QualifiedValue.STALE.derive();
        /**
         * Passed as the second argument of QualifiedValue.equals when comparing with the last
         * value; it is true unless the two-argument constructor sets it.
         */
        boolean includeTS = true;

        public ChangeTrackingNodeSubscription(NodeSubscription internal) {
            this.internal = internal;
        }

        public ChangeTrackingNodeSubscription(NodeSubscription internal,
                                              boolean includeTimestamp) {
            this.internal = internal;
            this.includeTS = includeTimestamp;
        }

        @Override
        public void valueChanged(QualifiedValue value) {
            // Only a value unequal to the last forwarded one is stored and passed on; repeats are
            // dropped.
            if (!lastValue.equals(value, includeTS)) {
                lastValue = value;
                internal.valueChanged(lastValue);
            }
        }

        @Override
        public void disconnectNode() {
            internal.disconnectNode();
        }

        @Override
        public boolean isLeased() {
            return internal.isLeased();
        }
    }


}
