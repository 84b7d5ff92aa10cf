/*
 * Creates daemon threads, which do not keep the JVM alive once the other threads have ended, and
 * logs each new thread at trace level.
 */
package com.garvozo.ignition.launcher.common.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DaemonThreadFactory implements ThreadFactory {

    private LaunchLogger logger = LaunchLogger.newBuilder().build(DaemonThreadFactory.class);
    /**
     * Static, so the numbering is shared by every instance: the first thread is
     * gateway-info-bean-updater-thread-1, and the next ends in 2.
     */
    static final AtomicInteger poolNumber = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        String threadName = String.format("gateway-info-bean-updater-thread-%s", poolNumber.getAndIncrement());
        Thread thread = new Thread(r, threadName);
        thread.setDaemon(true);
        logger.tracef("New thread %s created", threadName);
        return thread;
    }

}
