/*
 * Mounts the gateway HTTP routes behind the quick start flow. Two POST routes start and finish it.
 * Three GET routes return JSON for all steps, the current step and the follow-up links. A HEAD and
 * a GET route serve bundled video files. Step text and completion state come from QuickStartStep,
 * and next-step text comes from localized bundle keys. The list routes are turned into JSON by the
 * shared GSON renderer. The video routes load the named classpath resource into memory and pass it
 * to a FileResourceHandler.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.apitoken.ApiTokenManager;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RouteMounterContext;
import com.garvozo.ignition.gateway.dataroutes.SecurityZoneAccessControlStrategy;
import com.garvozo.ignition.gateway.util.FileResourceHandler;
import com.garvozo.ignition.gateway.web.session.WebUiSession;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.jspecify.annotations.Nullable;

public class QuickStartRoutes {

    /**
     * Used both as the declared content type of the video GET route and as the type given to each
     * FileResourceHandler, so the two always match.
     */
    private static final String VIDEO_MIME_TYPE = "video/mp4";
    /**
     * Plain Gson renderer for the list routes, which serializes the private records below by their
     * component names.
     */
    private static final Gson GSON = new Gson();

    public void mount(RouteGroup routes) {
        routes.newRoute("/quickstart/start")
            .method(HttpMethod.POST)
            .handler((req, resp) -> {
                IgnitionGateway.get().getQuickStart().start();
                return true;
            })
            .requirePermission(PermissionType.WRITE)
            .mount();

        // Sets its access strategies one by one instead of calling requirePermission: a web UI
        // session check at ACCESS level whose validate is overridden to do nothing, plus API token
        // and security zone access.
        routes.newRoute("/quickstart/finish")
            .method(HttpMethod.POST)
            .handler((req, resp) -> {
                IgnitionGateway.get().getQuickStart().finish();
                return true;
            })
            .accessControl(new WebUiSession.WebUiSessionAccessControl(PermissionType.ACCESS) {
                @Override
                public void validate(RouteMounterContext routeMounterContext) {
                    //no-op
                }
            })
            .accessControl(ApiTokenManager.TOKEN_ACCESS)
            .accessControl(SecurityZoneAccessControlStrategy.ZONE_ACCESS)
            .mount();

        // Unlike nextSteps, the steps and currentStep responses are marked nocache, since
        // completion state can change between requests.
        routes.newRoute("/quickstart/steps")
            .method(HttpMethod.GET)
            .handler(this::getSteps)
            .requirePermission(PermissionType.ACCESS)
            .renderer(GSON::toJson)
            .type("application/json")
            .nocache()
            .mount();

        routes.newRoute("/quickstart/currentStep")
            .method(HttpMethod.GET)
            .handler(this::getCurrentStep)
            .requirePermission(PermissionType.ACCESS)
            .renderer(GSON::toJson)
            .type("application/json")
            .nocache()
            .mount();

        routes.newRoute("/quickstart/nextSteps")
            .method(HttpMethod.GET)
            .handler(this::getNextSteps)
            .requirePermission(PermissionType.ACCESS)
            .renderer(GSON::toJson)
            .type("application/json")
            .mount();

        // HEAD and GET share this path, and both read the :name segment through
        // req.getParameter("name").
        routes.newRoute("/quickstart/video/:name")
            .method(HttpMethod.HEAD)
            .handler(this::doVideoHead)
            .requirePermission(PermissionType.ACCESS)
            .mount();

        routes.newRoute("/quickstart/video/:name")
            .method(HttpMethod.GET)
            .handler(this::getVideo)
            .type(VIDEO_MIME_TYPE)
            .requirePermission(PermissionType.ACCESS)
            .mount();
    }

    /**
     * Builds one record per step in enum declaration order. QuickStartStep.isCompleted throws
     * IllegalStateException when the config holds no record for a step, so a config missing any
     * step makes this route fail.
     */
    private List<QuickStartStepRecord> getSteps(RequestContext req, HttpServletResponse resp) {
        List<QuickStartStepRecord> steps = new ArrayList<>();

        for (QuickStartStep step : QuickStartStep.VALUES) {
            steps.add(new QuickStartStepRecord(
                step.getTitle(),
                step.getBody(),
                step.getVideoUrl(),
                step.getAction(),
                step.getActionText(),
                step.getActionUrl(),
                step.isCompleted()
            ));
        }

        resp.setStatus(HttpServletResponse.SC_OK);
        return steps;
    }

    /**
     * Returns the current step serialized by QuickStartStep.GsonAdapter, so a completed step shows
     * its finished title. With no current step the body holds only the inProgress flag, e.g.
     * {"inProgress":false}.
     */
    private JsonElement getCurrentStep(RequestContext req, HttpServletResponse resp) {
        IgnitionGateway gateway = IgnitionGateway.get();

        Optional<QuickStartStep> step = gateway.getQuickStart().getCurrentStep();

        JsonObject object = new JsonObject();

        if (step.isPresent()) {
            Gson gson = new GsonBuilder()
                .registerTypeAdapter(QuickStartStep.class, new QuickStartStep.GsonAdapter())
                .create();

            // The cast holds because GsonAdapter.serialize always builds a JsonObject.
            object = (JsonObject) step.map(s -> gson.toJsonTree(s, QuickStartStep.class))
                .orElse(new JsonObject());
        }

        // Added after serialization so the flag sits beside the step fields, or alone when no step
        // is current.
        object.addProperty("inProgress", gateway.getQuickStart().inProgress());
        resp.setStatus(HttpServletResponse.SC_OK);
        return object;
    }

    /**
     * Each key in QuickStart.NEXT_STEPS yields four bundle lookups. For a key "x", the title comes
     * from "quickStart.nextSteps.x.title". No status is set here, unlike in getSteps.
     */
    private List<QuickStartNextStepRecord> getNextSteps(RequestContext req, HttpServletResponse resp) {
        List<QuickStartNextStepRecord> steps = new ArrayList<>();

        for (String nextStep : QuickStart.NEXT_STEPS) {
            String field = "quickStart.nextSteps." + nextStep + ".";
            String title = BundleUtil.i18n(field + "title");
            String body = BundleUtil.i18n(field + "body");
            String url = BundleUtil.i18n(field + "url");
            String urlText = BundleUtil.i18n(field + "urlText");
            steps.add(new QuickStartNextStepRecord(title, body, url, urlText));
        }

        return steps;
    }

    private boolean doVideoHead(RequestContext req, HttpServletResponse resp) throws IOException {
        String filename = req.getParameter("name");
        FileResourceHandler handler = getFileHandler(filename, resp);
        if (handler == null) {
            // getFileHandler may already have sent a 400 or 404 and committed the response.
            // Calling sendError again on a committed response throws IllegalStateException, so
            // this check avoids that.
            if (!resp.isCommitted()) {
                resp.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Could not get a file handler");
            }
            return false;
        }
        // Both video routes rebuild the handler on each request, so HEAD and GET each read the
        // whole file.
        handler.doHead(req.getRequest(), resp);
        return true;
    }

    private boolean getVideo(RequestContext req, HttpServletResponse resp) throws IOException {
        String filename = req.getParameter("name");
        FileResourceHandler handler = getFileHandler(filename, resp);
        if (handler == null) {
            if (!resp.isCommitted()) {
                resp.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "Could not get a file handler");
            }
            return false;
        }
        handler.doGet(req.getRequest(), resp);
        return true;
    }

    /**
     * Sends its own error response and returns null on each failure: a missing name gives 400, and
     * an absent or unreadable resource gives 404. The path has no leading slash, so it resolves
     * against QuickStart's package. For example, name "a.mp4" loads
     * com/garvozo/ignition/gateway/quickstart/internal/a.mp4.
     */
    private static FileResourceHandler getFileHandler(String filename, HttpServletResponse resp) throws IOException {
        if (filename == null) {
            resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST, "You must specify a file name");
            return null;
        }

        try {
            InputStream videoStream = QuickStart.class.getResourceAsStream("internal/" + filename);

            if (videoStream == null) {
                resp.sendError(HttpURLConnection.HTTP_NOT_FOUND, String.format("Unable to retrieve Quick Start helper video %s", filename));
                return null;
            }

            // The whole video is read into a byte array, so memory use per request grows with file
            // size.
            byte[] videoData = IOUtils.toByteArray(videoStream);
            return new FileResourceHandler(VIDEO_MIME_TYPE, videoData);
        } catch (IOException e) {
            resp.sendError(HttpURLConnection.HTTP_NOT_FOUND, String.format("Unable to retrieve Quick Start helper video %s: %s", filename, e.getMessage()));
            return null;
        }
    }

    private record QuickStartStepRecord(
        @Nullable String title,
        @Nullable String body,
        @Nullable String videoUrl,
        @Nullable String action,
        @Nullable String actionText,
        @Nullable String actionUrl,
        boolean completed
    ) {
    }

    /**
     * Holds the four bundle strings for one next-step key. The component names become the JSON
     * field names.
     */
    private record QuickStartNextStepRecord(
        @Nullable String title,
        @Nullable String body,
        @Nullable String url,
        @Nullable String urlText
    ) {
    }
}
