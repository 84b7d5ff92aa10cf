package com.garvozo.ignition.common.script.hints;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The previously documented exceptions for a script function.
 * Required when exceptions are emitted as a result of a script call.
 * <p>
 * <em>Must</em> be used with {@link JythonElement}.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface JythonThrows {
    /**
     * @return the exceptions being documented.
     * @see com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
     */
    String[] value();

    /**
     * @return the exceptions to ignore when parsing this script function.
     * @see com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider
     */
    String[] ignored() default {};
}
