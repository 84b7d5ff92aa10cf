/*
 * Builds a Jython object adapter for the Document element types. Documents and arrays are wrapped
 * in adapters that read the live data, the null element becomes None, and primitives become a
 * Python bool, number or string. Each ClassAdapter added here handles one class, and the enclosing
 * ExtensiblePyObjectAdapter chooses among them when a Java object is converted.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentNull;
import com.garvozo.ignition.common.document.DocumentPrimitive;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;
import org.python.core.adapter.ExtensiblePyObjectAdapter;

public class DocumentPyAdapter extends ExtensiblePyObjectAdapter {

    public DocumentPyAdapter() {
        add(new ClassAdapter(Document.class) {
            public PyObject adapt(Object o) {
                return new PyDocumentObjectAdapter((Document) o);
            }
        });

        add(new ClassAdapter(DocumentArray.class) {
            public PyObject adapt(Object o) {
                return new PyDocumentArrayAdapter((DocumentArray) o);
            }
        });

        add(new ClassAdapter(DocumentNull.class) {
            public PyObject adapt(Object o) {
                return Py.None;
            }
        });

        add(new ClassAdapter(DocumentPrimitive.class) {
            public PyObject adapt(Object o) {
                DocumentPrimitive value = (DocumentPrimitive) o;

                // Checks run boolean, then number, then string; a primitive that matches none of
                // them raises IllegalArgumentException.
                if (value.isBoolean()) {
                    return new PyBoolean(value.getAsBoolean());
                } else if (value.isNumber()) {
                    // Going through Py.java2py means the resulting Python type follows the Java
                    // Number subtype that getAsNumber returns.
                    return Py.java2py(value.getAsNumber());
                } else if (value.isString()) {
                    return Py.java2py(value.getAsString());
                } else {
                    throw new IllegalArgumentException();
                }
            }
        });
    }
}
