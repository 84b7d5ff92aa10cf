package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.TagConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

/**
 * Manages a collection of subscriptions to tag change events, and provides notifications when this collection changes
 * via the TagSubscriptionChangeListener.
 */
public class TagSubscriptionModel {

    /**
     * A Map between the lower-cased tag source name and a Set of active subscriptions to that provider. This map is
     * guarded by the synchronizedMap implementation. However, any retrieval of information from the map should be
     * followed by a synchronized block on its own. This is NOT a concurrent hash map.
     */
    protected final Map<String, Set<TagSubscription>> subscriptions;

    /**
     * A Map between the lower-cased tag source name and a EventListener list for the model. This list is guarded by
     * the synchronizedMap implementation. However, any retrieval of information from the map should be followed by a
     * synchronized block on its own. This is NOT a concurrent hash map.
     */
    protected final Map<String, EventListenerList> listenerLists;

    // Logger
    private static final LoggerEx log = TagConstants.SUBSCRIPTIONS;

    private final ExecutionManager eventDeliveryManager;

    /**
     * Creates a model without an execution manager; no change notifications are delivered.
     */
    protected TagSubscriptionModel() {
        // Without an execution manager, changes still update the map but no ChangeNotificationJob
        // is ever scheduled.
        subscriptions = Collections.synchronizedMap(new HashMap<>());
        listenerLists = Collections.synchronizedMap(new HashMap<>());
        eventDeliveryManager = null;
    }

    public TagSubscriptionModel(GatewayContext context) {
        subscriptions = Collections.synchronizedMap(new HashMap<>());
        listenerLists = Collections.synchronizedMap(new HashMap<>());
        // A single thread delivers notifications, so change events for all sources run one after
        // another in submission order.
        eventDeliveryManager = context.createExecutionManager("TagSubscriptionModel", 1, TPC.newThreadFactory("gateway.tags.subscriptionmodel", "Tags"));
    }

    /**
     * Creates a model that delivers change notifications on the given execution manager.
     *
     * @param executionManager
     *            The execution manager used to deliver change notifications.
     */
    public TagSubscriptionModel(ExecutionManager executionManager) {
        subscriptions = Collections.synchronizedMap(new HashMap<>());
        listenerLists = Collections.synchronizedMap(new HashMap<>());
        eventDeliveryManager = executionManager;
    }

    /**
     * Gets a list of subscriptions for a given tag source.
     *
     * @param sourceName
     *            The tag source in question.
     * @return A Collection of subscriptions. Does NOT return null.
     */
    public Collection<TagSubscription> getSubscriptions(String sourceName) {
        Set<TagSubscription> ret;
        synchronized (subscriptions) {
            // Keys are lower-cased source names, so lookups ignore case; a null sourceName throws
            // here.
            ret = subscriptions.get(sourceName.toLowerCase());
            if (ret == null) {
                ret = Collections.emptySet();
            } else {
                // Returns a copy taken under the lock so callers can iterate without holding it
                // and cannot alter the model.
                ret = new HashSet<>(ret);
            }
        }
        return ret;
    }

    public Map<String, Set<TagSubscription>> getAllSubscriptions() {
        synchronized (subscriptions) {
            // Both the outer map and each set are copies, so the snapshot stays fixed while the
            // model keeps changing.
            Map<String, Set<TagSubscription>> ret = new HashMap<>(subscriptions.size());
            for (Map.Entry<String, Set<TagSubscription>> e : subscriptions.entrySet()) {
                ret.put(e.getKey(), new HashSet<>(e.getValue()));
            }
            return Collections.unmodifiableMap(ret);
        }
    }

    /**
     * Internal helper method to get a listener list for a particular source, creating it if needed.
     *
     * @param sourceName
     *            The tag source in question.
     * @return The listener list for the source.
     */
    protected EventListenerList getListenerList(String sourceName) {
        // Check and create under one lock, so two threads asking for a new source get the same
        // list instance.
        synchronized (listenerLists) {
            EventListenerList list = listenerLists.get(sourceName.toLowerCase());
            if (list == null) {
                list = new EventListenerList();
                listenerLists.put(sourceName.toLowerCase(), list);
            }
            return list;
        }
    }

    /**
     * Adds a TagSubscriptionChangeListener for notifications.
     *
     * @param sourceName
     *            The source to register for.
     * @param listener
     *            The TagSubscriptionChangeListener to register.
     */
    public void addListener(String sourceName, TagSubscriptionChangeListener listener) {
        // Listeners may register before any subscription exists for the source; the list is
        // created on demand.
        getListenerList(sourceName).add(TagSubscriptionChangeListener.class, listener);
    }

    /**
     * Removes a TagSubscriptionChangeListener.
     *
     * @param sourceName
     *            The source to unregister from.
     * @param listener
     *            The TagSubscriptionChangeListener to remove.
     */
    public void removeListener(String sourceName, TagSubscriptionChangeListener listener) {
        // Removing also creates an empty list for an unknown source, as a side effect of the
        // lookup.
        getListenerList(sourceName).remove(TagSubscriptionChangeListener.class, listener);
    }

    /**
     * Add a new tag/listener combination to the model.
     *
     * @param path
     *            The TagPath path of the subscription. Must not be null.
     * @param listener
     *            The TagChangeListener listener for the subscription. Must not be null.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        modifySubscriptions(Arrays.asList(new TagSubscription(path, listener)), true);
    }

    /**
     * Remove a tag/listener combination from the model.
     *
     * @param path
     *            The TagPath path of the subscription. Must not be null.
     * @param listener
     *            The TagChangeListener listener for the subscription. Must not be null.
     */
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        modifySubscriptions(Arrays.asList(new TagSubscription(path, listener)), false);
    }

    /**
     * Add a list of new tag/listener combinations to the model.
     *
     * @param paths
     *            List of TagPath path for the subscriptions. Must not be null.
     * @param listeners
     *            List of TagChangeListener listeners for the subscriptions. The lists are zipped together so item 0 in
     *            paths will be subscribed with item 0 in the listeners. Must not be null and must be the same length as
     *            paths.
     */
    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        modifySubscriptions(zipper(paths, listeners), true);
    }

    /**
     * Remove a list of tag/listener combinations from the model.
     *
     * @param paths
     *            List of TagPath path for the unsubscriptions. Must not be null.
     * @param listeners
     *            List of TagChangeListener listeners for the unsubscriptions. The lists are zipped together so item 0
     *            in paths will be unsubscribed with item 0 in the listeners. Must not be null and must be the same
     *            length as paths.
     */
    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        modifySubscriptions(zipper(paths, listeners), false);
    }

    /**
     * Combines two lists into one list of defined objects.
     *
     * @param paths
     *            List of paths.
     * @param listeners
     *            List of listeners.
     * @return = list of TagSubscriptions
     */
    protected List<TagSubscription> zipper(List<TagPath> paths, List<TagChangeListener> listeners) {
        // Checked again here because subclasses may call zipper directly.
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }

        List<TagSubscription> ret = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            ret.add(new TagSubscription(paths.get(i), listeners.get(i)));
        }
        return ret;
    }

    /**
     * Method that adds a list of subscriptions to this model or removes a list of subscriptions from this model
     * depending on what the add parameter is. This method uses the OperationAggregator to commit the subscription
     * changes grouped by tag source.
     *
     * @param subs
     *            The list of subscriptions that will be added or removed.
     * @param add
     *            True = add subscriptions, False = remove subscriptions.
     */
    private void modifySubscriptions(List<TagSubscription> subs, boolean add) {
        // Some debug stuff
        if (log.isDebugEnabled()) {
            log.debugf("Modifying subscriptions. Is add? %s Count: %s", add, subs.size());
        }
        if (log.isTraceEnabled()) {
            for (TagSubscription sub : subs) {
                log.tracef("%s %s to %s", add ? "Subscribing" : "Unsubscribing", sub.getListener(), sub.getPath());
            }
        }

        // Group them by tag source name so we can commit them in groups.
        OperationAggregator<TagSubscription, String, Object> opAgg = new OperationAggregator<>();
        // Path validation happens while grouping, before any source is changed, so a bad path
        // rejects the whole call.
        opAgg.put(subs, subscription -> {
            if (subscription.getPath() == null) {
                throw new IllegalArgumentException("Tag path not specified.");
            }
            if (subscription.getPath().getSource() == null) {
                throw new IllegalArgumentException("Tag path does not define a tag source.");
            }

            // Grouping key is lower-cased so "Default" and "default" land in the same set and
            // listener list.
            return subscription.getPath().getSource().toLowerCase();
        });

        for (AggregationSet<TagSubscription, String, Object> as : opAgg) {
            String source = as.getKey();
            // event listener list
            EventListenerList listenerList = getListenerList(source);

            // Commit a group of subscription changes synchronously to the subscription map.
            boolean changed = false;
            synchronized (subscriptions) {
                // The set is created even on removal, so an unknown source leaves an empty set
                // behind.
                Set<TagSubscription> currentSub = subscriptions.computeIfAbsent(source, k -> new HashSet<>());
                for (TagSubscription sub : as.getValues()) {
                    if (sub.getListener() == null) {
                        // A null listener throws mid-group; entries earlier in the same group stay
                        // applied and no event is sent for them.
                        throw new IllegalArgumentException("Tag listener not specified.");
                    }

                    if (add) {
                        // Duplicates only log a warning, so one subscription is kept per path and
                        // listener pair.
                        if (!currentSub.contains(sub)) {
                            currentSub.add(sub);
                            changed = true;
                        } else {
                            log.warnf("Tried to register a path/listener combination that is already in the model. Value: %s", sub);
                        }
                    } else {
                        // Removing an absent pair only logs; changed stays false if nothing in the
                        // group matched.
                        if (currentSub.remove(sub)) {
                            changed = true;
                        } else {
                            log.warnf("Tried to unregister a path/listener combination that is not present in the model. Value: %s", sub);
                        }
                    }
                }
            }

            // If there is a change, notify the listener asynchronously.
            if (changed) {
                TagSubscriptionChangeEvent event = new TagSubscriptionChangeEvent(this);
                // The event lists the whole group, including duplicates or missing entries that
                // caused no change.
                List<TagSubscription> eventList = Collections.unmodifiableList(as.getValues());
                if (add) {
                    event.setAddedPaths(eventList);
                } else {
                    event.setRemovedPaths(eventList);
                }

                // Notify async.
                if (eventDeliveryManager != null) {
                    // Listeners run outside the subscriptions lock, so they may call back into
                    // this model without deadlock.
                    eventDeliveryManager.executeOnce(new ChangeNotificationJob(event, listenerList));
                }
            }
        }
    }

    /**
     * The runnable job that can be executed to notify the listeners of the tag subscription change event.
     */
    protected static class ChangeNotificationJob implements Runnable {
        TagSubscriptionChangeEvent event;
        EventListenerList listenerList;

        public ChangeNotificationJob(TagSubscriptionChangeEvent evt, EventListenerList listeners) {
            this.event = evt;
            this.listenerList = listeners;
        }

        @Override
        public void run() {

            // EventListenerList stores class and listener pairs side by side, so the array length
            // is twice the listener count.
            Object[] listeners = listenerList.getListenerList();

            // With no provider listener, each added subscription gets a NOT_FOUND value at once
            // instead of waiting forever.
            if (listeners.length == 0) {
                // No listeners are registered for this provider
                // Notify the added subscriptions with a "not found" value immediately
                for (TagSubscription subscription : event.getAddedSubscriptions()) {
                    TagPath path = subscription.getPath();
                    TagChangeEvent changeEvent;

                    String message = String.format("Unknown provider. [%s]", path.getSource());
                    changeEvent = new TagChangeEvent(path, BasicQualifiedValue.NOT_FOUND.derive(message));

                    try {
                        // A listener rejecting the event is skipped so the remaining subscriptions
                        // still get their value.
                        subscription.getListener().tagChanged(changeEvent);
                    } catch (InvalidListenerException e) {
                        // Ignored.
                    }
                }

                return;
            }

            // Process the listeners last to first, notifying
            // those that are interested in this event

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                // Walks pairs from the end, stepping by two; e.g. length 4 visits index 2 then 0.
                if (listeners[i] == TagSubscriptionChangeListener.class) {
                    ((TagSubscriptionChangeListener) listeners[i + 1]).subscriptionChanged(event);
                }
            }
        }

    }
}
