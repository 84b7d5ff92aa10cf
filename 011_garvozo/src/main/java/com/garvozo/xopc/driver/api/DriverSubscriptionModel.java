package com.garvozo.xopc.driver.api;

import com.garvozo.xopc.driver.api.items.SubscriptionItem;

import java.util.List;

/**
 * The items currently subscribed on a driver's device, and the listeners told when items are
 * added or removed.
 */
public interface DriverSubscriptionModel {

    /**
     * @return the items currently subscribed.
     */
    List<SubscriptionItem> getSubscriptionItems();

    /**
     * A listener added here hears only of later changes. Call removeModelChangeListener once the
     * changes are no longer wanted.
     */
    void addModelChangeListener(ModelChangeListener listener);

    void removeModelChangeListener(ModelChangeListener listener);

    /**
     * Told of every change to the subscribed items.
     */
    interface ModelChangeListener {

        /**
         * @param items the items that were subscribed.
         */
        void itemsAdded(List<? extends SubscriptionItem> items);

        /**
         * @param items the items that are no longer subscribed.
         */
        void itemsRemoved(List<? extends SubscriptionItem> items);

    }

}
