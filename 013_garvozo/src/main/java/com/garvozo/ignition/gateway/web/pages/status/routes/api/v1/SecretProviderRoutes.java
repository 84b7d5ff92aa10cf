package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteHandler;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.secrets.SecretProvider;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * This class contains routes and handlers for operations against a SecretProvider on the Gateway.
 */
public final class SecretProviderRoutes {
    public static final String API_GROUP_TAG = "secret-providers";
    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.SecretProviderRoutes");

    /**
     * A static-only holder; constructing it through reflection fails too.
     */
    private SecretProviderRoutes() {
        throw new UnsupportedOperationException("cannot instantiate util class");
    }

    /**
     * Contains the string name and reference to the {@link SecretProvider} and some additional objects from the
     * current request/context.
     *
     * @param requestContext       the passed-in {@link RequestContext} of the request;
     * @param httpServletResponse  the passed-in {@link HttpServletResponse} of the request;
     * @param providerName         the name of the provider, obtained from the "provider-name" path parameter, as
     *                             resolved to a reference of {@link SecretProvider} by the request helper implemented by this class.
     * @param provider             the resolved {@link SecretProvider}
     */
    private record SecretProviderRequestContext(
        RequestContext requestContext,
        HttpServletResponse httpServletResponse,
        String providerName,
        SecretProvider provider
    ) {
        /**
         * Every component is required, so handlers can use them without checking for null.
         */
        private SecretProviderRequestContext(
            RequestContext requestContext,
            HttpServletResponse httpServletResponse,
            String providerName,
            SecretProvider provider
        ) {
            this.requestContext = Objects.requireNonNull(requestContext, "requestContext cannot be null");
            this.httpServletResponse = Objects.requireNonNull(httpServletResponse, "httpServletResponse cannot be null");
            this.providerName = Objects.requireNonNull(providerName, "providerName cannot be null");
            this.provider = Objects.requireNonNull(provider, "provider cannot be null");
        }
    }

    /**
     * This function signature is used by {@link SecretProviderRouteHandlerAdapter} to pass a simplified set of
     * request parameters to {@link #mount(RouteGroup)}'s routes.
     */
    @FunctionalInterface
    private interface SecretProviderRouteHandler {

        /**
         * Handle a secret provider route's processing of the given request.
         *
         * @param context the context of the current request
         * @see SecretProviderRequestContext
         *
         * @throws Exception for any uncaught error
         */
        void handle(SecretProviderRequestContext context) throws Exception;
    }

    /**
     * This internal utility record is used to load the provider attached to the route and then call the internal handler with
     * the request details.
     *
     * <p>In the event of errors, {@code handle} may send a relevant HTTP error directly to the caller:
     * <table style="padding:2px">
     *   <tr><th>HTTP Code</th><th align="left">Conditions</th></tr>
     *   <tr><td valign="top">400</td><td><code>provider-name</code> parameter is missing or blank</td></tr>
     *   <tr><td valign="top">404</td><td>provider with requested <code>provider-name</code> does not exist</td></tr>
     * </table>
     */
    private record SecretProviderRouteHandlerAdapter(SecretProviderRouteHandler handler) implements RouteHandler {

        private SecretProviderRouteHandlerAdapter(SecretProviderRouteHandler handler) {
            this.handler = Objects.requireNonNull(handler, "handler cannot be null");
        }

        /**
         * Sends the error itself and returns null, so the wrapped handler never runs when the
         * provider name is missing or blank or does not resolve.
         */
        @Override
        public Void handle(RequestContext req, HttpServletResponse resp) throws Exception {
            // validate provider name
            var providerName = req.getParameter("provider-name");
            // A name made only of whitespace is refused with 400 before any lookup is tried.
            if (providerName == null || providerName.isBlank()) {
                resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return null;
            }

            // load provider
            var optProvider = IgnitionGateway.get().getSecretProviderManager().getProvider(providerName);
            if (optProvider.isEmpty()) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return null;
            }
            var provider = optProvider.get();

            // call handler with simplified request helper
            var context = new SecretProviderRequestContext(req, resp, providerName, provider);
            // Exceptions from the handler pass through this adapter unchanged.
            handler.handle(context);

            return null;
        }

        /**
         * Lets mount pass a method reference in place of a full RouteHandler.
         */
        private static SecretProviderRouteHandlerAdapter adapt(SecretProviderRouteHandler handler) {
            return new SecretProviderRouteHandlerAdapter(handler);
        }
    }

    /**
     * Mount routes for operations against a secret provider on the Gateway.
     *
     * @param routes routes to mount
     */
    public static void mount(RouteGroup routes) {

        // wire up routes
        routes.newRoute("/secret-providers/:provider-name/secrets")
            .method(HttpMethod.GET)
            .handler(SecretProviderRouteHandlerAdapter.adapt(SecretProviderRoutes::listSecrets))
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api
                .summary("List Provider Secrets")
                .description("Discover the list of secrets managed by a provider.")
                .pathParameter("provider-name", "The name of the secret provider.", JsonType.STRING)
                .tag(API_GROUP_TAG)
                .response(
                    HttpServletResponse.SC_OK,
                    "Success. Returns a JSON object with a single property named 'secrets' whose value is an array of strings " +
                        "representing the names of each secret managed by the provider with the given name.",
                    "application/json",
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property("secrets", (Consumer<SchemaUtil.Builder>) subSchema -> subSchema
                            .type(JsonType.ARRAY)
                            .items(JsonType.STRING)
                            .nonSecret(true)
                        )
                        .example(
                            JsonParser.parseString(String.join(
                                "",
                                "{\n",
                                "    \"secrets\": [\n",
                                "        \"SecretA\",\n",
                                "        \"SecretB\",\n",
                                "        \"SecretC\"\n",
                                "    ]\n",
                                "}\n"
                            ))
                        )
                        .build()
                )
                .response(HttpServletResponse.SC_BAD_REQUEST, "The provider-name path parameter is missing or blank.")
                .response(HttpServletResponse.SC_NOT_FOUND, "Secret Provider with the given name does not exist.")
                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "A server error prevented listing the provider secrets.")
                .response(HttpServletResponse.SC_NOT_IMPLEMENTED, "Secret Provider with the given name does not support listing secrets.")
            )
            .mount();
    }

    /**
     * Handle listing secrets managed by a provider on the Gateway as requested.
     *
     * <p>In the event of errors, {@code listSecrets} may send a relevant HTTP error directly to the caller:
     * <table style="padding:2px">
     *   <tr><th>HTTP Code</th><th align="left">Conditions</th></tr>
     *   <tr><td valign="top">500</td><td>a server error prevented listing the secrets managed by the provider</td></tr>
     *   <tr><td valign="top">501</td><td>provider with requested <code>provider-name</code> does not support listing secrets</td></tr>
     * </table>
     *
     * @param context the context of the current request for a handler to process
     * @see SecretProviderRequestContext
     */
    private static void listSecrets(SecretProviderRequestContext context) throws IOException {

        // call list
        List<String> secrets;
        // UnsupportedOperationException must stay caught before Exception so that it maps to 501
        // and not 500.
        try {
            secrets = context.provider.list();
        } catch (UnsupportedOperationException e) {
            // The exception goes in as the last argument to debugf so it is logged with the
            // message.
            LOG.debugf("Unable to list secrets from provider '%s'", context.providerName, e);
            context.httpServletResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
            return;
        } catch (Exception e) {
            LOG.debugf("Unable to list secrets from provider '%s'", context.providerName, e);
            context.httpServletResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // write the response in its specified format: {"secrets": [...]}
        var jsonArray = new JsonArray(secrets.size());
        for (String secret : secrets) {
            jsonArray.add(secret);
        }
        var jsonObject = new JsonObject();
        jsonObject.add("secrets", jsonArray);

        // The content type is set here because this route declares no type when it is mounted and
        // writes the body itself.
        context.httpServletResponse.setContentType("application/json");
        context.httpServletResponse.getWriter().write(jsonObject.toString());
        context.httpServletResponse.getWriter().flush();
    }
}
