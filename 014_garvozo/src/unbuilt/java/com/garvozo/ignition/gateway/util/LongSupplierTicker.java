/*
 * Adapts a LongSupplier to Guava's Ticker: each read() call invokes the supplier once and returns
 * its value unchanged.
 */
package com.garvozo.ignition.gateway.util;

import com.google.common.base.Ticker;

import java.util.function.LongSupplier;

public class LongSupplierTicker extends Ticker {
    private final LongSupplier ticker;

    public LongSupplierTicker(LongSupplier ticker) {
        this.ticker = ticker;
    }

    @Override
    public long read() {
        return this.ticker.getAsLong();
    }
}
