package com.teamdev.jxbrowser.internal.rpc.stream.util;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.event.Event;

/**
 * A Java type representation of an event.
 */
public final class EventType extends AbstractType<Object> {

    /**
     * Returns the {@code EventType} which corresponds to the given class object.
     *
     * @param eventClass a class object of an event
     * @throws java.lang.NullPointerException     if the class object of event is {@code null}
     * @throws java.lang.IllegalArgumentException if the specified event class does not implement
     *                                            {@link Event} interface
     */
    @SuppressWarnings("unchecked")
    public static <T> EventType from(Class<T> eventClass) {
        // Resolves a concrete event class to the event interface it implements, so listeners keyed
        // by interface match every implementation.
        Preconditions.checkNotNull(eventClass);
        Preconditions.checkArgument(Event.class.isAssignableFrom(eventClass),
                      "The event class must implement the com.teamdev.jxbrowser.event.Event interface: %s",
                      eventClass);
        // An interface is taken as the event type itself with no further lookup.
        if (eventClass.isInterface()) {
           return new EventType(eventClass);
        }
        // Only directly declared interfaces are checked, in declaration order; the first one
        // extending Event wins, and interfaces inherited through a superclass are not seen.
        for (Class<?> eventType : eventClass.getInterfaces()) {
            if (Event.class.isAssignableFrom(eventType)) {
                return new EventType(eventType);
            }
        }
        // Reached when Event is only inherited through a superclass, not through a directly
        // declared interface.
        throw new IllegalArgumentException(
                "Failed to determine the event class for the message: " + eventClass);
    }

    private EventType(Class<?> type) {
        super((Class<Object>) type);
    }

    @Override
    public String toString() {
        return "EventType:" + super.toString();
    }
}
