/*
 * Exposes SCIM group endpoints that map SCIM Group resources onto the roles of a user source
 * profile. mount registers list and create routes on the collection paths and get, modify and
 * delete routes on the per-group paths. Each route is wrapped by
 * ScimRoutes.ScimRouteHandlerAdapter, so handlers receive a ScimRequestContext and report failures
 * by throwing the Scim* exceptions. Handlers read roles and users from context.profile() on every
 * request and keep no state of their own. Membership is stored on users as role names: create and
 * modify write the role first and then call addGroupMembers to add or strip that name on each
 * user, and delete strips it from every holder before removing the role.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.scim.model.Error;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimBadRequest;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimConflict;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimInternalServerError;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotFound;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotImplemented;
import com.garvozo.ignition.gateway.scim.model.group.GroupListResponse;
import com.garvozo.ignition.gateway.scim.model.group.GroupMember;
import com.garvozo.ignition.gateway.scim.model.group.GroupResource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Groups are found by role ID in paths and lookups, while membership, name-conflict checks and the
 * Location header work on the role name or displayName.
 */
public class ScimGroupHandler {

    /**
     * Must match the ':group-id' segment in the PATH_GET paths, because handlers read the group ID
     * from the request under this name; it is also the documented OpenAPI parameter name.
     */
    public static final String PARAM_GROUP_ID = "group-id";
    private static final String PARAM_GROUP_ID_DESC = "The group ID.";

    /**
     * Shared 400 message used by the get, modify and delete handlers when the group-id parameter
     * is missing or blank.
     */
    private static final String MSG_MISSING_GROUP_ID = "Missing '" + PARAM_GROUP_ID + "' path parameter.";

    private static final String PATH_GROUPS = "/Groups";
    /**
     * Versioned and unversioned forms of the collection path; mount registers each one plain and
     * with '.scim' and '.scm' suffixes, giving six paths that carry both list and create.
     */
    private static final String PATH_LIST_WITH_VERSION = "/scim/:profile-name/:scim-version/Groups";
    private static final String PATH_LIST = "/scim/:profile-name/Groups";
    /**
     * Per-group paths; like the collection paths, each is mounted plain and with the two suffixes,
     * giving six paths that each carry get, modify and delete.
     */
    private static final String PATH_GET_WITH_VERSION = "/scim/:profile-name/:scim-version/Groups/:group-id";
    private static final String PATH_GET = "/scim/:profile-name/Groups/:group-id";

    /**
     * Private so the class is used only through its static mount method.
     */
    private ScimGroupHandler() {}

    /**
     * Registers every group route on the given RouteGroup. Both loops follow the same pattern: for
     * each path variant, build a route with newRoute, set the method, handler, OPEN_ROUTE access
     * control and nocache, optionally attach OpenAPI metadata, then call mount(). OpenAPI metadata
     * is attached only on the first variant of each loop, so each operation is documented once,
     * under the versioned path, while the other five variants still serve requests.
     */
    public static void mount(@NotNull RouteGroup routes) {
        // True only during the first pass of the loop below; it is cleared at the end of that
        // pass.
        boolean publishOpenApi = true;
        // Order matters: the first element is the versioned path, and it is the only one whose
        // routes get OpenAPI entries.
        for (String path : List.of(
            PATH_LIST_WITH_VERSION,
            PATH_LIST_WITH_VERSION + ".scim",
            PATH_LIST_WITH_VERSION + ".scm",
            PATH_LIST,
            PATH_LIST + ".scim",
            PATH_LIST + ".scm")) {
            // ======================================== List Groups ========================================
            var mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimGroupHandler::handleListGroups))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();

            // Later path variants skip this block, so the API description does not list the same
            // operation six times.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("List Group Resources")
                    .description("This endpoint returns a list of group resources.\n")
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter("scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest supported version will be used.",
                        JsonType.STRING)
                    .tag("user-management-scim")
                    .response(200, "Success. Returns a list of groups that meet the query criteria.",
                        "application/json", SchemaUtil.fromType(GroupListResponse.class))
                    .response(400,
                        "The {profile-name} path parameter is missing or blank or the {scim-version} path parameter specifies an unsupported SCIM protocol version.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(401,
                        "The request is not authorized. The user is not authenticated or the authentication token is invalid.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(403,
                        "The request is not authorized. The user does not have permission to access the requested resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(406,
                        "Unable to negotiate response content type. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(500, "An internal server error occurred.",
                        "application/json", SchemaUtil.fromType(Error.class)));
            }

            // List and create share each path and differ only by HTTP method, so both are mounted
            // on the same path in the same pass.
            mounter.mount();

            // ======================================== Create Group ========================================
            mounter = routes.newRoute(path)
                .method(HttpMethod.POST)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimGroupHandler::handleCreateGroup))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();

            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Create Group Resource")
                    .description("This endpoint creates a new group resource.\n")
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter("scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest supported version will be used.",
                        JsonType.STRING)
                    .tag("user-management-scim")
                    .requestBody("The group to create.", true, "application/json", SchemaUtil.fromType(GroupResource.class))
                    .response(201, "Success. The group was created.")
                    .response(400,
                        "The {profile-name} path parameter is missing or blank or the {scim-version} path parameter specifies an unsupported SCIM protocol version.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(401,
                        "The request is not authorized. The user is not authenticated or the authentication token is invalid.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(403,
                        "The request is not authorized. The user does not have permission to access the requested resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(404,
                        "The {profile-name} path parameter specifies a user source profile that does not exist.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(406,
                        "Unable to negotiate response content type. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(409,
                        "The request could not be completed due to a conflict with an existing resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(415,
                        "The request specified a content type that is not supported. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(500, "An internal server error occurred.",
                        "application/json", SchemaUtil.fromType(Error.class)));
            }

            mounter.mount();

            // Cleared only after both routes of the first path are mounted, so list and create are
            // documented together.
            publishOpenApi = false;
        }

        // Reset so the first per-group path also gets its get, modify and delete operations
        // documented.
        publishOpenApi = true;
        // Same six-variant pattern as above; the versioned per-group path comes first and is the
        // documented one.
        for (String path : List.of(
            PATH_GET_WITH_VERSION,
            PATH_GET_WITH_VERSION + ".scim",
            PATH_GET_WITH_VERSION + ".scm",
            PATH_GET,
            PATH_GET + ".scim",
            PATH_GET + ".scm")) {
            // ======================================== Get Group ========================================
            var mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimGroupHandler::handleGetGroup))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();

            // The 400 text mentions a blank group-id; that check is made in the handlers
            // themselves, not by the route.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Get Group Resource")
                    .description("This endpoint returns a group resource.\n")
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter("scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest supported version will be used.",
                        JsonType.STRING)
                    .pathParameter(PARAM_GROUP_ID, PARAM_GROUP_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(200, "Success. Returns the group specified by the {" + PARAM_GROUP_ID + "} parameter.",
                        "application/json", SchemaUtil.fromType(GroupResource.class))
                    .response(400,
                        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {group-id} path parameter is missing or blank.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(401,
                        "The request is not authorized. The user is not authenticated or the authentication token is invalid.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(403,
                        "The request is not authorized. The user does not have permission to access the requested resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(404,
                        "The {profile-name} path parameter specifies a user source profile that does not exist.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(406,
                        "Unable to negotiate response content type. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(500, "An internal server error occurred.",
                        "application/json", SchemaUtil.fromType(Error.class)));
            }

            mounter.mount();

            // ======================================== Modify Group ========================================
            mounter = routes.newRoute(path)
                .method(HttpMethod.PUT)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimGroupHandler::handleModifyGroup))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();

            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Modify Group Resource")
                    .description("This endpoint modifies a group resource.\n")
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter("scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest supported version will be used.",
                        JsonType.STRING)
                    .pathParameter(PARAM_GROUP_ID, PARAM_GROUP_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(200, "Success. The group specified by the {" + PARAM_GROUP_ID + "} path parameter was modified.",
                        "application/json", SchemaUtil.fromType(GroupResource.class))
                    .response(400,
                        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {group-id} path parameter is missing or blank.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(401,
                        "The request is not authorized. The user is not authenticated or the authentication token is invalid.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(403,
                        "The request is not authorized. The user does not have permission to access the requested resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(404,
                        "The {profile-name} path parameter specifies a user source profile that does not exist.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(406,
                        "Unable to negotiate response content type. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(409,
                        "The request could not be completed due to a conflict with an existing resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(415,
                        "The request specified a content type that is not supported. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(500, "An internal server error occurred.",
                        "application/json", SchemaUtil.fromType(Error.class)));
            }

            mounter.mount();

            // ======================================== Delete Group ========================================
            mounter = routes.newRoute(path)
                .method(HttpMethod.DELETE)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimGroupHandler::handleDeleteGroup))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();

            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Delete Group Resource")
                    .description("This path deletes a group resource.\n")
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter("scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest supported version will be used.",
                        JsonType.STRING)
                    .pathParameter(PARAM_GROUP_ID, PARAM_GROUP_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(204, "Success. The group specified by the {" + PARAM_GROUP_ID + "} path parameter was deleted.")
                    .response(400,
                        "The {profile-name} path parameter is missing or blank, the {scim-version} path parameter specifies an unsupported SCIM protocol version, or the {group-id} path parameter is missing or blank.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(401,
                        "The request is not authorized. The user is not authenticated or the authentication token is invalid.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(403,
                        "The request is not authorized. The user does not have permission to access the requested resource.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(404,
                        "The {profile-name} path parameter specifies a user source profile that does not exist.",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(406,
                        "Unable to negotiate response content type. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(Error.class))
                    .response(500, "An internal server error occurred.",
                        "application/json", SchemaUtil.fromType(Error.class)));
            }

            mounter.mount();

            // Cleared after get, modify and delete are mounted on the first per-group path.
            publishOpenApi = false;
        }
    }

    // ======================================== Create Group ========================================

    private static void handleCreateGroup(@NotNull ScimRequestContext context)
        throws IOException, ScimNotImplemented, ScimBadRequest, ScimInternalServerError, ScimConflict, ScimNotFound {

        // Creates a role from a SCIM Group body and returns the stored group with status 201. The
        // steps run in a fixed order: capability check, body parsing and validation, name-conflict
        // check, role creation, member sync, then a re-read, so the response reflects what the
        // profile stored rather than the request. A profile whose edit flags lack ADD_ROLE is
        // rejected with ScimNotImplemented before the body is read.
        if (!context.profile().getEditFlags().contains(UserSourceEditCapability.ADD_ROLE)) {
            throw new ScimNotImplemented("Unable to create group in profile '" + context.profileName()
                + "' because the profile doesn't support creating roles.");
        }

        GroupResource groupResource;
        try {
            // The body is parsed straight from the request reader; malformed JSON surfaces as
            // JsonSyntaxException and becomes a 400 that carries the parser message.
            groupResource = ScimUtils.getGson().fromJson(
                context.requestContext().getRequest().getReader(),
                GroupResource.class);
        } catch (JsonSyntaxException e) {
            throw new ScimBadRequest("Unable to parse request body as a group: " + e.getMessage(), e);
        }

        // A null parse result is reported as a 400 before any attribute is read.
        if (groupResource == null) {
            throw new ScimBadRequest("Group resource is missing from the request body.");
        }

        // The schemas list must contain the core Group URN exactly, compared case-sensitively;
        // extra schemas are allowed alongside it. A list holding only the core User URN, for
        // example, is rejected.
        if (groupResource.getSchemas().stream()
            .filter(s -> StringUtils.equals(s, "urn:ietf:params:scim:schemas:core:2.0:Group"))
            .findAny().isEmpty()) {

            throw new ScimBadRequest("Group 'schemas' attribute must contain"
                + " the schema 'urn:ietf:params:scim:schemas:core:2.0:Group'");
        }

        var displayName = groupResource.getDisplayName();
        // isBlank rejects null, empty and whitespace-only names, since the new role is later found
        // again by this name.
        if (StringUtils.isBlank(displayName)) {
            throw new ScimBadRequest("Group 'displayName' is missing or blank");
        }

        // With null as the group ID, no existing role is exempt: any role whose name equals
        // displayName ignoring case causes a 409.
        checkIfDisplayNameExists(context, displayName, null);

        // No existing role is supplied here, whereas the modify handler passes the current role to
        // toRole.
        Role role = groupResource.toRole(context, null);

        // Exceptions thrown by addRole become a 500; the collected UIResponse is then handed to
        // ScimUtils.handleUIResponse with a message prefix.
        var uiResponse = new UIResponse(Locale.getDefault());
        try {
            context.profile().addRole(role, uiResponse);
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to create group with displayName '" + displayName
                    + "' in profile '" + context.profileName() + "': " + e.getMessage(), e);
        }

        ScimUtils.handleUIResponse("Unable to create group with displayName '" + displayName
            + "' in profile '" + context.profileName() + "': ", uiResponse);

        // Membership is synced only after the role has been added, using the role built from the
        // request; its name is what gets added to each member's role list.
        addGroupMembers(context, groupResource, role);

        // Re-reads the profile's roles and takes the first whose name equals displayName ignoring
        // case, so the response is built from the stored role; if none matches, the result is a
        // 404.
        role = getAllRoles(context).stream()
            .filter(new FilterByRoleName(displayName))
            .findFirst().orElseThrow(
                () -> new ScimNotFound("Group with displayName '" + displayName + "' not found"));

        try {
            // The user list is read after the member sync, so the returned members include the
            // changes just made.
            groupResource = GroupResource.from(context, role, context.profile().getUsers());
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query group from profile '" + context.profileName() + "': " + e.getMessage(), e);
        }

        // The Location path is built from displayName, not from the role ID.
        var location = ScimUtils.getResourcePath(context, "Groups", displayName);
        context.httpServletResponse().setHeader("Location", location);

        ScimUtils.writeResponse(context, 201, groupResource);
    }

    // ======================================== Delete Group ========================================

    private static void handleDeleteGroup(@NotNull ScimRequestContext context)
        throws IOException, ScimNotImplemented, ScimBadRequest, ScimInternalServerError, ScimNotFound {

        // Deletes the role with the given ID after first removing its name from every user that
        // holds it, and answers 204 with no body. Users are updated before the role is removed, so
        // if any user update throws, the request fails with 500 and the role stays in place, while
        // users already processed keep their changes. Profiles whose edit flags lack DELETE_ROLE
        // are rejected before anything is read.
        if (!context.profile().getEditFlags().contains(UserSourceEditCapability.DELETE_ROLE)) {
            throw new ScimNotImplemented("Unable to delete group in profile '" + context.profileName()
                + "' because the profile doesn't support deleting roles.");
        }

        var groupId = context.requestContext().getParameter(PARAM_GROUP_ID);
        if (StringUtils.isBlank(groupId)) {
            throw new ScimBadRequest(MSG_MISSING_GROUP_ID);
        }

        Optional<Role> role;
        // Roles are read directly here with the same 500 wrapping that getAllRoles applies; the ID
        // comparison is exact and case-sensitive.
        try {
            role = context.profile().getRoles().stream()
                .filter(new FilterByRoleId(groupId))
                .findFirst();
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query group with ID '" + groupId
                    + "' from profile '" + context.profileName() + "': " + e.getMessage(), e);
        }

        if (role.isEmpty()) {
            throw new ScimNotFound("Group with ID '" + groupId
                + "' not found in profile '" + context.profileName() + "'");
        }

        // remove role from users
        var roleName = role.get().getName();
        // Holders are matched by role name ignoring case, so a role named 'Operators' matches
        // users that list 'operators'. The list is built in full before any user is altered.
        List<User> users = ScimUserHandler.getAllUsers(context).stream()
            .filter(u -> u.getRoles().stream().anyMatch(r -> StringUtils.equalsIgnoreCase(r, roleName)))
            .toList();

        for (var user : users) {
            var roles = new ArrayList<>(user.getRoles());
            // Users hold role names, so removal matches the role's name ignoring case, as
            // addGroupMembers does.
            roles.removeIf(r -> StringUtils.equalsIgnoreCase(r, roleName));

            // The change is applied to a copy of the user, and that copy is what alterUser
            // receives.
            var updateUser = ScimUtils.copy(user);
            updateUser.setRoles(roles);

            // Each user gets its own UIResponse, so problems reported for one user are not mixed
            // with another's.
            var uiResponse = new UIResponse(Locale.getDefault());
            try {
                context.profile().alterUser(updateUser, uiResponse);
            } catch (Exception e) {
                throw new ScimInternalServerError("Unable to remove group " + groupId
                    + " from user '" + user.getId()
                    + "' in profile '" + context.profileName() + "': " + e.getMessage(), e);
            }

            ScimUtils.handleUIResponse("Unable to remove group " + groupId
                + " from user '" + user.getId()
                + "' in profile '" + context.profileName() + "': ", uiResponse);
        }

        var uiResponse = new UIResponse(Locale.getDefault());
        try {
            context.profile().removeRole(role.get(), uiResponse);
        } catch (Exception e) {
            throw new ScimInternalServerError("Unable to delete group with ID '" + groupId
                + "' from profile '" + context.profileName() + "': " + e.getMessage(), e);
        }

        ScimUtils.handleUIResponse("Unable to delete group with ID '" + groupId
            + "' from profile '" + context.profileName() + "': ", uiResponse);

        // A 204 carries no body, hence the null resource.
        ScimUtils.writeResponse(context, 204, null);
    }

    // ======================================== Get Group ========================================

    private static void handleGetGroup(@NotNull ScimRequestContext context)
        throws IOException, ScimBadRequest, ScimInternalServerError, ScimNotFound {

        // Returns the group whose role ID equals group-id exactly: a blank ID gives 400, no match
        // gives 404, and a failure while building the members gives 500.
        var groupId = context.requestContext().getParameter(PARAM_GROUP_ID);
        if (StringUtils.isBlank(groupId)) {
            throw new ScimBadRequest(MSG_MISSING_GROUP_ID);
        }

        var role = getAllRoles(context).stream()
            .filter(new FilterByRoleId(groupId))
            .findFirst().orElseThrow(
                () -> new ScimNotFound("Group with ID '" + groupId
                    + "' not found in profile '" + context.profileName() + "'"));

        GroupResource groupResource;
        try {
            // Members are resolved against the profile's full user list.
            groupResource = GroupResource.from(context, role, context.profile().getUsers());
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query group members from profile '" + context.profileName()
                    + "': " + e.getMessage(), e);
        }

        ScimUtils.writeResponse(context, 200, groupResource);
    }

    // ======================================== Modify Group ========================================

    private static void handleModifyGroup(@NotNull ScimRequestContext context)
        throws IOException, ScimBadRequest, ScimInternalServerError, ScimNotFound, ScimNotImplemented, ScimConflict {

        // Replaces a group's attributes and membership from the request body and returns the
        // stored result with 200. The role is looked up by ID before the body is parsed, so an
        // unknown ID yields 404 even when the body is malformed. Parsing and validation then
        // mirror the create handler.
        var groupId = context.requestContext().getParameter(PARAM_GROUP_ID);
        if (StringUtils.isBlank(groupId)) {
            throw new ScimBadRequest(MSG_MISSING_GROUP_ID);
        }

        var role = getAllRoles(context).stream()
            .filter(new FilterByRoleId(groupId))
            .findFirst().orElseThrow(
                () -> new ScimNotFound("Group with ID '" + groupId
                    + "' not found in profile '" + context.profileName() + "'"));

        GroupResource groupResource;
        try {
            groupResource = ScimUtils.getGson().fromJson(
                context.requestContext().getRequest().getReader(),
                GroupResource.class);
        } catch (JsonSyntaxException e) {
            throw new ScimBadRequest("Unable to parse request body as a group: " + e.getMessage(), e);
        }

        if (groupResource == null) {
            throw new ScimBadRequest("Group resource is missing from the request body.");
        }

        // As in create, the core Group URN must appear exactly, compared case-sensitively.
        if (groupResource.getSchemas().stream()
            .filter(s -> StringUtils.equals(s, "urn:ietf:params:scim:schemas:core:2.0:Group"))
            .findAny().isEmpty()) {

            throw new ScimBadRequest("Group must contain the schema 'urn:ietf:params:scim:schemas:core:2.0:Group'");
        }

        var displayName = groupResource.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            throw new ScimBadRequest("Group 'displayName' is missing or blank");
        }

        // Passing groupId exempts the role being modified, so renaming 'Admins' to 'ADMINS' on the
        // same role passes, while taking another role's name gives 409.
        checkIfDisplayNameExists(context, displayName, groupId);

        // The existing role is passed with the resource so that toRole can build the updated role
        // from both.
        var updatedRole = groupResource.toRole(context, role);

        var uiResponse = new UIResponse(Locale.getDefault());
        try {
            context.profile().alterRole(updatedRole, uiResponse);
        } catch (Exception e) {
            throw new ScimInternalServerError("Unable to modify group with ID '" + groupId
                + "' in profile '" + context.profileName() + "': " + e.getMessage(), e);
        }

        ScimUtils.handleUIResponse("Unable to modify group with ID '" + groupId
            + "' in profile '" + context.profileName() + "': ", uiResponse);

        // Member sync uses updatedRole's name, so after a rename the new name is the one added to,
        // or looked for on, users.
        addGroupMembers(context, groupResource, updatedRole);

        // The re-read goes by ID, which stays the same across a rename, so the response is built
        // from the stored role.
        var updatedGroup = getAllRoles(context).stream()
            .filter(new FilterByRoleId(groupId))
            .findFirst().orElseThrow(
                () -> new ScimNotFound("Group with displayName '" + displayName + "' not found"));

        try {
            groupResource = GroupResource.from(context, updatedGroup, context.profile().getUsers());
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query users from profile '" + context.profileName() + "': " + e.getMessage(), e);
        }

        // As in create, the Location path uses displayName rather than the group ID.
        var location = ScimUtils.getResourcePath(context, "Groups", displayName);
        context.httpServletResponse().setHeader("Location", location);

        ScimUtils.writeResponse(context, 200, groupResource);
    }

    // ======================================== List Groups ========================================

    private static void handleListGroups(@NotNull ScimRequestContext context)
        throws IOException, ScimInternalServerError {

        // Every role in the profile is listed as a group; no filtering or paging is applied.
        var roles = getAllRoles(context);

        List<GroupResource> groupResources;
        try {
            groupResources = GroupResource.from(context, roles);
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query group members from profile '" + context.profileName()
                    + "': " + e.getMessage(), e);
        }

        // All results come back in one page, so totalResults and itemsPerPage are both the list
        // size and startIndex is 1, since SCIM indexes are 1-based. Three roles give 3, 3, 1; an
        // empty profile gives 0, 0, 1.
        var response = new GroupListResponse()
            .setTotalResults(groupResources.size())
            .setItemsPerPage(groupResources.size())
            .setStartIndex(1)
            .setResources(groupResources);

        ScimUtils.writeResponse(context, 200, response);
    }

    // ======================================== Helpers ========================================

    private static void addGroupMembers(
        @NotNull ScimRequestContext context,
        @NotNull GroupResource groupResource,
        @NotNull Role role) throws ScimInternalServerError {

        // Makes the set of users that hold this role name match the request's members: listed
        // users that lack it gain it, and holders that are not listed lose it. Per-user problems
        // (lookup errors, missing users, nested groups, alterUser exceptions) are logged and
        // skipped instead of aborting, though each alteration's UIResponse still goes through
        // handleUIResponse. Example: holders [u1, u2] and requested members [u2, u3] give
        // membersToAdd [u3] and membersToRemove [u1].
        var roleDisplayName = role.getName();

        // Find all users that are members of the group
        List<String> currentMembers = ScimUserHandler.getAllUsers(context).stream()
            .filter(u -> u.getRoles().stream().anyMatch(r -> StringUtils.equalsIgnoreCase(r, roleDisplayName)))
            .map(User::getId)
            .toList();

        // Add members that aren't current members
        List<GroupMember> membersToAdd = groupResource.getMembers().stream()
            .filter(m -> !currentMembers.contains(m.getValue()))
            .toList();

        // A holder is kept if any requested member value equals its ID ignoring case; otherwise it
        // is scheduled for removal. An empty members list removes every current holder.
        List<String> membersToRemove = currentMembers.stream()
            .filter(c -> groupResource.getMembers().stream()
                .map(GroupMember::getValue)
                .noneMatch(u -> StringUtils.equalsIgnoreCase(c, u)))
            .toList();

        for (var member : membersToAdd) {
            var userId = member.getValue();

            // Nested groups are not supported, so only members of type USER are looked up.
            User user = null;
            // A GROUP member leaves user null, so after this log line it is also skipped by the
            // null check below.
            if (member.getType() == GroupMember.Type.GROUP) {
                ScimRoutes.LOG.debugf("Unable to add group member with ID '%s'"
                    + " to group '%s' in profile '%s': nested groups are not supported", userId, roleDisplayName, context.profileName());
            } else {
                try {
                    user = ScimUserHandler.findUserById(context, userId, null, false);
                } catch (Exception e) {
                    ScimRoutes.LOG.debugf("Unable to query user with ID '%s' from profile '%s'", userId, context.profileName(), e);
                }
            }

            // Covers users that were not found, lookups that threw, and skipped GROUP members
            // alike.
            if (user == null) {
                ScimRoutes.LOG.debugf("Unable to add user member with ID '%s'"
                    + " to group '%s' in profile '%s': user does not exist", userId, roleDisplayName, context.profileName());
                continue;
            }

            var updatedUser = ScimUtils.copy(user);

            var roles = new ArrayList<>(updatedUser.getRoles());
            // The role name, not its ID, is what users store, and it is appended to the user's
            // existing roles.
            roles.add(roleDisplayName);
            updatedUser.setRoles(roles);

            UIResponse uiResponse = new UIResponse(Locale.getDefault());
            try {
                context.profile().alterUser(updatedUser, uiResponse);
            } catch (Exception e) {
                // Only logged; not treated as fatal here.
                ScimRoutes.LOG.debugf("Unable to add group with ID '%s' to user '%s' in profile '%s'",
                    roleDisplayName, user.getId(), context.profileName(), e);
            }

            // Runs even when alterUser threw, using the UIResponse as it stood at that point.
            ScimUtils.handleUIResponse("Unable to add group with ID '" + roleDisplayName
                + "' to user '" + userId
                + "' in profile '" + context.profileName() + "'", uiResponse);
        }

        // The removal list holds user IDs from the snapshot, so each user is looked up again
        // before being changed.
        for (var userId : membersToRemove) {
            User user = null;
            try {
                user = ScimUserHandler.findUserById(context, userId, null, false);
            } catch (Exception e) {
                ScimRoutes.LOG.debugf("Unable to query user with ID '%s' from profile '%s'", userId, context.profileName(), e);
            }

            if (user == null) {
                ScimRoutes.LOG.debugf("Unable to remove user member with ID '%s'"
                    + " from group '%s' in profile '%s': user does not exist", userId, roleDisplayName, context.profileName());
                continue;
            }

            var updatedUser = ScimUtils.copy(user);

            // Drops every entry equal to the role name ignoring case, so both 'Ops' and 'OPS' are
            // removed for a role named 'ops'.
            var roles = updatedUser.getRoles().stream()
                .filter(r -> !StringUtils.equalsIgnoreCase(r, roleDisplayName))
                .toList();

            updatedUser.setRoles(roles);

            UIResponse uiResponse = new UIResponse(Locale.getDefault());
            try {
                context.profile().alterUser(updatedUser, uiResponse);
            } catch (Exception e) {
                // Only logged; not treated as fatal here.
                ScimRoutes.LOG.debugf("Unable to remove group with ID '%s' from user '%s' in profile '%s'",
                    roleDisplayName, user.getId(), context.profileName(), e);
            }

            ScimUtils.handleUIResponse("Unable to remove group with ID '" + roleDisplayName
                + "' from user '" + userId
                + "' in profile '" + context.profileName() + "'", uiResponse);
        }
    }

    /**
     * Returns the profile's roles as a list and turns any failure to read them into a 500, so
     * callers only deal with ScimInternalServerError. Stream.toList() gives an unmodifiable list,
     * read fresh on each call.
     */
    @NotNull
    private static List<Role> getAllRoles(@NotNull ScimRequestContext context) throws ScimInternalServerError {
        try {
            return context.profile().getRoles().stream().toList();
        } catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query roles from profile '" + context.profileName() + "': " + e.getMessage(), e);
        }
    }

    /**
     * Matches a role by exact, case-sensitive ID; used for the group-id path parameter and for
     * re-reading a role after modification.
     */
    private record FilterByRoleId(@NotNull String roleId) implements Predicate<Role> {
        @Override
        public boolean test(@NotNull Role role) {
            return StringUtils.equals(role.getId(), roleId);
        }
    }

    /**
     * Matches a role by name ignoring case; create uses it to find the role it just added.
     */
    private record FilterByRoleName(@NotNull String roleName) implements Predicate<Role> {
        @Override
        public boolean test(@NotNull Role role) {
            return StringUtils.equalsIgnoreCase(role.getName(), roleName);
        }
    }

    /**
     * Throws a 409 with SCIM error type 'uniqueness' when another role already uses displayName,
     * compared ignoring case. groupId names the role that may keep the name (the one being
     * modified); create passes null. Example: with a role of ID 7 named 'Admins', creating
     * 'admins' conflicts, renaming group 7 to 'admins' does not, and renaming group 8 to 'admins'
     * does.
     */
    private static void checkIfDisplayNameExists(
        @NotNull ScimRequestContext context,
        @NotNull String displayName,
        @Nullable String groupId) throws ScimConflict, ScimInternalServerError {

        boolean nameExists = getAllRoles(context).stream()
            .anyMatch(r -> StringUtils.equalsIgnoreCase(r.getName(), displayName)
                && !StringUtils.equals(r.getId(), groupId));

        if (nameExists) {
            throw new ScimConflict("Group with displayName '" + displayName + "' already exists", "uniqueness");
        }
    }
}
