/*
 * Static helpers shared by the SCIM REST handlers: copying a user, a lazily built shared Gson,
 * absolute resource URLs, JSON response writing, turning UI errors into exceptions, and permission
 * checks. The Gson lives in one static field. It is built by the first call to
 * getGson(GatewayContext), and the no-argument getGson that writeResponse uses throws until that
 * call has happened. checkPermissions maps the HTTP method to a permission type and then asks each
 * access control strategy for that type in turn.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.google.common.escape.Escaper;
import com.google.common.net.UrlEscapers;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteAccess;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimForbidden;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimInternalServerError;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimUnauthorized;
import com.garvozo.ignition.gateway.scim.model.user.IgnitionUserExtension;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ScimUtils {

    private ScimUtils() {

    }

    /**
     * Builds a BasicUser from the source's profile name, id, roles and contact info, sets its
     * contact info and schedule adjustments, and then calls merge with the source so that whatever
     * merge copies is added last.
     */
    public static BasicUser copy(User source) {
        BasicUser dest = new BasicUser(
            source.getProfileName(),
            source.getId(),
            source.getRoles(),
            source.getContactInfo()
        );
        dest.setContactInfo(source.getContactInfo());
        dest.setScheduleAdjustments(source.getScheduleAdjustments());
        dest.merge(source);
        return dest;
    }

    /**
     * Shared by every caller; reads and writes go through the two synchronized getters, which lock
     * on the class.
     */
    private static Gson gson;

    /**
     * Builds the shared instance only when the field is null. The context given on that first call
     * is the one captured by the IgnitionUserExtension adapter, and contexts passed later are
     * ignored. HTML escaping is disabled, so characters such as "<" and "&" are written unescaped.
     */
    public static synchronized Gson getGson(GatewayContext context) {
        if (gson == null) {
            gson = new GsonBuilder()
                .registerTypeAdapter(IgnitionUserExtension.class, new IgnitionUserExtension.GsonAdapter(context))
                .setPrettyPrinting()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
                .disableHtmlEscaping()
                .create();
        }
        return gson;
    }

    /**
     * Never builds the instance; throws IllegalStateException until getGson(GatewayContext) has
     * run once.
     */
    public static synchronized Gson getGson() {
        if (gson == null) {
            throw new IllegalStateException("Gson object not initialized. Call getGson(GatewayContext) first.");
        }
        return gson;
    }

    public static String getResourcePath(ScimRequestContext context, String resourceType, String resourceId) {
        URI requestUri = context.requestContext().getRequestUri();

        String resourcePath = requestUri.getScheme() + "://" + requestUri.getHost();
        // URI.getPort returns -1 when the request URI has no explicit port, and in that case the
        // port is left out.
        if (requestUri.getPort() != -1) {
            resourcePath = resourcePath + ":" + requestUri.getPort();
        }

        Escaper escaper = UrlEscapers.urlPathSegmentEscaper();

        // The version segment is always "v2", even when the request came in on an unversioned
        // path.
        resourcePath = resourcePath +
            "/data/api/v1/scim/" +
            escaper.escape(context.profileName()) + // Handle spaces, etc
            "/v2/" +
            escaper.escape(resourceType) + // Prevent injection
            "/" +
            escaper.escape(resourceId);

        return resourcePath;
    }

    /**
     * Sets the content type and status before getWriter is called, so both apply to the response.
     * A null response body sends headers only. Serialization uses the no-argument getGson, so it
     * fails if the shared Gson was never initialized.
     */
    public static void writeResponse(HttpServletResponse resp, String contentType, int status, Object response)
        throws IOException {
        resp.setContentType(contentType);
        resp.setStatus(status);

        if (response != null) {
            PrintWriter writer = resp.getWriter();
            getGson().toJson(response, writer);
            writer.flush();
        }
    }

    public static void writeResponse(ScimRequestContext context, int status, Object response) throws IOException {
        writeResponse(context.httpServletResponse(), context.responseContentType(), status, response);
    }

    /**
     * Returns quietly for a null response or an empty error list. Otherwise only the first error
     * is used: it is appended to prependMsg and thrown as ScimInternalServerError.
     */
    public static void handleUIResponse(String prependMsg, UIResponse response) throws ScimInternalServerError {
        if (response != null && !response.getErrors().isEmpty()) {
            throw new ScimInternalServerError(prependMsg + response.getErrors().get(0));
        }
    }

    /**
     * GET needs READ permission; every other method, including HEAD or OPTIONS, needs WRITE.
     */
    public static void checkPermissions(RequestContext context) throws ScimForbidden, ScimUnauthorized {
        HttpMethod method = context.getMethod();
        switch (method) {
            case GET:
                ScimUtils.checkPermissions(context, PermissionType.READ);
                break;
            default:
                ScimUtils.checkPermissions(context, PermissionType.WRITE);
        }
    }

    /**
     * The result starts as UNAUTHORIZED, and the first strategy that grants access ends the loop
     * with success. An UNAUTHORIZED answer only collects that strategy's WWW-Authenticate header,
     * if it has one. Any other answer sets FORBIDDEN, and later UNAUTHORIZED answers do not undo
     * it. For example, FORBIDDEN then UNAUTHORIZED gives ScimForbidden, while FORBIDDEN then
     * GRANTED succeeds. An empty strategy list ends in ScimUnauthorized with no headers.
     */
    private static void checkPermissions(RequestContext context, PermissionType type)
        throws ScimUnauthorized, ScimForbidden {
        List<AccessControlStrategy> accessControlStrategies = PermissionType.getStrategies(type);

        RouteAccess access = RouteAccess.UNAUTHORIZED;
        List<String> wwwAuthenticateHeaders = new ArrayList<>();
        for (AccessControlStrategy accessControlStrategy : accessControlStrategies) {
            RouteAccess strategyAccess = accessControlStrategy.canAccess(context);
            if (strategyAccess == RouteAccess.GRANTED) {
                access = RouteAccess.GRANTED;
                break;
            } else if (strategyAccess == RouteAccess.UNAUTHORIZED) {
                accessControlStrategy.getWwwAuthenticateHeader(context).ifPresent(wwwAuthenticateHeaders::add);
            } else {
                access = RouteAccess.FORBIDDEN;
            }
        }

        // Each collected challenge becomes a separate WWW-Authenticate header on the exception.
        if (access == RouteAccess.UNAUTHORIZED) {
            ScimUnauthorized e = new ScimUnauthorized("Unauthorized.");
            for (String wwwAuthenticateHeader : wwwAuthenticateHeaders) {
                e.addResponseHeader("WWW-Authenticate", wwwAuthenticateHeader);
            }
            throw e;
        } else if (access == RouteAccess.FORBIDDEN) {
            throw new ScimForbidden("Forbidden.");
        }
    }
}
