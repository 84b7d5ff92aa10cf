/*
 * Exposes a Python package object whose attributes live in a PyStringMap. Lookups try that map
 * first and then the normal PyObject lookup, and any ScriptModule found is loaded before it is
 * returned. The package name is mirrored into the map under "__name__", and writes by attribute or
 * item both go into the map.
 */
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class ScriptPackage extends PyObject {
    public String __name__;
    public PyStringMap __dict__;

    public ScriptPackage(String name) {
        this(name, new PyStringMap());
    }

    public ScriptPackage(String name, PyStringMap dict) {
        // setName runs first while the map is still null, so the name is stored only once setDict
        // attaches the map.
        setName(name);
        setDict(dict);
    }

    public void clear() {
        if (__dict__ != null) {
            __dict__.clear();
            // The map is emptied, then "__name__" is put back so the package keeps its name.
            __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
        }
    }

    @Override
    public PyObject __finditem__(String key) {
        return __findattr__(key);
    }

    @Override
    public PyObject __findattr_ex__(String key) {
        // Interning lets the identity check below match the interned literal "__dict__".
        key = key.intern();
        if (key == "__dict__")
            return __dict__;
        PyObject ret = __dict__.__finditem__(key);
        if (ret == null)
            ret = super.__findattr_ex__(key);
        // Each lookup that finds a ScriptModule calls loadModule on it before handing it back.
        if (ret instanceof ScriptModule) {
            ((ScriptModule) ret).loadModule();
        }
        return ret;
    }

    public void setName(String string) {
        // A null name throws here, because intern is called on it.
        __name__ = string.intern();
        if (__dict__ != null)
            __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
    }

    public String getName() {
        return __name__;
    }

    public void setDict(PyStringMap map) {
        __dict__ = map;
        if (__name__ != null)
            __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
    }

    @Override
    public PyStringMap getDict() {
        return __dict__;
    }

    @Override
    public String toString() {
        return "<app package " + __name__ + " at " + Py.id(this) + ">";
    }

    @Override
    public void __setattr__(String name, PyObject value) {
        __setitem__(name, value);
    }

    @Override
    public void __setitem__(String key, PyObject value) {
        __dict__.__setitem__(key.intern(), value);
    }
}
