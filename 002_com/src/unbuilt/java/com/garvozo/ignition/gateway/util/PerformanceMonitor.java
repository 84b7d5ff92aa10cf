/*
 * Samples JVM process CPU use, per-thread CPU use and heap memory through the platform management
 * beans. getCpuUsage is meant to be polled: the first call records a baseline and returns 0, and
 * each later call measures CPU time used since the previous call, divided by elapsed wall time and
 * processor count. When per-thread CPU time is supported and enabled, the same call refreshes the
 * per-thread table that getThreadCPUUsage reads, so thread figures change only when getCpuUsage
 * runs. The sampling methods are synchronized because they share the last-sample counters.
 */
package com.garvozo.ignition.gateway.util;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PerformanceMonitor {
    // Available operating system processors
    private int availableProcessors =
        ManagementFactory.getOperatingSystemMXBean().getAvailableProcessors();
    // System time last time we called getCpuUsage()
    private long lastSystemTime = 0;
    // Process cpu time last time we called getCpuUsage()
    private long lastProcessCpuTime = 0;
    // true if the jvm supports and has enabled per-thread cpu time
    private boolean threadInfoAvailable;

    /**
     * Per-thread samples keyed by thread id; entries are removed once their thread no longer
     * exists.
     */
    private Map<Long, ThreadPerf> threads = new HashMap<Long, ThreadPerf>();

    public PerformanceMonitor() {
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        threadInfoAvailable = threadBean.isThreadCpuTimeSupported() && threadBean.isThreadCpuTimeEnabled();
    }

    public synchronized double getCpuUsage() {
        // the first call only records the baseline
        if (lastSystemTime == 0) {
            baselineCounters();
            return 0;
        }
        final long systemTime = System.nanoTime();
        long timeDifference = systemTime - lastSystemTime;

        // get the process cpu time
        long processCpuTime = 0;
        // Process CPU time comes only from the com.sun.management bean; without it the value stays
        // 0 and usage reads 0.
        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
            processCpuTime = ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime();
        }

        // Both times are in nanoseconds. Example: 200 ms of CPU over 1 s elapsed on 4 processors
        // gives 0.2 / 4 = 0.05, where 1.0 means every processor is busy.
        double cpuUsage =
            ((double) (processCpuTime - lastProcessCpuTime)) / timeDifference;
        lastSystemTime = systemTime;
        lastProcessCpuTime = processCpuTime;

        if (isThreadInfoAvailable()) {
            updateThreads(timeDifference);
        }

        return cpuUsage / availableProcessors;
    }

    private synchronized void updateThreads(long elapsedTime) {
        final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        long[] idArr = threadBean.getAllThreadIds();
        List<Long> ids = new ArrayList<Long>(idArr.length);
        for (long id : idArr) {
            ids.add(id);
        }

        // Removes records of threads that have ended before the live ones are sampled.
        threads.keySet().retainAll(ids);
        for (Long id : ids) {
            ThreadInfo info = threadBean.getThreadInfo(id);
            // A thread can end between listing the ids and reading its info; such ids are skipped.
            if (info == null) continue;
            String name = info.getThreadName();

            ThreadPerf perf = threads.get(id);
            // A new record is made when the id is unseen or its name has changed. Its previous CPU
            // starts at 0, so its first sample counts all CPU time the thread has used so far.
            if (perf == null || !StringUtils.equals(perf.getName(), name)) {
                perf = new ThreadPerf(id, name);
                threads.put(id, perf);
            }
            long time = threadBean.getThreadCpuTime(id);
            long prev = perf.getPreviousCPU();
            // Example: 50 ms of thread CPU over 1 s on 2 processors gives 0.05 / 2 = 0.025; the
            // result is capped at 99.0.
            double cpuUsage = Math.min(99.0, (double) (time - prev) / (elapsedTime * availableProcessors));
            perf.setCpu(cpuUsage);
            perf.setPreviousCPU(time);
        }
    }

    /**
     * Returns -1 when the thread has not been sampled yet or has since ended.
     */
    public synchronized double getThreadCPUUsage(long threadId) {
        ThreadPerf perf = threads.get(threadId);
        return perf == null ? -1 : perf.getCpu();
    }

    public boolean isThreadInfoAvailable() {
        return threadInfoAvailable;
    }

    /**
     * Sets lastSystemTime to a non-zero value, which is how getCpuUsage tells later calls from the
     * first.
     */
    private void baselineCounters() {
        lastSystemTime = System.nanoTime();

        if (ManagementFactory.getOperatingSystemMXBean() instanceof OperatingSystemMXBean) {
            lastProcessCpuTime =
                ((OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getProcessCpuTime();
        }
    }

    public long getCurrentMemoryUsage() {
        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        // retrieve memory used for objects
        return memoryBean.getHeapMemoryUsage().getUsed();
    }

    /**
     * MemoryUsage reports -1 when the heap maximum is undefined.
     */
    public long getMaxMemory() {
        final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();

        // retrieve max amount of memory for objects
        return memoryBean.getHeapMemoryUsage().getMax();
    }

    private static class ThreadPerf {
        long id;
        String name;
        long previousCPU = 0;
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

        public long getPreviousCPU() {
            return previousCPU;
        }

        public void setPreviousCPU(long previousCPU) {
            this.previousCPU = previousCPU;
        }

        public double getCpu() {
            return cpu;
        }

        public void setCpu(double cpu) {
            this.cpu = cpu;
        }

        @Override
        public String toString() {
            return String.format("Thread[%s]=%.2f%%", name, cpu);
        }
    }
}
