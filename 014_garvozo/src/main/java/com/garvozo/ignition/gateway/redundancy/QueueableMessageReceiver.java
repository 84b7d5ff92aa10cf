package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.messages.MessageReceiver;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * A message receiver that allows messages to be held up in transit for a bounded period of time.
 */
public class QueueableMessageReceiver implements MessageReceiver {

    public static final int DEFAULT_TIMEOUT = 60000;

    boolean queueMessages;
    /**
     * Nothing in this class adds to this list, so it is empty unless filled from elsewhere in the
     * package.
     */
    LinkedList<Serializable> mq = new LinkedList<>();

    MessageReceiver sink;
    int timeout;


    /**
     * Construct with the default timeout
     *
     * @param sink the consumer to forward messages to once the lock is released.
     */
    public QueueableMessageReceiver(MessageReceiver sink) {
        this(sink, DEFAULT_TIMEOUT);
    }

    /**
     * Construct with an explicit timeout.
     *
     * @param sink    the consumer to forward messages to.
     * @param timeout how long, in milliseconds, a thread using this receiver will block
     *                if messages are locked. After this amount of time has elapsed a
     *                waiting thread gives up with a TimeoutException.
     */
    public QueueableMessageReceiver(MessageReceiver sink, int timeout) {
        this.sink = sink;
        this.timeout = timeout;
    }

    /**
     * Forward the message on to the sink, potentially blocking until the lock is returned or the timeout period elapses.
     *
     * @param msg the incoming message.
     */
    @Override
    public Serializable receiveCall(Serializable msg) throws Exception {
        long start = System.currentTimeMillis();
        //if messages are queued, then wait forever (realistically, until timeout) for them to be unqueued
        synchronized (this) {
            // The loop rechecks the flag after each wake, which guards against spurious wakeups
            // and notifyAll from other changes.
            while (queueMessages &&
                (System.currentTimeMillis() - start) < timeout) {
                // Waits slightly longer than the timeout, for example 63000 ms for the 60000 ms
                // default, so a single wait outlasts the deadline and the check that follows
                // decides.
                this.wait(Math.round(timeout * 1.05F));
            }

            // Throws only when still queued after the deadline; if unqueued in time, the call
            // passes through to the sink.
            if (queueMessages && (System.currentTimeMillis() - start) >= timeout) {
                throw new TimeoutException(); //throw a timeout exception if the timeoutElapses
            }
        }

        //if we dont throw an exception and bomb out, then pass through with no queuing.
        return sink.receiveCall(msg);
    }

    /**
     * Lock messages, and unlock pending ones
     *
     * @param queue true will lock messages, false will unlock messages.
     */
    public void setQueueMessages(boolean queue) {
        // Drained messages collect here, outside the lock, but this method never forwards them to
        // the sink.
        List<Serializable> toSink = new LinkedList<>();
        synchronized (this) {
            // Setting the same state again does nothing, so waiters are only notified on a real
            // change from queued to unqueued.
            if (queue != queueMessages) {
                if (queueMessages) {
                    //go from q to no q state
                    while (!mq.isEmpty()) {
                        toSink.add(mq.removeFirst());
                    }

                    // Wakes every thread blocked in receiveCall so each one rechecks the flag.
                    notifyAll();
                }

                queueMessages = queue;
            }
        }
    }
}
