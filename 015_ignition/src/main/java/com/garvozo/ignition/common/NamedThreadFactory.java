package com.garvozo.ignition.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory that names its threads after the pool they serve ({@code name-1}, {@code name-2}, ...), so they
 * can be told apart in thread dumps and logs.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    /**
     * Shared by every thread the factory makes, so numbers start at 1 and stay distinct even when
     * threads are created concurrently.
     */
    private final AtomicInteger threadCount = new AtomicInteger();

    /**
     * Creates a factory for non-daemon threads.
     */
    public NamedThreadFactory(String name) {
        this(name, false);
    }

    /**
     * @param name   prefix of the thread names
     * @param daemon whether the threads are daemon threads, which do not keep the JVM alive
     */
    public NamedThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, name + "-" + threadCount.incrementAndGet());
        // Set every time, since a new Thread otherwise copies the daemon flag of the thread that
        // creates it.
        thread.setDaemon(daemon);
        return thread;
    }
}
