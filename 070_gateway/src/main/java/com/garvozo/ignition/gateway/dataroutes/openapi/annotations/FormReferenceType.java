/*
 * Marks fields with a single required string, kept at runtime so code reflecting over the field
 * can read it.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FormReferenceType
{
    String value();
}
