package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.ExtendedDocument;
import com.garvozo.ignition.common.document.ExtendedDocumentArray;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;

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
 * Static helpers for copying values by copy constructor, by serialization, by array copy or by
 * document extension.
 */
public class CloneUtil {

    /**
     * Flag that disables document extension when cloning a {@link QualifiedValue}: document values are deep-copied
     * instead of being wrapped in an extension of their document class.
     */
    public static final int PREVENT_EXTENSION = 0x1;

    /**
     * Given an object whose class provides a constructor that takes an
     * instance of the class as the sole parameter, invoke that constructor,
     * initializing a new object as a clone of the input parameter.
     *
     * @param value value to be cloned
     * @param <T> the value class
     * @return a cloned instance of the provides value
     * @throws RuntimeException if the copy constructor reflection fails
     */
    public static <T> T cloneByCopyConstructor(T value) {

        Constructor<? extends Object> c = null;

        if (value == null) {
            return null;
        }

        // we have to search through the list. Expensive, but we should use this
        // functionality sparingly anyway.
        try {
            // getConstructors lists only public constructors, in no fixed order, so when several
            // match, which one is picked is not defined.
            Constructor<?>[] allConstructors = value.getClass().getConstructors();
            Class<?> desired = value.getClass();

            if(allConstructors != null) {
                for(Constructor<?> x: allConstructors) {
                    // A single parameter of the value's own type or any supertype qualifies, for
                    // example a constructor taking Object.
                    if(x.getParameterCount() == 1 &&
                            x.getParameterTypes()[0].isAssignableFrom(desired)) {
                        c = x;
                        break;
                    }
                }
            }
        } catch (Exception e) {
        }

        // This is also reached when the search itself threw.
        if(c == null) {
            throw new RuntimeException(String.format("Copy constructor not found for type '%s'.", value.getClass().getName()));
        }

        // Failures from the chosen constructor, including ones thrown inside it, reach the log
        // only. The thrown exception carries no cause.
        try {
            //noinspection unchecked
            return (T) c.newInstance(value);
        } catch (Exception e) {
            LogManager.getLogger(CloneUtil.class).error("Error cloning object.", e);
            throw new RuntimeException("Error invoking copy constructor.");
        }
    }

    /**
     * Creates a copy of the given objects (via a copy constructor) when
     * possible.
     * @param value instance to clone
     * @param <T> clone instance class
     * @return the clone instance (of the value, or as-is when no copy constructor)
     */
    public static <T> T cloneIfPossible(T value) {
        if (value == null) {
            return null;
        }
        Class<?> clazz = value.getClass();

        // The value is returned unchanged for primitives, enums and types that
        // TypeUtilities.hasPrimitiveType accepts.
        T ret = value;
        // Arrays are rebuilt with the same component type and each element is cloned in turn, down
        // through nested arrays. Elements of primitive arrays are boxed by Array.get and unboxed
        // by Array.set.
        if (clazz.isArray()) {
            // we need to go down a array level
            Class<?> itemType = clazz.getComponentType();
            int len = Array.getLength(value);
            Object newArray = Array.newInstance(itemType, len);
            for(int i = 0; i < len; i++) {
                Array.set(newArray, i, cloneIfPossible(Array.get(value, i)));
            }

            //noinspection unchecked
            ret = (T) newArray;

        } else {
            // if not a blatant non-cloneable, attempt to clone
            if(!clazz.isPrimitive() && !clazz.isEnum() && !TypeUtilities.hasPrimitiveType(clazz)) {
                // not a primitive, primitive with literal look-alike (string, enum) or array.
                // so...
                try {
                    ret = cloneByCopyConstructor(value);
                } catch (RuntimeException e) {
                    // no usable copy constructor, so the value is returned as-is
                    ret = value;
                }
            }
        }

        return ret;
    }

    /**
     * We only want to be able to clone some of the simplest of objects (that aren't cloneable)
     * based on our own self-defined principles. Those are:
     *
     *  <li>The source and dest objects must both implement the Serializable interface</li>
     * @param <T> Object type being cloned.
     * @param value the value to clone
     * @return the cloned (or not...) value
     */
    public static <T extends Serializable> T cloneBySerialization(T value) {

        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            // The whole graph reachable from value is written to memory and read back. Every
            // object in it must be serializable, or the call throws RuntimeException.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(bos);
            oos.writeObject(value);
            // ObjectOutputStream buffers its output, so without this flush the byte array could be
            // incomplete.
            oos.flush();

            ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
            ois = new ObjectInputStream(bin);

            //noinspection unchecked
            return (T) ois.readObject();
        } catch (Exception e) {
            LogManager.getLogger(CloneUtil.class).debug("Error cloning object through serialization.", e);
            throw new RuntimeException("Error cloning object through serialization.", e);
        } finally {
            // Either stream may still be null if construction failed, and closeQuietly accepts
            // null.
            IOUtils.closeQuietly(oos);
            IOUtils.closeQuietly(ois);
        }
    }

    /**
     * Clones the given arrays object.
     * @param source source array object. Must be an array!
     * @return clone source if possible
     */
    public static Object cloneArray(Object source) {
        if (source == null) {
            return null;
        }

        if(!source.getClass().isArray()) {
            throw new IllegalArgumentException("Source value is not an array.");
        }

        int len = Array.getLength(source);
        Class<?> compType = source.getClass().getComponentType();

        Object cloned = Array.newInstance(compType, Array.getLength(source));

        // This is a shallow copy: the new array holds the same element references, so nested
        // arrays and mutable elements stay shared.
        for(int i = 0; i < len; i++) {
            Array.set(cloned, i, Array.get(source, i));
        }

        return cloned;
    }

    /**
     * Returns a clone of a qualified value. If the qualified value
     * contains an array, this method performs a deeper copy.
     * @param q qualified value
     * @return clone
     */
    public static QualifiedValue cloneQualifiedValue(QualifiedValue q) {
        return cloneQualifiedValue(q, new Flags());
    }

    /**
     * Returns a clone of a qualified value. If the qualified value
     * contains an array, this method performs a deeper copy.
     * @param q qualified value
     * @param preventExtension clone flags. Without {@link #PREVENT_EXTENSION}, a document value is cloned by wrapping
     *                         it in an extension of its document class (instead of the actual class), which gives
     *                         the document instances the ability to reference their values for things like relative
     *                         paths. With {@link #PREVENT_EXTENSION}, the document is deep-copied instead.
     * @return clone
     */
    public static QualifiedValue cloneQualifiedValue(QualifiedValue q, Flags preventExtension) {
        // Every branch except the last builds a new BasicQualifiedValue. Other values, null
        // included, return the same q instance.
        Object coreVal = BasicQualifiedValue.unwrap(q);
        // Behavior of the if/else ladder below:
        // Do we have an array to clone? If yes, then clone.
        // Otherwise if we have a doc! We extend it and clone the value

        if (coreVal != null && coreVal.getClass().isArray()) {
            // we clone our array
            BasicQualifiedValue basicQualifiedValue = new BasicQualifiedValue(cloneArray(coreVal), q.getQuality(), q.getTimestamp());
            // Quality and timestamp are carried over. Only the array is copied, one level deep.
            return basicQualifiedValue;
        } else {
            // Without PREVENT_EXTENSION, Document and DocumentArray values are wrapped by
            // extension. Any other DocumentElement is deep-copied either way.
            if (coreVal instanceof DocumentElement) {
                // Return an extended version of the document (letting the extension create a clone),
                // or a deep copy when extension is prevented

                return new BasicQualifiedValue(preventExtension.hasFlag(PREVENT_EXTENSION) ? ((DocumentElement) coreVal).deepCopy() : extendDocument((DocumentElement) coreVal),
                                               q.getQuality(), q.getTimestamp());
            } else {
                // Datasets get a new BasicDataset built from the original.
                if(coreVal instanceof Dataset) {
                    return new BasicQualifiedValue(
                            new BasicDataset((Dataset) coreVal),
                            q.getQuality(),
                            q.getTimestamp()
                    );
                } else {
                    // We pass through even if it is null.
                    return q;
                }
            }
        }
    }

    /**
     * The checks run in this order, so a value that is a Document is never treated as a
     * DocumentArray.
     */
    private static DocumentElement extendDocument(DocumentElement element) {
        if (element instanceof Document) {
            return ExtendedDocument.extend((Document) element);
        } else if (element instanceof DocumentArray) {
            return ExtendedDocumentArray.extend((DocumentArray) element);
        } else {
            return element.deepCopy();
        }
    }
}
