/*
 * Publishes each alarm event as a JSON object to a configured event stream, then passes the event
 * to the block wired to its output. The JSON carries id, source, display path, priority and state
 * as both a number and text, a bit field of flags, and the event time when present. When no stream
 * path is configured, the event's tracking context is destroyed instead of continuing.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.eventstream.gateway.EventStreamManager;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DropoutCondition;
import com.garvozo.ignition.alarming.common.pipelines.EventStreamBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

public class EventStreamBlock extends AbstractPipelineBlock {
    public static final PipelineBlockFactory FACTORY = new ReflectionLookupPipelineBlockFactory(
        "com.garvozo.eventStreamBlockFactory", EventStreamBlock.class);

    /**
     * May be null; it is checked per event, so a block without a path still builds and then fails
     * every event it receives.
     */
    private final @Nullable String eventStreamPath;
    private final EventStreamManager eventStreamManager;

    private volatile PipelineBlock outputBlock;
    private volatile Queue<BlockEvaluationContext> evaluationQueue;

    public EventStreamBlock(AlarmNotificationContext context, PropertySet configProps) {
        super(context, configProps);

        this.eventStreamPath = configProps.get(EventStreamBlockProperties.EVENT_STREAM_PATH);
        // The manager is looked up once per block from the gateway context.
        eventStreamManager = EventStreamManager.get(context.getGatewayContext());
    }

    @Override
    public void initialize(Queue<BlockEvaluationContext> evalQueue, Map<UUID, PipelineBlock> blockMap) {
        evaluationQueue = evalQueue;
        outputBlock = getOutputBlock(blockMap, CommonBlockProperties.OUTPUT_ID);
    }

    @Override
    public BlockEvaluationContext newEvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
        return new EvaluationContext(alarmEvent, trackingContext);
    }

    private class EvaluationContext extends AbstractEvaluationContext {
        public EvaluationContext(AlarmEvent alarmEvent, TrackingContext trackingContext) {
            super(alarmEvent, trackingContext, getConfigProps().getNonNull(
                PipelineDescriptor.DROPOUT_CONDITIONS,
                EnumSet.allOf(DropoutCondition.class)
            ));
        }

        @Override
        protected void onEvaluate() {
            // get event info
            TrackingContext trackingContext = getTrackingContext();
            trackingContext.setStatus("Publishing event to EventStream.");
            // The project name comes from this block's configuration, not from the event.
            String projectName = getConfigProps().get(PipelineDescriptor.PROJECT_NAME);
            AlarmEvent alarmEvent = getAlarmEvent();
            JsonObject json = new JsonObject();

            // basic event info
            json.addProperty("eventId", alarmEvent.getId().toString());
            json.addProperty("source", alarmEvent.getSource().toString());
            json.addProperty("displayPath", alarmEvent.getDisplayPath().toString());
            json.addProperty("priority", alarmEvent.getPriority().getIntValue());
            json.addProperty("priorityReadable", alarmEvent.getPriority().toString());
            // The numeric event type is the state's enum ordinal, so it depends on the declaration
            // order of that enum.
            json.addProperty("eventType", alarmEvent.getState().ordinal());
            json.addProperty("eventTypeReadable", alarmEvent.getState().toString());
            json.addProperty("eventFlags", buildEventFlags(alarmEvent));

            Date eventTime = alarmEvent.get(CommonAlarmProperties.EventTime);
            if (eventTime != null) {
                json.addProperty("eventTime", eventTime.toString());
            }

            // Checked after the JSON is built. A null path logs an error, sets a failure status,
            // destroys the tracking context and returns without enqueueing anything, so the event
            // leaves the pipeline here.
            if (eventStreamPath == null) {
                getLog().errorf("No EventStream path defined for pipeline '%s'", trackingContext.getPipelinePath());
                trackingContext.setStatus("Failed to publish event to EventStream.");
                trackingContext.destroy();
                return;
            }

            // send to EventStream
            eventStreamManager.publishEvent(projectName, eventStreamPath, json.toString(), false, null);

            // create the next block context
            BlockEvaluationContext nextEvaluationContext = outputBlock.newEvaluationContext(
                alarmEvent, trackingContext.transition());

            // add to queue
            evaluationQueue.add(nextEvaluationContext);
        }

        /**
         * Each condition sets one bit, and boolean properties missing from the event count as
         * false. Example: a shelved, acknowledged event that is neither cleared nor a system event
         * gives 0x2 | 0x8 = 10.
         */
        private int buildEventFlags(AlarmEvent event) {
            int flags = 0;

            if (event.getNonNull(CommonAlarmProperties.IsSystemEvent, false)) {
                flags |= 0x1;
            }

            if (event.isShelved()) {
                flags |= 0x2;
            }

            if (event.getNonNull(CommonAlarmProperties.SystemAck, false)) {
                flags |= 0x4;
            }

            if (event.isAcked()) {
                flags |= 0x8;
            }

            if (event.isCleared()) {
                flags |= 0x10;
            }

            // Enabled and disabled events share the single bit 0x20, so a reader cannot tell them
            // apart from the flags alone.
            if (event.getNonNull(CommonAlarmProperties.IsEnabledEvent, false)
                || event.getNonNull(CommonAlarmProperties.IsDisabledEvent, false)) {
                flags |= 0x20;
            }

            return flags;
        }

        @Override
        protected String getBlockName() {
            return EventStreamBlock.class.getSimpleName();
        }
    }
}
