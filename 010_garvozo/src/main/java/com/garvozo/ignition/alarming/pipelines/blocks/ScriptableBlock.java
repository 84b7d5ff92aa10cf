/*
 * Compiles a configured script into a handleAlarm function and runs it on each alarm event that
 * passes through this pipeline block, then hands the event on. initialize must run first: it
 * stores the shared evaluation queue, the output block and the compiled function, and every
 * EvaluationContext reads them. It compiles with the project's script manager, or the gateway's
 * when the project has none. Each evaluation passes the script a wrapper event whose
 * cancelNotification marks the event canceled. It then queues the output block's context, or ends
 * tracking when no output is connected.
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
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptContext;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;

import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyType;
import org.slf4j.MDC;

public class ScriptableBlock extends AbstractPipelineBlock {

    /**
     * Factory for this block type, keyed by the given identifier string, that the pipeline system
     * uses to build instances of this class.
     */
    public static final PipelineBlockFactory FACTORY =
        new ReflectionLookupPipelineBlockFactory("com.garvozo.scriptableBlockFactory", ScriptableBlock.class);

    /**
     * Stays null when the script is blank or fails to compile; onEvaluate then skips the script
     * but still forwards the event.
     */
    private ScriptFunction function = null;

    /**
     * Volatile so that the values written in initialize are visible to whichever thread later runs
     * the evaluation contexts.
     */
    private volatile Queue<BlockEvaluationContext> evalQueue;
    private volatile PipelineBlock outputBlock;

    public ScriptableBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        this.evalQueue = evalQueue;
        // May be null when no output is connected, in which case onEvaluate destroys the tracking
        // context instead of queuing a next step.
        this.outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);

        String script = getConfigProps().getOrDefault(ScriptableBlockProperties.SCRIPT);

        if (!StringUtils.isBlank(script)) {
            String projectName = getConfigProps().get(PipelineDescriptor.PROJECT_NAME);
            ScriptManager scriptManager = getContext().getGatewayContext().getProjectManager().getProjectScriptManager(projectName);
            // A null project script manager, for example when PROJECT_NAME is unset or unknown,
            // falls back to the gateway-wide manager so the script can still compile.
            if (scriptManager == null) {
                getLog().warnf("ScriptManager for project '%s' null, falling back to gateway ScriptManager", projectName);
                scriptManager = getContext().getGatewayContext().getScriptManager();
            }
            try {
                // The generated def line is prepended so the configured text becomes the body of
                // handleAlarm; a compile failure is only logged and leaves function null.
                function = scriptManager.compileFunction(buildSignature() + script);
            } catch (Exception e) {
                getLog().error("Error compiling scriptable block.", e);
            }
        } else {
            getLog().warn("Scriptable block does not have a script defined.");
        }
    }

    /**
     * Builds the def header for handleAlarm with one parameter for each name in HANDLER_ARG_NAMES,
     * in that order.
     */
    protected String buildSignature() {
        ExtensionFunctionDescriptor.Builder descriptor = new ExtensionFunctionDescriptor.Builder("handleAlarm");

        for (String argName : ScriptableBlockProperties.HANDLER_ARG_NAMES) {
            descriptor.param(argName);
        }

        return descriptor.build().buildDef();
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(final AlarmEvent alarmEvent, final TrackingContext trackingContext) {
        return new EvaluationContext(alarmEvent, trackingContext);
    }

    private class EvaluationContext extends AbstractEvaluationContext {
        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            // When the block has no dropout conditions configured, every DropoutCondition value
            // applies.
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(PipelineDescriptor.DROPOUT_CONDITIONS, EnumSet.allOf(DropoutCondition.class)));
        }

        @Override
        public String getBlockName() {
            return ExpressionBlock.class.getSimpleName();
        }

        @Override
        protected void onEvaluate() {
            getTrackingContext().setStatus("Evaluating scriptable block.");
            getTrackingContext().setBlockName("ScriptBlock");

            if (function != null) {
                // Both resources close after invoke, even when the script throws: the pushed
                // script context gives the script its description, project and tag reference
                // location, and the MDC entry tags log lines with the pipeline path.
                try (
                    ScriptContext.ContextCloseable ignored = ScriptContext.push(ctx ->
                        ctx.description("Alarm Notification - " + getTrackingContext().getPipelinePath())
                            .project(getTrackingContext().getPipelinePath().getPathComponent("project"))
                            .tagReferenceLocation(AlarmPipelineTagReferenceLocation.from(getTrackingContext(), "script")));
                    @SuppressWarnings("unused") MDC.MDCCloseable ignored2 = MDC.putCloseable("pipeline", getTrackingContext().getPipelinePath().toString())) {
                    function.invoke(new ScriptableBlockPyAlarmEventImpl(getAlarmEvent()));
                } catch (JythonExecException e) {
                    log.error("Error executing scriptable block.", e);
                }
            } else {
                log.debug("Function was not defined for scriptable block, skipping.");
            }

            // The event moves on whether or not the script ran or succeeded, using a transitioned
            // tracking context for the next block.
            if (outputBlock != null) {
                evalQueue.add(outputBlock.newEvaluationContext(getAlarmEvent(), getTrackingContext().transition()));
            } else {
                getTrackingContext().destroy();
            }
        }
    }

    /**
     * Scriptable Block Python Alarm Event.
     *
     * The alarm event passed to the scriptable block's {@code handleAlarm} script function.
     */
    public interface ScriptableBlockPyAlarmEvent extends PyAlarmEvent {

        /**
         * The implementation below sets EventCanceled to true on the wrapped event.
         */
        void cancelNotification();
    }


    protected static class ScriptableBlockPyAlarmEventImpl extends PyAlarmEventImpl implements ScriptableBlockPyAlarmEvent {

        public ScriptableBlockPyAlarmEventImpl(AlarmEvent event) {
            // The Python type is built from the interface, not from this class.
            super(event, PyType.fromClass(ScriptableBlockPyAlarmEvent.class, false));
        }

        @Override
        public void cancelNotification() {
            set(CommonAlarmProperties.EventCanceled, true);
        }
    }

}
