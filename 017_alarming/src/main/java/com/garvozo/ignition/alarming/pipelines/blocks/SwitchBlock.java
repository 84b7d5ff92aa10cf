/*
 * Routes each alarm event to exactly one downstream block, chosen by the value of a configured
 * expression. initialize pairs each entry of the output table with the block whose id is stored
 * under outputId plus the entry's index, and resolves a catch-all block under _default_. On
 * evaluation the expression is parsed against the event and executed. With a good-quality result,
 * the first mapping whose value matches wins; otherwise the catch-all is used. If any step throws,
 * the tracking context is destroyed and the event goes to the configured fallback pipeline, if one
 * is set, instead of to any output.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.common.pipelines.SwitchBlockProperties;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.gateway.alarming.AlarmExpressionParseContext;
import com.garvozo.ignition.gateway.expressions.TagReferenceBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

public class SwitchBlock extends AbstractPipelineBlock {

    public static final PipelineBlockFactory FACTORY =
        new ReflectionLookupPipelineBlockFactory("com.garvozo.switchBlockFactory",
            SwitchBlock.class);

    /**
     * Table order matters, because evaluation takes the first mapping that matches.
     */
    private final List<BlockMapping> outputs = Collections.synchronizedList(new ArrayList<BlockMapping>());
    private PipelineBlock catchAll;
    private Queue<BlockEvaluationContext> evalQueue;
    private final ELParserHarness parserHarness = new ELParserHarness();
    private final String expressionString;

    public SwitchBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
        this.expressionString = configProps.getNonNull(SwitchBlockProperties.EXPRESSION, "");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;

        // Raw list whose index i pairs with outputIdi; for example, table [1, 2] maps 1 to
        // outputId0's block and 2 to outputId1's block. A null table leaves no mappings, so every
        // event takes the catch-all.
        List values = getConfigProps().get(SwitchBlockProperties.OUTPUT_TABLE);

        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                BasicProperty<UUID> prop = new BasicProperty<>("outputId" + i, UUID.class);
                outputs.add(new BlockMapping(values.get(i), getOutputBlock(blockMap, prop)));
            }
        }
        // The catch-all is resolved even when no output table is configured.
        catchAll = getOutputBlock(blockMap, new BasicProperty<>("_default_", UUID.class));
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(final AlarmEvent alarmEvent,
                                                       final TrackingContext trackingContext) {
        return new EvaluationContext(alarmEvent, trackingContext);
    }

    private class EvaluationContext extends AbstractEvaluationContext {

        public EvaluationContext(AlarmEvent event, TrackingContext trackingContext) {
            super(event, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        protected void onEvaluate() {
            Expression expression = null;

            try {
                TagReferenceBinder tagBinder = TagReferenceBinder.newReadBinder(null,
                    getContext().getGatewayContext().getExpressionFunctionFactory());
                ExpressionParseContext parseContext = new AlarmExpressionParseContext(tagBinder, new AlarmExpressionParseContext.AlarmExpressionPropResolver(false), getAlarmEvent(),
                    getContext().getGatewayContext().getExpressionFunctionFactory());

                log.debug("Evaluating expression: " + expressionString);
                expression = parserHarness.parse(expressionString, parseContext);

                expression.connect(getContext().getGatewayContext(), null);

                expression.getType();
                expression.startup();
                QualifiedValue qualifiedValue = expression.execute();
                expression.shutdown();

                // The catch-all stays the target for a bad-quality result or when no mapping
                // matches.
                PipelineBlock target = catchAll; // Initialize to catch-all.
                if (qualifiedValue.getQuality().isGood()) {
                    Object v = qualifiedValue.getValue();

                    log.debugf("Finding output for resulting value '%s'", v);

                    // Mappings are scanned in table order and the scan stops at the first match,
                    // so a repeated value later in the table is never selected.
                    for (BlockMapping b : outputs) {
                        if (b.matches(v)) {
                            // We found our target.
                            target = b.getBlock();
                            break;
                        }
                    }
                }

                if (target == catchAll) {
                    log.debugf("Expression value of '%s' did not map to an output, will use fall-back output.", qualifiedValue);
                } else {
                    log.debugf("Expression value of '%s' matched one of the defined outputs.", qualifiedValue);
                }

                getTrackingContext().setStatus("Transitioning to next block.");
                // The current tracking context is handed on as it is, not a transitioned one.
                evalQueue.add(target.newEvaluationContext(getAlarmEvent(), getTrackingContext()));

                expression.disconnect();
            } catch (Exception e) {
                // Parse, execution and next-context failures all land here, and the event is not
                // queued to any output of this block.
                log.errorf("Error during expression evaluation. Expression = '%s'.", expressionString, e);
                getTrackingContext().setStatus("Expression evaluation error.");

                // Transfer control over to the fallback pipeline, and kill the current pipeline off.
                getTrackingContext().destroy();

                // The fallback path has the form project/<project>/pipeline/<fallback>; for
                // example, project P with fallback F evaluates QualifiedPath.of("project", "P",
                // "pipeline", "F").
                String projectName = getConfigProps().get(PipelineDescriptor.PROJECT_NAME);
                String fallbackPipelineName = getConfigProps().getOrDefault(PipelineDescriptor.FALLBACK_PIPELINE);

                // With a null or empty fallback name, the event goes no further after the tracking
                // context is destroyed.
                if (!TypeUtilities.isNullOrEmpty(fallbackPipelineName)) {
                    QualifiedPath pipelinePath = QualifiedPath.of("project", projectName, "pipeline", fallbackPipelineName);
                    getContext().getAlarmPipelineManager().evaluate(pipelinePath, getAlarmEvent());
                } else {
                    log.warn("No fallback pipeline defined.");
                }
            }
        }

        @Override
        protected String getBlockName() {
            return SwitchBlock.class.getSimpleName();
        }
    }

    /**
     * Pairs one configured table value with the block that receives events whose expression result
     * matches it.
     */
    protected class BlockMapping {
        private Object value;
        private PipelineBlock block;

        public BlockMapping(Object value, PipelineBlock block) {
            this.value = value;
            this.block = block;
        }

        public Object getValue() {
            return value;
        }

        public PipelineBlock getBlock() {
            return block;
        }

        public boolean matches(Object inVal) {
            Object toCompare = value;

            // When both values are present but their classes differ, the configured value is
            // coerced to the result's class; for example, a table value of "5" checked against an
            // Integer result is coerced to Integer before comparing.
            if (inVal != null && toCompare != null && inVal.getClass() != toCompare.getClass()) {
                try {
                    toCompare = TypeUtilities.coerce(toCompare, inVal.getClass());
                } catch (Exception e) {
                    // A failed coercion counts as no match; it is logged only when debug logging
                    // is enabled.
                    if (log.isDebugEnabled()) {
                        log.error(String.format("Error executing comparison between value '%s' and '%s'", value, inVal), e);
                    }
                    return false;
                }
            }
            // If either side is null, no coercion is tried and the values go straight to
            // TypeUtilities.equals.
            return TypeUtilities.equals(inVal, toCompare);
        }
    }

}
