/*
 * Adapts a LongSupplier to Guava's Ticker; read returns the supplier's value unchanged, which
 * Guava treats as nanoseconds.
 */
package com.garvozo.ignition.gateway.auth.oidc.provider;

import com.google.common.base.Ticker;

import java.util.function.LongSupplier;

class LongSupplierTicker extends Ticker {
    private final LongSupplier ticker;

    LongSupplierTicker(LongSupplier ticker) {
        this.ticker = ticker;
    }

    @Override
    public long read() {
        return ticker.getAsLong();
    }
}
