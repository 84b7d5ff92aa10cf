/*
 * Declares the configuration properties of a reference tag: its source tag path, getter and setter
 * derive expressions and a preserve-timestamp flag. All four are built through the cfg and desc
 * helpers inherited from WellKnownTagProps.
 */
package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

/**
 * Wrapper class for property names, api names, etc.
 */
public class ReferenceTagTypeProps extends WellKnownTagProps {

    /**
     * Public so other code can match the same marker that SourceTagPath passes as its last cfg
     * argument.
     */
    public static final String TAG_PATH_BROWSER = "__tagpath";

    public static final Property<String> SourceTagPath = cfg("sourceTagPath", String.class, "", "value", TAG_PATH_BROWSER);
    public static final Property<String> DeriveExpressionGetter = cfg("deriveExpressionGetter", String.class, "{source}", "value", "__expr");
    public static final Property<String> DeriveExpressionSetter = cfg("deriveExpressionSetter", String.class, "{value}", "value", "__expr");
    public static final Property<Boolean> PreserveSourceTimestamp = desc("preserveSourceTimestamp", Boolean.class, false, "value");

}
