/*
 * Tracks every started script function in a static concurrent set so that updateInstances can
 * notify them all; startup adds an instance after the superclass starts it, and shutdown removes
 * it after the superclass stops it.
 */
package com.garvozo.ignition.gateway.expressions.functions;

import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayScriptFunction extends ScriptFunction {
    /**
     * Backed by ConcurrentHashMap, so the loop in updateInstances tolerates shutdown removing
     * entries while it iterates.
     */
    private static final Set<GatewayScriptFunction> INSTANCES =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    @Override
    public void startup() {
        super.startup();
        INSTANCES.add(this);
    }

    @Override
    public void shutdown() {
        super.shutdown();
        INSTANCES.remove(this);
    }

    public static void updateInstances() {
        for (GatewayScriptFunction function : INSTANCES) {
            var listener = function.updateListener;
            if (listener != null) {
                listener.childInteractionUpdated();
            } else {
                // Instances without a listener are shut down
                function.shutdown();
            }
        }
    }

    public static void clearInstances() {
        INSTANCES.clear();
    }

    @Override
    public Function copy() {
        // Returns a new instance from the no-argument constructor; it joins INSTANCES only when
        // its startup runs.
        return new GatewayScriptFunction();
    }
}
