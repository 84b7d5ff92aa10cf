/*
 * Terminal block used wherever an output is unset or unresolved. Its contexts skip the dropout and
 * transition checks of AbstractEvaluationContext; they only mark the tracking context complete and
 * destroy it after a delay. The block holds no state and ignores initialization.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * For blocks that do not define an output, the NoOpBlock can be utilized to mark the end of the pipeline.
 */
public class NoOpBlock extends AbstractPipelineBlock {

    /**
     * Generated randomly each time the class loads. AbstractPipelineBlock uses it both as the
     * default output id and as the map key under which this block is looked up.
     */
    public static final UUID BLOCK_ID = UUID.randomUUID();

    public NoOpBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        // No-op
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent alarmEvent, final TrackingContext trackingContext) {
        // Implemented directly rather than through AbstractEvaluationContext, so no transition
        // count increment, dropout check or MDC setup happens here.
        return new BlockEvaluationContext() {
            @Override
            public void evaluate() {
                trackingContext.setBlockName(NoOpBlock.class.getSimpleName());
                trackingContext.setStatus("Evaluation complete.");

                // The Runnable captures the final tracking context parameter, so the completed
                // status stays visible until the scheduled destroy runs.
                Runnable destroy = new Runnable() {
                    @Override
                    public void run() {
                        trackingContext.destroy();
                        log.debug("Evaluation complete.");
                    }
                };
                // The tracking context is destroyed after a 15 second delay rather than immediately
                getContext().getGatewayContext().getExecutionManager().executeOnce(destroy, 15, TimeUnit.SECONDS);
            }

            @Override
            public void pipelineStopped() {
                // No-op
            }
        };
    }

}
