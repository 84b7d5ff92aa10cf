/*
 * Samples JVM and host performance figures and publishes them as gauges in the gateway metric
 * registry, with CPU, heap and non-heap also handed to the metric history manager. The constructor
 * registers lambdas: some read the management beans live on every poll, others read fields cached
 * by this instance. getCpuUsage drives the cache. When at least a second has passed since its last
 * recomputation, it recomputes CPU load and, from the second recomputation on, refreshes
 * per-thread CPU, thread-state counts and disk usage. Those cached gauges therefore change only
 * when getCpuUsage runs. The cached fields are guarded by the instance lock.
 */
package com.garvozo.ignition.gateway.util;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.primitives.Longs;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class PerformanceMonitor {
    private final LoggerEx log = LogUtil.getLogger("Gateway.PerformanceMonitor");

    // Metrics
    public static final String CPU_GAUGE = "ignition.performance.cpu";
    public static final String AVAILABLE_PROCESSORS = "ignition.performance.available-processors";
    public static final String HEAP_MEMORY_GAUGE = "ignition.performance.heap-used";
    public static final String NON_HEAP_MEMORY_GAUGE = "ignition.performance.non-heap";
    public static final String MAX_MEMORY_GAUGE = "ignition.performance.heap-max";
    public static final String THREADS_GAUGE = "ignition.performance.threads.total";
    public static final String WAITING_THREADS_GAUGE = "ignition.performance.threads.waiting";
    public static final String TIMED_WAITING_THREADS_GAUGE = "ignition.performance.threads.timed-waiting";
    public static final String RUNNING_THREADS_GAUGE = "ignition.performance.threads.running";
    public static final String BLOCKED_THREADS_GAUGE = "ignition.performance.threads.blocked";

    /**
     * State names kept as strings because updateThreads classifies each thread by comparing them
     * with the toString of its reported state.
     */
    private static final String WAITING = Thread.State.WAITING.toString();
    private static final String TIMED_WAITING = Thread.State.TIMED_WAITING.toString();
    private static final String RUNNING = Thread.State.RUNNABLE.toString();
    private static final String BLOCKED = Thread.State.BLOCKED.toString();

    /**
     * Cumulative process CPU time at the previous recomputation, used only by the fallback to turn
     * two readings into a delta.
     */
    private double lastProcessCpuTime = 0;
    /**
     * True while the extended bean reports a negative recent load or is absent; it selects the
     * time-delta method and limits the log messages to the moments the mode changes.
     */
    private boolean useCpuLoadFallback = false;

    /**
     * Zero means no recomputation has happened yet; while it is zero, the thread and disk refresh
     * are skipped.
     */
    private long lastSystemTime = 0;
    private double cpuLoad = 0;

    private final File dataDir;  // location to retrieve disk usage
    private long diskUsed = 0;
    /**
     * Until the first disk refresh the disk ratio gauge therefore reads 0/1, which is 0.
     */
    private long diskTotal = 1;  // don't initialize to 0 as this is guaranteed to cause problems

    /**
     * Read once in the constructor; when false, the thread-state counts and per-thread CPU figures
     * are never filled in.
     */
    private final boolean threadInfoAvailable;
    /**
     * Keyed by thread id and pruned on each refresh to the ids the JVM currently reports.
     */
    private final Map<Long, ThreadPerf> threads = new HashMap<>();

    /**
     * Counts every reported id, including threads whose info comes back null, while the state
     * counts below include only threads with info.
     */
    private int threadCount = 0;
    private int waitingThreadsCount = 0;
    private int timedWaitingThreadsCount = 0;
    private int blockedThreadsCount = 0;
    private int runningThreadsCount = 0;


    public PerformanceMonitor(GatewayContext context) {
        // The file system holding this directory is what updateDiskUsage measures.
        dataDir = context.getSystemManager().getDataDir();

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        threadInfoAvailable = threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled();

        MetricRegistry registry = context.getMetricRegistry();
        MetricHistoryManager hm = context.getMetricHistoryManager();

        // Converts the ratio to percent, so a load of 0.25 is published as 25.0; polling this
        // gauge is what triggers the thread and disk refresh.
        Gauge<Double> cpuGauge = () -> getCpuUsage() * 100;
        hm.registerGauge(cpuGauge,CPU_GAUGE,60000,1440);
        MetricBuilder.newBuilder().registry(registry).name(CPU_GAUGE).description("CPU Usage").units("% utilized").getOrAddGauge(cpuGauge);

        Gauge<Double> heapMemoryGauge = () -> (double) getCurrentMemoryUsage();
        hm.registerGauge(heapMemoryGauge, HEAP_MEMORY_GAUGE, 60_000,1440);
        MetricBuilder.newBuilder().registry(registry).name(HEAP_MEMORY_GAUGE).description("Heap Memory Used").units("bytes").getOrAddGauge(heapMemoryGauge);

        MemoryMXBean heap = ManagementFactory.getMemoryMXBean();
        MetricBuilder.newBuilder().registry(registry).name("ignition.performance.heap").description("Heap Memory Used/Total").units("bytes")
                .getOrAddRatioGauge( (() -> ((double)heap.getHeapMemoryUsage().getUsed())), () -> ((double)heap.getHeapMemoryUsage().getMax()));

        Gauge<Double> nonHeapMemoryGauge = () -> (double) getNonHeapMemoryUsage();
        hm.registerGauge(nonHeapMemoryGauge, NON_HEAP_MEMORY_GAUGE, 60_000,1440);
        MetricBuilder.newBuilder().registry(registry).name(NON_HEAP_MEMORY_GAUGE).description("Non-Heap Memory Used").units("bytes").getOrAddGauge(nonHeapMemoryGauge);

        MetricBuilder.newBuilder().registry(registry).name("ignition.performance.non-heap-pct").description("Non-Heap Memory Used/Total").units("bytes")
                .getOrAddRatioGauge( (() -> ((double)heap.getNonHeapMemoryUsage().getUsed())), () -> ((double)heap.getNonHeapMemoryUsage().getCommitted()));

        MetricBuilder.newBuilder().registry(registry).name("ignition.performance.committed-non-heap").description("Committed Non-Heap Memory").units("bytes").getOrAddGauge(() -> (double) heap.getNonHeapMemoryUsage().getCommitted());

        MetricBuilder.newBuilder().registry(registry).name(MAX_MEMORY_GAUGE).description("Max Memory").units("bytes").getOrAddGauge(this::getMaxMemory);

        // Reads the cached disk fields, so it reflects the last refresh made inside getCpuUsage
        // rather than the disk's current state.
        MetricBuilder.newBuilder().registry(registry).name("ignition.performance.disk").description("Disk Used/Total").units("bytes").getOrAddRatioGauge(this::getUsedDisk, this::getTotalDisk);

        // Reads the cached total set by updateThreads, so it stays 0 until a thread refresh has
        // run.
        MetricBuilder.newBuilder().registry(registry).name(THREADS_GAUGE).description("Thread Count").units("threads").getOrAddGauge(() -> threadCount);
        MetricBuilder.newBuilder().registry(registry).name(WAITING_THREADS_GAUGE).description("Threads (Waiting)").units("threads").getOrAddGauge(this::getWaitingThreadsCount);
        MetricBuilder.newBuilder().registry(registry).name(TIMED_WAITING_THREADS_GAUGE).description("Threads (Timed-Waiting)").units("threads").getOrAddGauge(this::getTimedWaitingThreadsCount);
        MetricBuilder.newBuilder().registry(registry).name(RUNNING_THREADS_GAUGE).description("Threads (Running)").units("threads").getOrAddGauge(this::getRunningThreadsCount);
        MetricBuilder.newBuilder().registry(registry).name(BLOCKED_THREADS_GAUGE).description("Threads (Blocked)").units("threads").getOrAddGauge(this::getBlockedThreadsCount);

        // Uptime arrives in milliseconds and is truncated to whole seconds, so 90500 ms becomes
        // 90.
        MetricBuilder.newBuilder().registry(registry).name("ignition.uptime").description("Ignition Uptime").units("seconds").getOrAddGauge(() -> TimeUnit.MILLISECONDS.toSeconds(ManagementFactory.getRuntimeMXBean().getUptime()));
        MetricBuilder.newBuilder().registry(registry).name(AVAILABLE_PROCESSORS).description("Available Processors").units("processors").getOrAddGauge(() -> ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors());
        MetricBuilder.newBuilder().registry(registry).name("ignition.performance.system-load-average").description("Average System Load").units("% utilized").getOrAddGauge(() -> ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());

        MetricBuilder.newBuilder().registry(registry).name("ignition.performance.threads.peak").description("Threads (peak)").units("threads").getOrAddGauge(() -> ManagementFactory.getThreadMXBean().getPeakThreadCount());

    }

    /**
     * Returns the CPU load of this process, recalculated at most once per second.
     * @return the CPU load as a ratio (normally between 0 and 1)
     */
    public synchronized double getCpuUsage() {

        final long systemTime = System.nanoTime();
        final long elapsedTime = systemTime - lastSystemTime;

        log.trace(String.format("Calculating elapsed time (nanoseconds) since the last CPU check: " +
                "current time= %s, previous time: %s, elapsed time: %s.",
                systemTime, lastSystemTime, elapsedTime));

        // Calculating CPU usage once every second is sufficient.
        if (elapsedTime >= TimeUnit.SECONDS.toNanos(1)) {
            double processCpuTime = 0;
            // -1 marks the load as unknown; it stays -1 when the bean lacks the extended
            // interface, which forces the fallback path below.
            double processCpuLoad = -1.0d;

            OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
            if (mxBean instanceof com.sun.management.OperatingSystemMXBean) {
                processCpuLoad = ((com.sun.management.OperatingSystemMXBean) mxBean).getProcessCpuLoad();
                processCpuTime = ((com.sun.management.OperatingSystemMXBean) mxBean).getProcessCpuTime();
            }

            // Leaves fallback as soon as a usable load appears; otherwise a negative load enters
            // fallback and computes the load from the CPU-time delta on the same call.
            if (useCpuLoadFallback && (processCpuLoad >= 0)) {
                useCpuLoadFallback = false;
                log.info("JVM recent CPU usage is available.  No longer employing fallback method derived from process CPU time.");
            } else if (processCpuLoad < 0) {
                if(!useCpuLoadFallback) {
                    useCpuLoadFallback = true;
                    log.info("JVM recent CPU usage was not available.  Employing fallback method derived from process CPU time.");
                }
                // CPU nanoseconds spent per elapsed wall nanosecond, summed over cores; for
                // example 2e9 ns of CPU over 1e9 ns elapsed gives 2.0.
                processCpuLoad = (processCpuTime - lastProcessCpuTime) / (elapsedTime);
            }

            // Calculate instantaneous CPU load since we last sampled
            // Note that elapsedTime is in nanoseconds
            if (useCpuLoadFallback) {
                // Scales the multi-core figure to a 0..1 share of the machine, so 2.0 on 8
                // processors becomes 0.25.
                cpuLoad = processCpuLoad / ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
            } else {
                cpuLoad = processCpuLoad;
            }

            // skip updating threads the first time through
            if (lastSystemTime > 0) {
                // Gated with the disk refresh, so per-thread figures and the disk ratio first
                // appear on the second recomputation.
                if (isThreadInfoAvailable()) {
                    updateThreads(elapsedTime);
                }

                updateDiskUsage();
            }

            // Baselines move only when a recomputation happens, so the next elapsed time is always
            // measured from the last real sample.
            lastSystemTime = systemTime;
            lastProcessCpuTime = processCpuTime;
        }

        // Calls made within a second of the last recomputation return this cached load unchanged.
        return cpuLoad;
    }

    private synchronized void updateThreads(long elapsedTime) {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Longs.asList wraps the id array as a List so it can drive the retainAll below.
        List<Long> ids = Longs.asList(threadBean.getAllThreadIds());

        // drop entries for threads that no longer exist
        threads.keySet().retainAll(ids);
        threadCount = ids.size();

        // Reset before the recount so the counts describe only this pass.
        waitingThreadsCount = 0;
        timedWaitingThreadsCount = 0;
        blockedThreadsCount = 0;
        runningThreadsCount = 0;

        for (Long id : ids) {
            ThreadInfo info = threadBean.getThreadInfo(id);
            // The JVM returns null for a thread that is no longer alive; such a thread is skipped
            // but still counted in threadCount.
            if (info == null) continue;

            String name = info.getThreadName();

            ThreadPerf perf = threads.get(id);
            // A reused id with a different name gets a fresh record, so its CPU baseline restarts
            // at 0 instead of mixing in the old thread's time.
            if (perf == null || !StringUtils.equals(perf.getName(), name)) {
                perf = new ThreadPerf(id, name);
                threads.put(id, perf);
            }

            long time = threadBean.getThreadCpuTime(id);
            long prev = perf.getPreviousCpu();
            // Stays 1 when the bean lacks the extended interface, in which case usage is measured
            // against a single core.
            int availableProcessors = 1;

            OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
            if (mxBean instanceof com.sun.management.OperatingSystemMXBean) {
                availableProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
            }

            // For example, 0.5e9 ns of thread CPU over 1e9 ns elapsed on 4 processors gives 0.125;
            // a new record has a baseline of 0, so its first value uses the thread's whole
            // cumulative CPU time, and the result is capped at 99.
            double cpuUsage = Math.min(99., (double) (time - prev) / (elapsedTime * availableProcessors));

            perf.setCpu(cpuUsage);
            perf.setPreviousCpu(time);

            // Only these four states are counted; threads in any other state appear only in
            // threadCount.
            String status = info.getThreadState().toString();

            if (WAITING.equals(status)) {
                ++waitingThreadsCount;
            } else if (TIMED_WAITING.equals(status)) {
                ++timedWaitingThreadsCount;
            } else if (RUNNING.equals(status)) {
                ++runningThreadsCount;
            } else if (BLOCKED.equals(status)) {
                ++blockedThreadsCount;
            }
        }
    }

    private synchronized void updateDiskUsage() {
        // Used space is total minus usable space, so 500 GB total with 120 GB usable gives 380 GB
        // used.
        diskUsed = dataDir.getTotalSpace() - dataDir.getUsableSpace();
        diskTotal = dataDir.getTotalSpace();
    }


    public synchronized double getThreadCpuUsage(long threadId) {
        ThreadPerf perf = threads.get(threadId);
        // Returns -1 for an id with no record: before the first thread refresh, when thread info
        // is unavailable, or after the thread was pruned.
        return perf == null ? -1 : perf.getCpu();
    }

    /**
     * Fixed at construction, so enabling thread CPU timing later has no effect on this instance.
     */
    public boolean isThreadInfoAvailable() {
        return threadInfoAvailable;
    }


    public synchronized int getWaitingThreadsCount() {
        return waitingThreadsCount;
    }

    public synchronized int getTimedWaitingThreadsCount() {
        return timedWaitingThreadsCount;
    }

    public synchronized int getRunningThreadsCount() {
        return runningThreadsCount;
    }

    public synchronized int getBlockedThreadsCount() {
        return blockedThreadsCount;
    }

    /**
     * Query the JVM for how much memory its using.
     * @return The heap memory usage in bytes
     */
    public long getCurrentMemoryUsage() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        // Read live on every call; no cached field is involved.
        return memoryBean.getHeapMemoryUsage().getUsed();
    }

    /** Query the JVM for how much non-heap memory its using */
    public long getNonHeapMemoryUsage() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getNonHeapMemoryUsage().getUsed();
    }

    /**
     *  Query the JVM for the maximum possible size of java's heap.
     *  @return The value of max memory, in bytes
     */
    public long getMaxMemory() {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getHeapMemoryUsage().getMax();
    }

    private synchronized double getUsedDisk() {
        return (double) diskUsed;
    }

    private synchronized double getTotalDisk() {
        return (double) diskTotal;
    }

    /**
     * Per-thread record holding the cumulative CPU time from the last refresh and the usage ratio
     * computed from it; the map key, not the stored id, is used for lookups.
     */
    private static class ThreadPerf {
        long id;
        String name;
        long previousCpu = 0;
        double cpu;

        public ThreadPerf(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public long getPreviousCpu() {
            return previousCpu;
        }

        public void setPreviousCpu(long previousCpu) {
            this.previousCpu = previousCpu;
        }

        public double getCpu() {
            return cpu;
        }

        public void setCpu(double cpu) {
            this.cpu = cpu;
        }

        @Override
        public String toString() {
            // Prints the stored ratio with two decimals, so a thread named main with 0.125 prints
            // as Thread[main]=0.13%.
            return String.format("Thread[%s]=%.2f%%", name, cpu);
        }
    }

}
