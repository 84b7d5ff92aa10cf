package com.garvozo.ignition.gateway.dataroutes.openapi.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime field annotation listing fixed choices as parallel arrays of ids and labels.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FormChoices
{
    /**
     * If this attribute is used then {@link #labels} must have the same number of entries.
     */
    String[] ids();

    /**
     * Labels for the matching entries of {@link #ids}.
     */
    String[] labels();
}
