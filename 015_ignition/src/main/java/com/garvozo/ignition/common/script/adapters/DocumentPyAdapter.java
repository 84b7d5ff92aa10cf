/*
 * Converts document-model values into Jython objects in two ways. The registered class adapters
 * wrap objects and arrays in live adapter views, map a document null to None and unwrap primitives
 * to Python values. elementToPy instead deep-copies a whole element tree into plain Python dicts
 * and lists. The two paths differ in whether later reads see the current Document or a snapshot of
 * it.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.document.DocumentArray;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.document.DocumentNull;
import com.garvozo.ignition.common.document.DocumentPrimitive;
import com.garvozo.ignition.common.document.ExtendedDocument;
import com.garvozo.ignition.common.document.ExtendedDocumentArray;

import java.util.ArrayList;
import java.util.List;

import org.python.core.Py;
import org.python.core.PyBoolean;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.adapter.ClassAdapter;
import org.python.core.adapter.ExtensiblePyObjectAdapter;

public class DocumentPyAdapter extends ExtensiblePyObjectAdapter {

    public DocumentPyAdapter() {
        // The extended and plain document types each get their own entry, and both produce the
        // same wrapper.
        add(new ClassAdapter(ExtendedDocument.class) {
            @Override
            public PyObject adapt(Object o) {
                return new PyDocumentObjectAdapter((Document) o);
            }
        });
        add(new ClassAdapter(Document.class) {
            @Override
            public PyObject adapt(Object o) {
                return new PyDocumentObjectAdapter((Document) o);
            }
        });
        add(new ClassAdapter(ExtendedDocumentArray.class) {
            @Override
            public PyObject adapt(Object o) {
                return new PyDocumentArrayAdapter((DocumentArray) o);
            }
        });
        add(new ClassAdapter(DocumentArray.class) {
            @Override
            public PyObject adapt(Object o) {
                return new PyDocumentArrayAdapter((DocumentArray) o);
            }
        });
        // A document null becomes Python None rather than a wrapped object.
        add(new ClassAdapter(DocumentNull.class) {
            @Override
            public PyObject adapt(Object o) {
                return Py.None;
            }
        });
        add(new ClassAdapter(DocumentPrimitive.class) {
            @Override
            public PyObject adapt(Object o) {
                DocumentPrimitive value = (DocumentPrimitive) o;
                // The kinds are tested in this order: boolean, number, string. A primitive that is
                // none of these throws IllegalArgumentException.
                if (value.isBoolean()) {
                    return new PyBoolean(value.getAsBoolean());
                } else if (value.isNumber()) {
                    return Py.java2py(value.getAsNumber());
                } else if (value.isString()) {
                    return Py.java2py(value.getAsString());
                } else {
                    throw new IllegalArgumentException();
                }
            }
        });
    }

    /**
     * Generate the appropriate Python data structure for the particular type of DocumentElement,
     * used to convert a Document as returned from a library function into python data structures
     *
     * @param element the thing to turn into a python object
     */
    public static PyObject elementToPy(DocumentElement element) {
        // Recurses through nested documents and arrays, building each level fresh. For example,
        // {"a": [1, {"b": true}]} becomes a dict holding a list that holds a number and another
        // dict, and later changes to the Document are not seen.
        if (element.isDocument()) {
            Document document = element.getAsDocument();
            PyDictionary dict = new PyDictionary();
            document.entrySet().forEach(entry -> {
                dict.__setitem__(entry.getKey(), elementToPy(entry.getValue()));
            });
            return dict;
        } else if (element.isDocumentArray()) {
            DocumentArray array = element.getAsDocumentArray();
            List<PyObject> pyList = new ArrayList<>();
            array.forEach(arrayElement -> {
                pyList.add(elementToPy(arrayElement));
            });
            return PyList.fromList(pyList);
        } else {
            // Anything that is neither a document nor an array is handed to Py.java2py as it
            // stands.
            return Py.java2py(element);
        }
    }

}
