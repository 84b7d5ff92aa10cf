/*
 * Builds a Jython object adapter for the JSON element types. Objects become the mutable map
 * adapter and arrays the array adapter, both wrapping the live JSON tree; JSON null becomes None;
 * and primitives become a bool, number or string.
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
            public PyObject adapt(Object o) {
                return new PyJsonObjectAdapter((JsonObject) o);
            }
        });

        add(new ClassAdapter(JsonArray.class) {
            public PyObject adapt(Object o) {
                return new PyJsonArrayAdapter((JsonArray) o);
            }
        });

        add(new ClassAdapter(JsonNull.class) {
            public PyObject adapt(Object o) {
                return Py.None;
            }
        });

        add(new ClassAdapter(JsonPrimitive.class) {
            public PyObject adapt(Object o) {
                JsonPrimitive value = (JsonPrimitive) o;

                // Tests run boolean, number, string in that order, so the first matching kind
                // decides the Python type.
                if (value.isBoolean()) {
                    return new PyBoolean(value.getAsBoolean());
                } else if (value.isNumber()) {
                    // Py.java2py picks the Python numeric type from the Number subtype that
                    // getAsNumber returns.
                    return Py.java2py(value.getAsNumber());
                } else if (value.isString()) {
                    // Py.newStringOrUnicode chooses between a str and a unicode object based on
                    // the characters in the text.
                    return Py.newStringOrUnicode(value.getAsString());
                } else {
                    // A primitive that is none of the three kinds is rejected with
                    // IllegalArgumentException.
                    throw new IllegalArgumentException();
                }
            }
        });
    }
}
