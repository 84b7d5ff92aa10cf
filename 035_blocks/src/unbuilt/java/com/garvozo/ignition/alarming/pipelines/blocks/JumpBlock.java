/*
 * Hands an alarm event off from this pipeline to another named pipeline in the same project. The
 * target pipeline name is read once at construction, and each evaluation context performs the
 * handoff when evaluated. In order, it flags the event as transitioning, records a status on its
 * tracking context, destroys that tracking, builds the target path, clears the flag, and passes
 * the event to the pipeline manager.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.JumpBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class JumpBlock extends AbstractPipelineBlock {

    public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory(
        "com.garvozo.jumpBlockFactory", JumpBlock.class);

    private final String pipelineName;

    public JumpBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);

        pipelineName = (String) configProps.get(JumpBlockProperties.PIPELINE_NAME);
    }

    /**
     * Left empty, so this block queues and links no downstream blocks; evaluation ends by passing
     * the event to another pipeline.
     */
    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent input, TrackingContext trackingContext) {
        return new EvaluationContext(input, trackingContext);
    }

    class EvaluationContext extends AbstractEvaluationContext {

        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            // When no dropout conditions are configured, every DropoutCondition value applies.
            super(
                alarmEvent,
                trackingContext,
                (EnumSet) JumpBlock.this.getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS,
                    EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        protected void onEvaluate() {
            AlarmEvent event = getAlarmEvent();

            // Flag the event while it moves to the target pipeline
            if (!(event instanceof AlarmEventInstance)) {
                // Plain events take the flag directly, while an AlarmEventInstance stores it
                // through setGlobal.
                event.set((Property) CommonAlarmProperties.IsTransitioningPipelines, true);
            } else {
                ((AlarmEventInstance) event).setGlobal((Property) CommonAlarmProperties.IsTransitioningPipelines, true);
            }

            // The status is written before destroy, so the last recorded status names the target
            // pipeline.
            getTrackingContext().setStatus(String.format("Transitioning to Pipeline '%s'.", pipelineName));

            getTrackingContext().destroy();

            String projectName = (String) JumpBlock.this.getConfigProps().get(PipelineDescriptor.PROJECT_NAME);

            // With project "Plant" and pipeline "Escalate", the path segments are
            // project/Plant/pipeline/Escalate.
            QualifiedPath pipelinePath = QualifiedPath.of(
                "project",
                projectName,
                "pipeline",
                pipelineName);

            // The flag is removed through the event itself for both event kinds, before the target
            // pipeline sees it.
            event.remove((Property) CommonAlarmProperties.IsTransitioningPipelines);

            // The same event object is evaluated by the target pipeline.
            JumpBlock.this.getContext().getAlarmPipelineManager().evaluate(pipelinePath, event);
        }

        @Override
        public String getBlockName() {
            return JumpBlock.class.getSimpleName();
        }
    }
}
