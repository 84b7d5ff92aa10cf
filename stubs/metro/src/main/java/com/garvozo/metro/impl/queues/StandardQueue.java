// Stands in for com.garvozo.metro.impl.queues.StandardQueue of the gateway network library.
package com.garvozo.metro.impl.queues;

import java.util.Properties;

/**
 * The plain first-in, first-out message queue.
 */
public class StandardQueue extends AbstractQueue {
    public StandardQueue(Properties properties) {
        super(properties);
    }
}
