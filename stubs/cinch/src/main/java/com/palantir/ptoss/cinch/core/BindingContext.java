// Stand-in for com.palantir.ptoss.cinch.core.BindingContext (Palantir Cinch, which no registry serves).
package com.palantir.ptoss.cinch.core;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a binding can reach in the object being bound: its fields that hold a
 * {@link BindableModel}, and the getters and setters of those models' properties, named
 * "field.property" (or just "property" when only one model field has it).
 */
public class BindingContext {

    private final Object object;
    private final Map<String, Field> modelFields = new LinkedHashMap<>();

    public BindingContext(Object object) {
        this.object = object;
        for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (BindableModel.class.isAssignableFrom(f.getType()) && !modelFields.containsKey(f.getName())) {
                    f.setAccessible(true);
                    modelFields.put(f.getName(), f);
                }
            }
        }
    }

    public Object getObject() {
        return object;
    }

    /**
     * @return the value of the field in the bound object
     * @throws IllegalArgumentException if the value is not of the given type
     */
    public Object getFieldObject(Field field, Class<?> type) throws IllegalAccessException {
        field.setAccessible(true);
        Object value = field.get(object);
        if (value != null && !type.isInstance(value)) {
            throw new IllegalArgumentException("field " + field.getName() + " does not hold a " + type.getName());
        }
        return value;
    }

    /**
     * @return the setter of the property named "field.property" or "property", or null
     */
    public ObjectFieldMethod findSetter(String property) throws IntrospectionException, IllegalAccessException {
        return find(property, true);
    }

    /**
     * @return the getter of the property named "field.property" or "property", or null
     */
    public ObjectFieldMethod findGetter(String property) throws IntrospectionException, IllegalAccessException {
        return find(property, false);
    }

    private ObjectFieldMethod find(String path, boolean setter) throws IntrospectionException, IllegalAccessException {
        String fieldName = null;
        String property = path;
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            fieldName = path.substring(0, dot);
            property = path.substring(dot + 1);
        }
        for (Field field : modelFields.values()) {
            if (fieldName != null && !fieldName.equals(field.getName())) {
                continue;
            }
            Object model = field.get(object);
            if (model == null) {
                continue;
            }
            Method m = accessor(model.getClass(), property, setter);
            if (m != null) {
                return new ObjectFieldMethod(object, field, m);
            }
        }
        return null;
    }

    private static Method accessor(Class<?> type, String property, boolean setter) throws IntrospectionException {
        BeanInfo info = Introspector.getBeanInfo(type);
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getName().equals(property)) {
                Method m = setter ? pd.getWriteMethod() : pd.getReadMethod();
                if (m != null) {
                    m.setAccessible(true);
                }
                return m;
            }
        }
        return null;
    }
}
