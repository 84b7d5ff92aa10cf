/*
 * Registers the read-only SCIM ResourceTypes discovery endpoints and answers them with the User
 * and Group resource-type descriptors. mount attaches a list route and a single-type route, each
 * under six path variants. All of them go through the shared SCIM handler adapter, which hands
 * each handler a ScimRequestContext. The list handler returns both descriptors in one response;
 * the get handler picks one by its exact id or fails with a SCIM error. Only the first path of
 * each group carries OpenAPI documentation.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.scim.model.Error;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimBadRequest;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotFound;
import com.garvozo.ignition.gateway.scim.model.group.GroupResource;
import com.garvozo.ignition.gateway.scim.model.resource.ResourceType;
import com.garvozo.ignition.gateway.scim.model.resource.ResourceTypeListResponse;
import com.garvozo.ignition.gateway.scim.model.user.UserResource;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScimResourceTypeHandler {

    /**
     * Must match the ':type-id' segment written literally in the GET path constants, because
     * handleGetType reads the parameter by this name.
     */
    public static final String PARAM_TYPE_ID = "type-id";
    private static final String PARAM_TYPE_ID_DESC = "The ID of the resource type to retrieve.";

    private static final String PATH_RESOURCE_TYPES = "/ResourceTypes";
    /**
     * Every route is mounted both with and without a ':scim-version' segment.
     */
    private static final String PATH_LIST_WITH_VERSION = "/scim/:profile-name/:scim-version" +
        PATH_RESOURCE_TYPES;
    private static final String PATH_LIST = "/scim/:profile-name" + PATH_RESOURCE_TYPES;
    private static final String PATH_GET_WITH_VERSION = "/scim/:profile-name/:scim-version" +
        PATH_RESOURCE_TYPES + "/:type-id";
    private static final String PATH_GET = "/scim/:profile-name" + PATH_RESOURCE_TYPES + "/:type-id";

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ScimResourceTypeHandler() {}

    public static void mount(RouteGroup routes) {
        // list
        boolean publishOpenApi = true;

        // Mounts the versioned and unversioned list paths, each bare and with '.scim' and '.scm'
        // suffixes, for six routes in all.
        for (String path : List.of(
            PATH_LIST_WITH_VERSION, PATH_LIST_WITH_VERSION + ".scim", PATH_LIST_WITH_VERSION + ".scm",
            PATH_LIST, PATH_LIST + ".scim", PATH_LIST + ".scm")) {
            // Every route accepts only GET and uses OPEN_ROUTE access control. The adapter wraps
            // the handler so that it receives a ScimRequestContext.
            RouteGroup.RouteMounter mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimResourceTypeHandler::handleListTypes))
                .accessControl(AccessControlStrategy.OPEN_ROUTE);

            // True only in the first iteration, which handles the versioned path without a suffix.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("List Resource Types")
                    .description(
                        """
                            This endpoint is used to discover the types of resources available on a SCIM service \
                            provider (e.g., Users and Groups). Each resource type defines the endpoints, the core \
                            schema URI that defines the resource, and any supported schema extensions.
                            """)
                    .pathParameter(
                        "profile-name",
                        "The name of the user source profile.",
                        JsonType.STRING
                    )
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest " +
                            "supported version will be used.",
                        JsonType.STRING)
                    .tag("user-management-scim")
                    .response(
                        200,
                        "Success. Returns a list of all resource types.",
                        "application/json",
                        SchemaUtil.fromType(ResourceTypeListResponse.class)
                    )
                    .response(
                        400,
                        """
                            The {profile-name} path parameter is missing or blank or the {scim-version} path \
                            parameter specifies an unsupported SCIM protocol version.\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    )
                    .response(
                        404,
                        """
                            The {profile-name} path parameter specifies a user source profile that does not exist.\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    )
                    .response(
                        406,
                        """
                            Unable to negotiate response content type. The following are supported: \
                            application/scim+json, application/json\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    ));
            }

            // Every variant is mounted whether or not documentation was attached to it.
            mounter.mount();
            // Cleared after the first mount so the later variants stay out of the OpenAPI output,
            // and the endpoint is documented once instead of six times.
            publishOpenApi = false;
        }

        // get
        publishOpenApi = true;

        // Same six-variant scheme as the list routes, with the flag reset so that the first get
        // path is documented.
        for (String path : List.of(
            PATH_GET_WITH_VERSION, PATH_GET_WITH_VERSION + ".scim", PATH_GET_WITH_VERSION + ".scm",
            PATH_GET, PATH_GET + ".scim", PATH_GET + ".scm")) {
            RouteGroup.RouteMounter mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimResourceTypeHandler::handleGetType))
                .accessControl(AccessControlStrategy.OPEN_ROUTE);

            if (publishOpenApi) {
                // The description and the 200 and 400 texts insert PARAM_TYPE_ID through
                // formatted, so renaming the constant keeps them in step.
                mounter.openApi(api -> api
                    .summary("Get Resource Type")
                    .description(
                        """
                            This endpoint is used to retrieve information about the specified resource type \
                            available on a SCIM service provider. The %s path parameter must be set to the \
                            resource type of the resource to retrieve (e.g., 'User', 'Group').
                            """.formatted(ScimResourceTypeHandler.PARAM_TYPE_ID))
                    .pathParameter(
                        "profile-name",
                        "The name of the user source profile.",
                        JsonType.STRING
                    )
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest " +
                            "supported version will be used.",
                        JsonType.STRING)
                    .pathParameter(ScimResourceTypeHandler.PARAM_TYPE_ID, PARAM_TYPE_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(
                        200,
                        """
                            Success. Returns the schema specified by the {%s} path parameter.\
                            """.formatted(ScimResourceTypeHandler.PARAM_TYPE_ID),
                        "application/json",
                        SchemaUtil.fromType(ResourceType.class)
                    )
                    .response(
                        400,
                        """
                            The {profile-name} path parameter is missing or blank, the {scim-version} path parameter \
                            specifies an unsupported SCIM protocol version, or the {%s} path parameter is missing or \
                            blank.\
                            """.formatted(ScimResourceTypeHandler.PARAM_TYPE_ID),
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    )
                    .response(
                        401,
                        """
                            The request is not authorized. The user is not authenticated or the \
                            authentication token is invalid.\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    )
                    .response(
                        403,
                        """
                            The request is not authorized. The user does not have permission to access the \
                            requested resource.\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    )
                    .response(
                        404,
                        """
                            The user source profile with the given name or the schema with the specified ID \
                            does not exist.\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    )
                    .response(
                        406,
                        """
                            Unable to negotiate response content type. The following are supported: \
                            application/scim+json, application/json\
                            """,
                        "application/json",
                        SchemaUtil.fromType(Error.class)
                    ));
            }

            mounter.mount();
            publishOpenApi = false;
        }
    }

    /**
     * Builds both descriptors for this request; the User descriptor's location is derived from the
     * request context. All results fit in one page, so totalResults and itemsPerPage are both 2
     * and startIndex is 1, SCIM's one-based index.
     */
    private static void handleListTypes(ScimRequestContext context) throws IOException {
        // The order is fixed: User first, then Group.
        List<ResourceType> resourceTypes = List.of(
            UserResource.getResourceType(context),
            GroupResource.getResourceType(context)
        );

        ResourceTypeListResponse response = new ResourceTypeListResponse()
            .setTotalResults(resourceTypes.size())
            .setItemsPerPage(resourceTypes.size())
            .setStartIndex(1)
            .setResources(resourceTypes);

        ScimUtils.writeResponse(context, 200, response);
    }

    /**
     * Reads the type id from the path and writes the single matching descriptor.
     */
    private static void handleGetType(ScimRequestContext context) throws IOException, ScimBadRequest, ScimNotFound {
        String typeId = context.requestContext().getParameter(PARAM_TYPE_ID);

        // isBlank also covers null, so the switch below never receives a null string, which would
        // throw NullPointerException.
        if (StringUtils.isBlank(typeId)) {
            throw new ScimBadRequest("Missing '" + PARAM_TYPE_ID + "' path parameter.");
        }

        // Matching is exact and case-sensitive: 'User' resolves, while 'user' or 'Users' ends in
        // ScimNotFound.
        ResourceType type = switch (typeId) {
            case "Group" -> GroupResource.getResourceType(context);
            case "User" -> UserResource.getResourceType(context);
            default -> throw new ScimNotFound("Unknown resource type ID: " + typeId);
        };

        // Written with status 200 through the same writer as the list response.
        ScimUtils.writeResponse(context, 200, type);
    }
}
