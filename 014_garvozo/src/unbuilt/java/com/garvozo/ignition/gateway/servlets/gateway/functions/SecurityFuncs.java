/*
 * Exposes gateway functions that check a user's credentials, list an authenticated user's roles,
 * and list the roles defined by a user source profile. validateUser and getUserRoles both go
 * through the static authenticate. It picks the auth profile, using the explicit one or else the
 * project's, decrypts the encoded username and password with GatewaySec, and hands them to that
 * profile as a BasicAuthChallenge. Failures surface as GatewayFunctionException: code 202 for
 * profile lookup and decryption problems, and 500 for errors raised while the profile
 * authenticates.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthChallenge;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;

/**
 * Security related Gateway Functions
 *
 */
public class SecurityFuncs extends AbstractGatewayFunction {
    @GatewayFunction
    public boolean validateUser(GatewayContext context, HttpSession session,
                                String projectName, String userEnc, String pwdEnc, String authProfile)
            throws GatewayFunctionException {
        AuthenticatedUser au = authenticate(context, projectName, userEnc, pwdEnc, authProfile);
        // A null result from authenticate gives false, while errors throw instead of returning
        // false.
        return (au != null);
    }

    @GatewayFunction
    public String[] getUserRoles(GatewayContext context, HttpSession session,
                                 String projectName, String userEnc, String pwdEnc, String authProfile)
            throws GatewayFunctionException {
        AuthenticatedUser au = authenticate(context, projectName, userEnc, pwdEnc, authProfile);
        if (au != null) {
            Collection<String> groups = au.getRoles();
            // Copies the roles into an array sized to match, so an empty role set gives an empty
            // array rather than null.
            return groups.toArray(new String[groups.size()]);
        }

        // Null rather than an empty array marks credentials that produced no authenticated user.
        return null;
    }

    @GatewayFunction
    public List<String> getGroups(GatewayContext context, HttpSession session,
                                String projectName, String profileName) throws Exception {
        UserSourceProfile profile = context.getUserSourceManager().getProfile(profileName);
        // The roles are copied into a new list so sorting does not touch the profile's own
        // collection.
        List<String> list = new ArrayList<>(profile.getRoles());
        // Sorted case-insensitively, so Admin, guest and Operator come out in that order.
        Collections.sort(list, TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER);
        return list;
    }

    public static AuthenticatedUser authenticate(GatewayContext context, String projectName,
                                                 String userEnc, String pwdEnc, String authProfile)
            throws GatewayFunctionException {

        // An explicit authProfile wins. Only when it is null or empty is the project's configured
        // profile name used, and with neither available the call fails with code 202.
        if (StringUtils.isEmpty(authProfile)) {
            if (StringUtils.isEmpty(projectName)) {
                throw new GatewayFunctionException(202, "No auth profile or project specified.");
            } else {
                try {
                    authProfile = context.getProjectManager().getProjectProps(projectName).getAuthProfileName();
                } catch (ProjectNotFoundException e) {
                    // An unknown project is reported with the same code and message as a missing
                    // one.
                    throw new GatewayFunctionException(202, "No auth profile or project specified.");
                }
            }
        }

        UserSourceProfile profile = null;
        String username;
        String password;
        try {
            profile = context.getUserSourceManager().getProfile(authProfile);
            username = null;
            password = null;
        } catch (Exception ex) {
            throw new GatewayFunctionException(202,
                    "Unable to locate authentication profile: " + authProfile, ex);
        }

        try {
            // Both values arrive encrypted, and a decryption failure on either one is reported as
            // the same error.
            username = GatewaySec.decrypt(userEnc);
            password = GatewaySec.decrypt(pwdEnc);
        } catch (Exception ex) {
            throw new GatewayFunctionException(202,
                    "Unable to read username/password", ex);
        }

        try {
            // Whatever the profile returns is passed straight back. Only exceptions thrown here
            // become code 500.
            return profile.authenticate(new BasicAuthChallenge(username, password));
        } catch (Exception ex) {
            throw new GatewayFunctionException(500, "Error validating user.",  ex);
        }
    }
}
