package com.garvozo.ignition.gateway.tags.evaluation;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

public interface ValueEvaluator {
    /**
     * A shared Good-quality null value; identity comparison against this constant can tell a
     * re-evaluation request apart from a real value.
     */
    QualifiedValue CYCLE_EVALUATION = new BasicQualifiedValue(null, QualityCode.Good);

    /**
     * Asynchronously processes a possible value update
     *
     * @param base
     *            a qualified value
     */
    void evaluate(QualifiedValue base);
}
