package com.garvozo.ignition.client.gateway_interface;

import java.awt.EventQueue;

/**
 * Simple base class for {@link PushNotificationListener}s.
 */
public abstract class AbstractPushNotificationListener<T> implements PushNotificationListener<T> {

    protected final String moduleId;
    protected final String messageType;

    public AbstractPushNotificationListener(String moduleId, String messageType) {
        this.moduleId = moduleId;
        this.messageType = messageType;
    }

    @Override
    public String moduleId() {
        return moduleId;
    }

    @Override
    public String messageType() {
        return messageType;
    }

    /**
     * Final so the EDT hop cannot be bypassed by subclasses. When dispatchOnEDT() is true, receive
     * runs later on the EDT in arrival order and this call returns before handling; otherwise
     * receive runs synchronously on the caller's thread.
     */
    @Override
    public final void receiveNotification(T notification) {
        if (dispatchOnEDT()) {
            EventQueue.invokeLater(() -> receive(notification));
        } else {
            receive(notification);
        }
    }

    /**
     * When {@code true} (the default) any practical implementation of {@link #receive(T)} should be simple, and occur
     * exclusively on the EDT.  Return {@code false} to opt-out of this behavior, though careful consideration should be
     * given to thread-safety concerns.
     */
    protected boolean dispatchOnEDT() { return true; }

    /**
     * Called on the EDT unless dispatchOnEDT() is overridden to return false.
     */
    protected abstract void receive(T notification);

}
