/*
 * Contract for a state synchronized between redundant peers. A partial pull is requested relative
 * to a version token, while a full pull takes no arguments, and each kind has a matching apply
 * method. fullRequiresRestart defaults to false and appendMetrics defaults to adding nothing.
 */
package com.garvozo.ignition.gateway.redundancy.types;

import com.garvozo.ignition.common.MetricValue;

import java.util.List;

public interface SynchronizedStateProvider<P, F> {

    public void init(SyncController controller);

    public void shutdown();

    public String getId();

    public boolean isBidirectional();

    public default boolean fullRequiresRestart() {
        return false;
    }

    public VersionToken getVersion();

    public State<P> pullPartial(VersionToken version);

    public State<F> pullFull();

    public void applyPartialState(State<P> data);

    public void applyFullState(State<F> state);

    public default void appendMetrics(List<MetricValue> out) {}
}
