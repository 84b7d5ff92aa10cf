// Stands in for com.garvozo.metro.impl.services.annotations.FileStream of the gateway network library.
package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a service method whose argument at {@code filePathField} is the path of a file that goes
 * along with the call.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FileStream {
    int filePathField();

    String description() default "";
}
