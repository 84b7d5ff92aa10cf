package com.garvozo.ignition.common.alarming;

/**
 * An alarm event that wants to know when it leaves an alarm notification pipeline, so that it can
 * tell when it is no longer live in any pipeline or branch.
 */
public interface AlarmPipelineMonitor {

    /**
     * Called when the event drops out of a pipeline (or of a branch of one).
     */
    void onPipelineDropout();
}
