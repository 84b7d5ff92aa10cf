package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ScriptFunction annotation is used to signify that a method is available for use in scripting.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface ScriptFunction {

    /**
     * Prefix of the resource bundle keys that hold this function's documentation.
     */
    String docBundlePrefix() default "";
}
