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

import org.jetbrains.annotations.NotNull;

/**
 * Associates a scope and a system with the threads that are doing the work.
 */
public class TPC {

    /**
     * Names of the systems a thread can be labeled with.
     */
    public static final class Systems {
        public static final String TAGS = "Tags";
        public static final String ALARMS = "Alarms";
        public static final String REDUNDANCY = "Redundancy";
        public static final String SCRIPTING = "Scripts";
        public static final String DATABASE = "Database";
        public static final String DEVICES = "Devices";
        public static final String MONITORING = "Monitoring";
        public static final String WebUI = "Web UI";
        public static final String WebAPI = "Web API";
        public static final String REPORTING = "Reporting";
        public static final String STORE_FORWARD = "Store-and-Forward";
    }

    /**
     * Bundled key-value pairs for this thread. Corresponds to a single Thread, weakly keyed.
     */
    public static class ThreadEntry {

        /**
         * Seconds that a just-unset scope or system is still reported, so work right after an
         * unset keeps its label.
         */
        private static final int RECENT_HOLD = 5;

        private volatile int scope = -1;
        private volatile int mostRecentScope = -1;
        private volatile long mostRecentScopeTS = 0;

        private volatile String system = null;
        private volatile String mostRecentSystem = null;
        private volatile long mostRecentSystemTS = 0;

        public int getScope() {
            // scope not set on this ThreadEntry
            if (scope < 0) {
                // Refer to the MRU if it's within RECENT_HOLD seconds
                if (mostRecentScope >= 0) {
                    // Differences of System.nanoTime are used so wall clock changes cannot stretch
                    // or cut the hold; for example a scope unset 3 seconds ago is still returned,
                    // one unset 6 seconds ago is not.
                    long secondsSinceLastSet = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mostRecentScopeTS);
                    if (secondsSinceLastSet < RECENT_HOLD) {
                        return mostRecentScope;
                    }
                }
                // MRU was set too long ago, or isn't set at all. Fall back to the global scope
                return ApplicationScope.getGlobalScope();
            }
            // scope was set on this ThreadEntry. Returns configured value.
            return scope;
        }

        public String getSystem() {
            if (system == null) {
                if (mostRecentSystem != null) {
                    long secondsSinceLastSet = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - mostRecentSystemTS);
                    if (secondsSinceLastSet < RECENT_HOLD) {
                        return mostRecentSystem;
                    }
                }
                // Callers always get a label, never null.
                return "None";
            } 
            return system;
        }

        /**
         * The current value is saved as most recent before the previous one is restored, so
         * getScope can fall back to it during the hold.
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

    /**
     * Restores the value that was set on the thread before the matching set call.
     */
    public interface TPCUnset {
        void unset();
    }

    /**
     * Weak keys drop an entry once its thread is collected, so short-lived threads leave nothing
     * behind; weak keys also compare threads by identity.
     */
    private static final LoadingCache<Thread, ThreadEntry> THREADS = CacheBuilder.newBuilder()
        .weakKeys()
        .build(new CacheLoader<Thread, ThreadEntry>() {
            @Override
            public ThreadEntry load(@NotNull Thread key) {
                return new ThreadEntry();
            }
        });

    public static TPCUnset setScope(int scope) {
        // The previous scope is captured before the new one is set, so nested set and unset pairs
        // unwind in reverse order.
        return new ScopeClosable(get()).set(scope);
    }

    public static TPCUnset setSystem(String system) {
        return new SystemClosable(get()).set(system);
    }

    /**
     * The entry belongs to another thread; the fields are volatile, so that thread sees the
     * change.
     */
    public static TPCUnset setSystem(Thread thread, String system) {
        return new SystemClosable(get(thread)).set(system);
    }

    /**
     * Schedules a task on {@code timer} that labels the timer's thread with the given system.
     * <p>
     * Example usage
     * <pre>
     *     public MyItem() {
     *          Timer newTimer = new Timer("Foo Timer", true);
     *          TPC.initTimer(newTimer, TPC.Systems.TAGS);
     *     }
     * </pre>
     *
     * @param timer The Timer to schedule the initialization task on immediately
     * @param system The system that the thread should be labeled with
     */
    public static void initTimer(Timer timer, String system) {
        // The task runs on the timer's own thread, so the system is set for that thread
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The returned unset is dropped, so the label stays for the timer thread's whole
                // life.
                TPC.setSystem(system);
            }
        }, 0);
    }

    private static ThreadEntry get() {
        return get(Thread.currentThread());
    }

    public static ThreadEntry get(Thread thread) {
        return THREADS.getUnchecked(thread);
    }

    /**
     * Creates a thread factory whose threads are labeled with the given system.
     *
     * @param name   thread name prefix
     * @param system a {@link Systems} value that best describes this factory
     * @return a new ThreadFactory that scopes threads to the provided system name
     */
    public static ThreadFactory newThreadFactory(String name, String system) {
        return new TPCThreadFactory(name, system);
    }

    private static class ScopeClosable implements TPCUnset {
        private final ThreadEntry entry;
        private final int previousScope;

        ScopeClosable(ThreadEntry entry) {
            this.entry = entry;
            // Read at construction, before set, so unset restores what was there before this pair.
            previousScope = entry.scope;
        }

        ScopeClosable set(int newScope) {
            entry.scope = newScope;
            return this;
        }

        @Override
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

        @Override
        public void unset() {
            entry.unsetSystem(previousSystem);
        }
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
            // The label is set before the thread is returned and started, so the thread is labeled
            // from its first instruction.
            TPC.get(thread).system = system;
            return thread;
        }
    }
}
