package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * All access, read and write, is protected by acquiring the expected lock in all relevant methods.
 * 
 */
@Documented
@Target(ElementType.TYPE) 
@Retention(RetentionPolicy.RUNTIME)
public @interface ThreadSafe {

}
