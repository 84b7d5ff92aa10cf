// Stand-in for com.palantir.ptoss.cinch.core.WiringHarness (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

import java.beans.IntrospectionException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.Collection;

/**
 * Wires one binding annotation found on a field (or method) of a bound object.
 *
 * @param <T> the annotation
 * @param <W> where it stands (a Field or a Method)
 */
public interface WiringHarness<T extends Annotation, W extends AnnotatedElement> {

    /**
     * @return the bindings made, which the models now hold
     */
    Collection<? extends Binding> wire(T bound, BindingContext context, W element)
        throws IllegalAccessException, IntrospectionException;
}
