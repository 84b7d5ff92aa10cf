/*
 * Samples process CPU share, heap and non-heap memory, data-directory disk space and thread counts
 * by state, and exposes each figure as a Dropwizard gauge registered by name on the gateway's
 * metric registry. The CPU, heap and non-heap gauges also go to the metric history manager. Memory
 * figures are read live from the MXBeans on each gauge read. Disk and thread figures are cached
 * fields refreshed only inside getCpuUsage, so they keep their initial values until the CPU gauge
 * has been read once for a baseline and again at least a second later. Cached fields are read and
 * written under the instance lock.
 */
package com.garvozo.ignition.gateway.util;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.garvozo.ignition.gateway.metrics.MetricHistoryManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * Get CPU/mem usage for ignition gateway
 */
public class PerformanceMonitor {

    /**
     * Registry names for the gauges; a MetricRegistry throws when a name is already registered, so
     * a second instance built on the same registry fails in its constructor.
     */
    public static final String CPU_GAUGE = "PerformanceMonitor.cpuGauge";
    public static final String HEAP_MEMORY_GAUGE = "PerformanceMonitor.heapMemoryGauge";
    public static final String NON_HEAP_MEMORY_GAUGE = "PerformanceMonitor.nonHeapMemoryGauge";
    public static final String MAX_MEMORY_GAUGE = "PerformanceMonitor.maxMemoryGauge";
    public static final String USED_DISK_GAUGE = "PerformanceMonitor.usedDiskGauge";
    public static final String TOTAL_DISK_GAUGE = "PerformanceMonitor.totalDiskGauge";
    public static final String WAITING_THREADS_GAUGE = "PerformanceMonitor.waitingThreadsGauge";
    public static final String TIMED_WAITING_THREADS_GAUGE = "PerformanceMonitor.timedWaitingThreadsGauge";
    public static final String RUNNING_THREADS_GAUGE = "PerformanceMonitor.runningThreadsGauge";
    public static final String BLOCKED_THREADS_GAUGE = "PerformanceMonitor.blockedThreadsGauge";

    /**
     * State names compared against each thread's state string in updateThreads; threads in NEW or
     * TERMINATED state are not counted anywhere.
     */
    private static final String WAITING =  Thread.State.WAITING.toString();
    private static final String TIMED_WAITING =  Thread.State.TIMED_WAITING.toString();
    private static final String RUNNING =  Thread.State.RUNNABLE.toString();
    private static final String BLOCKED =  Thread.State.BLOCKED.toString();

    /** The number of processors, assumed constant */
    private int availableProcessors = ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    /** The timestamp when we last measured the CPU usage */
    private long lastSystemTime = 0;
    /** The CPU used by this process at lastSystemTime */
    private long lastProcessCpuTime = 0;
    /** The CPU usage as given for the last computation */
    private double lastCpuUsage = 0;

    private File dataDir;
    /**
     * Byte counts for the data directory's partition, holding 0 and 1 until the first
     * updateDiskUsage overwrites them.
     */
    private long diskUsed = 0;
    private long diskTotal = 1;

    /** Are per-thread stats available */
    private boolean threadInfoAvailable;
    /** Individual thread stats */
    private Map<Long, ThreadPerf> threads = new HashMap<Long, ThreadPerf>();
    /**
     * Per-state counts, rebuilt from zero on each updateThreads pass.
     */
    private int waitingThreadsCount = 0;
    private int timedWaitingThreadsCount = 0;
    private int blockedThreadsCount = 0;
    private int runningThreadsCount = 0;

    Gauge<Double> cpuGauge;
    Gauge<Double> heapMemoryGauge;
    Gauge<Double> nonHeapMemoryGauge;
    Gauge<Double> maxMemoryGauge;
    Gauge<Double> waitingThreadsGauge;
    Gauge<Double> timedWaitingThreadsGauge;
    Gauge<Double> blockedThreadsGauge;
    Gauge<Double> runningThreadsGauge;
    Gauge<Double> diskUsedGauge;
    Gauge<Double> diskTotalGauge;

    public PerformanceMonitor(GatewayContext context) {

        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        // Checked once here: per-thread CPU sampling and state counting run only if the JVM both
        // supports and has enabled thread CPU time.
        threadInfoAvailable = threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled();

        MetricRegistry registry = context.getMetricRegistry();
        MetricHistoryManager hm = context.getMetricHistoryManager();

        // getCpuUsage yields a fraction of all processors, so this gauge reports a percentage;
        // 0.375 becomes 37.5.
        cpuGauge = () -> getCpuUsage() * 100.0;
        // Only the CPU, heap and non-heap gauges are also handed to the history manager; the rest
        // go to the registry alone.
        hm.registerGauge(cpuGauge, CPU_GAUGE, 60000, 24 * 60);
        registry.register(CPU_GAUGE, cpuGauge);

        heapMemoryGauge = () -> (double) getCurrentMemoryUsage();
        hm.registerGauge(heapMemoryGauge, HEAP_MEMORY_GAUGE, 60000, 24 * 60);
        registry.register(HEAP_MEMORY_GAUGE, heapMemoryGauge);

        nonHeapMemoryGauge = () -> (double) getNonHeapMemoryUsage();
        hm.registerGauge(nonHeapMemoryGauge, NON_HEAP_MEMORY_GAUGE, 60000, 24 * 60);
        registry.register(NON_HEAP_MEMORY_GAUGE, nonHeapMemoryGauge);

        // Comes from MemoryUsage.getMax, which reports -1 when the heap maximum is undefined.
        maxMemoryGauge = () -> (double) getMaxMemory();
        registry.register(MAX_MEMORY_GAUGE, maxMemoryGauge);

        diskUsedGauge = () -> (double) getUsedDisk();
        registry.register(USED_DISK_GAUGE, diskUsedGauge);

        diskTotalGauge = () -> (double) getTotalDisk();
        registry.register(TOTAL_DISK_GAUGE, diskTotalGauge);

        waitingThreadsGauge = () -> (double) getWaitingThreadsCount();
        registry.register(WAITING_THREADS_GAUGE, waitingThreadsGauge);

        timedWaitingThreadsGauge = () -> (double) getTimedWaitingThreadsCount();
        registry.register(TIMED_WAITING_THREADS_GAUGE, timedWaitingThreadsGauge);

        runningThreadsGauge = () -> (double) getRunningThreadsCount();
        registry.register(RUNNING_THREADS_GAUGE, runningThreadsGauge);

        blockedThreadsGauge = () -> (double) getBlockedThreadsCount();
        registry.register(BLOCKED_THREADS_GAUGE, blockedThreadsGauge);

        // Disk figures are measured on the partition that holds this directory.
        dataDir = context.getSystemManager().getDataDir();
    }

    /**
     * Returns process CPU time over wall time since the last sample, divided by processor count.
     * The first call only records a baseline and returns 0. A call less than one second after the
     * last sample returns the cached value without touching any counters. Example: 3e9 ns of
     * process CPU over 2e9 ns elapsed gives 1.5, and with 4 processors the result is 0.375.
     */
    public synchronized double getCpuUsage()
    {
        if (lastSystemTime == 0)
        {
            baselineCounters();
            return 0;
        }

        long systemTime = System.nanoTime();
        long elapsed = (systemTime - lastSystemTime);


        if ( elapsed >= TimeUnit.SECONDS.toNanos(1) ) {
            long processCpuTime = 0;

            // Without the com.sun extension bean, processCpuTime stays 0 here and also stayed 0 in
            // the baseline, so the computed usage is 0.
            if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean)
            {
                processCpuTime = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime();
            }

            double cpuUsage = (double) (processCpuTime - lastProcessCpuTime) / elapsed;

            // The baseline moves only when a sample is taken, so the one-second floor counts from
            // the last real sample, not from the last call.
            lastSystemTime = systemTime;
            lastProcessCpuTime = processCpuTime;

            // Thread and disk refreshes ride on the CPU sample and share its elapsed time and
            // cadence.
            if (isThreadInfoAvailable())
            {
                updateThreads(elapsed);
            }

            updateDiskUsage();

            lastCpuUsage = cpuUsage / availableProcessors;
        }
        return lastCpuUsage;
    }

    /**
     * Update the thread count.
     */
    private synchronized void updateThreads(long elapsedTime)
    {
        // Runs inside getCpuUsage's lock; synchronized is reentrant, so acquiring the same lock
        // again here does not block.
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

        long [] idArr = threadBean.getAllThreadIds();
        List<Long> ids = new ArrayList<Long>(idArr.length);
        for (long id : idArr)
        {
            ids.add(id);
        }

        // Remove dead threads from our map
        threads.keySet().retainAll(ids);

        // Counts restart at zero, so they reflect only the threads in this snapshot.
        waitingThreadsCount = 0;
        timedWaitingThreadsCount = 0;
        blockedThreadsCount = 0;
        runningThreadsCount = 0;
        for (Long id : ids)
        {
            ThreadInfo info = threadBean.getThreadInfo(id.longValue());
            // A null means the thread ended after the id list was taken; it is then neither
            // counted nor given a CPU value.
            if (info == null)
            {
                continue;
            }
            String name = info.getThreadName();

            ThreadPerf perf = threads.get(id);
            // An id now carrying a different name gets a fresh entry with previous CPU 0, so its
            // first sample covers all CPU time the thread has used so far.
            if (perf == null || !StringUtils.equals(perf.getName(), name))
            {
                perf = new ThreadPerf(id, name);
                threads.put(id, perf);
            }

            long time = threadBean.getThreadCpuTime(id);
            long prev = perf.getPreviousCpu();
            // Share of total processor capacity over the interval, capped at 99.0; 1e9 ns of
            // thread CPU over 2e9 ns elapsed on 4 processors gives 0.125.
            double cpuUsage = Math.min(99.0, (double) (time - prev) / (elapsedTime * availableProcessors));
            perf.setCpu(cpuUsage);
            perf.setPreviousCpu(time);

            // Each thread adds to at most one count; each continue skips the remaining comparisons
            // once a state matches.
            String status = info.getThreadState().toString();
            if (WAITING.equals(status)) {
                waitingThreadsCount++;
                continue;
            }
            if (TIMED_WAITING.equals(status)) {
                timedWaitingThreadsCount++;
                continue;
            }
            if (RUNNING.equals(status)) {
                runningThreadsCount++;
                continue;
            }
            if (BLOCKED.equals(status)) {
                blockedThreadsCount++;
            }
        }
    }

    private synchronized void updateDiskUsage() {
        // Used space is total minus the space usable by this JVM, so space the file system
        // withholds from the JVM counts as used.
        diskUsed = dataDir.getTotalSpace() - dataDir.getUsableSpace();
        diskTotal = dataDir.getTotalSpace();
    }

    /**
     * Get the CPU usage for a given thread
     * @param threadId the thread to get the usage for
     * @return the usage, or -1 if the thread isn't found
     */
    public synchronized double getThreadCpuUsage(long threadId)
    {
        // Gives the share set by the last updateThreads pass; ids never seen or already pruned
        // give -1, as does every id when thread info is unavailable, since the map then stays
        // empty.
        ThreadPerf perf = threads.get(threadId);
        return perf == null ? -1 : perf.getCpu();
    }

    public boolean isThreadInfoAvailable()
    {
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
     * Initialize the usage counters for OperatingSystem and JVM
     */
    private void baselineCounters()
    {
        // Called only from the synchronized getCpuUsage, so it relies on that method's lock.
        lastSystemTime = System.nanoTime();
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean)
        {
            lastProcessCpuTime = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                    .getProcessCpuTime();
        }
    }

    public long getCurrentMemoryUsage()
    {
        // Bytes of heap in use, read live from the memory bean on every call with no caching.
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getHeapMemoryUsage().getUsed();
    }

    public long getNonHeapMemoryUsage()
    {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getNonHeapMemoryUsage().getUsed();
    }

    public long getMaxMemory()
    {
        MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
        return memoryBean.getHeapMemoryUsage().getMax();
    }

    /**
     * Return the values cached by the last updateDiskUsage, read under the same lock that method
     * writes them with.
     */
    private synchronized long getUsedDisk() {
        return diskUsed;
    }

    private synchronized long getTotalDisk() {
        return diskTotal;
    }

    /**
     * Per-thread record kept in threads by id: previousCpu is the thread's cumulative CPU
     * nanoseconds at the last pass, and cpu is the share derived from that.
     */
    private static class ThreadPerf {
        long id;
        String name;

        long previousCpu;
        double cpu;


        public ThreadPerf(long id, String name)
        {
            this.previousCpu = 0;
            this.id = id;
            this.name = name;
        }

        public long getId()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }

        public long getPreviousCpu()
        {
            return previousCpu;
        }

        public void setPreviousCpu(long previousCpu)
        {
            this.previousCpu = previousCpu;
        }


        public double getCpu()
        {
            return cpu;
        }

        public void setCpu(double cpu)
        {
            this.cpu = cpu;
        }

        @Override
        public String toString()
        {
            // Prints cpu to two decimal places followed by a percent sign; a stored 0.125 prints
            // as 0.13%.
            return String.format("Thread[%s]=%.2f%%", name, cpu);
        }
    }
}
