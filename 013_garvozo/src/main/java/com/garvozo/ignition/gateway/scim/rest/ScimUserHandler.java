/*
 * Serves SCIM user endpoints over HTTP, listing, creating, reading, modifying and deleting users
 * held in a user source profile. mount registers each operation on several equivalent path
 * spellings and wraps each handler with ScimRoutes.ScimRouteHandlerAdapter.adapter, which must
 * supply the ScimRequestContext the handler reads: the profile, its name, and the servlet request
 * and response. The create and modify handlers follow one sequence: check the profile's edit
 * capabilities, parse and validate the JSON body, enforce userName uniqueness, call the profile,
 * then reload the user and write it back through ScimUtils. The lookups go through getAllUsers,
 * findUserById and getUserByUsername, which turn profile failures into ScimInternalServerError.
 * Bad input becomes ScimBadRequest, ScimNotFound, ScimConflict or ScimNotImplemented.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.messages.UIResponse;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimBadRequest;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimConflict;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimInternalServerError;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotFound;
import com.garvozo.ignition.gateway.scim.model.exceptions.ScimNotImplemented;
import com.garvozo.ignition.gateway.scim.model.user.UserListResponse;
import com.garvozo.ignition.gateway.scim.model.user.UserResource;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless: every field is a static final String and each handler reads all it needs from the
 * ScimRequestContext it receives, so concurrent requests share no mutable state here.
 */
public class ScimUserHandler {
    /**
     * Name of the user ID path parameter. The same constant builds the ':user-id' placeholder in
     * the single-user paths and is the key the handlers pass to getParameter, so a change to it
     * keeps the two in step.
     */
    public static final String PARAM_USER_ID = "user-id";

    /**
     * Description text reused for the user-id parameter in each documented single-user operation.
     */
    private static final String PARAM_USER_ID_DESC = "The user ID.";

    /**
     * Built from PARAM_USER_ID, so it reads Missing 'user-id' path parameter. The get, modify and
     * delete handlers throw it as ScimBadRequest when the parameter is blank.
     */
    private static final String MISSING_PATH_PARAM_MSG = "Missing '" + PARAM_USER_ID + "' path parameter.";

    /**
     * Collection segment appended to every route pattern below.
     */
    private static final String PATH_USERS = "/Users";

    // path relative to the open route
    private static final String PATH_LIST_WITH_VERSION = "/scim/:profile-name/:scim-version" + PATH_USERS;
    /**
     * Unversioned form of the collection path. The optional scim-version segment is handled by
     * registering both forms, not by an optional placeholder.
     */
    private static final String PATH_LIST = "/scim/:profile-name" + PATH_USERS;
    // path relative to the open route
    private static final String PATH_GET_WITH_VERSION =
        "/scim/:profile-name/:scim-version" + PATH_USERS + "/:" + PARAM_USER_ID;
    /**
     * Single-user path without a version segment, ending in the ':user-id' placeholder that
     * getParameter(PARAM_USER_ID) reads back.
     */
    private static final String PATH_GET = "/scim/:profile-name" + PATH_USERS + "/:" + PARAM_USER_ID;

    /**
     * Private so the class serves only as a holder of static route setup and handlers.
     */
    private ScimUserHandler() { }

    /**
     * Registers thirty routes on the given group: GET and POST on six collection paths, and GET,
     * PUT and DELETE on six single-user paths. Each path appears bare, with .scim and with .scm,
     * both with and without the scim-version segment, for example /scim/:profile-name/Users.scm.
     * Every route uses AccessControlStrategy.OPEN_ROUTE and nocache.
     */
    public static void mount(RouteGroup routes) {

        // Lets only the first path of each loop carry the OpenAPI description, so the
        // documentation lists each operation once instead of six times.
        boolean publishOpenApi = true;

        // The OpenAPI description is only published for the first path of each group
        for (String path : List.of(
            PATH_LIST_WITH_VERSION,
            PATH_LIST_WITH_VERSION + ".scim",
            PATH_LIST_WITH_VERSION + ".scm",
            PATH_LIST,
            PATH_LIST + ".scim",
            PATH_LIST + ".scm"
        )) {
            // GET /scim/:profile-name[/:scim-version]/Users
            RouteGroup.RouteMounter mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimUserHandler::handleListUsers))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();
            // True only on the first iteration, so the documented path for listing is the
            // versioned one with no extension.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("List User Resources")
                    .description(
                        "This path returns a list of user resources.\n"
                    )
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the "
                            + "highest supported version will be used.",
                        JsonType.STRING
                    )
                    .tag("user-management-scim")
                    .response(
                        200,
                        "Success. Returns a list of users that meet the query criteria.",
                        "application/json",
                        SchemaUtil.fromType(UserListResponse.class)
                    )
                    .response(
                        400,
                        "The {profile-name} path parameter is missing or blank or the {scim-version} path "
                            + "parameter specifies an unsupported SCIM protocol version.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        401,
                        "The request is not authorized. The user is not authenticated or "
                            + "the authentication token is invalid.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        403,
                        "The request is not authorized. The user does not have permission "
                            + "to access the requested resource.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        404,
                        "The {profile-name} path parameter specifies a user source profile"
                            + " that does not exist.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        406,
                        "Unable to negotiate response content type. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(500, "An internal server error occurred.", "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                );
            }
            // The GET route is mounted before the mounter variable is reassigned to build the POST
            // route for the same path.
            mounter.mount();

            // POST /scim/:profile-name[/:scim-version]/Users
            mounter = routes.newRoute(path)
                .method(HttpMethod.POST)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimUserHandler::handleCreateUser))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();
            // Shares the flag with the GET route, so POST is also documented only for the first,
            // versioned path.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Create User Resource")
                    .description(
                        "This endpoint creates a new user resource.\n"
                    )
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the "
                            + "highest supported version will be used.",
                        JsonType.STRING
                    )
                    .tag("user-management-scim")
                    .requestBody(
                        "The user to create.",
                        true,
                        "application/json",
                        SchemaUtil.fromType(UserResource.class)
                    )
                    .response(
                        201,
                        "Success. The user was created."
                    )
                    .response(
                        400,
                        "The {profile-name} path parameter is missing or blank or the {scim-version} path "
                            + "parameter specifies an unsupported SCIM protocol version.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        401,
                        "The request is not authorized. The user is not authenticated or "
                            + "the authentication token is invalid.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        403,
                        "The request is not authorized. The user does not have permission "
                            + "to access the requested resource.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        404,
                        "The {profile-name} path parameter specifies a user source profile"
                            + " that does not exist.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        406,
                        "Unable to negotiate response content type. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        415,
                        "The request specified a content type that is not supported. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(500, "An internal server error occurred.", "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                );
            }
            // Mounts the POST route, so each path gets both methods before the loop moves on.
            mounter.mount();
            // Cleared after the first path, so the .scim, .scm and unversioned variants mount
            // without OpenAPI entries.
            publishOpenApi = false;
        }

        // Reset so the single-user group documents its own first path, PATH_GET_WITH_VERSION.
        // Without the reset, no single-user operation would be documented.
        publishOpenApi = true;

        // Uses the same six spellings as the collection loop, each ending in the ':user-id'
        // placeholder. Each path receives GET, PUT and DELETE.
        for (String path : List.of(
            PATH_GET_WITH_VERSION,
            PATH_GET_WITH_VERSION + ".scim",
            PATH_GET_WITH_VERSION + ".scm",
            PATH_GET,
            PATH_GET + ".scim",
            PATH_GET + ".scm"
        )) {
            // GET /scim/:profile-name[/:scim-version]/Users/:user-id
            RouteGroup.RouteMounter mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimUserHandler::handleGetUser))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();
            // Documents GET only for the versioned, extension-free path.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Get User Resource")
                    .description(
                        "This endpoint returns a user resource.\n"
                    )
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the "
                            + "highest supported version will be used.",
                        JsonType.STRING
                    )
                    .pathParameter(PARAM_USER_ID, PARAM_USER_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(
                        200,
                        "Success. Returns the user specified by the {user-id} path parameter.",
                        "application/json",
                        SchemaUtil.fromType(UserResource.class)
                    )
                    .response(
                        400,
                        "The {profile-name} path parameter is missing or blank, the {scim-version} path "
                            + "parameter specifies an unsupported SCIM protocol version, or the {user-id} path "
                            + "parameter is missing or blank.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        401,
                        "The request is not authorized. The user is not authenticated or "
                            + "the authentication token is invalid.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        403,
                        "The request is not authorized. The user does not have permission "
                            + "to access the requested resource.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        404,
                        "The {profile-name} path parameter specifies a user source profile"
                            + " that does not exist.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        406,
                        "Unable to negotiate response content type. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(500, "An internal server error occurred.", "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                );
            }
            // GET is mounted first, and the variable is then reused for PUT and DELETE on the same
            // path.
            mounter.mount();

            // PUT /scim/:profile-name[/:scim-version]/Users/:user-id
            mounter = routes.newRoute(path)
                .method(HttpMethod.PUT)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimUserHandler::handleModifyUser))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();
            // PUT documentation shares the flag and lists 415 on top of the GET responses, since
            // this route's handler reads a request body.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Modify User Resource")
                    .description(
                        "This endpoint modifies a user resource.\n"
                    )
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the "
                            + "highest supported version will be used.",
                        JsonType.STRING
                    )
                    .pathParameter(PARAM_USER_ID, PARAM_USER_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(
                        200,
                        "Success. The user specified by the {user-id} path parameter was modified.",
                        "application/json",
                        SchemaUtil.fromType(UserResource.class)
                    )
                    .response(
                        400,
                        "The {profile-name} path parameter is missing or blank, the {scim-version} path "
                            + "parameter specifies an unsupported SCIM protocol version, or the {user-id} path "
                            + "parameter is missing or blank.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        401,
                        "The request is not authorized. The user is not authenticated or "
                            + "the authentication token is invalid.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        403,
                        "The request is not authorized. The user does not have permission "
                            + "to access the requested resource.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        404,
                        "The {profile-name} path parameter specifies a user source profile"
                            + " that does not exist.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        406,
                        "Unable to negotiate response content type. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        415,
                        "The request specified a content type that is not supported. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(500, "An internal server error occurred.", "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                );
            }
            mounter.mount();

            // DELETE /scim/:profile-name[/:scim-version]/Users/:user-id
            mounter = routes.newRoute(path)
                .method(HttpMethod.DELETE)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimUserHandler::handleDeleteUser))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();
            // DELETE documents 204 with no body, matching the null body that handleDeleteUser
            // writes.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Delete User Resource")
                    .description(
                        "This endpoint deletes a user resource.\n"
                    )
                    .pathParameter("profile-name", "The name of the user source profile.", JsonType.STRING)
                    .pathParameter(
                        "scim-version",
                        "The SCIM protocol version. Optionally, the protocol version can be omitted and the "
                            + "highest supported version will be used.",
                        JsonType.STRING
                    )
                    .pathParameter(PARAM_USER_ID, PARAM_USER_ID_DESC, JsonType.STRING)
                    .tag("user-management-scim")
                    .response(
                        204,
                        "Success. The user specified by the {user-id} path parameter was deleted."
                    )
                    .response(
                        400,
                        "The {profile-name} path parameter is missing or blank, the {scim-version} path "
                            + "parameter specifies an unsupported SCIM protocol version, or the {user-id} path "
                            + "parameter is missing or blank.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        401,
                        "The request is not authorized. The user is not authenticated or "
                            + "the authentication token is invalid.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        403,
                        "The request is not authorized. The user does not have permission "
                            + "to access the requested resource.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        404,
                        "The {profile-name} path parameter specifies a user source profile"
                            + " that does not exist.",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(
                        406,
                        "Unable to negotiate response content type. The following are supported: "
                            + "application/scim+json, application/json",
                        "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class)
                    )
                    .response(500, "An internal server error occurred.", "application/json",
                        SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                );
            }
            // Mounts DELETE, the last of the three methods registered for this path.
            mounter.mount();
            // Cleared so the remaining five single-user variants are mounted without
            // documentation.
            publishOpenApi = false;
        }
    }

    /**
     * Creates a user from a SCIM User body and answers 201 with the stored resource and a Location
     * header. The steps run in order: capability check, body parse, schema and userName checks,
     * uniqueness check, password validation, then addUser. As a result, a profile that cannot add
     * users gets 501 before the body is read.
     */
    private static void handleCreateUser(ScimRequestContext context)
        throws IOException, ScimNotImplemented, ScimBadRequest, ScimConflict,
        ScimInternalServerError, ScimNotFound {

        // Profiles without ADD_USER in their edit flags reject creation with ScimNotImplemented.
        if (!context.profile().getEditFlags().contains(UserSourceEditCapability.ADD_USER)) {
            throw new ScimNotImplemented(
                "Unable to create user in profile '" + context.profileName()
                    + "' because the profile doesn't support creating users."
            );
        }

        UserResource userResource;
        // Parse the user resource from the request body
        try {
            // Deserializes the body straight from the request reader with the shared Gson from
            // ScimUtils. Malformed JSON surfaces as JsonSyntaxException, which is caught below.
            userResource = ScimUtils.getGson().fromJson(
                context.requestContext().getRequest().getReader(),
                UserResource.class
            );
        }
        catch (JsonSyntaxException e) {
            // Keeps the parser message and cause so the client sees why parsing failed.
            throw new ScimBadRequest("Unable to parse request body as a user: " + e.getMessage(), e);
        }
        // A null parse result is reported as a missing resource and is not passed on to the schema
        // check.
        if (userResource == null) {
            throw new ScimBadRequest("User resource is missing from the request body.");
        }

        // The schemas list must contain the SCIM core User URN exactly, compared case-sensitively
        // through StringUtils.equals. A list holding only other URNs, or none at all, is rejected
        // with 400.
        if (userResource.getSchemas()
            .stream()
            .filter(s -> StringUtils.equals(s, "urn:ietf:params:scim:schemas:core:2.0:User"))
            .findAny().isEmpty()
        ) {
            throw new ScimBadRequest(
                "The user 'schemas' attribute must contain the schema 'urn:ietf:params:scim:schemas:core:2.0:User'"
            );
        }

        // Create a new user with the UserName found in the user resource from the request body
        String userName = userResource.getUserName();
        // isBlank rejects null, empty and whitespace-only names alike, so a userName of three
        // spaces fails here.
        if (StringUtils.isBlank(userName)) {
            throw new ScimBadRequest("The user 'userName' is missing or blank");
        }

        // Called with no user ID to exclude, so finding an existing user under this name raises
        // ScimConflict before anything is written.
        checkIfUserNameExists(context, userName, null);

        // Builds the profile's User from the resource. The null second argument means there is no
        // existing user to start from.
        User user = userResource.toUser(context, null);

        // Validate the password against the profile requirements
        if (user.contains(User.Password)) {
            // validatePassword returns null when the password passes. Otherwise it returns a value
            // that BundleUtil.i18n turns into the text of the 400 response.
            String passwordError = context.profile().validatePassword(user, user.get(User.Password));
            if (passwordError != null) {
                throw new ScimBadRequest("Invalid password: " + BundleUtil.i18n(passwordError));
            }
        }

        // Collects the messages the profile reports during addUser. It is built with the server's
        // default locale, not the client's.
        UIResponse uiResponse = new UIResponse(Locale.getDefault());
        try {
            // Any exception thrown by addUser becomes a 500 error naming the userName and the
            // profile.
            context.profile().addUser(user, uiResponse);
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to create user with userName '" + userName + "' in profile '"
                    + context.profileName() + "': " + e.getMessage(),
                e
            );
        }
        // Passes the messages the profile put in uiResponse to ScimUtils.handleUIResponse, with a
        // prefix naming the user and profile for any resulting error.
        ScimUtils.handleUIResponse(
            "Unable to create user with userName '" + userName
                + "' in profile '" + context.profileName() + "': ",
            uiResponse
        );

        // Looks up the new user by the name it was created under. An empty result here is raised
        // as ScimNotFound.
        Optional<User> optUser = getUserByUsername(context, userName);
        if (optUser.isEmpty()) {
            throw new ScimNotFound(
                "A user with userName '" + userName + "' not found in profile '"
                    + context.profileName() + "'"
            );
        }

        // Construct the user resource to include in the response. The user ID was assigned by the profile when the
        // user was created so the user needs to be re-loaded in order to get its ID for the response.
        try {
            // Passes the profile's roles so the conversion can use them. A failure in getRoles or
            // in the conversion is reported as a 500 about roles.
            userResource = UserResource.from(context, optUser.get(), context.profile().getRoles());
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query roles from profile '" + context.profileName() + "': " + e.getMessage(),
                e
            );
        }

        // Set the location of the newly-created user resource in the response 'Location' header
        String location = ScimUtils.getResourcePath(context, "Users", userResource.getId());
        // The header is set before writeResponse, because servlet headers cannot be changed once
        // the body has committed the response. The path uses the ID read back from the stored
        // user.
        context.httpServletResponse().setHeader("Location", location);
        // Answers 201 with the reloaded resource, so the client sees the ID the profile assigned.
        ScimUtils.writeResponse(context, 201, userResource);
    }

    /**
     * Deletes the user named by the user-id path parameter and answers 204 with no body. The
     * capability check comes before the ID check, so a profile without DELETE_USER returns 501
     * even when the ID is blank.
     */
    public static void handleDeleteUser(ScimRequestContext context)
        throws IOException, ScimNotImplemented, ScimBadRequest, ScimInternalServerError, ScimNotFound {

        if (!context.profile().getEditFlags().contains(UserSourceEditCapability.DELETE_USER)) {
            throw new ScimNotImplemented(
                "Unable to delete user in profile '" + context.profileName()
                    + "' because the profile doesn't support deleting users."
            );
        }

        // Read from the ':user-id' placeholder of the matched route.
        String userId = context.requestContext().getParameter(PARAM_USER_ID);
        if (StringUtils.isBlank(userId)) {
            throw new ScimBadRequest(MISSING_PATH_PARAM_MSG);
        }

        // Matches the ID exactly, since no userName is given. An unknown ID raises ScimNotFound,
        // so removeUser is only reached with a User that was found.
        User user = findUserById(context, userId, null, true);

        // Delete the user
        UIResponse uiCallback = new UIResponse(Locale.getDefault());
        try {
            // Any exception from the profile becomes a 500 naming the ID and the profile.
            context.profile().removeUser(user, uiCallback);
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to delete user with ID '" + userId + "' from profile '" + context.profileName()
                    + "': " + e.getMessage(),
                e
            );
        }
        // Passes the messages removeUser reported to ScimUtils.handleUIResponse, with a prefix
        // naming the ID and profile.
        ScimUtils.handleUIResponse(
            "Unable to delete user with ID '" + userId + "' from profile '" + context.profileName() + "': ",
            uiCallback
        );

        // A 204 response carries no content, so null is passed as the body.
        ScimUtils.writeResponse(context, 204, null);
    }

    /**
     * Returns one user as a SCIM resource with 200. A blank ID gives 400 and an unknown ID gives
     * 404, both before any role query.
     */
    private static void handleGetUser(ScimRequestContext context)
        throws IOException, ScimBadRequest, ScimInternalServerError, ScimNotFound {

        String userId = context.requestContext().getParameter(PARAM_USER_ID);
        if (StringUtils.isBlank(userId)) {
            throw new ScimBadRequest(MISSING_PATH_PARAM_MSG);
        }

        // Find the user with the given ID
        User user = findUserById(context, userId, null, true);

        UserResource userResource = null;
        // Convert the user to a SCIM user resource
        try {
            // Roles are fetched on every request. A failure in getRoles or in the conversion
            // becomes a 500.
            userResource = UserResource.from(context, user, context.profile().getRoles());
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query roles from profile '" + context.profileName() + "': " + e.getMessage(),
                e
            );
        }
        ScimUtils.writeResponse(context, 200, userResource);
    }

    /**
     * Modifies a user with the attributes in the request body and answers 200 with the reloaded
     * resource. The existing user is found before the body is parsed, so an unknown ID yields 404
     * even when the body is malformed. The uniqueness check runs before the rename capability
     * check, so renaming to a taken name gives 409 even on a profile without EDIT_USERNAME.
     */
    private static void handleModifyUser(ScimRequestContext context)
        throws IOException, ScimBadRequest, ScimNotFound, ScimInternalServerError, ScimNotImplemented, ScimConflict {

        String userId = context.requestContext().getParameter(PARAM_USER_ID);
        if (StringUtils.isBlank(userId)) {
            throw new ScimBadRequest(MISSING_PATH_PARAM_MSG);
        }

        // Find the user with the given ID
        User existingUser = findUserById(context, userId, null, true);

        UserResource userResource;
        // Parse the user resource from the request body
        try {
            // Same parse as create: the body is read from the request reader with the shared Gson,
            // and malformed JSON becomes 400.
            userResource = ScimUtils.getGson().fromJson(
                context.requestContext().getRequest().getReader(),
                UserResource.class
            );
        }
        catch (JsonSyntaxException e) {
            throw new ScimBadRequest("Unable to parse request body as a user: " + e.getMessage(), e);
        }
        if (userResource == null) {
            throw new ScimBadRequest("User resource is missing from the request body.");
        }

        // Requires the core User URN in schemas, as create does. Only the error text differs.
        if (userResource.getSchemas()
            .stream()
            .filter(s -> StringUtils.equals(s, "urn:ietf:params:scim:schemas:core:2.0:User"))
            .findAny().isEmpty()
        ) {
            throw new ScimBadRequest(
                "User must contain the schema 'urn:ietf:params:scim:schemas:core:2.0:User'"
            );
        }

        // Get the userName found in the request body
        String userName = userResource.getUserName();
        if (StringUtils.isBlank(userName)) {
            throw new ScimBadRequest("The user 'userName' is missing or blank");
        }

        // Passing the path ID excludes the user being modified, so it may keep its own name. A
        // name held by a different user raises 409: renaming user 7 to a name held by user 9
        // conflicts.
        checkIfUserNameExists(context, userName, userId);

        // The comparison ignores case, so changing 'Operator' to 'operator' counts as the same
        // name and needs no EDIT_USERNAME. Only a real rename on a profile lacking that flag is
        // refused with 501.
        if (!StringUtils.equalsIgnoreCase(existingUser.get(User.Username), userResource.getUserName())
            && !context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_USERNAME)
        ) {
            throw new ScimNotImplemented(
                "Unable to modify user userName in profile '" + context.profileName()
                    + "' because the profile doesn't support modifying user userNames."
            );
        }

        // Builds the updated User from the resource, with existingUser passed as its starting
        // point.
        User user = userResource.toUser(context, existingUser);

        // Validate the password against the profile requirements
        if (user.contains(User.Password)) {
            // Validated only when the built user contains User.Password.
            String passwordError = context.profile().validatePassword(user, user.get(User.Password));
            if (passwordError != null) {
                throw new ScimBadRequest("Invalid password: " + BundleUtil.i18n(passwordError));
            }
        }

        UIResponse uiResponse = new UIResponse(Locale.getDefault());
        try {
            // alterUser writes the changes. Any exception becomes a 500 naming the ID and the
            // profile.
            context.profile().alterUser(user, uiResponse);
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to modify user with ID '" + userId + "' in profile '" + context.profileName()
                    + "': " + e.getMessage(),
                e
            );
        }
        // Passes the messages alterUser reported to ScimUtils.handleUIResponse, with a prefix
        // naming the ID and profile.
        ScimUtils.handleUIResponse(
            "Unable to modify user with ID '" + userId
                + "' in profile '" + context.profileName() + "': ",
            uiResponse
        );

        try {
            // Reloads the user after the change. The new userName is passed as a fallback, so the
            // lookup still succeeds when no user matches the path ID but one matches the new name
            // case-insensitively.
            userResource = UserResource.from(
                context, findUserById(context, userId, userName, true), context.profile().getRoles()
            );
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query roles from profile '" + context.profileName() + "': " + e.getMessage(),
                e
            );
        }

        // Set the location of the modified user resource in the response 'Location' header
        String location = ScimUtils.getResourcePath(context, "Users", userId);
        // The Location header uses the ID from the path, not the reloaded resource's ID.
        context.httpServletResponse().setHeader("Location", location);
        // Answers 200 with the resource as read back from the profile, not as it was sent.
        ScimUtils.writeResponse(context, 200, userResource);
    }

    /**
     * Returns every user in the profile in a single page. No filter, sort or paging parameters are
     * read from the request.
     */
    private static void handleListUsers(ScimRequestContext context)
        throws IOException, ScimInternalServerError {

        // Get all users and convert to SCIM user objects
        List<User> users = getAllUsers(context);
        List<UserResource> userResources = null;
        try {
            // Converts the whole list in one call. Any exception from the conversion becomes a
            // 500.
            userResources = UserResource.from(context, users);
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query groups from profile '" + context.profileName() + "': " + e.getMessage(),
                e
            );
        }

        // The counts mirror the full list. With 3 users, totalResults and itemsPerPage are both 3,
        // and startIndex is 1, the 1-based position of the first item.
        UserListResponse response = new UserListResponse()
            .setTotalResults(userResources.size())
            .setItemsPerPage(userResources.size())
            .setStartIndex(1)
            .setResources(userResources);
        // Sends the list response with status 200.
        ScimUtils.writeResponse(context, 200, response);
    }

    /**
     * Scans the full user list from one getUsers call, without asking the profile for one ID, so
     * the cost grows with the profile's size. The ID must match exactly and case-sensitively. Only
     * when none matches and a non-blank username is given does it retry with a case-insensitive
     * userName match. If several users qualify, the first in list order wins.
     */
    static User findUserById(ScimRequestContext context, String id, String username, boolean throwIfNotFound)
        throws ScimInternalServerError, ScimNotFound {

        // Find the user with the given ID
        Collection<User> users = getAllUsers(context);
        // StringUtils.equals is null-safe, so a user whose ID is null never matches a non-null id.
        Optional<User> optUser = users.stream().filter(u -> StringUtils.equals(u.getId(), id)).findFirst();
        // If we can't find the user by ID, try to find by userName
        if (StringUtils.isNotBlank(username) && optUser.isEmpty()) {
            optUser = users.stream()
                .filter(u -> StringUtils.equalsIgnoreCase(u.get(User.Username), username))
                .findFirst();
        }

        // The not-found message names the ID, even when the userName fallback was also tried.
        if (throwIfNotFound) {
            return optUser.orElseThrow(
                () -> new ScimNotFound(
                    "User with ID '" + id + "' not found in profile '" + context.profileName() + "'"
                )
            );
        }
        // Reached only when throwIfNotFound is false, so such callers must handle null.
        return optUser.orElse(null);
    }

    /**
     * Delegates the name lookup to the profile's own getUser, so case sensitivity follows the
     * profile, unlike the case-insensitive fallback in findUserById. A missing user comes back as
     * an empty Optional, and any exception becomes ScimInternalServerError.
     */
    private static Optional<User> getUserByUsername(ScimRequestContext context, String username)
        throws ScimInternalServerError {

        // Search for a user with the given username in the requested profile
        try {
            return context.profile().getUser(username);
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query user with userName '" + username + "' from profile '"
                    + context.profileName() + "': " + e.getMessage(),
                e
            );
        }
    }

    /**
     * Copies the profile's users into a list through Stream.toList, which is unmodifiable, so
     * callers cannot change it. Any profile exception becomes a 500 naming the profile.
     */
    static List<User> getAllUsers(ScimRequestContext context) throws ScimInternalServerError {
        try {
            return context.profile().getUsers().stream().toList();
        }
        catch (Exception e) {
            throw new ScimInternalServerError(
                "Unable to query users from profile '" + context.profileName() + "': " + e.getMessage(),
                e
            );
        }
    }

    /**
     * Raises ScimConflict when the profile holds a user under userName whose ID differs from
     * userId. The string 'uniqueness' is passed as the conflict's second argument, alongside the
     * message. Passing the ID of the user being edited lets that user keep its own name, while
     * create passes null so a found user conflicts.
     */
    private static void checkIfUserNameExists(ScimRequestContext context, String userName, String userId)
        throws ScimConflict, ScimInternalServerError {

        // Check if the user is unique (by userName)
        Optional<User> existingUser = getUserByUsername(context, userName);
        // StringUtils.equals is null-safe. A found ID of 'u1' with a userId of 'u1' passes, while
        // a userId of 'u2' conflicts.
        if (existingUser.isPresent() && !StringUtils.equals(existingUser.get().getId(), userId)) {
            throw new ScimConflict(
                "A user with userName '" + userName + "' already exists",
                "uniqueness"
            );
        }
    }

}
