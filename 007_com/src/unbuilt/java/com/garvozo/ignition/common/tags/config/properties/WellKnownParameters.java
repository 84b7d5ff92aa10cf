/*
 * Declares four String-typed UDT parameter properties and exposes them twice: NAMES as an array of
 * their names in declaration order, and SET as a hash set of the properties themselves.
 */
package com.garvozo.ignition.common.tags.config.properties;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

import java.util.Set;

import org.python.google.common.collect.Sets;

/**
 * A set of "well-known" parameters for tag UDTs, used to track defined ones in a global entry point.
 */
public class WellKnownParameters {
    public static final Property<String> TagName = new BasicProperty<>("TagName", String.class);
    public final static Property<String> PathToTag = new BasicProperty<>("PathToTag", String.class);
    public final static Property<String> PathToParentFolder = new BasicProperty<>("PathToParentFolder", String.class);
    public final static Property<String> InstanceName = new BasicProperty<>("InstanceName", String.class);

    /**
     * Filled from getName() at class initialization, so it relies on the four fields above being
     * declared first.
     */
    public static final String[] NAMES = new String[]{
        TagName.getName(),
        PathToTag.getName(),
        PathToParentFolder.getName(),
        InstanceName.getName()
    };

    public static final Set<Property<?>> SET = Sets.newHashSet(
        TagName,
        PathToTag,
        PathToParentFolder,
        InstanceName
    );
}
