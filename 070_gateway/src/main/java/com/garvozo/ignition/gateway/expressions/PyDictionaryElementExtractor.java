/*
 * Lets expressions navigate Jython values: PyDictionary counts as a map, keyed by strings
 * converted to Python objects, and PySequence counts as an array, indexed by position. A missing
 * key or index throws the shared ElementNotFoundException instead of returning null. Results
 * convert back to Java through TypeUtilities.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ElementExtractor;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PySequence;

/**
 * An {@link ElementExtractor} for {@link org.python.core.PyDictionary} and {@link org.python.core.PySequence}.
 */
public class PyDictionaryElementExtractor implements ElementExtractor<PyObject> {

	/**
	 * Shared single instance; the constructor is private.
	 */
	public static final PyDictionaryElementExtractor INSTANCE = new PyDictionaryElementExtractor();

	private PyDictionaryElementExtractor() {}

	public boolean isMap(@Nullable PyObject element) {
		return element instanceof PyDictionary;
	}

	@Override
	public PyObject extractKey(PyObject element, String key) {
		// The String key is converted with Py.java2py before lookup, so it matches Python string
		// keys.
		PyObject value = ((PyDictionary) element).getMap().get(Py.java2py(key));
		if (value == null) throw ElementNotFoundException.INSTANCE;
		return value;
	}

	public String mapName() {
		return PyDictionary.class.getSimpleName();
	}

	@Override
	public boolean isArray(@Nullable PyObject element) {
		return element instanceof PySequence;
	}

	@Override
	public PyObject extractIndex(PyObject element, int index) {
		// Jython's __finditem__ returns null instead of raising when the index is missing.
		PyObject value = element.__finditem__(index);
		if (value == null) throw ElementNotFoundException.INSTANCE;
		return value;
	}

	@Override
	public int arraySize(PyObject element) {
		return element.__len__();
	}

	public String arrayName() {
		return PySequence.class.getSimpleName();
	}

	public boolean isNull(@Nullable PyObject element) {
		// Both Java null and Python None count as null.
		return element == null || element == Py.None;
	}

	public boolean isPrimitive(@Nullable PyObject element) {
		return true;
	}

	/**
	 * Convert {@code element} from its PyObject representation to
	 * a Java instance that can be used normally.
	 */
	public Object toJava(PyObject element) {
		return TypeUtilities.pyToJava(element);
	}
}
