package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attach this annotation to any handlers that directly obtain a lock of any sort.
 * This includes both synchronized blocks and locks from java.util.concurrent.locks.
 * e.g. ReentrantLock.lock() and ReadWriteLock.writeLock().lock(). 
 * 
 */
@Documented
@Target(ElementType.METHOD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface ObtainsLockDirectly {
}
