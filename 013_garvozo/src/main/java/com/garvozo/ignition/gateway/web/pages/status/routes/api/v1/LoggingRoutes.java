package com.garvozo.ignition.gateway.web.pages.status.routes.api.v1;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.annotations.SerializedName;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.MonitoringSession;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.NonSecret;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.serializers.LogEventSerializer;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

/**
 * Basic handlers to get logging events from Ignition, and to manage loggers and logging properties.
 */
public class LoggingRoutes {
    public static final String API_GROUP = "logging";
    /**
     * Logger names left out of the /logs/loggers listing.
     */
    private static final List<String> EXCLUDED_LOGGERS = Arrays.asList("/main", "ROOT");
    /**
     * The shared Gson serializes LogEvent items and reads the monitoring session body through the
     * custom deserializer.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeHierarchyAdapter(LogEvent.class, new LogEventSerializer())
        .registerTypeHierarchyAdapter(LoggingSessionRequestRecord.class, new LoggingSessionDeserializer())
        .create();

    private static final String PROPERTIES_DESCRIPTION = """
        Bulk operation for setting or removing LoggingFilter properties. In a POST body, supply a JSON
        object in the following shapes. For adding new properties:
        ```
        {
            "apply": [
                {
                    "key": "route-group",
                    "vals": [
                        "config"
                    ],
                    "lvl": "DEBUG"
                }
            ]
        }
        ```
        To remove properties:
        ```
        {
            "remove": [
                {
                    "key": "route-group",
                    "vals": [
                        "config"
                    ],
                    "lvl": "DEBUG"
                }
            ]
        }
        ```
        """;

    private final LoggerEx lrLog = LoggerEx.newBuilder().build("gateway.LoggingRoutes");

    public void mount(RouteGroup routes) {
        routes.newRoute("/logs")
            .itemListHandler(this::getLogs)
            .itemSerializer(GSON)
            .searchFields("timestamp", "loggerName", "level", "message", "stack", "mdc")
            .ignoredFields("minLevel", "properties", "allowedMarkers", "startTime", "endTime", "logger")
            .itemSchema(SchemaUtil.builder()
                .property("timestamp", JsonType.INTEGER)
                .property("loggerName", JsonType.STRING)
                .property("level", JsonType.STRING)
                .property("message", JsonType.STRING)
                .property("stack", JsonType.ARRAY)
                .property("mdc", JsonType.OBJECT)
                .build())
            .openApi(api -> api.tag(API_GROUP)
                .summary("Logs")
                .description("Returns logs from the Ignition Gateway. Accepts query parameters in order to filter " +
                    "the result set.")
                .queryParameter("properties",
                    "Filters logs using the logger's MDC filtering properties. Must be provided in pairs as a"
                        + " list of strings.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'properties': 'role,server,module-name,OPC-UA'}"))
                .queryParameter("minLevel",
                    "Returned logs will be of level 'minLevel' and higher. One of " + Arrays.toString(Level.values()),
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'minLevel': 'DEBUG'}"))
                .queryParameter("allowedMarkers",
                    "List of strings of allowed system event IDs.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'allowedMarkers': 'clockDrift,metroConnectionEvent'}"))
                .queryParameter("startTime",
                    "Include results starting from this timestamp (Epoch millis).",
                    false,
                    JsonType.NUMBER,
                    JsonParser.parseString("{'startTime': 1714413384736}"))
                .queryParameter("endTime",
                    "Include results up to this timestamp (Epoch millis).",
                    false,
                    JsonType.NUMBER,
                    JsonParser.parseString("{'endTime': 1714413481459}"))
                .queryParameter("logger",
                    "Filter for particular loggers by name.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'logger': 'Reporting'}"))
            )
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        routes.newRoute("/logs/monitoring-session")
            .itemListHandler(this::getSessionLogs)
            .itemSerializer(GSON)
            .searchFields("timestamp", "loggerName", "level", "message", "stack", "mdc")
            .itemSchema(SchemaUtil.builder()
                .property("timestamp", JsonType.INTEGER)
                .property("loggerName", JsonType.STRING)
                .property("level", JsonType.STRING)
                .property("message", JsonType.STRING)
                .property("stack", JsonType.ARRAY)
                .property("mdc", JsonType.OBJECT)
                .build())
            .method(HttpMethod.POST)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Monitoring Session Logs")
                .description("Creates a logging session that allows setting of levels and filters that will expire "
                + "when the web session does. "
                + "Logging levels will be set back to their defaults once this session expires.")
                .requestBody(
                    "A JSON object containing the MDC filtering criteria and the log level to set.",
                    true,
                    "application/json",
                    SchemaUtil.fromType(LoggingSessionRequestRecord.class),
                    JsonParser.parseString("""
                        {
                            "sessionKey": "my_database_session_name",
                            "level": "TRACE",
                            "filters": [
                                {"database": "example_connection_name"}
                            ],
                            "since": 0
                        }
                        """).getAsJsonObject()
                )
                .response(200, "A list of logging events.")
                .response(500, "Error retreiving monitoring session.")
                .response(400, "Malformed body or missing parameter")
            )
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();
        //Loggers endpoints
        routes.newRoute("/logs/loggers")
            .itemListHandler(this::loggers)
            .itemSerializer(GSON)
            .searchFields("name", "level", "context")
            .itemSchema(SchemaUtil.fromType(SimpleLogger.class))
            .openApi(api -> api.tag(API_GROUP)
                .summary("Loggers")
                .description("Returns a list of all the loggers, their current levels, and the name "
                    + "of the context in which they live.")
            )
            .requirePermission(PermissionType.READ)
            .nocache()
            .mount();

        routes.newRoute("/logs/loggers/:loggerName")
            .handler(this::logLevel)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Set Logger Level")
                .description("Set level for a specific logger.")
                .pathParameter("loggerName", "The name of the logger.", JsonType.STRING)
                .queryParameter("level", "The desired logger level. One of " + Arrays.toString(Level.values()),
                    true,
                    JsonType.STRING,
                    createExampleJson("level", "DEBUG"))
            )
            .method(HttpMethod.POST)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .nocache()
            .mount();

        // Logging Settings Endpoints
        routes.newRoute("/logs/properties/registered")
            .itemListHandler(this::getRegisteredProps)
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(RegisteredLogProp.class))
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Registered Logger Context Properties")
                .description("A JSON Object containing the all currently registered logging properties.")
                .response(200, "Properties retrieved successfully.")
            )
            .nocache()
            .mount();

        routes.newRoute("/logs/properties/applied")
            .itemListHandler((req, res) -> appliedLogProps(req.getGatewayContext().getLoggingManager()))
            .itemSerializer(GSON)
            .itemSchema(SchemaUtil.fromType(AppliedLogProp.class))
            .method(HttpMethod.GET)
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Applied Logger Context Properties")
                .description("A JSON Object containing the all currently applied logging properties.")
                .response(200, "Currently applied Logging Properties returned successfully.")
            )
            .mount();

        routes.newRoute("/logs/properties")
            .handler(this::modifyLoggingProps)
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Modify Logger Context Properties (Bulk)")
                .description(PROPERTIES_DESCRIPTION)
            )
            .mount();

        routes.newRoute("/logs/properties/:key")
            .handler(this::addProperty)
            .method(HttpMethod.POST)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Add Logger Context Property")
                .description("Adds the specified property to the current logging context.")
                .pathParameter("key", "The registry key to  add.", JsonType.STRING)
                .queryParameter("value",
                    "The name of the logger property to set.",
                    true,
                    JsonType.STRING,
                    JsonParser.parseString("{'value': 'client'}"))
                .queryParameter("level",
                    "The level to set the specified logger. One of " + Arrays.toString(Level.values()),
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'level': 'DEBUG'}"))
            )
            .mount();

        routes.newRoute("/logs/properties/:key")
            .handler(this::removeLogProperty)
            .method(HttpMethod.DELETE)
            .renderer(GSON::toJson)
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Remove Logger Context Property")
                .description("Removes the specified property from the current logging context. "
                    + "If only the key is specified, all values under that key will be removed.")
                .pathParameter("key", "The property key to remove.", JsonType.STRING)
                .queryParameter("value",
                    "The name of the logger property to set.",
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'value': 'client'}"))
                .queryParameter("level",
                    "The level to set the specified logger. One of " + Arrays.toString(Level.values()),
                    false,
                    JsonType.STRING,
                    JsonParser.parseString("{'level': 'DEBUG'}"))
            )
            .mount();

        routes.newRoute("/logs/download")
            .handler(this::downloadLogsDb)
            .method(HttpMethod.GET)
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Download Logs")
                .description("Download a copy of the system log from the internal database.")
            )
            .mount();

        routes.newRoute("/logs/levelreset")
            .handler(this::resetLoggerLevels)
            .method(HttpMethod.POST)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Reset Logger Levels")
                .description("Resets all of the logger levels to their default level.")
                .response(200, "Levels reset successfully. List of Loggers returned.")
            )
            .nocache()
            .mount();
    }

    @SuppressWarnings("SameParameterValue")
    private JsonObject createExampleJson(String fieldName, String value) {
        JsonObject ret = new JsonObject();
        ret.addProperty(fieldName, value);
        return ret;
    }

    private Object resetLoggerLevels(RequestContext req, HttpServletResponse res) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // ROOT gets an explicit INFO level; every other logger has its level cleared, so children
        // inherit from parents after a reset.
        lc.getLoggerList().forEach(logger ->
            logger.setLevel(Logger.ROOT_LOGGER_NAME.equals(logger.getName())
                ? com.garvozo.ignition.common.logging.Level.INFO.toLogback() : null));
        return null;
    }

    /**
     * Dumps the logs database and streams the copy to the client, compressed if the client accepts it.
     */
    private Object downloadLogsDb(RequestContext req, HttpServletResponse res) throws IOException {
        GatewayContext gc = req.getGatewayContext();
        GatewayLoggingManagerImpl glm = (GatewayLoggingManagerImpl) gc.getLoggingManager();
        // dumpLogsDb may return null, in which case nothing is written and the handler still
        // returns normally.
        File clonedDb = glm.dumpLogsDb(gc);
        if (clonedDb != null) {
            try (FileInputStream fis = new FileInputStream(clonedDb)) {
                String encodings = req.getRequest().getHeader("Accept-Encoding");
                ServletOutputStream os = res.getOutputStream();
                OutputStream out;
                // gzip is checked first, so a client that accepts both gets gzip. The checks are
                // substring matches on the header, so q-values are ignored.
                if (encodings != null && encodings.contains("gzip")) {
                    res.setHeader("Content-Encoding", "gzip");
                    out = new GZIPOutputStream(os);
                } else if (encodings != null && encodings.contains("compress")) {
                    res.setHeader("Content-Encoding", "x-compress");
                    // With ZipOutputStream a single entry named after the file is added before copying.
                    ZipOutputStream zos = new ZipOutputStream(os);
                    zos.putNextEntry(new ZipEntry(clonedDb.getName()));
                    out = zos;
                } else {
                    out = res.getOutputStream();
                }

                // The headers are set after getOutputStream but before any bytes are copied, so
                // they still reach the client.
                res.setHeader("Vary", "Accept-Encoding");
                res.setHeader("Content-Disposition", "attachment; filename=" + clonedDb.getName());
                res.setContentType("application/x-sqlite3");
                IOUtils.copy(fis, out);

                // Closing the wrapper is needed to write the gzip trailer; with no compression
                // this closes the servlet stream directly.
                out.close();
            } catch (Exception e) {
                // Any failure, including one partway through copying, is reported as a 404.
                res.sendError(404, e.toString());
            }
        } else {
            lrLog.warn("Log dump was not successfully collected through Logging Route");
        }

        return null;
    }

    /**
     * Sets the logger to the specified level. If no logger name or logger level is provided,
     * the request is ignored.
     * <br>
     * Example:
     * <blockquote><pre>
     *   &lt;ul&gt;
     *       &lt;!-- Set the logger "scripting" to INFO level --&gt;
     *       &lt;li&gt;POST /main/data/api/v1/logs/loggers/scripting?level=INFO&lt;/li&gt;
     *   &lt;/ul&gt;
     * </pre></blockquote>
     * @return null, as the method sets a response rather than returning a value
     * @throws IOException if sending the error on failure was unsuccessful
     */
    private Void logLevel(RequestContext req, HttpServletResponse res) throws IOException {
        lrLog.trace("Handling request through LoggingRoutes.logLevel()");

        GatewayContext context = req.getGatewayContext();
        String loggerName = req.getParameter("loggerName");
        // loggerName is a path parameter; the value is URL-decoded again below, so encoded dots or
        // slashes in a logger name still resolve.
        if (loggerName == null) {
            res.sendError(400, "Missing param 'loggerName'");
            return null;
        }
        String logger = URLDecoder.decode(loggerName, StandardCharsets.UTF_8);

        String level = req.getParameter("level");

        if (lrLog.isTraceEnabled()) {
            lrLog.tracef("Attempted to retrieve parameter. Logger '%s' and level '%s' ",
                    defaultString(logger, "null"),
                    defaultString(level, "null"));
        }

        // A missing or blank level leaves the logger unchanged, and the response is still
        // successful.
        if (isNotBlank(logger) && isNotBlank(level)) {
            LogFilterSettings lm = context.getLoggingManager();
            lm.setLevel(logger, Level.toLevel(level.toUpperCase()));
        }

        return null;
    }

    /**
     * Lists all logging properties known to the logging manager, together with their known values.
     * @param req The incoming request
     * @param res The servlet result
     * @return A list of all registered properties
     */
    private List<RegisteredLogProp> getRegisteredProps(RequestContext req, HttpServletResponse res) {
        GatewayContext ctx = req.getGatewayContext();
        GatewayLoggingManagerImpl glm = (GatewayLoggingManagerImpl) ctx.getLoggingManager();
        List<RegisteredLogProp> logProps = new ArrayList<>();

        Multimap<String, String> logPropMap = glm.collectKnownLogProperties();
        logPropMap.keySet().forEach(k ->
            logProps.add(new RegisteredLogProp(k, logPropMap.get(k).stream().toList())));

        return logProps;
    }

    /**
     * Add a property to the current logging context. The level defaults to INFO.
     * <br>
     * Examples:
     * <blockquote><pre>
     *   &lt;ul&gt;
     *       &lt;!-- Add a property 'dnp3' with a level of DEBUG --&gt;
     *       &lt;li&gt;POST /main/data/api/v1/logs/properties/modules?value=dnp3&amp;level=DEBUG&lt;/li&gt;
     *       &lt;!-- Add a property 'CMD_timeWriteAck' with a level of ERROR --&gt;
     *       &lt;li&gt;POST /main/data/api/v1/logs/properties/stats-category?value=CMD_timeWriteAck&amp;level=ERROR&lt;/li&gt;
     *   &lt;/ul&gt;
     * </pre></blockquote>
     * @param req The incoming request
     * @param res The servlet result
     * @return A list of all currently applied filters
     */
    private List<AppliedLogProp> addProperty(RequestContext req, HttpServletResponse res) {
        GatewayContext ctx = req.getGatewayContext();
        LogFilterSettings lm = ctx.getLoggingManager();
        String propKey = req.getParameter("key");
        String value = req.getParameter("value");
        // The level defaults to INFO when absent; the value is upper-cased before Level.toLevel,
        // so "debug" works.
        String level = defaultString(req.getParameter("level"), "INFO");

        // A missing or blank value makes this a no-op that still returns the applied properties.
        if (isNotBlank(propKey) && isNotBlank(value)) {
            lm.setPropertyLevel(propKey, value, Level.toLevel(level.toUpperCase()));
        }

        return appliedLogProps(lm);
    }

    /**
     * Remove a property from the current logging context.
     * <br/>
     * Examples:
     * <blockquote><pre>
     *   &lt;ul&gt;
     *       &lt;!-- Remove a property 'dnp3' --&gt;
     *       &lt;li&gt;DELETE /main/data/api/v1/logs/properties/modules?value=dnp3&lt;/li&gt;
     *       &lt;!-- Remove all loggers under the 'modules' property --&gt;
     *       &lt;li&gt;DELETE /main/data/api/v1/logs/properties/modules&lt;/li&gt;
     *   &lt;/ul&gt;
     * </pre></blockquote>
     * @param req The incoming request
     * @param res The servlet result
     * @return A list of all currently applied filters
     */
    private List<AppliedLogProp> removeLogProperty(RequestContext req, HttpServletResponse res) {
        GatewayContext ctx = req.getGatewayContext();
        LogFilterSettings lm = ctx.getLoggingManager();
        String propKey = req.getParameter("key");
        String value = defaultString(req.getParameter("value"), "");

        // propertyFilterSettings is called again below, so a null on a later call is not guarded
        // here.
        if (lm.propertyFilterSettings() != null) {
            Map<String, Map<String, Level>> propFilterMap = lm.propertyFilterSettings();
            if (isNotBlank(propKey)
                && propFilterMap.get(propKey) != null) {
                Map<String, Level> values = propFilterMap.get(propKey);
                // A blank value is treated as absent, so "?value=" clears every value under the
                // key.
                if (isNotBlank(value)) {
                    // Only values already set under the key are cleared; unknown values are
                    // ignored and the current list is still returned.
                    if (values.get(value) != null) {
                        lm.clearPropertyLevel(propKey, value);
                    }
                } else {
                    // Only key has been provided - clear all values under that key
                    for (String val : values.keySet()) {
                        lm.clearPropertyLevel(propKey, val);
                    }
                }
            }
        }

        return appliedLogProps(lm);
    }

    /**
     * Translates to the UI what properties have been set in the logging settings with which level.
     * @param lm Current logging manager
     * @return List of key/value properties and their respective levels
     */
    private List<AppliedLogProp> appliedLogProps(LogFilterSettings lm) {
        Map<String, Map<String, Level>> logProperties = lm.propertyFilterSettings();
        List<AppliedLogProp> props = new ArrayList<>();

        for (Entry<String, Map<String, Level>> keyEntry : logProperties.entrySet()) {
            List<ValueLevel> values = new ArrayList<>();

            for (Entry<String, Level> valEntry : keyEntry.getValue().entrySet()) {
                values.add(new ValueLevel(valEntry.getKey(), valEntry.getValue().toString()));
            }

            props.add(new AppliedLogProp(keyEntry.getKey(), values));
        }

        return props;
    }

    /**
     * Bulk add or removal of Logging property filters. Entries without a key, or with no values, are skipped.
     * @param alteration whether to apply or remove listed properties
     * @param properties list of properties to alter, each needs to contain a key, values and a level
     * @param lm logger to modify properties/filters
     */
    private void alterLoggingProps(@NonNull String alteration, @NonNull JsonArray properties,
                                   @NonNull LogFilterSettings lm) {
        for (int i = 0; i < properties.size(); i++) {
            // The cast assumes every array element is a JSON object; any other element throws, and
            // modifyLoggingProps turns that into a 400.
            JsonObject propertyObj = (JsonObject) properties.get(i);

            if (propertyObj.get("key") != null) {
                String propName = propertyObj.get("key").getAsString();
                JsonArray values = propertyObj.getAsJsonArray("vals");
                // "lvl" is read whenever "key" is present, even for removals, so an entry with a
                // key but no "lvl" throws, and the whole request ends in a 400 after earlier
                // entries have already been applied.
                String level = propertyObj.get("lvl").getAsString();

                // Entries with a blank key or missing or empty "vals" are skipped without error.
                if (values != null && !values.isEmpty() && isNotBlank(propName)) {
                    if ("apply".equals(alteration)) {
                        // Multiple values can be provided per key (i.e. 'my-timer' : ['transaction', 'redirect'])
                        for (int v = 0; v < values.size(); v++) {
                            lrLog.tracef("propName: %s, values: %s, level: %s", propName, values, level);
                            lm.setPropertyLevel(propName,
                                values.get(v).getAsString(),
                                Level.toLevel(level.toUpperCase()));
                        }
                    } else if ("remove".equals(alteration)) {
                        for (int v = 0; v < values.size(); v++) {
                            lm.clearPropertyLevel(propName, values.get(v).getAsString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Modifies Logging Property filters using POST data in a JSON format as supplied below.
     * If the request body cannot be read or processed, the response status is set to 400.
     * <p>
     * Pattern for properly submitting Post data body:
     * <p>
     * <blockquote><pre>
     *  {
     *      "apply" : [
     *          {
     *              "key": "webserver-f0131696-f350-49e1-a53f-5bb1600951d7",
     *              "vals": ["<v1>"],
     *              "lvl": "DEBUG"
     *          }
     *      ],
     *      "remove" : [
     *          {
     *              "key": "webserver-f0131696-f350-49e1-a53f-5bb1600951d7",
     *              "vals": [],
     *              "lvl": "DEBUG"
     *          }
     *      ]
     *  }
     * </pre></blockquote>
     *
     * @param req The incoming request
     * @param res The servlet result
     * @return A list of all currently applied filters
     */
    private List<AppliedLogProp> modifyLoggingProps(RequestContext req, HttpServletResponse res) {
        GatewayContext context = req.getGatewayContext();
        LogFilterSettings loggingManager = context.getLoggingManager();

        // Read "post" body response and apply to logging context
        try {
            String body = req.readBody();
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();

            // "apply" is handled before "remove", so a value that appears in both ends up cleared.
            if (json.getAsJsonArray("apply") != null) {
                alterLoggingProps("apply", json.getAsJsonArray("apply"), loggingManager);
            }

            if (json.getAsJsonArray("remove") != null) {
                alterLoggingProps("remove", json.getAsJsonArray("remove"), loggingManager);
            }
        } catch (Exception ignored) {
            res.setStatus(400);
            return null;
        }

        return appliedLogProps(loggingManager);
    }

    /* Logging Route Records - Internal record object for logging route responses */

    // The representation of a Properties and its associated values/levels.
    private record AppliedLogProp(@NonSecret String key, @ListType(ValueLevel.class) List<ValueLevel> values) {}

    // Property Value paired with its level
    private record ValueLevel(String value, @SerializedName("lvl") @Nullable String level) {
        /**
         * The accessor repeats the annotation so that "lvl" is used both on the record component
         * and on its accessor.
         */
        @SerializedName("lvl")
        public @Nullable String level() {
            return level;
        }
    }

    // Can be used for "getRegistered*" to return all possible key:value
    private record RegisteredLogProp(@NonSecret String key, @ListType(String.class) List<String> values) {}

    public static String eventLevelToStatusLevel(Level eventLevel) {
        // Only WARN and ERROR are mapped to their own status; every other level, including TRACE
        // and DEBUG, is reported as "info".
        return switch (eventLevel) {
            case WARN: yield "warning";
            case ERROR: yield "error";
            default: yield "info";
        };
    }

    /**
     * Each event becomes a small object with description, status and timestamp; the array is
     * pre-sized to the event count.
     */
    public static JsonArray markedLogEventsToGson(List<LogEvent> events) {
        JsonArray eventsJson = new JsonArray(events.size());
        for (LogEvent event : events) {
            JsonObject ret = new JsonObject();
            ret.addProperty("description", event.getMessage());
            ret.addProperty("status", eventLevelToStatusLevel(event.getLevel()));
            ret.addProperty("timestamp", event.getTimestamp());
            eventsJson.add(ret);
        }
        return eventsJson;
    }

    /**
     * Lists all loggers except the excluded ones, with their explicit level, or their effective level
     * if none is set.
     */
    private List<SimpleLogger> loggers(RequestContext req, HttpServletResponse res) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        List<Logger> logList = lc.getLoggerList();
        List<SimpleLogger> loggers = new ArrayList<>();
        for (Logger logger : logList) {
            // The listed names are left out of the result.
            if (!EXCLUDED_LOGGERS.contains(logger.getName())) {
                // Loggers with no level of their own show their inherited effective level, so the
                // list never has a null level.
                String displayLevel = logger.getLevel() == null ? logger.getEffectiveLevel().toString()
                    : logger.getLevel().toString();
                loggers.add(new SimpleLogger(logger.getName(), displayLevel, logger.getLoggerContext().toString()));
            }
        }
        return loggers;
    }

    // Logger tracking with its current level and context
    record SimpleLogger(String name, String level, String context) {}

    /**
     * Gets logging events from the Gateway.
     * <p>
     * Params:
     * <ul>
     *     <li>logger: the name of a logger to filter to</li>
     *     <li>properties: list of property filters in the format <code>&lt;property, value,
     *     property2, value2&gt;</code>; ignored if not given in pairs</li>
     *     <li>minLevel: least event level to bring back</li>
     *     <li>startTime: earliest event timestamp to bring back</li>
     *     <li>endTime: most recent event timestamp to bring back</li>
     *     <li>allowedMarkers: alphanumeric markers that should be in an event's used
     *     markers</li>
     * </ul>
     */
    private List<LogEvent> getLogs(RequestContext request, HttpServletResponse response) {
        GatewayContext context = request.getGatewayContext();

        LogQueryConfig.LogQueryConfigBuilder query = LogQueryConfig.newBuilder();

        String properties = request.getParameter("properties");
        if (properties != null) {
            // StringUtils.split drops empty tokens, so "a,,b" yields two tokens, not three, and
            // that changed count feeds the pair check below.
            String[] propertiesArray = StringUtils.split(properties, ",");
            // Only an even count of comma-separated tokens is passed on, since the values are read
            // as property/value pairs; an odd count drops the whole filter silently rather than
            // failing. For example "role,server,module-name" gives three tokens and no property
            // filter, while "role,server" gives one pair.
            if ((propertiesArray.length & 1) == 0) {
                query.withAnyProperties(propertiesArray);
            }
        }

        String startTime = request.getParameter("startTime");
        if (startTime != null) {
            // NumberUtils.toLong returns 0 for text that is not a number, so a malformed startTime
            // becomes a lower bound of 0 instead of an error.
            query.newerThan(NumberUtils.toLong(startTime));
        }

        String endTime = request.getParameter("endTime");
        if (endTime != null) {
            // A malformed endTime also becomes 0, which as an upper bound can leave the result
            // empty.
            query.olderThan(NumberUtils.toLong(endTime));
        }

        String minLevel = request.getParameter("minLevel");
        if (minLevel != null) {
            // minLevel=ALL is treated as TRACE
            String level = "ALL".equalsIgnoreCase(minLevel) ? "TRACE" : minLevel;
            query.atOrAbove(Level.toLevel(level));
        }

        String allowedMarkers = request.getParameter("allowedMarkers");
        if (allowedMarkers != null) {
            query.eventsForSystems(StringUtils.split(allowedMarkers, ","));
        }

        String logger = request.getParameter("logger");
        if (logger != null) {
            query.forLogger(logger);
        }

        return context.getLoggingManager().queryLogEvents(query.build()).getEvents();
    }

    /*
    Sets logging levels to the appropriate level for a monitoring session tied to
    the caller's web session, and returns the events collected by that session.

    Body params:
    sessionKey - unique ID used to establish the monitoring session uniqueness
    level - the level to set for the MDC filters provided
    filters - MDC
    since - time since as to return all monitored logs
    */
    private List<LogEvent> getSessionLogs(RequestContext request, HttpServletResponse resp) {
        LoggingSessionRequestRecord sessionRecord;
        try {
            sessionRecord = GSON.fromJson(request.readBody(), LoggingSessionRequestRecord.class);
        } catch (Exception e) {
            resp.setStatus(400);
            return null;
        }

        // The custom deserializer always builds a non-null filters list, so this mainly catches an
        // empty body, for which Gson returns null.
        if (sessionRecord == null || sessionRecord.filters == null) {
            resp.setStatus(400);
            return null;
        }

        GatewayContext context = request.getGatewayContext();
        String sessionKey = sessionRecord.sessionKey;
        // The monitoring session name joins the caller's sessionKey with the web session id, e.g.
        // "db-subscription-ABC123", so two web sessions using the same sessionKey get separate
        // monitors.
        String sessionString = context.getWebResourceManager().getWebSessionManager().findSession(request)
            .map(s -> "%s-subscription-%s".formatted(sessionKey, s.getId()))
            .orElse(null);

        // With no web session found for the request, no monitor is created and the caller gets a
        // 500.
        if (sessionString != null) {
            MonitoringSession monitor = context.getLoggingManager().getOrCreateMonitoringSession(sessionString);
            // Set propSettings and log level
            sessionRecord.filters.forEach(f -> {
                monitor.setPropertyLevel(f.getLeft(), f.getRight(), sessionRecord.level);
                monitor.addPropertyFilter(f.getLeft(), f.getRight());
            });

            // since comes from the body and defaults to 0 when absent.
            return monitor.getLogMessages(sessionRecord.since);
        }

        resp.setStatus(500);
        return null;
    }

    /**
     * since is an int, so timestamps larger than the int range cannot be given exactly here.
     */
    record LoggingSessionRequestRecord(
        @Description("Unique identifier to use for this monitored session. Gets used in "
                + "conjunction with the servlet session id.")
        @NonSecret
        String sessionKey,

        @Description("The level to set the logger.")
        Level level,

        @Description("List of key:value pairs for MDC filtering.")
        @ListType(Pair.class)
        List<Pair<String, String>> filters,

        @Description("Time to start showing logging events from.")
        int since) {
    }

    /**
     * Override of JSON parser designed to read the body for the above request type:
     * LoggingSessionRequestRecord listed above. This is done in order to support
     * reading MDC filters into a Pair key:value mapping.
     */
    private static class LoggingSessionDeserializer implements JsonDeserializer<LoggingSessionRequestRecord> {
        @Override
        public LoggingSessionRequestRecord deserialize(JsonElement json, Type type,
                                                       JsonDeserializationContext context) throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            List<Pair<String, String>> filters = new ArrayList<>();
            // Each element of "filters" is an object whose entries all become pairs, so
            // {"a":"1","b":"2"} inside one element gives two pairs. Non-string values are read
            // with getAsString, and a non-object element throws, which the caller turns into a
            // 400.
            JsonUtilities.readArray(object, "filters").ifPresent(array ->
                array.forEach(arrayItem ->
                    arrayItem.getAsJsonObject().entrySet().forEach(entry ->
                        filters.add(Pair.of(entry.getKey(), entry.getValue().getAsString())))));

            // Missing fields fall back to an empty sessionKey, level INFO and since 0.
            return new LoggingSessionRequestRecord(JsonUtilities.readString(object, "sessionKey", ""),
                    Level.toLevel(JsonUtilities.readString(object, "level", "INFO")),
                    filters,
                    JsonUtilities.readInteger(object, "since", 0));
        }
    }
}
