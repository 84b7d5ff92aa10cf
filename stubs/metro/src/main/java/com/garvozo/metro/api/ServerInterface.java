// Stands in for com.garvozo.metro.api.ServerInterface of the gateway network library.
package com.garvozo.metro.api;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.BiConsumer;

/**
 * A server on the network, and the queues of messages to it.
 */
public interface ServerInterface {
    ServerId getServerAddress();

    ServerState getState();

    /**
     * Creates a queue from its properties ("name" is the id); a queue of that id that exists is
     * returned instead.
     */
    MessageQueue createQueue(Properties properties);

    void destroyQueue(MessageQueue queue);

    Optional<MessageQueue> getQueue(String queueId);

    List<MessageQueue> getAvailableQueues();

    /**
     * Sends data to the intent without waiting for an answer.
     */
    void post(String intentName, Object data);

    /**
     * Sends the message and hands the answer, or the error, to the callback.
     */
    <R> void send(Message message, BiConsumer<R, Throwable> callback);

    /**
     * Applies changed settings to the queue of that id, if it exists.
     */
    void updateQueueSettings(String queueId, Properties properties);

    /**
     * Applies an override of the settings of the queue of that id; null clears it.
     */
    void applyQueueOverride(String queueId, Properties properties);

    Collection<MessageStatistics> getOutgoingCallStatistics();

    Collection<MessageStatistics> getIncomingCallStatistics();
}
