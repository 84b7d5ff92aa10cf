package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows you to set a title of an input.
 *
 * {@link com.garvozo.ignition.gateway.dataroutes.Param}
 * {@link com.garvozo.ignition.gateway.dataroutes.Property}
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Title
{
    /**
     * The literal title text, read at runtime from the annotated field.
     */
    String value();
}
