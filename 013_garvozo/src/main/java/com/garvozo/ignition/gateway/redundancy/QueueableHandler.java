/*
 * Gates calls to a wrapped RedundancyMessageHandler. While queueMessages is true, handle() waits
 * on this object's monitor until setQueueMessages(false) wakes it or its timeout runs out. Only
 * after that does it forward the message to the sink.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.garvozo.ignition.common.messages.RedundancyMessage;
import com.garvozo.ignition.common.messages.RedundancyMessageHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper around a RedundancyMessageHandler that holds back calls to handle()
 * while message queueing is switched on, failing them after the timeout.
 */
public class QueueableHandler implements RedundancyMessageHandler
{
    /**
     * In milliseconds, so the default is one minute.
     */
    public static final int DEFAULT_TIMEOUT = 60000;

    boolean queueMessages = false;
    LinkedList<RedundancyMessage> mq = new LinkedList<RedundancyMessage>();

    RedundancyMessageHandler sink;
    int timeout;

    public QueueableHandler(RedundancyMessageHandler sink) {
        this(sink,DEFAULT_TIMEOUT);
    }

    public QueueableHandler(RedundancyMessageHandler sink, int timeout) {
        this.sink = sink;
        this.timeout = timeout;
    }

    @Override
    public String handle(RedundancyMessage msg) throws Exception {

        long start = System.currentTimeMillis();

        synchronized (this) {
            // The loop rechecks the flag after each wake-up, which covers spurious wake-ups and
            // notifyAll. Each wait is bounded at 105% of the timeout, e.g. 63000 ms for 60000,
            // while the elapsed check still ends the loop at the timeout.
            while (queueMessages && (System.currentTimeMillis() - start) < timeout) {
                wait( Math.round(timeout * 1.05F) );
            }
            if (queueMessages && (System.currentTimeMillis() - start) >= timeout) {
                throw new TimeoutException();
            }
        }

        // Called outside the synchronized block, so a slow sink does not hold the monitor and
        // block setQueueMessages or other callers.
        return sink.handle(msg);
    }

    public void setQueueMessages(boolean q) {

        List<RedundancyMessage> toSink = new LinkedList<RedundancyMessage>();

        synchronized (this) {
            if (q != queueMessages) {

                if (!q && queueMessages) {

                    // Let all waiting handlers proceed and empty the queue.
                    notifyAll();
                    while (!mq.isEmpty()) {
                        toSink.add(mq.removeFirst());
                    }
                }

                queueMessages = q;
            }
        }
    }
}
