package com.garvozo.ignition.gateway.model.entity;

import java.util.stream.Stream;

public interface ChildrenComponent {

    /**
     * Total number of children.
     * Supports situations where there are more children than are being provided by {@link #getChildren()}
     */
    int getTotal();

    /**
     * The stream may hold fewer entities than getTotal(), so callers should not count the stream
     * to get the total.
     */
    Stream<Entity> getChildren();

}
