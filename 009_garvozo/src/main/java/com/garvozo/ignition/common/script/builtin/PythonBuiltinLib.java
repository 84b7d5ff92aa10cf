package com.garvozo.ignition.common.script.builtin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Identify this Java class as a resource that can provide a library for
 * a jython Interpreter - so to speak.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PythonBuiltinLib {
    /**
     * Dotted path at which the library is mounted in the interpreter, e.g. "system.file".
     */
    String mountPath();
    String scope();
}
