/*
 * Dispatches a client request to a method on a running module's RPC handler by reflection. The
 * first phase reads the module id, function name, optional signature and indexed arguments from
 * the message, checks the module and its hook, then resolves the Method. Any failure in that phase
 * is printed as an error and ends the request. The second phase enforces ClientProtected
 * permissions for non-designer sessions, then either queues the call as an async task or invokes
 * it directly and writes the result. Signature and arguments arrive as gzipped Base64
 * Java-serialized objects, decoded by `decodeToObject`.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.clientcomm.AsyncFunction;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.clientcomm.Message;
import com.garvozo.ignition.gateway.clientcomm.progress.MethodInvokeRunnable;
import com.garvozo.ignition.gateway.cluster.ModuleObjectInputStream;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewayModuleHook;
import com.garvozo.ignition.gateway.model.ModuleState;
import com.garvozo.ignition.gateway.servlets.Gateway;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFuncDelegate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ModuleInvoke implements GatewayFuncDelegate {

    private final static LoggerEx log = LoggerEx.newBuilder().build("gateway.ModuleInvoke");

    @Override
    public void invoke(GatewayContext gatewayContext, PrintWriter out, ClientReqSession session, String projectUUID, Message msg) {
        IgnitionGateway context = (IgnitionGateway) gatewayContext;
        String moduleId = msg.getArg("moduleId");
        String funcName = msg.getArg("moduleFunction");
        // These are declared outside the first try so the second phase can use the resolved
        // method, handler and arguments.
        Method method;
        Object rpc;
        Object[] args;

        try {
            // Get the module_id and check that the module is running.
            if (TypeUtilities.isNullOrEmpty(moduleId)) {
                throw new IllegalArgumentException("Missing module id argument.");
            } else if (TypeUtilities.isNullOrEmpty(funcName)) {
                throw new IllegalArgumentException("Missing function name argument.");
            }

            // An unknown id returns null, and a module in any state other than RUNNING is refused.
            // Both checks happen before the hook is touched.
            GatewayModule module = context.getModuleManager().getModule(moduleId);

            if (module == null) {
                throw new IllegalArgumentException(String.format("Module \"%s\" not found.", moduleId));
            } else if (module.getState() != ModuleState.RUNNING) {
                throw new IllegalStateException(String.format("Cannot run \"%s.%s\" when module state is %s", moduleId, funcName, module.getState()));
            }

            // Now find the method on the module's RPC handler.
            GatewayModuleHook hook = module.getHook();

            if (hook == null) {
                throw new IllegalStateException(String.format("Cannot run \"%s.%s\", no hook.", moduleId, funcName));
            }

            // The hook receives the session and project UUID, and a null handler stops the call.
            rpc = hook.getRPCHandler(session, projectUUID);

            if (rpc == null) {
                throw new IllegalStateException(String.format("Cannot run \"%s.%s\", no RPC handler.", moduleId, funcName));
            }

            String sigStr = msg.getArg("signature");
            Class<?>[] signature = null;

            if (!TypeUtilities.isNullOrEmpty(sigStr)) {
                // When sent, the signature is a serialized Class array that pins the exact
                // overload. It is decoded the same way as the arguments.
                signature = (Class<?>[]) decodeToObject(context, sigStr);
            }

            // Arguments come as an indexed list named "arg" and keep their order. Null entries
            // stay null instead of being decoded.
            List<String> argList = msg.getIndexedArg("arg");
            
            if (argList == null || argList.isEmpty()) {
                args = new Object[0];
            } else {
                args = new Object[argList.size()];
                for (int i = 0; i < argList.size(); i++) {
                    if(argList.get(i) == null)
                        args[i] = null;
                    else
                        args[i] = decodeToObject(context, argList.get(i));
                }
            }

            // Without an explicit signature, infer it from the runtime argument types
            if (signature == null) {
                // Each parameter type is taken as the argument's exact runtime class. For example,
                // an Integer argument only matches a method parameter declared as Integer, not
                // Number or int.
                signature = new Class<?>[args.length];

                for (int i = 0; i < args.length; i++) {
                    signature[i] = args[i].getClass();
                }
            }
            
            // `getMethod` finds public methods only, including inherited ones. An unmatched name
            // or signature throws NoSuchMethodException, which the catch below reports.
            method = rpc.getClass().getMethod(funcName, signature);
        } catch (Exception ex) {
            // Setup failures are reported with code 202 and stop here, so nothing below runs
            // without a resolved method.
            Gateway.printError(out, 202, ex.getMessage(), ex);
            return;
        }

        try {
            // Designer sessions skip the permission check entirely. Other sessions are checked
            // only when the target method carries ClientProtected.
            if (!session.isDesigner() && method.getAnnotation(ClientProtected.class) != null) {
                String id = method.getAnnotation(ClientProtected.class).id();
                // The authenticated user is read from the "authUser" session attribute and
                // supplies the roles and zones checked below.
                ClientReqSession.User clientUser = (ClientReqSession.User) session.getAttribute("authUser");
                
                GlobalProps props = context.getProjectManager().getProjectProps(projectUUID);

                // The method's permission id must be enabled in the project properties. Otherwise
                // the call is denied with a 403 and the user's name is logged.
                boolean isEnabled = props.isPermissionEnabled(id);
                if (!isEnabled) {
                    log.warnf("Method %s has permissions disabled for id %s. User %s denied permission.", method.getName(), id, clientUser.getUserName());
                    throw new GatewayFunctionException(403, BundleUtil.i18n("Permissions.Denied.MissingRoles"));
                }

                boolean success = false;
                Collection<String> userRoles = clientUser.getRoles();
                List<String> userZones = new ArrayList<>(clientUser.getSecurityZones());

                List<ZoneRoleRequirement> requiredRoles = props.getRequiredClientRolesAsList(id);
                // An empty requirement list grants access. Otherwise a single GRANTED requirement
                // is enough: with requirements A and B, where only B is met, the call still
                // passes.
                if (!requiredRoles.isEmpty()) {
                    for (ZoneRoleRequirement requirement : requiredRoles) {
                        if (ZoneRoleRequirement.PermissionResult.GRANTED.equals(requirement.checkAccess(userRoles, userZones))) {
                            success = true;
                            break;
                        }
                    }
                } else {
                    success = true;
                }

                if (!success) {
                    throw new GatewayFunctionException(403, BundleUtil.i18n("Permissions.Denied.MissingRoles"));
                }
            }

            // If async, handle appropriately.
            if (method.getAnnotation(AsyncFunction.class) != null) {
                String uid = context.getProgressManager().runAsyncTask(session.getId(),
                        new MethodInvokeRunnable(rpc, method, args));
                Gateway.printAsyncCallResponse(out, uid);
            } else {
                Object obj = method.invoke(rpc, args);

                // Special case handling for datasets
                if (obj instanceof Dataset) {
                    // Dataset results are written as XML, and the following println completes the
                    // response with errorNo 0.
                    Gateway.datasetToXML(out, (Dataset) obj);
                    //Inform the client that no error has occurred
                    out.println("<errorNo>0</errorNo></Response>");
                } else {
                    // Any other result must be Serializable. A non-serializable result fails this
                    // cast and is reported by the catch below with code 316.
                    Serializable retVal = (Serializable) obj;
                    Gateway.printSerializedResponse(out, retVal);
                }
            }
        } catch (InvocationTargetException ex) {
            // Exceptions thrown inside the module method are unwrapped, so the client gets the
            // method's own message and cause.
            Gateway.printError(out, 316, ex.getTargetException().getMessage(),
                    ex.getTargetException());
        } catch (Exception ex) {
            Gateway.printError(out, 316, ex.getMessage(), ex);
        }
    }

    /**
     * Reverses the client's encoding: the text is Base64-decoded and gunzipped, then one Java
     * object is read through ModuleObjectInputStream with the module manager. The stream is closed
     * even when `readObject` throws.
     */
    private Object decodeToObject(IgnitionGateway context, String zippedString)
            throws IOException, ClassNotFoundException {
        ModuleObjectInputStream inStream = new ModuleObjectInputStream(new
                ByteArrayInputStream(Base64.decodeAndGunzip(zippedString)), context.getModuleManager());

        try {
            return inStream.readObject();
        }
        finally {
            IOUtils.closeQuietly(inStream);
        }
    }

    @Override
    public boolean isSessionRequired() {
        // A session is needed because `invoke` reads its id, designer flag and "authUser"
        // attribute.
        return true;
    }

    @Override
    public boolean isActiveNodeRequired() {
        return true;
    }
}
