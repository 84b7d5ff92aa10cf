package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Documents that a field or method may only be accessed while holding the named lock, e.g.
 * {@code @GuardedBy("pendingData")} or {@code @GuardedBy("this")}.
 */
@Documented
@Target({ElementType.FIELD, ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface GuardedBy {

    /**
     * @return the lock: a field name, "this", or a method returning the lock
     */
    String value();
}
