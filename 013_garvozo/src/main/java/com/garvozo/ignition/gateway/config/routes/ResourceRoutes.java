/*
 * Exposes a gateway's configuration resources over HTTP. Types in the resource type registry that
 * have a route delegate each get singleton or named routes, and two shared POST routes copy or
 * move a single resource. Each copy or move request is checked in order: resource type, the type's
 * registered action and delegate capability, then the hex signature. The matching action then
 * runs, and its result becomes an HTTP status plus a JSON push response. Failed checks go through
 * sendError, which writes the servlet error and returns null.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.PushConflictException;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.StructuralModificationResponse;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.OpenApiOperationBuilder;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.PushResponse;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RoutePushContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Routes for managing top-level resources.
 */
public class ResourceRoutes {

    /**
     * OpenAPI tag applied to both the copy and move operations.
     */
    public static final String RESOURCE_API_GROUP = "config-management";

    /**
     * One shared pretty-printing Gson instance serves as the renderer for both copy and move
     * responses.
     */
    private static final Gson GSON = new GsonBuilder()
        .setPrettyPrinting()
        .create();

    private final ConfigurationManager manager;

    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());

    public ResourceRoutes(ConfigurationManager manager) {
        this.manager = manager;
    }

    /**
     * @param routes the route group to mount the resource routes under
     */
    public void mount(RouteGroup routes) {
        // Only types whose meta has a route delegate get routes; the singleton flag picks which
        // router class mounts them.
        for (ResourceTypeMeta<?> meta: manager.getResourceTypeMetaRegistry().getAllTypes()) {
            meta.getRouteDelegate()
                .map(routeDelegate ->
                    meta.isSingleton() ? new SingletonTypeRoutes<>(manager, meta) : new NamedTypeRoutes<>(manager, meta))
                .ifPresent(router -> router.mountRoutes(routes));
        }
        // Mounted once after the loop, whatever types are registered, since the operation's
        // resource type is chosen per request.
        mountCopyRoute(routes);
        mountMoveRoute(routes);
    }

    private void mountCopyRoute(RouteGroup routes) {
        routes.newRoute("/resources/copy")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .handler((req, res) -> performCopyOrMove(req, res, Operation.COPY))
            .renderer(GSON::toJson)
            .type("application/json")
            .openApi(api -> buildSchema(api, Operation.COPY, "Copies a resource from one collection to another, or to a resource with a new name"))
            .mount();
    }

    private void mountMoveRoute(RouteGroup routes) {
        routes.newRoute("/resources/move")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .nocache()
            .handler((req, res) -> performCopyOrMove(req, res, Operation.MOVE))
            .renderer(GSON::toJson)
            .type("application/json")
            .openApi(api -> buildSchema(api, Operation.MOVE, "Moves a resource to a different collection."))
            .mount();
    }

    private static void buildSchema(OpenApiOperationBuilder api, Operation operation, String description) {
        // For COPY this gives "Copy" for the summary and "copy" for parameter text, as in "Copy a
        // Resource".
        var caps = StringUtils.capitalize(operation.name().toLowerCase());
        var lower = operation.name().toLowerCase();

        api.tag(RESOURCE_API_GROUP)
            .summary("%s a Resource".formatted(caps))
            .description(description);

        api.queryParameter("resourceType", "The resource type to %s, in the format 'moduleId/typeId'".formatted(lower), true, JsonType.STRING, new JsonPrimitive("ignition/database-connection"));
        api.queryParameter("signature", "The signature of the resource to %s".formatted(lower), true, JsonType.STRING, null);
        api.queryParameter("fromName", "The name of the resource to %s. (required for non-singleton types)".formatted(lower), false, JsonType.STRING, null);
        // Only copy can rename, so toName is documented only for COPY.
        if (operation == Operation.COPY) {
            api.queryParameter("toName", "The name of the copied resource. If omitted, the name will be the same as the original resource", false, JsonType.STRING, null);
        }
        api.queryParameter("fromCollection", "The resource collection to %s from. If omitted, will automatically use the active definition".formatted(lower), false, JsonType.STRING, null);
        // The required flag is true only for MOVE; a copy may stay in the source collection under
        // a new name.
        api.queryParameter("toCollection", "The resource collection to %s to. If omitted, will use the same collection as the source resource".formatted(lower), operation == Operation.MOVE, JsonType.STRING, null);

        api.response(200, "The operation executed successfully", "application/json", PushResponse.getJsonSchema());
        api.response(400, "The request is invalid");
        api.response(404, "The resource to %s was not found".formatted(lower));
        api.response(409, "There was a conflict at the new name/collection.", "application/json", PushResponse.getJsonSchema());
        api.response(500, "There was an error creating the new resource", "application/json", PushResponse.getJsonSchema());
    }

    /**
     * Returns the push response to render, or null after sendError has already written an error.
     * Cheap parameter checks come first, so the action runs only on a well-formed request.
     */
    private PushResponse performCopyOrMove(RequestContext request, HttpServletResponse response,
                                           Operation operation) {
        String resourceTypeString = request.getParameter("resourceType");
        if (StringUtils.isBlank(resourceTypeString)) {
            return sendError(response, 400, "resourceType parameter is required");
        }
        // StringUtils.split drops empty tokens, so "a//b" yields two parts, while "a/b/c" yields
        // three and is rejected.
        var resourceTypeParts = StringUtils.split(resourceTypeString, '/');
        if (
            resourceTypeParts.length != 2
                || StringUtils.isBlank(resourceTypeParts[0])
                || StringUtils.isBlank(resourceTypeParts[1])
        ) {
            return sendError(response, 400, "resourceType parameter must be in the format: 'moduleId/typeId'");
        }
        ResourceType resourceType = new ResourceType(resourceTypeParts[0], resourceTypeParts[1]);
        // The type is looked up through the request's gateway context, while the action below is
        // given the manager field.
        var meta = request.getGatewayContext().getConfigurationManager()
            .getResourceTypeMetaRegistry().find(resourceType)
            .orElse(null);
        // An unknown type is a client error (400), not a missing resource (404).
        if (meta == null) {
            return sendError(response, 400, "Resource type not found.");
        }

        // Copy and move are both optional; one may be supported and one may not. The route delegate provides
        // the capabilities that are used in the API, and the meta provides the action to use for each operation
        Optional<? extends ResourceAction> action = operation == Operation.COPY
            ? meta.getResourceActionSet().copy()
            : meta.getResourceActionSet().move();
        // Both conditions must hold: the delegate must advertise the matching capability, and the
        // action set must supply the action. A type with no delegate is never allowed.
        boolean allowed = meta.getRouteDelegate()
            .map(ResourceRouteDelegate::getCapabilities)
            .filter(set -> set.contains(
                operation == Operation.COPY
                    ? ResourceRouteDelegate.ApiCapability.Copy_Resource
                    : ResourceRouteDelegate.ApiCapability.Move_Resource
            )).isPresent();
        if (!allowed || action.isEmpty()) {
            return sendError(response, 400, "%s operation not allowed".formatted(operation));
        }

        String signatureString = request.getParameter("signature");
        if (StringUtils.isBlank(signatureString)) {
            return sendError(response, 400, "signature parameter is required");
        }
        ImmutableBytes signature;
        // Any parse exception, not just a format error, becomes a 400.
        try {
            signature = ImmutableBytes.fromHexString(signatureString);
        } catch (Exception e) {
            return sendError(response, 400, "signature parameter is not a valid hex string");
        }

        // These optional parameters stay null when absent and are passed to the action unchanged.
        String fromName = request.getParameter("fromName");
        String toName = request.getParameter("toName");
        String fromCollection = request.getParameter("fromCollection");
        String toCollection = request.getParameter("toCollection");

        StructuralModificationResponse copyResponse;
        // Pattern matching dispatches on the action's concrete subtype rather than on the
        // requested operation.
        if (action.get() instanceof ResourceAction.Copy copyAction) {
            copyResponse = copyAction.copy(manager, resourceType, fromName, toName,
                fromCollection, toCollection, signature, RoutePushContext.forRequest(request));
        } else if (action.get() instanceof ResourceAction.Move moveAction) {
            copyResponse = moveAction.move(manager, resourceType, fromName, toName,
                fromCollection, toCollection, signature, RoutePushContext.forRequest(request));
        } else {
            return sendError(response, 400, "Unsupported action: " + action);
        }

        // Success keeps the default status (200); the other branches map to 409, 404, 400, 409,
        // 422 or 500.
        if (copyResponse instanceof StructuralModificationResponse.Success sucess) {
            return PushResponse.success(sucess.changeOperations());
        } else if (copyResponse instanceof StructuralModificationResponse.Conflict conflict) {
            // Setting the status directly, instead of calling sendError, keeps a JSON failure body
            // in the response.
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            return PushResponse.failure(new PushConflictException("Conflict: " + conflict.resourcePath()));
        } else if (copyResponse instanceof StructuralModificationResponse.NotFound) {
            // Yes, put the 'from' path here
            return sendError(response, 404, "Resource not found: " + fromName);
        } else if (copyResponse instanceof StructuralModificationResponse.InvalidRequest invalid) {
            return sendError(response, 400, invalid.message());
        } else if (copyResponse instanceof StructuralModificationResponse.NotPrimary notPrimary) {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            return PushResponse.failure(notPrimary.notPrimaryException());
        } else if (copyResponse instanceof StructuralModificationResponse.ValidationFailure failure) {
            // 422 has no named constant in HttpServletResponse, so the literal is used.
            response.setStatus(422);
            return PushResponse.failure(failure.problem());
        } else {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            // A result type not handled above is wrapped in an IllegalStateException, so the 500
            // response still carries an error.
            Throwable error = copyResponse instanceof StructuralModificationResponse.Failure general
                ? general.problem()
                : new IllegalStateException("Unknown copy response type: " + copyResponse);
            log.debugf("%s route: error performing %s operation", operation, error);
            return PushResponse.failure(error);
        }
    }

    /**
     * Convenience to send an error message and return null.
     */
    private <T> T sendError(HttpServletResponse response, int statusCode, String message) {
        // An IOException is only logged, so the caller still gets null. The generic return type
        // lets a handler return this call directly.
        try {
            response.sendError(statusCode, message);
        } catch (IOException e) {
            log.debug("Unable to send error", e);
        }
        return null;
    }

    /**
     * The constant's name feeds the schema text and messages, for example "MOVE operation not
     * allowed".
     */
    private enum Operation {
        COPY,
        MOVE
    }
}
