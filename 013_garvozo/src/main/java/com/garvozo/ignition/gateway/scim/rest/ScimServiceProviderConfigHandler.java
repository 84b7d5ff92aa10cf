/*
 * Serves a SCIM ServiceProviderConfig document for a user source profile over HTTP GET. mount
 * registers six path aliases, with and without a version segment and with bare, .scim or .scm
 * endings. Each alias is bound to handleGet through the SCIM route handler adapter, uses the open
 * access strategy and is not cached. The OpenAPI description is attached only to the first alias.
 * handleGet builds a mostly fixed capability document, where only the change-password flag depends
 * on the request's profile, and writes it with status 200 through ScimUtils.writeResponse.
 */
package com.garvozo.ignition.gateway.scim.rest;

import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.scim.model.service.AuthenticationSchemeConfig;
import com.garvozo.ignition.gateway.scim.model.service.BulkConfig;
import com.garvozo.ignition.gateway.scim.model.service.ChangePasswordConfig;
import com.garvozo.ignition.gateway.scim.model.service.ETagConfig;
import com.garvozo.ignition.gateway.scim.model.service.FilterConfig;
import com.garvozo.ignition.gateway.scim.model.service.PatchConfig;
import com.garvozo.ignition.gateway.scim.model.service.ServiceProviderConfig;
import com.garvozo.ignition.gateway.scim.model.service.SortConfig;

import java.io.IOException;
import java.util.List;

public class ScimServiceProviderConfigHandler {

    /**
     * Private so the class is used only through its static methods.
     */
    private ScimServiceProviderConfigHandler() {

    }

    /**
     * Registers every path in the list as its own GET route, but gives only the first one an
     * OpenAPI description, so the generated spec documents that path and not its five aliases.
     */
    public static void mount(RouteGroup routes) {
        // Starts true and is cleared after the first route is mounted, so it is true only on the
        // first pass through the loop.
        boolean publishOpenApi = true;

        // The ":profile-name" and ":scim-version" segments are path parameters; the last three
        // entries leave out the version and differ from the first three only by that segment.
        for (String path : List.of(
            "/scim/:profile-name/:scim-version/ServiceProviderConfig",
            "/scim/:profile-name/:scim-version/ServiceProviderConfig.scim",
            "/scim/:profile-name/:scim-version/ServiceProviderConfig.scm",
            // Without the version
            "/scim/:profile-name/ServiceProviderConfig",
            "/scim/:profile-name/ServiceProviderConfig.scim",
            "/scim/:profile-name/ServiceProviderConfig.scm")) {
            // The adapter wraps handleGet so it receives a ScimRequestContext rather than the raw
            // request; the builder is kept in a variable because OpenAPI metadata may still be
            // added before mount is called.
            var mounter = routes.newRoute(path)
                .method(HttpMethod.GET)
                .handler(ScimRoutes.ScimRouteHandlerAdapter.adapter(ScimServiceProviderConfigHandler::handleGet))
                .accessControl(AccessControlStrategy.OPEN_ROUTE)
                .nocache();

            // Documents the response codes the SCIM layer can send, including 400, 404 and 406
            // errors that are produced outside handleGet.
            if (publishOpenApi) {
                mounter.openApi(api -> api
                    .summary("Get Service Provider Configuration")
                    .description("The service provider configuration resource enables a service provider to discover SCIM specification features in a standardized form as well as provide additional implementation details to clients.")
                    .pathParameter("profile-name", "The name of the user source profile", JsonType.STRING)
                    .pathParameter("scim-version", "The SCIM protocol version. Optionally, the protocol version can be omitted and the highest supported version will be used.", JsonType.STRING)
                    .tag("user-management-scim")

                    .response(200, "Success. Returns the service provider configuration for the given user source " +
                        "profile.", "application/json", SchemaUtil.fromType(ServiceProviderConfig.class))

                    .response(400, "The {profile-name} path parameter is missing or blank or the {scim-version} " +
                            "path parameter specifies an unsupported SCIM protocol version.",
                        "application/json", SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                    .response(401, "The request is not authorized. The user is not authenticated or the authentication token is invalid.",
                        "application/json", SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                    .response(403, "The request is not authorized. The user does not have permission to access the requested resource.",
                        "application/json", SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                    .response(404, "The {profile-name} path parameter specifies a user source profile that does not exist.",
                        "application/json", SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                    .response(406, "Unable to negotiate response content type. The following are supported: application/scim+json, application/json",
                        "application/json", SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                    .response(500, "An internal server error occurred.", "application/json", SchemaUtil.fromType(com.garvozo.ignition.gateway.scim.model.Error.class))
                );
            }

            // Mounts the route only after any OpenAPI metadata has been attached, so that metadata
            // is part of the mounted route.
            mounter.mount();
            // Every later alias is mounted without documentation.
            publishOpenApi = false;
        }
    }

    /**
     * Reads only the profile's edit flags from the context; every other value in the document is
     * constant for every request.
     */
    private static void handleGet(ScimRequestContext context) throws IOException {
        // Patch, bulk, filter, sort and ETag are all reported unsupported, and the bulk and filter
        // limits are zero to match. Change password is reported supported only when the profile's
        // edit flags contain EDIT_PASSWORD. The three authentication schemes are listed with type
        // OTHER and a description of each.
        ServiceProviderConfig serviceProviderConfig = new ServiceProviderConfig()
            .setSchemas(List.of("urn:ietf:params:scim:schemas:core:2.0:ServiceProviderConfig"))
            .setDocumentationUri("https://docs.garvozo.com/")
            .setPatch(new PatchConfig().setSupported(false))
            .setBulk(new BulkConfig()
                .setSupported(false)
                .setMaxOperations(0)
                .setMaxPayloadSize(0))
            .setFilter(new FilterConfig()
                .setSupported(false)
                .setMaxResults(0))
            .setChangePassword(new ChangePasswordConfig()
                .setSupported(context.profile().getEditFlags().contains(UserSourceEditCapability.EDIT_PASSWORD)))
            .setSort(new SortConfig()
                .setSupported(false))
            .setEtag(new ETagConfig()
                .setSupported(false))
            .setAuthenticationSchemes(List.of(
                new AuthenticationSchemeConfig()
                    .setName("Ignition API Key")
                    .setType(AuthenticationSchemeConfig.Type.OTHER)
                    .setDescription("Use an Ignition API key to authenticate requests using the X-Ignition-API-Key HTTP request header."),
                new AuthenticationSchemeConfig()
                    .setName("Ignition Security Zones")
                    .setType(AuthenticationSchemeConfig.Type.OTHER)
                    .setDescription("Configure security zones to enable access to resources based on the security zone of the incoming request."),
                new AuthenticationSchemeConfig()
                    .setName("Ignition Web UI Cookie")
                    .setType(AuthenticationSchemeConfig.Type.OTHER)
                    .setDescription("Use the WEB UI cookie obtained by logging into a web client to authenticate requests.")
            ));

        // Uses the content type recorded in the context; the shared Gson must already exist, or
        // the no-argument ScimUtils.getGson throws IllegalStateException.
        ScimUtils.writeResponse(context, 200, serviceProviderConfig);
    }
}
