/*
 * Serves the commissioning web flow that runs before the gateway starts: GET requests for the
 * page, its static assets and status JSON, and POST requests that submit each commissioning step
 * as JSON. doGet looks up a handler by the request path in a route table, falls back to the first
 * path segment, and otherwise redirects to /welcome; the /get-step route dispatches a second time
 * by the step query parameter. doPost accepts only application/json bodies to /post-step, reads
 * the id field as a StepType, and passes the body to that step's handler, or to handleFinish for
 * the finished step. Step handlers store values in CommissioningContext resources and clear their
 * step from its pending set, and handleFinish requires CommissioningContext.getSteps() to be empty
 * before it saves. Static content comes from classpath resources or, when the res.path system
 * property is set, from files on disk.
 */
package com.garvozo.ignition.gateway.servlets;

import com.garvozo.ignition.common.functional.FragileBiConsumer;
import com.garvozo.ignition.common.gson.Gson;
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
import com.garvozo.ignition.gateway.auth.jwk.JsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.auth.jwk.PublicJsonWebKeyTokenGsonAdapter;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext.StepType;
import com.garvozo.ignition.gateway.commissioning.resources.CommissioningResource;
import com.garvozo.ignition.gateway.commissioning.resources.LicenseAgreementResource;
import com.garvozo.ignition.gateway.commissioning.utils.CommissioningUtils;
import com.garvozo.ignition.gateway.licensing.LeasedActivationCommissioner;
import com.garvozo.ignition.gateway.licensing.LeasedActivationProtocolContext;
import com.garvozo.ignition.gateway.licensing.LeasedActivationStrategyConfig;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.gson.LeasedActivationGson;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.http.LeasedActivationHttpClient;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.jws.SignedEnvelope;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ActivationResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.ErrorResponse;
import com.garvozo.ignition.gateway.licensing.activation.leased.protocol.messages.NonceResponse;
import com.garvozo.ignition.gateway.web.WebResourceManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;

/**
 * Handles all web requests for the commissioning flow
 */
public class CommissioningServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Logs under the CommissioningContext logger with a sub-logger for this servlet class; the
     * same logger is handed to the activation commissioner built in
     * createLeasedActivationCommissioner.
     */
    private final LoggerEx logger = new LoggerEx.Builder()
        .build(CommissioningContext.class)
        .createSubLogger(getClass());

    /**
     * welcomePage uses this both to cut the extension from the path and to strip the dot when
     * building the resource folder name.
     */
    private static final String DOT_CHAR = ".";
    private static final String APP_JSON = "application/json";
    /**
     * Used both as the 400 reason for a wrong content type and for any step body that cannot be
     * parsed or read.
     */
    private static final String MALFORMED_RESPONSE = "Malformed body sent";
    /**
     * Charset name passed to setCharacterEncoding and to String.getBytes, so the declared charset
     * and the written bytes agree.
     */
    private static final String UTF_8 = StandardCharsets.UTF_8.name();

    // Map of routes to functions for each route, request, and response object GETTER
    private static final Map<String, FragileBiConsumer<HttpServletRequest, HttpServletResponse, Throwable>> getUrlMap
        = new HashMap<>();

    // Map of step types (from the step parameter) to functions for each request and response object GETTER
    private static final Map<StepType, FragileBiConsumer<HttpServletRequest, HttpServletResponse, Throwable>> stepMap
        = new EnumMap<>(StepType.class);

    // Map of routes to functions for each route, response, and json data POST
    private static final Map<StepType, FragileBiConsumer<HttpServletResponse, JsonObject, Throwable>> postUrlMap
        = new EnumMap<>(StepType.class);

    /**
     * Maps a favicon file name requested under /favicons/ to the edge-edition file served instead;
     * getFavicon falls back to favicon-edge-32x32.png for names missing from the map.
     */
    private static final Map<String, String> faviconEdgeMap = new HashMap<>();

    private static final Map<String, String> faviconMakerMap = new HashMap<>();

    /**
     * Gson for the activation protocol, extended so JSON web keys go through token adapters
     * (symmetric material included for plain keys, private material for public-key types) and
     * license configs through the config adapter. postActivation parses the submitted data with
     * it, and it is also passed to each commissioner.
     */
    private static final Gson LEASED_ACTIVATION_GSON = LeasedActivationGson.newGson().newBuilder()
        .registerTypeHierarchyAdapter(JsonWebKey.class,
            new JsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_SYMMETRIC))
        .registerTypeHierarchyAdapter(PublicJsonWebKey.class,
            new PublicJsonWebKeyTokenGsonAdapter(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE))
        .registerTypeAdapter(LeasedActivationStrategyConfig.LeasedLicenseConfig.class,
            new LeasedActivationStrategyConfig.GsonAdapter(true))
        .create();

    /**
     * Fills the static route tables: getUrlMap keys are exact path infos or first path segments,
     * stepMap serves /get-step, and postUrlMap serves /post-step.
     */
    public CommissioningServlet() {
        // get routes
        getUrlMap.put("/welcome", (req, res) -> welcomePage(req, res));
        getUrlMap.put("/bootstrap", (req, res) -> bootStrapDetails(req, res));
        getUrlMap.put("/get-step", (req, res) -> handleGetStep(req, res));
        // The logo follows the running edition first and then the edition query parameter.
        getUrlMap.put("/logo.png", (req, res) -> getLogo(req, res));
        getUrlMap.put("/loading.png",
            (req, res) -> streamResponse(res, "image/png", "/mounted/img/commissioner/loading.png"));
        getUrlMap.put("/starting-animation", (request, response) -> getGatewayStartingImage(request, response));
        getUrlMap.put("/faulted.png", (request, response) -> getFaultedImage(request, response));
        getUrlMap.put("/info.png",
            (req, res) -> streamResponse(res, "image/png", "/mounted/img/commissioner/info.png"));
        // Both arrow routes share getArrow, which picks the image by whether the path contains
        // "forward".
        getUrlMap.put("/forward-arrow", (req, res) -> getArrow(req, res));
        getUrlMap.put("/back-arrow", (req, res) -> getArrow(req, res));
        getUrlMap.put("/background.jpg", (req, res) -> getBackground(req, res));
        getUrlMap.put("/stylesheet.css", (req, res) -> getStyleSheet(req, res));
        // /fonts and /favicons are reached through doGet's first-segment fallback, e.g.
        // /fonts/x.woff, and take the file name from the second segment.
        getUrlMap.put("/fonts", (req, res) -> getFont(req, res));
        getUrlMap.put("/favicons", (req, res) -> getFavicon(req, res));
        getUrlMap.put("/canReachIA", (req, res) -> canReachIA(req, res));
        getUrlMap.put("/StatusPing", (req, res) -> getStatus(req, res));
        getUrlMap.put("/system/gwinfo", (req, res) -> getContextStatus(req, res));

        // get substeps routes within step parameter
        stepMap.put(StepType.edition, null);
        // Only license and connections have GET handlers; a step such as activation has no entry
        // here and receives handleStep's 400 fallback.
        stepMap.put(StepType.license, (req, res) -> getLicense(req, res));
        stepMap.put(StepType.authentication, null);
        stepMap.put(StepType.connections, (req, res) -> getConnections(req, res));

        // post to step routes
        postUrlMap.put(StepType.edition, (res, json) -> postEdition(res, json));
        // Every posted step except finished has a handler here; doPost sends finished to
        // handleFinish before this map is consulted.
        postUrlMap.put(StepType.license, (res, json) -> postLicense(res, json));
        postUrlMap.put(StepType.activation, (res, json) -> postActivation(res, json));
        postUrlMap.put(StepType.authentication, (res, json) -> postAuthentication(res, json));
        postUrlMap.put(StepType.connections, (res, json) -> postConnections(res, json));

        // favicon map for edge
        faviconEdgeMap.put("apple-touch-icon.png", "apple-touch-edge-icon.png");
        // Keys are the names the page requests; values are the edge variants read from the pages
        // image folder, and the pinned-tab icon maps to itself.
        faviconEdgeMap.put("favicon-16x16.png", "favicon-edge-16x16.png");
        faviconEdgeMap.put("favicon-32x32.png", "favicon-edge-32x32.png");
        faviconEdgeMap.put("favicon-194x194.png", "favicon-edge-194x194.png");
        faviconEdgeMap.put("android-chrome-192x192.png", "android-chrome-edge-192x192.png");
        faviconEdgeMap.put("manifest.json", "manifest-edge.json");
        faviconEdgeMap.put("safari-pinned-tab.svg", "safari-pinned-tab.svg");

        // favicon map for maker
        faviconMakerMap.put("apple-touch-icon.png", "apple-touch-edge-icon.png");
        faviconMakerMap.put("favicon-16x16.png", "favicon-edge-16x16.png");
        faviconMakerMap.put("favicon-32x32.png", "favicon-edge-32x32.png");
        faviconMakerMap.put("favicon-194x194.png", "favicon-edge-194x194.png");
        faviconMakerMap.put("android-chrome-192x192.png", "android-chrome-edge-192x192.png");
        faviconMakerMap.put("manifest.json", "manifest-edge.json");
        faviconMakerMap.put("safari-pinned-tab.svg", "safari-pinned-tab.svg");

    }

    /**
     * Selects how getLicense returns an agreement; the format query parameter is parsed with
     * valueOf, so it must match a constant name exactly, e.g. JSON but not json.
     */
    public enum ReturnFormat { HTML, JSON }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {

        try {
            // Path info is the part after the servlet mapping, e.g. /welcome or
            // /favicons/favicon-32x32.png.
            String key = request.getPathInfo();

            // We're going to be in one of two situations here:
            // 1. the key is the full path we want; ex, /step/edition
            // 2. the key is a page request; ex, /favicons/favicon-32x32.png
            if (!getUrlMap.containsKey(key)) {
                // Splitting /favicons/favicon-32x32.png on "/" gives ["", "favicons",
                // "favicon-32x32.png"], so parts[1] rebuilds the route key /favicons. A bare "/"
                // splits to an empty array, keeps its key, and ends at the redirect.
                String[] parts = key.split("/");
                if (parts.length > 1) {
                    key = "/" + parts[1];
                }
            }

            // Unmatched keys get a redirect to /welcome rather than a 404.
            getUrlMap.getOrDefault(
                key,
                (req, res) -> response.sendRedirect(response.encodeRedirectURL("/welcome"))
            ).accept(request, response);
        } catch (Throwable t) {
            try {
                // Any handler failure, including checked exceptions passed through
                // FragileBiConsumer, becomes a 500; an IOException from sendError itself is only
                // logged.
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ioe) {
                logger.error("Error issuing response from server", ioe);
            }
        } finally {
            try {
                // Flushing in finally sends whatever the handler wrote; a stream that a handler
                // has already closed makes this throw, which is ignored.
                response.getOutputStream().flush();
            } catch (Exception e) {
                // Eat it, something may have already flushed the response or closed the connection
            }
        }
    }

    /**
     * The step query parameter names the StepType whose GET handler in stepMap produces the
     * answer.
     */
    private void handleGetStep(HttpServletRequest request, HttpServletResponse response) {
        String query = request.getParameter("step");
        handleStep(request, response, query, stepMap);
    }

    private void handleStep(
        HttpServletRequest request,
        HttpServletResponse response,
        String key,
        Map<StepType, FragileBiConsumer<HttpServletRequest, HttpServletResponse, Throwable>> map) {

        try {
            // valueOf throws for an unknown name (IllegalArgumentException) or a missing parameter
            // (NullPointerException); the catch answers both with 500, not with the 400 fallback.
            StepType type = StepType.valueOf(key);
            // The 400 fallback applies only to valid step names that have no entry in the map.
            map.getOrDefault(
                type,
                (req, res) -> response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown Query sent")
            ).accept(request, response);
        } catch (Throwable t) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (IOException ioe) {
                logger.error("Error issuing response from server", ioe);
            }
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            // The content type must equal application/json exactly, so a header such as
            // application/json; charset=UTF-8 is rejected with 400.
            if (!APP_JSON.equals(request.getContentType())) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
                return;
            }
            String path = request.getPathInfo();

            // Only /post-step is handled; any other path returns without writing a body or an
            // error.
            if ("/post-step".equals(path)) {
                JsonObject object = readJson(request);

                // The id field names the step; a missing id throws NullPointerException and an
                // unknown name IllegalArgumentException, and the catch below answers both with
                // 400.
                StepType name = StepType.valueOf(object.get("id").getAsString());
                if (StepType.finished.equals(name)) {
                    handleFinish(object, request, response);
                }
                else if (postUrlMap.containsKey(name)) {
                    // A valid step name absent from postUrlMap falls through with no response
                    // body.
                    postUrlMap.get(name).accept(response, object);
                }
            }
        }
        catch(Exception e) {
            // Exceptions, including parse failures from readJson, count as a bad request; only
            // Errors reach the Throwable branch and become 500.
            try {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
            }
            catch(Exception f) {
                logger.errorf("Unable to send error response %d: '%s'",
                    HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE, f);
            }
        } catch (Throwable t) {
            try {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
            catch(Exception f) {
                logger.errorf("Unable to send error response %d", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, f);
            }
        } finally {
            try {
                response.getOutputStream().flush();
            } catch (Exception e) {
                // Eat it, something may have already flushed the response or closed the connection
            }
        }
    }

    private void welcomePage(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();

        // The extension runs from the last dot to the end of the path, e.g. /welcome/app.js gives
        // .js; a path with no dot is served as HTML.
        String fileExtension = path.contains(DOT_CHAR) ? path.substring(path.lastIndexOf(DOT_CHAR), path.length()) : ".html";
        String url = "commissioner";
        String contentType = "text/html";

        response.setCharacterEncoding(UTF_8);

        if (".js".equals(fileExtension)) {
            contentType = "text/javascript";
        }
        else if (".css".equals(fileExtension)) {
            contentType = "text/css";
        }

        // The extension picks both folder and file: .js gives
        // /mounted/js/commissioner/commissioner.js, and the default gives
        // /mounted/html/commissioner/commissioner.html. The requested file name itself is not
        // used.
        String resourcePath = String.format("/mounted/%s/commissioner/%s%s", fileExtension.replace(DOT_CHAR, ""), url, fileExtension);
        streamResponse(response, contentType, resourcePath);
    }

    private void getLogo(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = "/com/garvozo/ignition/gateway/web/pages/img/ignition-inverse-sans-byline.svg";
        String contentType = "image/svg+xml";

        String edition = request.getParameter("edition");
        // The edge check comes first, so on an edge platform an edition=maker parameter still gets
        // the edge logo; with neither match the default SVG is served.
        if (PlatformEdition.isEdge() || Objects.equals("edge", edition)) {
            path = "/com/garvozo/ignition/gateway/web/pages/img/ignition-edge-logo-inverse.png";
            contentType = "image/png";
        }
        else if (PlatformEdition.isMaker() || Objects.equals("maker", edition)) {
            path = "/com/garvozo/ignition/gateway/web/pages/img/ignition-maker-logo.png";
            contentType = "image/png";
        }

        streamResponse(response, contentType, path);
    }

    private void getGatewayStartingImage(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        String imagePath = "/mounted/img/commissioner/starting-animation.gif";
        if (PlatformEdition.isEdge()) {
            imagePath = "/mounted/img/commissioner/starting-animation-edge.gif";
        } else if (PlatformEdition.isMaker()) {
            imagePath = "/mounted/img/commissioner/starting-animation-maker.gif";
        }
        // 604800 seconds is seven days; with immutable, browsers may reuse the edition image
        // without revalidating.
        response.addHeader("Cache-Control", "public, max-age=604800, immutable");
        streamResponse(response, "image/gif", imagePath);
    }

    private void getFaultedImage(HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        String imagePath = "/mounted/img/commissioner/faulted.png";
        if (PlatformEdition.isEdge()) {
            imagePath = "/mounted/img/commissioner/faulted-edge.png";
        } else if (PlatformEdition.isMaker()) {
            imagePath = "/mounted/img/commissioner/faulted-maker.png";
        }
        // Same seven-day immutable caching as the starting animation.
        response.addHeader("Cache-Control", "public, max-age=604800, immutable");
        streamResponse(response, "image/png", imagePath);
    }

    private void getArrow(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // return forward arrow if the request is for forward arrow, else return back arrow
        if (request.getPathInfo().contains("forward")) {
            streamResponse(response, "image/svg+xml", "/mounted/img/commissioner/arrow-forward.svg");
        }
        else {
            streamResponse(response, "image/svg+xml", "/mounted/img/commissioner/arrow-back.svg");
        }
    }

    private void getBackground(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // this will only ever get the load-bg file, the same for all editions
        streamResponse(response, "image/jpg", "/com/garvozo/ignition/gateway/web/pages/img/load-bg.jpg");
    }

    private void getFont(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // For /fonts/name.woff the split gives ["", "fonts", "name.woff"], and deeper paths such
        // as /fonts/a/b use only "a". A bare /fonts has no index 2, so the lookup throws and doGet
        // answers 500.
        String font = request.getPathInfo().split("/")[2];
        // Names that are empty, . or .., or that contain slashes, backslashes, colons or NUL are
        // answered with 404 before any resource is opened.
        if (!isPlainFileName(font)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        streamResponse(response, "text/plain", "/com/garvozo/ignition/gateway/web/pages/fonts/" + font);
    }

    private void getFavicon(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Takes the file name from the second segment, split the same way as in getFont.
        String favicon = request.getPathInfo().split("/")[2];
        if (!isPlainFileName(favicon)) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        // for now we will only have the edge favicons
        if (PlatformEdition.isEdge()) {
            favicon = faviconEdgeMap.getOrDefault(favicon, "favicon-edge-32x32.png");
        }
        else if (PlatformEdition.isMaker()) {
            // do nothing the maker edition is accessing the default favicons
        }
        streamResponse(response, "image/png", "/com/garvozo/ignition/gateway/web/pages/img/" + favicon);
    }

    /**
     * True only for a non-empty single name that is neither . nor .. and has no forward or back
     * slash, colon or NUL character; e.g. "a.woff" passes, while ".." and "x:y" fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null
            && !name.isEmpty()
            && !".".equals(name)
            && !"..".equals(name)
            && !name.contains("/")
            && !name.contains("\\")
            && !name.contains(":")
            && name.indexOf('\0') < 0;
    }

    private void getStyleSheet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String edition = "commissioner.css";
        // The edition comes from CommissioningUtils.getEdition, the same utility class postEdition
        // stores into, not from PlatformEdition's checks; a null or any other edition keeps
        // commissioner.css.
        PlatformEdition platformEdition = CommissioningUtils.getEdition();
        if (platformEdition != null) {
            if (PlatformEdition.EDGE.equals(platformEdition)) {
                edition = "commissioner_edge.css";
            } else if (PlatformEdition.MAKER.equals(platformEdition)) {
                edition = "commissioner_maker.css";
            }
        }
        streamResponse(response, "text/css", "/mounted/css/commissioner/" + edition);
    }

    private void bootStrapDetails(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType(APP_JSON);
        response.setCharacterEncoding(UTF_8);

        ServletOutputStream out = response.getOutputStream();
        // Each entry of getSteps() is copied as a string property, giving e.g.
        // {"steps":{...},"edition":"...","canReachIA":true}.
        Map<String, String> steps = CommissioningContext.get().getSteps();

        String edition = CommissioningUtils.getEditionString();
        JsonObject json = new JsonObject();
        JsonObject stepsObj = new JsonObject();
        steps.forEach(stepsObj::addProperty);
        json.add("steps", stepsObj);
        json.addProperty("edition", edition);
        json.addProperty("canReachIA", CommissioningUtils.canReachIA());

        out.print(json.toString());
        // The status is set after printing, so it only takes effect while the response is still
        // uncommitted.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void getLicense(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String eula = "";
        String name = "";
        // name selects which LicenseAgreementResource to read; the same key is what postLicense
        // later receives as step.
        if (request.getParameter("name") != null) {
            name = request.getParameter("name");
        }
        ReturnFormat returnFormat = ReturnFormat.HTML;
        if (request.getParameter("format") != null) {
            // format must be exactly HTML or JSON; any other value throws
            // IllegalArgumentException, which handleStep answers with 500.
            returnFormat = ReturnFormat.valueOf(request.getParameter("format"));
        }

        // The resource map is keyed by step name; no entry means this agreement is not pending,
        // answered with 400, and an entry of another resource type makes the cast throw.
        LicenseAgreementResource resource = (LicenseAgreementResource) CommissioningContext.get().getCommissioningResources().get(name);
        if (resource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The License Agreement doesn't need to be retrieved.");
            return;
        }

        try {
            // fetch license eula from gateway
            eula = resource.getLicense(returnFormat);
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "The License Agreement could not be retrieved from the gateway.");
        }

        // HTML writes the agreement as UTF-8 bytes; JSON wraps it together with the resource's
        // name and title through sendLicenseJson.
        if (returnFormat == ReturnFormat.HTML) {
            response.setContentType("text/html");
            OutputStream out = response.getOutputStream();
            out.write(eula.getBytes(UTF_8));
        }
        else if (returnFormat == ReturnFormat.JSON) {
            sendLicenseJson(response, resource.getName(), resource.getTitle(), eula);
        }
    }

    private void postEdition(HttpServletResponse response, JsonObject object) throws IOException {
        String edition = "";
        try {
            // Expects {"data":{"edition":"..."}}; a missing data or edition member throws
            // NullPointerException, answered with 400.
            edition = object.get("data").getAsJsonObject().get("edition").getAsString();
        } catch (NullPointerException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }

        if (edition != null) {
            // The string is mapped with PlatformEdition.from and stored through
            // CommissioningUtils, the same utility class getStyleSheet reads the edition from.
            PlatformEdition chosenEdition = PlatformEdition.from(edition);
            CommissioningUtils.setEdition(chosenEdition);
            response.setStatus(HttpServletResponse.SC_CREATED);
        }
        else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Edition must be chosen");
        }
    }

    private void postLicense(HttpServletResponse response, JsonObject object) throws IOException {
        String accept = "false";
        String stepName = "";

        // step names the license resource; on acceptance the same name is cleared from the pending
        // set.
        if (object.get("step") != null) {
            stepName = object.get("step").getAsString();
        }

        // The step name must map to a pending LicenseAgreementResource, otherwise 400.
        LicenseAgreementResource licenseResource = (LicenseAgreementResource) CommissioningContext.get().getCommissioningResources().get(stepName);
        if (licenseResource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The License Agreement doesn't need to be accepted.");
            return;
        }

        try {
            // true or false from data object
            accept = object.get("data").getAsJsonObject().get("accept").getAsString();
        } catch (NullPointerException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }

        // Acceptance is recorded on the resource, answered with 201, and that license step is
        // cleared from the pending set.
        if (Boolean.parseBoolean(accept)) {
            licenseResource.setAccepted(Boolean.parseBoolean(accept));
            response.setStatus(HttpServletResponse.SC_CREATED);
            CommissioningContext.get().removeFromNeedsCommissioning(stepName);
        }
        else {
            // quit the installation
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "EULA Must be accepted, Server shutting down...");
            // Declining ends commissioning: connectors are cleaned up and then
            // continueGatewayStartup is called with false.
            CommissioningContext.get().cleanupConnectors();
            CommissioningContext.get().continueGatewayStartup(false);
        }
    }

    /**
     * Returns CommissioningContext's port settings as JSON; any failure while reading or writing
     * them is answered with 400.
     */
    private void getConnections(HttpServletRequest request, HttpServletResponse response) throws IOException {

        try {
            JsonObject object = CommissioningContext.get().getConnectionPorts();
            writeJson(response, object);
        }
        catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }

    }

    private void getStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // These three headers keep HTTP/1.1 and HTTP/1.0 caches from reusing the answer, so every
        // poll reaches the servlet.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        response.setContentType(APP_JSON);
        JsonObject serverStateData = new JsonObject();
        // Reports the fixed state RUNNING with details COMMISSIONING for as long as this servlet
        // answers.
        serverStateData.addProperty("state", "RUNNING");
        serverStateData.addProperty("details", "COMMISSIONING");
        OutputStream out = response.getOutputStream();
        out.write(serverStateData.toString().getBytes(UTF_8));
    }

    private void getContextStatus(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Writes a fixed plain-text line naming NEEDS_COMMISSIONING, with no content type set.
        response.getOutputStream().write("ContextStatus=NEEDS_COMMISSIONING;".getBytes(UTF_8));
    }

    private void postConnections(HttpServletResponse response, JsonObject object) throws IOException {
        // A missing connections resource means the ports are not pending, answered with 400 before
        // the body is read.
        CommissioningResource connections = (CommissioningResource) CommissioningContext.get().getCommissioningResources().get("connections");
        if (connections == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The connection settings do not need to be set.");
            return;
        }

        try {
            // Expects data with http, https, gan and useSSL members; any missing member throws,
            // answered with 400.
            JsonObject data = object.get("data").getAsJsonObject();
            String httpPort = data.get("http").getAsString();
            String httpsPort = data.get("https").getAsString();
            String ganPort = data.get("gan").getAsString();
            String useSsl = data.get("useSSL").getAsString();
            // checkPorts returns null when the three ports are accepted, otherwise a message,
            // which becomes the body of a 403.
            String errorMessage = CommissioningContext.get().checkPorts(httpPort, httpsPort, ganPort);

            if (errorMessage == null) {
                // Values are stored as strings under these property keys, the gan port under
                // gateway.metroSSLPort, and then the connections step is cleared.
                connections.setValue("gateway.port", httpPort);
                connections.setValue("gateway.sslport", httpsPort);
                connections.setValue("gateway.metroSSLPort", ganPort);
                connections.setValue("connections.useSsl", useSsl);
                response.setStatus(HttpServletResponse.SC_CREATED);
                CommissioningContext.get().removeFromNeedsCommissioning("connections");
            }
            else {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.getOutputStream().print(errorMessage);
            }
        }
        catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    private void postAuthentication(HttpServletResponse response, JsonObject object) throws IOException {
        // Authentication is pending only while an authSetup resource exists; without one the
        // request gets 400.
        CommissioningResource authResource = (CommissioningResource) CommissioningContext.get().getCommissioningResources().get("authSetup");
        if (authResource == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The credentials do not need to be set.");
            return;
        }
        try {
            JsonObject data = object.get("data").getAsJsonObject();
            String username = data.get("username").getAsString();
            // String.matches requires the whole username to match User.USERNAME_PATTERN, not just
            // part of it; a mismatch returns 400 and nothing is stored.
            if (!username.matches(User.USERNAME_PATTERN.toString())) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                    "Username must start with a letter or digit and contain only letters, digits, spaces, underscores, @, periods or dashes." +
                    " Must be 2-50 characters.");
                return;
            }
            // The password is stored as given, with no checks in this method.
            String password = data.get("password").getAsString();
            authResource.setValue("authSetup.username", username);
            authResource.setValue("authSetup.password", password);
            response.setStatus(HttpServletResponse.SC_CREATED);
            CommissioningContext.get().removeFromNeedsCommissioning("authSetup");
        }
        catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    /**
     * Create a {@link LeasedActivationCommissioner} initialized with the default activation server.
     * @see LicenseManagerImpl#LEASED_ACTIVATION_AUTHORITY_URI
     */
    private LeasedActivationCommissioner createLeasedActivationCommissioner(
            LeasedActivationStrategyConfig.LeasedLicenseConfig config) {
        // The authority verification key is parsed from an embedded token through the public-key
        // adapter registered on LEASED_ACTIVATION_GSON.
        PublicJsonWebKey authorityVerificationKey = LEASED_ACTIVATION_GSON.fromJson("eyJrdHkiOiJSU0EiLCJraWQiOiI4ZVeqQTmiNr55Rbw3DUWqHOweRVK5Of95SoAyVRJ9EPRoFXZrQSL8i8UdZdExsOaaIJMcpRroSdLOBsJ4LpBcJl8iUcI9N2b0roLSEcFwtZECQ4G4JPR1IZHPTbjcsR6ZiukGQtxEMGNeHYVqPDc6W2nnJLRDDIiuJsRjr1RmNCrUWyPzKhA8ofG1APQoJOGwTUZsKpAhHI1mTSraLvhlIBXGRDTvWi5VKUEaENGWFr6FRX3TtWBMOZMWB9HEBPhMhVIBVFMcC3CHHKI0XM3QMgxePA6ByA13SMXuORFopdTypPZhpXGBGddnJ5xtJ2B6D7EhSDC5qJ0URKe2YG4nD7EBpCPAxGB4X5ITfyPAFF4troL9N6QfBZWDVyW8sb04X9JPYmTjN9FYRQ8bBCNCqDnhOLQcudHkK0jjnRbXBJmMy0Y6HIRVCDIEJLIbTcl9Op87fETpKEE6c1HIHYVVJY9IYhq1AJCBT0JVUsVoV1AMzQbuWFfJdkvjsPTbjZanLviBVM51KUpDWf2fzC5WBGKSFApPG294mPCmSNLmMzwxJEYINcJ0",
            PublicJsonWebKey.class);
        // The shared secure random from SecureRandomProvider is passed to the commissioner.
        SecureRandom secureRandom = SecureRandomProvider.get().getSecureRandom();
        // A new client for each activation: 30 second connect timeout, redirects followed except
        // from HTTPS to HTTP, and its own cookie store.
        HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(30))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .cookieHandler(new CookieManager())
            .build();
        LeasedActivationHttpClient leasedActivationHttpClient = new LeasedActivationHttpClient(
            httpClient,
            LicenseManagerImpl.LEASED_ACTIVATION_AUTHORITY_URI);
        Clock clock = Clock.systemUTC();
        // Activation files live in a leased-activation folder under the web data directory.
        Path pathToDataDir = new File(WebResourceManagerImpl.getDataDir()).toPath().resolve("leased-activation");

        //@formatter:off
        return LeasedActivationCommissioner.builder()
            .setConfig(config)
            .setAuthorityVerificationKey(authorityVerificationKey)
            .setRandom(secureRandom)
            .setLeasedActivation(leasedActivationHttpClient)
            .setClock(clock)
            .setLog(logger)
            .setGson(LEASED_ACTIVATION_GSON)
            .setPathToDataDir(pathToDataDir)
            .build();
        //@formatter:on
    }

    private void postActivation(HttpServletResponse response, JsonObject object) throws IOException {
        // Activation applies only when the platform is the maker edition; other editions get 400.
        if (!PlatformEdition.isMaker()) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The gateway does not need to be activated.");
            return;
        }

        try {
            JsonElement data = object.get("data");
            LeasedActivationStrategyConfig.LeasedLicenseConfig config;
            try {
                // data is parsed straight into a LeasedLicenseConfig; a parse failure is logged
                // and answered with a 400 JSON error body.
                config = LEASED_ACTIVATION_GSON.fromJson(data,
                    LeasedActivationStrategyConfig.LeasedLicenseConfig.class);
            } catch (Exception e) {
                logger.error("Invalid license key or token", e);
                replyActivationError("Invalid key or token", 400, response);
                return;
            }

            // A fresh commissioner is built for each request around the submitted config.
            LeasedActivationCommissioner leasedActivationCommissioner = createLeasedActivationCommissioner(config);

            // generate client nonce
            String expectedClientNonce = leasedActivationCommissioner.generateNonce();
            // Declared outside the try so the signed response can be written to the activation
            // cache once the config is saved.
            SignedEnvelope signedActivationResponseWrapper;
            try {
                // activate the gateway
                signedActivationResponseWrapper = leasedActivationCommissioner.doActivate(expectedClientNonce);

                // get activation response
                ActivationResponse.Wrapper activationResponseWrapper =
                    leasedActivationCommissioner.getActivationResponseWrapper(signedActivationResponseWrapper);

                // An unsuccessful wrapper carries an error response whose code and message are
                // logged with the request id; its message goes back to the page with 500.
                if (!activationResponseWrapper.isSuccess()) {
                    ErrorResponse errorResponse = activationResponseWrapper.getErrorResponse();
                    logger.errorf(
                        "Received error when trying to activate. Request ID: '%s', Code: '%d', Message: '%s'",
                        activationResponseWrapper.getRequestId(), errorResponse.getCode(), errorResponse.getMessage());
                    replyActivationError(errorResponse.getMessage(), 500, response);
                    return;
                }

                ActivationResponse activationResponse = activationResponseWrapper.getSuccessResponse();
                // The response is checked against the nonce generated above; any exception from
                // this check lands in the generic Activation failed branch.
                leasedActivationCommissioner.validateClientNonce(activationResponse, expectedClientNonce);
            } catch (LeasedActivationProtocolContext.NonceErrorException e) {
                // error occurred while attempting to get server nonce from the authority
                NonceResponse.Wrapper nonceResponseWrapper = e.getNonceResponseWrapper();
                // The nonce error from the authority is logged and reported the same way as an
                // activation error.
                ErrorResponse errorResponse = nonceResponseWrapper.getErrorResponse();
                logger.errorf(
                    "Received error when trying to get server nonce. Request ID: '%s', Code: '%d', Message: '%s'",
                    nonceResponseWrapper.getRequestId(), errorResponse.getCode(), errorResponse.getMessage());
                replyActivationError(errorResponse.getMessage(), 500, response);
                return;
            } catch (Exception e) {
                logger.error("Activation failed", e);
                replyActivationError("Activation failed", 500, response);
                return;
            }

            // Now that we have a successful activation, save the config
            try {
                // The config is saved only after activation succeeds, as a strategy config holding
                // this one license.
                leasedActivationCommissioner.setConfig(new LeasedActivationStrategyConfig(List.of(config)));
            } catch (Exception e) {
                logger.error("Unable to save license key and activation token", e);
                replyActivationError("Error saving", 500, response);
                return;
            }

            // Save data to the cached activation file
            leasedActivationCommissioner.writeCachedActivationResponse(signedActivationResponseWrapper);

            // Success answers 201 and clears the activated step; an exception from
            // writeCachedActivationResponse reaches the outer catch and becomes 400.
            response.setStatus(HttpServletResponse.SC_CREATED);
            CommissioningContext.get().removeFromNeedsCommissioning("activated");
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    private void replyActivationError(String errorMessage, int status, HttpServletResponse response)
        throws IOException {
        // try-with-resources closes the servlet stream, which commits the response, so callers
        // must not write after this returns.
        try (ServletOutputStream out = response.getOutputStream()) {
            // A 201 sets only the status with no body; every other status sends {"errorMessage":
            // ...} as UTF-8 JSON.
            if (status == HttpServletResponse.SC_CREATED) {
                response.setStatus(status);
            }
            else {
                response.setContentType(APP_JSON);
                response.setCharacterEncoding(UTF_8);
                JsonObject json = new JsonObject();
                json.addProperty("errorMessage", errorMessage);
                out.print(json.toString());

                response.setStatus(status);
            }
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, MALFORMED_RESPONSE);
        }
    }

    private void canReachIA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Returns the same flag as /bootstrap on its own, as {"canReachIA": ...}.
        response.setContentType(APP_JSON);
        response.setCharacterEncoding(UTF_8);
        ServletOutputStream out = response.getOutputStream();

        JsonObject json = new JsonObject();
        json.addProperty("canReachIA", CommissioningUtils.canReachIA());

        out.print(json.toString());
        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void handleFinish(JsonObject object, HttpServletRequest request, HttpServletResponse response)
        throws IOException {
        // Finishing is accepted only when CommissioningContext reports no remaining steps;
        // otherwise 400.
        if (CommissioningContext.get().getSteps().isEmpty()) {
            // all steps are finished
            if (IgnitionGateway.get().getState() == ContextState.STOPPED) {

                // The public address falls back to the host name the client used in this request.
                String publicAddress = CommissioningContext
                    .get()
                    .getPublicAddressOrElse(request.getServerName());

                // build the gateway address when saving the context so we can give it to the frontend
                String hrefPrefix = CommissioningContext.get().getUseSsl()
                    ? "https://" + publicAddress + ":" + CommissioningContext.get().getPublicSslPort()
                    : "http://" + publicAddress + ":" + CommissioningContext.get().getPublicPort();

                JsonObject obj = new JsonObject();
                obj.addProperty("gatewayAddress", hrefPrefix);
                // The address is written before saving, so the page receives it even when startup
                // continues in the same call.
                writeJson(response, obj);

                // startGateway is required in data; a missing member throws after the address JSON
                // was written, and doPost's catch then tries to send 400.
                boolean shouldStart = object.get("data").getAsJsonObject().get("startGateway").getAsBoolean();
                // The context is saved whether or not the gateway starts; connectors are cleaned
                // up before startup continues.
                CommissioningContext.get().save();
                if (shouldStart) {
                    CommissioningContext.get().cleanupConnectors();
                    CommissioningContext.get().continueGatewayStartup(true);
                }

                response.setStatus(HttpServletResponse.SC_CREATED);
            }
            else {
                // should not be in this state here, so set an error response
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Gateway is in a state it should not be.");
            }
        }
        else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not all steps have been completed");
        }
    }

    /**
     * Wraps one agreement as {"data":[{"name":...,"title":...,"body":...}]}.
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

    private void writeJson(HttpServletResponse response, JsonObject jsonObject) throws IOException {
        response.setContentType(APP_JSON);
        response.setCharacterEncoding(UTF_8);
        // Encoding once lets Content-Length match the UTF-8 byte count, which can exceed the
        // character count, e.g. "é" is one char but two bytes.
        byte[] res = jsonObject.toString().getBytes(UTF_8);
        response.setContentLength(res.length);
        ServletOutputStream out = response.getOutputStream();
        out.write(res);
    }

    private JsonObject readJson(HttpServletRequest request) throws IOException {
        ServletInputStream stream = request.getInputStream();

        StringBuilder body = new StringBuilder();
        byte[] bytes = new byte[1024];

        // Reads 1024-byte chunks until read returns 0 or -1.
        for (int i = stream.read(bytes); i > 0; i = stream.read(bytes)) {
            body.append(new String(bytes, UTF_8), 0, i);
        }

        // drop anything trailing the last closing brace before parsing
        String json = body.toString();
        // Keeping the text up to and including the last } drops trailing bytes; a body without any
        // } leaves nothing to parse, so getAsJsonObject fails and doPost answers 400.
        return new JsonParser().parse(json.substring(0, json.lastIndexOf('}') + 1)).getAsJsonObject();
    }

    private void streamResponse(HttpServletResponse response, String contentType, String resource) throws IOException {
        // The content type is set before the source is opened, so it stays set even when the file
        // or resource turns out to be missing.
        response.setContentType(contentType);
        ServletOutputStream out = response.getOutputStream();

        // Get the resource path from a system property if it exists, otherwise navigate
        // it from where the CommissioningServlet class resides. This allows the commissioner's html/js/css
        // files to be updated and loaded without recompiling.
        String localSystemResourcePath = System.getProperty("res.path");
        if (localSystemResourcePath != null) {
            // Every /mounted in res.path is removed and the resource path appended, e.g.
            // /dev/web/mounted plus /mounted/css/x.css gives /dev/web/mounted/css/x.css.
            resource = String.format("%s%s", localSystemResourcePath.replace("/mounted", ""), resource);

            // A missing file throws FileNotFoundException, which doGet answers with 500.
            FileInputStream in = new FileInputStream(resource);
            streamResponse(in, out);
        }
        else {
            // Every resource path here starts with /, so lookup is from the classpath root; a
            // missing resource yields null.
            InputStream in = this.getClass().getResourceAsStream(resource);
            streamResponse(in, out);
        }
    }

    /**
     * Copies in 1024-byte chunks; a null input writes nothing, leaving an empty body. Both streams
     * are closed, and closing the servlet output stream commits the response.
     */
    private void streamResponse(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int c;

            while ((in != null) && ((c = in.read(buffer)) != -1)) {
                out.write(buffer, 0, c);
            }
        }
        finally {
            out.close();
            if (in != null) {
                in.close();
            }
        }
    }

}
