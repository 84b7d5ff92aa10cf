/*
 * Contract for an alarm that receives values through evaluate and reports a state summary. Its
 * evaluation can be switched on or off, it can be released and reattached, and it notifies an
 * observer that is set on it.
 */
package com.garvozo.ignition.gateway.alarming.evaluation;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;

public interface AlarmEvaluator extends Diagnosable, BrowsableNode {

    AlarmStateSummary getState();

    void evaluate(QualifiedValue value);

    void release();

    void reattach();

    void setEvaluationEnabled(boolean enabled);

    boolean isEvaluationEnabled();

    void setAlarmObserver(AlarmObserver observer);
}
