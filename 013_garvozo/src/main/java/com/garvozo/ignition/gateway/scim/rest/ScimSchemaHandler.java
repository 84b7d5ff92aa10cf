/*
 * Serves the SCIM schema discovery endpoints: one lists all four supported schemas and the other
 * returns a single schema by its URI. mount registers both operations as GET routes on the
 * versioned and unversioned paths, each also with .scim and .scm suffixes. All routes are wrapped
 * in the shared adapter, so the permission, content-type, profile and version checks run first.
 * Only the first path in each group carries the OpenAPI description. Both handlers build schema
 * documents from the resource and extension classes using the request context and write them with
 * status 200.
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
import com.garvozo.ignition.gateway.scim.model.group.IgnitionGroupExtension;
import com.garvozo.ignition.gateway.scim.model.schema.SchemaListResponse;
import com.garvozo.ignition.gateway.scim.model.schema.SchemaResource;
import com.garvozo.ignition.gateway.scim.model.user.IgnitionUserExtension;
import com.garvozo.ignition.gateway.scim.model.user.UserResource;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ScimSchemaHandler {

    /**
     * Same name as the :schema-id placeholder in the Get paths and the lookup in handleGetSchema.
     * ContextWrapper strips suffixes from the parameter with exactly this name.
     */
    public static final String PARAM_SCHEMA_ID = "schema-id";
    private static final String PARAM_SCHEMA_ID_DESC = "The ID of the schema to retrieve.";
    private static final String PATH_SCHEMAS = "/Schemas";
    /**
     * For example, PATH_LIST is /scim/:profile-name/Schemas and PATH_GET is
     * /scim/:profile-name/Schemas/:schema-id.
     */
    private static final String PATH_LIST_WITH_VERSION = ScimRoutes.PATH_SCIM_PROFILE_WITH_VERSION + PATH_SCHEMAS;
    private static final String PATH_LIST = ScimRoutes.PATH_SCIM_PROFILE + PATH_SCHEMAS;
    private static final String PATH_GET_WITH_VERSION =
        ScimRoutes.PATH_SCIM_PROFILE_WITH_VERSION + PATH_SCHEMAS + "/:" + PARAM_SCHEMA_ID;
    private static final String PATH_GET = ScimRoutes.PATH_SCIM_PROFILE + PATH_SCHEMAS + "/:" + PARAM_SCHEMA_ID;

    private ScimSchemaHandler() {}

    /**
     * Each loop mounts six paths. The suffixed variants exist so that a URL ending in .scim or
     * .scm matches a route at all; the adapter then strips the suffix before the handler runs.
     */
    public static void mount(RouteGroup routes) {
        // Mount "List" routes
        boolean publishOpenApi = true;
        for (String path : List.of(PATH_LIST_WITH_VERSION,
            PATH_LIST_WITH_VERSION + ScimRoutes.PATH_SCIM_SUFFIX,
            PATH_LIST_WITH_VERSION + ScimRoutes.PATH_SCM_SUFFIX,
            PATH_LIST,
            PATH_LIST + ScimRoutes.PATH_SCIM_SUFFIX,
            PATH_LIST + ScimRoutes.PATH_SCM_SUFFIX)) {

            // Mounted with OPEN_ROUTE; access control comes from the adapter's default permission
            // check.
            RouteGroup.RouteMounter mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimSchemaHandler::handleListSchemas))
                .accessControl(AccessControlStrategy.OPEN_ROUTE);

            // Publish the OpenApi operation for the first path
            if (publishOpenApi) {
                // Only the first path, the versioned one without a suffix, documents the
                // operation, so the OpenAPI output lists it once rather than six times.
                mounter.openApi(api -> api
                    .summary("List Schemas")
                    .description("This endpoint is used to retrieve information about resource schemas supported by" +
                        " a SCIM service provider.\n")
                    .pathParameter(ScimRoutes.PARAM_PROFILE_NAME, ScimRoutes.PARAM_PROFILE_NAME_DESC, JsonType.STRING)
                    .pathParameter(ScimRoutes.PARAM_SCIM_VERSION, ScimRoutes.PARAM_SCIM_VERSION_DESC, JsonType.STRING)
                    .tag(ScimRoutes.API_TAG_GROUP)
                    .response(HttpServletResponse.SC_OK,
                        "Success. Returns a list of all schemas.",
                        "application/json",
                        SchemaUtil.fromType(SchemaListResponse.class))
                    .response(HttpServletResponse.SC_BAD_REQUEST,
                        ScimRoutes.ERROR_DESC_MISSING_PROFILE_VERSION,
                        "application/json",
                        SchemaUtil.fromType(Error.class))
                    .response(HttpServletResponse.SC_NOT_FOUND,
                        ScimRoutes.ERROR_DESC_PROFILE_NOT_FOUND,
                        "application/json",
                        SchemaUtil.fromType(Error.class))
                    .response(HttpServletResponse.SC_NOT_ACCEPTABLE,
                        ScimRoutes.ERROR_DESC_NOT_ACCEPTABLE,
                        "application/json",
                        SchemaUtil.fromType(Error.class)));
            }

            mounter.mount();
            // Cleared after the first mount, so the remaining five paths are registered without
            // documentation.
            publishOpenApi = false;
        }

        // Mount the "Get" route
        publishOpenApi = true;
        for (String path : List.of(PATH_GET_WITH_VERSION,
            PATH_GET_WITH_VERSION + ScimRoutes.PATH_SCIM_SUFFIX,
            PATH_GET_WITH_VERSION + ScimRoutes.PATH_SCM_SUFFIX,
            PATH_GET,
            PATH_GET + ScimRoutes.PATH_SCIM_SUFFIX,
            PATH_GET + ScimRoutes.PATH_SCM_SUFFIX)) {

            RouteGroup.RouteMounter mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimSchemaHandler::handleGetSchema))
                .accessControl(AccessControlStrategy.OPEN_ROUTE);

            // Publish the OpenApi operation for the first path
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Get Schema")
                    .description(("This endpoint is used to retrieve information about the specified resource schema" +
                        " supported by a SCIM service provider. The {%s} path parameter must be set to the schema URI " +
                        "of the schema to retrieve (e.g., '%s').\n").formatted(
                        PARAM_SCHEMA_ID,
                        "urn:ietf:params:scim:schemas:core:2.0:User"))
                    .pathParameter(ScimRoutes.PARAM_PROFILE_NAME, ScimRoutes.PARAM_PROFILE_NAME_DESC, JsonType.STRING)
                    .pathParameter(ScimRoutes.PARAM_SCIM_VERSION, ScimRoutes.PARAM_SCIM_VERSION_DESC, JsonType.STRING)
                    .pathParameter(PARAM_SCHEMA_ID, PARAM_SCHEMA_ID_DESC, JsonType.STRING)
                    .tag(ScimRoutes.API_TAG_GROUP)
                    .response(HttpServletResponse.SC_OK,
                        "Success. Returns the schema specified by the {%s} path parameter.".formatted(PARAM_SCHEMA_ID),
                        "application/json",
                        SchemaUtil.fromType(SchemaResource.class))
                    .response(HttpServletResponse.SC_BAD_REQUEST,
                        ScimRoutes.ERROR_DESC_MISSING_PROFILE_VERSION_SCHEMA,
                        "application/json",
                        SchemaUtil.fromType(Error.class))
                    .response(HttpServletResponse.SC_NOT_FOUND,
                        "The user source profile with the given name or the schema with the specified ID does not exist.",
                        "application/json",
                        SchemaUtil.fromType(Error.class))
                    .response(HttpServletResponse.SC_NOT_ACCEPTABLE,
                        ScimRoutes.ERROR_DESC_NOT_ACCEPTABLE,
                        "application/json",
                        SchemaUtil.fromType(Error.class)));
            }

            mounter.mount();
            publishOpenApi = false;
        }
    }

    /**
     * Returns Group, User, the user extension and the group extension, in that order. All four fit
     * in one page, so totalResults and itemsPerPage are both 4 and startIndex is 1, the first
     * position in the 1-based numbering SCIM lists use.
     */
    private static void handleListSchemas(ScimRequestContext context) throws IOException {
        List<SchemaResource> schemaResources = List.of(
            GroupResource.getSchemaResource(context),
            UserResource.getSchemaResource(context),
            IgnitionUserExtension.getSchemaResource(context),
            IgnitionGroupExtension.getSchemaResource(context)
        );
        SchemaListResponse response = new SchemaListResponse()
            .setTotalResults(schemaResources.size())
            .setItemsPerPage(schemaResources.size())
            .setStartIndex(1)
            .setResources(schemaResources);
        ScimUtils.writeResponse(context, HttpServletResponse.SC_OK, response);
    }

    /**
     * Reads schema-id through the wrapped context, so any trailing .scim or .scm is already gone.
     * The ID must then match one of four URIs exactly, case included; for example,
     * urn:ietf:params:scim:schemas:core:2.0:Group.scm resolves to the Group schema.
     */
    private static void handleGetSchema(ScimRequestContext context) throws IOException, ScimBadRequest, ScimNotFound {
        // Retrieve the schema ID from the request parameters
        String schemaId = context.requestContext().getParameter(PARAM_SCHEMA_ID);
        // Blank includes null, so an absent parameter is rejected here too; the adapter writes the
        // ScimBadRequest as an error with its own status.
        if (StringUtils.isBlank(schemaId)) {
            throw new ScimBadRequest("Missing 'schema-id' path parameter.");
        }

        // Return the corresponding schema, if it exists
        SchemaResource schemaResource = switch (schemaId) {
            case "urn:ietf:params:scim:schemas:core:2.0:Group" -> GroupResource.getSchemaResource(context);
            case "urn:ietf:params:scim:schemas:core:2.0:User" -> UserResource.getSchemaResource(context);
            case "urn:ietf:params:scim:schemas:extension:garvozo:2.0:User" ->
                IgnitionUserExtension.getSchemaResource(context);
            case "urn:ietf:params:scim:schemas:extension:garvozo:2.0:Group" ->
                IgnitionGroupExtension.getSchemaResource(context);
            // Any other ID, including a known URI in a different case, ends in a not-found error
            // that the adapter writes.
            default -> throw new ScimNotFound("Unknown schema ID: " + schemaId);
        };
        // The context carries the servlet response and the response type negotiated by the
        // adapter.
        ScimUtils.writeResponse(context, HttpServletResponse.SC_OK, schemaResource);
    }
}
