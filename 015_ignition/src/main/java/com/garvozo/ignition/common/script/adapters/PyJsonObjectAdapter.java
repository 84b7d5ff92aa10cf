/*
 * Presents a JsonObject to Jython as a mutable dict whose reads and writes go straight to the
 * wrapped object, so changes made from a script are visible to Java code holding the same
 * JsonObject. Reads convert members through Py.java2py, and writes convert values through
 * TypeUtilities.pyToGson. The keys, values and items lists are built fresh on each call and back
 * every iter method.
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

public class PyJsonObjectAdapter extends AbstractMutableJythonMap {

    private final JsonObject object;


    public PyJsonObjectAdapter(JsonObject object) {
        this.object = object;
        JyAttribute.setAttr(this, JyAttribute.JAVA_PROXY_ATTR, object);
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        if (object.has(name)) {
            return Py.java2py(object.get(name));
        } else {
            return super.__findattr_ex__(name);
        }
    }

    // allows item index access
    @Override
    public PyObject __finditem__(PyObject key) {
        String keyString = key.toString();
        if (object.has(keyString)) {
            return Py.java2py(object.get(keyString));
        } else {
            // Unlike the document wrapper, a missing key raises KeyError here directly.
            throw Py.KeyError(key);
        }
    }

    @Override
    public PyList keys() {
        return new PyList(object.keySet());
    }

    @Override
    public PyObject iterkeys() {
        // Iterates a list copied from the key set, so adding or removing members during the loop
        // does not change what it visits.
        return new Java2PyIterator(keys());
    }

    @SuppressWarnings("unchecked")
    @Override
    public PyList values() {
        return object.entrySet().stream().map(Map.Entry::getValue).map(Py::java2py).collect(PyUtilities.toPyList());
    }

    @Override
    public PyObject itervalues() {
        return new Java2PyIterator(values());
    }

    @SuppressWarnings("unchecked")
    @Override
    public PyList items() {
        return object.entrySet().stream().map(entry -> new PyTuple(Py.java2py(entry.getKey()), Py.java2py(entry.getValue()))).collect(PyUtilities.toPyList());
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
        // A member holding JSON null is still a non-null element, so it is returned in adapted
        // form, and def is used only when the key is absent.
        JsonElement jsonElement = object.get(pyKey.asString());
        if (jsonElement != null) {
            return Py.java2py(jsonElement);
        } else {
            return def;
        }
    }

    @Override
    public PyObject __iter__() {
        return new Java2PyIterator(keys());
    }

    @Override
    public int __len__() {
        // Reports the member count of the wrapped object.
        return object.size();
    }

    @Override
    public String toString() {
        return object != null ? object.toString() : super.toString();
    }

    @Override
    public void clear() throws PyIgnoreMethodTag {

    }

    @Override
    public PyObject pop(PyObject pyKey) throws PyException {
        // Removes the member and returns it converted for Python.
        return Py.java2py(object.remove(pyKey.asString()));
    }

    @Override
    public PyObject popitem() throws PyIgnoreMethodTag {
        return null;
    }

    @Override
    public PyObject setdefault(PyObject pyKey, PyObject def) {
        // Reads the value back through get after storing it, so the result is def after conversion
        // to JSON and back, not def itself.
        if (!has_key(pyKey)) {
            __setitem__(pyKey, def);
        }
        return get(pyKey);
    }

    @Override
    public void update(PyObject[] args, String[] keywords) throws PyIgnoreMethodTag {

    }

    @Override
    public void __setitem__(PyObject key, PyObject value) {
        // The Python value is converted into a JSON element before it is stored in the wrapped
        // object.
        object.add(key.asString(), TypeUtilities.pyToGson(value));
    }

    @Override
    public void __delitem__(PyObject key) {
        object.remove(key.asString());
    }
}
