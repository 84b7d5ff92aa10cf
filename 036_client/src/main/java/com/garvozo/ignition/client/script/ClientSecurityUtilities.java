/*
 * Gives client scripts, under system.security, two credential checks that the gateway performs.
 * Each function reads its Python positional and keyword arguments into a PyArgumentMap using the
 * names and types declared in KeywordArgs. Each requires a username and a password, and takes an
 * optional auth profile and a timeout that defaults to 60000. It then calls a named gateway
 * function through the GatewayConnectionManager singleton, bounded by that timeout. getUserRoles
 * turns the reply into a Python tuple, and validateUser returns the reply as a boolean. When
 * either credential is missing, both raise a Python ValueError with localized text.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.ScriptFunction;

import java.util.List;

import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/**
 * A script library for various system level APIs.
 */
@PythonBuiltinLib(
    mountPath = "system.security",
    scope = "C"
)
public class ClientSecurityUtilities
{

    /**
     * Registers this class's text bundle when the class loads, found at the class name with dots
     * turned into slashes, so the ScriptFunction doc prefix has text to resolve.
     */
    static
    {
        BundleUtil.get().addBundle(ClientSecurityUtilities.class.getSimpleName(), ClientSecurityUtilities.class.getClassLoader(),
                ClientSecurityUtilities.class.getName().replace('.', '/'));
    }

    // --------------------------------------------------------------------------------------------------------------

    /**
     * Returns a tuple of all the user's roles, or None if the gateway returns no roles.
     */
    @ScriptFunction(docBundlePrefix = "ClientSecurityUtilities")
    @KeywordArgs(
            names = {"username", "password", "authProfile", "timeout"},
            types = { String.class, String.class, String.class, Integer.class }
    )
    public PyTuple getUserRoles(PyObject[] values, String[] keywords) throws GatewayException
    {
        // Merges the positional values and the keyword names from the Python call into one map
        // that is read by the declared argument names.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, ClientSecurityUtilities.class, "getUserRoles");
        String username = args.getStringArg("username");
        String password = args.getStringArg("password");
        String authProfile = args.getStringArg("authProfile");
        // When the caller passes no timeout, 60000 is used, and the value goes unchanged to
        // invokeWithTimeout.
        Integer timeout = args.getIntArg("timeout", 60000);

        // Only username and password are required. A missing authProfile reaches the gateway as
        // null.
        if (username != null && password != null)
        {
            // The credentials go to the Gateway's RPC function as they are, over the session's
            // connection, as the login sends them.
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            List<String> roleList = gi.invokeWithTimeout("SecurityFuncs.getUserRoles", timeout, username, password, authProfile);
            // A null reply stays null, so the function returns Python None. An empty list gives an
            // empty tuple instead.
            String roles[] = roleList == null ? null : roleList.toArray(new String[0]);

            PyTuple tuple = null;
            if (roles != null)
            {
                PyObject[] arr = new PyObject[roles.length];
                for (int i = 0; i < roles.length; i++)
                {
                    // Each role becomes a Jython str or unicode object, depending on its
                    // characters.
                    arr[i] = Py.newStringOrUnicode(roles[i]);
                }
                tuple = new PyTuple(arr);
            }
            return tuple;
        } else {
            // Raised as a Python ValueError, so the calling script can catch it as such.
            throw Py.ValueError(BundleUtil.i18n("ClientSecurityUtilities.Error.MissingArgs"));
        }
    }

    /**
     * Validate the user's credentials and return True or False depending on if they are in fact valid.
     */
    @ScriptFunction(docBundlePrefix = "ClientSecurityUtilities")
    @KeywordArgs(
            names = {"username", "password", "authProfile", "timeout"},
            types = { String.class, String.class, String.class, Integer.class }
    )
    public boolean validateUser(PyObject[] values, String[] keywords) throws GatewayException
    {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, ClientSecurityUtilities.class, "validateUser");
        String username = args.getStringArg("username");
        String password = args.getStringArg("password");
        String authProfile = args.getStringArg("authProfile");
        Integer timeout = args.getIntArg("timeout", 60000);
        if (username != null && password != null)
        {
            GatewayInterface gi = GatewayConnectionManager.getInstance().getGatewayInterface();
            // The gateway's reply is cast to Boolean and unboxed into the return value.
            return (Boolean) gi.invokeWithTimeout("SecurityFuncs.validateUser", timeout, username, password, authProfile);
        }

        // Reached only when username or password is missing.
        throw Py.ValueError(BundleUtil.i18n("ClientSecurityUtilities.Error.MissingArgs"));
    }

}
