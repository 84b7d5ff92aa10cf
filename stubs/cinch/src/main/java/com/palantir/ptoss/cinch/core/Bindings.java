// Stand-in for com.palantir.ptoss.cinch.core.Bindings (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wires the {@link Bound} and {@link BoundSelection} fields of an object to the properties of the
 * models it holds, then shows the models' current values in the components.
 */
public class Bindings {
    private final List<Binding> bindings = new ArrayList<>();

    /**
     * Wires every annotated field of the object (and of its superclasses).
     *
     * @return the bindings made
     */
    public List<Binding> bind(Object object) {
        BindingContext context = new BindingContext(object);
        List<Binding> made = new ArrayList<>();
        try {
            // Only Bound and BoundSelection are wired in this stub; Cinch's Bindings also wires
            // its other annotations, such as EnabledIf.
            for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Bound bound = field.getAnnotation(Bound.class);
                    if (bound != null) {
                        made.addAll(new Bound.Wiring().wire(bound, context, field));
                    }
                    BoundSelection selection = field.getAnnotation(BoundSelection.class);
                    if (selection != null) {
                        made.addAll(new BoundSelection.Wiring().wire(selection, context, field));
                    }
                }
            }
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalArgumentException("could not bind " + object.getClass().getName(), e);
        }
        bindings.addAll(made);
        for (Binding binding : made) {
            binding.update();
        }
        return Collections.unmodifiableList(made);
    }
}
