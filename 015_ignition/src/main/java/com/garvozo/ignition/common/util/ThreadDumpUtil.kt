/*
 * Builds a JSON snapshot of every live JVM thread for diagnostics. The snapshot holds the platform
 * version, any deadlocked thread ids, and one object per thread sorted by name. threadDump drives
 * the flow: it takes ThreadInfo records from the ThreadMXBean and passes each to private helpers.
 * Each helper returns null when it has nothing to report, so empty sections are left out rather
 * than written as empty arrays. Live Thread objects are looked up by id to attach TPC context, and
 * an optional caller-supplied function adds per-thread CPU usage.
 */
@file:JvmName("ThreadDumpUtil")

package com.garvozo.ignition.common.util

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.execution.TPC
import com.garvozo.ignition.common.gson.JsonArray
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.model.ApplicationScope

import java.lang.management.LockInfo
import java.lang.management.ManagementFactory
import java.lang.management.ThreadInfo
import java.lang.management.ThreadMXBean
import java.util.Comparator
import java.util.function.Function

// Comparator to sort a list of ThreadInfo by their thread names ignoring case
private val threadComparator: Comparator<ThreadInfo> = Comparator.comparing(
    ThreadInfo::getThreadName,
    String.CASE_INSENSITIVE_ORDER,
)

private val Thread.context: TPC.ThreadEntry
    get() = TPC.get(this)

/**
 * Produce a JSON thread dump of all live threads, optionally including the CPU usage of each thread.
 */
fun threadDump(cpuUsageSupplier: Function<ThreadInfo, Double?>?): JsonObject {
    // ThreadInfo ids from this bean are the same values as Thread.id, which is what lets threadMap
    // be keyed by id and matched against each ThreadInfo below.
    val manager = ManagementFactory.getThreadMXBean()

    // Build a map of Thread Ids to Threads so that we can gather context info
    val threadMap = Thread.getAllStackTraces().entries.associate { (thread, _) -> thread.id to thread }

    return buildJsonObject {
        // Version
        addProperty(
            "version",
            BundleUtil.get().platformVersion.toParseableString(),
        )

        // Report any deadlocks
        getDeadlocks(manager)?.let { add("deadlocks", it) }

        // The two true flags ask for locked monitors and ownable synchronizers, which getMonitors
        // and getSynchronizers read later; 100 caps each stack trace at that many frames.
        val threads = manager.dumpAllThreads(true, true, 100)
        // Sorts the array in place, so names "worker", "Pool-1" and "main" come out as main,
        // Pool-1, worker regardless of case.
        threads.sortWith(threadComparator)

        // Build the individual thread info
        add(
            "threads",
            buildJsonArray {
                for (info in threads) {
                    add(
                        buildJsonObject {
                            // Thread name and ID
                            addProperty("name", info.threadName)
                            addProperty("id", info.threadId)

                            // Thread state information
                            addProperty("state", info.threadState.name)
                            addProperty("daemon", info.isDaemon)

                            // Ignition system context, if this is an Ignition managed thread
                            threadMap[info.threadId]?.context?.also { entry ->
                                addProperty("system", entry.system)
                                addProperty(
                                    "scope",
                                    ApplicationScope.toString(entry.scope),
                                )
                            }

                            // Report CPU usage, if it's available
                            cpuUsageSupplier
                                ?.apply(info)
                                ?.also { cpu ->
                                    // Cap the reported CPU usage at 0+
                                    addProperty(
                                        "cpuUsage",
                                        cpu.coerceAtLeast(0.0),
                                    )
                                }

                            // Report any locked monitors
                            getMonitors(info)?.let { add("lockedMonitors", it) }

                            // Report any locked synchronizers
                            getSynchronizers(info)?.let { add("lockedSynchronizers", it) }

                            // Report any blocking lock
                            getBlocker(info)?.let { add("waitingFor", it) }

                            // Report stack-trace
                            getStacktrace(info)?.let { add("stacktrace", it) }
                        },
                    )
                }
            },
        )
    }
}

/**
 * findDeadlockedThreads returns null when no thread is deadlocked; both null and empty yield null,
 * so the "deadlocks" key is only written when there is something to report.
 */
private fun getDeadlocks(manager: ThreadMXBean): JsonArray? {
    val deadlocked = manager.findDeadlockedThreads()
    if (deadlocked == null || deadlocked.isEmpty()) return null

    // Sorting the ids keeps the output order stable between dumps, e.g. ids 42 and 17 are written
    // as [17, 42].
    deadlocked.sort()
    return buildJsonArray {
        for (id in deadlocked) {
            add(id)
        }
    }
}

/**
 * Each entry pairs the monitor with the stack frame that locked it when one is known; an empty
 * array returns null so "lockedMonitors" is omitted.
 */
private fun getMonitors(info: ThreadInfo): JsonArray? {
    val monitors = info.lockedMonitors
    if (monitors.isEmpty()) return null

    return buildJsonArray {
        for (monitor in monitors) {
            add(
                buildJsonObject {
                    addProperty("lock", monitor.toString())
                    monitor.lockedStackFrame?.also {
                        addProperty("frame", it.toString())
                    }
                },
            )
        }
    }
}

/**
 * Follows the same null-when-empty rule as getMonitors, but writes each synchronizer only as its
 * string form, with no frame.
 */
private fun getSynchronizers(info: ThreadInfo): JsonArray? =
    info.lockedSynchronizers
        .takeIf(Array<LockInfo>::isNotEmpty)
        ?.let { synchronizers ->
            buildJsonArray {
                for (synchronizer in synchronizers) {
                    add(synchronizer.toString())
                }
            }
        }

/**
 * lockInfo is null when the thread is not blocked or waiting on anything, so "waitingFor" only
 * appears for threads that are.
 */
private fun getBlocker(info: ThreadInfo): JsonObject? {
    val blockerInfo = info.lockInfo ?: return null

    return buildJsonObject {
        addProperty("lock", blockerInfo.toString())
        // lockOwnerId is -1 when no thread owns the lock being waited on, so "owner" is written
        // only when an owning thread id exists.
        if (info.lockOwnerId != -1L) {
            addProperty("owner", info.lockOwnerId)
        }
    }
}

/**
 * A null or zero-length stack, as some threads report, is treated alike and leaves "stacktrace"
 * out.
 */
private fun getStacktrace(info: ThreadInfo): JsonArray? {
    val stack = info.stackTrace?.takeIf { it.isNotEmpty() } ?: return null
    return buildJsonArray {
        for (line in stack) {
            add(line.toString())
        }
    }
}
