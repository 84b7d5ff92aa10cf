/*
 * Client-callable RPC handlers that check a username and password against an authentication
 * profile. Both delegate to the static authenticate, which takes the profile from the argument or
 * from the calling project's settings. validateUser reports success as a boolean. getUserRoles
 * returns the user's roles, or null when no user comes back.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.rpc.impl.SecurityFunctionsRpc;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.gateway.authentication.UserSourceManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SecurityFunctionsImpl implements SecurityFunctionsRpc {

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public boolean validateUser(String username, String password, String authProfile) throws Exception {
        // Any null result from authenticate, including the disabled-source case, reports false.
        AuthenticatedUser au = authenticate(RpcDelegate.getRequest().getGatewayContext(), RpcDelegate.projectName(), username, password, authProfile);
        return au != null;
    }


    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<String> getUserRoles(String username, String password, String authProfile) throws Exception {
        AuthenticatedUser au = authenticate(RpcDelegate.getRequest().getGatewayContext(), RpcDelegate.projectName(), username, password, authProfile);
        if (au != null)
            return au.getRoles();
        return null;
    }


    /**
     * An empty or null authProfile falls back to the project's configured profile; with neither
     * given, or with an unknown project, it throws IllegalArgumentException with the same message.
     * A disabled user source returns null rather than throwing, while any other lookup failure is
     * wrapped in IllegalArgumentException naming the profile.
     */
    public static AuthenticatedUser authenticate(GatewayContext context, String projectName, String username,
                                                 String password, String authProfile) throws Exception {
        if (StringUtils.isEmpty(authProfile))
        {
            if (StringUtils.isEmpty(projectName))
                throw new IllegalArgumentException("No auth profile or project specified.");
            try
            {
                // Take the project's auth profile if none was specified
                authProfile = context.getProjectManager().getProjectProps(projectName).getAuthProfileName();
            }
            catch(ResourceCollectionNotFoundException wrapped) {
                throw new IllegalArgumentException("No auth profile or project specified.");
            }
        }

        final UserSourceProfile profile;
        try {
            profile = context.getUserSourceManager().getProfile(authProfile);
        }
        catch (UserSourceManagerImpl.UserSourceDisabledException ex) {
            return null;
        }
        catch (Exception ex) {
            throw new IllegalArgumentException("Unable to locate authentication profile: " + authProfile, ex);
        }

        // The credentials go to the resolved profile unchanged, and its result is returned as-is
        // to both RPC methods.
        return profile.authenticate(new SimpleAuthChallenge(username, password));
    }
}
