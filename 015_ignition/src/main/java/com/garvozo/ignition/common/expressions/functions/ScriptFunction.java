/*
 * Implements runScript(), which compiles its first argument as Python source assigned to __RESULT,
 * runs it in a fresh locals map and returns the result as a Java value. The compiled code is
 * cached and rebuilt only when the script text changes. If the result is callable, it is called
 * with the arguments from the third one on. The second argument sets the poll rate inherited from
 * AbstractPollingFunction.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.JythonExecException;
import com.garvozo.ignition.common.script.ScriptManager;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyStringMap;

public class ScriptFunction extends AbstractPollingFunction {

    public static final String NAME = "runScript";

    /**
     * Cache pair: compiledCall is the compiled form of lastScript, and a null lastScript forces
     * the next execute to compile.
     */
    private String lastScript = null;
    private PyCode compiledCall;

    public ScriptFunction() {
    }

    @Override
    protected String getFunctionDisplayName() {
        return NAME;
    }

    public QualifiedValue execute(Expression[] args) throws ExpressionException {
        ScriptManager scriptManager = context.getScriptManager();

        QualifiedValue qv = args[0].execute();
        String script = TypeUtilities.toString(qv.getValue());


        // Compiles only when the text differs from the cached text, so repeated polls of the same
        // script skip the compiler.
        if (lastScript == null || !lastScript.equals(script)) {
            lastScript = script;
            try (com.codahale.metrics.Timer.Context ignored = scriptManager.beginCompileTimer()){
                // The "__RESULT = " prefix makes the script's value land in the locals map, where
                // it is read back after the run.
                compiledCall = Py.compile_flags("__RESULT = " + script, "<expression:runScript>",
                    CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException e) {
                // Clearing the cached text makes the next call try to compile again instead of
                // running the previous script's code.
                lastScript = null;
                throw new ExpressionException("Error parsing script for runScript() expression: " + e, e);
            }
        }

        // With no poll-rate argument the rate passed to setPollRate is -1. Otherwise the second
        // argument is coerced to Integer, so a string such as "5000" gives 5000.
        int delay = -1;
        if (args.length > 1) {
            QualifiedValue qv2 = args[1].execute();
            delay = (Integer) TypeUtilities.coerce(qv2.getValue(), Integer.class);
        }

        setPollRate(delay);

        // A new locals map on each call keeps __RESULT and other script variables from leaking
        // between executions.
        PyStringMap locals = scriptManager.createLocalsMap();
        initLocalsMap(locals);

        try {
            scriptManager.runCode(compiledCall, locals);

            PyObject pyObject = locals.get(Py.newStringOrUnicode("__RESULT"));

            // Example: runScript("mod.fn", 1000, a, b) evaluates mod.fn, sees it is callable and
            // calls it as fn(a, b), while runScript("1+1") just returns 2.
            if (pyObject.isCallable()) {

                PyObject[] arguments = new PyObject[0];
                if (args.length > 2) {
                    arguments = new PyObject[args.length - 2];
                    for (int i = 2; i < args.length; i++) {
                        QualifiedValue argValue = args[i].execute();
                        arguments[i - 2] = Py.java2py(argValue.getValue());
                    }
                }

                pyObject = scriptManager.runFunction(pyObject, arguments);
            }

            // The Python result is converted to a plain Java object before it is wrapped as a
            // qualified value.
            return BasicQualifiedValue.fromObject(pyObject.__tojava__(Object.class));
        } catch (JythonExecException e) {
            throw new ExpressionException("Error executing script for runScript() expression:" + script, e);
        }
    }

    /**
     * Hook for subclasses to add variables to the locals map before the script runs. It does
     * nothing here.
     */
    protected void initLocalsMap(PyStringMap map) {

    }


    public Function copy() {
        return new ScriptFunction();
    }

    /**
     * Only the script argument is required; the poll rate and call arguments are optional.
     */
    protected boolean validateNumArgs(int num) {
        return num >= 1;
    }

    public String getArgDocString() {
        return "scriptFunction, [pollRate], [args...]";
    }
}
