/*
 * Registers Jython adapters for the Gson element types: objects and arrays become live adapter
 * views, JSON null becomes None, and primitives are unwrapped to Python booleans, numbers or
 * strings.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;
import org.python.core.adapter.ExtensiblePyObjectAdapter;

public class GsonPyAdapter extends ExtensiblePyObjectAdapter {
    public GsonPyAdapter() {
        add(new ClassAdapter(JsonObject.class) {
            @Override
            public PyObject adapt(Object o) {
                return new PyJsonObjectAdapter((JsonObject) o);
            }
        });
        add(new ClassAdapter(JsonArray.class) {
            @Override
            public PyObject adapt(Object o) {
                return new PyJsonArrayAdapter((JsonArray) o);
            }
        });
        add(new ClassAdapter(JsonNull.class) {
            @Override
            public PyObject adapt(Object o) {
                return Py.None;
            }
        });
        // Tested in the order boolean, number, string. Strings go through newStringOrUnicode,
        // which gives a byte string for plain ASCII text and unicode otherwise, and any other
        // primitive kind throws IllegalArgumentException.
        add(new ClassAdapter(JsonPrimitive.class) {
            @Override
            public PyObject adapt(Object o) {
                JsonPrimitive value = (JsonPrimitive) o;
                if (value.isBoolean()) {
                    return new PyBoolean(value.getAsBoolean());
                } else if (value.isNumber()) {
                    return Py.java2py(value.getAsNumber());
                } else if (value.isString()) {
                    return Py.newStringOrUnicode(value.getAsString());
                } else {
                    throw new IllegalArgumentException();
                }
            }
        });

    }
}
