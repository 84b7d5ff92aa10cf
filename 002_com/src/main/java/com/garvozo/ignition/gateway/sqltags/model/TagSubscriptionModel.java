package com.garvozo.ignition.gateway.sqltags.model;

import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.event.EventListenerList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * responsible for managing a set of subscriptions to nodes. essentially a registry of listeners interested in specific
 * tag nodes.
 */
public class TagSubscriptionModel {

    // Map of sourceName to TagSubscription values.
    protected Map<String, Set<TagSubscription>> subscriptions = Collections.synchronizedMap(new HashMap<String, Set<TagSubscription>>());

    // Map of sourceName to EventListenerList values. This one is used for the internal listeners for add/remove.
    protected Map<String, EventListenerList> listenerLists = Collections.synchronizedMap(new HashMap<String, EventListenerList>());

    private final Logger log = LogManager.getLogger("SQLTags.SubscriptionModel");

    private final GatewayContext context;
    private final ExecutionManager eventDeliveryManager;
    
    public TagSubscriptionModel(GatewayContext context) {
        this.context = context;
        // Listener notification is queued on this manager rather than run inline by
        // modifySubscriptions.
        eventDeliveryManager = context.createExecutionManager("TagSubscriptionModel", 1);
    }

    /**
     * Override this method to change how paths are computed.
     * 
     * @param node
     *            the node to get the path of
     * @return the path for this node
     */
    protected String getServerPathForNode(TagPath node) {
        return node.getSource();
    }
    
    /**
     * Gets the subscriptions this model holds for a source. Changing the returned collection won't have any
     * effect on what the subscription model is subscribed to.
     * @param sourceName the name of the source that the subscription is for.
     * 
     * @return a copy of the subscriptions on that source
     */
    public Collection<TagSubscription> getSubscriptions(String sourceName) {
        Set<TagSubscription> ret = null;
        synchronized (subscriptions) {
            // Keys are stored lower-cased, so lookups by source ignore case. A null sourceName
            // throws NullPointerException.
            ret = subscriptions.get(sourceName.toLowerCase());
            if (ret==null) {
                // The empty set is immutable; callers cannot add to it.
                ret = Collections.emptySet();
                
            }
            else {
                // Copied under the lock so the caller can iterate without holding it and without
                // seeing later changes.
                ret = new HashSet<TagSubscription>(ret);   
            }
        }
        return ret;
    }
    
    public Map<String, Set<TagSubscription>> getAllSubscriptions() {
        Map<String, Set<TagSubscription>> ret = null;
        synchronized (subscriptions) {
            // Each set is copied, not just the map, so the snapshot stays fixed while the model
            // changes.
            ret = new HashMap<String, Set<TagSubscription>>(subscriptions.size());
            for (Map.Entry<String, Set<TagSubscription>> e : subscriptions.entrySet()) {
                ret.put(e.getKey(), new HashSet<TagSubscription>(e.getValue()));
            }
        }
        // Only the outer map is read-only; the inner sets are plain copies the caller may change
        // without affecting the model.
        return Collections.unmodifiableMap(ret);
    }

    /**
     * Returns, creating if necessary, this server's event listener list.
     */
    protected EventListenerList getListenerList(String sourceName) {
        // Check and insert happen under one lock so two callers for the same source always get the
        // same list.
        synchronized (listenerLists) {
            EventListenerList list = listenerLists.get(sourceName.toLowerCase());
            if (list == null) {
                list = new EventListenerList();
                // Lower-cased to match the subscription keys built in modifySubscriptions.
                listenerLists.put(sourceName.toLowerCase(),list);
            }
            return list;
        }
    }

    /**
     * Add an internal listener for add/remove changes on this model.
     * 
     * @param listener  the audience to hear events.
     */
    public void addListener(String sourceName, TagSubscriptionChangeListener listener) {
        // The list is created on demand, so listeners can be added for a source that has no
        // subscriptions yet.
        getListenerList(sourceName).add(TagSubscriptionChangeListener.class, listener);
    }

    /**
     * Remove a listener from this model. Should be called when a tag subscription is no longer needed.
     * 
     * @param listener  the audience to remove.
     */
    public void removeListener(String sourceName, TagSubscriptionChangeListener listener) {
        // Removing from an unknown source still creates an empty list for it.
        getListenerList(sourceName).remove(TagSubscriptionChangeListener.class, listener);
    }
    
    /**
     * Subscribe a listener to a tag node. Fires an add event.
     * 
     * @param path      the tag path to subscribe to
     * @param listener  the audience wanting to hear live values about this node.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        modifySubscriptions(Arrays.asList(new TagSubscription(path, listener)), true);
    }
    
    /**
     * Remove a listener from a subscription to a node. Fires a remove event. 
     * 
     * @param path      the tag path being unsubscribed to.
     * @param listener  the audience that doesn't care about live values anymore.
     */
    public void unsubscribe(TagPath path, TagChangeListener listener) {
        modifySubscriptions(Arrays.asList(new TagSubscription(path, listener)), false);
    }
    
    /**
     * Zips two lists together. The sizes of paths and listeners must be equal.
     * If the paths list has {@link TagPath} t1 and t2, and listeners has {@link TagChangeListener} l1 and l2, 
     * they will be ordered like: [subscription(t1, l1), subscription(t2, l2)]
     * 
     * @param paths the paths to use
     * @param listeners the listeners to zip with
     * @return a list containing zipped up values from paths and listeners
     */
    protected List<TagSubscription> zipper(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size())
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        List<TagSubscription> ret = new ArrayList<TagSubscription>();
        for (int i = 0; i < paths.size(); i++) {
            ret.add(new TagSubscription(paths.get(i), listeners.get(i)));
        }
        return ret;
    }

    /**
     * Subscribe the given listeners to the given paths. Fires an add event.
     * 
     * @param paths
     *            the tag paths to subscribe to
     * @param listeners
     *            the audiences wanting to hear live values about this node.
     */
    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size())
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        modifySubscriptions(zipper(paths, listeners), true);
    }
    
    /**
     * Remove a list of listeners from a list of paths. Fires a remove event.
     * 
     * @param paths
     *            the paths to unsubscribe from
     * @param listeners
     *            the audiences that doesn't care about live values anymore.
     */
    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size())
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        modifySubscriptions(zipper(paths, listeners), false);
    }
    
    private void modifySubscriptions(List<TagSubscription> subs, boolean add) {
        if (log.isDebugEnabled()) 
            log.debug(String.format("Modifying subscriptions. Is add? %s Subscriptions: %s", add, subs.toString()));
        // Groups the subscriptions by lower-cased source name so each source is locked and
        // notified once.
        OperationAggregator<TagSubscription, String, Object> opAgg = new OperationAggregator<TagSubscription, String, Object>();
        opAgg.put(subs, new OperationAggregator.KeyProvider<TagSubscription, String>() {

            @Override
            public String getKey(TagSubscription value) {
                if (value.getPath() == null) {
                    throw new IllegalArgumentException("Tag path not specified.");
                }
                
                if (value.getPath().getSource() == null) {
                    throw new IllegalArgumentException("Tag path does not define a tag source.");
                }
                
                // Paths are case-sensitive, but source names aren't.
                return value.getPath().getSource().toLowerCase();
            }
            
        });

        for (Iterator<AggregationSet<TagSubscription, String, Object>> iterator = opAgg.iterator(); iterator.hasNext();) {
            AggregationSet<TagSubscription, String, Object> as = iterator.next();
            String source = as.getKey();
            
            // Fetched outside the subscriptions lock; listenerLists has its own lock, so the two
            // locks are never held together here.
            EventListenerList listenerList = getListenerList(source);
            
            boolean changed = false;

            synchronized (subscriptions) {
                // The grouping key is already lower-cased, so it matches the stored keys.
                Set<TagSubscription> currentSub = subscriptions.get(source);
                
                if (currentSub == null) {
                    currentSub = new HashSet<TagSubscription>();
                    // Created even for an unsubscribe, so an unknown source is left with an empty
                    // set.
                    subscriptions.put(source, currentSub);
                }
    
                for (TagSubscription sub : as.getValues()) {
                    // A null listener throws partway through; pairs already applied in this and
                    // earlier groups stay applied, and no event is fired for them.
                    if (sub.getListener() == null) {
                        throw new IllegalArgumentException("Tag listener not specified.");
                    }
                    
                    // Enforce constraint on unique path-subscription pairs.
                    if (add) {
                        // Duplicate path/listener pairs are logged and skipped; equality comes
                        // from TagSubscription.equals.
                        if (!currentSub.contains(sub)) {
                            currentSub.add(sub);
                            changed = true;
                        }
                        else {
                            log.warn("Tried to register a path/listener combination that is already in the model. Value: " + sub.toString());
                        }
                    }
                    else {
                        // Removing a pair that is absent is logged, not treated as an error.
                        if (currentSub.remove(sub)) {
                            changed = true;
                        }
                        else {
                            log.warn("Tried to unregister a path/listener combination that is not present in the model. Value: " + sub.toString());
                        }
                    }
                }
            }

            // No event when nothing changed, for example when every pair was a duplicate.
            if (changed) {
                TagSubscriptionChangeEvent event = new TagSubscriptionChangeEvent(this);
                // The event lists every subscription in the group, including pairs that changed
                // nothing.
                List<TagSubscription> eventList = Collections.unmodifiableList(as.getValues());
                
                if (add) {
                    event.setAddedPaths(eventList);
                }
                else {
                    event.setRemovedPaths(eventList);
                }
                
                // The job reads the listener list when it runs, so it sees listeners added or
                // removed before then.
                eventDeliveryManager.executeOnce(new ChangeNotificationJob(event, listenerList));
            }
        }
    }
    
    /**
     * Delivers one change event to every TagSubscriptionChangeListener in a source's list.
     */
    protected class ChangeNotificationJob implements Runnable {

        TagSubscriptionChangeEvent event;
        EventListenerList listenerList;
        
        public ChangeNotificationJob(TagSubscriptionChangeEvent evt, EventListenerList listeners) {
            this.event = evt;
            this.listenerList = listeners;
        }
        
        @Override
        public void run() {
            Object[] listeners = listenerList.getListenerList();

            // EventListenerList stores class/listener pairs in one flat array; walking from the
            // end notifies the most recently added listener first.
            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] == TagSubscriptionChangeListener.class) {
                    ((TagSubscriptionChangeListener) listeners[i + 1]).subscriptionChanged(event);
                }
            }
        }
    }
}
