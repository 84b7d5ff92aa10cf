/*
 * Registers the gateway's license activation HTTP endpoints on a route group and implements the
 * handlers behind them. mount must be called with a RouteGroup; each route binds a path, HTTP
 * method, permission, renderer and OpenAPI description to one private handler. Hardware handlers
 * build an ActivationRequest or UnactivationNotice from SystemInfo. They either exchange it with
 * the remote activation service through ActivationServiceCalls or return it to the caller as
 * Base64 text, and they apply any license bytes they get back through the license manager's
 * HardwareActivationStrategy. Leased handlers instead rewrite the LeasedActivationStrategy's list
 * of license entries. Failures are reported either by sendError with a null result, or by a
 * ResponseRecord that the shared Gson renders.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes.api.v1;

import static com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil.builder;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.licensing.BaseLicense;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.HardwareActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig.LeasedLicenseConfig;
import com.garvozo.ignition.gateway.licensing.LicenseEditionMismatchException;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ErrorResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.SessionTerminationResponse;
import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jspecify.annotations.Nullable;

/**
 * Keeps no per-request state; the logger, gateway context, Gson instance and service client are
 * created with the object and shared by every handler it mounts.
 */
public class ActivationRoutes {
    /**
     * OpenAPI tag applied to every route mounted below, so they are grouped together in the
     * generated API description.
     */
    public static final String API_GROUP = "license-activation";

    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.routes.config.Activation");
    /**
     * Resolved once when this object is constructed; manager() and the leased handlers ask it for
     * the license manager on every call rather than caching the manager.
     */
    private final GatewayContext context = IgnitionGateway.get();
    /**
     * Renders handler results and parses the leased activation body. The key adapters use
     * PUBLIC_ONLY, so any JsonWebKey or PublicJsonWebKey inside a rendered object is written with
     * its public parts only. The other adapters give licenses, leased license entries and
     * activation service replies their custom JSON forms, and the hierarchy adapters also cover
     * subclasses of the registered types.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(JsonWebKey.class, new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
        .registerTypeHierarchyAdapter(PublicJsonWebKey.class, new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
        .registerTypeAdapter(LeasedActivationStrategyConfig.LeasedLicenseConfig.class, new LeasedActivationStrategyConfig.GsonAdapter(false))
        .registerTypeHierarchyAdapter(BaseLicense.class, new BaseLicense.LicenseGsonAdapter())
        .registerTypeHierarchyAdapter(ActivationServiceCalls.ActivationResponse.class, new ActivationServiceCalls.ActivationResponseGsonAdapter())
        .create();
    /**
     * Client for the remote activation service, used for the online check and for the activate,
     * reload and unactivate calls.
     */
    private final ActivationServiceCalls service = new ActivationServiceCalls();

    /**
     * A route takes effect only when its chained mount() runs. Routes without a renderer (offline
     * request generation and offline unactivation) write their body straight to the servlet
     * response instead of returning an object for Gson.
     */
    public void mount(RouteGroup routes) {
        // Read-only check; the handler returns whatever service.isAccessible() reports and Gson
        // renders it, with no error handling in this class.
        routes.newRoute("/activation/is-online")
                .handler((req, res) -> service.isAccessible())
                .renderer(gson::toJson)
                .type("application/json")
                .requirePermission(PermissionType.READ)
                .openApi(
                        api -> api.tag(API_GROUP)
                                .summary("Check Gateway Online Status")
                                .description("Returns a boolean representing the online state of the gateway.")
                                .response(
                                        HttpServletResponse.SC_OK,
                                        "Online status returned successfully.",
                                        "application/json",
                                        builder()
                                                .property("success", JsonType.BOOLEAN)
                                                .build()
                                )
                )
                .mount();

        // Uses the same handler as the activate route but with reactivate set, which makes
        // activate() call service.reload even when no installed license has this key.
        routes.newRoute("/activation/reactivate/:key")
                .method(HttpMethod.PUT)
                .handler((req, res) -> activate(req, res, false, true))
                .type("application/json")
                .renderer(gson::toJson)
                .requirePermission(PermissionType.WRITE)
                .openApi(
                        api -> api.tag(API_GROUP)
                                .summary("Re-Activate License")
                                .description("Re-activate an Ignition license using the given license key. Upon successful re-activation,"
                                        + " details of the license key and it's various attributes will be returned in the response.")
                                .pathParameter("key", "The Ignition License key.", JsonType.STRING)
                                .response(HttpServletResponse.SC_OK,
                                        "Licence reactivated successfully.",
                                        "application/json",
                                        licenseSchema())
                                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                        "Error activating license.",
                                        "application/json",
                                        SchemaUtil.fromType(ActivationServiceCalls.ActivationResponse.class))
                                .response(HttpServletResponse.SC_NOT_FOUND, "License key not found."))
                .mount();

        // With reactivate false, activate() still switches to reload when the key is already among
        // the hardware licenses, so calling this on an installed key behaves like the reactivate
        // route.
        routes.newRoute("/activation/activate/:key")
                .method(HttpMethod.PUT)
                .handler((req, res) -> activate(req, res, false, false))
                .type("application/json")
                .renderer(gson::toJson)
                .requirePermission(PermissionType.WRITE)
                .openApi(
                        api -> api.tag(API_GROUP)
                                .summary("Activate License")
                                .description("Activate an Ignition license using the given license key. Upon successful activation,"
                                        + "details of the license key and it's various attributes will be returned in the response."
                                )
                                .pathParameter("key", "The Ignition License key.", JsonType.STRING)
                                .response(HttpServletResponse.SC_OK,
                                        "Licence activate successfully.",
                                        "application/json",
                                        licenseSchema())
                                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                        "Error reactivating license.",
                                        "application/json",
                                        SchemaUtil.fromType(ActivationServiceCalls.ActivationResponse.class))
                                .response(HttpServletResponse.SC_NOT_FOUND, "License key not found."))
                .mount();

        // GET with only READ permission: it contacts no service and changes no license state. It
        // only builds the request text and streams it back as an activation_message.txt
        // attachment.
        routes.newRoute("/activation/offline/activate-request/:key")
                .handler((req, res) -> activate(req, res, true, false))
                .method(HttpMethod.GET)
                .requirePermission(PermissionType.READ)
                .openApi(
                        api -> api.tag(API_GROUP)
                                .summary("Generate Offline Activation Request")
                                .description("Generate an offline activation request for the given license key.")
                                .pathParameter("key", "The Ignition License key.", JsonType.STRING)
                                .response(HttpServletResponse.SC_OK, "The activation request as a Base64 encoded string.")
                                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error activating license.")
                                .response(HttpServletResponse.SC_NOT_FOUND, "License key not found."))
                .mount();

        // Accepts the raw license file bytes obtained offline for a request produced by the route
        // above, and applies them through receiveOfflineActivation.
        routes.newRoute("/activation/offline/activate")
                .method(HttpMethod.POST)
                .handler(this::receiveOfflineActivation)
                .type("application/json")
                .renderer(gson::toJson)
                .requirePermission(PermissionType.WRITE)
                .openApi(
                        api -> api.tag(API_GROUP)
                                .summary("Submit Offline Activation")
                                .description("Submit an offline activation response, which can be retrieved by uploading an offline"
                                        + " activation request to Inductive Automation's website."
                                )
                                .requestBody("The offline activation request as a stream of bytes.",
                                        true,
                                        "application/octet-stream",
                                        builder().type(JsonType.STRING).format("binary").build())
                                .response(HttpServletResponse.SC_OK,
                                        "The activation request as a Base64 encoded string.",
                                        "application/json",
                                        SchemaUtil.fromType(ResponseRecord.class)
                                )
                                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error activating license.")
                )
                .mount();

        // Online unactivation: the license is removed locally first, then the notice is sent to
        // the activation service and the service reply is rendered.
        routes.newRoute("/activation/unactivate/:key")
                .method(HttpMethod.POST)
                .handler((req, res) -> unactivate(req, res, false))
                .renderer(gson::toJson)
                .type("application/json")
                .requirePermission(PermissionType.WRITE)
                .openApi(api -> api.tag(API_GROUP)
                        .summary("Unactivate License")
                        .description("Unactivate an Ignition license.")
                        .pathParameter("key", "The Ignition License key.", JsonType.STRING)
                        .response(HttpServletResponse.SC_OK,
                                "Successfully unactivated the license key.",
                                "application/json",
                                SchemaUtil.fromType(ActivationServiceCalls.ActivationResponse.class))
                        .response(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'key'.")
                        .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error unactivating license.")
                        .response(HttpServletResponse.SC_NOT_FOUND, "License key not found.")
                )
                .mount();

        // Offline variant: the local license is still removed, but the Base64 notice is written
        // back as text for the caller to deliver instead of being sent.
        routes.newRoute("/activation/offline/unactivate/:key")
                .handler((req, res) -> unactivate(req, res, true))
                .method(HttpMethod.POST)
                .requirePermission(PermissionType.WRITE)
                .type("text/plain")
                .openApi(api -> api.tag(API_GROUP)
                        .summary("Unactivate License (Offline)")
                        .description( "Unactivate an Ignition license in offline mode. This will download an unactivation notice"
                                + " (`unactivation_message.txt`) file that can be uploaded to Inductive Automation's website to complete"
                                + " the unactivation. Note: gateway will go into trial mode immediately , however the license grant will"
                                + " not be returned to your license until `unactivation_message.txt` is uploaded to Inductive"
                                + " Automation's website."
                        )
                        .pathParameter("key", "The Ignition License key.", JsonType.STRING)
                        .response(HttpServletResponse.SC_OK,
                                "Successfully unactivated the license key and retrieved the unactivation notice file.")
                        .response(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'key'.")
                        .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error unactivating license.")
                        .response(HttpServletResponse.SC_NOT_FOUND, "License key not found.")
                )
                .mount();

        // Stores a licenseKey/activationToken pair in the leased activation config. The JSON body
        // is parsed with the shared Gson through its LeasedLicenseConfig adapter.
        routes.newRoute("/leased-activation/activate")
                .handler(this::leasedActivate)
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .renderer(gson::toJson)
                .nocache()
                .openApi(api -> api.tag(API_GROUP)
                        .summary("Leased Activation")
                        .description("Submit a leased activation request")
                        .requestBody("The license key and activation token for the leased activation request.",
                                true,
                                "application/json",
                                builder()
                                        .property("licenseKey", (SchemaUtil.Builder schema) ->
                                                schema.type(JsonType.STRING).nonSecret(true))
                                        .property("activationToken", (SchemaUtil.Builder schema) ->
                                                schema.type(JsonType.STRING).nonSecret(true))
                                        .build(),
                                JsonUtilities.asJsonObject("licenseKey", "ABCD-1234", "activationToken", "abcd1234..."))
                        .response(HttpServletResponse.SC_OK,
                                "Leased activation successful.",
                                "application/json",
                                SchemaUtil.fromType(ResponseRecord.class))
                        .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error during leased activation.")
                )
                .mount();

        // The raw key path parameter is passed to leasedUnactivate, which normalizes it; a
        // malformed key raises IllegalArgumentException out of the handler rather than producing a
        // 404.
        routes.newRoute("/leased-activation/unactivate/:key")
                .handler((req, res) -> leasedUnactivate(req.getParameter("key"), res))
                .requirePermission(PermissionType.WRITE)
                .method(HttpMethod.POST)
                .renderer(gson::toJson)
                .nocache()
                .openApi(api -> api.tag(API_GROUP)
                        .summary("Leased Unactivation")
                        .description("Cancel a leased activation.")
                        .pathParameter("key", "The leased license key to unactivate.", JsonType.STRING)
                        .response(HttpServletResponse.SC_OK,
                                "Unactivation successful.",
                                "application/json",
                                SchemaUtil.fromType(ResponseRecord.class))
                        .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error during unactivation.")
                        .response(HttpServletResponse.SC_NOT_FOUND, "License key not found.")
                )
                .mount();

        // Reports the leased service check as 200 or 503 with a record, or as 500 with no body
        // when the check text cannot be classified.
        routes.newRoute("/leased-activation/test-leased-license-server")
                .handler(this::testLeasedLicenseServerConnectivity)
                .requirePermission(PermissionType.READ)
                .renderer(gson::toJson)
                .type("application/json")
                .nocache()
                .openApi(api -> api.tag(API_GROUP)
                        .summary("Test Leased License Service")
                        .description("Test the availability of the Inductive Automation Leased License Service.")
                        .response(HttpServletResponse.SC_OK,
                                "Leased License service is available.",
                                "application/json",
                                SchemaUtil.fromType(ResponseRecord.class))
                        .response(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                                "Leased License service is unavailable.",
                                "application/json",
                                SchemaUtil.fromType(ResponseRecord.class))
                        .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error testing Leased License service.")
                )
                .mount();
    }

    /**
     * Every hardware handler goes through this cast; a license manager of any other type would
     * make each of them fail with ClassCastException.
     */
    private LicenseManagerImpl manager() {
        return (LicenseManagerImpl) context.getLicenseManager();
    }

    /**
     * Entry point for taking an offline activation file from the request body and handing it off to the
     * license manager proper.
     */
    private ResponseRecord receiveOfflineActivation(
            RequestContext request,
            HttpServletResponse response
    ) throws IOException {
        // The whole request body is buffered into memory before activation. An IOException while
        // reading it is outside the try and propagates out of the handler.
        byte[] licenseFileBytes = IOUtils.toByteArray(request.getRequest().getInputStream());
        try {
            // The activation result is cast to BaseLicense only so that its CD key can be read for
            // the success message.
            BaseLicense license = (BaseLicense) manager().getHardwareActivation().activate(licenseFileBytes);
            return new ResponseRecord(true, String.format("License '%s' successfully activated", license.getCDKey()));
        } catch (LicenseEditionMismatchException ex) {
            // An edition mismatch gets its own client message. Both branches log, send 500 and
            // fall through to the null return, so the renderer receives no record.
            log.warnf("Error applying new license.", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to apply edge license to standard gateway.");
        } catch (Exception ex) {
            log.warnf("Error applying new license.", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to apply license.");
        }
        // Reached only after sendError has already committed an error response.
        return null;
    }

    /**
     * Returns whether this gateway's {@link HardwareActivationStrategy} already contains a license with the given CDKey.
     * This is needed to see if we're reactivating an existing key or activating a new key.
     *
     * @param key The {@link CDKey} for which we're attempting activation
     * @return Whether this gateway's {@link HardwareActivationStrategy} already contains a license with the
     *         given CDKey.
     */
    private boolean isLicensedAlready(CDKey key) {
        // Compares the key with CDKey.equals against each installed hardware license; an empty
        // license list gives false, so the key is treated as new.
        HardwareActivationStrategy manager = manager().getHardwareActivation();
        return manager.getLicenses().stream().anyMatch(license -> license.getCDKey().equals(key));
    }

    /**
     * Activate license {@link CDKey}. If {@code offline} is {@code true}, return an activation string that can be
     * uploaded to Inductive Automation's website to retrieve an activation file.
     *
     * If {@code offline} is {@code false} the server will try to activate the {@link CDKey} with Inductive Automation
     * then apply the resulting activation file.
     */
    private Object activate(RequestContext request, HttpServletResponse response, boolean offline, boolean reactivate) throws IOException {
        // The key comes from the :key path parameter; a null value ends the call with 400 before
        // any CDKey is built.
        String keyString = request.getParameter("key");
        if (keyString == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'key'");
            return null;
        }
        // Any exception thrown by the CDKey constructor is not caught here and leaves the handler.
        CDKey key = new CDKey(keyString);

        ActivationRequest activationRequest;
        try {
            // The request ties the key to this machine's system id and details. If these cannot be
            // gathered, the call ends with a generic 500 and a log entry naming the key.
            SystemInfo si = SystemInfo.get();
            activationRequest = new ActivationRequest(key, si.getSystemId(), si.getSystemDetails());
        } catch (Exception e) {
            log.warnf("Error creating activation request for key %s", key, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Activation failed.");
            return null;
        }

        if (offline) {
            // In online mode, reload versus activate is chosen by which service method is called.
            // The offline request has no such call, so the flag is set on the request itself
            // before it is encoded.
            if (isLicensedAlready(key)) {
                activationRequest.setReload(true); // if so, this is re-activation
            }

            // Headers are set before anything is written, since they can no longer change once the
            // response is committed.
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment;filename=activation_message.txt");
            IOUtils.write(activationRequest.toBase64(), response.getWriter());
            // Returning null leaves the text already written as the whole body; this route has no
            // renderer.
            return null;
        } else {
            byte[] licenseFileBytes;
            try {
                ActivationServiceCalls.ActivationResponse activationResponse;
                // Example: with reactivate false and the key not installed, service.activate is
                // called; with reactivate true, or with the key already installed, service.reload
                // is called.
                if (reactivate || isLicensedAlready(key)) {
                    activationResponse = service.reload(activationRequest);
                } else {
                    activationResponse = service.activate(activationRequest);
                }

                // A failed reply is logged and reported as a 500 whose message embeds the reply's
                // string form. The reply object is also returned to the route's renderer.
                if (!activationResponse.isSuccess()) {
                    log.warnf("Activation request failed. %s", activationResponse);
                    response.sendError(
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            String.format("Activation failed. %s", activationResponse)
                    );
                    return activationResponse;
                } else {
                    // On success the reply's data field holds the license file as Base64; decoding
                    // it yields the bytes applied below.
                    licenseFileBytes = Base64.decode(activationResponse.getData());
                }
            } catch (IOException ex) {
                // Only an IOException from the service call is treated as the service being
                // unreachable. Other exceptions from the call or from the Base64 decode are not
                // caught here.
                log.warnf("Error trying to contact the online activation service. The gateway may be offline.", ex);
                response.sendError(
                        HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Error trying to contact the online activation service. The gateway may be offline."
                );
                return null;
            }

            try {
                // Whatever the hardware strategy returns becomes the 200 body and is rendered by
                // the shared Gson.
                return manager().getHardwareActivation().activate(licenseFileBytes);
            } catch (LicenseEditionMismatchException ex) {
                log.warn("License mismatch", ex);
                // An edition mismatch passes its own message to the client; any other failure gets
                // a generic one.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
            } catch (Exception ex) {
                log.warn("Error applying new license.", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to apply license.");
            }
            return null;
        }
    }

    /**
     * Unactivate the license with the {@link CDKey} given in the request's {@code key} parameter.
     * In offline mode the {@link UnactivationNotice} is written to the response instead of being sent.
     */
    private ActivationServiceCalls.ActivationResponse unactivate(RequestContext request, HttpServletResponse response, boolean offline) throws IOException {
        // Same null-key guard as activate(); the key is parsed only after this check passes.
        String keyString = request.getParameter("key");
        if (keyString == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'key'");
            return null;
        }
        CDKey key = new CDKey(keyString);

        boolean success;
        try {
            // Local unactivation runs first. An empty Optional means no installed license had this
            // key, which becomes a 404 below. Once this step succeeds, the license is gone locally
            // even if a later step fails.
            success = manager().getHardwareActivation().unactivate(key).isPresent();
        } catch (Exception ex) {
            log.warnf("An un-activation attempt of key %s failed.", key, ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unactivation failed");
            return null;
        }

        if (success) {
            UnactivationNotice notice;
            try {
                // The notice is built only after local removal. If building it fails, the log line
                // omits the exception and the client gets 500 while the license stays unactivated
                // locally.
                SystemInfo si = SystemInfo.get();
                notice = new UnactivationNotice(key, si.getSystemId(), si.getSystemDetails());
            } catch (Exception e) {
                log.warnf("Unable to create UnactivationNotice during unactivation of key %s", key);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unactivation failed");
                return null;
            }

            if (offline) {
                // Offline mode writes the notice text and falls through to the final null return;
                // the route itself declares the text/plain type.
                IOUtils.write(notice.toBase64(), response.getWriter());
            } else {
                try {
                    // The service reply is returned for rendering whether or not it reports
                    // success.
                    return service.unactivate(notice);
                } catch (IOException ex) {
                    log.warnf("Error attempting unactivation of key \"%s\".", key, ex);
                }
                // Reached only when the service call threw an IOException.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error unactivating");
                return null;
            }
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Key not found");
            return null;
        }

        // Only the offline branch gets here, after its body has been written.
        return null;
    }

    /**
     * The key is stored exactly as sent in the body; unlike leasedUnactivate, this path does not
     * apply normalizeKey.
     */
    private ResponseRecord leasedActivate(RequestContext req, HttpServletResponse response) throws Exception {
        LeasedLicenseConfig newLicenseConfig;
        try {
            newLicenseConfig = gson.fromJson(req.readBody(), LeasedLicenseConfig.class);
        } catch (Exception ex) {
            // A parse failure both sends a 500 carrying the exception's text and returns a failed
            // record; the exception is logged at info level.
            String message = "Unable to parse body of POST to leased activation endpoint";
            log.info(message, ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
            return new ResponseRecord(false, message);
        }

        LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
        LeasedActivationStrategy leasedActivation = licenseManager.getLeasedActivation();

        // setConfig replaces the old config as a whole. The merge in addLicenseToConfig is what
        // keeps the other leased licenses.
        LeasedActivationStrategyConfig newConfig = addLicenseToConfig(leasedActivation, newLicenseConfig, true);
        leasedActivation.setConfig(newConfig);

        return new ResponseRecord(true, String.format("Successfully set up license key %s for leased activation", newLicenseConfig.getLicenseKey()));
    }

    /**
     * Builds a new config rather than editing the current one. With append, existing entries whose
     * key matches the new key ignoring case are dropped and the new entry is added last, so each
     * key appears once. Example: existing [AAAA-1111, bbbb-2222] plus new BBBB-2222 gives
     * [AAAA-1111, BBBB-2222]. Without append, or when no config exists yet, the result holds only
     * the new entry.
     */
    private LeasedActivationStrategyConfig addLicenseToConfig(
            LeasedActivationStrategy strategy,
            LeasedLicenseConfig newLicenseConfig,
            boolean append
    ) {
        if (append) {
            // if there's already a config, copy in it's licenses (minus same key)
            return strategy.getConfig()
                    .map(config ->  {
                            // Collectors.toList is used instead of Stream.toList because the list
                            // is added to on the next line, and Stream.toList returns an
                            // unmodifiable list.
                            List<LeasedLicenseConfig> newLicenses = config.getLicenses().stream()
                                    .filter(license -> !StringUtils.equalsIgnoreCase(
                                            license.getLicenseKey(), newLicenseConfig.getLicenseKey())) // filter out old copy of any already-present key
                                    .collect(Collectors.toList());
                            newLicenses.add(newLicenseConfig);
                            return new LeasedActivationStrategyConfig(newLicenses);
                    })
                    // no config yet
                    .orElseGet(() -> new LeasedActivationStrategyConfig(List.of(newLicenseConfig)));
        } else {
            return new LeasedActivationStrategyConfig(List.of(newLicenseConfig));
        }
    }

    /**
     * Ends the lease session remotely, then removes the key from the stored config whether or not
     * that succeeded. A failed termination therefore yields a 500 status with the error message
     * while the key is still dropped locally.
     */
    private ResponseRecord leasedUnactivate(String rawKey, HttpServletResponse response) throws Exception {
        LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
        LeasedActivationStrategy leasedActivation = licenseManager.getLeasedActivation();

        String resultMessage = null;
        // Normalized before both the session call and the config filter; for example, ' abcd1234 '
        // becomes 'ABCD-1234'. An invalid key throws here, before any state changes.
        String licenseKey = normalizeKey(rawKey);
        // Stays true, with a null message, when termination succeeds, so a successful record
        // carries no text.
        boolean success = true;

        SessionTerminationResponse.Wrapper sessionTerminationResponseWrapper = leasedActivation.terminateSession(licenseKey);

        if (!sessionTerminationResponseWrapper.isSuccess()) {
            ErrorResponse errorResponse = sessionTerminationResponseWrapper.getErrorResponse();
            // setStatus is used rather than sendError, so the ResponseRecord below is still
            // rendered as the body alongside the 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            resultMessage = errorResponse.getMessage();
            success = false;
        }

        // Filters the stored entries against the normalized key, ignoring case. An entry stored as
        // 'abcd-1234' matches, but one stored without the dash would not match 'ABCD-1234'. A
        // missing config gives an empty list.
        List<LeasedLicenseConfig> newLicenseList = leasedActivation.getConfig()
                .map(LeasedActivationStrategyConfig::getLicenses)
                .map(licenses ->
                         licenses.stream()
                                .filter(license -> !StringUtils.equalsIgnoreCase(license.getLicenseKey(), licenseKey))
                                .toList()
                )
                .orElse(Collections.<LeasedLicenseConfig>emptyList());

        // An empty remainder clears the config to null instead of storing a config with no
        // licenses. This covers both removing the last key and having had no config at all.
        if (newLicenseList.isEmpty()) {
            // clear config
            leasedActivation.setConfig(null);
        } else {
            LeasedActivationStrategyConfig newConfig = new LeasedActivationStrategyConfig(newLicenseList);
            leasedActivation.setConfig(newConfig);
        }

        return new ResponseRecord(success, resultMessage);
    }

    private ResponseRecord testLeasedLicenseServerConnectivity(RequestContext req, HttpServletResponse response) {
        LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
        LeasedActivationStrategy leasedActivation = licenseManager.getLeasedActivation();

        // The whole result is lowercased once here, so the returned messages are lowercase as well
        // and the later toLowerCase calls change nothing.
        String testResponse = leasedActivation.testLeasedLicenseServerConnectivity().toLowerCase();

        // An empty result skips both word checks and ends in the 500 branch.
        if (!testResponse.isEmpty()) {
            if (testResponse.toLowerCase().contains("success")) {
                // 'success' is tested before 'fail', so text containing both words is treated as
                // success. The message drops the first nine characters of the text here and the
                // first six in the fail branch.
                return new ResponseRecord(true, testResponse.substring(9));
            } else if (testResponse.toLowerCase().contains("fail")) {
                // A check that returns failure text is reported as 503 with a record body.
                response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                return new ResponseRecord(true, testResponse.substring(6));
            }
        }

        // Text containing neither word ends here with 500 and no record.
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return null;
    }

    /**
     * Accepts keys with or without dashes and surrounding whitespace, and on success returns the
     * uppercase XXXX-XXXX form. Example: ' ab-cd-12-34 ' strips to 'ab-cd-12-34', loses its dashes
     * to become 'abcd1234', uppercases to 'ABCD1234', and is returned as 'ABCD-1234'.
     */
    private static String normalizeKey(String key) throws IllegalArgumentException {
        String stripped = StringUtils.remove(StringUtils.strip(key), '-').toUpperCase();

        // Length is checked after dash removal, so the count and position of dashes in the input
        // do not matter; only the eight remaining characters count.
        if (stripped.length() != 8) {
            throw new IllegalArgumentException("Invalid license key length");
        }

        // StringUtils.isAlphanumeric accepts any Unicode letter or digit, not only ASCII ones.
        if (!StringUtils.isAlphanumeric(stripped)) {
            throw new IllegalArgumentException("Invalid license key chars");
        }

        // Splits the eight characters four and four around a single dash.
        return String.format("%s-%s", stripped.substring(0, 4), stripped.substring(4, 8));
    }

    /**
     * OpenAPI schema for a license object, used as the 200 body of the activate and reactivate
     * routes. It nests two arrays: top-level restrictions and per-module restrictions, with each
     * item described as a pair of string fields.
     */
    private static JsonObject licenseSchema() {
        return builder()
                .property("licenseVersion", JsonType.INTEGER, "License version.")
                .property("cdkey",
                        (SchemaUtil.Builder schema) -> schema
                                .type(JsonType.STRING)
                                .description("The license key.")
                                .nonSecret(true))
                .property("systemHash", JsonType.STRING, "Deprecated, system identifier for legacy licenses.")
                .property("systemId", JsonType.STRING, "System identifier for new licenses.")
                .property("platformVersion", JsonType.INTEGER, "The platform version this key applies to.")
                .property("restrictions",
                        (SchemaUtil.Builder sub) -> sub.type(JsonType.ARRAY)
                                .items(res -> res.property("developer", JsonType.STRING)
                                        .property("value", JsonType.STRING)))
                .property("modules",
                        (SchemaUtil.Builder sub) -> sub.type(JsonType.ARRAY)
                                .items(mod -> mod.property("name", JsonType.STRING, "The module ID.")
                                        .property("version", JsonType.INTEGER, "The version of this module.")
                                        .property("restrictions",
                                                (SchemaUtil.Builder subsub) -> subsub.type(JsonType.ARRAY)
                                                        .items(modres -> modres.property("name", JsonType.STRING)
                                                                .property("value", JsonType.STRING)))))
                .build();
    }

    /**
     * Shared body for the offline activation, leased and connectivity routes, serialized by the
     * shared Gson as success and message. The message is null for a successful leased
     * unactivation.
     */
    private record ResponseRecord(
            @Description("Whether the request was successful.")
            boolean success,
            @Nullable
            @Description("Optional. Message included with the response.")
            String message
    ) {
    }
}
