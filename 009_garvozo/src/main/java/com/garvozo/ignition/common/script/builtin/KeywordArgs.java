package com.garvozo.ignition.common.script.builtin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicate that a method on one of the script libs expects to have a set of keyword arguments along with its regular
 * parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface KeywordArgs {
    /**
     * Parallel to types: names[i] is expected to have type types[i], and positional args are
     * matched in this order.
     */
    String[] names();
    Class<?>[] types();
}
