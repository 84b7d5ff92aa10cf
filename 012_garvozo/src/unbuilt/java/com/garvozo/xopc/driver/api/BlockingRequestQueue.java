package com.garvozo.xopc.driver.api;

import com.google.common.base.Optional;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.xopc.driver.api.requests.Request;
import com.garvozo.xopc.driver.api.requests.RequestPriority;

import java.util.LinkedList;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A queue data structure that combines the functionality of
 * LinkedBlockingQueue and PriorityBlockingQueue, modified to
 * suit the need for the OPC Driver.
 *
 * @param <T> Any request that is also a Comparable.
 */
public class BlockingRequestQueue<T extends Request<?> & Comparable<T>> {
    /**
     * Critical priority requests are placed here. Critical priority
     * requests are always delivered first.
     */
    private final Queue<T> criticalPriorityQueue;

    /**
     * High priority requests are placed here. High priority requests
     * are delivered after critical priority ones, with a low priority
     * request let through every highPerLow high priority requests.
     */
    private final Queue<T> highPriorityQueue;

    /**
     * Low priority requests are placed here.
     */
    private final Queue<T> lowPriorityQueue;

    /**
     * Number of requests in the queue.
     */
    private final AtomicInteger count;

    //lock and condition for the blocking functionality
    private final ReentrantLock lock;
    /**
     * Signalled once per insert. Because the queue is expected to have a single taker, signal() is
     * enough and signalAll() is not needed.
     */
    private final Condition notEmpty;

    /**
     * Ratio of high priority requests to deliver before a low priority request
     * can be delivered.
     */
    private final int highPerLow;

    /**
     * Counts consecutive high requests sent while low requests were waiting. It is reset whenever
     * a low request is taken.
     */
    private int highCount = 0;

    public BlockingRequestQueue() {
        this(10);
    }

    public BlockingRequestQueue(int highPerLow) {
        this.highPerLow = highPerLow;
        this.criticalPriorityQueue = new LinkedList<>();
        this.highPriorityQueue = new LinkedList<>();
        // Only the low queue is ordered by compareTo(), meaning earliest ideal send time first.
        // The critical and high queues are plain FIFO.
        this.lowPriorityQueue = new PriorityQueue<>();

        this.count = new AtomicInteger();
        this.lock = new ReentrantLock();
        this.notEmpty = lock.newCondition();
    }

    /**
     * Add an item to the Queue at the position based on its priority.
     */
    public void put(T item) {
        lock.lock();
        try {
            insertRequest(item);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Inserts the request to the queue.
     */
    private void insertRequest(T item) {
        RequestPriority priority = item.getPriority();
        switch (priority) {
            case CRITICAL:
                criticalPriorityQueue.add(item);
                break;
            case HIGH:
                highPriorityQueue.add(item);
                break;
            default:
                lowPriorityQueue.add(item);
        }
        count.incrementAndGet();
        // The signal is sent while the lock is held, which Condition requires.
        notEmpty.signal(); //if anyone is blocked (i.e. waiting for notEmpty),
        //they can now take something from queue.
    }

    /**
     * Returns the next request immediately if one exists, or absent.
     *
     * @return the next request immediately if one exists, or absent.
     * @throws InterruptedException Thrown if working thread is interrupted during the method.
     */
    public Optional<T> takeNow() throws InterruptedException{
        lock.lockInterruptibly();
        try {
            return (count.get() > 0) ? Optional.of(nextRequest()) : Optional.absent();
        } finally {
            lock.unlock();
        }
    }

    public T take() throws InterruptedException {
        lock.lockInterruptibly();
        try {
            waitForNext();
            return nextRequest();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Pause until there is something with which we can proceed.
     *
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    private void waitForNext() throws InterruptedException {
        while (count.get() == 0) {
            try {
                notEmpty.await();
            } catch (InterruptedException ie) {
                // Passes the signal on so that another waiter does not miss an item whose signal
                // was used up by this interrupted thread.
                notEmpty.signal(); //propagate that we were interrupted
                throw ie;
            }
        }
    }

    /**
     * Returns the next request.
     *
     * @return the next request.
     */
    private T nextRequest() {
        // Callers check count>0 under the lock before calling, so the decrement never goes below
        // zero.
        count.decrementAndGet();

        if (!criticalPriorityQueue.isEmpty()) {
            return criticalPriorityQueue.poll();
        }
        else {
            boolean highEmpty = highPriorityQueue.isEmpty();
            boolean lowEmpty = lowPriorityQueue.isEmpty();

            if (!lowEmpty && !highEmpty) {
                T request;
                // With the default highPerLow=10, the order while both queues have items is 10
                // high requests, then 1 low request, then the cycle repeats.
                if (highCount < highPerLow) {
                    request = highPriorityQueue.poll();
                    highCount += 1;
                }
                else {
                    request = lowPriorityQueue.poll();
                    highCount = 0;
                }
                return request;
            }
            else if (lowEmpty && !highEmpty) {
                return highPriorityQueue.poll();
            }
            else if (!lowEmpty && highEmpty) {
                highCount = 0;
                return lowPriorityQueue.poll();
            }
            else { //unreachable... we should have hit count==0 earlier
                throw new RuntimeException("BlockingRequestQueue integrity error.");
            }
        }
    }

    public void clear() {
        lock.lock();
        try {
            criticalPriorityQueue.clear();
            highPriorityQueue.clear();
            lowPriorityQueue.clear();
            count.set(0);
        } finally {
            lock.unlock();
        }
    }

    public void logState(LoggerEx log) {
        if (log.isDebugEnabled()) {
            lock.lock();
            try {
                log.debug(String.format("Critical count: %s", criticalPriorityQueue.size()));
                log.debug(String.format("High count: %s", highPriorityQueue.size()));
                log.debug(String.format("Low count: %s", lowPriorityQueue.size()));
            } finally {
                lock.unlock();
            }
        }
    }

    public int size() {
        return count.get();
    }
}
