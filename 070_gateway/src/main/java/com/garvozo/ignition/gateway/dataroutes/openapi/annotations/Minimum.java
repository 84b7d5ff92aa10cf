package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows you to set the minimum value of an input.
 *
 * {@link com.garvozo.ignition.gateway.dataroutes.Param}
 * {@link com.garvozo.ignition.gateway.dataroutes.Property}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Minimum
{
    /**
     * Bound kept as a string, so it is not tied to one numeric type.
     */
    String value();
    /**
     * When true the bound is exclusive; the default false makes the bound inclusive.
     */
    boolean exclusive() default false;
}
