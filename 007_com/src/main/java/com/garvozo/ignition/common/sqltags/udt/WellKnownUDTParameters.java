/*
 * Holds four shared String-typed property keys, each built with a name equal to its field name,
 * for reading built-in UDT parameter values.
 */
package com.garvozo.ignition.common.sqltags.udt;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;

/**
 * UDT Parameter definitions built into the platform.
 */
public class WellKnownUDTParameters {

    /**
     * The first argument is the property's name; the class is the type of its value.
     */
    public static final Property<String> TagName =
            new BasicProperty<String>("TagName", String.class);

    public static final Property<String> PathToTag =
            new BasicProperty<String>("PathToTag", String.class);

    public static final Property<String> PathToParentFolder =
            new BasicProperty<String>("PathToParentFolder", String.class);

    public static final Property<String> InstanceName =
            new BasicProperty<String>("InstanceName", String.class);

}
