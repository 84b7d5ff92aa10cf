// Stand-in for com.palantir.ptoss.cinch.core.ObjectFieldMethod (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * A method of the object held in a field of a bound object, e.g. the setter of a property of a
 * model field.
 */
public class ObjectFieldMethod {

    private final Object object;
    private final Field field;
    private final Method method;

    public ObjectFieldMethod(Object object, Field field, Method method) {
        this.object = object;
        this.field = field;
        this.method = method;
    }

    /**
     * @return the object that holds the field
     */
    public Object getObject() {
        return object;
    }

    /**
     * @return the field that holds the model, or null if the method belongs to the bound object itself
     */
    public Field getField() {
        return field;
    }

    public Method getMethod() {
        return method;
    }

    @Override
    public String toString() {
        return "ObjectFieldMethod[" + (field == null ? "this" : field.getName()) + "." + method.getName() + "]";
    }
}
