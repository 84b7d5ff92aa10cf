// Stand-in for the engine's reflection helpers for methods.
package com.teamdev.jxbrowser.internal.reflect;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Finds the methods declared by a class and by its superclasses.
 */
public final class Methods {

    private Methods() {
    }

    /**
     * @return the methods declared by the class and its superclasses that the filter accepts;
     * a method a subclass overrides is given once, the subclass's
     */
    public static Set<Method> findDeclaredMethods(Class<?> type, Predicate<Method> filter) {
        Set<Method> methods = new LinkedHashSet<>();
        Set<String> signatures = new LinkedHashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isBridge() || method.isSynthetic()) {
                    continue;
                }
                String signature = method.getName() + java.util.Arrays.toString(method.getParameterTypes());
                if (filter.test(method) && signatures.add(signature)) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }
}
