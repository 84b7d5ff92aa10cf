/*
 * Describes one change to a named subscription raised by a SubscriptionModel: an optional rate
 * change plus lists of added and removed nodes. The setters are package-private, so only code in
 * this package can rename the event, set rates or swap the lists after construction.
 */
package com.garvozo.ignition.gateway.opc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@SuppressWarnings("serial")
public class SubscriptionChangeEvent extends EventObject {
    private String subscriptionName;

    private int oldRate;
    private int newRate;

    private List<SubscribableNode> addedNodes;
    private List<SubscribableNode> removedNodes;

    public SubscriptionChangeEvent(SubscriptionModel source, String subscriptionName) {
        // Passes -1 for both rates, the value the getters report when no rate change is carried.
        this(source, subscriptionName, -1, -1);
    }

    public SubscriptionChangeEvent(SubscriptionModel source, String subscriptionName, int oldRate, int newRate) {
        super(source);
        this.subscriptionName = subscriptionName;
        this.oldRate = oldRate;
        this.newRate = newRate;
        // Both lists start empty, so the getters return a non-null list until a setter swaps in
        // another value.
        addedNodes = new ArrayList<>();
        removedNodes = new ArrayList<>();
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    /**
     * Get the old rate, or -1 if not set.
     * @return the old rate.
     */
    public int getOldRate() {
        return oldRate;
    }

    /**
     * Get the new rate, or -1 if not set.
     * @return the new rate.
     */
    public int getNewRate() {
        return newRate;
    }

    /**
     * Returns the field itself, not a copy, so adding to this list changes the event.
     */
    public List<SubscribableNode> getAddedNodes() {
        return addedNodes;
    }

    public List<SubscribableNode> getRemovedNodes() {
        return removedNodes;
    }

    void setSubscriptionName(String subscriptionName) {
        this.subscriptionName = subscriptionName;
    }

    void setOldRate(int oldRate) {
        this.oldRate = oldRate;
    }

    void setNewRate(int newRate) {
        this.newRate = newRate;
    }

    void setAddedNodes(List<SubscribableNode> addedNodes) {
        this.addedNodes = addedNodes;
    }

    void setRemovedNodes(List<SubscribableNode> removedNodes) {
        this.removedNodes = removedNodes;
    }

    @Override
    public String toString() {
        // Builds the text by reflection over the fields, so it shows the name, both rates and both
        // node lists.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }

}
