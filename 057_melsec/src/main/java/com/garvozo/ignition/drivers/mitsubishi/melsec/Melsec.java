/*
 * Hands out one lazily built instance of each shared resource through synchronized getters, so
 * concurrent first callers get the same object instead of each building one.
 */
package com.garvozo.ignition.drivers.mitsubishi.melsec;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.HashedWheelTimer;

/**
 * The executors, event loop and wheel timer that Melsec clients share when their config names
 * none. Each is created on first use and lives as long as the process: its threads are daemons,
 * and clients must not shut them down.
 */
public final class Melsec {

    /**
     * All four fields are read and set only inside the synchronized getters, under the class lock.
     */
    private static ExecutorService sharedExecutor;
    private static ScheduledExecutorService sharedScheduler;
    private static NioEventLoopGroup sharedEventLoop;
    private static HashedWheelTimer sharedWheelTimer;

    /**
     * Only static members; no instances.
     */
    private Melsec() {
    }

    /**
     * A cached pool adds threads as tasks arrive and reuses idle ones.
     */
    public static synchronized ExecutorService sharedExecutor() {
        if (sharedExecutor == null) {
            sharedExecutor = Executors.newCachedThreadPool(daemonThreads("melsec-shared-executor"));
        }
        return sharedExecutor;
    }

    /**
     * One thread runs every scheduled task, so a long task delays the others.
     */
    public static synchronized ScheduledExecutorService sharedScheduler() {
        if (sharedScheduler == null) {
            sharedScheduler = Executors.newSingleThreadScheduledExecutor(
                daemonThreads("melsec-shared-scheduler"));
        }
        return sharedScheduler;
    }

    public static synchronized NioEventLoopGroup sharedEventLoop() {
        if (sharedEventLoop == null) {
            // A thread count of 0 lets Netty choose its default.
            sharedEventLoop = new NioEventLoopGroup(0, daemonThreads("melsec-netty-event-loop"));
        }
        return sharedEventLoop;
    }

    public static synchronized HashedWheelTimer sharedWheelTimer() {
        if (sharedWheelTimer == null) {
            sharedWheelTimer = new HashedWheelTimer(daemonThreads("melsec-netty-wheel-timer"));
        }
        return sharedWheelTimer;
    }

    private static ThreadFactory daemonThreads(String prefix) {
        // Each factory keeps its own counter, so thread names run prefix-0, prefix-1 and so on.
        AtomicLong count = new AtomicLong(0);
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.getAndIncrement());
            // Daemon threads do not keep the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        };
    }
}
