/*
 * Static holder of a factory identifier and two typed string property keys, one for the event
 * stream and one for the message, which configure an event stream pipeline block.
 */
package com.garvozo.ignition.alarming.common.pipelines;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

public class EventStreamBlockProperties {
    public static final String FACTORY = "com.garvozo.eventStreamBlockFactory";

    private EventStreamBlockProperties() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * The stored key is eventStreamName, unlike the field name.
     */
    public static final Property<String> EVENT_STREAM_PATH = new BasicProperty<>("eventStreamName", String.class, null);
    public static final Property<String> MESSAGE = new BasicProperty<>("message", String.class, null);

}
