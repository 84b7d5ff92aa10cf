/*
 * Runtime field annotation whose boolean defaults to true: a bare @IsNullable reads true, and
 * false must be written out.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface IsNullable
{
    boolean value() default true;
}
