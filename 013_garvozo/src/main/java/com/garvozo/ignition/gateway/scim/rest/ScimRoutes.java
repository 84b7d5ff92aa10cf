/*
 * Registers the SCIM HTTP API on a route group and wraps each SCIM handler in a shared adapter
 * that runs the common request checks before the handler runs. mount first calls ScimUtils.getGson
 * and then has each resource handler class mount its own routes. It then adds routes that answer
 * /Me, Bulk and POST searches with a not-implemented error, and catch-all paths under /scim that
 * answer not found. For each request the adapter checks permission, checks the request content
 * type for POST and PUT, negotiates the response type, then checks the profile and the optional
 * version. It then calls the handler with a ScimRequestContext whose URL and resource-ID
 * parameters no longer end in .scim or .scm. A ScimException thrown by a check or a handler
 * becomes a SCIM error response, and any other exception becomes a 500.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.scim.model.Error;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimException;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotFound;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotImplemented;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;

/**
 * The REST routes for the SCIM HTTP API.
 */
@SuppressWarnings({"UnstableApiUsage", "OverlyComplexAnonymousInnerClass", "OverlyStrongTypeCast"})
public final class ScimRoutes {

    // Tag placed on the OpenAPI operations that the resource handlers publish, so they are grouped
    // under one heading.
    public static final String API_TAG_GROUP = "user-management-scim";
    public static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.ScimRoutes");
    // These names match the :profile-name and :scim-version placeholders in the path templates
    // below and the names the adapter reads with getParameter.
    public static final String PARAM_PROFILE_NAME = "profile-name";
    public static final String PARAM_PROFILE_NAME_DESC = "The name of the user source profile.";
    public static final String PARAM_SCIM_VERSION = "scim-version";
    public static final String PARAM_SCIM_VERSION_DESC = "The SCIM protocol version. Optionally, the protocol version can be omitted and the " +
        "highest supported version will be used.";
    // Base path templates that resource handlers extend with their own segments. Each resource is
    // mounted under both templates, so the version segment is optional; for example
    // /scim/:profile-name/Schemas and /scim/:profile-name/:scim-version/Schemas.
    public static final String PATH_SCIM_PROFILE = "/scim/:profile-name";
    public static final String PATH_SCIM_PROFILE_WITH_VERSION = "/scim/:profile-name/:scim-version";
    // A trailing suffix asks for application/scim+json. negotiateRespContentType looks for it on
    // the raw URI, and the wrappers strip it before the handler sees the URL or an ID parameter.
    public static final String PATH_SCIM_SUFFIX = ".scim";
    public static final String PATH_SCM_SUFFIX = ".scm";
    // Used for every error written before response negotiation succeeds, and chosen as the
    // response type when the client accepts it or the URL carries a suffix.
    private static final String TYPE_SCIM_JSON = "application/scim+json";
    // Descriptions of error responses for the OpenAPI documentation. The details the adapter
    // writes into real responses are built separately, so editing these does not change runtime
    // error text.
    public static final String ERROR_DESC_MISSING_PROFILE_VERSION =
        "The {profile-name} path parameter is missing or blank or the {scim-version} path parameter specifies an unsupported SCIM protocol version.";
    public static final String ERROR_DESC_MISSING_PROFILE_VERSION_GROUP =
        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {group-id} path parameter is missing or blank.";
    public static final String ERROR_DESC_MISSING_PROFILE_VERSION_TYPE =
        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {type-id} path parameter is missing or blank.";
    public static final String ERROR_DESC_MISSING_PROFILE_VERSION_SCHEMA =
        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {schema-id} path parameter is missing or blank.";
    public static final String ERROR_DESC_MISSING_PROFILE_VERSION_USER =
        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {user-id} path parameter is missing or blank.";
    public static final String ERROR_DESC_UNAUTHORIZED = "The request is not authorized. The user is not " +
        "authenticated or the authentication token is invalid.";
    public static final String ERROR_DESC_FORBIDDEN = "The request is not authorized. The user does not have " +
        "permission to access the requested resource.";
    public static final String ERROR_DESC_PROFILE_NOT_FOUND = "The {profile-name} path parameter specifies a user " +
        "source profile that does not exist.";
    public static final String ERROR_DESC_SERVER_ERROR = "An internal server error occurred.";
    public static final String ERROR_DESC_CONFLICT = "The request could not be completed due to a conflict with an " +
        "existing resource.";
    public static final String ERROR_DESC_NOT_ACCEPTABLE =
        "Unable to negotiate response content type. The following are supported: application/scim+json, application/json";
    public static final String ERROR_DESC_UNSUPPORTED_MEDIA_TYPE =
        "The request specified a content type that is not supported. The following are supported: application/scim+json, application/json";


    // Holds only static members and nested types, so it is never instantiated.
    private ScimRoutes() {}

    public static void mount(GatewayContext gatewayContext, RouteGroup routes) {
        // Create the GSON instance for registration
        ScimUtils.getGson(gatewayContext);

        // Mount the routes
        ScimUserHandler.mount(routes);
        ScimGroupHandler.mount(routes);
        ScimSchemaHandler.mount(routes);
        ScimResourceTypeHandler.mount(routes);
        ScimServiceProviderConfigHandler.mount(routes);

        // Mount the "/Me" endpoint, which is currently not supported. This catches the "/Me" endpoint with and without
        // a protocol version specified.
        for (HttpMethod method : List.of(HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST, HttpMethod.PATCH,
            HttpMethod.DELETE)) {
            // Each of the five methods is mounted on both the versioned and the unversioned path,
            // ten routes in all, because the version segment is a separate template rather than an
            // optional part of one path.
            for (String path : List.of(PATH_SCIM_PROFILE_WITH_VERSION + "/Me",
                PATH_SCIM_PROFILE + "/Me")) {

                // OPEN_ROUTE leaves access control to the adapter, whose default permission check
                // still runs first, so a rejected caller gets the permission error rather than the
                // not-implemented one.
                routes.newRoute(path)
                    .method(method)
                    .handler(ScimRouteHandlerAdapter.adapter(context -> {
                        // The lambda never completes normally; the adapter turns this exception
                        // into an error response with the exception's own status.
                        throw new ScimNotImplemented("The /Me endpoint is not supported.");
                    }))
                    .accessControl(AccessControlStrategy.OPEN_ROUTE)
                    .mount();
            }
        }

        // Mount the "Bulk" endpoint, which is currently not supported. This catches the "Bulk" endpoint with and
        // without a protocol version specified.
        for (String path : List.of(PATH_SCIM_PROFILE_WITH_VERSION + "/Bulk",
            PATH_SCIM_PROFILE + "/Bulk")) {
            routes.newRoute(path)
                .method(HttpMethod.POST)
                .handler(ScimRouteHandlerAdapter.adapter(context -> {
                    throw new ScimNotImplemented("Bulk operations are not supported.");
                }))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .mount();
        }

        // Mount the POST search endpoints, which are currently not supported. This catches the POST search endpoints with and without
        // a protocol version specified.
        for (String path : List.of(
            PATH_SCIM_PROFILE_WITH_VERSION + "/.search",
            PATH_SCIM_PROFILE_WITH_VERSION + "/Groups.search",
            PATH_SCIM_PROFILE_WITH_VERSION + "/Users.search",
            PATH_SCIM_PROFILE + "/.search",
            PATH_SCIM_PROFILE + "/Groups.search",
            PATH_SCIM_PROFILE + "/Users.search")) {
            // Six routes, all POST only, covering the server-wide and per-resource search paths
            // with and without a version.
            routes.newRoute(path)
                .method(HttpMethod.POST)
                .handler(ScimRouteHandlerAdapter.adapter(context -> {
                    throw new ScimNotImplemented("POST searches are not supported.");
                }))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .mount();
        }

        // Mount the catch-all path, which returns an error response for undefined paths under the SCIM API. This path
        // catches both specified and unspecified protocol version.
        for (HttpMethod method : List.of(HttpMethod.GET, HttpMethod.PUT, HttpMethod.POST, HttpMethod.PATCH,
            HttpMethod.DELETE)) {
            // Requests matching these patterns still pass through the adapter, so the not-found
            // error is only written after the permission, content-type, profile and version checks
            // pass.
            for (String path : List.of(PATH_SCIM_PROFILE + "/*",
                "/scim/*")) {

                routes.newRoute(path)
                    .method(method)
                    .handler(ScimRouteHandlerAdapter.adapter(context -> {
                        throw new ScimNotFound("The requested resource was not found.");
                    }))
                    .accessControl(AccessControlStrategy.OPEN_ROUTE)
                    .mount();
            }
        }
    }

    // Contract for SCIM resource handlers. It is called only after the adapter's checks pass and
    // writes its own response; a thrown ScimException becomes a SCIM error response, and any other
    // exception becomes a 500.
    @FunctionalInterface
    interface ScimRouteHandler {
        void handle(ScimRequestContext context) throws ScimException, IOException;
    }

    // Authorization hook run first for each request. It rejects by throwing, and the thrown
    // ScimException's status, error body and optional headers are written as the response.
    @FunctionalInterface
    interface PermissionCheck {
        void check(RequestContext context) throws ScimException;
    }

    // Bridges the route framework's RouteHandler to ScimRouteHandler, pairing a handler with the
    // permission check that guards it.
    record ScimRouteHandlerAdapter(ScimRouteHandler handler, PermissionCheck permissionCheck) implements RouteHandler {

        /**
         * Uses ScimUtils::checkPermissions as the check; every route mounted in these files is
         * built this way.
         */
        static ScimRouteHandlerAdapter adapter(ScimRouteHandler handler) {
            return new ScimRouteHandlerAdapter(handler, ScimUtils::checkPermissions);
        }

        /**
         * Lets a route supply its own permission check in place of the default.
         */
        static ScimRouteHandlerAdapter adapter(ScimRouteHandler handler, PermissionCheck permissionCheck) {
            return new ScimRouteHandlerAdapter(handler, permissionCheck);
        }

        /**
         * Runs the checks in a fixed order, each writing its own error and returning early:
         * permission, request content type, response type, profile name, profile existence, then
         * version. Permission and content-type errors are written as application/scim+json because
         * no response type has been negotiated yet; later errors use the negotiated type. Returns
         * null on every path, as the Void return type requires.
         */
        @Override
        public Void handle(RequestContext req, HttpServletResponse resp) throws Exception {
            // Check if the user is authorized to access the resource
            if (!isAuthorized(req, resp)) {
                return null;
            }

            // Make sure the content type is supported
            if (!validReqContentType(req, resp)) {
                return null;
            }

            // Negotiate the response content type
            String responseContentType = negotiateRespContentType(req);
            // Null means the Accept header named no supported type and the URL has no suffix. The
            // 406 is therefore written as application/scim+json, since no other type is available.
            if (responseContentType == null) {
                ScimUtils.writeResponse(resp,
                    TYPE_SCIM_JSON,
                    HttpServletResponse.SC_NOT_ACCEPTABLE,
                    new Error()
                        .setStatus(HttpServletResponse.SC_NOT_ACCEPTABLE)
                        .setDetail("No supported media type found. The following are supported: application/json, " +
                            TYPE_SCIM_JSON));
                return null;
            }

            // Parse the "profile-name" path parameter
            String profileName = req.getParameter("profile-name");
            // Blank covers null, empty and whitespace-only values.
            if (StringUtils.isBlank(profileName)) {
                ScimUtils.writeResponse(
                    resp,
                    responseContentType,
                    HttpServletResponse.SC_BAD_REQUEST,
                    new Error()
                        .setStatus(HttpServletResponse.SC_BAD_REQUEST)
                        .setDetail("Missing 'profile-name' path parameter."));
                return null;
            }

            // Make sure the profile exists
            boolean foundProfile;
            try {
                // Both a null profile and an IllegalArgumentException count as not found. Any
                // other exception escapes handle to the route framework.
                foundProfile = IgnitionGateway.get().getUserSourceManager().getProfile(profileName) != null;
            } catch (IllegalArgumentException upstreamException) {
                // If the profile does not exist, an exception is thrown. This is ok and this will return a nice 404
                // error, so we can ignore the exception. However, we don't want to eat legitimate errors. If an
                // internal server error occurs, we want to log it and return a 500 error. So we don't catch all
                // exceptions.
                foundProfile = false;
            }
            if (!foundProfile) {
                ScimUtils.writeResponse(
                    resp,
                    responseContentType,
                    HttpServletResponse.SC_NOT_FOUND,
                    new Error()
                        .setStatus(HttpServletResponse.SC_NOT_FOUND)
                        .setDetail("User source profile '" + profileName + "' not found"));
                return null;
            }

            // If the {scim-version} path parameter is specified, make sure it's a version we support
            String scimVersion = req.getParameter("scim-version");
            // A blank version means the unversioned path was used and is accepted. Otherwise only
            // the exact string v2 passes: v2 continues, while V2 or v1 gets a 400.
            if (!StringUtils.isBlank(scimVersion) && !scimVersion.equals("v2")) {
                ScimUtils.writeResponse(
                    resp,
                    responseContentType,
                    HttpServletResponse.SC_BAD_REQUEST,
                    new Error()
                        .setStatus(HttpServletResponse.SC_BAD_REQUEST)
                        .setDetail("The specified SCIM protocol version is not supported: " + scimVersion));
                return null;
            }

            // Wrap the request context so that .scim and .scm suffixes are removed from URLs and path parameters
            RequestContext requestContext = new ContextWrapper(req, new RequestWrapper(req.getRequest()));

            // Create the ScimRequestContext instance
            ScimRequestContext scimRequestContext = new ScimRequestContext(requestContext,
                resp,
                profileName,
                responseContentType);

            // Call the handler method
            try {
                // The handler sees the wrapped context, so its URL and ID parameters lack any
                // .scim or .scm suffix, while profileName was read from the unwrapped request.
                handler.handle(scimRequestContext);
            } catch (ScimException e) {
                // If the exception has response headers, add them to the response
                e.getResponseHeaders()
                    .ifPresent(headers -> {
                        // Headers are added before writeResponse is called, so they are part of
                        // the response it writes.
                        for (StringPair header : headers) {
                            resp.addHeader(header.getName(), header.getValue());
                        }
                    });

                // Return the SCIM error response if there was a SCIM exception
                ScimUtils.writeResponse(resp, responseContentType, e.getError().getStatus(), e.getError());
                // Only exceptions that wrap a cause are logged; a plain SCIM error such as not
                // found is an expected outcome and is only answered.
                if (e.getCause() != null) {
                    LOG.error("An error occurred while handling SCIM request", e);
                }
            } catch (Exception e) {
                // If there was an unhandled exception, log it and return a 500 error
                LOG.error("An error occurred while handling SCIM request", e);
                // The exception message is copied into the error detail that is sent to the
                // client.
                ScimUtils.writeResponse(resp,
                    responseContentType,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new Error()
                        .setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                        .setDetail("An internal server error occurred: " + e.getMessage()));
            }

            return null;
        }

        /**
         * Checks Content-Type only for POST and PUT; requests with any other method pass whatever
         * header they carry.
         */
        private boolean validReqContentType(RequestContext req, HttpServletResponse resp) throws IOException {
            // Get the request's content type header
            String contentTypeHeader = req.getRequest().getContentType();

            // Make sure the request's content type is allowed
            String method = req.getRequest().getMethod();
            if ("POST".equalsIgnoreCase(method) ||
                "PUT".equalsIgnoreCase(method)) {

                // Make sure the content type header is present
                if (contentTypeHeader == null) {
                    ScimUtils.writeResponse(
                        resp,
                        TYPE_SCIM_JSON,
                        HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                        new Error()
                            .setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE)
                            .setDetail(
                                "Missing content type header. The following are supported: " + TYPE_SCIM_JSON + ", application/json"));
                    return false;
                }

                // ContentType.parse drops parameters such as charset, so application/json;
                // charset=UTF-8 is compared as application/json and passes.
                String contentType = ContentType.parse(contentTypeHeader).getMimeType();
                if (!TYPE_SCIM_JSON.equals(contentType) && !"application/json".equals(contentType)) {
                    ScimUtils.writeResponse(
                        resp,
                        TYPE_SCIM_JSON,
                        HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE,
                        new Error()
                            .setStatus(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE)
                            .setDetail(
                                "Invalid content type header value. The following are supported: " + TYPE_SCIM_JSON + ", application/json"));
                    return false;
                }
            }
            return true;
        }

        private String negotiateRespContentType(RequestContext req) {
            String requestUri = req.getRequest().getRequestURI();
            // Reads the unwrapped request, because the suffix is only stripped later, when handle
            // builds the wrappers.
            boolean acceptScimInUri = requestUri.endsWith(PATH_SCIM_SUFFIX) || requestUri.endsWith(PATH_SCM_SUFFIX);
            String acceptHeader = req.getRequest().getHeader("Accept");
            boolean acceptsScim = false;
            boolean acceptsJson = false;
            if (acceptHeader == null) {
                acceptsScim = true;
            } else {
                // Parse the "Accept" header to determine if the client accepts TYPE_SCIM_JSON
                String[] acceptsTypes = acceptHeader.split(",");
                for (String accepts : acceptsTypes) {
                    String mimeType = ContentType.parse(accepts).getMimeType();
                    switch (mimeType) {
                        case "*/*", "application/*", TYPE_SCIM_JSON -> acceptsScim = true;
                        case "application/json" -> acceptsJson = true;
                        default -> {
                            // Do nothing
                        }
                    }
                }
            }
            String responseContentType;
            if (acceptsScim || acceptScimInUri) {
                responseContentType = TYPE_SCIM_JSON;
            } else if (acceptsJson) {
                responseContentType = "application/json";
            } else {
                responseContentType = null;
            }
            return responseContentType;
        }

        /**
         * Returns true when the check passes. On a ScimException it writes that error with its
         * headers; on any other exception it logs and writes a 500. In both failure cases it
         * returns false so that handle stops.
         */
        private boolean isAuthorized(RequestContext req, HttpServletResponse resp) throws IOException {
            try {
                permissionCheck.check(req);
                return true;
            } catch (ScimException e) {
                // If the exception has response headers, add them to the response
                e.getResponseHeaders()
                    .ifPresent(headers -> {
                        for (StringPair header : headers) {
                            resp.addHeader(header.getName(), header.getValue());
                        }
                    });
                ScimUtils.writeResponse(
                    resp,
                    TYPE_SCIM_JSON,
                    e.getError().getStatus(),
                    e.getError());
                return false;
            } catch (Exception e) {
                // If there was an unhandled exception, log it and return a 500 error
                LOG.error("An error occurred while checking authorization on the SCIM request", e);
                ScimUtils.writeResponse(resp,
                    TYPE_SCIM_JSON,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    new Error()
                        .setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
                        .setDetail("An internal server error occurred: " + e.getMessage()));
                return false;
            }
        }
    }

    // Forwards parameter lookups to the original context and strips URL suffixes from the four
    // resource-ID parameters. For example, a handler asking for
    // urn:ietf:params:scim:schemas:core:2.0:User.scim receives
    // urn:ietf:params:scim:schemas:core:2.0:User.
    private static class ContextWrapper extends RequestContext {

        private final RequestContext wrappedContext;

        ContextWrapper(RequestContext requestContext, HttpServletRequest request) {
            // The base context is given the suffix-stripping request, while the route path comes
            // from the original context.
            super(request, requestContext.getPath());
            this.wrappedContext = requestContext;
        }

        @Override
        public String getParameter(String name) {
            // The resource ID path parameter values are stripped of their ".scim" or ".scm" suffixes
            String value = wrappedContext.getParameter(name);
            // Any other parameter, including profile-name and scim-version, is returned unchanged.
            // StringUtils.removeEnd returns null for null input, so an absent ID stays null.
            if (StringUtils.equals("schema-id", name) ||
                StringUtils.equals("user-id", name) ||
                StringUtils.equals("group-id", name) ||
                StringUtils.equals("type-id", name)) {
                // .scim is removed before .scm, so x.scm.scim becomes x, while x.scim.scm becomes
                // x.scim.
                value = StringUtils.removeEnd(value, PATH_SCIM_SUFFIX);
                value = StringUtils.removeEnd(value, PATH_SCM_SUFFIX);
            }
            return value;
        }
    }

    // Servlet request whose URI and URL lose a trailing .scim or .scm; every other call goes to
    // the wrapped request.
    private static class RequestWrapper extends HttpServletRequestWrapper {

        /**
         * Filled on the first call and reused afterwards; null means not yet computed.
         */
        private String requestURI = null;
        private StringBuffer requestURL = null;

        RequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getRequestURI() {
            // For example, /scim/default/Users/42.scim becomes /scim/default/Users/42 on the first
            // call, and that value is returned from then on.
            if (requestURI == null) {
                requestURI = ((HttpServletRequest) getRequest()).getRequestURI();
                requestURI = StringUtils.removeEnd(requestURI, PATH_SCIM_SUFFIX);
                requestURI = StringUtils.removeEnd(requestURI, PATH_SCM_SUFFIX);
            }
            return requestURI;
        }

        @Override
        public StringBuffer getRequestURL() {
            // Built once, so every later call returns the same StringBuffer instance.
            if (requestURL == null) {
                String url = super.getRequestURL().toString();
                url = StringUtils.removeEnd(url, PATH_SCIM_SUFFIX);
                url = StringUtils.removeEnd(url, PATH_SCM_SUFFIX);
                requestURL = new StringBuffer(url);
            }
            return requestURL;
        }
    }
}
