/*
 * Ends the event's path in the current pipeline and starts it in another pipeline of the same
 * project, named by the block's configuration. The block has no outputs, so initialize() ignores
 * the queue and block map. Each evaluation destroys its tracking context and passes the event to
 * the pipeline manager.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.JumpBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class JumpBlock extends AbstractPipelineBlock {

    public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory("com.garvozo.jumpBlockFactory", JumpBlock.class);

    private final String pipelineName;

    public JumpBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
        // Fixed at construction and used as the target of every evaluation by this block.
        pipelineName = configProps.get(JumpBlockProperties.PIPELINE_NAME);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        // No output; does nothing here
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent input, TrackingContext trackingContext) {
        return new EvaluationContext(input, trackingContext);
    }

    class EvaluationContext extends AbstractEvaluationContext {

        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            // When the configuration sets no dropout conditions, every DropoutCondition value
            // applies.
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class) ));
        }

        @Override
        protected void onEvaluate() {
            getTrackingContext().setStatus(String.format("Transitioning to Pipeline '%s'.", pipelineName));
            // The tracking context is destroyed before the handoff, so this pipeline stops
            // tracking the event. The same AlarmEvent object is passed on, and its transition
            // counter is not reset here.
            getTrackingContext().destroy();
            String projectName = getConfigProps().get(PipelineDescriptor.PROJECT_NAME);
            // The path combines the project name from this block's configuration with the target
            // pipeline name.
            QualifiedPath pipelinePath = QualifiedPath.of("project", projectName, "pipeline", pipelineName);
            getContext().getAlarmPipelineManager().evaluate(pipelinePath, getAlarmEvent());
        }

        @Override
        public String getBlockName() {
            return JumpBlock.class.getSimpleName();
        }
    }
}
