/*
 * Presents a JsonArray to Jython as a Python array, with indexed reads going to the wrapped array
 * and converted through Py.java2py.
 */
package com.garvozo.ignition.common.script.adapters;

import com.google.common.collect.Iterables;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;

import org.python.core.JyAttribute;
import org.python.core.Py;
import org.python.core.PyArray;
import org.python.core.PyObject;

public class PyJsonArrayAdapter extends PyArray {

    private final JsonArray object;

    public PyJsonArrayAdapter(JsonArray object) {
        // Elements are copied into superclass storage once, so inherited behaviour sees that copy
        // while pyget reads the live array.
        super(JsonElement.class, Iterables.toArray(object, JsonElement.class));
        this.object = object;
        // Registers the JsonArray as the Java proxy for conversions back into Java.
        JyAttribute.setAttr(this, JyAttribute.JAVA_PROXY_ATTR, object);
    }

    protected PyObject pyget(int i) {
        return Py.java2py(object.get(i));
    }

    public String toString() {
        return object != null ? object.toString() : super.toString();
    }
}
