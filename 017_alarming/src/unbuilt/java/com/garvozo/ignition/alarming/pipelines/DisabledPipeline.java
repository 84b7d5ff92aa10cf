/*
 * Pipeline that accepts start, stop, retire and alarm events and ignores them all; it never
 * processes events or calls the retire callback, and only reports its name.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import javax.annotation.Nonnull;

public class DisabledPipeline implements AlarmPipeline {
    private final QualifiedPath path;

    DisabledPipeline(QualifiedPath path) {
        this.path = path;
    }

    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void retire(RetiredCallback retiredCallback) {

    }

    @Override
    public void evaluate(AlarmEvent alarmEvent, TrackingContext trackingContext) {

    }

    @Nonnull
    @Override
    public String getName() {
        // Uses the path's "pipeline" component, or an empty name when it has none.
        return path.getPathComponentOrElse("pipeline", "");
    }
}
