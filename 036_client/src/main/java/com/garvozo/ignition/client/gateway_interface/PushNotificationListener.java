package com.garvozo.ignition.client.gateway_interface;

import com.garvozo.ignition.common.gateway.messages.PushNotification;

import java.util.EventListener;
import java.util.function.Consumer;

/**
 * An EventListener that handles notifications pushed from the gateway.
 * <p>
 * A listener that names a message type (see {@link #messageType()}) is given only the notifications
 * of its module and type, and receives each one's message. One that names no type receives every
 * notification whole, as a {@link PushNotification}.
 */
public interface PushNotificationListener<T> extends EventListener
{
    /**
     * Called when a notification is received.
     */
    public void receiveNotification(T notification);

    /**
     * The module whose notifications this listener takes, matched ignoring case.
     */
    public default String moduleId() {
        return "";
    }

    /**
     * The message type this listener takes, or null to take every notification whole.
     */
    public default String messageType() {
        return null;
    }

    /**
     * A listener for one module's notifications of one type, which hands each message to the
     * consumer on the event dispatch thread.
     */
    public static <T> PushNotificationListener<T> of(String moduleId, String messageType, Consumer<T> consumer)
    {
        return new AbstractPushNotificationListener<>(moduleId, messageType) {
            @Override
            protected void receive(T notification) {
                consumer.accept(notification);
            }
        };
    }
}
