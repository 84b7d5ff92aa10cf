/*
 * Evaluates a Jython expression given as the first argument and returns its value. A poll rate
 * taken from the optional second argument can make it re-evaluate on a schedule. The script text
 * is compiled only when it differs from the last compiled text, then run through the context's
 * script manager with fresh locals on each call. connect must be called before execute, because
 * execution reads the script manager from the context.
 */
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.JythonExecException;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyString;
import org.python.core.PyStringMap;

public class ScriptFunction extends AbstractPollingFunction {
    String lastScript = null;
    PyCode compiledCall;

    protected String getFunctionDisplayName() {
        return "runScript";
    }

    public QualifiedValue execute(Expression[] args)
        throws ExpressionException {
        QualifiedValue qv = args[0].execute();
        String script = TypeUtilities.toString(qv.getValue());
        // Recompiling only when the text changes spares repeated evaluations of the same script
        // the compile step.
        if ((lastScript == null) || (!lastScript.equals(script))) {
            lastScript = script;
            try {
                // The script's value is assigned to __RESULT so it can be read back from the locals
                this.compiledCall = Py.compile_flags("__RESULT = " + script, "<expression:runScript>", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException e) {
                // Clearing the cached text forces a recompile on the next call, so the same
                // failing text is never paired with the previously compiled code.
                lastScript = null;
                throw new ExpressionException("Error parsing script for runScript() expression: " + e.toString(), e);
            }
        }

        // Without a second argument the rate stays -1, which makes setPollRate stop any running
        // timer.
        int delay = -1;
        if (args.length > 1) {
            QualifiedValue qv2 = args[1].execute();
            delay = ((Integer) TypeUtilities.coerce(qv2.getValue(), Integer.class)).intValue();
        }

        setPollRate(delay);

        PyStringMap locals = this.context.getScriptManager().createLocalsMap();
        try {
            this.context.getScriptManager().runCode(this.compiledCall, locals);
            // The result is read back from the __RESULT local and converted to a plain Java
            // object.
            return new BasicQualifiedValue(locals.get(new PyString("__RESULT")).__tojava__(Object.class));
        } catch (JythonExecException e) {
            throw new ExpressionException("Error executing script for runScript() expression:" + script, e);
        }
    }

    public Function copy() {
        return new ScriptFunction();
    }

    protected boolean validateArgType(int argNum, Class<?> type) {
        switch (argNum) {
            case 0:
                return type == String.class;
            case 1:
                return TypeUtilities.isProperNumber(type);
        }
        return false;
    }

    protected boolean validateNumArgs(int num) {
        return (num == 1) || (num == 2);
    }

    public String getArgDocString() {
        return "scriptFunction, [pollRate]";
    }

    public Class<?> getType() {
        return Object.class;
    }
}
