package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;

import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Abstraction of a processing step in an alarm pipeline.
 */
public interface PipelineBlock {

    /**
     * Initialize's this pipelines state for an alarm pipeline's lifespan.
     *
     * @param evaluationQueue Queue that this pipeline can submit context's to.
     * @param blocks          Instance containing all the blocks in this pipeline.
     */
    void initialize(Queue<BlockEvaluationContext> evaluationQueue, Map<UUID, PipelineBlock> blocks);

    /**
     * Creates a new evaluation context for this pipeline for the specified event.
     *
     * @param event           Event to evaluate with.
     * @param trackingContext Context
     * @return A new evaluation context.
     */
    BlockEvaluationContext newEvaluationContext(AlarmEvent event, TrackingContext trackingContext);

    /**
     * Tracks unique state about a pipeline execution.
     * Implementations should provide a means for multi-threaded operations they deem necessary.
     */
    interface BlockEvaluationContext {

        /**
         * Executes this pipelines functionality with the given event.
         */
        void evaluate();

        /**
         * Called when the pipeline is stopped.
         */
        void pipelineStopped();
    }
}
