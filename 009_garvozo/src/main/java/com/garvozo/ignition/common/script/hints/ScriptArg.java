package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The ScriptArg annotation is used to provide the parameter name
 * for the parameters.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.PARAMETER)
public @interface ScriptArg {
    /**
     *
     * The name of the parameter.
     *
     * @return the parameter name.
     */
    String value();

    /**
     * Returns true if this argument is optional. Default is false.
     */
    boolean optional() default false;

}
