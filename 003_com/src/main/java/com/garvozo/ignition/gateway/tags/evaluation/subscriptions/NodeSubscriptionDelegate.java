package com.garvozo.ignition.gateway.tags.evaluation.subscriptions;

import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.List;

/**
 * NodeSubscriptionDelegates provide access to the lifecycle methods when a node's TagChangeListener
 * list changes.
 */
public interface NodeSubscriptionDelegate {

    /**
     * Called when the node's subscription target has been set.
     *
     * @param nodeValueDistributor the NodeValueDistributor responsible for messaging listeners.
     * @param listeners            list of current listeners, the delegate <i>should not modify this list itself</i>.
     */
    void onSubscriptionTargetSet(NodeValueDistributor nodeValueDistributor, List<TagChangeListener> listeners);

    /**
     * A new TagChangeListener has been added.
     *
     * @param listener the added listener.
     */
    void addListener(TagChangeListener listener);

    /**
     * An existing TagChangeListener has been removed.
     *
     * @param listener the removed listener.
     */
    void removeListener(TagChangeListener listener);
}
