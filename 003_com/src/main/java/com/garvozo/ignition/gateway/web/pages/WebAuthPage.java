/*
 * Gives auth pages their default behaviour. They work out where to send the user afterwards from a
 * "token" page parameter, and which navigation location to show from the session.
 */
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.ReturnTo;

import java.net.URI;

import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.string.StringValue;

interface WebAuthPage {

    PageParameters getPageParameters();

    /**
     * Falls back to DEFAULT_RETURN_TO_URI when there are no parameters, the token is missing or
     * empty, or ReturnTo.fromJwt cannot recover a URI, so the result is never null.
     */
    default URI getReturnTo() {
        PageParameters pageParameters = getPageParameters();
        if (pageParameters == null) {
            return ReturnTo.DEFAULT_RETURN_TO_URI;
        }

        StringValue token = pageParameters.get("token");
        if (token == null || token.isEmpty()) {
            return ReturnTo.DEFAULT_RETURN_TO_URI;
        }

        String jwt = token.toString();
        return ReturnTo.fromJwt(jwt)
            .orElse(ReturnTo.DEFAULT_RETURN_TO_URI);
    }

    default NavLocation getNavLocation() {
        NavLocation location = IgnitionSession.get().getCurrentLocation();
        return location != null ? location : NavLocation.Status;
    }

}
