/*
 * Runs Jython text given as the first argument and returns the result, calling that result with
 * the remaining arguments if it is callable. Compiled code is cached until the script text
 * changes. An optional second argument sets a poll rate that prompts re-evaluation through the
 * inherited timer. Code runs through the connected context's script manager, with a locals map
 * created per execution that subclasses can seed through initLocalsMap.
 */
package com.garvozo.ignition.common.expressions.functions;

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

    private String lastScript = null;
    private PyCode compiledCall;

    @Override
    protected String getFunctionDisplayName() {
        return NAME;
    }

    @Override
    public QualifiedValue execute(Expression[] args) throws ExpressionException {


        QualifiedValue qv = args[0].execute();
        String script = TypeUtilities.toString(qv.getValue());

        // Recompiles only when the text differs from the last compiled text; a null lastScript,
        // whether first run or after a parse error, forces a compile.
        if (lastScript == null || !lastScript.equals(script)) {
            //Need to parse the script
            lastScript = script;

            try {
                // The text is wrapped as an assignment and compiled in exec mode, so the value can
                // be read back from the locals map; for example, "1 + 2" compiles as "__RESULT = 1
                // + 2".
                compiledCall = Py.compile_flags("__RESULT = " + script, "<expression:runScript>",
                    CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));

            } catch (PyException e) {
                //Exception parsing, set script to null so we keep trying upon evaluation.
                lastScript = null;
                throw new ExpressionException("Error parsing script for runScript() expression: " + e.toString(), e);
            }
        }

        int delay = -1;
        if (args.length > 1) {
            QualifiedValue qv2 = args[1].execute();
            // The second argument is coerced to an Integer; the default of -1 leaves polling off
            // when it is absent.
            delay = (Integer) TypeUtilities.coerce(qv2.getValue(), Integer.class);
        }

        setPollRate(delay);

        //Set up the local variables
        ScriptManager scriptManager = context.getScriptManager();
        PyStringMap locals = scriptManager.createLocalsMap();
        // Seeding happens before the code runs, so names a subclass adds are visible to the
        // script.
        initLocalsMap(locals);

        try {

            scriptManager.runCode(compiledCall, locals);

            // Reads the result under the same __RESULT name used when compiling.
            PyObject pyObject = locals.get(Py.newStringOrUnicode("__RESULT"));
            //Callable result? Call it with the remaining expression arguments.
            if (pyObject.isCallable()) {
                PyObject[] arguments = new PyObject[0];

                if (args.length > 2) {
                    // Call arguments start at index 2, skipping the poll rate slot; with five
                    // expression arguments, three values are converted with Py.java2py and passed
                    // positionally.
                    arguments = new PyObject[args.length - 2];
                    for (int i = 2; i < args.length; i++) {
                        QualifiedValue argValue = args[i].execute();
                        arguments[i - 2] = Py.java2py(argValue.getValue());
                    }
                }
                pyObject = scriptManager.runFunction(pyObject, arguments);

            }

            // Converts the Python result back to a plain Java object before wrapping it as a
            // qualified value.
            return BasicQualifiedValue.fromObject(pyObject.__tojava__(Object.class));
        } catch (JythonExecException e) {
            throw new ExpressionException("Error executing script for runScript() expression:" + script, e);
        }
    }

    /**
     * An empty hook for subclasses to add local variables for the script.
     */
    protected void initLocalsMap(PyStringMap map) {

    }


    /**
     * This needs to be implemented in order for multithreaded access to us to work correctly.
     */
    @Override
    public Function copy() {
        // A fresh instance, so each copy compiles and caches its own script.
        return new ScriptFunction();
    }

    @Override
    protected boolean validateNumArgs(int num) {
        // Requires the script argument; any number of trailing call arguments may follow.
        return num >= 1;
    }

    @Override
    public String getArgDocString() {
        return "scriptFunction, [pollRate], [args...]";
    }
}
