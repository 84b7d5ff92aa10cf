/*
 * Dispatches client gateway calls to annotated methods of a subclass. The constructor scans public
 * methods once and records, for each @GatewayFunction method, its client argument types, its
 * return type and whether it runs asynchronously. invoke() then picks a method by the message's
 * subFunction argument, decodes the Base64 arguments, checks their count, coerces them to the
 * declared types and calls the method reflectively. Each exit path writes one reply or error to
 * the PrintWriter through Gateway helpers. The function map is filled only in the constructor and
 * only read afterwards.
 */
package com.garvozo.ignition.gateway.servlets.gateway;

import com.google.common.collect.Sets;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.SaferObjectInputStream;
import com.garvozo.ignition.gateway.clientcomm.AsyncFunction;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.clientcomm.progress.MethodInvokeRunnable;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpSession;

import org.slf4j.LoggerFactory;

/**
 * An AbstractGatewayFunction is an abstract utility implementation of
 * the GatewayFuncDelegate interface, which simplifies the construction
 * of such delegate objects.  AbstractGatewayFunction uses the class
 * reflection system to find "Subfunctions", which it can then dispatch
 * to during its invoke() method.  The goal is to allow the creation
 * of a single function to perform many related tasks.<br><br>
 *
 * To create an AbstractGatewayFunction, extend this base class and then
 * add "getResponse" methods to your subclass with the @GatewayFunction
 * annotation.  These methods must have the signature:<br><br>
 *
 * public <b>return-type</b> name(GatewayContext context, HttpSession session, String projectName, param1, param2...);<br><br>
 *
 * where param1, param2 are the arguments passed in from the client.<br><br>
 *
 * @see GatewayFunction
 */
@SuppressWarnings("JavadocReference")
public abstract class AbstractGatewayFunction implements GatewayFuncDelegate {
    /**
     * Keyed by method name only, so overloaded annotated methods share one entry and whichever
     * getMethods() returns last wins; that order is not specified.
     */
    private Map<String, SubFunction> functions = new HashMap<>();
    /**
     * Set only when exactly one annotated method exists; used when the message names no
     * subfunction, otherwise such calls fail lookup.
     */
    SubFunction defaultFunction;


    /**
     * Per-method dispatch record. params holds only the client-supplied parameter types, the
     * declared ones after the first three. A non-null reflectionErrorMessage marks a method whose
     * signature failed the check, and then method and params stay null.
     */
    private static class SubFunction {
        Method method;
        Class<?>[] params;
        Class<?> retType;
        boolean isAsync;

        String reflectionErrorMessage;
    }

    public AbstractGatewayFunction() {
        // getMethods() returns public methods, inherited ones included, so annotated methods must
        // be public to be found.
        Method[] methods = getClass().getMethods();
        for (Method m : methods) {
            GatewayFunction annotation = m.getAnnotation(GatewayFunction.class);
            if (annotation != null) {
                SubFunction function = new SubFunction();
                // Registered before the signature check so a bad method still resolves by name and
                // reports a load error instead of 'unable to locate'.
                functions.put(m.getName(), function);

                function.isAsync = annotation.asyncInvocation() ||
                                   m.getAnnotation(AsyncFunction.class) != null;

                Class<?> retType = m.getReturnType();
                // A CompletableFuture return forces asynchronous dispatch even without either
                // annotation flag.
                if (retType != null && CompletableFuture.class.isAssignableFrom(retType)) {
                    function.isAsync = true;
                }
                function.retType = retType;

                Class<?>[] params = m.getParameterTypes();
                // Example: foo(GatewayContext, HttpSession, String, int, String) passes and gets
                // params [int, String], so clients must send exactly two args.
                if (params.length >= 3 &&
                    GatewayContext.class.isAssignableFrom(params[0]) &&
                        HttpSession.class.isAssignableFrom(params[1]) &&
                        String.class.isAssignableFrom(params[2])) {
                    function.method = m;
                    function.params = new Class[params.length-3];
                    for(int i=0; i<function.params.length; i++) {
                        function.params[i] = params[i+3];
                    }
                } else {
                    function.reflectionErrorMessage = "getResponse() method missing required arguments.";
                }
            }
        }

        // A method that failed the signature check also counts here, so a lone bad method becomes
        // the default and reports a load error.
        if (functions.size() == 1) {
            defaultFunction = functions.values().iterator().next();
        }
    }

    @Override
    public final void invoke(GatewayContext context, PrintWriter out, ClientReqSession session, String projectName, Message msg) {
            // An absent or empty subFunction selects defaultFunction.
            String funcName = msg.getArg("subFunction");
            SubFunction function = null;
            if (TypeUtilities.isNullOrEmpty(funcName)) {
                function = defaultFunction;
            } else {
                function = functions.get(funcName);
            }

            if (function == null) {
                Gateway.printError(out, 500, "Unable to locate function '" +
                    getFunctionName(funcName) + "'", null);
                return;
            }

            // Checked before touching function.params, which is null for methods that failed the
            // signature check.
            if (function.reflectionErrorMessage != null) {
                Gateway.printError(out, 500, "Error loading function '" +
                    getFunctionName(funcName) + "'", null);
                return;
            }

            // Without a required session, only whitelisted classes may be deserialized
            Set<Class<?>> classWhitelist = null;
            if (!isSessionRequired()) {
                // Copies the default list before adding this subfunction's parameter and return
                // types, so the shared default set is not changed.
                classWhitelist = Sets.newHashSet(SaferObjectInputStream.DEFAULT_WHITELIST);
                for(Class<?> c : function.params) {
                    classWhitelist.add(c);
                }
                if (function.retType != null) {
                    classWhitelist.add(function.retType);
                }
            }

            // Arguments arrive as indexed 'arg' entries, each a Base64-encoded serialized object;
            // a null entry stays a null argument.
            List<String> argList = msg.getIndexedArg("arg");

            Object[] args;
            if (argList == null || argList.size() == 0) {
                args = new Object[0];
            } else {
                args = new Object[argList.size()];
                for(int i=0; i<argList.size(); i++) {

                    if(argList.get(i) == null) {
                        args[i] = null;
                    }
                    else {
                        try {
                            args[i] = Base64.decodeToObjectFragile(argList.get(i), classWhitelist);
                        } catch (IOException | ClassNotFoundException e) {
                            ClassNotFoundException cnfe = null;
                            // A class lookup failure may arrive directly or wrapped as the cause
                            // of an IOException; both get the 'class not valid' message, other
                            // read errors get a generic one.
                            if(e.getCause() instanceof ClassNotFoundException) {
                                cnfe = (ClassNotFoundException) e.getCause();
                            }
                            else if(e instanceof ClassNotFoundException) {
                                cnfe = (ClassNotFoundException) e;
                            }

                            if( cnfe != null ) {
                                //TODO display remote class name
                                Gateway.printError(out, 500, getFunctionName(funcName) + ": Argument class not valid.", cnfe);
                            }
                            else {
                                Gateway.printError(out,  500, "Unable to read argument", e);
                            }
                            return;
                        }
                    }
                }
            }

            // A count mismatch uses code 202 rather than 500, as does a failed coercion below.
            if (args.length != function.params.length) {
                Gateway.printError(out, 202, "Function '" + getFunctionName(funcName) + "' requires " +
                    function.params.length + " arguments, got " + args.length, null);
                return;
            }

            for (int i = 0; i < args.length; i++) {
                Class<?> argType = function.params[i];
                // Null arguments skip coercion and reach the method as null; for a primitive
                // parameter Method.invoke then throws, which the catch below reports as 500.
                if(args[i] != null) {
                    try {
                        args[i] = TypeUtilities.coerce(args[i], argType);
                    } catch (ClassCastException ex) {
                        Gateway.printError(out, 202, "Function '" + getFunctionName(funcName)  + "' " +
                                "argument " + (i+1) + " could not be coerced to a " + argType.getSimpleName(), ex);
                        return;
                    }
                }
            }

            try {
                // Prepends the three server-side values the signature check required, so index i
                // of args lands at i+3.
                Object[] fullArgs = new Object[args.length + 3];
                fullArgs[0] = context;
                fullArgs[1] = session;
                fullArgs[2] = projectName;
                System.arraycopy(args, 0, fullArgs, 3, args.length);

                if (function.isAsync) {
                    // Async calls run under the session id in the progress manager and reply at
                    // once with only the task uid; the method's return value is not written here.
                    String uid = context.getProgressManager().runAsyncTask(session.getId(),
                            new MethodInvokeRunnable(this, function.method, fullArgs));
                    Gateway.printAsyncCallResponse(out, uid);
                } else {
                    Object obj = function.method.invoke(this, fullArgs);
                    // Datasets go out as XML followed by a zero error number and the closing
                    // Response tag; anything else must be Serializable, and a failing cast is
                    // caught below as a 500 error.
                    if (obj instanceof Dataset) {
                        Gateway.datasetToXML(out, (Dataset) obj);
                        out.println("<errorNo>0</errorNo></Response>");
                    } else {
                        Serializable retVal = (Serializable) obj;
                        Gateway.printSerializedResponse(out, retVal);
                    }
                }
            } catch (Throwable e) {
                Throwable ex = e;
                Throwable cause = ex.getCause();
                // Reflection wraps exceptions thrown by the subfunction; unwrapping reports the
                // subfunction's own exception and message.
                if (ex instanceof InvocationTargetException && cause != null) {
                    ex = cause;
                }
                int errNo = 500;
                // A GatewayFunctionException supplies its own error code; all other throwables use
                // 500.
                if (ex instanceof GatewayFunctionException) {
                    errNo = ((GatewayFunctionException) ex).getErrorCode();
                }
                LoggerFactory.getLogger("gateway.clientrpc.functions").debug("Function invocation exception.", ex);
                Gateway.printError(out, errNo, ex.getMessage() == null ? "Error executing gateway function." : ex.getMessage(), ex);
            }
    }

    /**
     * Builds names for error messages: class MyFunc with subName 'load' gives 'MyFunc.load', and a
     * null or empty subName gives 'MyFunc'.
     */
    protected String getFunctionName(String subName) {
        String main = getClass().getSimpleName();
        if (TypeUtilities.isNullOrEmpty(subName)) {
            return main;
        }
        else {
            return main + "." + subName;
        }
    }

    /**
     * Overriding this to return false switches argument decoding in invoke to the class whitelist
     * built there.
     */
    @Override
    public boolean isSessionRequired() {
        return true;
    }

    @Override
    public boolean isActiveNodeRequired() {
        return true;
    }
}
