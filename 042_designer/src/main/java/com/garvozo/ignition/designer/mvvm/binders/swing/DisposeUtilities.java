package com.garvozo.ignition.designer.mvvm.binders.swing;

import com.garvozo.ignition.client.util.gui.Disposable;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Reflection helpers that dispose an object's fields.
 */
public class DisposeUtilities {

    private static final LoggerEx logger = LoggerEx.newBuilder().build(DisposeUtilities.class);

    private DisposeUtilities() {
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Reads only fields declared by the instance's own class, not inherited ones. Null field
     * values are skipped, and fields that cannot be read are logged and left out.
     */
    public static <T> List<T> getFieldsOfType(Object instance, Class<T> componentClass) {
        List<T> disposables = new ArrayList<>();
        Class<?> clazz = instance.getClass();

        for (Field field : clazz.getDeclaredFields()) {
            if (componentClass.isAssignableFrom(field.getType())) {
                // Needed to read private fields. Module access rules can still make it throw.
                field.setAccessible(true);
                try {
                    Object fieldValue = field.get(instance);
                    if (fieldValue != null) {
                        var disposable = componentClass.cast(fieldValue);
                        disposables.add(disposable);
                    }
                } catch (IllegalAccessException e) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }

        return disposables;
    }

    /**
     * Utility method to dispose all {@link Disposable} instances held in class.
     * Can be invoked on <code>this</code> instance of class that contains instance fields of type {@link Disposable}.
     *
     * @param instance the object on which we wish to invoke dispose on any instance fields of type Disposable
     */
    @SuppressWarnings("unused")
    public static void disposeAll(Object instance) {
        // Each non-null Disposable field is disposed once per listing, in declaration order as the
        // runtime reports it.
        var disposables = DisposeUtilities.getFieldsOfType(instance, Disposable.class);
        for (var disposable : disposables) {
            disposable.dispose();
        }
    }

}
