package com.garvozo.ignition.common.util;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.jidesoft.comparator.AlphanumComparator;

import java.beans.BeanInfo;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Has utility methods that assist in inspection and reflection on beans.
 */
public class BeanHelper {

    /**
     * Helpers are cached per class. Soft values let the garbage collector drop a helper under
     * memory pressure, so a later forClass call may rebuild it along with its property cache.
     */
    private static final LoadingCache<Class<?>, BeanHelper> HELPERS = CacheBuilder.newBuilder().softValues().build(new CacheLoader<Class<?>, BeanHelper>() {

        @Override
        public BeanHelper load(@NotNull Class<?> aClass) {
            return new BeanHelper(aClass);
        }
    });
    /**
     * Retrieve (or create) a helper for the provided class
     *
     * @param forType a type to get a helper for
     * @return a helper instance
     */
    public static BeanHelper forClass(Class<?> forType) {
        // getUnchecked rethrows any failure from building the helper as an unchecked exception.
        return HELPERS.getUnchecked(forType);
    }

    private final Class<?> type;
    private final BeanInfo beanInfo;
    /**
     * Lookups are cached by name. Misses are cached as Optional.empty, so an unknown name does not
     * rescan the descriptors each time.
     */
    private final LoadingCache<String, Optional<PropertyDescriptor>> propCache = CacheBuilder.newBuilder().build(new CacheLoader<String, Optional<PropertyDescriptor>>() {
        @Override
        public Optional<PropertyDescriptor> load(@NotNull String s) {

            // Linear scan, run once per distinct name thanks to the cache.
            for (PropertyDescriptor pd : beanInfo.getPropertyDescriptors()) {
                if (s.equals(pd.getName())) {
                    return Optional.of(pd);
                }
            }
            return Optional.empty();
        }
    });

    /**
     * @param clazz the type this helper can provide services for
     */
    public BeanHelper(Class<?> clazz) {
        super();
        type = clazz;
        beanInfo = BeanInfoFactory.getBeanInfo(type);
    }

    /**
     * @return the type of object this instance helps with!
     */
    public Class<?> getType() {
        return type;
    }

    /**
     * Retrieve all properties for the type as a list.
     *
     * @return the properties defined or discoverable from the <code>BeanInfo</code> for the type.
     */
    public List<PropertyDescriptor> findAllProperties() {
        PropertyDescriptor[] props = beanInfo.getPropertyDescriptors();
        List<PropertyDescriptor> list = new ArrayList<>(props.length);
        for (PropertyDescriptor pd : props) {
            // Drops the "class" property that every bean reports because of getClass().
            if (!"class".equals(pd.getName())) {
                list.add(pd);
            }
        }
        // Names are ordered case-insensitively and digit runs compare by value, so "item2" sorts
        // before "item10".
        list.sort(comparator);
        return list;
    }

    private final Comparator<PropertyDescriptor> comparator = new Comparator<PropertyDescriptor>() {

        final AlphanumComparator c = new AlphanumComparator(false);

        @Override
        public int compare(PropertyDescriptor o1, PropertyDescriptor o2) {
            return c.compare(o1.getName(), o2.getName());
        }
    };

    public PropertyDescriptor findProperty(String property) {
        // Unknown names throw IllegalArgumentException every time, since the miss itself stays
        // cached.
        return propCache.getUnchecked(property).orElseThrow(() -> notFound(property));
    }

    private IllegalArgumentException notFound(String property) {
        return new IllegalArgumentException(String.format("No such property '%s' on type '%s'", property, type.getSimpleName()));
    }

    /**
     * Retrieve an annotation, if present, on a bean property.
     * The annotation may be present on either the getter or setter.
     * Only correct if no ambiguity exists between the annotations applied to either the getter or setter
     * if both are present.
     *
     * @param property        the property on which the annotation is found
     * @param annotationClass the annotation desired
     * @param <T>             The type of the annotation to return
     * @return The annotation found, or null if it could not be found.
     */
    public <T extends Annotation> T findAnnotation(String property, Class<T> annotationClass) {
        // The getter's annotation wins. The setter is checked only when the getter is missing or
        // lacks the annotation.
        PropertyDescriptor pd = findProperty(property);
        Method read = pd.getReadMethod();
        if (read != null) {
            T annot = read.getAnnotation(annotationClass);
            if (annot != null) {
                return annot;
            }
        }
        Method write = pd.getWriteMethod();
        if (write != null) {
            return write.getAnnotation(annotationClass);
        }
        return null;
    }


    public Object get(Object self, String property) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if (self == null) {
            throw new IllegalArgumentException("Cannot set property on null.");
        }
        // self may be an instance of a subclass of the helper's type.
        if (!type.isAssignableFrom(self.getClass())) {
            throw new IllegalArgumentException(String.format("Object provided must be a '%s', but is a '%s'", type, self.getClass()));
        }

        PropertyDescriptor pd = findProperty(property);

        Method read = pd.getReadMethod();
        if (read != null) {
            return read.invoke(self);
        }
        throw new IllegalArgumentException(String.format("Property %s not readable.", property));
    }

    /**
     * Returns null both for failures and for a property whose value is null, so callers cannot
     * tell them apart. IllegalAccessException and other errors are rethrown unchecked.
     */
    public Object getQuiet(Object self, String property, LoggerEx log) {
        try {
            return get(self, property);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage());
            return null;
        } catch (InvocationTargetException e) {
            // Logs the exception the getter itself threw, not the reflective wrapper.
            log.errorf("Unable to read property '%s'", property, e.getCause());
            return null;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }

    public void set(Object self, String property, Object value) throws InvocationTargetException, IllegalAccessException, IllegalArgumentException {
        if (self == null) {
            throw new IllegalArgumentException("Cannot set property on null.");
        }
        if (!type.isAssignableFrom(self.getClass())) {
            throw new IllegalArgumentException(String.format("Object provided must be a '%s', but is a '%s'", type, self.getClass()));
        }

        PropertyDescriptor pd = findProperty(property);
        // The value is converted to the declared property type before the write method is looked
        // up, so a failing conversion surfaces even for read-only properties.
        Object coerced = TypeUtilities.coerceNullSafe(value, pd.getPropertyType());

        Method write = pd.getWriteMethod();
        if (write != null) {
            write.invoke(self, coerced);
        } else {
            throw new IllegalArgumentException(String.format("Property '%s.%s' not writeable.", type.getSimpleName(), property));
        }

    }

    /**
     * Logs and swallows bad names, read-only properties and setter exceptions. Only
     * IllegalAccessException is rethrown, wrapped.
     */
    public void setQuiet(Object self, String property, Object value, LoggerEx log) {
        try {
            set(self, property, value);
        } catch (IllegalArgumentException e) {
            log.error(e.getMessage());
        } catch (InvocationTargetException e) {
            log.errorf("Unable to set %s=%s", property, value, e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
