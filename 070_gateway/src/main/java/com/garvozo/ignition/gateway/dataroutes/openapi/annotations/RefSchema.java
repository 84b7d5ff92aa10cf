package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Specifies the name of a referencable schema that can be used by other definitions including schema for input and output
 * objects.
 * The schema annotated by this annotation can be accessed from another definition using property `$ref: <specified value>`.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface RefSchema {

    // Name under which the annotated type is registered, so other definitions can reach it through
    // $ref with this same value.
    String value();

}
