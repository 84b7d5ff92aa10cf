package com.garvozo.vision.api.client.components.model;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.ScriptFunction;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Map;

import javax.swing.JComponent;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * A script that a component runs at a fixed extension point. The code is a whole Python function
 * definition ("def name(self, arg...):" followed by the body); it is compiled by the given script
 * manager on its first call and then called with the component as "self" followed by the
 * extension point's arguments.
 */
public class ExtensionFunction {

    private final ScriptManager scriptManager;
    private final String code;
    /**
     * Null until the first call compiles the code, under the lock in compile.
     */
    private ScriptFunction compiled;

    public ExtensionFunction(ScriptManager scriptManager, String code) {
        this.scriptManager = scriptManager;
        this.code = code;
    }

    /**
     * Runs the component's extension function of the given name with the given arguments and
     * returns its result converted to the return type (null for Void or when the script returns
     * None). When the component has no such function, the default value is returned; so it is when
     * the function fails to compile or run, after the failure is logged.
     */
    public static <T> T invoke(JComponent component, LoggerEx log, String functionName, Class<T> returnType,
                               T defaultValue, Object... args) {
        // A component that cannot carry functions gets the default silently, without logging.
        if (!(component instanceof ExtensibleComponent extensible)) {
            return defaultValue;
        }
        Map<String, ExtensionFunction> functions = extensible.getExtensionFunctions();
        ExtensionFunction function = functions == null ? null : functions.get(functionName);
        if (function == null) {
            return defaultValue;
        }
        try {
            // One slot more than the arguments, because the component goes first as "self". For
            // two arguments the array holds three.
            PyObject[] pyArgs = new PyObject[args.length + 1];
            pyArgs[0] = Py.java2py(component);
            for (int i = 0; i < args.length; i++) {
                pyArgs[i + 1] = Py.java2py(args[i]);
            }
            PyObject result = function.compile(component, functionName).invoke(pyArgs);
            // For Void, or a script returning None, the result is null and not the default value.
            if (returnType == Void.class || result == null || result == Py.None) {
                return null;
            }
            // If coercion yields another type, cast throws and the catch below returns the
            // default.
            return returnType.cast(TypeUtilities.coerce(result.__tojava__(Object.class), returnType));
        } catch (Exception e) {
            log.error(String.format("Error invoking extension function '%s' of %s.", functionName,
                    component.getName()), e);
            return defaultValue;
        }
    }

    /**
     * Synchronized so concurrent first calls compile only once. A failed compile leaves the field
     * null, so the next call tries again.
     */
    private synchronized ScriptFunction compile(JComponent component, String functionName) throws Exception {
        if (compiled == null) {
            // The name is built from the calling component's class and the function name.
            compiled = scriptManager.compileFunction(
                    String.format("extension-function:%s.%s", component.getClass().getSimpleName(), functionName),
                    functionName,
                    code);
        }
        return compiled;
    }
}
