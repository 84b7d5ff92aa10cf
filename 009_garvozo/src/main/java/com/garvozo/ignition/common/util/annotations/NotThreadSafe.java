package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All access, read and write, must be protected by a lock.
 * Callers most often are the object owner themselves with a synchronized block.
 * 
 */
@Documented
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME)
public @interface NotThreadSafe {

}
