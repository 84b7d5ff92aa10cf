package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.model.values.QualifiedValue;

/**
 * An AlarmEvaluator is attached to a valuesource and evaluates it to see if it should be in alarming state, and maintains
 * alarm state for that source when necessary.
 */
public interface AlarmEvaluator {
    /**
     * Summary of the alarm state this evaluator currently maintains.
     */
    public AlarmStateSummary getState();
    /**
     * Feeds a new source value into evaluation.
     */
    public void evaluate(QualifiedValue newValue);
    public void release();
    public void reattach();
    
    /**
     * Turns evaluation of new values on or off.
     */
    public void setEvaluationEnabled(boolean enable);
    public boolean isEvaluationEnabled();
}
