/*
 * Process-wide concurrency resources for OPC UA work, held in static fields so all callers share
 * them: a cached thread pool, a scheduled pool sized to the processor count, a coroutine context
 * on the cached pool, the Milo stack's shared Netty event loop and a Netty wheel timer. Each pool
 * and the timer name threads with a prefix and counter, make them daemons and log uncaught
 * exceptions through one logger.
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

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;
import kotlinx.coroutines.ExecutorsKt;

import org.eclipse.milo.opcua.stack.core.Stack;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class OpcUa {

    private OpcUa() { /* unused */ }

    private static final Logger LOGGER = LoggerFactory.getLogger(OpcUa.class);

    /**
     * The same logger for the executors and timer of this package.
     */
    static final Logger logger = LOGGER;

    /**
     * With core size 0, no upper bound and a `SynchronousQueue` that holds nothing, each task goes
     * to a waiting idle thread or else to a new thread. Threads idle for 60 seconds exit, so an
     * unused pool holds no threads.
     */
    public static final ExecutorService SHARED_EXECUTOR = new ThreadPoolExecutor(
        0,
        Integer.MAX_VALUE,
        60L,
        TimeUnit.SECONDS,
        new SynchronousQueue<>(),
        new ThreadFactory() {
            // Names run `opc-ua-executor-0`, `opc-ua-executor-1` and so on; `getAndIncrement`
            // keeps them unique under concurrent creation.
            private final AtomicLong threadNumber = new AtomicLong(0);

            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("opc-ua-executor-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                    LOGGER.error(
                        "Uncaught Exception on OpcUa ExecutorService, thread='{}'",
                        t.getName(),
                        e
                    )
                );
                TPC.setSystem(thread, "OPC");
                return thread;
            }
        }
    );

    /**
     * The pool is fixed at one core thread per available processor, for example 8 on an
     * 8-processor machine. Delayed and periodic tasks wait in the executor's queue rather than
     * adding threads.
     */
    public static final ScheduledExecutorService SHARED_SCHEDULED_EXECUTOR = new ScheduledThreadPoolExecutor(
        Runtime.getRuntime().availableProcessors(),
        new ThreadFactory() {
            private final AtomicLong threadNumber = new AtomicLong(0);

            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("opc-ua-scheduled-executor-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                    LOGGER.error(
                        "Uncaught Exception on OpcUa ScheduledExecutorService, thread='{}'",
                        t.getName(),
                        e
                    )
                );
                TPC.setSystem(thread, "OPC");
                return thread;
            }
        }
    );

    /**
     * Static fields initialize in source order, so this must stay below `SHARED_EXECUTOR` or it
     * would be built from null.
     */
    public static final CoroutineDispatcher SHARED_DISPATCHER = ExecutorsKt.from(SHARED_EXECUTOR);

    /**
     * The same dispatcher under the name the device and connection classes use.
     */
    public static final CoroutineDispatcher DISPATCHER = SHARED_DISPATCHER;

    public static final CoroutineContext SHARED_COROUTINE_CONTEXT = SHARED_DISPATCHER.plus(
        CoroutineExceptionHandlerKt.CoroutineExceptionHandler((context, exception) -> {
            LOGGER.error("uncaught Exception on OpcUa CoroutineContext context={}", context, exception);
            return Unit.INSTANCE;
        })
    );

    public static final EventLoopGroup SHARED_EVENT_LOOP = Stack.sharedEventLoop();

    /**
     * Netty's default tick and wheel size apply; only the thread factory is supplied.
     */
    public static final HashedWheelTimer SHARED_WHEEL_TIMER = new HashedWheelTimer(
        new ThreadFactory() {
            private final AtomicLong threadNumber = new AtomicLong(0);

            @Override
            public Thread newThread(@NonNull Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("opc-ua-netty-wheel-timer-" + threadNumber.getAndIncrement());
                thread.setDaemon(true);
                thread.setUncaughtExceptionHandler((t, e) ->
                    LOGGER.error(
                        "Uncaught Exception on OpcUa HashedWheelTimer, thread='{}'",
                        t.getName(),
                        e
                    )
                );
                TPC.setSystem(thread, "OPC");
                return thread;
            }
        }
    );
}
