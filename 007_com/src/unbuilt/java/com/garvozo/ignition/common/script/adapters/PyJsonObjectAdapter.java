/*
 * Gives Python code a mutable dict view over a JsonObject. Reads convert stored elements through
 * Py.java2py, while __setitem__ converts Python values back with TypeUtilities.pyToGson and writes
 * them into the same object. The iterator methods first build the full keys, values or items list
 * and then wrap it, so they walk a snapshot taken when iteration starts. setdefault and pop are
 * built on has_key, get, __setitem__ and remove, so every change lands on the wrapped object.
 */
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.PyUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.abc.AbstractMutableJythonMap;

import java.util.Map;

import org.python.core.JyAttribute;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * Adapts a wrapped JsonObject as a Python dictionary-like object.
 *
 * Members of the JsonObject can be read both as attributes and as items:
 *
 * js.foo.bar.baz
 *
 * or
 *
 * js["foo"]["bar"]["baz"]
 *
 * Setting or deleting an item writes through to the wrapped JsonObject. clear(), popitem()
 * and update() are not supported and do nothing.
 */
public class PyJsonObjectAdapter extends AbstractMutableJythonMap {
    private final JsonObject object;

    public PyJsonObjectAdapter(JsonObject object) {
        this.object = object;
        // Registering the JsonObject as the Java proxy lets Jython pass the original object back
        // into Java code.
        JyAttribute.setAttr(this, JyAttribute.JAVA_PROXY_ATTR, object);
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // Members shadow real attributes: a member named "keys" makes obj.keys return its value
        // instead of the method.
        if (object.has(name)) {
            return Py.java2py(object.get(name));
        } else {
            return super.__findattr_ex__(name);
        }
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        // Item lookup uses toString on the key, while has_key, get, pop and the setters use
        // asString.
        String keyString = key.toString();

        if (object.has(keyString)) {
            return Py.java2py(object.get(keyString));
        }

        return super.__finditem__(key);
    }

    @Override
    public PyList keys() {
        // The key set is copied into a new PyList, so later changes to the object do not show up
        // in it.
        return new PyList(object.keySet());
    }

    @Override
    public PyObject iterkeys() {
        // Wrapping a PyList in Java2PyIterator passes each element through Py.java2py again, which
        // leaves Python objects as they are.
        return new Java2PyIterator(keys());
    }

    @Override
    public PyList values() {
        // Each value is converted and collected into a PyList through PyUtilities.toPyList; the
        // cast relies on that collector producing a PyList.
        return (PyList) object.entrySet().stream().map(Map.Entry::getValue).map(Py::java2py).collect(
            PyUtilities.toPyList()
        );
    }

    @Override
    public PyObject itervalues() {
        return new Java2PyIterator(values());
    }

    @Override
    public PyList items() {
        // Each member becomes a (key, value) tuple with both parts converted through Py.java2py.
        return (PyList) object.entrySet().stream()
            .map(entry -> new PyTuple(new PyObject[]{Py.java2py(entry.getKey()), Py.java2py(entry.getValue())}))
            .collect(PyUtilities.toPyList());
    }

    @Override
    public PyObject iteritems() {
        return new Java2PyIterator(items());
    }

    @Override
    public boolean has_key(PyObject pyKey) {
        return object.has(pyKey.asString());
    }

    @Override
    public PyObject get(PyObject pyKey) {
        return Py.java2py(object.get(pyKey.asString()));
    }

    @Override
    public PyObject get(PyObject pyKey, PyObject def) {
        // A null result from the JsonObject marks the key as absent and selects def.
        JsonElement jsonElement = object.get(pyKey.asString());
        if (jsonElement != null) {
            return Py.java2py(jsonElement);
        }

        return def;
    }

    @Override
    public PyObject __iter__() {
        return new Java2PyIterator(keys());
    }

    @Override
    public int __len__() {
        // The length is the member count of the wrapped object, so it tracks writes and removals
        // immediately.
        return object.size();
    }

    @Override
    public String toString() {
        return object != null ? object.toString() : super.toString();
    }

    @Override
    public void clear() throws PyIgnoreMethodTag {
        // Policied to do nothing
    }

    @Override
    public PyObject pop(PyObject pyKey) throws PyException {
        // Removes the member and returns its converted old value; there is no form that takes a
        // default.
        return Py.java2py(object.remove(pyKey.asString()));
    }

    @Override
    public PyObject setdefault(PyObject pyKey, PyObject def) {
        // def is written only when the key is absent, and the result is then re-read through get,
        // so it is def after a round trip through pyToGson and java2py rather than the same
        // object.
        if (!has_key(pyKey))
            __setitem__(pyKey, def);
        return get(pyKey);
    }

    @Override
    public void __setitem__(PyObject key, PyObject value) {
        // Every value is converted to a JSON element before being stored, so Python objects are
        // not kept directly.
        object.add(key.asString(), TypeUtilities.pyToGson(value));
    }

    @Override
    public void __delitem__(PyObject key) {
        // Deletion goes straight to the wrapped object, so a later lookup falls back to the
        // superclass behaviour.
        object.remove(key.asString());
    }

    @Override
    public PyObject popitem() throws PyIgnoreMethodTag {
        // not implemented
        return null;
    }

    @Override
    public void update(PyObject[] args, String[] keywords) throws PyIgnoreMethodTag {
        // no-op
    }
}
