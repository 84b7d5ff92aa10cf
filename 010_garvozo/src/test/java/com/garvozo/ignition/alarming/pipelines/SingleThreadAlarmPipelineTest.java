/*
 * Drives SingleThreadAlarmPipeline through small block graphs and checks the path each event
 * takes. Blocks are kept in a map keyed by UUID, the pipeline begins at a given block id, and
 * every graph ends at the no-op block. The start helper attaches a latch to each event's root
 * tracking context, so a test can wait until the event has left the pipeline. The tests cover
 * expression branching with the pipeline's project and pipeline name stamps, an event acknowledged
 * while held in a delay block, and a stop and restart during a delay that must leave a single
 * evaluator thread.
 */
package com.garvozo.ignition.alarming.pipelines;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.Fakes;
import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.DelayBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.ExpressionBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PropertySetterBlockProperties;
import com.garvozo.ignition.alarming.pipelines.blocks.DelayBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.ExpressionBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.NoOpBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.PipelineBlock;
import com.garvozo.ignition.alarming.pipelines.blocks.PropertySetterBlock;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.BasicAlarmEvent;
import com.garvozo.ignition.common.alarming.EventData;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.gateway.model.GatewayContext;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import org.junit.jupiter.api.Test;

class SingleThreadAlarmPipelineTest {

    /**
     * The names "level" and "route" tie these properties to "{level}" in the expressions and to
     * the setter's PROPERTY_ID.
     */
    private static final Property<Object> LEVEL = new BasicProperty<>("level", Object.class);
    private static final Property<Object> ROUTE = new BasicProperty<>("route", Object.class);

    // The end block hands the tracking context's destruction to the execution manager; here it runs at once.
    private final AlarmNotificationContext context = Fakes.of(AlarmNotificationContext.class, Map.of(
        "getGatewayContext", Fakes.of(GatewayContext.class, Map.of(
            "getExpressionFunctionFactory", DefaultFunctionFactory.getSharedInstance(),
            "getExecutionManager", Fakes.of(ExecutionManager.class, Map.of("executeOnce",
                (Function<Object[], Object>) args -> {
                    ((Runnable) args[0]).run();
                    return null;
                }))))));

    @Test
    void eventFollowsTheExpressionBlockBranchThatItsPropertiesSelect() throws Exception {
        // expression "{level} > 50": true goes through a property setter that marks the event, false ends at once
        UUID expressionId = UUID.randomUUID();
        UUID setterId = UUID.randomUUID();
        // Only the true output is set here, so the false branch has no next block.
        BasicPropertySet expressionConfig = new BasicPropertySet();
        expressionConfig.set(ExpressionBlockProperties.EXPRESSION, "{level} > 50");
        expressionConfig.set(ExpressionBlockProperties.TRUE_OUTPUT_ID, setterId);
        BasicPropertySet setterConfig = new BasicPropertySet();
        setterConfig.set(PropertySetterBlockProperties.PROPERTY_ID, "route");
        // With the event name "High Level", "'escalate ' + {name}" evaluates to "escalate High
        // Level".
        setterConfig.set(PropertySetterBlockProperties.EXPRESSION, "'escalate ' + {name}");
        setterConfig.set(CommonBlockProperties.OUTPUT_ID, NoOpBlock.BLOCK_ID);

        Map<UUID, PipelineBlock> blocks = new HashMap<>();
        blocks.put(expressionId, ExpressionBlock.FACTORY.create(context, expressionConfig));
        blocks.put(setterId, PropertySetterBlock.FACTORY.create(context, setterConfig));
        blocks.put(NoOpBlock.BLOCK_ID, new NoOpBlock(context, new BasicPropertySet()));

        QualifiedPath path = QualifiedPath.of("project", "plant", "pipeline", "Escalation");
        SingleThreadAlarmPipeline pipeline = new SingleThreadAlarmPipeline(path, blocks, expressionId);
        pipeline.start();
        try {
            // Level 75 gives 75 > 50, true, so this event goes through the setter; level 20 gives
            // false and skips it.
            AlarmEvent high = run(pipeline, path, 75);
            AlarmEvent low = run(pipeline, path, 20);

            assertEquals("escalate High Level", high.get(ROUTE));
            assertNull(low.get(ROUTE));
            // The project and pipeline names come from the path segments "plant" and "Escalation";
            // the low event shows they are stamped even on the branch that skips the setter.
            assertEquals("plant", high.get(SingleThreadAlarmPipeline.PROJECT_NAME));
            assertEquals("Escalation", low.get(SingleThreadAlarmPipeline.PIPELINE_NAME));
        } finally {
            pipeline.stop();
        }
    }

    @Test
    void eventAcknowledgedWhileDelayedDropsOutBeforeTheNextBlock() throws Exception {
        UUID delayId = UUID.randomUUID();
        UUID setterId = UUID.randomUUID();
        BasicPropertySet delayConfig = new BasicPropertySet();
        // The event waits for this delay, long enough to acknowledge it before the setter runs.
        delayConfig.set(DelayBlockProperties.DELAY, 500L);
        delayConfig.set(CommonBlockProperties.OUTPUT_ID, setterId);
        BasicPropertySet setterConfig = new BasicPropertySet();
        setterConfig.set(PropertySetterBlockProperties.PROPERTY_ID, "route");
        setterConfig.set(PropertySetterBlockProperties.EXPRESSION, "'notified'");
        setterConfig.set(CommonBlockProperties.OUTPUT_ID, NoOpBlock.BLOCK_ID);
        Map<UUID, PipelineBlock> blocks = new HashMap<>();
        blocks.put(delayId, DelayBlock.FACTORY.create(context, delayConfig));
        blocks.put(setterId, PropertySetterBlock.FACTORY.create(context, setterConfig));
        blocks.put(NoOpBlock.BLOCK_ID, new NoOpBlock(context, new BasicPropertySet()));

        QualifiedPath path = QualifiedPath.of("project", "plant", "pipeline", "Delayed");
        SingleThreadAlarmPipeline pipeline = new SingleThreadAlarmPipeline(path, blocks, delayId);
        pipeline.start();
        try {
            BasicAlarmEvent acked = event(10);
            CountDownLatch ackedEnded = start(pipeline, path, acked);
            // The operator acknowledges while the event waits in the delay block.
            acked.acknowledge(new EventData());
            // This second, unacknowledged event must run through the setter to the end while the
            // acknowledged one drops out.
            AlarmEvent unacked = run(pipeline, path, 10);
            // The acknowledged event still ends, and its tracking context is destroyed, even
            // though it never reaches the setter.
            assertTrue(ackedEnded.await(10, TimeUnit.SECONDS));

            assertNull(acked.get(ROUTE));
            assertEquals("notified", unacked.get(ROUTE));
        } finally {
            pipeline.stop();
        }
    }

    @Test
    void restartWhileAnEventIsDelayedKeepsOneEvaluatorThread() throws Exception {
        UUID delayId = UUID.randomUUID();
        BasicPropertySet delayConfig = new BasicPropertySet();
        // A longer delay keeps the first event waiting across the stop and restart below.
        delayConfig.set(DelayBlockProperties.DELAY, 1000L);
        delayConfig.set(CommonBlockProperties.OUTPUT_ID, NoOpBlock.BLOCK_ID);
        Map<UUID, PipelineBlock> blocks = new HashMap<>();
        blocks.put(delayId, DelayBlock.FACTORY.create(context, delayConfig));
        blocks.put(NoOpBlock.BLOCK_ID, new NoOpBlock(context, new BasicPropertySet()));

        QualifiedPath path = QualifiedPath.of("project", "plant", "pipeline", "Restarted");
        SingleThreadAlarmPipeline pipeline = new SingleThreadAlarmPipeline(path, blocks, delayId);
        pipeline.start();
        try {
            CountDownLatch firstEnded = start(pipeline, path, event(10));
            // A redundancy switch stops the pipeline and starts it again while the event waits.
            pipeline.stop();
            pipeline.start();

            // Exactly one live thread may carry the pipeline's thread name, built from the path's
            // last segment, so a restart must not leave the old evaluator thread running.
            assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("alarm-notification-pipeline[Restarted]")).count());
            // The event that was waiting before the restart must still leave the pipeline.
            assertTrue(firstEnded.await(10, TimeUnit.SECONDS));
            // A new event run to its end shows that the restarted pipeline still evaluates.
            run(pipeline, path, 10);
        } finally {
            pipeline.stop();
        }
    }

    /** Sends one event with the given level into the pipeline and waits until its run has ended. */
    private static AlarmEvent run(SingleThreadAlarmPipeline pipeline, QualifiedPath path, int level) throws InterruptedException {
        BasicAlarmEvent event = event(level);
        // The ten-second wait turns a stuck event into a failure message rather than a hang.
        assertTrue(start(pipeline, path, event).await(10, TimeUnit.SECONDS), "the event never left the pipeline");
        return event;
    }

    private static BasicAlarmEvent event(int level) {
        // Every event shares the same alarm path, name and priority; only the level value set on
        // it differs.
        BasicAlarmEvent event = new BasicAlarmEvent(
            QualifiedPath.of("prov", "default", "tag", "Tank/Level", "alm", "High Level"), "Tank/Level", AlarmPriority.High);
        event.set(LEVEL, level);
        return event;
    }

    /** Sends the event into the pipeline; the latch opens when its run has ended. */
    private static CountDownLatch start(SingleThreadAlarmPipeline pipeline, QualifiedPath path, AlarmEvent event) {
        CountDownLatch ended = new CountDownLatch(1);
        // The latch counts down once, when the root tracking context is destroyed.
        pipeline.evaluate(event, TrackingContext.newRootContext(path, event).addOnDestroyed(c -> ended.countDown()));
        return ended;
    }
}
