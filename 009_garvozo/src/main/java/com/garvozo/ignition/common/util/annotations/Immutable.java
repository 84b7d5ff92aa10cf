package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Code is immutable if it's final contents never change after initialization and thus
 * inherently thread-safe without synchronization required.  (Condition variables still
 * sometimes require synchronization.)
 * 
 */

@Documented
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME)
public @interface Immutable {
}
