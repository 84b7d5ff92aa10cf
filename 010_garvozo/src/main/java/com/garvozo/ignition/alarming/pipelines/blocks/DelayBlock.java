/*
 * Holds each alarm event for a configured number of milliseconds, then passes it to the block
 * wired to its output. Each context is evaluated twice on the pipeline queue: the first pass
 * schedules the same context to re-enter the queue after the delay, the second creates the next
 * block's context and enqueues it. Stopping the pipeline cancels a schedule still pending.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DelayBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.execution.TPC;

import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DelayBlock extends AbstractPipelineBlock {
    public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory(
        "com.garvozo.delayBlockFactory", DelayBlock.class);

    /**
     * One thread shared by all delay blocks; it only re-adds contexts to their queues, so block
     * logic still runs on each pipeline's evaluator thread.
     */
    private static final ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(1,
        TPC.newThreadFactory("alarm-notification-pipeline-delay-schedule", "Alarms"));

    private volatile PipelineBlock outputBlock;
    private final long delay;
    private volatile Queue<BlockEvaluationContext> evalQueue;

    public DelayBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);

        // Delay in milliseconds, 5000 when not configured.
        delay = configProps.getNonNull(DelayBlockProperties.DELAY, 5000L);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;
        // Resolved here rather than in the constructor because the full block map is only
        // available once the pipeline passes it in.
        outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent input, TrackingContext trackingContext) {
        return new EvaluationContext(input, trackingContext);
    }

    class EvaluationContext extends AbstractEvaluationContext {
        // we use this to tell if this alarm has had its delay executed.
        private volatile boolean beforeDelay = true;

        /**
         * Kept so onPipelineStopped can cancel the scheduled re-entry; cleared on the second pass.
         */
        private volatile ScheduledFuture<?> future = null;

        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            // When no dropout conditions are configured, every value of DropoutCondition applies.
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(
                PipelineDescriptor.DROPOUT_CONDITIONS,
                EnumSet.allOf(DropoutCondition.class)
            ));
        }

        @Override
        protected void onEvaluate() {
            if (beforeDelay) {
                beforeDelay = false;
                getTrackingContext().setStatus(String.format("Delayed for %s.", FormatUtil.formatDuration(delay)));
                // The flag flips before scheduling, so the re-entry takes the else branch.
                // Example: with delay 5000, the status shows the formatted duration and the same
                // context is added back to the queue 5000 ms later.
                future = EXECUTOR.schedule(() -> evalQueue.add(this), delay, TimeUnit.MILLISECONDS);
            } else {
                future = null;
                getTrackingContext().setStatus("Transitioning to next block.");
                BlockEvaluationContext nextEvalContext = outputBlock.newEvaluationContext(
                    getAlarmEvent(), getTrackingContext().transition());
                evalQueue.add(nextEvalContext);
            }
        }

        @Override
        protected void onPipelineStopped() {
            if (future != null) {
                // cancel(false) does not interrupt a re-add already running, and a context already
                // back in the queue stays there.
                future.cancel(false);
                future = null;
            }
        }

        @Override
        public String getBlockName() {
            return DelayBlock.class.getSimpleName();
        }
    }
}
