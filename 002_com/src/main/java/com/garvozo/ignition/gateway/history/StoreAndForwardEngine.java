/*
 * Marks a data sink as a store-and-forward engine without adding any methods.
 */
package com.garvozo.ignition.gateway.history;

public interface StoreAndForwardEngine extends DataSink {
}
