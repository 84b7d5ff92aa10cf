package com.garvozo.ignition.client.tags.tree;

import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;

/**
 * Tree of subscriptions keyed by tag path; a listener removed with unsubscribe must use the same
 * path it was subscribed with.
 */
public interface SubscriptionTreeModel {

    /**
     * Subscribes a TagChangeListener to a path in the subscription tree.
     *
     * @param path     the tag path to subscribe to
     * @param listener registers a listener to be notified about events relevant to the path
     */
    void subscribe(TagPath path, TagChangeListener listener);

    /**
     * Unsubscribes a TagChangeListener, which was previously listening at the subscription tree node indicated by
     * the TagPath argument.
     *
     * @param path     path to the node to unsubscribe the listener from.
     * @param listener the listener to unsubscribe
     */
    void unsubscribe(TagPath path, TagChangeListener listener);
}
