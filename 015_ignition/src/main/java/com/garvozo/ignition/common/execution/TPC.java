/*
 * Tracks a scope number and a system label for each thread, kept in a Guava cache keyed weakly by
 * Thread, so an entry is created on first lookup and can be dropped once its thread is collected.
 * Setters change the entry of the current thread or of a given one and return a TPCUnset handle
 * that restores the earlier value. Getters fall back to the last unset value for five seconds,
 * then to a default.
 */
package com.garvozo.ignition.common.execution;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.NamedThreadFactory;
import com.garvozo.ignition.common.model.ApplicationScope;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.NonNull;

/**
 * Utility class for managing thread properties, specifically the 'system' the thread is operating within.
 */
public class TPC {

    /**
     * A static list of the names of the systems that work alongside TPC to provide thread context information. Used to
     * identify the system a thread belongs to.
     */
    public final static class Systems {
        public static final String TAGS = "Tags";
        public static final String ALARMS = "Alarms";
        public static final String REDUNDANCY = "Redundancy";
        public static final String SCRIPTING = "Scripts";
        public static final String DATABASE = "Database";
        public static final String OPC = "OPC";
        public static final String MONITORING = "Monitoring";
        public static final String WebUI = "Web UI";
        public static final String WebAPI = "Web API";
        public static final String REPORTING = "Reporting";
        public static final String STORE_FORWARD = "Store-and-Forward";
        /**
         * Returned by getSystem when no system is set and none was unset in the last five seconds.
         */
        public static final String UNCLASSIFIED = "None";
        public static final String FILESYSTEM = "Filesystem";
        public static final String GATEWAY_NETWORK = "Gateway Network";
        public static final String PLATFORM = "Platform";

        @Deprecated
        public static final String DEVICES = OPC;
    }

    /**
     * weakKeys makes the cache compare threads by identity and keeps no thread alive; the loader
     * gives each new thread a blank entry with scope -1 and no system.
     */
    private static final LoadingCache<Thread, ThreadEntry> THREADS =
        CacheBuilder.newBuilder()
            .weakKeys()
            .build(new CacheLoader<>() {
                @Override
                public ThreadEntry load(@NonNull Thread key) {
                    return new ThreadEntry();
                }
            });

    /**
     * Handles must be unset in reverse order: each restores the value read when it was made, so
     * unsetting an outer handle before an inner one leaves the inner handle's stale previous value
     * in place.
     */
    public static TPCUnset setScope(int scope) {
        return new ScopeClosable(get()).set(scope);
    }

    public static TPCUnset setSystem(String system) {
        return new SystemClosable(get()).set(system);
    }

    /**
     * Writes another thread's entry; the volatile fields make the change visible to that thread.
     */
    public static TPCUnset setSystem(Thread thread, String system) {
        return new SystemClosable(get(thread)).set(system);
    }

    /**
     * Sets the {@link #setSystem(String) system} of the timer's thread by scheduling an immediate task on it.
     */
    public static void initTimer(Timer timer, String system) {
        // A zero delay runs the task on the timer's own thread, so the current-thread setter
        // labels that thread; the returned handle is dropped, so the label stays.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TPC.setSystem(system);
            }
        }, 0L);
    }

    private static ThreadEntry get() {
        return get(Thread.currentThread());
    }

    public static ThreadEntry get(Thread thread) {
        return THREADS.getUnchecked(thread);
    }

    public static class ThreadEntry {

        /**
         * Seconds a value stays readable after unset; elapsed time is cut to whole seconds, so a
         * value unset 4.9 s ago is still returned and one unset 5.0 s ago is not.
         */
        private static final int RECENT_HOLD = 5;

        private volatile int scope = -1;
        private volatile int mostRecentScope = -1;
        private volatile long mostRecentScopeTS = 0L;

        private volatile String system = null;
        private volatile String mostRecentSystem = null;
        private volatile long mostRecentSystemTS = 0L;

        public int getScope() {
            // Negative means unset. Example: set 3 over -1, then unset; for under five seconds
            // this returns 3, and after that the global scope.
            if (scope < 0) {
                // Let's default recently unset values, may be slightly inaccurate but should be closer than global
                if (mostRecentScope >= 0
                    && TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mostRecentScopeTS) < RECENT_HOLD) {
                    return mostRecentScope;
                }
                return ApplicationScope.getGlobalScope();
            } else {
                return scope;
            }
        }

        public String getSystem() {
            if (system == null) {
                if (mostRecentSystem != null
                    && TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mostRecentSystemTS) < RECENT_HOLD) {
                    return mostRecentSystem;
                } else {
                    return Systems.UNCLASSIFIED;
                }
            } else {
                return system;
            }
        }

        /**
         * Records the value being replaced and the time, then restores the previous value; these
         * are three separate volatile writes, not one atomic change.
         */
        void unsetScope(int previous) {
            mostRecentScope = scope;
            mostRecentScopeTS = System.nanoTime();
            scope = previous;
        }

        void unsetSystem(String previous) {
            mostRecentSystem = system;
            mostRecentSystemTS = System.nanoTime();
            system = previous;
        }
    }

    public static ThreadFactory newThreadFactory(String name, String system) {
        return new TPCThreadFactory(name, system);
    }

    private static class TPCThreadFactory extends NamedThreadFactory {
        private final String system;

        TPCThreadFactory(String name, String system) {
            super(name, true);
            this.system = system;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = super.newThread(r);
            // Labels the thread before it is returned and so before it runs; no handle is made, so
            // the label stays until something replaces it.
            TPC.get(thread).system = system;
            return thread;
        }
    }


    public interface TPCUnset {
        void unset();
    }

    private static class ScopeClosable implements TPCUnset {
        private final ThreadEntry entry;
        private final int previousScope;

        ScopeClosable(ThreadEntry entry) {
            this.entry = entry;
            // Read at construction, before set changes the field, so unset goes back to the value
            // in place when the handle was made.
            previousScope = entry.scope;
        }

        ScopeClosable set(int newScope) {
            entry.scope = newScope;
            return this;
        }

        public void unset() {
            entry.unsetScope(previousScope);
        }
    }

    private static class SystemClosable implements TPCUnset {
        private final ThreadEntry entry;
        private final String previousSystem;

        SystemClosable(ThreadEntry entry) {
            this.entry = entry;
            previousSystem = entry.system;
        }

        SystemClosable set(String newSystem) {
            entry.system = newSystem;
            return this;
        }

        public void unset() {
            entry.unsetSystem(previousSystem);
        }
    }
}
