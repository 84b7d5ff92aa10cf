package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation marks a method or field as part of a Jython library.
 * This currently only configures the location from which translations of documentation will be sourced.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JythonElement {
    /**
     * The prefix for the documentation bundle to be used.
     *
     * @return a bundle prefix for the element
     * @see com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
     */
    String docBundlePrefix() default "";
}
