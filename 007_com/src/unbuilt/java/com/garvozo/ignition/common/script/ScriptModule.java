/*
 * Implements a Python module whose source is held as a string and run only on first attribute
 * access or an explicit load, into the module's own __dict__. Setting new code resets the dict and
 * marks the module unloaded, so the next access reruns it. Reloading clears the dict and runs the
 * code again. The scope style chooses the kind of dict and how it is passed to the script
 * manager's runCode.
 */
package com.garvozo.ignition.common.script;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;

/**
 * Implements a Python module whose code is only run when the module is first accessed (or explicitly loaded).
 */
public class ScriptModule extends PyObject {
    private String path;
    public PyStringMap __dict__;
    protected PyString __code__;
    public String __name__;
    @SuppressWarnings({"NonSerializableFieldInSerializableClass",
        "NonSerializableFieldInSerializableObject", "InstanceVariableNamingConvention"})
    private transient ScriptManager parent;

    /**
     * Becomes true only after the code runs without error, so a module that failed to load is
     * tried again on the next access.
     */
    private boolean loaded = false;

    private ScriptScopeStyle scopeStyle;

    /**
     * setCode runs with reload false, which creates a fresh __dict__ that already holds __name__.
     */
    public ScriptModule(ScriptManager parent, String name, String path, String code, ScriptScopeStyle scopeStyle) {
        this(parent, name, path, scopeStyle);

        // We don't actually compile or run anything at this stage, that happens
        // when loadModule() is called.
        setCode(Py.newStringOrUnicode(code));
    }

    /**
     * This constructor leaves __dict__ null, and setName skips the dict while it is null. __dict__
     * is created only when initDict runs, for example through setCode.
     */
    protected ScriptModule(ScriptManager parent, String name, String path, ScriptScopeStyle scopeStyle) {
        this.parent = parent;
        this.path = path;
        this.scopeStyle = scopeStyle;

        setName(name);
    }

    /**
     * initialize the __dict__ to something suitable
     */
    protected void initDict() {
        // The Python 2.5 scope style uses a locals map from the script manager; otherwise a plain string map.
        if (parent == null || scopeStyle != ScriptScopeStyle.Python25) {
            __dict__ = new PyStringMap();
        } else {
            __dict__ = parent.createLocalsMap();
        }
        // __name__ is set again after every reset, so reloads keep the module's name.
        if (__name__ != null) {
            __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
        }
    }

    public void loadModule() {
        if (!loaded) {
            if (parent == null) {
                throw Py.ImportError("Script executor not initialized.");
            }

            try {
                String filename = "<module:" + path + ">";
                // The Python21 style passes __dict__ once. Other styles pass the same dict as both
                // namespace arguments.
                if (scopeStyle == ScriptScopeStyle.Python21) {
                    parent.runCode(__code__.toString(), __dict__, filename);
                } else {
                    parent.runCode(__code__.toString(), __dict__, __dict__, filename);
                }
                loaded = true;
            } catch (JythonExecException e) {
                // Builds the message in order: the exception message, then the Python cause's
                // value, then the exception's own text.
                String message = e.getMessage();
                if (message == null) {
                    message = e.getPyCause()
                        .map(pyCause -> pyCause.value.toString())
                        .orElse(e.toString());
                }
                throw Py.ImportError("Error loading module " + getName() + ": " + message);
            }
        }
    }

    public void reloadModule(boolean force) {
        // An unloaded module is left alone unless forced, because its next access will load it
        // anyway. A reload starts from a fresh dict, so names defined by the old code are dropped.
        if (loaded || force) {
            loaded = false;
            initDict();
            loadModule();
        }
    }

    public void reloadModule() {
        reloadModule(false);
    }

    /**
     * Loads the module if needed, then looks the interned name up in the module's dict before falling back to the
     * default lookup.
     */
    @Override
    public PyObject __findattr_ex__(String name) {
        if (!loaded) {
            loadModule();
        }

        name = name.intern();

        PyObject ret = __dict__.__finditem__(name);
        if (ret != null) {
            return ret;
        }
        return super.__findattr_ex__(name);
    }

    @Override
    public void __setattr__(String attr, PyObject value) {
        // Assigning __code__ replaces only the source. Unlike setCode, it neither resets the dict
        // nor reruns the code.
        if (attr.equals("__code__") && (value instanceof PyString)) {
            __code__ = (PyString) value;
        } else {
            // Loads first so that a later lazy load cannot run the module code over a value set
            // here.
            if (!loaded) {
                loadModule();
            }
            __dict__.__setitem__(attr, value);
        }
    }

    @Override
    public void __delattr__(String attr) {
        // Deletes without loading first.
        __dict__.__delitem__(attr);
    }

    /**
     * To be used primarily for diagnostics.
     */
    @Override
    public String toString() {
        return "<module " + __dict__.__finditem__("__name__") + " at " + Py.id(this) + ">";
    }

    public String getPath() {
        return path;
    }

    public PyString getCode() {
        return __code__;
    }

    public String getName() {
        return __name__;
    }

    @Override
    public PyStringMap getDict() {
        return __dict__;
    }

    public void setCode(PyString code) {
        setCode(code, false);
    }

    public void setCode(PyString code, boolean reload) {
        __code__ = code;
        // With reload true, an unloaded module keeps its current dict and simply runs the new code
        // on its next access.
        if (reload) {
            reloadModule(false);
        } else {
            loaded = false;
            initDict();
        }
    }

    public void setName(String name) {
        // When the dict already exists, its __name__ entry is updated too, so the entry matches
        // this field.
        __name__ = name.intern();
        if (__dict__ != null) {
            __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
        }
    }

}
