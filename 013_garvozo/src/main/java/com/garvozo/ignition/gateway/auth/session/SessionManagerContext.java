/*
 * Bundles the services a session manager draws on: the gateway context, a logger, the random
 * source for session tokens, a clock, and a tick source that drives cache expiry. Instances come
 * only from the builder, whose setters may be called in any order. The build step passes every
 * field to the constructor, which rejects any left null, so all five must be set.
 */
package com.garvozo.ignition.gateway.auth.session;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.time.InstantSource;
import java.util.Objects;
import java.util.function.LongSupplier;
import java.util.random.RandomGenerator;

public class SessionManagerContext {
    private final GatewayContext gatewayContext;
    private final LoggerEx log;
    /**
     * Supplies the 32 random bytes for each session token. The cookie carries those bytes, and the
     * session ID is their SHA-256 digest.
     */
    private final RandomGenerator random;
    private final InstantSource clock;
    /**
     * The default manager wraps this as its cache ticker, so inactivity and expiry timeouts are
     * measured from these readings.
     */
    private final LongSupplier ticker;

    private SessionManagerContext(
        GatewayContext gatewayContext,
        LoggerEx log,
        RandomGenerator random,
        InstantSource clock,
        LongSupplier ticker
    ) {
        this.gatewayContext = Objects.requireNonNull(gatewayContext, "gatewayContext cannot be null");
        this.log = Objects.requireNonNull(log, "log cannot be null");
        this.random = Objects.requireNonNull(random, "random cannot be null");
        this.clock = Objects.requireNonNull(clock, "clock cannot be null");
        this.ticker = Objects.requireNonNull(ticker, "ticker cannot be null");
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public LoggerEx getLog() {
        return log;
    }

    public RandomGenerator getRandom() {
        return random;
    }

    public InstantSource getClock() {
        return clock;
    }

    public LongSupplier getTicker() {
        return ticker;
    }

    @SuppressWarnings({"SpellCheckingInspection", "unused"})
    public static class Builder {
        private GatewayContext gatewayContext;
        private LoggerEx log;
        private RandomGenerator random;
        private InstantSource clock;
        private LongSupplier ticker;

        private Builder() {}

        public Builder setGatewayContext(GatewayContext gatewayContext) {
            this.gatewayContext = gatewayContext;
            return this;
        }

        public Builder setLog(LoggerEx log) {
            this.log = log;
            return this;
        }

        public Builder setRandom(RandomGenerator random) {
            this.random = random;
            return this;
        }

        public Builder setClock(InstantSource clock) {
            this.clock = clock;
            return this;
        }

        public Builder setTicker(LongSupplier ticker) {
            this.ticker = ticker;
            return this;
        }

        // Each call creates a separate context from the current field values, so the builder can
        // be reused after building.
        public SessionManagerContext build() {
            return new SessionManagerContext(gatewayContext, log, random, clock, ticker);
        }
    }

    public static Builder builder() {
        return new Builder();
    }
}
