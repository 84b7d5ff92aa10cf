/*
 * Base for per-event evaluation contexts. Construction records the block name on the tracking
 * context and bumps the event's pipeline transition counter. evaluate() then either drops the
 * event or hands it to the subclass's onEvaluate(). An event is dropped when any configured
 * dropout condition matches, when the event is flagged canceled, when the counter exceeds the cap,
 * or when pipelineStopped() has already run; dropping destroys the tracking context. evaluate()
 * and pipelineStopped() are both synchronized on the context, and both put the alarm name, source,
 * project and pipeline into the log4j MDC for the duration of the call, so subclass logging
 * carries them.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.pipelines.SingleThreadAlarmPipeline;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.EnumSet;

import org.apache.log4j.MDC;

public abstract class AbstractEvaluationContext implements PipelineBlock.BlockEvaluationContext {

    /**
     * Cap on the per-event transition counter. The first context sets the counter to 1, so with
     * 1024 the event is dropped when the 1025th context wrapping it is evaluated.
     */
    private static final int MAX_TRANSITION_COUNT = 1024;

    /**
     * Volatile so that a stop flag set through pipelineStopped() is seen by a later evaluate();
     * both methods also hold this object's lock.
     */
    private volatile boolean pipelineStopped = false;
    private final AlarmEvent alarmEvent;
    private final TrackingContext trackingContext;
    private final EnumSet<DropoutCondition> dropoutConditions;

    protected static final LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.Pipeline.BlockEvaluationContext");

    public AbstractEvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext, EnumSet<DropoutCondition> dropoutConditions) {
        this.alarmEvent = alarmEvent;
        this.trackingContext = trackingContext;
        this.dropoutConditions = dropoutConditions;
        // getBlockName() is abstract and called from this constructor, so subclass implementations
        // run before the subclass's own fields are assigned. The counter lives on the shared
        // AlarmEvent, so it accumulates across every block the event passes through; a missing
        // value counts as 0.
        trackingContext.setBlockName(getBlockName());

        //Increment the transition count (for infinite cycle protection)
        this.alarmEvent.set(
            CommonAlarmProperties.PipelineTransitionCount,
            this.alarmEvent.getNonNull(CommonAlarmProperties.PipelineTransitionCount, 0) + 1);
    }

    @Override
    public final synchronized void evaluate() {
        // These flags are read before the MDC is populated. dropoutConditionsMet is built up by
        // the loop below.
        boolean dropoutConditionsMet = false;
        boolean eventCanceled = alarmEvent.getNonNull(CommonAlarmProperties.EventCanceled, false);
        boolean tooManyTransitions = alarmEvent.getNonNull(CommonAlarmProperties.PipelineTransitionCount, 0) > MAX_TRANSITION_COUNT;

        MDC.put("alarm-name", alarmEvent.getName());
        MDC.put("alarm-source", alarmEvent.getSource().toStringSimple());
        MDC.put("project", alarmEvent.getOrDefault(SingleThreadAlarmPipeline.PROJECT_NAME));
        MDC.put("alarm-pipeline", alarmEvent.getOrDefault(SingleThreadAlarmPipeline.PIPELINE_NAME));

        //Check pipeline dropout conditions
        for (DropoutCondition dc : dropoutConditions) {
            // The non-short-circuit |= means every DropoutCondition.drop is still called after an
            // earlier one has matched.
            dropoutConditionsMet |= dc.drop(alarmEvent);
        }

        //Check transition count
        if (tooManyTransitions) {
            // Logged at warn level, unlike the debug-level drop message below, because exceeding
            // the cap points to a pipeline configuration that loops.
            log.warnf(
                "Alarm '%s/%s' will be dropped from pipeline '%s' due to infinite cycle protection. " +
                    "An event may only transition between blocks %d times. " +
                    "This message likely indicates incorrect pipeline configuration.",
                alarmEvent.getSource(),
                alarmEvent.getId(),
                alarmEvent.getNonNull(SingleThreadAlarmPipeline.PIPELINE_NAME, ""),
                MAX_TRANSITION_COUNT);
        }

        // Any one of the four reasons ends the event's path here. The tracking context is
        // destroyed and onEvaluate() is skipped, so no next block is queued.
        if (dropoutConditionsMet || eventCanceled || tooManyTransitions || pipelineStopped) {
            trackingContext.destroy();
            log.debugf("The alarm event '%s' will be dropped from the pipeline, due to pipeline dropout conditions, cancellation, pipeline conditions, or loop detection.", alarmEvent.getId());
            log.tracef("dropoutConditionsMet=%s, eventCanceled=%s, tooManyTransitions=%s, pipelineStopped=%s",
                dropoutConditionsMet,
                eventCanceled,
                tooManyTransitions,
                pipelineStopped);

            // The MDC keys are cleared on this early-return path too, so they do not carry over
            // onto later log lines on the same thread.
            MDC.remove("alarm-source");
            MDC.remove("alarm-name");
            MDC.remove("project");
            MDC.remove("alarm-pipeline");
            return;
        }

        onEvaluate();

        MDC.remove("alarm-source");
        MDC.remove("alarm-name");
        MDC.remove("project");
        MDC.remove("alarm-pipeline");
    }


    /**
     * The flag is set before the hook runs, so any evaluate() that follows drops the event. Being
     * synchronized, this cannot interleave with an evaluate() that is already running.
     */
    @Override
    public final synchronized void pipelineStopped() {
        MDC.put("alarm-name", alarmEvent.getName());
        MDC.put("alarm-source", alarmEvent.getSource().toStringSimple());
        MDC.put("project", alarmEvent.getOrDefault(SingleThreadAlarmPipeline.PROJECT_NAME));
        MDC.put("alarm-pipeline", alarmEvent.getOrDefault(SingleThreadAlarmPipeline.PIPELINE_NAME));
        pipelineStopped = true;
        onPipelineStopped();
        MDC.remove("alarm-source");
        MDC.remove("alarm-name");
        MDC.remove("project");
        MDC.remove("alarm-pipeline");
    }

    public AlarmEvent getAlarmEvent() {
        return alarmEvent;
    }

    public TrackingContext getTrackingContext() {
        return trackingContext;
    }

    public EnumSet<DropoutCondition> getDropoutConditions() {
        return dropoutConditions;
    }

    /**
     * Called only when no drop reason applies, with the MDC populated and this context's lock
     * held.
     */
    protected abstract void onEvaluate();

    /**
     * Hook for subclasses that hold pending work, such as a scheduled task, so they can release it
     * when the pipeline stops.
     */
    protected void onPipelineStopped() {
        //Intentionally empty by default
    }

    protected abstract String getBlockName();

}
