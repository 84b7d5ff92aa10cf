package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows you to set a id to the description in the appropriate `bundle`
 * instead of setting directly a `description` value.
 *
 * {@link Description}
 * {@link com.garvozo.ignition.gateway.dataroutes.Param}
 * {@link com.garvozo.ignition.gateway.dataroutes.Property}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface DescriptionKey
{
    /**
     * Key for the specific description literal.
     */
    String value();
}
