package com.garvozo.ignition.common.tags.config.types;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

/**
 * Declares the reference tag type's settings: a source tag path edited with the "__tagpath"
 * browser, plus getter and setter derive expressions. These default to "{source}" and "{value}"
 * and reuse ExpressionTypeProperties' editor id.
 */
public class ReferenceTagTypeProps extends WellKnownTagProps {
    public static final String TAG_PATH_BROWSER = "__tagpath";

    public static final Property<String> SourceTagPath = cfg("sourceTagPath", String.class, "", CAT_VALUE, TAG_PATH_BROWSER);
    public static final Property<String> DeriveExpressionGetter = cfg("deriveExpressionGetter", String.class, "{source}", CAT_VALUE, ExpressionTypeProperties.EXPRESSION_EDITOR);
    public static final Property<String> DeriveExpressionSetter = cfg("deriveExpressionSetter", String.class, "{value}", CAT_VALUE, ExpressionTypeProperties.EXPRESSION_EDITOR);
}
