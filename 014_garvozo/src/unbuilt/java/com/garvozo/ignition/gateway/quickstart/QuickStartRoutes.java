/*
 * Mounts the HTTP endpoints behind the quick start UI onto a route group. It has POST routes that
 * start and finish quick start and GET routes that return the steps, the current step, the
 * localized next-step cards and an empty auth probe. It also has HEAD/GET routes that stream three
 * bundled helper videos. Handlers reach the `QuickStart` instance by casting the request's gateway
 * context to `IgnitionGateway`, and JSON output for steps uses `QuickStartStep.GsonAdapter` bound
 * to that context.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.util.FileResourceHandler;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

class QuickStartRoutes {
    /**
     * Holds the same text as the route group name that `QuickStart.setup` creates.
     */
    static final String ROUTE_PREFIX = "starter";
    private static final LoggerEx LOG = QuickStart.LOG.createSubLogger("Routes");
    private static final String VIDEO_MIME_TYPE = "video/mp4";

    /**
     * Each constant owns the name of one bundled video; the `:name` path parameter selects a
     * constant by that name.
     */
    private enum VideoHandler {
        ONE("start-making.mp4"),
        TWO("open-starter.mp4"),
        THREE("launch-session.mp4");

        private final String filename;

        VideoHandler(String filename) {
            this.filename = filename;
        }

        /**
         * Matches ignoring case, so `Open-Starter.MP4` resolves to `TWO`. Any other name throws
         * `IllegalArgumentException`, which reaches the route handler uncaught.
         */
        public static VideoHandler fileNameOf(String value) {
            for (VideoHandler v : values()) {
                if (v.filename.equalsIgnoreCase(value)) {
                    return v;
                }
            }

            throw new IllegalArgumentException();
        }

        /**
         * Reads the whole video from the `internal/` resources next to `QuickStart` on every call
         * and builds a new handler each time. On an `IOException` the handler serves a zero-length
         * body instead of failing.
         */
        private FileResourceHandler getHandler() {
            byte[] videoData = new byte[0];
            try {
                videoData = IOUtils.toByteArray(QuickStart.class.getResourceAsStream("internal/" + filename));
            } catch (IOException e) {
                LOG.errorf("Unable to retrieve Quick Start helper video %s", filename, e);
            }

            return new FileResourceHandler(VIDEO_MIME_TYPE, videoData);
        }
    }

    private QuickStartRoutes() {
    }

    /**
     * `/start` and `/auth` are restricted to `CONFIG_SECTION`; the other routes set no restriction
     * here. The `/steps` and `/currentStep` routes are marked `nocache` because their output
     * changes as steps complete.
     */
    static void mount(RouteGroup routes) {
        routes.newRoute("/start")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .method(HttpMethod.POST)
            .handler((req, resp) -> {
                ((IgnitionGateway) req.getGatewayContext()).getQuickStart().start();
                // The handler returns `true` after the synchronous `start()` call, whether or not
                // `start()` logged an error.
                return true;
            })
            .concurrency(1, 15000)
            .mount();

        routes.newRoute("/finish")
            .method(HttpMethod.POST)
            .handler((req, resp) -> {
                ((IgnitionGateway) req.getGatewayContext()).getQuickStart().finish();
                return true;
            })
            .concurrency(1, 5000)
            .mount();

        routes.newRoute("/steps")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(QuickStartRoutes::getSteps)
            .nocache()
            .mount();

        routes.newRoute("/currentStep")
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(QuickStartRoutes::getCurrentStep)
            .nocache()
            .mount();

        // No `nocache` here; the output only depends on fixed keys and the i18n bundle.
        routes.newRoute("/nextSteps")
                .type("application/json")
                .method(HttpMethod.GET)
                .handler(QuickStartRoutes::getNextSteps)
                .mount();

        routes.newRoute("/auth")
            .restrict(WicketAccessControl.CONFIG_SECTION)
            .type("application/json")
            .method(HttpMethod.GET)
            .handler(QuickStartRoutes::isAuth)
            .mount();

        routes.newRoute("/video/:name")
            .type(VIDEO_MIME_TYPE)
            .method(HttpMethod.HEAD)
            .handler((req, resp) -> {
                // The switch covers all three constants, so the `default` branch is reached only
                // if a constant is added without a case. An unknown name fails earlier, inside
                // `fileNameOf`.
                switch (VideoHandler.fileNameOf(req.getParameter("name"))) {
                    case ONE:
                        VideoHandler.ONE.getHandler().doHead(req.getRequest(), resp);
                        break;
                    case TWO:
                        VideoHandler.TWO.getHandler().doHead(req.getRequest(), resp);
                        break;
                    case THREE:
                        VideoHandler.THREE.getHandler().doHead(req.getRequest(), resp);
                        break;
                    default:
                        throw new IllegalStateException();
                }

                // Returns null because `doHead` has already written directly to the servlet
                // response.
                return null;
            })
            .mount();

        routes.newRoute("/video/:name")
            .type(VIDEO_MIME_TYPE)
            .method(HttpMethod.GET)
            .handler((req, resp) -> {
                switch (VideoHandler.fileNameOf(req.getParameter("name"))) {
                    case ONE:
                        VideoHandler.ONE.getHandler().doGet(req.getRequest(), resp);
                        break;
                    case TWO:
                        VideoHandler.TWO.getHandler().doGet(req.getRequest(), resp);
                        break;
                    case THREE:
                        VideoHandler.THREE.getHandler().doGet(req.getRequest(), resp);
                        break;
                    default:
                        throw new IllegalStateException();
                }

                // Returns null because `doGet` has already written the body.
                return null;
            })
            .mount();
    }

    /**
     * The adapter is given the gateway context so that each step can include its persisted state
     * in the serialized list.
     */
    private static JsonElement getSteps(RequestContext request, HttpServletResponse response) {
        Gson gson = new GsonBuilder().registerTypeAdapter(QuickStartStep.class, new QuickStartStep.GsonAdapter(request.getGatewayContext()))
            .setPrettyPrinting()
            .create();

        return gson.toJsonTree(QuickStartStep.VALUES);
    }

    /**
     * Builds one object per `NEXT_STEPS` key with four localized fields. For `forum`, the title
     * comes from `quickStart.nextSteps.forum.title`.
     */
    private static JsonElement getNextSteps(RequestContext request, HttpServletResponse response) {
        JsonArray array = new JsonArray();
        for (String nextStep : QuickStart.NEXT_STEPS) {
            JsonObject stepObject = new JsonObject();
            addField(stepObject, nextStep, "title");
            addField(stepObject, nextStep, "body");
            addField(stepObject, nextStep, "url");
            addField(stepObject, nextStep, "urlText");
            array.add(stepObject);
        }

        return array;
    }

    private static void addField(JsonObject object, String stepName, String field) {
        object.addProperty(field, BundleUtil.i18n("quickStart.nextSteps." + stepName + "." + field));
    }

    /**
     * With no current step it starts from an empty object. Either way `inProgress` is added, so
     * the response always has that field. The cast assumes the step adapter serializes a step to a
     * JSON object.
     */
    private static JsonElement getCurrentStep(RequestContext req, HttpServletResponse resp) {
        IgnitionGateway gateway = (IgnitionGateway) req.getGatewayContext();
        Gson gson = new GsonBuilder()
            .registerTypeAdapter(QuickStartStep.class, new QuickStartStep.GsonAdapter(gateway))
            .setPrettyPrinting()
            .create();

        JsonObject object = (JsonObject) gateway.getQuickStart()
            .getCurrentStep()
            .map(step -> gson.toJsonTree(step, QuickStartStep.class))
            .orElse(new JsonObject());

        object.addProperty("inProgress", gateway.getQuickStart().inProgress());
        return object;
    }

    /**
     * Returns an empty object. Access is decided by the `CONFIG_SECTION` restriction set when the
     * route is mounted, before this handler runs.
     */
    private static JsonElement isAuth(RequestContext req, HttpServletResponse resp) {
        return new JsonObject();
    }
}
