/*
 * Runs a user Jython script on each alarm event, then forwards the event. initialize compiles the
 * configured script once, prefixed with a generated handleAlarm header. Each evaluation invokes
 * the compiled function with a Python wrapper around the event. It then queues the event for the
 * output block, or destroys the tracking context when no output block exists. A blank script or a
 * compile failure leaves the function null, so evaluations skip the script but still forward.
 * Through the wrapper a script can call cancelNotification, which sets EventCanceled to true on
 * the event.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.common.pipelines.ScriptableBlockProperties;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.PyAlarmEvent;
import com.garvozo.ignition.common.alarming.PyAlarmEventImpl;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;

import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyObject;
import org.python.core.PyType;

public class ScriptableBlock extends AbstractPipelineBlock {

    public static final PipelineBlockFactory FACTORY =
        new ReflectionLookupPipelineBlockFactory("com.garvozo.scriptableBlockFactory", ScriptableBlock.class);


    /**
     * Stays null until a compile succeeds, and remains null for a blank script or a compile error.
     */
    private ScriptFunction function = null;
    private volatile Queue<BlockEvaluationContext> evalQueue;
    private volatile PipelineBlock outputBlock;

    public ScriptableBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;
        outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);

        String script = getConfigProps().getOrDefault(ScriptableBlockProperties.SCRIPT);

        if (!StringUtils.isBlank(script)) {
            try {
                // The script text is appended directly after the generated header line, so it
                // forms the function body and must be indented as such.
                function = getContext().getGatewayContext().getScriptManager().compileFunction(buildSignature() + script);
            } catch (Exception e) {
                getLog().error("Error compiling scriptable block.", e);
            }
        } else {
            getLog().warn("Scriptable block does not have a script defined.");
        }
    }

    /**
     * Builds the header line; for example, handler argument names a and b produce "def
     * handleAlarm(a,b):" followed by a newline.
     */
    protected String buildSignature() {
        StringBuilder builder = new StringBuilder();
        builder.append("def ").append("handleAlarm").append("(");
        for (int i = 0; i < ScriptableBlockProperties.HANDLER_ARG_NAMES.length; i++) {
            builder.append(ScriptableBlockProperties.HANDLER_ARG_NAMES[i]).append(",");
        }
        // Drops the comma appended after the last argument name.
        builder.setLength(builder.length() - 1);
        builder.append("):\n");
        return builder.toString();
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent alarmEvent,
                                                       TrackingContext trackingContext) {
        return new EvaluationContext(alarmEvent, trackingContext);
    }

    private class EvaluationContext extends AbstractEvaluationContext {
        public EvaluationContext(final AlarmEvent alarmEvent, TrackingContext trackingContext) {
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        public String getBlockName() {
            return ExpressionBlock.class.getSimpleName();
        }

        @Override
        protected void onEvaluate() {
            getTrackingContext().setStatus("Evaluating scriptable block.");

            if (function != null) {
                try {
                    // The description is set for each invocation and cleared in finally, so it is
                    // not left set after the call, whether the script succeeds or throws.
                    ScriptContext.setDescription(String.format("Alarm Notification - %s",
                        getTrackingContext().getPipelinePath()));
                    function.invoke(new PyObject[]{
                        new ScriptableBlockPyAlarmEventImpl(getAlarmEvent())
                    });

                } catch (JythonExecException e) {
                    // Only JythonExecException is caught; it is logged, and processing continues
                    // on to forwarding.
                    log.error(String.format("[Pipeline: %s] Error executing scriptable block.", getTrackingContext().getPipelinePath()), e);
                } finally {
                    ScriptContext.clear();
                }
            } else {
                log.debug(String.format("[Pipeline: %s] Function was not defined for scriptable block, skipping.", getTrackingContext().getPipelinePath()));

            }

            // Forwarding runs whether the script ran, failed or was skipped.
            if (outputBlock != null) {
                evalQueue.add(outputBlock.newEvaluationContext(getAlarmEvent(),
                    getTrackingContext().transition()));
            } else {
                // This is the end of the line. No more transitions off this path.
                getTrackingContext().destroy();
            }
        }
    }

    /**
     * Event type exposed to scripts, adding cancelNotification to the standard Python alarm event.
     */
    public interface ScriptableBlockPyAlarmEvent extends PyAlarmEvent {
        public void cancelNotification();
    }

    protected static class ScriptableBlockPyAlarmEventImpl extends PyAlarmEventImpl implements ScriptableBlockPyAlarmEvent {
        public ScriptableBlockPyAlarmEventImpl(AlarmEvent event) {
            // The Python type handed to PyAlarmEventImpl is derived from the
            // ScriptableBlockPyAlarmEvent interface, not from this implementing class.
            super(event, PyType.fromClass(ScriptableBlockPyAlarmEvent.class, false));
        }

        /**
         * Marks the wrapped event canceled by setting EventCanceled to true; the raw Property cast
         * lets a Boolean be passed to set.
         */
        @Override
        public void cancelNotification() {
            set((Property) CommonAlarmProperties.EventCanceled, Boolean.TRUE);
        }
    }
}
