/*
 * Runs an alarm notification pipeline by executing queued block evaluation contexts one at a time
 * on a dedicated evaluator thread. evaluate tags an incoming event with project, pipeline and
 * version, counts it as outstanding, and enqueues a context from the starting block. Blocks then
 * enqueue their successors on the same queue, which the constructor handed to each of them through
 * initialize. retire sets a flag and enqueues a sentinel, and the evaluator thread exits once the
 * flag is set and the outstanding count, lowered when a tracking context is destroyed, reaches
 * zero. stop marks the events still tracked as canceled and then retires.
 */
package com.garvozo.ignition.alarming.pipelines;

import com.garvozo.ignition.alarming.pipelines.blocks.PipelineBlock;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmEvent;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.jspecify.annotations.NonNull;

public class SingleThreadAlarmPipeline implements AlarmPipeline {
    /**
     * Written onto each evaluated event so the event records the project and pipeline that handled
     * it.
     */
    public static final Property<String> PROJECT_NAME = new BasicProperty<>("projectName", String.class);
    public static final Property<String> PIPELINE_NAME = new BasicProperty<>("pipelineName", String.class);

    private static final Property<Long> PIPELINE_VERSION = new BasicProperty<>("pipelineVersion", Long.class);
    private final long version;

    /**
     * The constructor passes this queue to every block, so both evaluate and the blocks add
     * contexts to it, while only the evaluator thread takes them.
     */
    private final LinkedBlockingQueue<PipelineBlock.BlockEvaluationContext> evaluationQueue = new LinkedBlockingQueue<>();
    private final QueueEvaluator queueEvaluator = new QueueEvaluator();

    /**
     * These flags are volatile because the evaluator thread reads stopped and retired without
     * holding this object's monitor.
     */
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean retired;
    private volatile AlarmPipeline.RetiredCallback retiredCallback;
    /**
     * Set by start and cleared by tryFinishRetirement, both under the monitor; while non-null,
     * start reuses the running thread instead of creating one.
     */
    private Thread evaluatorThread;

    /**
     * Counts events accepted by evaluate whose tracking contexts have not yet been destroyed;
     * retirement cannot finish until it is zero.
     */
    private final AtomicLong outstandingEventCount = new AtomicLong(0L);
    /**
     * Guarded by this object's monitor: evaluate adds, the on-destroyed callback removes, and stop
     * iterates.
     */
    private final List<AlarmEvent> alarmsInPipeline = new ArrayList<>();

    private final LoggerEx log;
    private final QualifiedPath path;

    private final Map<UUID, PipelineBlock> blocks;
    private final UUID startingBlockId;

    /**
     * startingBlock must be a key of blocks, because evaluate looks it up and uses the result
     * without a null check, so a missing key throws NullPointerException there.
     */
    SingleThreadAlarmPipeline(QualifiedPath path, Map<UUID, PipelineBlock> blocks, UUID startingBlock) {
        started = false;
        stopped = false;
        retired = false;
        retiredCallback = AlarmPipeline.RetiredCallback.NO_OP_CALLBACK;
        // Construction time in milliseconds since the epoch, so a pipeline built later stamps a
        // larger version on its events.
        version = new Date().getTime();
        this.path = path;
        this.blocks = blocks;
        startingBlockId = startingBlock;

        log = LoggerEx.newBuilder().build(
            "alarm.Notification.Pipeline");

        log.setIdentObject(new Object() {
            final String name = path.getPathComponent("pipeline");
            final long version = SingleThreadAlarmPipeline.this.version;
        });

        // Every block gets the same queue and block map before any event arrives, so it can
        // resolve its output block and enqueue successor contexts.
        for (PipelineBlock block : blocks.values()) {
            block.initialize(evaluationQueue, blocks);
        }
    }

    @Override
    public synchronized void start() {
        // A second start while already started does nothing.
        if (!started) {
            started = true;
            stopped = false;
            retired = false;
            // An evaluator thread from an earlier run that has not yet exited keeps serving the
            // queue. Otherwise clearing drops contexts left from an earlier run.
            if (evaluatorThread == null) {
                evaluationQueue.clear();
                Thread t = new Thread(
                    queueEvaluator,
                    String.format("alarm-notification-pipeline[%s]", path.getPathComponent("pipeline")));
                evaluatorThread = t;
                t.start();
                TPC.setSystem(t, "Alarms");
            }
            log.info("Alarm pipeline started.");
        }
    }

    @Override
    public synchronized void stop() {
        // stop should immediately cancel all events
        for (AlarmEvent alarmEvent : alarmsInPipeline) {
            // Events are only flagged as canceled here; they leave the list when their tracking
            // contexts are destroyed.
            alarmEvent.set(new PropertyValue<>(CommonAlarmProperties.EventCanceled, true));
        }

        started = false;
        stopped = true;

        // If retire already ran, its callback is kept; otherwise stop retires with a callback that
        // does nothing.
        if (!retired) {
            retire(RetiredCallback.NO_OP_CALLBACK);
        }

        log.info("Alarm pipeline stopped.");
    }

    @Override
    public synchronized void retire(RetiredCallback retiredCallback) {
        if (!retired) {
            this.retiredCallback = retiredCallback;
            retired = true;
            // The sentinel wakes the evaluator even when no other context is queued, so it can
            // check whether retirement can finish.
            evaluationQueue.add(QUEUE_SENTINEL);
            log.info("Alarm pipeline scheduled to retire.");
        }
    }

    @Override
    public synchronized void evaluate(@NonNull AlarmEvent alarmEvent, @NonNull TrackingContext trackingContext) {
        // basic logging for evaluation
        log.tracef("Evaluating AlarmEvent '%s'.", alarmEvent.getId());

        // tag the event with this pipeline's project, name and version
        alarmEvent.set(new PropertyValue<>(PROJECT_NAME, path.getPathComponent("project")));
        alarmEvent.set(new PropertyValue<>(PIPELINE_NAME, path.getPathComponent("pipeline")));
        alarmEvent.set(new PropertyValue<>(PIPELINE_VERSION, version));

        // On destroy the count drops and the event is removed under the monitor, since the
        // callback may run outside this synchronized method.
        trackingContext.addOnDestroyed(destroyedContext -> {
            outstandingEventCount.decrementAndGet();

            synchronized (this) {
                alarmsInPipeline.remove(destroyedContext.getAlarmEvent());
            }
        });

        outstandingEventCount.incrementAndGet();
        alarmsInPipeline.add(alarmEvent);

        PipelineBlock firstBlock = blocks.get(startingBlockId);
        PipelineBlock.BlockEvaluationContext evalContext = firstBlock.newEvaluationContext(alarmEvent, trackingContext.transition());
        evaluationQueue.add(evalContext);
    }

    /**
     * Example: retired with two events outstanding returns false; once both contexts are destroyed
     * it returns true and clears evaluatorThread so a later start creates a new thread.
     */
    private synchronized boolean tryFinishRetirement() {
        if (retired && outstandingEventCount.get() == 0L) {
            evaluatorThread = null;
            return true;
        }
        return false;
    }

    @Override
    public @NonNull String getName() {
        // Returns an empty string when the path has no pipeline component.
        return path.getPathComponentOrElse("pipeline", "");
    }

    /**
     * One thread shared by every pipeline, used here only to re-add sentinels after a delay.
     */
    private static final ScheduledExecutorService SHARED_EXECUTOR = Executors.newScheduledThreadPool(1,
        TPC.newThreadFactory("gateway-alarm-pipelines-misc", "Alarms"));

    /**
     * Simple linked queue evaluator. Evaluation runs on a single thread per pipeline.
     */
    private class QueueEvaluator implements Runnable {
        volatile boolean keepEvaluating = true;

        volatile Map<String, String> contextMap = null;

        @Override
        public void run() {
            while (keepEvaluating) {
                try {
                    PipelineBlock.BlockEvaluationContext evaluationContext = evaluationQueue.take();

                    // After stop, each context taken is told the pipeline stopped before it is
                    // evaluated, letting blocks cancel pending work such as a scheduled delay.
                    if (stopped) {
                        evaluationContext.pipelineStopped();
                    }

                    // The sentinel is recognized by identity. If retired but events remain, a new
                    // sentinel is scheduled 1000 ms later, so the check repeats each second even
                    // when nothing else is queued, for example while one event waits in a delay
                    // block.
                    if (evaluationContext == QUEUE_SENTINEL) {
                        if (tryFinishRetirement()) {
                            // we have a sentinel root entry
                            log.info("Alarm pipeline retired.");
                            retiredCallback.notifyRetired();
                            break;
                        } else if (retired) {
                            SHARED_EXECUTOR.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    evaluationQueue.add(QUEUE_SENTINEL);
                                }
                            }, 1000, TimeUnit.MILLISECONDS);
                        }
                    }

                    // A sentinel also reaches this call, where its evaluate does nothing.
                    evaluationContext.evaluate();

                    // Checked after every context, because evaluating one may destroy the last
                    // outstanding tracking context.
                    if (tryFinishRetirement()) {
                        // no more events, and retired
                        log.info("Alarm pipeline retired.");
                        retiredCallback.notifyRetired();
                        break;
                    }
                } catch (InterruptedException e) {
                    log.error("QueueEvaluator was interrupted!", e);
                } catch (Throwable t) {
                    log.error("Uncaught Exception during queue evaluation.", t);
                }
            }
        }
    }

    /**
     * Placeholder context whose methods do nothing; it only wakes the evaluator and triggers the
     * retirement check.
     */
    private static final class QueueSentinel implements PipelineBlock.BlockEvaluationContext {
        @Override
        public void evaluate() {
        }

        @Override
        public void pipelineStopped() {
        }
    }

    private static final QueueSentinel QUEUE_SENTINEL = new QueueSentinel();
}
