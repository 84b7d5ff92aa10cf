package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;

/**
 * Interface providing access to alarm evaluation, configuration, and state.
 */
public interface AlarmEvaluator extends Diagnosable, BrowsableNode {

    /**
     * @return The latest computed state of the evaluator.
     */
    AlarmStateSummary getState();

    /**
     * Trigger evaluation of all the child evaluation methods, and resolution of the new alarm state.
     *
     * @param qualifiedValue value to use as "event" value.
     */
    void evaluate(QualifiedValue qualifiedValue);

    /**
     * Release the evaluator so that when it is garbage collected it can be returned to a pool.
     */
    void release();

    /**
     * Reattach the evaluator after it has been released.
     */
    void reattach();

    /**
     * Enables or disables this alarm and/or all its sub-alarm methods from receiving or processing events.
     *
     * @param enabled true to enable, false to disable
     */
    void setEvaluationEnabled(boolean enabled);

    /**
     * @return true if alarm evaluation is enabled, otherwise false
     */
    boolean isEvaluationEnabled();

    /**
     * Add alarm state observer listeners.
     *
     * @param observer the alarm state observer listener to add
     */
    void addAlarmObserver(AlarmObserver observer);

    /**
     * Remove alarm state observer listeners.
     *
     * @param observer the alarm state observer listener to remove
     */
    void removeAlarmObserver(AlarmObserver observer);
}
