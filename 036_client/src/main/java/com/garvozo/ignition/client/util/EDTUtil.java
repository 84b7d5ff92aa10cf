/*
 * Helpers that move work onto the Swing event dispatch thread in several ways: after a delay,
 * after a thread ends, after a future completes, in deduplicated batches, or once a component is
 * first displayable. Delays use one daemon Timer, which is created on first use. A ClientLifecycle
 * listener cancels it on shutdown. The timer's tasks only post their work to the event thread.
 * Coalesced runnables share one queue guarded by qLock, which a ProcessQueue pass drains on the
 * event thread.
 */
package com.garvozo.ignition.client.util;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public class EDTUtil {

    private static Timer doLaterTimer;


    public static void invokeLater(Runnable runnable, int delay) {
        synchronized (EDTUtil.class) {
            initTimer();
            doLaterTimer.schedule(new DoLater(runnable), delay);
        }
    }


    /**
     * Runs the task on the event thread after the given thread ends.
     */
    public static void invokeAfterJoin(final Runnable runnable, final Thread thread) {
        // The event thread cannot join itself, so when the thread to wait for is the current event
        // thread, the task is simply queued behind the current event.
        if (EventQueue.isDispatchThread() && Thread.currentThread() == thread) {
            EventQueue.invokeLater(runnable);
        } else {
            // The helper thread blocks in join, so the caller never waits.
            Runnable joiner = () -> {
                try {
                    thread.join();
                } catch (InterruptedException ie) {
                    // run the task anyway
                }
                EventQueue.invokeLater(runnable);
            };
            new Thread(joiner, "invoke-after-join").start();
        }
    }

    public static <T> void invokeWhenComplete(CompletableFuture<T> future, BiConsumer<? super T, ? super Throwable> c) {
        // The callback gets the result and a null error, or a null result and the error, and
        // always runs on the event thread.
        future.whenComplete((v, t) -> EventQueue.invokeLater(() -> c.accept(v, t)));
    }


    private static void initTimer() {
        synchronized (EDTUtil.class) {
            if (doLaterTimer == null) {
                // A daemon timer does not keep the JVM alive. The shutdown listener is registered
                // again each time the timer has to be recreated after destroy.
                doLaterTimer = new Timer("InvokeLaterTimer", true);

                // Ensure that the timer is cancelled on client shutdown.
                ClientLifecycle.addListener(EDTUtil::destroy);
            }
        }
    }

    private static void destroy() {
        synchronized (EDTUtil.class) {
            if (doLaterTimer != null) {
                doLaterTimer.cancel();
                doLaterTimer = null;
            }
        }
    }


    /**
     * Runs on the timer thread and only posts the runnable, so user code never runs on the timer
     * thread.
     */
    private static class DoLater extends TimerTask {
        private final Runnable runnable;

        private DoLater(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            EventQueue.invokeLater(runnable);
        }
    }

    private static Queue<Runnable> coalesceQueue = new LinkedList<Runnable>();
    private final static Object qLock = new Object();
    private volatile static boolean processQueuePending = false;

    /**
     * The queue is drained under the lock, dropping repeats by equals. For example, A, B, A queued
     * gives a run of A then B. The flag is cleared before the lock is released, so a later
     * submission schedules a new pass. The runnables run outside the lock, so they may queue more
     * work without blocking.
     */
    private static class ProcessQueue implements Runnable {
        public void run() {
            List<Runnable> toRun;
            synchronized (qLock) {
                toRun = new ArrayList<Runnable>(coalesceQueue.size());
                while (!coalesceQueue.isEmpty()) {
                    Runnable r = coalesceQueue.poll();
                    if (!toRun.contains(r)) {
                        toRun.add(r);
                    }
                }
                processQueuePending = false;
            }
            for (Runnable r : toRun) {
                r.run();
            }
        }

    }

    /**
     * Calling the returned wrapper sends the inner runnable to the coalescing queue. Several calls
     * before the next pass then run it once.
     */
    public static Runnable memoize(Runnable runnable) {
        return new MemoizedRunner(runnable);
    }

    private static class MemoizedRunner implements Runnable {
        private final Runnable runnable;

        MemoizedRunner(Runnable runnable) {
            this.runnable = runnable;
        }

        public void run() {
            coalescingInvokeLater(runnable);
        }
    }


    public static void coalescingInvokeLater(Runnable runnable) {
        if (runnable == null)
            throw new NullPointerException("Cannot schedule null");

        synchronized (qLock) {
            coalesceQueue.add(runnable);
            if (!processQueuePending) {

                EventQueue.invokeLater(new ProcessQueue());
            }
        }
    }

    /**
     * The first submission while no pass is pending schedules one pass, either at once or after
     * delay ms through the timer. Later submissions join that batch. For example, three calls
     * within 200 ms with delay 200 give one pass.
     */
    public static void coalescingInvokeLater(Runnable runnable, int delay) {
        if (runnable == null) {
            throw new NullPointerException("Cannot schedule null");
        }

        synchronized (qLock) {
            coalesceQueue.add(runnable);
            if (!processQueuePending) {
                if (delay <= 0) {
                    EventQueue.invokeLater(new ProcessQueue());
                } else {
                    invokeLater(new ProcessQueue(), delay);
                }
                processQueuePending = true;
            }
        }
    }

    public static void invokeAfterFirstDisplayed(Component component, Runnable task) {
        // A component that is already displayable gets the task queued right away, without a
        // listener.
        if (component.isDisplayable()) {
            EventQueue.invokeLater(task);
        } else {
            component.addHierarchyListener(new FirstDisplayedListener(task));
        }
    }

    private static class FirstDisplayedListener implements HierarchyListener {
        private final Runnable task;
        private boolean displayed = false;

        public FirstDisplayedListener(Runnable task) {
            this.task = task;
        }

        public void hierarchyChanged(HierarchyEvent e) {
            long flags = e.getChangeFlags();
            // Only the first change that makes the component displayable counts; the flag keeps
            // later hierarchy events from running the task again.
            if (!displayed &&
                    (flags & HierarchyEvent.DISPLAYABILITY_CHANGED) != 0 &&
                    ((Component)e.getSource()).isDisplayable()) {
                displayed = true;
                EventQueue.invokeLater(evenLater);
            }
        }

        /**
         * The task is posted twice in a row, so it runs after the events queued while the
         * component became displayable.
         */
        private Runnable evenLater = new Runnable() {
            public void run() {
                EventQueue.invokeLater(task);
            }
        };
    }

}
