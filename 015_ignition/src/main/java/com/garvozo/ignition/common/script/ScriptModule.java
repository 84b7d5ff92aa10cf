/*
 * Represents a Jython module whose source is kept as a string and run lazily into the module's own
 * dict the first time an attribute is read or set. The owning ScriptManager runs the code and, for
 * Python 2.5 scoping, supplies the dict. setCode rebuilds the dict and then either reloads the
 * module or marks it unloaded. Checks and changes of the loaded flag run under the Jython system
 * import lock, which is taken again in nested calls such as reloadModule calling loadModule.
 */
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.functional.FragileRunnable;

import java.util.Optional;
import java.util.concurrent.locks.Lock;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;

public class ScriptModule extends PyObject {

    private final String path;
    public PyStringMap __dict__;
    protected PyString __code__;
    public String __name__;

    private final transient ScriptManager parent;
    private boolean loaded = false;
    private final ScriptScopeStyle scopeStyle;

    public ScriptModule(ScriptManager parent, String name, String path, String code, ScriptScopeStyle scopeStyle) {
        this(parent, name, path, scopeStyle);
        PyString pyCode = Py.newStringOrUnicode(code);
        setCode(pyCode, false);
    }

    protected ScriptModule(ScriptManager parent, String name, String path, ScriptScopeStyle scopeStyle) {
        this.parent = parent;
        this.path = path;
        this.scopeStyle = scopeStyle;
        setName(name);
    }

    /**
     * Uses a plain PyStringMap unless there is a parent and Python 2.5 scoping, in which case the
     * parent's locals map is used. __name__ is copied in so the module's code sees its own name.
     */
    protected void initDict() {
        if (parent == null || scopeStyle != ScriptScopeStyle.Python25) {
            // plain map for Python 2.1 style, or when there is no parent
            __dict__ = new PyStringMap();
        } else {
            // Python 2.5 style gets its locals map from the parent
            __dict__ = parent.createLocalsMap();
        }

        if (__name__ != null) {
            __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
        }
    }


    /**
     * Runs the code once; later calls do nothing while loaded is set. Without a parent it fails at
     * once with an ImportError.
     */
    public void loadModule() {
        if (parent == null) {
            throw Py.ImportError("Script executor not initialized.");
        }

        try {
            withImportLock(() -> {
                if (!loaded) {
                    String filename = "<module:" + path + ">";

                    // Python 2.1 style passes the dict once, while the other style passes it as
                    // both globals and locals.
                    if (scopeStyle == ScriptScopeStyle.Python21) {
                        parent.runCode(__code__.toString(), __dict__, filename);
                    } else {
                        parent.runCode(__code__.toString(), __dict__, __dict__, filename);
                    }

                    // Set only after runCode returns, so a failed run leaves the module unloaded
                    // and the next access tries again.
                    loaded = true;
                }
            });
        } catch (JythonExecException e) {
            // Takes the exception message first, then the Python cause's value, then the
            // exception's own string.
            String message = Optional
                .ofNullable(e.getMessage())
                .or(() -> e
                    .getPyCause()
                    .map(pyCause -> pyCause.value.toString())
                )
                .orElse(e.toString());

            throw Py.ImportError("Error loading module " + this.getName() + ": " + message);
        }
    }

    /**
     * Runs the code again into the same dict, so earlier names survive. Without force, an unloaded
     * module is left for lazy loading.
     */
    public void reloadModule(boolean force) {
        withImportLock(() -> {
            if (loaded || force) {
                loaded = false;
                loadModule();
            }
        });
    }


    @Override
    public PyObject __findattr_ex__(String name) {

        withImportLock(() -> {
            if (!loaded) {
                loadModule();
            }
        });

        name = name.intern();

        // Names not in the dict fall through to the ordinary PyObject lookup.
        PyObject ret = __dict__.__finditem__(name);
        if (ret != null) {
            return ret;
        }

        return super.__findattr_ex__(name);
    }

    @Override
    public void __setattr__(String attr, PyObject value) {

        // Check for changes to the raw Jython module code,
        // apply the change to the module for execution later.
        if (attr.equals("__code__") && value instanceof PyString) {
            // Only swaps the stored source, without resetting the dict or loading; the new code
            // runs at the next load.
            this.__code__ = (PyString) value;
        } else {
            withImportLock(() -> {
                if (!loaded) {
                    loadModule();
                }
            });

            __dict__.__setitem__(attr, value);
        }
    }

    @Override
    public void __delattr__(String attr) {
        // Unlike reads and writes, deleting an attribute does not trigger a load.
        __dict__.__delitem__(attr);
    }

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

    /**
     * With reload true, the code runs again at once only if the module had been loaded.
     */
    public void setCode(PyString string, boolean reload) {
        this.__code__ = string;
        // reset the dict so no values from the previous code remain
        this.initDict();
        if (reload) {
            reloadModule(false);
        } else {
            withImportLock(() -> {
                loaded = false;
            });
        }
    }

    public void setName(String string) {
        this.__name__ = string.intern();

        if (__dict__ != null) {
            this.__dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
        }
    }

    /**
     * The lock is released in finally, so it is freed even when the body throws.
     */
    private <E extends Exception> void withImportLock(FragileRunnable<E> method) throws E {
        Lock importLock = Py.getSystemState().getImportLock();
        try {
            importLock.lock();

            method.run();
        } finally {
            importLock.unlock();
        }
    }
}
