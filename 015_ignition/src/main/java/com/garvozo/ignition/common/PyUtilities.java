package com.garvozo.ignition.common;

import java.util.Arrays;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.python.core.Py;
import org.python.core.PyBaseString;
import org.python.core.PyDictionary;
import org.python.core.PyException;
import org.python.core.PyJavaType;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * A collection of utility methods for working with Jython objects from Java code.
 */
public final class PyUtilities {

    private PyUtilities() {}

    
    /**
     * Returns true if the object in question is a string, as defined by the org.python.core.PyBaseString
     * type.
     * 
     * @param pyObject the object in question
     * @return true if - and only if - it's a PyBaseString
     */
    public static boolean isString(@NonNull PyObject pyObject) {
        return pyObject instanceof PyBaseString;
    }
    
    /**
     * Returns true if the object in question is a sequence type, but isn't 
     * a string. 
     * 
     * Actually, this notion is slightly fuzzy - I'm not sure what makes this different from the result
     * that you get back from the isSequenceType() method other than excluding strings.
     * 
     * @param pyObject the object in question
     * @return true if this is sequence (that isn't a string) 
     */
    public static boolean isSequence(@NonNull PyObject pyObject) {
        return pyObject.isSequenceType() && !isString(pyObject);
    }
    
    
    /**
     * Returns true if an object can be iterated over - arrays, lists, etc. Note, this 
     * does not use "isinstance", and doesn't care what the object actually is.
     * 
     * @param pyObject the object in question
     * @return true if the value argument can be used in a for each loop 
     */
    public static boolean isIterable(@NonNull PyObject pyObject) {
        // Any exception thrown by __iter__, including a Python TypeError, is taken to mean that
        // the object is not iterable.
        try {
            pyObject.__iter__();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
    
    /**
     * Returns a java stream of this objects items.
     *
     * @param pyObject a python iterable to "streamify"
     * @return a java stream of this objects items.
     * @throws TypeError if the object is not iterable
     */
    public static Stream<PyObject> stream(@NonNull PyObject pyObject) {
        // The size comes from __len__, so an object that can be iterated but has no length fails
        // here even though isIterable would accept it. The spliterator is declared SIZED, so the
        // reported length has to match the number of items actually produced.
        return StreamSupport.stream(Spliterators.spliterator(pyObject.asIterable().iterator(), pyObject.__len__(),
            Spliterator.ORDERED | Spliterator.SIZED), false);
    }

    /**
     *
     * @param pyObject a python mapping type with key-value pairs to "streamify"
     * @throws IllegalArgumentException if passed a non-mapping type
     * @return a java stream of key-value pairs of entries in the map.
     */
    public static Stream<Pair<PyObject, PyObject>> streamEntries(@NonNull PyObject pyObject) {
        if (!pyObject.isMappingType()) {
            throw new IllegalArgumentException(String.format("%s is not a mapping type", pyObject.getClass()));
        }

        // Iterating a mapping yields its keys, and each value is then fetched with a separate
        // lookup. If the mapping changes during the stream, a lookup can fail.
        return PyUtilities.stream(pyObject).map((key) -> Pair.of(key, pyObject.__getitem__(key)));
    }

    /**
     * A java.util.stream.Collector for collecting python objects into a PyList
     *
     * @return a Collector for python objects
     */
    public static Collector<PyObject, ?, PyList> toPyList() {
        return Collectors.collectingAndThen(Collectors.toList(), PyList::fromList);
    }

    /**
     *
     * A java.util.stream.Collector for collecting java objects into a PyDictionary. Both key mappers and value mappers
     * will be used before collecting to wrap the map keys and their respective values into python objects.
     *
     * @param keyMapper mapping function to map a java stream element into a python object
     * @param valueMapper mapping function to map a java stream element into a value to be stored in a python dictionary map
     *
     * @return a Collector that will accept java objects and store them in a python dictionary
     */
    public static <T> Collector<T, ?, PyDictionary> toPyDictionary(@NonNull Function<T, ?> keyMapper,
                                                                   @NonNull Function<T, ?> valueMapper) {
        // Keys are compared after conversion to Python objects; a duplicate key makes
        // Collectors.toMap throw IllegalStateException. That map also rejects null values, so this
        // path cannot carry a None value.
        return Collectors.collectingAndThen(Collectors.toMap(
            keyMapper.andThen(Py::java2py), valueMapper.andThen(Py::java2py)
        ), PyDictionary::new);
    }

    /**
     * A java.util.stream.Collector for collecting key-value pairs of PyObjects into a PyDictionary.
     *
     * @return a Collector that will accept key-value Pairs and store them in a python dictionary
     */
    public static Collector<Pair<PyObject, PyObject>, ?, PyDictionary> toPyDictionary() {
        // The pair members are already Python objects, which java2py passes through.
        return toPyDictionary(Pair::getLeft, Pair::getRight);
    }

    /**
     * Convert a vararg of Java objects into a Python tuple, where each java object is wrapped into
     * a python object.
     *
     * @return a PyTuple filled with all of the converted objects
     */
    public static PyTuple tupleOf(Object @NonNull ... items) {
        // The false argument means the converted array is handed to the tuple directly instead of
        // being copied. This is allowed only because the array is freshly built here and not kept
        // anywhere else.
        return new PyTuple(Arrays.stream(items).map(Py::java2py).toArray(PyObject[]::new), false);
    }

    /**
     * Converts a java error into a PyException of the passed in error type.
     * Used specifically to capture and recreate java errors for integrations with interfaces that operate on PyExceptions.
     *
     * @return A properly initialized PyException object.
     */
    public static PyException javaError(@NonNull PyObject type, @NonNull Throwable error) {
        PyObject exc = PyJavaType.wrapJavaObject(error);
        PyException pyex = new PyException(type, exc);
        // The Java error is kept as the cause so that its original stack trace stays reachable
        // from the Python exception.
        pyex.initCause(error);
        return pyex;
    }
}
