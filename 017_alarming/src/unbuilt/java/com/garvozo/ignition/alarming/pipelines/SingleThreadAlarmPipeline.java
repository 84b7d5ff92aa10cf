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

import javax.annotation.Nonnull;

/**
 * This is an {@link AlarmPipeline} implementation that processes events with a
 * single thread. The events are pushed into the pipeline via the
 * {@link #evaluate(AlarmEvent, TrackingContext)}, and are then placed onto a
 * queue, for the QueueEvaluator thread to process.
 */
public class SingleThreadAlarmPipeline implements AlarmPipeline {

    /**
     * {@link Property} that can be used to query {@link AlarmEvent}s to find which one is part of a given project.
     * The value of this property will be set to the value of the "project" path component of the owning
     * Pipeline's path at the time an {@link AlarmEvent} goes into evaluation.
     *
     * @see QualifiedPath
     * @see #evaluate
     */
    public static final Property<String> PROJECT_NAME = new BasicProperty<>("projectName", String.class);

    /**
     * {@link Property} that can be used to query {@link AlarmEvent}s to find which one is part of a given pipeline.
     * The value of this property will be set to the value of the "pipeline" path component of the owning
     * Pipeline's path at the time an {@link AlarmEvent} goes into evaluation.
     *
     * @see QualifiedPath
     * @see #evaluate
     */
    public static final Property<String> PIPELINE_NAME = new BasicProperty<>("pipelineName", String.class);

    /**
     * {@link Property} that can be used to query {@link AlarmEvent}s to find which one is part of a given pipeline version.
     * The value of this property will be set equal to the version of the pipeline (epoch value
     * when that pipeline was created).
     *
     * @see #evaluate
     */
    private static final Property<Long> PIPELINE_VERSION = new BasicProperty<>("pipelineVersion", Long.class);

    /**
     * Creation time of this pipeline in epoch milliseconds, used as its version.
     */
    private final long version;

    /**
     * The blocks queued for processing of an {@link AlarmEvent}.
     */
    private final LinkedBlockingQueue<PipelineBlock.BlockEvaluationContext> evaluationQueue;

    /**
     * Runs on the pipeline thread, taking queued evaluation contexts and
     * evaluating them until the pipeline retires.
     */
    private final QueueEvaluator queueEvaluator;

    /**
     * Volatile because these flags are written under the monitor but read by the evaluator thread
     * without it.
     */
    private volatile boolean started;
    private volatile boolean stopped;
    private volatile boolean retired;
    private volatile RetiredCallback retiredCallback;
    private Thread evaluatorThread;

    /**
     * A way to track the number of events in the pipeline at a given time.
     */
    private final AtomicLong outstandingEventCount;
    /**
     * Plain ArrayList; it is read in stop and changed in evaluate and in destroy callbacks, which
     * may run on other threads, always under the monitor.
     */
    private final List<AlarmEvent> alarmsInPipeline;

    private final LoggerEx log;

    /**
     * The qualified path of this pipeline.
     */
    private final QualifiedPath path;

    private final Map<UUID, PipelineBlock> blocks;
    private final UUID startingBlockId;

    SingleThreadAlarmPipeline(QualifiedPath path,
                              Map<UUID, PipelineBlock> blocks,
                              UUID startingBlock) {
        // Wall-clock creation time in milliseconds, stamped on every event as PIPELINE_VERSION so
        // events can be traced to this instance.
        version = new Date().getTime();
        evaluationQueue = new LinkedBlockingQueue<>();
        queueEvaluator = new QueueEvaluator();
        started = false;
        stopped = false;
        retired = false;
        retiredCallback = RetiredCallback.NO_OP_CALLBACK;
        outstandingEventCount = new AtomicLong(0L);
        alarmsInPipeline = new ArrayList<AlarmEvent>();

        // Set up the path for this incoming pipeline; logger is next.
        this.path = path;
        this.blocks = blocks;
        this.startingBlockId = startingBlock;

        log = LoggerEx.newBuilder().build("alarm.Notification.Pipeline");

        // Setting identObject on the logger means each of our logging events should be logged with both the
        //  pipeline name and version.
        log.setIdentObject(new Object() {
            final String name = SingleThreadAlarmPipeline.this.path.getPathComponent("pipeline");
            final long version = SingleThreadAlarmPipeline.this.version;
        });

        // Each block gets the shared queue and block map so it can enqueue the next block's
        // context itself.
        for (PipelineBlock block : blocks.values()) {
            block.initialize(evaluationQueue, blocks);
        }
    }

    /**
     * Starts this pipeline. This must be called before the pipeline does anything useful!
     */
    @Override
    public synchronized void start() {
        // A second start is ignored while running; after stop, an evaluator thread that has not
        // yet exited keeps serving the queue, otherwise the queue is cleared and a new one starts.
        if (!started) {
            started = true;
            stopped = false;
            retired = false;
            if (evaluatorThread == null) {
                evaluationQueue.clear();
                // Each new thread reuses the QueueEvaluator instance and its keepEvaluating flag.
                Thread t = new Thread(queueEvaluator, String.format("alarm-notification-pipeline[%s]", path.getPathComponent("pipeline")));
                evaluatorThread = t;
                t.start();
                TPC.setSystem(t, "Alarms");
            }
            log.info("Alarm pipeline started.");
        }
    }

    /**
     * Stops this pipeline, cancels the alarm events still in it and schedules
     * it to retire if it isn't already.
     */
    @Override
    public synchronized void stop() {
        // Cancel all alarm events still in the pipeline.
        for (AlarmEvent alarmEvent : alarmsInPipeline) {
            // Events are only flagged as canceled here; they leave the list when their tracking
            // context is destroyed.
            alarmEvent.set(new PropertyValue<>(CommonAlarmProperties.EventCanceled, true));
        }

        started = false;
        stopped = true;
        // Schedule ourselves to retire, if we haven't already.
        if (!retired) {
            // stop always leads to retirement, so the evaluator thread ends once outstanding
            // events drain.
            retire(RetiredCallback.NO_OP_CALLBACK);
        }
        log.info("Alarm pipeline stopped.");
    }

    /**
     * Schedules this pipeline to retire.
     *
     * @param callback Callback function when this pipeline is officially retired.
     */
    @Override
    public synchronized void retire(RetiredCallback callback) {
        if (!retired) {
            // Only the first callback is kept; later retire calls are ignored, including their
            // callbacks.
            retiredCallback = callback;
            retired = true;
            // The sentinel joins the back of the queue, so contexts already queued are evaluated
            // first.
            evaluationQueue.add(QUEUE_SENTINEL);
            log.info("Alarm pipeline scheduled to retire.");
        }
    }

    /**
     * Evaluates a given alarm event by starting it at the pipeline's input block.
     *
     * @param alarmEvent The incoming {@link AlarmEvent} to be evaluated.
     */
    @Override
    public synchronized void evaluate(@Nonnull AlarmEvent alarmEvent, @Nonnull TrackingContext trackingContext) {
        log.tracef("Evaluating AlarmEvent '%s'.", alarmEvent.getId());

        alarmEvent.set(new PropertyValue<>(PROJECT_NAME, path.getPathComponent("project")));
        alarmEvent.set(new PropertyValue<>(PIPELINE_NAME, path.getPathComponent("pipeline")));
        alarmEvent.set(new PropertyValue<>(PIPELINE_VERSION, version));

        // Registered before counting so every increment below is paired with a decrement when the
        // context ends.
        trackingContext.addOnDestroyed(destroyedContext ->
            {
                outstandingEventCount.decrementAndGet();
                synchronized (SingleThreadAlarmPipeline.this) {
                    alarmsInPipeline.remove(destroyedContext.getAlarmEvent());
                }
            }
        );

        outstandingEventCount.incrementAndGet();
        alarmsInPipeline.add(alarmEvent);

        // Throws NullPointerException if startingBlockId is not a key in blocks, after the event
        // was already counted.
        PipelineBlock.BlockEvaluationContext evalContext = blocks.get(startingBlockId)
                .newEvaluationContext(alarmEvent, trackingContext.transition());
        evaluationQueue.add(evalContext);
    }

    private synchronized boolean tryFinishRetirement() {
        if (retired && outstandingEventCount.get() == 0) {
            evaluatorThread = null;
            return true;
        }
        return false;
    }

    @Nonnull
    @Override
    public String getName() {
        return path.getPathComponentOrElse("pipeline", "");
    }

    /**
     * This runnable is responsible for evaluating any {@link PipelineBlock}s that
     * have entered the queue.
     */
    private class QueueEvaluator implements Runnable {

        volatile boolean keepEvaluating = true;

        volatile Map<String, String> contextMap = null;

        @Override
        public void run() {
            while (keepEvaluating) {
                try {
                    final PipelineBlock.BlockEvaluationContext evaluationContext = evaluationQueue.take();
                    // Once stopped, each dequeued context, including the sentinel, is told so
                    // before it is evaluated.
                    if (stopped) {
                        evaluationContext.pipelineStopped();
                    }
                    if (evaluationContext == QUEUE_SENTINEL) {
                        // if there are outstanding alarms still processing, put the sentinel back on
                        // the queue after a second and continue processing
                        if (tryFinishRetirement()) {
                            log.info("Alarm pipeline retired.");
                            retiredCallback.notifyRetired();
                            return;
                        } else if (retired) {
                            SHARED_EXECUTOR.schedule(new Runnable() {
                                @Override
                                public void run() {
                                    evaluationQueue.add(QUEUE_SENTINEL);
                                }
                            }, 1000, TimeUnit.MILLISECONDS);
                        }
                    }

                    // Call the evaluate method on the next block
                    evaluationContext.evaluate();

                    // Lets the thread end as soon as the last event finishes, without waiting for
                    // the requeued sentinel to come around.
                    if (tryFinishRetirement()) {
                        log.info("Alarm pipeline retired.");
                        retiredCallback.notifyRetired();
                        return;
                    }
                } catch (InterruptedException e) {
                    // The loop continues after an interrupt; only retirement or keepEvaluating
                    // turning false ends the thread.
                    log.error("QueueEvaluator was interrupted!", e);
                } catch (Throwable t) {
                    log.error("Uncaught Exception during queue evaluation.", t);
                }
            }
        }
    }

    /*
     * Marker placed on the queue to tell the evaluator that the pipeline should retire.
     */
    private static final class QueueSentinel implements PipelineBlock.BlockEvaluationContext {
        @Override
        public void evaluate() {
        }

        @Override
        public void pipelineStopped() {
        }
    }

    /*
     * The shared sentinel instance; the evaluator recognizes it by reference.
     */
    private static final QueueSentinel QUEUE_SENTINEL = new QueueSentinel();

    // Static thread pool used for putting the sentinel back onto the queue if there are outstanding events
    private static final ScheduledExecutorService SHARED_EXECUTOR =
        Executors.newScheduledThreadPool(1, TPC.newThreadFactory("gateway-alarm-pipelines-misc", "Alarms"));

}
