// Stand-in for com.palantir.ptoss.cinch.swing.Bound (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.swing;

import com.palantir.ptoss.cinch.core.BindableModel;
import com.palantir.ptoss.cinch.core.Binding;
import com.palantir.ptoss.cinch.core.BindingContext;
import com.palantir.ptoss.cinch.core.ModelUpdate;
import com.palantir.ptoss.cinch.core.ObjectFieldMethod;
import com.palantir.ptoss.cinch.core.WiringHarness;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;
import java.awt.event.ItemEvent;
import java.beans.IntrospectionException;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * Binds the value of a component field to a model property named by {@link #to()}: the text of a
 * text component, the value of a spinner, the selection of a button, the items of a combo box.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Bound {

    /**
     * @return the property, "model.property" or "property"
     */
    String to();

    /**
     * @return for a button: the property value the button stands for (selected when the property
     * has it, choosing the button sets it); empty binds the button's selection to a boolean
     */
    String value() default "";

    /**
     * Wires a Bound field: the view follows the model on each update, and edits of the view are
     * written through the property's setter.
     */
    class Wiring implements WiringHarness<Bound, Field> {
        /** Where wiring and bindings report their errors. */
        public static final Logger logger = LoggerFactory.getLogger(Bound.class);

        @Override
        public Collection<? extends Binding> wire(Bound bound, BindingContext context, Field field)
            throws IllegalAccessException, IntrospectionException {
            Object component = context.getFieldObject(field, Object.class);
            ObjectFieldMethod getter = context.findGetter(bound.to());
            if (getter == null || component == null) {
                throw new IllegalArgumentException("could not bind " + field.getName() + " to " + bound.to());
            }
            ObjectFieldMethod setter = context.findSetter(bound.to());
            BindableModel model = (BindableModel) context.getFieldObject(getter.getField(), BindableModel.class);
            ViewBinding binding;
            if (component instanceof JTextComponent text) {
                binding = new ViewBinding(model, getter, v -> text.setText(v == null ? "" : v.toString()), text::getText);
                text.getDocument().addDocumentListener(new DocumentListener() {
                    public void insertUpdate(DocumentEvent e) { binding.push(setter, text.getText()); }
                    public void removeUpdate(DocumentEvent e) { binding.push(setter, text.getText()); }
                    public void changedUpdate(DocumentEvent e) { }
                });
            } else if (component instanceof JSpinner spinner) {
                binding = new ViewBinding(model, getter,
                    v -> spinner.setValue(convert(v, spinner.getValue() == null ? Object.class : spinner.getValue().getClass())),
                    spinner::getValue);
                spinner.addChangeListener(e -> binding.push(setter, spinner.getValue()));
            } else if (component instanceof AbstractButton button) {
                String value = bound.value();
                if (value.isEmpty()) {
                    binding = new ViewBinding(model, getter, v -> button.setSelected(Boolean.TRUE.equals(v)), button::isSelected);
                    button.addItemListener(e -> binding.push(setter, button.isSelected()));
                } else {
                    binding = new ViewBinding(model, getter, v -> button.setSelected(value.equals(String.valueOf(v))),
                        () -> button.isSelected() ? value : null);
                    button.addItemListener(e -> {
                        if (e.getStateChange() == ItemEvent.SELECTED) {
                            binding.push(setter, value);
                        }
                    });
                }
            } else if (component instanceof JComboBox<?> combo) {
                binding = new ViewBinding(model, getter, v -> setItems(combo, v), () -> items(combo));
            } else {
                throw new IllegalArgumentException("no Bound wiring for " + component.getClass().getName());
            }
            model.bind(binding);
            return Collections.singleton(binding);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static void setItems(JComboBox combo, Object items) {
            List<Object> list = new ArrayList<>();
            if (items instanceof Collection<?> c) {
                list.addAll(c);
            } else if (items != null && items.getClass().isArray()) {
                for (int i = 0; i < Array.getLength(items); i++) {
                    list.add(Array.get(items, i));
                }
            }
            Object selected = combo.getSelectedItem();
            combo.setModel(new DefaultComboBoxModel(list.toArray()));
            if (list.contains(selected)) {
                combo.setSelectedItem(selected);
            }
        }

        private static List<Object> items(JComboBox<?> combo) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < combo.getItemCount(); i++) {
                list.add(combo.getItemAt(i));
            }
            return list;
        }

        /**
         * @return the value as the given type (a number of another width, a boolean or enum from its
         * text, a text), or the value itself when it cannot be converted
         */
        @SuppressWarnings({"unchecked", "rawtypes"})
        public static Object convert(Object value, Class<?> type) {
            if (value == null || type.isInstance(value)) {
                return value;
            }
            if (type.isPrimitive()) {
                type = Array.get(Array.newInstance(type, 1), 0).getClass();
                if (type.isInstance(value)) {
                    return value;
                }
            }
            if (value instanceof Number n) {
                if (type == Long.class) return n.longValue();
                if (type == Integer.class) return n.intValue();
                if (type == Double.class) return n.doubleValue();
                if (type == Float.class) return n.floatValue();
                if (type == Short.class) return n.shortValue();
                if (type == Byte.class) return n.byteValue();
            }
            if (type == String.class) return value.toString();
            if (type == Boolean.class) return Boolean.valueOf(value.toString());
            if (type.isEnum()) return Enum.valueOf((Class) type, value.toString());
            return value;
        }
    }

    /**
     * Shows the model's property in a view, and writes view edits back, ignoring the view's own
     * events while it is being set from the model.
     */
    final class ViewBinding implements Binding {
        private final BindableModel model;
        private final ObjectFieldMethod getter;
        private final Consumer<Object> show;
        private final java.util.function.Supplier<Object> shown;
        private boolean updating;

        public ViewBinding(BindableModel model, ObjectFieldMethod getter, Consumer<Object> show,
                    java.util.function.Supplier<Object> shown) {
            this.model = model;
            this.getter = getter;
            this.show = show;
            this.shown = shown;
        }

        @Override
        @SafeVarargs
        public final <T extends Enum<?> & ModelUpdate> void update(T... changed) {
            try {
                Object value = getter.getMethod().invoke(model);
                Object current = shown.get();
                if (!Objects.equals(value, current) && !sameNumber(value, current)) {
                    updating = true;
                    try {
                        show.accept(value);
                    } finally {
                        updating = false;
                    }
                }
            } catch (Exception ex) {
                Wiring.logger.error("exception updating view of " + getter, ex);
            }
        }

        public void push(ObjectFieldMethod setter, Object viewValue) {
            if (updating || setter == null) {
                return;
            }
            try {
                Object converted = Wiring.convert(viewValue, setter.getMethod().getParameterTypes()[0]);
                if (!Objects.equals(converted, getter.getMethod().invoke(model))) {
                    setter.getMethod().invoke(model, converted);
                }
            } catch (Exception ex) {
                Wiring.logger.error("exception writing view value to " + setter, ex);
            }
        }

        private static boolean sameNumber(Object a, Object b) {
            return a instanceof Number x && b instanceof Number y && x.doubleValue() == y.doubleValue();
        }
    }
}
