/*
 * Exposes credential checks to scripts under system.security on the gateway. Each script-facing
 * method resolves its arguments and rejects calls that lack a username or password. It then
 * delegates to a protected helper that authenticates against the gateway context and the optional
 * project given to the constructor, treating a null authentication result as failure. Role lookup
 * turns the authenticated user's role list into a Python tuple, which is empty when authentication
 * fails or the user has no roles.
 */
package com.garvozo.ignition.gateway.script;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.AbstractSecurityUtilities;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.functions.SecurityFunctionsImpl;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyTuple;

@SystemLibrary(mountPath = "system.security")
public class GatewaySecurityUtilities extends AbstractSecurityUtilities
{

    static {
        // Registers this class's resource bundle under its simple name, located by its package
        // path (com/garvozo/ignition/gateway/script/GatewaySecurityUtilities); the key prefix of
        // the getUserRoles error message matches that simple name.
        BundleUtil.get().addBundle(
            GatewaySecurityUtilities.class.getSimpleName(),
            GatewaySecurityUtilities.class.getClassLoader(),
            GatewaySecurityUtilities.class.getName().replace('.', '/')
        );
    }
    
    GatewayContext context;
    //The project that the scripts/functions will run in
    String project;


    public GatewaySecurityUtilities(GatewayContext context, String project) {
        this.context = context;
        this.project = project;
    }


    // convenience constructor for gateway-only use, without a project
    public GatewaySecurityUtilities(GatewayContext context) {
        // The project stays null and is passed as null to every authentication call.
        this(context, null);
    }
    
    
    @JythonElement(docBundlePrefix = "GatewaySecurityUtilities")
    @KeywordArgs(names={"username", "password", "authProfile"},
                 types={String.class, String.class, String.class})
    public boolean validateUser(PyObject[] values, String[] keywords) throws Exception {
        
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewaySecurityUtilities.class,
                "validateUser");
        // authProfile may remain null; only username and password are required below.
        String username = args.getStringArg("username"), 
                password = args.getStringArg("password"), 
                authProfile = args.getStringArg("authProfile");
        
        // Enforce the required arguments.
        if(username == null || password == null){
            throw Py.ValueError("Missing required arguments username and password");
        }
        
        // Rejected credentials give false rather than an exception.
        return isValidUser(username, password, authProfile);
        
    }
    
    
    @JythonElement(docBundlePrefix = "GatewaySecurityUtilities")
    @KeywordArgs(names={"username", "password", "authProfile"},
                 types={String.class, String.class, String.class})
    public @Nullable PyTuple getUserRoles(PyObject[] values, String[] keywords) throws Exception {
        
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, GatewaySecurityUtilities.class,
                "getUserRoles");
        String username = args.getStringArg("username"), 
                password = args.getStringArg("password"), 
                authProfile = args.getStringArg("authProfile");
        
        // Enforce the required arguments.
        if(username == null || password == null){
            throw Py.ValueError(BundleUtil.i18n("GatewaySecurityUtilities.Error.MissingArgs"));
        }
        
        // An empty list comes back both for failed authentication and for a user with no roles.
        List<String> auRoles = getUserRoles(username, password, authProfile);
        PyTuple tuple;
        if (!auRoles.isEmpty()) {
            // Each role becomes a Python string, so roles ["Admin", "Operator"] reach the script
            // as ('Admin', 'Operator').
            PyObject[] arr = new PyObject[auRoles.size()]; 
            for (int i = 0; i < auRoles.size(); i++) {
                arr[i] = Py.newStringOrUnicode(auRoles.get(i));
            }
            tuple = new PyTuple(arr); 
        } else {
            // With no roles the script receives an empty tuple () rather than None.
            tuple = new PyTuple();
        } 
        
        return tuple;
        
    }
    
    
    protected boolean isValidUser(String username, String password, String authProfile) throws Exception{
        AuthenticatedUser user = SecurityFunctionsImpl.authenticate(
                context, project, username, password, authProfile
        );
        // Authentication runs again on each call; no result is kept between calls.
        return (user != null);
    }
    
    
    protected List<String> getUserRoles(String username, String password, String authProfile) throws Exception{
        AuthenticatedUser user = SecurityFunctionsImpl.authenticate(
                context, project, username, password, authProfile
        );
        // A null user becomes an empty list, so the caller can test isEmpty without a null check.
        return Optional.ofNullable(user).map(User::getRoles).orElseGet(Collections::emptyList);
    }
    

}
