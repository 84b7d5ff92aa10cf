/*
 * Extends ScriptFunction so that a RefreshEvent posted on the context's Guava event bus reaches
 * this instance through an inner subscriber. startup registers that subscriber, and shutdown
 * removes it before running the parent shutdown; both hold the instance lock. On each refresh the
 * update listener is told a child interaction changed, or, with no listener set, the function
 * shuts itself down.
 */
package com.garvozo.ignition.gateway.expressions.functions;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;

public class GatewayScriptFunction extends ScriptFunction {

    private final RefreshEventListener refreshEventListener = new RefreshEventListener();
    /**
     * Set after registration and cleared after unregistration, so shutdown never asks the bus to
     * drop a listener it does not hold; Guava throws IllegalArgumentException in that case.
     */
    private volatile boolean registered = false;

    public static class RefreshEvent {
    }

    private class RefreshEventListener {
        @Subscribe
        private void onRefresh(RefreshEvent ignored) {
            if (updateListener != null) {
                updateListener.childInteractionUpdated();
            } else {
                // With no one to notify, shutting down removes this subscriber, so later refresh
                // events stop reaching it.
                shutdown();
            }
        }
    }

    @Override
    public void startup() {
        synchronized (this) {
            super.startup();
            context.getEventBus().register(refreshEventListener);
            registered = true;
        }
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            try {
                if (registered && context != null) {
                    context.getEventBus().unregister(refreshEventListener);
                    registered = false;
                }
            } catch (IllegalArgumentException e) {
                LoggerEx log = LogUtil.getLogger(String.format("gateway.%s", getClass().getSimpleName()));
                log.warn("Unable to unregister refresh event listener from event bus", e);
            }

            // Runs whether or not unregistering succeeded, because the exception is caught above.
            super.shutdown();
        }
    }

    public Function copy() {
        // The copy is a fresh, unregistered instance; it receives refresh events only after its
        // own startup.
        return new GatewayScriptFunction();
    }
}
