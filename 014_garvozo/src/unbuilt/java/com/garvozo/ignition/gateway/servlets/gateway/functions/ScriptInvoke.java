/*
 * Calls a script function named by the client. The name is checked, then compiled into an
 * assignment that resolves it in fresh locals. The resolved object is invoked with the client's
 * arguments through the gateway script manager.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import javax.servlet.http.HttpSession;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptInvoke extends AbstractGatewayFunction {
    Logger log = LoggerFactory.getLogger(getClass());

    @GatewayFunction
    public PyObject execute(GatewayContext context, HttpSession session, String projectName, String function,
            PyObject[] args) throws GatewayFunctionException {
        log.debug("Invoking function: {} args: {}", function, args);
        PyObject ret = Py.None;

        try {
            // The trimmed name must be a dotted identifier path such as "util.math.add", so inputs
            // like "add()" or "1x" are rejected before anything is compiled.
            if (function == null || !function.trim().matches("[A-Za-z_]\\w*(\\.[A-Za-z_]\\w*)*")) {
                throw new Exception("The function name is not valid: '" + function + "'");
            }
            PyCode compiledCall = Py.compile_flags("__RESULT = " + function,
                    "<ScriptInvoke:execute>", CompileMode.exec, CompilerFlags.getCompilerFlags().combine(CompilerFlags.PyCF_SOURCE_IS_UTF8));
            ScriptManager scriptManager = context.getScriptManager();
            PyStringMap locals = scriptManager.createLocalsMap();

            // run the compiled assignment to resolve the function object
            scriptManager.runCode(compiledCall, locals);

            // The assignment leaves the resolved object under __RESULT; a value that is not
            // callable, such as a module, is refused.
            PyObject pyObject = locals.get(Py.newStringOrUnicode("__RESULT"));
            if (!pyObject.isCallable()) {
                throw new Exception("The object specified is not callable: '" + function + "'");
            }
            // call the resolved function with the given arguments
            ret = scriptManager.runFunction(pyObject, args);
        } catch (Exception e) {
            // Any failure, whether from validation, compilation, lookup or the call itself,
            // reaches the client as error code 202 with the original message.
            throw new GatewayFunctionException(202, e.getMessage());
        }

        return ret;
    }
}
