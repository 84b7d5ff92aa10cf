/*
 * Fans one alarm event out to several downstream blocks. initialize stores the shared evaluation
 * queue and resolves one output block per numbered output-id property. Each evaluation then
 * queues, for every output in order, a context built from a branch of the event and a transitioned
 * tracking context. initialize must run before evaluation, or the queue and output list are not
 * set.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.common.pipelines.SplitterBlockProperties;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * Splits a single chain of pipeline work into parallel chains, one per configured output.
 */
public class SplitterBlock extends AbstractPipelineBlock {
    public static final PipelineBlockFactory FACTORY =
        new ReflectionLookupPipelineBlockFactory("com.garvozo.splitterBlockFactory", SplitterBlock.class);

    /**
     * Filled only during initialize and iterated on each evaluation.
     */
    private final List<PipelineBlock> outputs = Collections.synchronizedList(new ArrayList<PipelineBlock>());
    private volatile Queue<BlockEvaluationContext> evalQueue;

    public SplitterBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;

        // With a count of zero, or no count configured, there are no outputs, so evaluation queues
        // nothing and the chain ends here.
        int outputCount = getConfigProps().getNonNull(SplitterBlockProperties.OUTPUT_COUNT, 0);
        for (int i = 0; i < outputCount; i++) {
            // Keys are built from the index; for example, a count of 3 reads outputId0, outputId1
            // and outputId2.
            BasicProperty<UUID> prop = new BasicProperty<>("outputId" + i, UUID.class);
            outputs.add(getOutputBlock(blockMap, prop));
        }
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent input, TrackingContext trackingContext) {
        return new EvaluationContext(input, trackingContext);
    }

    class EvaluationContext extends AbstractEvaluationContext {

        public EvaluationContext(final AlarmEvent alarmEvent, TrackingContext trackingContext) {
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        protected void onEvaluate() {
            for (PipelineBlock output : outputs) {
                // Each output receives its own event obtained from AlarmEventInstance.branch, not
                // the incoming event object, along with its own transitioned tracking context.
                evalQueue.add(output.newEvaluationContext(AlarmEventInstance.branch(getAlarmEvent()), getTrackingContext().transition()));
            }
        }

        @Override
        protected String getBlockName() {
            return SplitterBlock.class.getSimpleName();
        }
    }
}
