/*
 * Creates daemon threads named from a format string with a counter starting at 1, so pools built
 * on it do not keep the JVM running. With "connectable-gateway-service-thread-%s", the first two
 * threads are named with suffixes -1 and -2.
 */
package com.garvozo.ignition.launcher.common.service;

import com.garvozo.ignition.launcher.common.utils.LaunchLogger;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DaemonThreadFactory
        implements ThreadFactory {

    private final LaunchLogger logger = LaunchLogger.newBuilder().build( DaemonThreadFactory.class );

    private final AtomicInteger poolNumber = new AtomicInteger( 1 );
    private final ThreadGroup group;
    private final String nameFormat;

    public DaemonThreadFactory( String nameFormat ) {
        this.nameFormat = nameFormat;
        // New threads join the group of the thread that constructed the factory.
        this.group = Thread.currentThread().getThreadGroup();
    }

    @Override
    public Thread newThread( Runnable r ) {
        String threadName = String.format( nameFormat, poolNumber.getAndIncrement() );
        Thread thread = new Thread( group, r, threadName );
        thread.setDaemon( true );
        logger.tracef( "New thread %s created", threadName );
        return thread;
    }
}
