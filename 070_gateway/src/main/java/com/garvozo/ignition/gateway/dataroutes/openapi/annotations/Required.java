package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows you to mark an input as required.
 *
 * {@link com.garvozo.ignition.gateway.dataroutes.Param}
 * {@link com.garvozo.ignition.gateway.dataroutes.Property}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Required
{
    /**
     * Defaults to true, so the bare annotation marks the field required; false sets it not
     * required.
     */
    boolean value() default true;
}
