/*
 * Serves the email alarm acknowledgement page and its two JSON endpoints. mount registers /ack as
 * an open route that returns an HTML page. It also registers a list route and an ack route, both
 * guarded by AlarmAckAccessControlStrategy, and both read the ack id from a request header. The
 * page is built from a bundled HTML template whose placeholders are filled with a SystemJS import
 * map and script tags. An optional override file, found through a system property, can replace
 * module URLs and the script list. The ack route checks whether notes are required before asking
 * the email ack manager to acknowledge events.
 */
package com.garvozo.ignition.alarming.web.api.v1;

import com.garvozo.ignition.alarming.notification.email.EmailAckManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.dataroutes.AccessControlStrategy;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Routes that handle the email alarm acknowledgement page.
 */
public class AlarmAckRoutes {

    /**
     * A single shared Gson with default settings serializes list items and ack responses and
     * parses ack request bodies.
     */
    private static final Gson GSON = new GsonBuilder().create();

    private final LoggerEx log = LoggerEx.newBuilder().build(getClass());

    /**
     * These default SystemJS bootstrap scripts are used whenever the override file is absent or
     * lists no scripts.
     */
    private static final List<String> BOOTSTRAP_SCRIPTS =
            List.of(
                    "/res/sys/js/system.min.js",
                    "/res/sys/js/amd.min.js",
                    "/res/sys/js/named-register.min.js");

    /**
     * Each get rereads and retransforms the template, so changes to the override file or the
     * module registry show up on the next page load; null means the template was missing or
     * unreadable.
     */
    private final Supplier<String> indexHtml = () -> readTemplate().map(this::transformTemplate).orElse(null);

    public AlarmAckRoutes() {
        // A resource bundle keyed by this class is registered each time an instance is created.
        BundleUtil.get().addBundle(AlarmAckRoutes.class);
    }

    public void mount(RouteGroup routeGroup) {
        routeGroup.newRoute("/ack")
            .handler(this::getApp)
            .accessControl(AccessControlStrategy.OPEN_ROUTE)
            .mount();

        // The item schema is derived from SimpleAlarmEventRecord, so the field names given here
        // match that record's components.
        routeGroup.newRoute("/api/v1/alarm-acknowledgement/list")
            .itemListHandler(this::getAlarmEvents)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(SimpleAlarmEventRecord.class))
            .searchFields("id", "name", "path", "time", "notesRequired", "isCleared", "isShelved")
            .ignoredFields("id")
            .accessControl(new AlarmAckAccessControlStrategy())
            .mount();

        // The POST body is parsed as an AlarmAckRecord in ackAlarms, and the returned response
        // record is rendered as JSON.
        routeGroup.newRoute("/api/v1/alarm-acknowledgement/ack")
            .handler(this::ackAlarms)
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .type("application/json")
            .accessControl(new AlarmAckAccessControlStrategy())
            .mount();
    }

    private Optional<String> readTemplate() {
        // The template is loaded from the classpath next to this class. A missing resource or a
        // read error is logged and yields empty, which makes getApp answer 500.
        try (var stream = this.getClass().getResourceAsStream("AlarmAckApp.html")) {
            if (stream != null) {
                return Optional.of(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
            } else {
                log.error("Unable to find AlarmAckApp.html");
            }
        } catch (IOException e) {
            log.error("Error reading AlarmAckApp.html", e);
        }
        return Optional.empty();
    }

    private String transformTemplate(@NonNull String template) {
        var systemJsModuleRegistry = IgnitionGateway.get()
            .getWebResourceManager()
            .getSystemJsModuleRegistry();

        Optional<SystemJsOverrideFile> overrides = readOverrideFile();

        // Make a map of the imports to their override or default value
        var imports = new JsonObject();
        // Every registered module goes into the import map, using its override URL when the
        // override file names it and its registry URL otherwise. For example, overriding module a
        // with /dev/a.js gives "a": "/dev/a.js", while the other modules keep their defaults.
        // Override ids that match no registered module are never added.
        systemJsModuleRegistry.getModules().forEach(module -> {
            String jsModuleId = module.name();
            String moduleUrl = overrides.flatMap(o -> o.getOverride(jsModuleId)).orElse(module.url());
            imports.addProperty(jsModuleId, moduleUrl);
        });

        // The module map is wrapped under an imports key to form the import map JSON.
        var importMap = JsonUtilities.asJsonObject("imports", imports);

        // Generate the list of script tags
        var scripts = overrides.flatMap(SystemJsOverrideFile::getScripts)
            .orElse(BOOTSTRAP_SCRIPTS);
        // Each script URL becomes one script tag, and the tags are joined with no separator in
        // list order.
        String scriptsDom = scripts.stream()
            .map(script -> "<script src=\"%s\"></script>".formatted(script))
            .collect(Collectors.joining());

        // The placeholders are plain comment markers in the template; if a marker is absent, that
        // replace leaves the text unchanged.
        return template
                .replace("<!-- IMPORT MAP -->", importMap.toString())
                .replace("<!-- SCRIPTS -->", scriptsDom);
    }

    private Optional<SystemJsOverrideFile> readOverrideFile() {
        // Load file
        return SystemJsOverrideFile.find().flatMap(overrideFile -> {

            // Read file and parse the overrides.
            try (var reader = new FileReader(overrideFile, StandardCharsets.UTF_8)) {
                // The custom deserializer reads only the imports object and the scripts array.
                var gson = new GsonBuilder()
                        .registerTypeAdapter(SystemJsOverrideFile.class, new SystemJsOverrideFile.Deserializer())
                        .create();

                return Optional.of(gson.fromJson(reader, SystemJsOverrideFile.class));
            } catch (IOException | JsonParseException ex) {
                log.warn("Unable to parse systemjs override file", ex);
            }
            return Optional.empty();
        });
    }

    protected Void getApp(RequestContext req, HttpServletResponse resp) {
        // The id query parameter is only checked for presence; its value is not used in building
        // the page.
        String alarmId = req.getParameter("id");
        if (alarmId == null) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        String html = indexHtml.get();

        if (html != null) {
            resp.setContentType("text/html");
            resp.setCharacterEncoding("UTF-8");
            resp.setStatus(HttpServletResponse.SC_OK);
            try (PrintWriter writer = resp.getWriter()) {
                writer.write(html);
            } catch (IOException ex) {
                log.debug("Unable to serve /ack index page", ex);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } else {
            log.debug("Index html for /ack missing.");
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    private List<SimpleAlarmEventRecord> getAlarmEvents(RequestContext request,
                                                        HttpServletResponse response
    ) throws IOException {
        // This reads the same header the access strategy checks; if the header is missing, the
        // route sends 400 and returns a null list.
        String ackId = AlarmAckAccessControlStrategy.getAckIdFromRequest(request);
        if (ackId == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Header is missing acknowledgement id");
            return null;
        }

        // Each event is mapped to a flat record with its id as a string, its display path or
        // source, and a formatted event time. notesRequired is true only when AckNotesReqd holds
        // Boolean.TRUE, so a missing value counts as false.
        return EmailAckManager.get().getEvents(ackId).stream()
                .map(e -> new SimpleAlarmEventRecord(
                        e.getId().toString(),
                        e.getName(),
                        e.getDisplayPathOrSource(),
                        formatTime(e.getActiveData().get(CommonAlarmProperties.EventTime)),
                        Boolean.TRUE.equals(e.getActiveData().get(CommonAlarmProperties.AckNotesReqd)),
                        e.isCleared(),
                        e.isShelved()))
                .toList();
    }

    private AlarmAckResponseRecord ackAlarms(
            RequestContext request,
            HttpServletResponse response) {
        try {
            String ackId = AlarmAckAccessControlStrategy.getAckIdFromRequest(request);
            if (ackId == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Header is missing acknowledgement id");
                return null;
            }

            // The body is parsed into a collection of event UUIDs and optional notes.
            var alarms = GSON.fromJson(request.getRequest().getReader(), AlarmAckRecord.class);

            String notes = alarms.notes();
            // Notes are required when any event under this ack id that is also listed in the
            // request has AckNotesReqd set to true. Requested ids that do not belong to this ack
            // id play no part in this check.
            boolean notesRequired = EmailAckManager.get().getEvents(ackId).stream()
                .filter(e -> alarms.alarmIds().contains(e.getId()))
                .anyMatch(e -> Boolean.TRUE.equals(e.getActiveData().get(CommonAlarmProperties.AckNotesReqd)));
            // Missing notes give status 417 with a failure record; only null counts as missing, so
            // an empty string passes.
            if (notesRequired && notes == null) {
                response.setStatus(417);
                return new AlarmAckResponseRecord(
                        false,
                        "Acknowledgement notes required for one or more alarm event in request.");
            } else if (EmailAckManager.get().acknowledgeEvents(ackId, alarms.alarmIds(), alarms.notes())) {
                return new AlarmAckResponseRecord(true, "Alarm event(s) successfully acknowledged.");
            } else {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return new AlarmAckResponseRecord(false, "Error acknowledging alarm events.");
            }

        } catch (Exception e) {
            // Any exception, including a malformed body, ends in 500 with the generic failure
            // record, and it is logged only at trace level.
            log.tracef("Failed to acknowledgement alarm events in request: %s", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return new AlarmAckResponseRecord(false, "Error acknowledging alarm events.");
        }
    }

    private String formatTime(Date date) {
        String timeFormatted;
        if (date != null) {
            // Today's start is taken in the system default zone, the same zone used for the event
            // time, so comparing day-truncated values tells whether the event happened today.
            var today = ZonedDateTime.now().truncatedTo(ChronoUnit.DAYS);
            var time = date.toInstant()
                    .atZone(ZoneId.systemDefault());

            // For example, an event at 09:15 today shows only the short time, while one from
            // yesterday shows the short date and time; both use the default locale's formats.
            if (time.truncatedTo(ChronoUnit.DAYS).equals(today)) {
                var justTime = DateFormat.getTimeInstance(DateFormat.SHORT);
                timeFormatted = justTime.format(date);
            } else {
                var full = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                timeFormatted = full.format(date);
            }
        } else {
            // No event time available, return a placeholder
            timeFormatted = "--";
        }

        return timeFormatted;
    }

    /**
     * This is the flat item shape for the list route; its component names match searchFields.
     */
    private record SimpleAlarmEventRecord(
            @Description("UUID of the Alarm Event") String id,
            @Description("Name of the Alarm Event") String name,
            @Description("Path of the Alarm Event") String path,
            @Description("Time the Alarm Event occured") String time,
            @Description("Whether notes are required for the Alarm Event") boolean notesRequired,
            @Description("Whether the Alarm Event is cleared") boolean isCleared,
            @Description("Whether the Alarm Event is shelved") boolean isShelved) {}

    /**
     * This is the request body shape for the ack route; notes may be null.
     */
    private record AlarmAckRecord(
            @Description("A list of the Alarm Events to be acknowledged") Collection<UUID> alarmIds,
            @Description("Alarm Event acknowledgement notes") @Nullable String notes) {}

    /**
     * This is the response body for the ack route; success is false whenever the status is 417 or
     * 500.
     */
    private record AlarmAckResponseRecord(boolean success, @Nullable String message) {}

    /**
     * Holds the parsed override file as a map from module id to URL and an ordered list of script
     * URLs, both filled by Deserializer.
     */
    private static class SystemJsOverrideFile {
        /**
         * Find the file containing the systemjs import override if it exists.
         *
         * @return the file containing the override imports and scripts
         */
        private static Optional<File> find() {
            // A property that is not set, or a file that does not exist or cannot be read, yields
            // empty, which makes the override optional.
            String overrideFilePath = SystemProps.SYSTEMJS_OVERRIDE_PATH.getValueOrNull();
            if (overrideFilePath != null) {
                var overrideFile = new File(overrideFilePath);
                if (overrideFile.exists() && overrideFile.canRead()) {
                    return Optional.of(overrideFile);
                }
            }

            return Optional.empty();
        }

        private final Map<String, String> imports = new HashMap<>();
        private final List<String> scripts = new ArrayList<>();

        void putImport(String jsModuleId, String url) {
            // A later import for the same module id replaces the earlier URL.
            imports.put(jsModuleId, url);
        }

        void addScript(String scriptUrl) {
            scripts.add(scriptUrl);
        }

        /**
         * Gets the override URI for the given {@code jsModulesId}.
         *
         * @param jsModuleId the name of the module
         * @return an optional containing the URL or empty if not present in the override
         */
        Optional<String> getOverride(String jsModuleId) {
            return Optional.ofNullable(imports.get(jsModuleId));
        }

        /**
         * Gets the list of scripts needed to start SystemJS.
         *
         * @return an {@link Optional} containing the list or {@link Optional#empty()} if not defined in override file
         */
        Optional<List<String>> getScripts() {
            // An absent or empty scripts list counts as no override, so the caller falls back to
            // BOOTSTRAP_SCRIPTS.
            if (scripts.isEmpty()) {
                return Optional.empty();
            }

            return Optional.of(scripts);
        }

        /**
         * Builds the override from two optional top-level keys, imports and scripts; a missing key
         * leaves that part empty, and any other keys are ignored.
         */
        static class Deserializer implements JsonDeserializer<SystemJsOverrideFile> {
            @Override
            public SystemJsOverrideFile deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                var overrides = new SystemJsOverrideFile();

                // Each import value is read as a string and stored under its module id.
                JsonUtilities.readObject(jsonElement, "imports").ifPresent(imports ->
                        imports.entrySet().forEach(entry -> overrides.putImport(entry.getKey(), entry.getValue().getAsString())));

                // Script URLs are appended in array order, and that order becomes the order of the
                // script tags on the page.
                JsonUtilities.readArray(jsonElement, "scripts").ifPresent(scripts ->
                        scripts.forEach(element -> overrides.addScript(element.getAsString())));

                return overrides;
            }
        }
    }
}
