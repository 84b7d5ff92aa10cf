package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.Diagnosable;
import com.garvozo.ignition.gateway.tags.evaluation.ValueEvaluator;

/**
 * Adds diagnostics to value evaluation; call release() once the evaluator is discarded.
 */
public interface HistoryEvaluator extends ValueEvaluator, Diagnosable {

    /**
     * Release any held resources, including unregistering resources from cache components. 
     */
    void release();
    
    
	
}
