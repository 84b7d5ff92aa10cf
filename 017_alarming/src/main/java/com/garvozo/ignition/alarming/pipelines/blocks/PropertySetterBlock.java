/*
 * Evaluates a configured expression against each alarm event that reaches this block and stores a
 * good-quality result on the event under the configured property id, then passes the event on to
 * the single output block. The constructor reads the expression, property id and scope once.
 * initialize must run before any evaluation, because it supplies the shared evaluation queue and
 * resolves the output block. Each evaluation parses the expression again, with the event bound
 * into the parse context. The event is queued for the output block whether or not evaluation
 * succeeded.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.common.pipelines.PropertySetterBlockProperties;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmEventInstance;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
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

public class PropertySetterBlock extends AbstractPipelineBlock {
    /**
     * The factory id this block is registered under; instances are built reflectively through the
     * two-argument constructor below.
     */
    public static final PipelineBlockFactory FACTORY =
        new ReflectionLookupPipelineBlockFactory("com.garvozo.propertySetterBlockFactory",
            PropertySetterBlock.class);


    private final ELParserHarness parserHarness = new ELParserHarness();
    /**
     * Both queue and output block are written only in initialize; volatile makes those writes
     * visible to threads that later run evaluation contexts.
     */
    private volatile Queue<BlockEvaluationContext> evalQueue;
    private volatile PipelineBlock outputBlock;
    private final String expressionString;
    private final String propertyId;
    private final boolean isGlobal;

    public PropertySetterBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
        this.expressionString = configProps.get(PropertySetterBlockProperties.EXPRESSION);
        this.propertyId = configProps.get(PropertySetterBlockProperties.PROPERTY_ID);

        // Scope is global only when the configured scope equals Global; when unset, getOrDefault
        // supplies the property's default value.
        isGlobal = configProps.getOrDefault(PropertySetterBlockProperties.SCOPE) == PropertySetterBlockProperties.PropertyScope.Global;
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;
        outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(final AlarmEvent alarmEvent,
                                                       final TrackingContext trackingContext) {
        // When the config has no dropout conditions, every DropoutCondition value applies.
        return new AbstractEvaluationContext(alarmEvent, trackingContext,
            getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class))) {
            @Override
            protected void onEvaluate() {
                getTrackingContext().setStatus(String.format("Evaluating expression '%s'.", expressionString));
                try {
                    // A fresh binder and parse context are built per evaluation so the expression
                    // resolves alarm properties of this particular event.
                    TagReferenceBinder tagBinder = TagReferenceBinder.newReadBinder(null, getContext().getGatewayContext().getExpressionFunctionFactory());
                    ExpressionParseContext parseContext = new AlarmExpressionParseContext(tagBinder,
                        new AlarmExpressionParseContext.AlarmExpressionPropResolver(false), alarmEvent, getContext().getGatewayContext().getExpressionFunctionFactory());

                    // A parse error jumps to the catch, which skips the property write but still
                    // reaches the forwarding step at the end.
                    Expression expression = parserHarness.parse(expressionString, parseContext);
                    expression.connect(getContext().getGatewayContext(), null);

                    // The expression lifecycle runs in order connect, startup, execute, shutdown
                    // and finally disconnect.
                    expression.startup();
                    QualifiedValue qualifiedValue = expression.execute();
                    expression.shutdown();

                    // A result of bad quality leaves the event unchanged.
                    if (qualifiedValue.getQuality().isGood()) {
                        Object value = qualifiedValue.getValue();
                        // The property type comes from the result's runtime class; for example, an
                        // Integer result creates an Integer-typed property with this id.
                        Property p = new BasicProperty(propertyId, value.getClass());
                        // Global scope takes effect only for AlarmEventInstance events; any other
                        // event gets a plain set, as in local scope.
                        if (isGlobal && alarmEvent instanceof AlarmEventInstance) {
                            ((AlarmEventInstance) alarmEvent).setGlobal(p, value);
                        } else {
                            alarmEvent.set(p, value);
                        }
                    }

                    expression.disconnect();
                } catch (Exception e) {
                    // Errors are logged and not rethrown, so the pipeline keeps moving.
                    log.errorf("Error evaluating expression '%s'.", expressionString, e);
                }

                // This sits outside the try, so the event is forwarded with a transitioned
                // tracking context even after a failed evaluation.
                evalQueue.add(outputBlock.newEvaluationContext(alarmEvent, trackingContext.transition()));
            }

            @Override
            protected String getBlockName() {
                return PropertySetterBlock.class.getSimpleName();
            }
        };
    }
}
