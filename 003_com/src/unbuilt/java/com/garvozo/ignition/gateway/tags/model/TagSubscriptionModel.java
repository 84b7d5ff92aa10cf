package com.garvozo.ignition.gateway.tags.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.tags.model.TagPath;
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
 * The tag subscription model maintains a collection of all current
 * tag path subscriptions for provider(s).
 */
public class TagSubscriptionModel {
    /**
     * Keys are provider names lower-cased on every read and write, so "Default" and "default"
     * share one set; all compound access holds this map's monitor.
     */
    protected Map<String, Set<TagSubscription>> subscriptions = Collections.synchronizedMap(new HashMap<String, Set<TagSubscription>>());
    protected Map<String, EventListenerList> listenerLists = Collections.synchronizedMap(new HashMap<String, EventListenerList>());

    private final static LoggerEx log = TagConstants.SUBSCRIPTIONS;

    private final ExecutionManager eventDeliveryManager;

    /**
     * Creates a model without an event delivery manager; listeners are not notified of changes.
     */
    protected TagSubscriptionModel() {
        eventDeliveryManager = null;
    }

    /**
     * Constructor for this model.
     * Creates the execution queue used for notifying
     * listeners of subscription changes.
     */
    public TagSubscriptionModel(GatewayContext context) {
        eventDeliveryManager = context.createExecutionManager("TagSubscriptionModel",
                1,
                TPC.newThreadFactory("gateway.tags.subscriptionmodel", "Tags"));
    }

    /**
     * Returns all of the subscriptions for a given tag provider.
     *
     * @param sourceName The name of the tag provider you want subscriptions for
     * @return A collection of subscriptions for the provider
     */
    public Collection<TagSubscription> getSubscriptions(String sourceName) {
        Set<TagSubscription> ret = null;

        synchronized (subscriptions) {
            // Hands back a copy, so callers may iterate or change it without holding the lock; an
            // unknown provider yields an immutable empty set.
            ret = subscriptions.get(sourceName.toLowerCase());

            if (ret == null) ret = Collections.emptySet();
            else ret = new HashSet<>(ret);
        }
        return ret;
    }

    /**
     * Fetches a map of provider name to collection of subscriptions for that
     * provider. Modifications to this map or the collections from this map have
     * no effect on the subscriptions tracked in this model.  This is useful if
     * an entire list of subscriptions needs to be examined at one time.
     */
    public Map<String, Set<TagSubscription>> getAllSubscriptions() {
        Map<String, Set<TagSubscription>> ret = null;

        synchronized (subscriptions) {
            // Each set is copied under the lock, so the snapshot stays consistent even while
            // modifySubscriptions runs on other threads.
            ret = new HashMap<>(subscriptions.size());
            for (Map.Entry<String, Set<TagSubscription>> e : subscriptions.entrySet()) {
                ret.put(e.getKey(), new HashSet<>(e.getValue()));
            }
        }
        return Collections.unmodifiableMap(ret);
    }


    /**
     * Gets the event listener list for the given provider name.
     *
     * @param sourceName The name of the provider who's listener list you want
     * @return The listener list for the given source.
     */
    protected EventListenerList getListenerList(String sourceName) {
        // Get-or-create is done under one lock so two threads asking for a new provider end up
        // sharing the same listener list.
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
     * Adds a subscription change listener.
     *
     * @param sourceName The source of the provider who's subscriptions you want to listen to.
     * @param listener   The listener.
     */
    public void addListener(String sourceName, TagSubscriptionChangeListener listener) {
        getListenerList(sourceName).add(TagSubscriptionChangeListener.class, listener);
    }

    /**
     * Removes a subscription change listener.
     *
     * @param sourceName The source of the provider who's subscriptions you want to listen to.
     * @param listener   The listener.
     */
    public void removeListener(String sourceName, TagSubscriptionChangeListener listener) {
        getListenerList(sourceName).remove(TagSubscriptionChangeListener.class, listener);
    }

    /**
     * Adds one subscription to the model.
     *
     * @param path     The tag path to subscribe to.
     * @param listener The listener.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        // Single subscriptions go through the same batch path, so validation, duplicate warnings
        // and notification match the list forms.
        modifySubscriptions(Arrays.asList(new TagSubscription[]{new TagSubscription(path, listener)}), true);
    }


    /**
     * Removes one subscription from the model if it exists.
     *
     * @param path     The tag path to unsubscribe from.
     * @param listener The listener.
     */
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        modifySubscriptions(Arrays.asList(new TagSubscription[]{new TagSubscription(path, listener)}), false);
    }

    /**
     * Creates a list of tag subscriptions from two parallel lists of paths and listeners.
     */
    protected List<TagSubscription> zipper(List<TagPath> paths, List<TagChangeListener> listeners) {
        // Checked here as well as in the callers, so any subclass calling zipper directly keeps
        // the same-length rule.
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
     * Adds a collection of subscriptions to the model.  The path list and listener list
     * must be the same length, and the paths and listeners must be in the same index.
     *
     * @param paths     The tag paths to subscribe to.
     * @param listeners The tag listeners.
     */
    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) throw new IllegalArgumentException("Path and listener lists are not the same length.");
        modifySubscriptions(zipper(paths, listeners), true);
    }

    /**
     * Removes a collection of subscriptions from the model.  The path list and listener list
     * must be the same length, and the paths and listeners must be in the same index.  If
     * no subscription exists for a provided path/listener combination, the subscription
     * is skipped.
     *
     * @param paths     The tag paths to remove or unsubscribe.
     * @param listeners The tag listeners.
     */
    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) throw new IllegalArgumentException("Path and listener lists are not the same length.");
        modifySubscriptions(zipper(paths, listeners), false);
    }

    /**
     * Main entry point for paths. After validating a list of paths, this method adds (if
     * the add param is true) or removes (if false) subscription events and queues
     * an event notification runnable.
     */
    private void modifySubscriptions(List<TagSubscription> subs, boolean add) {
        if (log.isDebugEnabled())
            log.debug(String.format("Modifying subscriptions. Is add? %s Count: %s", add, subs.size()));

        if (log.isTraceEnabled()) {
            for (int i = 0; i < subs.size(); i++) {
                log.trace(String.format("%s %s to %s",  (add ? "Subscribing" : "Unsubscribing"), subs.get(i).getListener(), subs.get(i).getPath()));
            }
        }

        // Group the subscriptions by lower-cased tag source
        OperationAggregator<TagSubscription, String, Object> opAgg = new OperationAggregator<>();
        // Throws before any subscription is applied if a path or its source is null, so a bad
        // entry aborts the whole batch unchanged.
        opAgg.put(subs, value -> {
            if (value.getPath() == null) throw new IllegalArgumentException("Tag path not specified.");
            if (value.getPath().getSource() == null) throw new IllegalArgumentException("Tag path does not define a tag source.");
            return value.getPath().getSource().toLowerCase();
        });

        for (AggregationSet<TagSubscription, String, Object> as : opAgg) {
            String source = as.getKey();

            // Taken outside the subscriptions lock; the two maps have separate monitors and are
            // never held together here.
            EventListenerList listenerList = getListenerList(source);

            boolean changed = false;

            synchronized (subscriptions) {
                // The per-source set is created even on unsubscribe, so removing from an unknown
                // provider leaves an empty entry behind.
                Set<TagSubscription> currentSub = subscriptions.computeIfAbsent(source, k -> new HashSet<>());

                for (TagSubscription sub : as.getValues()) {

                    // A null listener is only caught here, inside the loop, so earlier entries for
                    // this source are already applied when it throws.
                    if (sub.getListener() == null) throw new IllegalArgumentException("Tag listener not specified.");

                    if (add) {
                        // Duplicates rely on TagSubscription equality of path and listener; a
                        // repeat is logged and skipped, not counted as a change.
                        boolean res = !currentSub.contains(sub);
                        if (res) {
                            currentSub.add(sub);
                            changed = true;
                        } else {
                            log.warn("Tried to register a path/listener combination that is already in the model. Value: " + sub.toString());
                        }
                    } else {
                        if (!currentSub.remove(sub)) {
                            log.warn("Tried to unregister a path/listener combination that is not present in the model. Value: " + sub.toString());
                        } else {
                            changed = true;
                        }
                    }
                }
            }

            // No event is sent when every entry was a duplicate or missing.
            if (changed) {
                TagSubscriptionChangeEvent event = new TagSubscriptionChangeEvent(this);
                // The event carries the whole requested group, including entries skipped as
                // duplicate or absent, not only those that changed.
                List<TagSubscription> eventList = Collections.unmodifiableList(as.getValues());
                if (add) {
                    event.setAddedPaths(eventList);
                } else {
                    event.setRemovedPaths(eventList);
                }

                // The no-arg constructor leaves the delivery manager null
                if (eventDeliveryManager != null)
                    eventDeliveryManager.executeOnce(new ChangeNotificationJob(event, listenerList));
            }
        }
    }

    /**
     * Internal runnable that is executed on the delivery manager thread to notify subscription change listeners.
     */
    protected class ChangeNotificationJob implements Runnable {

        TagSubscriptionChangeEvent event;
        EventListenerList listenerList;

        public ChangeNotificationJob(TagSubscriptionChangeEvent evt, EventListenerList listeners) {
            event = evt;
            listenerList = listeners;
        }

        @Override
        public void run() {
            // EventListenerList stores class/listener pairs flat, so the loop steps by two and
            // starts at length - 2; e.g. 3 listeners give indices 4, 2, 0.
            Object[] listeners = listenerList.getListenerList();

            // Iterate the listeners from last to first, so the most recently added are notified first.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == TagSubscriptionChangeListener.class) {
                    ((TagSubscriptionChangeListener) listeners[i + 1]).subscriptionChanged(event);
                }
            }
        }
    }
}
