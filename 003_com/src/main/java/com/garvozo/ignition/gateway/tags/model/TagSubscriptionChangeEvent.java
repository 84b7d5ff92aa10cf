/*
 * Carries the tag subscriptions added and removed in one change. Both lists start empty, and only
 * same-package code can replace them.
 */
package com.garvozo.ignition.gateway.tags.model;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class TagSubscriptionChangeEvent extends EventObject {

    /**
     * The getters return these list objects themselves, so a caller can see or change the event's
     * own lists.
     */
    private List<TagSubscription> addedNodes = new ArrayList<TagSubscription>();
    private List<TagSubscription> removedNodes = new ArrayList<TagSubscription>();

    public TagSubscriptionChangeEvent(Object source) {
        super(source);
    }

    public List<TagSubscription> getAddedSubscriptions() {
        return addedNodes;
    }

    public List<TagSubscription> getRemovedSubscriptions() {
        return removedNodes;
    }

    /**
     * Stores the given list as is, including null, in place of the current one.
     */
    void setAddedPaths(List<TagSubscription> addedSubscriptions) {
        this.addedNodes = addedSubscriptions;
    }

    void setRemovedPaths(List<TagSubscription> removedSubscriptions) {
        this.removedNodes = removedSubscriptions;
    }
    
    public String toString() {
        return String.format("SubscriptionChangeEvent(addedNodes=%s, removedNodes=%s)", addedNodes, removedNodes);
    }
}
