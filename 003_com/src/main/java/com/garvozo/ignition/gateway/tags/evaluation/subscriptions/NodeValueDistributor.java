package com.garvozo.ignition.gateway.tags.evaluation.subscriptions;

import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

import java.util.Collection;

/**
 * NodeValueDistributors deliver TagChangeEvents to the active set of TagChangeListeners.
 */
@FunctionalInterface
public interface NodeValueDistributor {

    /**
     * Submits the event to the provided set of listeners.
     *
     * @param changeEvent the event to deliver.
     * @param targetListeners the active list of listeners configured under {@link NodeSubscriptionDelegate}
     * @param synchronous whether the dispatch should occur synchronously.
     * @see NodeSubscriptionDelegate#onSubscriptionTargetSet(NodeValueDistributor, java.util.List)
     */
    void distribute(TagChangeEvent changeEvent, Collection<TagChangeListener> targetListeners, boolean synchronous);

}
