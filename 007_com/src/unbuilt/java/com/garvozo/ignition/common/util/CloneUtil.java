package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.TypeUtilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.LogManager;

/**
 * Utility class for cloning objects.
 *
 */
public class CloneUtil {

    /**
     * Clones something by using its copy-constructor. The copy-constructor must be accessible via the
     * getConstructors method to be used by this method.
     *
     * @param value the object to clone
     * @return the clone of the object.
     */
    public static <T> T cloneByCopyConstructor(T value) {
        Constructor c = null;
        if (value == null) {
            return null;
        }
        try {
            // Only public constructors are considered. The first one-argument constructor whose
            // parameter accepts the value's class is used, which may take a supertype such as
            // Object.
            Constructor<?>[] allConstructors = value.getClass().getConstructors();
            Class<?> desired = value.getClass();
            if (allConstructors != null) {
                for (Constructor<?> x : allConstructors) {
                    if (x.getParameterCount() == 1 && x.getParameterTypes()[0].isAssignableFrom(desired)) {
                        c = x;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // ignored; a missing constructor is reported below
        }

        // Thrown when no such constructor exists, including when constructor lookup itself failed.
        if (c == null) {
            throw new RuntimeException(String.format("Copy constructor not found for type '%s'.", value.getClass().getName()));
        }

        try {
            // On failure the cause is only logged; the thrown RuntimeException carries no cause.
            return (T) c.newInstance(value);
        } catch (Exception e) {
            LogManager.getLogger(CloneUtil.class).error("Error cloning object.", e);
            throw new RuntimeException("Error invoking copy constructor.");
        }
    }

    /**
     * Clone a provided value by whatever means necessary.
     * Copies arrays fully, but values within them only with this same logic.
     * Does not need to be Cloneable.
     *
     * @param value the thing to clone
     * @return a clone of the object, or the same instance for primitives, enums and primitive wrappers
     */
    public static <T> T cloneIfPossible(T value) {
        if (value == null) {
            return null;
        }

        Class<?> clazz = value.getClass();

        T ret = value;

        // Builds a new array of the same component type; each element is cloned recursively, so
        // nested arrays are copied at every level.
        if (clazz.isArray()) {

            Class<?> itemType = clazz.getComponentType();
            int len = Array.getLength(value);
            Object newArray = Array.newInstance(itemType, len);
            for (int i = 0; i < len; i++) {
                Array.set(newArray, i, cloneIfPossible(Array.get(value, i)));
            }
            ret = (T) newArray;

        } else if (clazz.isPrimitive() || clazz.isEnum() || TypeUtilities.hasPrimitiveType(clazz)) {

            // no need to clone these, since they're immutable or don't have references to other objects.

        } else {
            // Anything not handled above needs a public copy constructor, otherwise a
            // RuntimeException is thrown.
            ret = cloneByCopyConstructor(value);
        }
       return ret;
    }

    /**
     * Clone an object by serializing then deserializing it.
     *
     * @param value the object to clone
     * @return a clone of the object provided
     */
    public static <T extends Serializable> T cloneBySerialization(T value) {
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
         try {
             // Full round trip through memory: every object reachable from value must be
             // Serializable, or a RuntimeException wrapping the cause is thrown.
             ByteArrayOutputStream bos = new ByteArrayOutputStream();
             oos = new ObjectOutputStream(bos);
             oos.writeObject(value);
             oos.flush();
             ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
             ois = new ObjectInputStream(bin);
             return (T) ois.readObject();
         } catch (Exception e) {
             LogManager.getLogger(CloneUtil.class).debug("Error cloning object through serialization.", e);
             throw new RuntimeException("Error cloning object through serialization.", e);
         } finally {
             IOUtils.closeQuietly(oos);
             IOUtils.closeQuietly(ois);
         }
    }


    /**
     * Shallow copy: elements are shared, not cloned. Primitive arrays work because Array.get and
     * Array.set box and unbox.
     */
    public static Object cloneArray(Object source) {
        if (source == null) {
            return null;
        }
        if (!source.getClass().isArray()) {
            throw new IllegalArgumentException("Source value is not an array.");
        }

        int len = Array.getLength(source);
        Class<?> compType = source.getClass().getComponentType();
        Object cloned = Array.newInstance(compType, Array.getLength(source));
        for (int i = 0; i < len; i++) {
            Array.set(cloned, i, Array.get(source, i));
        }
        return cloned;
    }
}
