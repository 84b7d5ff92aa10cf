/*
 * Declares the single setting of the "expr" tag type: an expression string in the value category.
 * Its default is empty, and its editor id is the "__expr" marker, which ReferenceTagTypeProps also
 * reuses.
 */
package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

public class ExpressionTypeProperties extends WellKnownTagProps {

    public static final String EXPRESSION_EDITOR = "__expr";
    public static final String TAG_TYPE = "expr";

    public static final Property<String> Expression = cfg("expression",
            String.class, "", CAT_VALUE, EXPRESSION_EDITOR);

}
