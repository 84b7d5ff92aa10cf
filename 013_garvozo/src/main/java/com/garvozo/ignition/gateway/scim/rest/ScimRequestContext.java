/*
 * Bundles the per-request data a SCIM handler needs, and looks up the named user source profile
 * from the gateway's user source manager again on every profile() call.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.user.UserSourceProfile;

import jakarta.servlet.http.HttpServletResponse;

public record ScimRequestContext(
    RequestContext requestContext,
    HttpServletResponse httpServletResponse,
    String profileName,
    String responseContentType
) {

    public UserSourceProfile profile() {
        return IgnitionGateway.get()
            .getUserSourceManager()
            .getProfile(profileName);
    }
}
