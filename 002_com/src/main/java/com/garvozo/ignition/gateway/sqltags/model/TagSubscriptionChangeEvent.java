package com.garvozo.ignition.gateway.sqltags.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * An event fired when one or more tag subscriptions are added to or removed from the TagSubscriptionModel.
 */
public class TagSubscriptionChangeEvent extends EventObject {
    /**
     * Both lists start empty and the model replaces only one of them, so an event reports either
     * additions or removals.
     */
    private List<TagSubscription> addedNodes = new ArrayList<TagSubscription>();
    private List<TagSubscription> removedNodes = new ArrayList<TagSubscription>();
    
    /**
     * @param source the subscription model that issued this event
     */
    public TagSubscriptionChangeEvent(TagSubscriptionModel source) {
        super(source);
    }
    
    public List<TagSubscription> getAddedSubscriptions() {
        return addedNodes;
    }
    
    public List<TagSubscription> getRemovedSubscriptions() {
        return removedNodes;
    }
    
    /**
     * Stores the given list itself; the model passes an unmodifiable view.
     */
    void setAddedPaths(List<TagSubscription> addedSubscriptions) {
        this.addedNodes = addedSubscriptions;
    }
    
    void setRemovedPaths(List<TagSubscription> removedSubscriptions) {
        this.removedNodes = removedSubscriptions;
    }
    
    @Override
    public String toString() {
        return String.format("SubscriptionChangeEvent(addedNodes=%s, removedNodes=%s)", addedNodes, removedNodes);
    }
}
