package com.garvozo.ignition.launcher.common.service;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory of a single-thread executor: its thread gets the given name and is a daemon, so
 * it never keeps the JVM alive. Should the executor replace a thread that died, the new one gets
 * the same name.
 */
public class SingleUserThreadFactory implements ThreadFactory {

    private final String threadName;

    public SingleUserThreadFactory(String threadName) {
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread thread = new Thread(r, threadName);
        // Has to be set here, before the executor starts the thread; setting it on a started
        // thread throws IllegalThreadStateException.
        thread.setDaemon(true);
        return thread;
    }
}
