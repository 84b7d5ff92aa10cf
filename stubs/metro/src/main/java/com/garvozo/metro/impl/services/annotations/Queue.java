// Stands in for com.garvozo.metro.impl.services.annotations.Queue of the gateway network library.
package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the queue that calls of a service method travel on, and how they are dispatched: "call"
 * (waits for the answer), "send" or "post".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Queue {
    String queue();

    String dispatch() default "call";

    String description() default "";
}
