/*
 * Builds a JSON snapshot of every live JVM thread for diagnostics, under a platform "version"
 * property and an optional "deadlocks" array. threadDump captures all threads through the JMX
 * thread bean, sorts them by name and writes one object per thread with its state, CPU usage, held
 * locks, blocker and stack frames. Each private extension helper returns null when it has nothing
 * to report, so the matching key is left out instead of holding an empty array.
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
import java.lang.management.MonitorInfo
import java.lang.management.ThreadInfo
import java.lang.management.ThreadMXBean
import java.util.Comparator
import java.util.function.Function

private inline fun buildJsonObject(block: JsonObject.() -> Unit): JsonObject = JsonObject().apply(block)
private inline fun buildJsonArray(block: JsonArray.() -> Unit): JsonArray = JsonArray().apply(block)

/**
 * Orders threads by name, ignoring case, so "main" and "Main" sort together.
 */
private val threadComparator: Comparator<ThreadInfo> =
    Comparator.comparing(ThreadInfo::getThreadName, String.CASE_INSENSITIVE_ORDER)

private val Thread.context: TPC.ThreadEntry
    get() = TPC.get(this)

fun threadDump(cpuUsageSupplier: Function<ThreadInfo, Double>?): JsonObject {
    val threadMXBean = ManagementFactory.getThreadMXBean()

    // Maps thread id to the live Thread so each ThreadInfo can be matched back for its TPC
    // context; a thread that exits between this call and the dump finds no entry and gets no
    // system or scope.
    val threadMap = Thread.getAllStackTraces().keys.associateByTo(HashMap(), { it.id })

    return buildJsonObject {
        val util = BundleUtil.get()
        addProperty("version", util.platformVersion.toParseableString())

        threadMXBean.getDeadlocks()?.let {
            add("deadlocks", it)
        }

        // Requests locked monitors and synchronizers and caps each stack at 100 frames.
        val threads = threadMXBean
            .dumpAllThreads(true, true, 100)
            .also { it.sortWith(threadComparator) }

        add("threads", buildJsonArray {
            for (threadInfo in threads) {
                val readerJson = buildJsonObject {
                    addProperty("name", threadInfo.threadName)
                    addProperty("id", threadInfo.threadId)
                    addProperty("state", threadInfo.threadState.name)
                    addProperty("daemon", threadInfo.isDaemon)

                    // System and scope from the thread's TPC context
                    threadMap[threadInfo.threadId]?.let { thread ->
                        val context = thread.context
                        addProperty("system", context.system)
                        addProperty("scope", ApplicationScope.toString(context.scope))
                    }

                    // Negative readings are clamped, so -1.0 is written as 0.0; a null supplier or
                    // a null result omits cpuUsage.
                    cpuUsageSupplier?.apply(threadInfo)?.let {
                        addProperty("cpuUsage", it.coerceAtLeast(0.0))
                    }

                    threadInfo.getMonitors()?.let {
                        add("lockedMonitors", it)
                    }
                    threadInfo.getSynchronizers()?.let {
                        add("lockedSynchronizers", it)
                    }
                    threadInfo.getBlocker()?.let {
                        add("waitingFor", it)
                    }
                    threadInfo.getStacktrace()?.let {
                        add("stacktrace", it)
                    }
                }
                add(readerJson)
            }
        })
    }
}

private fun ThreadMXBean.getDeadlocks(): JsonArray? {
    val deadlocks = findDeadlockedThreads()

    // findDeadlockedThreads returns null when no threads are deadlocked; the empty check covers an
    // empty array as well.
    if (deadlocks.isNullOrEmpty())
        return null

    // Sorting the ids ascending keeps the output order steady across dumps.
    deadlocks.sort()
    return buildJsonArray {
        for (deadlockId in deadlocks) {
            add(deadlockId)
        }
    }
}

private fun ThreadInfo.getMonitors(): JsonArray? {
    if (lockedMonitors.isEmpty()) return null
    return buildJsonArray {
        for (monitor in lockedMonitors) {
            val monitorJson = buildJsonObject {
                addProperty("lock", monitor.toString())
                // The frame is written only when the monitor reports the stack frame that locked
                // it.
                monitor.lockedStackFrame?.let { addProperty("frame", it.toString()) }
            }
            add(monitorJson)
        }
    }
}

private fun ThreadInfo.getSynchronizers(): JsonArray? {
    if (lockedSynchronizers.isEmpty()) return null
    return buildJsonArray {
        for (lock in lockedSynchronizers) {
            add(lock.toString())
        }
    }
}

private fun ThreadInfo.getBlocker(): JsonObject? {
    val lockInfo = lockInfo ?: return null
    return buildJsonObject {
        addProperty("lock", lockInfo.toString())
        // An id of -1 means no thread owns the lock, so owner is left out.
        if (lockOwnerId != -1L) {
            addProperty("owner", lockOwnerId)
        }
    }
}

private fun ThreadInfo.getStacktrace(): JsonArray? {
    // The stack holds at most 100 frames because of the depth cap passed to dumpAllThreads.
    if (stackTrace.isEmpty()) return null
    return buildJsonArray {
        for (element in stackTrace) {
            add(element.toString())
        }
    }
}
