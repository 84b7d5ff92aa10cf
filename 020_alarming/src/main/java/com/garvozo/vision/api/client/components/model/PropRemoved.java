package com.garvozo.vision.api.client.components.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names one property that a component no longer has; listed in {@link PropertyAmendments#removals()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PropRemoved {

    /**
     * The name of the removed property.
     */
    String value();
}
