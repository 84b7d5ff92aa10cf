// Stands in for com.garvozo.metro.api.IntentInfo of the gateway network library.
package com.garvozo.metro.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an intent for diagnostics: the system it belongs to, its task and what it does.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IntentInfo {
    String system() default "";

    String task() default "";

    String description() default "";
}
