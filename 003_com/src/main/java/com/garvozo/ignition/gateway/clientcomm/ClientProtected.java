/*
 * Marks a method or type with a required string id, readable at run time; because it is
 * @Inherited, subclasses of an annotated class carry it too.
 */
package com.garvozo.ignition.gateway.clientcomm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ClientProtected
{
    String id();
}
