/*
 * Runtime-retained field annotation holding one FormFieldType constant; with no default, every use
 * must name a constant, and reflection can read it back.
 */
package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import com.garvozo.ignition.gateway.web.nav.FormFieldType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FormField
{
    /**
     * The {@link FormFieldType} to use for this field.
     */
    FormFieldType value();
}
