/*
 * Declares two List-typed property constants named "tags" and "tags:remove". Both are built
 * without a default argument.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.List;

/**
 * Helper class for defining Encoding related properties
 */
public class EncodingProps {

    public static final Property<List> Tags = new BasicProperty<>("tags", List.class);
    public static final Property<List> RemovedTags = new BasicProperty<>("tags:remove", List.class);
}
