package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows you to give an example for a specific field.
 *
 * {@link com.garvozo.ignition.gateway.dataroutes.Param}
 * {@link com.garvozo.ignition.gateway.dataroutes.Property}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ExampleValue
{
    /**
     * The example value as a string, read at runtime from the annotated field, whatever the
     * field's type.
     */
    String value();
}
