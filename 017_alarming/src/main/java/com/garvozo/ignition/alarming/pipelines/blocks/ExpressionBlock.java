/*
 * Routes an alarm event to one of two output blocks, depending on whether a configured expression
 * evaluated against that event yields a true value with good quality. initialize() must run before
 * any evaluation, since it stores the shared evaluation queue and resolves both outputs. Each
 * evaluation parses the expression afresh with a parse context bound to the current event, runs it
 * once, and queues a context for the chosen output with a transitioned tracking context. An
 * exception aborts the path and, when a fallback pipeline name is configured, hands the event to
 * that pipeline in the same project.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.ExpressionBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.AlarmExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;

import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class ExpressionBlock extends AbstractPipelineBlock {

    public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory("com.garvozo.expressionBlockFactory", ExpressionBlock.class);

    /**
     * Created once per block and shared by all of its evaluation contexts.
     */
    private final ELParserHarness parserHarness = new ELParserHarness();

    private volatile PipelineBlock trueOutputBlock;
    private volatile PipelineBlock falseOutputBlock;
    private final String expressionString;
    /**
     * Set in initialize(). Volatile, like the output block fields, so contexts evaluated on
     * another thread see the values assigned there.
     */
    private volatile Queue<BlockEvaluationContext> evalQueue;

    public ExpressionBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
        // Read once at construction, so a configuration change takes effect only through a new
        // block instance.
        expressionString = configProps.get(ExpressionBlockProperties.EXPRESSION);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;
        trueOutputBlock = getOutputBlock(blockMap, ExpressionBlockProperties.TRUE_OUTPUT_ID);
        falseOutputBlock = getOutputBlock(blockMap, ExpressionBlockProperties.FALSE_OUTPUT_ID);
    }


    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent input, TrackingContext trackingContext) {
        return new EvaluationContext(input, trackingContext);
    }

    private class EvaluationContext extends AbstractEvaluationContext {
        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            // Dropout conditions come from the block's configuration; when none are set, every
            // DropoutCondition value applies.
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        protected void onEvaluate() {
            getTrackingContext().setStatus(String.format("Evaluating expression '%s'.",expressionString));
            BlockEvaluationContext nextEvalContext = null;
            Expression expression = null;
            try {
                // Tag reads go through a read binder built on the gateway's expression function
                // factory. The parse context adds the current alarm event so the expression can
                // refer to that event's properties.
                TagReferenceBinder tagBinder = TagReferenceBinder.newReadBinder(null, getContext().getGatewayContext().getExpressionFunctionFactory());
                ExpressionParseContext parseContext = new AlarmExpressionParseContext(tagBinder, new AlarmExpressionParseContext.AlarmExpressionPropResolver(false), getAlarmEvent(),
                    getContext().getGatewayContext().getExpressionFunctionFactory());
                log.debug("Evaluating expression: " + expressionString);
                // Parsed on every evaluation rather than once per block, because the parse context
                // carries the event being evaluated.
                expression = parserHarness.parse(expressionString, parseContext);
                expression.connect(getContext().getGatewayContext(), null);
                expression.startup();

                QualifiedValue qualifiedValue = expression.execute();
                expression.shutdown();

                // A value whose quality is not good follows the false output even if it would
                // convert to true.
                boolean isTrue = qualifiedValue.getQuality().isGood() && TypeUtilities.toBool(qualifiedValue.getValue());

                // transition() is called only for the chosen branch. The new context's constructor
                // then increments the event's transition count.
                nextEvalContext = isTrue ? trueOutputBlock.newEvaluationContext(getAlarmEvent(), getTrackingContext().transition()) : falseOutputBlock.newEvaluationContext(getAlarmEvent(), getTrackingContext().transition());
                if (isTrue) {
                    log.debug("Following true flow.");
                } else {
                    log.debug("Following false flow.");
                }

                getTrackingContext().setStatus("Transitioning to next block.");
                // The next block is queued rather than evaluated directly, so it runs when the
                // queue's consumer reaches it.
                evalQueue.add(nextEvalContext);

                expression.disconnect();
            } catch (Exception e) {
                log.errorf("Error during expression evaluation. Expression = '%s'.",expressionString, e);
                getTrackingContext().setStatus("Expression evaluation error.");
                // Destroyed before any redirect, so this pipeline's tracking of the event ends
                // whether or not a fallback exists.
                getTrackingContext().destroy();
                String projectName = getConfigProps().get(PipelineDescriptor.PROJECT_NAME);
                String fallbackPipelineName = getConfigProps().getOrDefault(PipelineDescriptor.FALLBACK_PIPELINE);
                if (!TypeUtilities.isNullOrEmpty(fallbackPipelineName)) {
                    // The fallback is addressed by the project from this block's configuration
                    // plus the fallback name, in the same project/pipeline form JumpBlock uses.
                    QualifiedPath pipelinePath = QualifiedPath.of("project", projectName, "pipeline", fallbackPipelineName);
                    getContext().getAlarmPipelineManager().evaluate(pipelinePath, getAlarmEvent());
                } else {
                    log.warn("No fallback pipeline defined.");
                }
            }

        }

        @Override
        public String getBlockName() {
            // Returns the outer class's name, so every evaluation shows as ExpressionBlock in the
            // tracking context.
            return ExpressionBlock.class.getSimpleName();
        }
    }
}
