package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotate fields to alter the type they are serialized as.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializedType
{
    /**
     * The class to use for serialization in place of the type of the field it's applied to.
     */
    Class<?> value();
}
