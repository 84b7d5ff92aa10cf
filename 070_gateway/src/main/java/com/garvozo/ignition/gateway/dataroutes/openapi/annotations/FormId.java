/*
 * Field-only annotation with one required string value and no default, retained so reflection on
 * annotated fields can read it.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FormId
{

    String value();
}
