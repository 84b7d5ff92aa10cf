/*
 * Holds each event for a configured number of milliseconds before passing it to the single output
 * block. Each evaluation context is evaluated twice. The first pass schedules a task that re-adds
 * the same context to the evaluation queue; the second pass, once the context comes back through
 * the queue, queues a context for the output. Both passes go through
 * AbstractEvaluationContext.evaluate(), so the dropout, cancellation and stop checks apply again
 * when the delay ends. All instances share one single-threaded scheduler.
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

    public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory("com.garvozo.delayBlockFactory", DelayBlock.class);

    /**
     * One scheduler thread serves every DelayBlock, so the scheduled tasks only append to the
     * queue and do no evaluation work themselves.
     */
    private final static ScheduledThreadPoolExecutor EXECUTOR = new ScheduledThreadPoolExecutor(
        1,
        TPC.newThreadFactory("alarm-notification-pipeline-delay-schedule", "Alarms" ) );


    private volatile PipelineBlock outputBlock;

    private volatile long delay;

    private volatile Queue<BlockEvaluationContext> evalQueue;

    public DelayBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
        // Defaults to 5000 ms, which is five seconds, when the property is unset.
        delay = configProps.getNonNull(DelayBlockProperties.DELAY, 5000L);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;
        outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent input, TrackingContext trackingContext) {
        return new EvaluationContext(input, trackingContext);
    }

    class EvaluationContext extends AbstractEvaluationContext {

        /**
         * Per-event phase flag. It starts true and is cleared on the first pass, so the second
         * evaluate() of the same context takes the forwarding branch.
         */
        private volatile boolean beforeDelay = true;
        private volatile ScheduledFuture<?> future = null;
        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        protected void onEvaluate() {
            if (beforeDelay) {
                beforeDelay = false;
                getTrackingContext().setStatus(String.format("Delayed for %s.", FormatUtil.formatDuration(delay)));
                // The task re-adds this same context rather than a new one, so the delay does not
                // increment the transition count a second time.
                future = EXECUTOR.schedule(new Runnable() {
                    @Override
                    public void run() {
                        evalQueue.add(EvaluationContext.this);
                    }
                }, delay, TimeUnit.MILLISECONDS);

            } else {
                // Once this is cleared, a later pipeline stop has nothing to cancel.
                future = null;
                getTrackingContext().setStatus("Transitioning to next block.");
                BlockEvaluationContext nextEvalContext = outputBlock.newEvaluationContext(getAlarmEvent(), getTrackingContext().transition());
                evalQueue.add(nextEvalContext);
            }
        }

        @Override
        protected void onPipelineStopped() {
            // Copied into a local so the null check and the cancel use the same reference.
            ScheduledFuture<?> future = this.future;
            if (future != null) {
                // cancel(false) lets a task that has already started finish. If that task
                // re-queues the context, the base class's pipelineStopped flag makes the
                // evaluation drop the event.
                future.cancel(false);
                this.future = null;
            }
        }

        @Override
        public String getBlockName() {
            // The block name is fixed, so both passes of a context report DelayBlock.
            return DelayBlock.class.getSimpleName();
        }
    }

}
