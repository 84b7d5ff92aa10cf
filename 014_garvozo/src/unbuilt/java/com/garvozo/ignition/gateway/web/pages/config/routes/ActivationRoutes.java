/*
 * Mounts the HTTP data routes that activate and unactivate licenses, each restricted to the
 * configuration section. Online hardware activation builds an ActivationRequest from the key and
 * the system info, sends it through ActivationServiceCalls, decodes the returned license and
 * applies it through the license manager's hardware activation, then returns the license as XML.
 * The offline variants write the base64 request or unactivation notice into the response for the
 * user to carry elsewhere. receiveOfflineActivation applies an uploaded license file. Leased
 * activation replaces or edits the leased strategy's list of license configs. All routes share the
 * Gson instance, the service client and the GatewayContext's license manager.
 */
package com.garvozo.ignition.gateway.web.pages.config.routes;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.licensing.BaseLicense;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.SystemInfo;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.licensing.ActivationRequest;
import com.garvozo.ignition.gateway.licensing.HardwareActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategy;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig.LeasedLicenseConfig;
import com.garvozo.ignition.gateway.licensing.LicenseEditionMismatchException;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.ResponseCode;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.json.JSONException;

public class ActivationRoutes {
    private final LoggerEx log = LoggerEx.newBuilder().build("gateway.routes.config.Activation");
    private final GatewayContext context;
    /**
     * Serves both as the JSON renderer for the routes and as the parser for leased-license bodies.
     * The JWK adapters use PUBLIC_ONLY output control, so only the public parts of keys are
     * written.
     */
    private final Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(JsonWebKey.class, new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
        .registerTypeHierarchyAdapter(PublicJsonWebKey.class, new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.PUBLIC_ONLY))
        .registerTypeAdapter(LeasedLicenseConfig.class, new LeasedActivationStrategyConfig.GsonAdapter(false))
        .create();

    private final ActivationServiceCalls service = new ActivationServiceCalls();

    ActivationRoutes(GatewayContext context) {
        this.context = context;
    }

    /**
     * Routes that declare an HTTP method are wrapped in activeRoute, while those without one use
     * CONFIG_SECTION directly. Handlers that write their own body or error return null.
     */
    public void mount(RouteGroup routes) {
        // Reports whether the activation service can be reached, rendered as JSON.
        routes.newRoute("/activation/is-online")
            .handler((req, res) -> service.isAccessible())
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();

        routes.newRoute("/activation/reactivate/:key")
            .method(HttpMethod.PUT)
            .handler((req, res) -> activate(req, res, false, true))
            .type("text/xml")
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/activation/activate/:key")
            .method(HttpMethod.PUT)
            .handler((req, res) -> activate(req, res, false, false))
            .type("text/xml")
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/activation/offline/activate-request/:key")
            .handler((req, res) -> activate(req, res, true, false))
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();

        routes.newRoute("/activation/offline/activate")
            .method(HttpMethod.POST)
            .handler(this::receiveOfflineActivation)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/activation/unactivate/:key")
            .method(HttpMethod.DELETE)
            .handler((req, res) -> unactivate(req, res, false))
            .renderer(gson::toJson)
            .type("application/json")
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .mount();

        routes.newRoute("/activation/offline/unactivate/:key")
            .handler((req, res) -> unactivate(req, res, true))
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .mount();

        routes.newRoute("/leased-activation/activate")
            .handler(this::leasedActivate)
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .method(HttpMethod.POST)
            .nocache()
            .mount();

        routes.newRoute("/leased-activation/unactivate/:key")
            .handler((req, res) -> leasedUnactivate(req.getParameter("key")))
            .restrict(WicketAccessControl.activeRoute(WicketAccessControl.CONFIG_SECTION))
            .method(HttpMethod.DELETE)
            .nocache()
            .mount();
    }

    /**
     * Casts to LicenseManagerImpl to reach the hardware and leased strategies. Any other
     * LicenseManager implementation fails here with a ClassCastException.
     */
    private LicenseManagerImpl manager() {
        return (LicenseManagerImpl) context.getLicenseManager();
    }

    private String receiveOfflineActivation(RequestContext request, HttpServletResponse response) throws IOException, ServletException {
        HttpServletRequest httpRequest = request.getRequest();
        Part part = httpRequest.getPart("file");

        // Reject uploads larger than 512 KiB
        if (part.getSize() > 524288L) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "License file too large");
            return null;
        }

        byte[] licenseFileBytes = IOUtils.toByteArray(part.getInputStream());

        try {
            BaseLicense license = (BaseLicense) manager().getHardwareActivation().activate(licenseFileBytes);
            // On success the user is sent back to the licensing page with the applied CD key in
            // the query string.
            response.sendRedirect("/web/config/system.licensing?success=true&key=" + license.getCDKey());
            return null;
        } catch (LicenseEditionMismatchException ex) {
            log.warnf("Error applying new license.", ex);

            response.sendRedirect("/web/config/system.licensing?success=false");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unable to apply edge license to standard gateway.");
            return null;
        } catch (Exception ex) {
            log.warnf("Error applying new license.", ex);

            response.sendRedirect("/web/config/system.licensing?success=false");
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Unable to apply license.");
            return null;
        }
    }

    /**
     * Checks for an exact CDKey match against every license the hardware activation currently
     * holds.
     */
    private boolean isLicensedAlready(CDKey key) {
        HardwareActivationStrategy manager = manager().getHardwareActivation();
        return manager.getLicenses().stream().anyMatch(license -> license.getCDKey().equals(key));
    }

    private String activate(RequestContext request, HttpServletResponse response, boolean offline, boolean reactivate) throws IOException {
        // The key arrives URL-encoded in the path, so it is decoded as UTF-8 before the CDKey is
        // built.
        String keyString = URLDecoder.decode(request.getParameter("key"), StandardCharsets.UTF_8);
        CDKey key = new CDKey(keyString);

        ActivationRequest activationRequest;
        try {
            // Building the request needs the system id and details. If gathering them fails, the
            // route answers 500 without contacting the service.
            SystemInfo si = SystemInfo.get();
            activationRequest = new ActivationRequest(key, si.getSystemId(), si.getSystemDetails());
        } catch (Exception e) {
            log.warnf("Error creating activation request for key %s", key, e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Activation failed.");
            return null;
        }

        if (offline) {
            // If the key is already installed locally, the offline request is flagged as a reload.
            if (isLicensedAlready(key)) {
                activationRequest.setReload(true);
            }

            // The Content-Disposition header makes the browser download the base64 request as
            // activation_message.txt instead of showing it.
            response.setContentType("text/plain");
            response.setHeader("Content-Disposition", "attachment;filename=activation_message.txt");
            IOUtils.write(activationRequest.toBase64(), response.getWriter());
            return null;
        } else {
            byte[] licenseFileBytes;
            try {
                ActivationServiceCalls.ActivationResponse activationResponse;

                // A reactivation uses the service's reload call, and a first activation uses
                // activate. Both return the same response type.
                if (reactivate) {
                    activationResponse = service.reload(activationRequest);
                } else {
                    activationResponse = service.activate(activationRequest);
                }

                if (!activationResponse.isSuccess()) {
                    log.warnf("Activation request failed. %s", activationResponse);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            String.format("Activation failed. %s", activationResponse));
                    return null;
                } else {
                    // A successful response carries the license file as base64, which is decoded
                    // here and applied in the next block.
                    licenseFileBytes = Base64.decode(activationResponse.getData());
                }
            } catch (JSONException ex) {
                log.warnf("Unexpected json exception attempting activation", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Unexpected json exception attempting activation");
                return null;
            } catch (IOException ex) {
                log.warnf("Error trying to contact the online activation service. The gateway may be offline.", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Error trying to contact the online activation service. The gateway may be offline.");
                return null;
            }

            // The applied license is serialized as XML and returned as the route body, matching
            // the text/xml type set at mounting. new String decodes the bytes with the platform
            // default charset.
            try {
                BaseLicense license = (BaseLicense) manager().getHardwareActivation().activate(licenseFileBytes);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                license.writeXml(out);
                return new String(out.toByteArray());
            } catch (LicenseEditionMismatchException ex) {
                log.warn("License mismatch", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
                return null;
            } catch (Exception ex) {
                log.warn("Error applying new license.", ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unable to apply license.");
                return null;
            }
        }
    }

    /**
     * The license is removed locally first and the service is notified afterwards. If notification
     * fails, the local license is already gone. An empty Optional from unactivate means the key
     * was not installed and yields "Key not found".
     */
    private ResponseCode unactivate(RequestContext request, HttpServletResponse response, boolean offline) throws IOException {
        String keyString = URLDecoder.decode(request.getParameter("key"), StandardCharsets.UTF_8);
        CDKey key = new CDKey(keyString);

        boolean success;
        try {
            success = manager().getHardwareActivation().unactivate(key).isPresent();
        } catch (Exception ex) {
            log.warnf("An un-activation attempt of key %s failed.", key, ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unactivation failed");
            return null;
        }

        if (success) {
            UnactivationNotice notice;

            try {
                SystemInfo si = SystemInfo.get();
                notice = new UnactivationNotice(key, si.getSystemId(), si.getSystemDetails());
            } catch (Exception e) {
                log.warnf("Unable to create UnactivationNotice during unactivation of key %s", key);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unactivation failed");
                return null;
            }

            // In offline mode the base64 notice is written as the response body and the service is
            // not called.
            if (offline) {
                IOUtils.write(notice.toBase64(), response.getWriter());
                return null;
            }

            try {
                ActivationServiceCalls.ActivationResponse unact = service.unactivate(notice);
                // The service's response code is rendered as JSON by the route's gson renderer.
                return unact.getResponseCode();
            } catch (JSONException | IOException ex) {
                log.warnf("Error attempting unactivation of key \"%s\".", key, ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error unactivating");
                return null;
            }
        } else {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Key not found");
            return null;
        }
    }

    /**
     * Parses the posted JSON into a LeasedLicenseConfig. A parse failure answers 500 with the
     * exception text, and the existing leased config is left unchanged.
     */
    private Void leasedActivate(RequestContext req, HttpServletResponse response) throws Exception {
        LeasedLicenseConfig newLicenseConfig;

        try {
            newLicenseConfig = gson.fromJson(req.readBody(), LeasedLicenseConfig.class);
        } catch (Exception ex) {
            log.info("Unable to parse body of POST to /data/config/leased-activation/activate", ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.toString());
            return null;
        }

        LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
        LeasedActivationStrategy leasedActivation = licenseManager.getLeasedActivation();

        // With append false, the new config holds only the posted license, replacing every leased
        // license configured before.
        LeasedActivationStrategyConfig newConfig = addLicenseToConfig(leasedActivation, newLicenseConfig, false);
        leasedActivation.setConfig(newConfig);

        return null;
    }

    /**
     * In append mode, any existing entry whose key matches the new one ignoring case is dropped
     * before the new one is added. For example, [AAAA-1111, bbbb-2222] plus BBBB-2222 gives
     * [AAAA-1111, BBBB-2222]. With no current config, or with append false, the result is a
     * single-entry config.
     */
    private LeasedActivationStrategyConfig addLicenseToConfig(LeasedActivationStrategy strategy, LeasedLicenseConfig newLicenseConfig, boolean append) {
        if (append) {
            return strategy.getConfig().map(config -> {
                List<LeasedLicenseConfig> newLicenses = new ArrayList<>(
                    config.getLicenses().stream()
                        .filter(license -> !StringUtils.equalsIgnoreCase(license.getLicenseKey(), newLicenseConfig.getLicenseKey()))
                        .collect(Collectors.toList()));

                newLicenses.add(newLicenseConfig);
                return new LeasedActivationStrategyConfig(newLicenses);
            }).orElseGet(() -> new LeasedActivationStrategyConfig(List.of(newLicenseConfig)));
        } else {
            return new LeasedActivationStrategyConfig(List.of(newLicenseConfig));
        }
    }

    /**
     * The raw path key is normalized first, so an invalid key throws IllegalArgumentException out
     * of the handler before the config is touched. Matching entries are removed ignoring case. If
     * no licenses remain, or none were configured, the config is set to null instead of an empty
     * list.
     */
    private Void leasedUnactivate(String rawKey) throws Exception {
        LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
        LeasedActivationStrategy leasedActivation = licenseManager.getLeasedActivation();
        String licenseKey = normalizeKey(rawKey);

        List<LeasedLicenseConfig> newLicenseList =
            leasedActivation.getConfig()
                .map(LeasedActivationStrategyConfig::getLicenses)
                .map(licenses -> licenses.stream()
                    .filter(license -> !StringUtils.equalsIgnoreCase(license.getLicenseKey(), licenseKey))
                    .collect(Collectors.toList()))
                .orElse(Collections.emptyList());

        if (newLicenseList.isEmpty()) {
            leasedActivation.setConfig(null);
        } else {
            leasedActivation.setConfig(new LeasedActivationStrategyConfig(newLicenseList));
        }

        return null;
    }

    /**
     * Strips surrounding whitespace, removes dashes and upper-cases the key. The result must be
     * exactly 8 alphanumeric characters, and it is returned as two groups of four. For example, "
     * abcd-1234 " becomes "ABCD1234" and then "ABCD-1234", while "ab-cd" becomes "ABCD" with
     * length 4 and is rejected. A null key reaches toUpperCase as null and throws
     * NullPointerException.
     */
    private static String normalizeKey(String key) throws IllegalArgumentException {
        String stripped = StringUtils.remove(StringUtils.strip(key), '-').toUpperCase();
        if (stripped.length() != 8) {
            throw new IllegalArgumentException("Invalid license key length");
        } else if (!StringUtils.isAlphanumeric(stripped)) {
            throw new IllegalArgumentException("Invalid license key chars");
        } else {
            return String.format("%s-%s", stripped.substring(0, 4), stripped.substring(4, 8));
        }
    }
}
