package com.garvozo.ignition.common.messages;

/**
 * Callback for received redundancy messages.
 */
public interface RedundancyMessageHandler<T> {

    /**
     * Throws Exception, so an implementation may fail with any checked exception.
     */
    public abstract String handle(RedundancyMessage<T> message) throws Exception;
}
