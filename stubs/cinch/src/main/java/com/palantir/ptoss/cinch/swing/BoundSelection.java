// Stand-in for com.palantir.ptoss.cinch.swing.BoundSelection (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.swing;

import com.palantir.ptoss.cinch.core.BindableModel;
import com.palantir.ptoss.cinch.core.Binding;
import com.palantir.ptoss.cinch.core.BindingContext;
import com.palantir.ptoss.cinch.core.ObjectFieldMethod;
import com.palantir.ptoss.cinch.core.WiringHarness;

import javax.swing.JComboBox;
import java.awt.event.ItemEvent;

import java.beans.IntrospectionException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binds the selection of a component field to a model property named by {@link #to()}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BoundSelection {

    /**
     * @return the property, "model.property" or "property"
     */
    String to();

    /**
     * Wires a BoundSelection field with the harness registered for the field's component class
     * (or the nearest superclass that has one).
     */
    class Wiring implements WiringHarness<BoundSelection, Field> {

        private static final Map<Class<?>, WiringHarness<BoundSelection, Field>> HARNESSES = new ConcurrentHashMap<>();

        static {
            HARNESSES.put(JComboBox.class, Wiring::wireComboBox);
        }

        /**
         * Registers how fields of the given component class (and its subclasses) are wired.
         */
        public static void registerWiringHarness(Class<?> componentClass, WiringHarness<BoundSelection, Field> harness) {
            HARNESSES.put(componentClass, harness);
        }

        @Override
        public Collection<? extends Binding> wire(BoundSelection bound, BindingContext context, Field field)
            throws IllegalAccessException, IntrospectionException {
            for (Class<?> c = field.getType(); c != null; c = c.getSuperclass()) {
                WiringHarness<BoundSelection, Field> harness = HARNESSES.get(c);
                if (harness != null) {
                    return harness.wire(bound, context, field);
                }
            }
            throw new IllegalArgumentException("no BoundSelection wiring for " + field.getType().getName());
        }

        /** The selected item of a combo box follows the property, and choosing an item sets it. */
        private static Collection<? extends Binding> wireComboBox(BoundSelection bound, BindingContext context, Field field)
            throws IllegalAccessException, IntrospectionException {
            JComboBox<?> combo = (JComboBox<?>) context.getFieldObject(field, JComboBox.class);
            ObjectFieldMethod getter = context.findGetter(bound.to());
            ObjectFieldMethod setter = context.findSetter(bound.to());
            if (combo == null || getter == null) {
                throw new IllegalArgumentException("could not bind " + field.getName() + " to " + bound.to());
            }
            BindableModel model = (BindableModel) context.getFieldObject(getter.getField(), BindableModel.class);
            Bound.ViewBinding binding = new Bound.ViewBinding(model, getter, combo::setSelectedItem, combo::getSelectedItem);
            combo.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    binding.push(setter, combo.getSelectedItem());
                }
            });
            model.bind(binding);
            return Collections.singleton(binding);
        }
    }
}
