package com.garvozo.xopc.driver.api.items;

/**
 * A read item that the driver samples repeatedly at the item's rate while it stays subscribed.
 */
public interface SubscriptionItem extends ReadItem {

    /**
     * @return the sampling rate, in milliseconds.
     */
    int getSamplingRate();

}
