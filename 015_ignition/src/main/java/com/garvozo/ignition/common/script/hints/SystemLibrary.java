package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to identify a class (providing documented methods) to be mounted to the system library path.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SystemLibrary {
    /**
     * The path to the library.
     *
     * @return the path where all functions of this library should be documented.
     */
    String mountPath();
}
