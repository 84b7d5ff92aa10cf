// Stand-in for the engine's reflection helpers for fields.
package com.teamdev.jxbrowser.internal.reflect;

import java.lang.reflect.Field;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Finds the fields of a class and of its superclasses.
 */
public final class Fields {

    private Fields() {
    }

    /**
     * @return the field of that name, searched from the class up through its superclasses
     */
    public static Optional<Field> findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name)) {
                    return Optional.of(field);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * @return the fields of the class and its superclasses that the filter accepts
     */
    public static Set<Field> findFields(Class<?> type, Predicate<Field> filter) {
        Set<Field> fields = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (filter.test(field)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
