package com.garvozo.ignition.gateway;

import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ThreadDumpUtil;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.util.PerformanceMonitor;
import com.sun.management.OperatingSystemMXBean;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

/**
 * Manager for automatically capturing Java thread dumps while CPU utilization stays above a configured threshold.
 * <p>
 * CPU usage is sampled periodically and thread dumps are written as JSON files to the gateway logs folder, keeping
 * only a configured number of the most recent dumps.
 */
public class AutomaticThreadDumpManager implements Runnable {
    IgnitionGateway context;
    State state;
    Config config;

    private boolean isProcessCpuLoadAvailable;

    private final ScheduledExecutorService executor;

    private ScheduledFuture<?> mainLoopTask;

    private final static LoggerEx LOG = LoggerEx.newBuilder().build(AutomaticThreadDumpManager.class.getSimpleName());

    /**
     * Nanoseconds per second, used to convert configured durations in seconds to {@link System#nanoTime()} units.
     */
    private static final long TIME_REFERENCE_SECONDS_MULTIPLIER = 1_000_000_000L;

    /**
     * Lower bound for the main loop sample rate.
     */
    private static final int SAMPLE_RATE_MINIMUM_MS = 500;

    public AutomaticThreadDumpManager() {
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "automatic-thread-dump-manager");

            TPC.setSystem(t, "Monitoring");

            return t;
        });

        // All times start at zero; they are System.nanoTime values, which are only meaningful
        // relative to each other.
        state = new State(0, 0, 0, Stage.Inactive);

        // Defensively set config using constants...
        config = new Config(
            (boolean) GatewaySystemProperties.AutomaticThreadDumpsEnabled.getDefaultValue(),
            (int) GatewaySystemProperties.AutomaticThreadDumpsIntervalSeconds.getDefaultValue(),
            (int) GatewaySystemProperties.AutomaticThreadDumpsCpuThreshold.getDefaultValue(),
            (int) GatewaySystemProperties.AutomaticThreadDumpsCpuThresholdExceededDuration.getDefaultValue(),
            (int) GatewaySystemProperties.AutomaticThreadDumpsRetentionCount.getDefaultValue()
        );

        // Try the JVM's process CPU load first; once it proves unavailable, fall back to the PerformanceMonitor.
        isProcessCpuLoadAvailable = true;
    }

    public void setup(IgnitionGateway context) {
        this.context = context;
    }

    public void startup() {
        LOG.info("Starting up...");

        // Kick off the listener in the Gateway Context to listen for changes to the system properties configured for automatic thread dumps.
        try {
            context.getSystemPropertiesManager().addSystemPropsListener(sysPropsListener);

            // Initial update call after starting listener so we get proper configuration at startup.
            update(context.getSystemPropertiesManager().getPropertyValues());
        } catch (Exception e) {
            LOG.error("Error starting AutomaticThreadDumpManager.", e);
        }
    }

    private synchronized void update(SystemPropertiesManager.PropertyMap sysProps) {
        config = new Config(
            (boolean) sysProps.get(GatewaySystemProperties.AutomaticThreadDumpsEnabled),
            (int) sysProps.get(GatewaySystemProperties.AutomaticThreadDumpsIntervalSeconds),
            (int) sysProps.get(GatewaySystemProperties.AutomaticThreadDumpsCpuThreshold),
            (int) sysProps.get(GatewaySystemProperties.AutomaticThreadDumpsCpuThresholdExceededDuration),
            (int) sysProps.get(GatewaySystemProperties.AutomaticThreadDumpsRetentionCount)
        );

        if (!config.enabled) {
            unregister();
            return;
        }

        // An already running main loop picks up the new configuration on its next execution.

        register();
    }

    private synchronized void register() {
        if (executor != null) {
            // Guarding on a null task makes repeated enable updates idempotent; the sample rate is
            // read only here, so a change takes effect only after the task is unregistered and
            // registered again.
            if (mainLoopTask == null) {
                int sampleRate = SystemProps.THREAD_DUMP_SAMPLE_RATE.getValue();
                // Values below the minimum are raised to 500 ms, so a tiny or zero property cannot
                // cause a tight sampling loop.
                sampleRate = Integer.max(sampleRate, SAMPLE_RATE_MINIMUM_MS);
                LOG.debugf("Registering automatic thread dump manager main loop with sample rate %dms", sampleRate);

                // Runs immediately, then at a fixed rate; since run() is synchronized with
                // update() and unregister(), a config change never interleaves with an iteration.
                mainLoopTask = executor.scheduleAtFixedRate(this, 0L, sampleRate, TimeUnit.MILLISECONDS);
            }
        }
    }

    private synchronized void unregister() {
        if (mainLoopTask != null) {
            LOG.debug("Un-registering automatic thread dump manager main loop.");

            // cancel(false) lets an iteration already in progress finish its dump rather than
            // interrupting a file write.
            mainLoopTask.cancel(false);
            mainLoopTask = null;

            // Reset to Inactive so that re-enabling starts the state machine from scratch instead
            // of resuming a stale Pending or Active stage.
            state.stage = Stage.Inactive;
        }
    }

    public void shutdown() {
        if (executor != null) {
            LOG.debug("Shutting down...");
            unregister();

            executor.shutdown();

            try {
                // Waits at most three seconds; the result is ignored, so shutdown continues even
                // if a dump is still being written.
                executor.awaitTermination(3, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * The main execution loop, called periodically, based on the configured task execution rate.
     * This checks the CPU utilization against the configured threshold, advances the stage and, when the stage
     * becomes active, cleans up old thread dump files based on the configured retention count and captures the
     * current thread dump.
     */
    @Override
    public synchronized void run() {
        LOG.tracef("AutomaticThreadDump Main Loop Executing...");
        // Monotonic time reference for this iteration.
        state.timeReference = System.nanoTime();

        boolean thresholdExceeded;
        // Once this flag is cleared it is never set again, so every later iteration goes straight
        // to the PerformanceMonitor without checking the MXBean again.
        if (isProcessCpuLoadAvailable && ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
            double processCpuLoad = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuLoad();
            // getProcessCpuLoad returns a fraction from 0.0 to 1.0, scaled and truncated to a
            // whole percent before comparing; for example 0.857 becomes 85, which meets a
            // threshold of 85 but not 86. A negative value, which the JVM reports when the load is
            // unavailable, never meets a positive threshold.
            thresholdExceeded = (int) (processCpuLoad * 100) >= config.cpuThreshold;
        } else {
            if (isProcessCpuLoadAvailable) {
                LOG.errorf("Error gathering process CPU load from JVM, falling back to PerformanceMonitor...");
                isProcessCpuLoadAvailable = false;
            }

            // Use the gateway's performance monitor to compute if we've exceeded the configured CPU usage threshold.
            PerformanceMonitor performanceMonitor = context.getPerformanceMonitor();
            if (performanceMonitor == null) {
                // Returning here leaves the state and its time reference for the stage untouched,
                // so no stage transition happens until a monitor is available.
                return; // Not running yet?
            }
            thresholdExceeded = (int) (context.getPerformanceMonitor().getCpuUsage() * 100) >= config.cpuThreshold;
        }
        Stage previousStage = state.stage;

        // State is replaced rather than mutated, so computeNextState stays a pure function of the
        // previous state, the config and the threshold result; the time reference set just above
        // is the "now" it uses.
        state = computeNextState(state, config, thresholdExceeded);

        if (previousStage != state.stage) {
            LOG.debugf("Transitioning from %s to %s", previousStage.toString().toUpperCase(), state.stage.toString().toUpperCase());
        }

        if (state.stage == Stage.Active) {
            Path threadDumpParentPath = context.getSystemManager().getLogsDir().toPath();
            // Before taking our next thread dump, look for old thread dumps to be deleted per our configuration
            maybeDeleteOldThreadDumpFiles(threadDumpParentPath);
            // Now take the new dump...
            saveThreadDump(threadDumpParentPath);
        }
    }

    /**
     * Computes the next state based on CPU utilization test result and configuration parameters.
     */
    static State computeNextState(State currentState, Config currentConfig, boolean thresholdExceeded) {
        long nextDumpTime = currentState.nextDumpTime;
        long lastDumpTime = currentState.lastDumpTime;
        long timeReference = currentState.timeReference;

        Stage stage = currentState.stage;

        switch (stage) {
            case Inactive:
            case Idle: {
                // A zero exceeded duration skips Pending entirely, so the very first sample over
                // the threshold produces a dump.
                if (thresholdExceeded && currentConfig.exceededDuration == 0) {
                    stage = Stage.Active;
                } else if (thresholdExceeded) {
                    stage = Stage.Pending;

                    // Set the next dump time so that we may know when to take our first sample.
                    nextDumpTime = timeReference + (currentConfig.exceededDuration * TIME_REFERENCE_SECONDS_MULTIPLIER);
                } else {
                    stage = Stage.Idle;
                }

                break;
            }
            case Active:
            case Pending: {
                // 1. If usage has dropped below the threshold, always reset back to idle.
                if (!thresholdExceeded) {
                    stage = Stage.Idle;
                    break;
                }

                // 2. Decide if we have satisfied a proper wait period before dumping thread information.
                // Combine our next dump times so we can satisfy:
                //   a. Don't go active with a dump timestamp too close to our last Active time (combine with interval duration)
                //   b. Don't let the next dump time be set to something closer to the time reference of the current iteration.
                //     When initializing a pending state from idle, this enforces a sample point of at least a certain length.
                long nextDumpTimeCombined = Math.max(nextDumpTime, lastDumpTime + (currentConfig.intervalSeconds * TIME_REFERENCE_SECONDS_MULTIPLIER));

                if (timeReference >= nextDumpTimeCombined) {
                    stage = Stage.Active;
                } else {
                    // We're waiting to satisfy our cooldown period.
                    stage = Stage.Pending;
                }
                break;
            }
            default: {
                // Unknown stage found, force state to default (Idle)
                LOG.errorf("Unknown stage '%s' encountered, forcing IDLE state", stage.toString());
                stage = Stage.Idle;
                break;
            }
        }

        // Active is a one-shot stage: entering it records the dump time, and the next iteration
        // re-enters the Active/Pending branch, which keeps it Pending until the interval passes
        // again.
        if (stage == Stage.Active) {
            lastDumpTime = timeReference;
            nextDumpTime = timeReference + (currentConfig.intervalSeconds * TIME_REFERENCE_SECONDS_MULTIPLIER);
        }

        return new State(nextDumpTime, lastDumpTime, timeReference, stage);
    }

    /**
     * Deletes old thread dump files from the specified parent folder based on the configured retention count.
     * The newest files are kept, leaving room for the dump about to be taken; any files that don't match the
     * thread dump file pattern are ignored.
     *
     * @param threadDumpParentFolder The parent folder to search for thread dump files in.
     */
    private void maybeDeleteOldThreadDumpFiles(Path threadDumpParentFolder) {
        // Only names produced by generateThreadDumpFileName match, so other files in the logs
        // folder are never deleted.
        Pattern threadDumpFilePattern = Pattern.compile("^thread-dump-\\d{4}-\\d{2}-\\d{2}-\\d{6}\\.json$");

        try (Stream<Path> filePaths = Files.list(threadDumpParentFolder)) {
            boolean success = filePaths
                // Keep files from this folder that appear to be thread dump files with our suffix-time in the title
                .filter(file -> threadDumpFilePattern.matcher(file.getFileName().toString()).matches())
                // Sort newest first so that the oldest thread dumps remain as the candidates to be deleted
                .sorted(Comparator.reverseOrder())

                // Keep the newest (retention count - 1) files, leaving room for the new dump
                .skip(config.retentionCount - 1L)

                // Log each file being deleted
                .peek(p -> LOG.tracef("Deleting old thread dump file %s", p.getFileName().toString()))
                .map(Path::toFile)

                // deleteQuietly reports failure through its return value instead of throwing
                .allMatch(FileUtils::deleteQuietly);

            if (!success) {
                LOG.errorf("Failed to delete old thread dumps past %d retention count", config.retentionCount);
            }
        } catch (IOException e) {
            LOG.error("Failure during attempted deletion of old thread dumps", e);
        }
    }

    /**
     * Saves a thread dump to the specified parent folder.
     * This uses the Gateway's performance monitor to get the CPU usage per thread, and then writes
     * the JSON representation to disk.
     *
     * @param threadDumpParentFolder The parent folder to save the thread dump files.
     */
    private void saveThreadDump(Path threadDumpParentFolder) {
        Path threadDumpFileName = generateThreadDumpFileName(threadDumpParentFolder);

        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        String threadDumpContent = gson.toJson(
                ThreadDumpUtil.threadDump(ti -> context.performanceMonitor.getThreadCpuUsage(ti.getThreadId()))
        );

        try {
            LOG.infof("Capturing thread dump to %s", threadDumpFileName);
            // writeString creates or truncates the file, so an existing dump of the same name is
            // overwritten.
            Files.writeString(threadDumpFileName, threadDumpContent);
        } catch (IOException e) {
            LOG.error("Error writing thread dump file", e);
        }
    }

    /**
     * Generates the thread dump file name based on the current date and time.
     *
     * @param threadDumpParentFolder The parent folder where the thread dump file will be saved.
     * @return The resolved path for the thread dump file.
     */
    static Path generateThreadDumpFileName(Path threadDumpParentFolder) {
        // Second resolution: two dumps in the same second resolve to the same path and the later
        // write replaces the earlier file.
        SimpleDateFormat threadDumpDateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss");

        return threadDumpParentFolder.resolve(String.format("thread-dump-%s.json", threadDumpDateFormat.format(System.currentTimeMillis())));
    }

    /**
     * Immutable configuration state holder for automatic thread dump captures.
     */
    static class Config {
        private final boolean enabled;
        private final int intervalSeconds;
        private final int cpuThreshold;
        private final int exceededDuration;
        private final int retentionCount;

        public Config(boolean enabled, int intervalSeconds, int cpuThreshold, int exceededDuration, int retentionCount) {
            this.enabled = enabled;
            this.intervalSeconds = intervalSeconds;
            this.cpuThreshold = cpuThreshold;
            this.exceededDuration = exceededDuration;
            this.retentionCount = retentionCount;
        }
    }

    enum Stage {
        Inactive,
        Idle,
        Pending,
        Active
    }

    /**
     * Rudimentary state for keeping track of next, last, and reference times used to decide on thread dump
     * capture actions.
     */
    static class State {
        long nextDumpTime;
        long lastDumpTime;
        long timeReference;

        Stage stage;

        public State(long nextDumpTime, long lastDumpTime, long timeReference, Stage stage) {
            this.nextDumpTime = nextDumpTime;
            this.lastDumpTime = lastDumpTime;
            this.timeReference = timeReference;

            this.stage = stage;
        }
    }

    /**
     * Listener so that we can handle updates to configuration in near real-time when the data changes.
     */
    private final SystemPropertiesListener sysPropsListener = gatewayProps -> {
        LOG.debug("Received update notification for system properties change.");
        update(gatewayProps);
    };
}
