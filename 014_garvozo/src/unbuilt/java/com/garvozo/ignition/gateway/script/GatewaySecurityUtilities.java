/*
 * Gateway-scoped system.security functions that check a username and password against an
 * authentication profile. Both functions read positional or keyword Python arguments and reject a
 * missing username or password with a Python ValueError. They encrypt both values with GatewaySec
 * before passing them to SecurityFuncs.authenticate, and they treat a null result as failed
 * authentication. validateUser reports only success, while getUserRoles also returns the user's
 * roles.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.GatewayFunctionException;
import com.garvozo.ignition.gateway.servlets.gateway.functions.SecurityFuncs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyTuple;

@PythonBuiltinLib(mountPath = "system.security", scope = "G")
public class GatewaySecurityUtilities {

    static {
        // Registers the class's resource bundle on class load; the error key in getUserRoles
        // carries this bundle's name as its prefix.
        BundleUtil.get().addBundle(
            GatewaySecurityUtilities.class.getSimpleName(),
            GatewaySecurityUtilities.class.getClassLoader(),
            GatewaySecurityUtilities.class.getName().replace('.', '/'));
    }

    GatewayContext context;
    /**
     * Project passed to authentication; it is null when the context-only constructor is used.
     */
    String project;

    public GatewaySecurityUtilities(GatewayContext context, String project) {
        this.context = context;
        this.project = project;
    }

    public GatewaySecurityUtilities(GatewayContext context) {
        this(context, null);
    }

    @ScriptFunction(docBundlePrefix = "GatewaySecurityUtilities")
    @KeywordArgs(names = {"username", "password", "authProfile"}, types = {String.class, String.class, String.class})
    public boolean validateUser(PyObject[] values, String[] keywords) throws GatewayFunctionException {

        // Maps positional and keyword Python arguments onto the names declared in KeywordArgs.
        // authProfile is not checked and goes to authentication as given.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewaySecurityUtilities.class, "validateUser");

        String username = args.getStringArg("username");
        String password = args.getStringArg("password");
        String authProfile = args.getStringArg("authProfile");

        if (username == null || password == null) {
            throw Py.ValueError("Missing required arguments username and password");
        }

        String userEnc = null;
        String pwdEnc = null;

        try {
            // Credentials are encrypted before authentication; an encryption failure is raised as
            // a Python-wrapped Java error.
            userEnc = GatewaySec.encrypt(username);
            pwdEnc = GatewaySec.encrypt(password);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }

        AuthenticatedUser user = SecurityFuncs.authenticate(context, project, userEnc, pwdEnc, authProfile);

        // Any non-null user counts as valid; roles are not checked.
        return user != null;
    }

    @Nullable
    @ScriptFunction(docBundlePrefix = "SecurityUtilities")
    @KeywordArgs(names = {"username", "password", "authProfile"}, types = {String.class, String.class, String.class})
    public PyTuple getUserRoles(PyObject[] values, String[] keywords) throws GatewayFunctionException {

        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewaySecurityUtilities.class, "getUserRoles");
        String username = args.getStringArg("username");
        String password = args.getStringArg("password");
        String authProfile = args.getStringArg("authProfile");

        if (username == null || password == null) {
            // Same rule as validateUser, but the message text comes from the resource bundle.
            throw Py.ValueError(BundleUtil.i18n("GatewaySecurityUtilities.Error.MissingArgs"));
        }

        String userEnc, pwdEnc;
        try {
            userEnc = GatewaySec.encrypt(username);
            pwdEnc = GatewaySec.encrypt(password);
        } catch (Exception e) {
            throw Py.JavaError(e);
        }

        // Check if we get a valid authentication from the username and password
        AuthenticatedUser au = SecurityFuncs.authenticate(context, project, userEnc, pwdEnc, authProfile);

        // Three outcomes: None when authentication fails, an empty tuple when the user has a null
        // or empty role collection, and otherwise one Python string per role.
        PyTuple tuple = null;
        if (au != null) {
            Collection<String> auRoles = au.getRoles();
            if (CollectionUtils.isNotEmpty(auRoles)) {

                // Copies the roles into a list so they can be read by index. Tuple order follows
                // the collection's iteration order; for example, roles iterated as Admin then
                // Operator give ('Admin', 'Operator').
                List<String> roles = new ArrayList<>(auRoles);
                PyObject[] arr = new PyObject[auRoles.size()];
                for (int i = 0; i < roles.size(); i++) {
                    arr[i] = Py.newStringOrUnicode(roles.get(i));
                }
                tuple = new PyTuple(arr);
            } else {
                tuple = new PyTuple();
            }
        }

        return tuple;
    }
}
