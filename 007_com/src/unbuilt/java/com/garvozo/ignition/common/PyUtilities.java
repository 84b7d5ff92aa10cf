package com.garvozo.ignition.common;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.python.core.Py;
import org.python.core.PyBaseString;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

public final class PyUtilities {

	private PyUtilities() {}

	/**
	 * Covers both str and unicode objects.
	 */
	public static boolean isString(PyObject pyObject) {
		return pyObject instanceof PyBaseString;
	}

	public static boolean isSequence(PyObject pyObject) {
		// Strings are sequences in Python but are excluded here so they are treated as scalars.
		return pyObject.isSequenceType() && !isString(pyObject);
	}

	public static boolean isIterable(PyObject pyObject) {
		try {
			// Iterability is probed by calling __iter__. Any exception counts as not iterable.
			pyObject.__iter__();
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	/**
	 * Streams the elements of a {@link PyObject}, sized by its length.
	 */
	public static Stream<PyObject> stream(PyObject pyObject) {
		// The length is taken once, up front, as the SIZED estimate. The object must support
		// __len__. If it changes while streaming, the reported size will be wrong.
		return StreamSupport.stream(
				Spliterators.spliterator(
						pyObject.asIterable().iterator(),
						pyObject.__len__(),
						Spliterator.ORDERED | // Elements have a meaningful order.
						Spliterator.SIZED     // The size of the source is known.
				),
				false
		);
	}

	public static Stream<Pair<PyObject, PyObject>> streamEntries(PyObject pyObject) {
		if (!pyObject.isMappingType()) {
			throw new IllegalArgumentException(String.format("%s is not a mapping type", pyObject.getClass()));
		}
		// Iterating a mapping yields its keys, so each value is fetched with __getitem__ per key.
		return stream(pyObject).map(key -> Pair.of(key, pyObject.__getitem__(key)));
	}

	/**
	 * Collector for expressing a Java stream as a Py iterable with the intent of returning it to Jython.
	 */
	public static Collector<PyObject, Object, PyList> toPyList() {
		return Collectors.collectingAndThen(Collectors.toList(), PyList::fromList);
	}

	/**
	 * Collector for expressing a Java stream as a Py mapping with the intent of returning it to Jython.
	 */
	public static <T> Collector<T, Object, PyDictionary> toPyDictionary(Function<T, ?> keyExtractor, Function<T, ?> valueExtractor) {
		// Keys and values are converted to Py objects. Collectors.toMap throws on duplicate keys
		// and on null values.
		return Collectors.collectingAndThen(
				Collectors.toMap(keyExtractor.andThen(Py::java2py), valueExtractor.andThen(Py::java2py)),
				PyDictionary::new
		);
	}

}
