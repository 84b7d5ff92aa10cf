package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Attach this annotation to any methods that indirectly obtain a lock through calls
 * to other methods which obtain the actual lock. Expect to see this annotation on many
 * top-level methods like handleNotification() in listeners.
 * 
 */
@Documented
@Target(ElementType.METHOD) 
@Retention(RetentionPolicy.RUNTIME)
public @interface ObtainsLockIndirectly {

}
