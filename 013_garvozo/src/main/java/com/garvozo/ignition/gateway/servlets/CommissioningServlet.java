/*
 * Serves a browser wizard that runs while the gateway is stopped and still needs commissioning.
 * GET requests are routed by path info through getUrlMap to page, asset, status and per-step
 * handlers. POSTs to /post-step are routed by the body's "id" step through postUrlMap. Step
 * handlers read and update the shared CommissioningContext singleton: they store values in its
 * commissioning resources and remove each completed step from its needs-commissioning set. A final
 * "finished" post, allowed only once no steps remain and the gateway is STOPPED, saves the context
 * and may resume startup. The routing and favicon maps are static but are filled by the
 * constructor, so they stay empty until an instance is built.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.functional.FragileBiConsumer;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.SecureRandomProvider;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.commissioning.resources.CommissioningResource;
import com.garvozo.ignition.gateway.commissioning.resources.LicenseAgreementResource;
import com.garvozo.ignition.gateway.commissioning.resources.ModuleCommissionResource;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;
import com.garvozo.ignition.gateway.licensing.LeasedActivationCommissioner;
import com.garvozo.ignition.gateway.licensing.LeasedActivationProtocolContext;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http.LeasedActivationHttpClient;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ErrorResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;
import com.garvozo.ignition.gateway.modules.ResourceLocator;
import com.garvozo.ignition.gateway.system.SystemManagerImpl;

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.jose4j.jwk.PublicJsonWebKey;

public final class CommissioningServlet extends HttpServlet {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;
    /**
     * Sub-logger of the commissioning logger, so messages from this servlet are grouped with other
     * commissioning output; it is also handed to each leased activation commissioner.
     */
    private final LoggerEx logger = new LoggerEx.Builder().build(CommissioningContext.class).createSubLogger(getClass());
    private static final String DOT_CHAR = ".";
    /**
     * Compared with the request content type by exact string equality in doPost, so a header such
     * as "application/json; charset=utf-8" does not match and is rejected with 400.
     */
    private static final String APP_JSON = "application/json";
    private static final String MALFORMED_RESPONSE = "Malformed body sent";
    /**
     * Charset name string, used for both response encodings and byte conversions so declared and
     * actual encodings agree.
     */
    private static final String UTF_8 = StandardCharsets.UTF_8.name();

    /**
     * Exact request paths that getStaticAsset serves; the constructor registers each one. A
     * /res/sys path not listed here falls back to the "/res" segment in doGet, which is
     * unregistered, so the request is redirected to /welcome.
     */
    private static final List<String> COMMISSIONING_STATIC_ASSETS = Arrays.asList("/res/sys/css/index-page.css", "/res/sys/js/unsupported-browser/unsupported-browser.js",
        "/res/sys/js/system.min.js", "/res/sys/js/amd.min.js", "/res/sys/js/named-register.min.js", "/res/sys/js/dompurify.js",
        "/res/sys/js/react.js", "/res/sys/js/react-dom.js", "/res/sys/js/remix-router.js", "/res/sys/js/react-router.js",
        "/res/sys/js/react-router-dom.js", "/res/sys/js/react-hook-form.js", "/res/sys/js/hook-form-resolvers.js",
        "/res/sys/js/hook-form-yup-resolvers.js", "/res/sys/js/react-redux.js", "/res/sys/js/redux-toolkit.js",
        "/res/sys/js/numeral.js", "/res/sys/js/luxon.amd.min.js", "/res/sys/js/IgnitionWebUi.js",
        "/res/sys/js/IgnitionGatewayLib.js", "/res/sys/js/ignition-icons.umd.js", "/res/sys/js/commissioner/commissioner.js",
        "/res/sys/logos/IgnitionLogo.svg", "/res/sys/img/blankStateDefault.svg", "/res/sys/icons/browser/chrome-color.svg",
        "/res/sys/icons/browser/chrome-gray.svg", "/res/sys/icons/browser/firefox-color.svg", "/res/sys/icons/browser/firefox-gray.svg",
        "/res/sys/icons/browser/edge-color.svg", "/res/sys/icons/browser/edge-gray.svg", "/res/sys/icons/browser/safari-color.svg",
        "/res/sys/icons/browser/safari-gray.svg", "/res/sys/img/authentication/unauthorized.png", "/res/sys/fonts/NotoSans/noto-sans-v8-latin-regular.ttf", "/res/sys/fonts/NotoSans/noto-sans-v8-latin-medium.ttf");

    /**
     * Output format for license text, taken from the "format" query parameter through valueOf, so
     * only the exact upper-case names are accepted.
     */
    public enum ReturnFormat {
        HTML, JSON
    }
    /**
     * Path-info to handler table for GET; also holds first-segment keys such as "/favicons" that
     * doGet falls back to for longer paths.
     */
    private static final Map<String, FragileBiConsumer<HttpServletRequest, HttpServletResponse, Throwable>> getUrlMap = new HashMap<>();
    /**
     * Handlers for /get-step, keyed by the step named in the "step" query parameter.
     */
    private static final Map<CommissioningContext.StepType, FragileBiConsumer<HttpServletRequest, HttpServletResponse, Throwable>> stepMap = new EnumMap<>(CommissioningContext.StepType.class);
    /**
     * Handlers for /post-step bodies, keyed by the step in the body's "id" field; the finished
     * step is handled separately in doPost.
     */
    private static final Map<CommissioningContext.StepType, FragileBiConsumer<HttpServletResponse, JsonObject, Throwable>> postUrlMap = new EnumMap<>(CommissioningContext.StepType.class);

    /**
     * Requested favicon file name to edition-specific file name, one map per edition, consulted by
     * getFavicon.
     */
    private static final Map<String, String> faviconEdgeMap = new HashMap<>();
    private static final Map<String, String> faviconMakerMap = new HashMap<>();
    private static final Map<String, String> faviconCloudMap = new HashMap<>();

    /**
     * Locator whose module lookup always returns empty; streamResource asks it for paths under the
     * "sys" key.
     */
    private static final ResourceLocator RESOURCE_LOCATOR = new ResourceLocator(moduleId -> Optional.empty());

    /**
     * Default target for any GET path with no handler, including after the first-segment fallback.
     */
    private void redirectToWelcome(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(response.encodeRedirectURL("/welcome"));
    }


    /**
     * The step name comes from the "step" query parameter, not from the path.
     */
    private void handleGetStep(HttpServletRequest request, HttpServletResponse response) {
        String query = request.getParameter("step");
        handleStep(request, response, query);
    }

    /**
     * valueOf throws for a null or unrecognised step name; the catch below turns that into a 500,
     * while a valid step with no stepMap entry (such as finished) gets the 400 default handler.
     */
    private void handleStep(HttpServletRequest request, HttpServletResponse response, String key) {
        try {
            CommissioningContext.StepType type = CommissioningContext.StepType.valueOf(key);
            stepMap.getOrDefault(type, (req, resp) -> response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown Query sent")).accept(request, response);

        } catch (Throwable t) {
            // A failure while sending the error can only be logged, since there is no other
            // channel left to the client.
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ioe) {
                logger.error("Error issuing response from server", ioe);
            }
        }
    }

    /**
     * Handlers are looked up by exact path first; for a miss, the first path segment is tried. For
     * example, "/favicons/favicon-16x16.png" splits into "", "favicons" and "favicon-16x16.png",
     * so the key becomes "/favicons" and getFavicon runs. A path such as "/foo/bar" becomes
     * "/foo", which is unregistered and redirects.
     */
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            String key = request.getPathInfo();
            if (!getUrlMap.containsKey(key)) {
                // Fall back to the first path segment, e.g. /favicons/<name>
                String[] parts = key.split("/");
                if(parts.length > 1) {
                  key = "/" + parts[1];
                }
            }
            // Any Throwable from a handler, including unchecked ones, ends in the 500 branch
            // below.
            getUrlMap.getOrDefault(key, this::redirectToWelcome).accept(request, response);
        } catch (Throwable t) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ioe) {
                logger.error("Error issuing response from server", ioe);
            }
        } finally {
            // Flushing in finally commits whatever a handler wrote, on both success and error
            // paths; flush failures are deliberately ignored.
            try {
                response.getOutputStream().flush();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Only JSON posts to /post-step do anything; other paths with the right content type fall
     * through with no body and the container's default status.
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            if (!APP_JSON.equals(request.getContentType())) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
                return;
            }
            String path = request.getPathInfo();
            if ("/post-step".equals(path)) {
                JsonObject object = readJson(request);
                // An "id" that is not a step name makes valueOf throw; this is an Exception and so
                // is answered with 400 by the first catch.
                CommissioningContext.StepType name = CommissioningContext.StepType.valueOf(object.get("id").getAsString());
                // The finished step is checked before the table because it needs the request as
                // well as the response.
                if (CommissioningContext.StepType.finished.equals(name)) {
                    handleFinish(object, request, response);
                } else if (postUrlMap.containsKey(name)) {
                    postUrlMap.get(name).accept(response, object);
                }
            }
        } catch (Exception e) {
            try {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
            } catch (Exception ex) {
                logger.errorf("Unable to send error response %d: '%s'", HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE, ex);
            }
        } catch (Throwable t) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (Exception ex) {
                logger.errorf("Unable to send error response %d", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
            }
        } finally {
            try {
                response.getOutputStream().flush();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the resource path from the last dot in the path info. "/welcome" has no dot and gives
     * "html/commissioner/commissioner.html". A fallback path such as "/welcome/app.js" gives
     * extension ".js" and so "js/commissioner/commissioner.js".
     */
    private void welcomePage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        String fileExtension = path.contains(DOT_CHAR) ? path.substring(path.lastIndexOf(DOT_CHAR)) : ".html";
        String url = "commissioner";
        response.setCharacterEncoding(UTF_8);
        String resourcePath = String.format("%s/commissioner/%s%s", fileExtension.replace(DOT_CHAR, ""), url, fileExtension);
        streamResource(request, response, resourcePath);
    }


    /**
     * Correctly handles routing data for the static resources required by commissioning (js, css, svg, etc.)
     */
    private void getStaticAsset(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();

        streamResource(request, response, path.replaceFirst("/res/sys/", ""));
    }

    /**
     * Edition checks run in a fixed order of edge, then maker, then cloud, and either the running
     * edition or the "edition" query value can select each one. On a maker gateway, a request with
     * ?edition=edge therefore gets the edge logo. With no match, the default logo is kept.
     */
    private void getLogo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String resourcePath = "img/commissioner/ignition-inverse-sans-byline.svg";

        String queryEdition = request.getParameter("edition");

        if(PlatformEdition.isEdge() || Objects.equals("edge", queryEdition)) {
            resourcePath = "img/commissioner/ignition-edge-logo-inverse.png";
        } else if (PlatformEdition.isMaker() || Objects.equals("maker", queryEdition)) {
            resourcePath = "img/commissioner/ignition-maker-logo.png";
        } else if (PlatformEdition.isCloud() || Objects.equals("cloud", queryEdition)) {
            resourcePath = "img/commissioner/ignition-cloud-logo-inverse.svg";
        }

        streamResource(request, response, resourcePath);
    }

    /**
     * Chooses an edition-specific animation; cloud has no branch here, so it gets the default
     * animation.
     */
    private void getGatewayStartingImage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String imagePath = "img/commissioner/starting-animation.gif";

        if(PlatformEdition.isEdge()) {
            imagePath =  "img/commissioner/starting-animation-edge.gif";
        } else if (PlatformEdition.isMaker()) {
            imagePath =  "img/commissioner/starting-animation-maker.gif";
        }

        // Marks the image cacheable for a week (604800 seconds), so browsers do not fetch it again
        // on each status poll.
        response.addHeader("Cache-Control", "public, max-age=604800, immutable");

        streamResource(request, response, imagePath);
    }

    private void getFavicon(HttpServletRequest request, HttpServletResponse response) throws IOException {
      // Expects "/favicons/<name>", so the name is at index 2 after the leading empty segment. A
      // bare "/favicons" has no index 2; the resulting exception becomes a 500 in doGet.
      String[] pathArray = request.getPathInfo().split("/");
    
      String favicon = pathArray[2];
  
      // For edge, maker and cloud, known names are swapped for edition files and unknown names
      // fall back to that edition's 32x32 icon; on any other edition, the requested name is used
      // unchanged.
      if (PlatformEdition.isEdge()) {
        favicon = faviconEdgeMap.getOrDefault(favicon, "favicon-edge-32x32.png"); 
      }
      else if (PlatformEdition.isMaker()) {
        favicon = faviconMakerMap.getOrDefault(favicon, "favicon-maker-32x32.png"); 
      }
      else if (PlatformEdition.isCloud()) {
        favicon = faviconCloudMap.getOrDefault(favicon, "favicon-cloud-32x32.png"); 
      }

      String resourcePath =  "img/favicon/" + favicon;

      streamResource(request, response, resourcePath);
    }

    /**
     * Gives the wizard its initial state: the context's step map as a JSON object, the edition
     * string and whether IA is reachable.
     */
    private void bootStrapDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(APP_JSON);
        response.setCharacterEncoding(UTF_8);
        ServletOutputStream out = response.getOutputStream();
        Map<String, String> steps = CommissioningContext.get().getSteps();
        String edition = CommissioningUtils.getEditionString();

        JsonObject json = new JsonObject();
        JsonObject stepsObj = new JsonObject();
        steps.forEach(stepsObj::addProperty);

        json.add("steps", stepsObj);
        json.addProperty("edition", edition);

        json.addProperty("canReachIA", CommissioningUtils.canReachIA());

        out.print(json.toString());
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Looks up a license resource by the "name" parameter, which defaults to an empty key when
     * absent. A non-license resource under that name fails the cast, and an unknown "format" fails
     * valueOf; both propagate to handleStep and become 500.
     */
    private void getLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String eula;
        String name = "";
        if (request.getParameter("name") != null) {
            name = request.getParameter("name");
        }

        ReturnFormat returnFormat = ReturnFormat.HTML;

        if (request.getParameter("format") != null) {
            returnFormat = ReturnFormat.valueOf(request.getParameter("format"));

        }

        LicenseAgreementResource resource = (LicenseAgreementResource) CommissioningContext.get().getCommissioningResources().get(name);

        if (resource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The License Agreement doesn't need to be retrieved.");
            return;
        }

        try {
            eula = resource.getLicense(returnFormat);
        } catch (Exception e) {
            eula = "";
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The License Agreement could not be retrieved from the gateway.");
        }
        if (returnFormat == ReturnFormat.HTML) {
            response.setContentType("text/html");
            response.getOutputStream().write(eula.getBytes(UTF_8));
        } else if (returnFormat == ReturnFormat.JSON) {
            // JSON responses also carry the resource's name and title, through sendLicenseJson.
            sendLicenseJson(response, resource.getName(), resource.getTitle(), eula);
        }
    }

    /**
     * Has three modes chosen by "type" with a non-null moduleId. "license" streams the module's
     * license HTML straight to the response. "certificate" writes the certificate as JSON.
     * Anything else reports which modules still need a license or a certificate fingerprint.
     */
    private void getModules(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ModuleCommissionResource resource = (ModuleCommissionResource) CommissioningContext.get().getCommissioningResources().get("modules");
        if (resource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The License Agreement doesn't need to be retrieved.");
            return;
        }

        String moduleId = request.getParameter("moduleId");
        String type = request.getParameter("type");

        if ("license".equalsIgnoreCase(type) && moduleId != null) {
            response.setContentType("text/html");
            try {
                resource.getLicense(moduleId, response.getOutputStream());
            } catch (ModuleCommissionResource.ModuleResourceException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "The License Agreement could not be retrieved from the gateway.");
            }
        } else if ("certificate".equalsIgnoreCase(type) && moduleId != null) {
            response.setContentType(APP_JSON);
            try {
                response.getOutputStream().write(CommissioningUtils.GSON.toJson(resource.getCertificate(moduleId)).getBytes(UTF_8));
            } catch (ModuleCommissionResource.ModuleResourceException e) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "The Certificate could not be retrieved from the gateway.");
            }
        } else {
            response.setContentType(APP_JSON);
            // Serialises a two-key map, so the body looks like {"license": ..., "certificate":
            // ...} with whatever the resource returns for each.
            response.getOutputStream().write(CommissioningUtils.GSON.toJson(CommissioningUtils.GSON.toJsonTree(Map.of("license", resource.getNeedLicense(), "certificate", resource.getNeedCertFingerprint()))).getBytes(UTF_8));
        }
    }

    /**
     * Deserialises the "data" object into the accepted-modules record. The step is removed from
     * the needs-commissioning set only if both parsing and setAccepted succeed; any failure is
     * reported as a malformed body.
     */
    private void postModules(HttpServletResponse response, JsonObject object) throws IOException {
        ModuleCommissionResource resource = (ModuleCommissionResource) CommissioningContext.get().getCommissioningResources().get("modules");
        if (resource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The License Agreement doesn't need to be retrieved.");
            return;
        }

        try {
            ModuleCommissionResource.ModulesAcceptedData post = CommissioningUtils.GSON.fromJson(object.getAsJsonObject("data"), ModuleCommissionResource.ModulesAcceptedData.class);
            response.setStatus(HttpServletResponse.SC_CREATED);
            resource.setAccepted(post);
            CommissioningContext.get().removeFromNeedsCommissioning("modules");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    /**
     * Reads data.edition, converts it with PlatformEdition.from and stores it through
     * CommissioningUtils before answering 201.
     */
    private void postEdition(HttpServletResponse response, JsonObject object) throws IOException {
        String edition = "";
        try {
            edition = object.get("data").getAsJsonObject().get("edition").getAsString();
        } catch (NullPointerException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
        if (edition != null) {
            CommissioningUtils.setEdition(PlatformEdition.from(edition));
            response.setStatus(HttpServletResponse.SC_CREATED);
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Edition must be chosen");
        }
    }

    /**
     * The "step" field names the license resource to accept, so several license steps can share
     * this handler. A missing or non-license step name is rejected before the accept flag is read.
     */
    private void postLicense(HttpServletResponse response, JsonObject object) throws IOException {
        String accept = "false";
        String stepName = "";

        if (object.get("step") != null) {
            stepName = object.get("step").getAsString();
        }

        LicenseAgreementResource licenseResource = (LicenseAgreementResource) CommissioningContext.get().getCommissioningResources().get(stepName);

        if (licenseResource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The License Agreement doesn't need to be accepted.");
            return;
        }

        try {
            accept = object.get("data").getAsJsonObject().get("accept").getAsString();
        } catch (NullPointerException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
        // Boolean.parseBoolean accepts only "true", ignoring case: "TRUE" accepts, while "yes",
        // "false" or a missing flag take the rejection path.
        if (Boolean.parseBoolean(accept)) {
            licenseResource.setAccepted(Boolean.parseBoolean(accept));
            response.setStatus(HttpServletResponse.SC_CREATED);
            CommissioningContext.get().removeFromNeedsCommissioning(stepName);
        } else {
            // Declining the agreement ends commissioning: connectors are cleaned up and startup
            // continues with false.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "EULA Must be accepted, Server shutting down...");
            CommissioningContext.get().cleanupConnectors();
            CommissioningContext.get().continueGatewayStartup(false);
        }
    }

    /**
     * Returns the context's current port settings as JSON for the connections step.
     */
    private void getConnections(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            JsonObject object = CommissioningContext.get().getConnectionPorts();
            writeJson(response, object);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }

    }

    /**
     * Health-check endpoint; caching is disabled so each poll sees a fresh answer, and the state
     * is always RUNNING/COMMISSIONING while this servlet serves.
     */
    private void getStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        response.setContentType(APP_JSON);

        JsonObject serverStateData = new JsonObject();
        serverStateData.addProperty("state", "RUNNING");
        serverStateData.addProperty("details", "COMMISSIONING");

        OutputStream out = response.getOutputStream();
        out.write(serverStateData.toString().getBytes(UTF_8));
    }

    /**
     * Plain-text status line for /system/gwinfo that always reports the context as needing
     * commissioning.
     */
    private void getContextStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.getOutputStream().write("ContextStatus=NEEDS_COMMISSIONING;".getBytes(UTF_8));
    }

    /**
     * All four fields are required; a missing one throws and is answered 400. checkPorts returns
     * null when the ports are acceptable; otherwise its message is returned with status 403 and
     * nothing is stored.
     */
    private void postConnections(HttpServletResponse response, JsonObject object) throws IOException {
        CommissioningResource connections = CommissioningContext.get().getCommissioningResources().get("connections");
        if (connections == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The connection settings do not need to be set.");
            return;
        }

        try {
            JsonObject data = object.get("data").getAsJsonObject();
            String httpPort = data.get("http").getAsString();
            String httpsPort = data.get("https").getAsString();
            String ganPort = data.get("gan").getAsString();
            String useSsl = data.get("useSSL").getAsString();

            String errorMessage = CommissioningContext.get().checkPorts(httpPort, httpsPort, ganPort);
            if (errorMessage == null) {
                // Values are stored as strings under the resource keys, exactly as received.
                connections.setValue("gateway.port", httpPort);
                connections.setValue("gateway.sslport", httpsPort);
                connections.setValue("gateway.metroSSLPort", ganPort);
                connections.setValue("connections.useSsl", useSsl);
                response.setStatus(HttpServletResponse.SC_CREATED);
                CommissioningContext.get().removeFromNeedsCommissioning("connections");
            } else {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.getOutputStream().print(errorMessage);
            }
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    /**
     * Validates before storing: the username must fully match User.USERNAME_PATTERN, since
     * String.matches needs the whole string to match. The password must contain a non-whitespace
     * character. Only after both checks are the values stored and the step removed.
     */
    private void postAuthentication(HttpServletResponse response, JsonObject object) throws IOException {
        CommissioningResource authResource = CommissioningContext.get().getCommissioningResources().get("authSetup");
        if (authResource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The credentials do not need to be set.");
            return;
        }

        try {
            JsonObject data = object.get("data").getAsJsonObject();
            String username = data.get("username").getAsString();

            if (!username.matches(User.USERNAME_PATTERN.toString())) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                        "Username must start with a letter or digit and contain only letters, digits, spaces, underscores, @, periods or dashes. Must be 2-50 characters.");
                return;
            }

            String password = data.get("password").getAsString();
            if (password.isBlank()) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Password must not be empty.");
                return;
            }
            authResource.setValue("authSetup.username", username);
            authResource.setValue("authSetup.password", password);
            response.setStatus(HttpServletResponse.SC_CREATED);
            CommissioningContext.get().removeFromNeedsCommissioning("authSetup");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    /**
     * Builds a new commissioner for each activation request from the posted license config. It
     * uses the authority verification key parsed from the embedded JSON Web Key, the shared secure
     * random source, a UTC clock and a "leased-activation" folder under the system data directory.
     */
    private LeasedActivationCommissioner createLeasedActivationCommissioner(LeasedActivationStrategyConfig.LeasedLicenseConfig config) {
        PublicJsonWebKey authorityVerificationKey = CommissioningUtils.LEASED_ACTIVATION_GSON.fromJson("eyJrdHkiOiJSU0EiLCJraWQiOiI4ZVeqQTmiNr55Rbw3DUWqHOweRVK5Of95SoAyVRJ9EPRoFXZrQSL8i8UdZdExsOaaIJMcpRroSdLOBsJ4LpBcJl8iUcI9N2b0roLSEcFwtZECQ4G4JPR1IZHPTbjcsR6ZiukGQtxEMGNeHYVqPDc6W2nnJLRDDIiuJsRjr1RmNCrUWyPzKhA8ofG1APQoJOGwTUZsKpAhHI1mTSraLvhlIBXGRDTvWi5VKUEaENGWFr6FRX3TtWBMOZMWB9HEBPhMhVIBVFMcC3CHHKI0XM3QMgxePA6ByA13SMXuORFopdTypPZhpXGBGddnJ5xtJ2B6D7EhSDC5qJ0URKe2YG4nD7EBpCPAxGB4X5ITfyPAFF4troL9N6QfBZWDVyW8sb04X9JPYmTjN9FYRQ8bBCNCqDnhOLQcudHkK0jjnRbXBJmMy0Y6HIRVCDIEJLIbTcl9Op87fETpKEE6c1HIHYVVJY9IYhq1AJCBT0JVUsVoV1AMzQbuWFfJdkvjsPTbjZanLviBVM51KUpDWf2fzC5WBGKSFApPG294mPCmSNLmMzwxJEYINcJ0", PublicJsonWebKey.class);
        SecureRandom secureRandom = SecureRandomProvider.get().getSecureRandom();
        // The client waits up to 30 seconds to connect, follows redirects under the NORMAL policy
        // and keeps cookies in its own CookieManager across the requests it sends.
        HttpClient httpClient =
            HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .cookieHandler(new CookieManager())
                .build();
        LeasedActivationHttpClient leasedActivationHttpClient =
            new LeasedActivationHttpClient(httpClient, LicenseManagerImpl.LEASED_ACTIVATION_AUTHORITY_URI);
        Clock clock = Clock.systemUTC();
        Path pathToDataDir = SystemManagerImpl.get().getDataDir().toPath().resolve("leased-activation");

        return LeasedActivationCommissioner.builder()
            .setConfig(config)
            .setAuthorityVerificationKey(authorityVerificationKey)
            .setRandom(secureRandom)
            .setLeasedActivation(leasedActivationHttpClient)
            .setClock(clock)
            .setLog(logger)
            .setGson(CommissioningUtils.LEASED_ACTIVATION_GSON)
            .setPathToDataDir(pathToDataDir)
            .build();
    }

    /**
     * Runs the activation handshake and only then saves anything. It generates a client nonce and
     * activates with it, which yields a signed envelope. It then unwraps the activation response
     * and checks that the response echoes the same nonce. Only after this are the config saved and
     * the signed envelope cached, before the "activated" step is removed.
     */
    private void postActivation(HttpServletResponse response, JsonObject object) throws IOException {
        // Only the maker edition uses leased activation; other editions are refused with 400.
        if (!PlatformEdition.isMaker()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The gateway does not need to be activated.");
            return;
        }

        try {
            JsonElement data = object.get("data");
            LeasedActivationStrategyConfig.LeasedLicenseConfig config;
            try {
                // A body that does not bind to the license config is reported as a bad key or
                // token rather than as a malformed body.
                config = CommissioningUtils.LEASED_ACTIVATION_GSON.fromJson(data, LeasedActivationStrategyConfig.LeasedLicenseConfig.class);
            } catch (Exception e) {
                logger.error("Invalid license key or token", e);
                replyActivationError("Invalid key or token", HttpServletResponse.SC_BAD_REQUEST, response);
                return;
            }

            LeasedActivationCommissioner leasedActivationCommissioner = createLeasedActivationCommissioner(config);

            String expectedClientNonce = leasedActivationCommissioner.generateNonce();

            SignedEnvelope signedActivationResponseWrapper;
            try {
                signedActivationResponseWrapper = leasedActivationCommissioner.doActivate(expectedClientNonce);

                ActivationResponse.Wrapper activationResponseWrapper = leasedActivationCommissioner.getResponseWrapper(signedActivationResponseWrapper, ActivationResponse.Wrapper.class);

                // The authority can answer with an error wrapper instead of a success response;
                // its message is logged with the request ID and code and passed to the client with
                // status 500.
                if (!activationResponseWrapper.isSuccess()) {
                    ErrorResponse errorResponse = activationResponseWrapper.getErrorResponse();
                    logger.errorf(
                        "Received error when trying to activate. Request ID: '%s', Code: '%d', Message: '%s'",
                        activationResponseWrapper.getRequestId(),
                        errorResponse.getCode(),
                        errorResponse.getMessage());
                    replyActivationError(errorResponse.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                    return;
                }

                ActivationResponse activationResponse = activationResponseWrapper.getSuccessResponse();

                // Comparing the echoed nonce with the generated one ties the signed response to
                // this request; if the check throws, the generic catch below reports activation
                // failure.
                leasedActivationCommissioner.validateClientNonce(activationResponse.getClientNonce(), expectedClientNonce);
            } catch (LeasedActivationProtocolContext.NonceErrorException e) {
                NonceResponse.Wrapper nonceResponseWrapper = e.getNonceResponseWrapper();
                ErrorResponse errorResponse = nonceResponseWrapper.getErrorResponse();
                logger.errorf(
                    "Received error when trying to get server nonce. Request ID: '%s', Code: '%d', Message: '%s'",
                    nonceResponseWrapper.getRequestId(),
                    errorResponse.getCode(),
                    errorResponse.getMessage());
                replyActivationError(errorResponse.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                return;
            } catch (Exception e) {
                logger.error("Activation failed", e);
                replyActivationError("Activation failed", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                return;
            }

            try {
                leasedActivationCommissioner.setConfig(new LeasedActivationStrategyConfig(List.of(config)));
            } catch (Exception e) {
                logger.error("Unable to save license key and activation token", e);
                replyActivationError("Error saving", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, response);
                return;
            }

            // Caching happens only after the config was saved, so an unsaved key never has a
            // cached activation.
            leasedActivationCommissioner.writeCachedActivationResponse(signedActivationResponseWrapper);

            response.setStatus(HttpServletResponse.SC_CREATED);
            CommissioningContext.get().removeFromNeedsCommissioning("activated");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    /**
     * Status 201 is answered with no body; any other status gets a JSON body {"errorMessage":
     * ...}. The try-with-resources closes the output stream when done.
     */
    private void replyActivationError(String errorMessage, int statusCode, HttpServletResponse response) throws IOException {
        try (ServletOutputStream out = response.getOutputStream()) {
            if (statusCode == HttpServletResponse.SC_CREATED) {
                response.setStatus(statusCode);
            } else {
                response.setContentType(APP_JSON);
                response.setCharacterEncoding(UTF_8);

                JsonObject json = new JsonObject();
                json.addProperty("errorMessage", errorMessage);

                out.print(json.toString());

                response.setStatus(statusCode);
            }
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    /**
     * Same reachability flag that bootStrapDetails includes, served alone so the wizard can check
     * it again.
     */
    private void canReachIA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(APP_JSON);
        response.setCharacterEncoding(UTF_8);
        ServletOutputStream out = response.getOutputStream();

        JsonObject json = new JsonObject();
        json.addProperty("canReachIA", CommissioningUtils.canReachIA());

        out.print(json.toString());
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Finishing needs every step done (the context's step map is empty) and the gateway STOPPED;
     * these are answered 400 and 500 otherwise.
     */
    private void handleFinish(JsonObject object, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (CommissioningContext.get().getSteps().isEmpty()) {
            if (IgnitionGateway.get().getState() == ContextState.STOPPED) {

                String publicAddress = CommissioningContext.get().getPublicAddressOrElse(request.getServerName());
                String hrefPrefix = CommissioningContext.get().getUseSsl() ? "https://" + publicAddress + ":" + CommissioningContext.get().getPublicSslPort() : "http://" + publicAddress + ":" + CommissioningContext.get().getPublicPort();

                JsonObject obj = new JsonObject();
                obj.addProperty("gatewayAddress", hrefPrefix);
                // The address is written before saving and starting, so the response body is
                // already filled when startup may begin.
                writeJson(response, obj);

                // data.startGateway decides whether startup resumes right after the save; when
                // false, the settings are saved and the gateway stays stopped.
                boolean shouldStart = object.get("data").getAsJsonObject().get("startGateway").getAsBoolean();

                CommissioningContext.get().save();

                if (shouldStart) {
                    CommissioningContext.get().cleanupConnectors();

                    CommissioningContext.get().continueGatewayStartup(true);
                }

                response.setStatus(HttpServletResponse.SC_CREATED);
            } else {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Gateway is in a state it should not be.");
            }

        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not all steps have been completed");
        }
    }

    /**
     * Wraps the license in a one-element array: {"data":[{"name":...,"title":...,"body":...}]}.
     */
    private void sendLicenseJson(HttpServletResponse response, String name, String title, String licenseText) throws IOException {
        JsonArray data = new JsonArray();
        JsonObject eulaJson = new JsonObject();
        eulaJson.addProperty("name", name);
        eulaJson.addProperty("title", title);
        eulaJson.addProperty("body", licenseText);
        data.add(eulaJson);
        JsonObject object = new JsonObject();
        object.add("data", data);
        writeJson(response, object);
    }

    /**
     * Content length is the UTF-8 byte count, not the character count; for example, "é" counts as
     * two bytes.
     */
    private void writeJson(HttpServletResponse response, JsonObject jsonObject) throws IOException {
        response.setContentType(APP_JSON);
        response.setCharacterEncoding(UTF_8);
        byte[] res = jsonObject.toString().getBytes(UTF_8);
        response.setContentLength(res.length);
        ServletOutputStream out = response.getOutputStream();
        out.write(res);
    }

    /**
     * Reads the body in 1024-byte chunks until read returns 0 or less, then parses only up to the
     * last '}', so trailing bytes after the object are ignored. With no '}', the text passed to
     * the parser is empty.
     */
    private JsonObject readJson(HttpServletRequest request) throws IOException {
        ServletInputStream stream = request.getInputStream();
        StringBuilder body = new StringBuilder();

        int i;
        byte[] bytes = new byte[1024];
        while ((i = stream.read(bytes)) > 0) {
            body.append(new String(bytes, 0, i, UTF_8));
        }
        String json = body.toString();

        return JsonParser.parseString(json.substring(0, json.lastIndexOf('}') + 1)).getAsJsonObject();
    }

    /**
     * Writes the resource found under the "sys" key for this path, or answers 404 when it is not
     * found.
     */
    private void streamResource(HttpServletRequest request,
                                HttpServletResponse response, String resourcePath) throws IOException {
        Optional<ResourceLocator.Resource> resource = RESOURCE_LOCATOR.locate(Pair.of("sys",
            resourcePath));

        if (resource.isPresent()) {
            resource.get().write(request, response);
        } else {
          response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }

    }

    /**
     * The tables are static, so each construction puts its entries again; the method references
     * then point to the most recently constructed servlet.
     */
    public CommissioningServlet() {
        getUrlMap.put("/welcome", this::welcomePage);
        getUrlMap.put("/bootstrap", this::bootStrapDetails);
        getUrlMap.put("/get-step", this::handleGetStep);
        getUrlMap.put("/logo.png", this::getLogo);
        getUrlMap.put("/res/sys/img/commissioner/starting-animation.gif", this::getGatewayStartingImage);
        getUrlMap.put("/favicons", this::getFavicon);
        getUrlMap.put("/canReachIA", this::canReachIA);
        getUrlMap.put("/StatusPing", this::getStatus);
        getUrlMap.put("/system/gwinfo", this::getContextStatus);
        // Every listed asset path is registered with the same handler, which strips the /res/sys/
        // prefix.
        for (String assetPath : COMMISSIONING_STATIC_ASSETS) {
            getUrlMap.put(assetPath, this::getStaticAsset);
        }

        stepMap.put(CommissioningContext.StepType.edition, null);
        stepMap.put(CommissioningContext.StepType.license, this::getLicense);
        stepMap.put(CommissioningContext.StepType.modules, this::getModules);
        stepMap.put(CommissioningContext.StepType.authentication, null);
        stepMap.put(CommissioningContext.StepType.connections, this::getConnections);

        // Every step that the wizard posts has a handler here; finished is handled in doPost, and
        // any other step is ignored.
        postUrlMap.put(CommissioningContext.StepType.edition, this::postEdition);
        postUrlMap.put(CommissioningContext.StepType.license, this::postLicense);
        postUrlMap.put(CommissioningContext.StepType.modules, this::postModules);
        postUrlMap.put(CommissioningContext.StepType.activation, this::postActivation);
        postUrlMap.put(CommissioningContext.StepType.authentication, this::postAuthentication);
        postUrlMap.put(CommissioningContext.StepType.connections, this::postConnections);

    // Favicon name maps for each edition, used by getFavicon; names missing from a map fall back
    // to that edition's 32x32 icon.
    faviconEdgeMap.put("apple-touch-icon.png", "apple-touch-edge-icon.png");
    faviconEdgeMap.put("favicon-16x16.png", "favicon-edge-16x16.png");
    faviconEdgeMap.put("favicon-32x32.png", "favicon-edge-32x32.png");
    faviconEdgeMap.put("manifest.json", "manifest-edge.json");
    faviconEdgeMap.put("safari-pinned-tab.svg", "safari-pinned-tab.svg");

    faviconMakerMap.put("apple-touch-icon.png", "apple-touch-edge-icon.png");
    faviconMakerMap.put("favicon-16x16.png", "favicon-maker-16x16.png");
    faviconMakerMap.put("favicon-32x32.png", "favicon-maker-32x32.png");
    faviconMakerMap.put("manifest.json", "manifest-maker.json");
    faviconMakerMap.put("safari-pinned-tab.svg", "safari-pinned-tab.svg");

    faviconCloudMap.put("apple-touch-icon.png", "apple-touch-cloud-icon.png");
    faviconCloudMap.put("favicon-16x16.png", "favicon-cloud-16x16.png");
    faviconCloudMap.put("favicon-32x32.png", "favicon-cloud-32x32.png");
    faviconCloudMap.put("manifest.json", "manifest-cloud.json");
    faviconCloudMap.put("safari-pinned-tab.svg", "safari-pinned-tab.svg");
  }
}
