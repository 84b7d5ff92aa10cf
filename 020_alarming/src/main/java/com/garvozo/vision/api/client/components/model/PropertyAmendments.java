package com.garvozo.vision.api.client.components.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares, on a component class, the properties that it dropped or renamed relative to the
 * component it extends, read at runtime when the component's properties are listed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PropertyAmendments {

    /**
     * Properties the component does not have.
     */
    PropRemoved[] removals() default {};

    /**
     * Renamed properties, as pairs of the old name followed by the new name.
     */
    String[] renames() default {};
}
