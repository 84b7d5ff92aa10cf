/*
 * Adapts a LongSupplier to Guava's Ticker: read() returns the supplier's current value, and a null
 * supplier is rejected at construction.
 */
package com.garvozo.ignition.gateway.util;

import com.google.common.base.Ticker;

import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Utility to turn a LongSupplier into a Cache Ticker.
 */
public class LongSupplierTicker extends Ticker {
    private final LongSupplier ticker;

    public LongSupplierTicker( LongSupplier ticker ) {
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
    }

    @Override
    public long read() {
        return ticker.getAsLong();
    }
}
