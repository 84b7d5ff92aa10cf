// Stands in for com.garvozo.metro.api.services.ServiceDescription of the gateway network library.
package com.garvozo.metro.api.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a service or one of its methods for diagnostics. With
 * {@code rethrowDeclaredExceptions}, exceptions that the method declares reach the caller as they
 * are.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ServiceDescription {
    String name() default "";

    String description() default "";

    boolean rethrowDeclaredExceptions() default false;
}
