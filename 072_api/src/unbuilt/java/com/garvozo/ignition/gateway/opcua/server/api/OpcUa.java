/*
 * Holds process-wide thread pools, a coroutine dispatcher, an event loop and a timer for OPC UA
 * work, all created once when the class loads. Each thread factory names its threads with a prefix
 * and its own counter and makes them daemon threads. It also logs uncaught exceptions through
 * LOGGER and passes each thread to TPC.setSystem with "OPC".
 */
package com.garvozo.ignition.gateway.opcua.server.api;

import com.garvozo.ignition.common.execution.TPC;

import io.netty.channel.EventLoopGroup;
import io.netty.util.HashedWheelTimer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

import org.eclipse.milo.opcua.stack.core.Stack;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"AnonymousInnerClassMayBeStatic", "RedundantSuppression"})
public final class OpcUa {

    // No instances; every member is static.
    private OpcUa() {}

    private static final Logger LOGGER = LoggerFactory.getLogger(OpcUa.class);

    // A cached-pool setup: zero core threads, no upper bound and a SynchronousQueue hand each task
    // straight to an idle thread or a new one, and idle threads exit after 60 seconds.
    public static final ExecutorService SHARED_EXECUTOR = new ThreadPoolExecutor(
        0,
        Integer.MAX_VALUE,
        60L,
        TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        new ThreadFactory() {
            private final AtomicLong threadNumber = new AtomicLong(0L);

            @Override
            public Thread newThread(@NotNull Runnable runnable) {
                Thread thread = new Thread(runnable);
                // The counter starts at 0, so threads are named opc-ua-executor-0,
                // opc-ua-executor-1 and so on.
                thread.setName("opc-ua-executor-" + threadNumber.getAndIncrement());
                // Daemon threads do not keep the JVM running at exit.
                thread.setDaemon(true);
                // Without this handler, an exception that escapes a task would go to the default
                // handler and not to this logger.
                thread.setUncaughtExceptionHandler((t, e) ->
                    LOGGER.error("Uncaught Exception on OpcUa ExecutorService, thread='{}'", t.getName(), e));
                TPC.setSystem(thread, "OPC");
                return thread;
            }
        }
    );

    // The pool size equals the processor count, for example 8 threads on an 8-core host, and a
    // ScheduledThreadPoolExecutor does not grow beyond its core size.
    public static final ScheduledExecutorService SHARED_SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        new ThreadFactory() {
            private final AtomicLong threadNumber = new AtomicLong(0L);

            @Override
            public Thread newThread(@NotNull Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("opc-ua-scheduled-executor-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                    LOGGER.error("Uncaught Exception on OpcUa ScheduledExecutorService, thread='{}'", t.getName(), e));
                TPC.setSystem(thread, "OPC");
                return thread;
            }
        }
    );

    // Coroutines sent here run on SHARED_EXECUTOR threads, so this must be declared after that
    // field; otherwise static initialization would pass it null.
    public static final CoroutineDispatcher SHARED_DISPATCHER = ExecutorsKt.from(SHARED_EXECUTOR);

    // Reuses the event loop group from Milo's Stack instead of creating a new one.
    public static final EventLoopGroup SHARED_EVENT_LOOP = Stack.sharedEventLoop();

    // Netty's wheel timer runs its ticks on one worker thread from this factory, started when the
    // timer is first used.
    public static final HashedWheelTimer SHARED_WHEEL_TIMER = new HashedWheelTimer(
        new ThreadFactory() {
            private final AtomicLong threadNumber = new AtomicLong(0L);

            @Override
            public Thread newThread(@NotNull Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("opc-ua-netty-wheel-timer-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                    LOGGER.error("Uncaught Exception on OpcUa HashedWheelTimer, thread='{}'", t.getName(), e));
                TPC.setSystem(thread, "OPC");
                return thread;
            }
        }
    );
}
