/*
 * Serves the gateway status pages' JSON endpoints for logging: querying stored log events, listing
 * and changing logback logger levels, managing per-property level filters, and downloading the log
 * database. mount binds every handler under /logs on a RouteGroup. Event queries are built into a
 * LogQueryConfig from either query parameters or a JSON body, run through the logging manager,
 * narrowed by a free-text SearchFilter, and serialized by loggingEventsToJson. Bodies carrying a
 * "filters" array are answered from a monitoring session tied to the caller's HTTP session
 * instead. Property handlers change the LogFilterSettings and reply with currentLogProps, and
 * level handlers reply with the loggers listing, so clients always receive the state after their
 * change. Public static helpers also turn events into org.json or Gson arrays.
 */
package com.garvozo.ignition.gateway.web.pages.status.routes;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.logging.Level;
import com.garvozo.ignition.common.logging.LogEvent;
import com.garvozo.ignition.common.logging.LogFilterSettings;
import com.garvozo.ignition.common.logging.LogQueryConfig;
import com.garvozo.ignition.common.logging.LogResults;
import com.garvozo.ignition.common.logging.MonitoringSession;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.logging.GatewayLoggingManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class LoggingRoutes {

    /**
     * Logger names left out of the /logs/loggers listing; resetLoggerLevels still touches them.
     */
    public static final List<String> EXCLUDED_LOGGERS = Arrays.asList("/main", "ROOT");

    /**
     * Trace and warning output of these handlers goes to this logger.
     */
    LoggerEx lrLog = LoggerEx.newBuilder().build("gateway.LoggingRoutes");

    /**
     * Every route answers as application/json and is restricted to the status section. Two paths
     * carry more than one method: /logs for GET and POST, and /logs/properties/:key for PUT, POST
     * and DELETE.
     */
    public void mount(RouteGroup routes) {
        routes.newRoute("/logs")
                .handler(this::getLogsPost)
                .method(HttpMethod.POST)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs")
                .handler(this::getLogs)
                .method(HttpMethod.GET)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/loggers")
                .handler(this::loggers)
                .method(HttpMethod.GET)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/loggers/:loggerName")
                .handler(this::logLevel)
                .method(HttpMethod.POST)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/properties")
                .handler(this::loggingProperties)
                .method(HttpMethod.GET)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/contextprops")
                .handler(this::registeredLogProperties)
                .method(HttpMethod.GET)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        // PUT and POST on the same key path both go to addProperty, so either verb creates or
        // replaces a property level.
        routes.newRoute("/logs/properties/:key")
                .handler(this::addProperty)
                .method(HttpMethod.PUT)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/properties/:key")
                .handler(this::removeLogProperty)
                .method(HttpMethod.DELETE)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/properties/:key")
                .handler(this::addProperty)
                .method(HttpMethod.POST)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        // The handler writes the SQLite file straight to the servlet stream even though the route
        // type is JSON; it overrides the content type itself.
        routes.newRoute("/logs/download")
                .handler(this::downloadLogsDb)
                .method(HttpMethod.GET)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
        routes.newRoute("/logs/levelreset")
                .handler(this::resetLoggerLevels)
                .method(HttpMethod.POST)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
    }

    private JSONObject resetLoggerLevels(RequestContext req, HttpServletResponse res) throws JSONException {
        GatewayContext gc = req.getGatewayContext(); // on our routegroup
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        // ROOT gets an explicit INFO level; every other logger, including those hidden from the
        // listing, has its level cleared, so children inherit from parents after a reset.
        lc.getLoggerList().forEach(logger -> logger.setLevel(Logger.ROOT_LOGGER_NAME.equals(logger.getName())
            ? Level.INFO.toLogback() : null));
        return loggers(req, res);
    }

    /**
     * Streams a copy of the log database produced by the logging manager, compressed according to
     * Accept-Encoding. It returns null because the body has already been written to the response.
     */
    private Object downloadLogsDb(RequestContext req, HttpServletResponse res) throws IOException {

        GatewayContext gc = req.getGatewayContext();
        GatewayLoggingManagerImpl glm = (GatewayLoggingManagerImpl) gc.getLoggingManager();

        // Requires the logging manager to be the GatewayLoggingManagerImpl implementation, or the
        // cast above fails.
        File clonedDb = glm.dumpLogsDb(gc);
        OutputStream out;

        // A null dump means nothing was produced; only a warning is logged and the response body
        // is left empty.
        if (clonedDb != null) {
            try {
                String encodings = req.getRequest().getHeader("Accept-Encoding");
                ServletOutputStream os = res.getOutputStream();
                out = null;
                // gzip is checked before compress, so a header listing both gets gzip. A header
                // with neither, or no header, sends the raw bytes.
                if (encodings != null && encodings.contains("gzip")) {
                    res.setHeader("Content-Encoding", "gzip");
                    out = new GZIPOutputStream(os);
                } else if (encodings != null && encodings.contains("compress")) {
                    res.setHeader("Content-Encoding", "x-compress");
                    // A ZipOutputStream writes nothing until an entry is started, so a single
                    // entry named after the file is started here.
                    ZipOutputStream zos = new ZipOutputStream(os);
                    zos.putNextEntry(new ZipEntry(clonedDb.getName()));
                    out = zos;
                } else {
                    // Same servlet stream as os, written without compression.
                    out = res.getOutputStream();
                }

                // Vary tells caches that the body differs with Accept-Encoding, since the same URL
                // may return gzip, zip or raw bytes.
                res.setHeader("Vary", "Accept-Encoding");
                res.setHeader("Content-Disposition", "attachment; filename=" + clonedDb.getName());
                res.setContentType("application/x-sqlite3");

                try (FileInputStream in = new FileInputStream(clonedDb)) {
                    IOUtils.copy(in, out);
                }

                // Closing the wrapping stream writes the gzip trailer or the zip central
                // directory; without it the client gets a truncated archive.
                out.close();
            } catch (Exception e) {
                // Any failure while streaming, including a missing file, is reported as 404 with
                // the exception text as the message.
                res.sendError(HttpServletResponse.SC_NOT_FOUND, e.toString());
            }
        } else {
            lrLog.warn("Log dump was not successfully collected through Logging Route");
        }
        return null;
    }

    /**
     * Changes one logger's level through the logging manager, then returns the full logger
     * listing. Example: POST /logs/loggers/com%2Eexample with level=debug sets com.example to
     * DEBUG.
     */
    private JSONObject logLevel(RequestContext req, HttpServletResponse res) throws JSONException, IOException {
        lrLog.trace("Handling request through LoggingRoutes.logLevel()");
        GatewayContext context = req.getGatewayContext(); // on our routegroup
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        res.addHeader("Cache-Control", "no-cache");

        // The logger name arrives as a path parameter and is URL-decoded as UTF-8, so dotted or
        // encoded names are restored before use.
        String logger = URLDecoder.decode(req.getParameter("loggerName"), "UTF-8");
        String level = req.getParameter("level");
        lrLog.tracef("Attempted to retrieve parameter. Logger \'%s\' and level \'%s\' ",
                    StringUtils.defaultString(logger, "null"), StringUtils.defaultString(level, "null"));
        // A blank logger name or a blank level changes nothing, but the current listing is still
        // returned.
        if (StringUtils.isNotBlank(logger) && StringUtils.isNotBlank(level)) {
            LogFilterSettings lm = context.getLoggingManager();
            lm.setLevel(logger, Level.toLevel(level.toUpperCase()));
        }
        return loggers(req, res);
    }

    /**
     * Optionally applies and removes property filters from a JSON body, then returns the resulting
     * property state. A blank body just reads the state.
     */
    private JSONObject loggingProperties(RequestContext req, HttpServletResponse res) throws IOException, JSONException {

        GatewayContext ctx = req.getGatewayContext();
        LogFilterSettings lm = ctx.getLoggingManager();

        String body = req.readBody();
        res.addHeader("Cache-Control", "no-cache");

        // An empty object stands in for a missing body, so the opt lookups below return null
        // instead of failing.
        JSONObject arg = StringUtils.isNotBlank(body) ? new JSONObject(body) : new JSONObject();
        // "apply" runs before "remove", so an entry named in both ends up removed.
        if (arg.optJSONArray("apply") != null) {
            alterLoggingProps("apply", arg.optJSONArray("apply"), lm);
        }
        if (arg.optJSONArray("remove") != null) {
            alterLoggingProps("remove", arg.optJSONArray("remove"), lm);
        }
        JSONObject jOb = currentLogProps(lm);
        return jOb;
    }

    /**
     * Lists every property key the manager knows of, with the values seen for each, under
     * "registeredProps".
     */
    private JSONObject registeredLogProperties(RequestContext req, HttpServletResponse res) throws JSONException {
        GatewayContext ctx = req.getGatewayContext();
        GatewayLoggingManagerImpl glm = (GatewayLoggingManagerImpl) ctx.getLoggingManager();
        res.addHeader("Cache-Control", "no-cache");

        JSONObject json = new JSONObject();
        json.put("registeredProps", logPropRegistryToJson(glm.collectKnownLogProperties()));

        return json;
    }

    /**
     * Turns the multimap into [{"key":k,"values":[v1,v2]}], one object per distinct key, with all
     * values for that key in one array.
     */
    private JSONArray logPropRegistryToJson(Multimap<String, String> registryMap) throws JSONException {
        Set<String> keys = registryMap.keySet();
        JSONArray propObjects = new JSONArray();
        for (String key : keys) {
            JSONObject keyValsObj = new JSONObject();
            keyValsObj.put("key", key);
            keyValsObj.put("values", new JSONArray(registryMap.get(key)));
            propObjects.put(keyValsObj);
        }
        return propObjects;
    }

    /**
     * Sets a log level for one property key/value pair taken from request parameters, then returns
     * the property state.
     */
    private JSONObject addProperty(RequestContext req, HttpServletResponse res) throws IOException, JSONException {
        GatewayContext ctx = req.getGatewayContext();
        LogFilterSettings lm = ctx.getLoggingManager();
        String propKey = req.getParameter("key");
        String value = req.getParameter("value");
        // Without a level parameter the pair is set to INFO; the given level is upper-cased before
        // lookup, so "warn" and "WARN" match.
        String level = StringUtils.defaultString(req.getParameter("level"), "INFO");
        // Both key and value must be non-blank, otherwise nothing is changed and the unchanged
        // state is returned.
        if (StringUtils.isNotBlank(propKey) && StringUtils.isNotBlank(value)) {
            lm.setPropertyLevel(propKey, value, Level.toLevel(level.toUpperCase()));
        }
        return currentLogProps(lm);
    }

    /**
     * Clears property levels for a key: one value when a value parameter is given, or every value
     * under the key when it is blank or absent.
     */
    private JSONObject removeLogProperty(RequestContext req, HttpServletResponse res) throws IOException, JSONException {
        GatewayContext ctx = req.getGatewayContext();
        LogFilterSettings lm = ctx.getLoggingManager();
        String propKey = req.getParameter("key");
        // A missing value parameter becomes an empty string, which selects the clear-all branch
        // below.
        String value = StringUtils.defaultString(req.getParameter("value"), "");
        if (lm.propertyFilterSettings() != null) {
            Map<String, Map<String, Level>> propFilterMap = lm.propertyFilterSettings();
            if (StringUtils.isNotBlank(propKey) && propFilterMap.get(propKey) != null) {
                Map<String, Level> values = propFilterMap.get(propKey);
                // A named value that has no level set under this key is ignored rather than
                // treated as an error.
                if (StringUtils.isNotBlank(value)) {
                    if (values.get(value) != null) {
                        lm.clearPropertyLevel(propKey, value);
                    }
                } else {
                    // Clear-all path: for key "user" with values {"a","b"}, clearPropertyLevel
                    // runs for "a" and then "b".
                    for (String val : values.keySet()) {
                        lm.clearPropertyLevel(propKey, val);
                    }
                }
            }
        }
        return currentLogProps(lm);
    }

    /**
     * Builds the reply shared by the property handlers: "logprops" holds the active filters as
     * [{"key":k,"values":[{"value":v,"lvl":L}]}], and "registeredProps" holds the known keys.
     */
    private JSONObject currentLogProps(LogFilterSettings lm) throws JSONException {
        Map<String, Map<String, Level>> logProperties = lm.propertyFilterSettings();
        JSONArray logPropertyObjs = new JSONArray();
        for (Map.Entry<String, Map<String, Level>> keyEntry : logProperties.entrySet()) {
            JSONArray values = new JSONArray();
            for (Map.Entry<String, Level> valEntry : keyEntry.getValue().entrySet()) {
                JSONObject valLevelObj = new JSONObject();
                valLevelObj.put("value", valEntry.getKey());
                valLevelObj.put("lvl", valEntry.getValue().toString());
                values.put(valLevelObj);
            }
            JSONObject keyValObj = new JSONObject().put("key", keyEntry.getKey());
            keyValObj.put("values", values);
            logPropertyObjs.put(keyValObj);
        }
        JSONObject retJson = new JSONObject();
        // Like downloadLogsDb, this needs the GatewayLoggingManagerImpl implementation behind the
        // LogFilterSettings interface.
        Multimap<String, String> logPropMap = ((GatewayLoggingManagerImpl)lm).collectKnownLogProperties();
        retJson.put("registeredProps", logPropRegistryToJson(logPropMap));
        retJson.put("logprops", logPropertyObjs);

        return retJson;
    }

    /**
     * Applies one batch from the loggingProperties body. Each element is an object with "key", a
     * "vals" array and, for apply, an "lvl" level name. Apply sets that level for every listed
     * value, and remove drops the filter for every listed value.
     */
    private void alterLoggingProps(@Nonnull String alteration, @Nonnull JSONArray properties,
                                   @Nonnull LogFilterSettings lm) throws JSONException {
        for (int i = 0; i < properties.length(); i++) {
            // Each array element must be a JSON object; any other element type makes the cast
            // throw and aborts the rest of the batch.
            JSONObject propertyObj = (JSONObject) properties.get(i);
            if (propertyObj.optString("key") != null) {
                String propName = propertyObj.optString("key");
                JSONArray values = propertyObj.optJSONArray("vals");
                String level = propertyObj.optString("lvl");
                // Entries with no values or a blank key are skipped, so one malformed entry does
                // not stop the others.
                if (values != null && values.length() > 0 && StringUtils.isNotBlank(propName)) {
                    if ("apply".equals(alteration)) {
                        for (int v = 0; v < values.length(); v++) {
                            lrLog.tracef("propName: %s, values: %s, level: %s", propName, values.toString(), level);
                            lm.setPropertyLevel(propName, values.getString(v), Level.toLevel(level.toUpperCase()));
                        }
                    } else if ("remove".equals(alteration)) {
                        for (int v = 0; v < values.length(); v++) {
                            lm.removePropertyFilter(propName, values.getString(v));
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports each logback logger in the context except the excluded names, with its level and
     * context, plus the count of listed loggers.
     */
    private JSONObject loggers(RequestContext req, HttpServletResponse res) throws JSONException {
        GatewayContext context = req.getGatewayContext(); // on our routegroup
        JSONObject json = new JSONObject();
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        List<Logger> logList = lc.getLoggerList();
        res.addHeader("Cache-Control", "no-cache");
        JSONArray loggers = new JSONArray();
        for (Logger logger : logList) {
            // ROOT and "/main" are skipped here, so loggerCount counts only the listed loggers.
            if (!EXCLUDED_LOGGERS.contains(logger.getName())) {
                JSONObject loggerJson = new JSONObject();
                loggerJson.put("name", logger.getName());
                // A logger without its own level shows its effective level, the one inherited from
                // the nearest ancestor that has a level.
                String displayLevel = logger.getLevel() == null ? logger.getEffectiveLevel().toString() : logger.getLevel().toString();
                loggerJson.put("lvl", displayLevel);
                LoggerContext lctx = logger.getLoggerContext();
                if (lctx != null) {
                    loggerJson.put("context", lctx);
                }
                loggers.put(loggerJson);
            }
            json.put("loggers", loggers);
            json.put("loggerCount", loggers.length());
        }
        return json;
    }

    /**
     * GET form of the event query: paging, level and filters come from query parameters, while
     * search text, the response page number and the "filters" switch come from the body.
     */
    private JSONObject getLogs(RequestContext request, HttpServletResponse response) throws JSONException, IOException {

        String body = request.readBody();
        JSONObject arg = new JSONObject();
        response.addHeader("Cache-Control", "no-cache");
        if (StringUtils.isNotBlank(body)) {
            arg = new JSONObject(request.readBody());
        }

        // A "filters" array turns the request into a live monitoring-session poll instead of a
        // database query.
        if (arg.optJSONArray("filters") != null) {
            return getSessionLogs(request, arg);
        }

        GatewayContext context = request.getGatewayContext(); // on our routegroup
        LogQueryConfig filter = createFilterFromParams(arg, request);

        LogResults result = context.getLoggingManager().queryLogEvents(filter);
        String search = arg.optString("search", "");
        // The search filter runs after the query, so totalItemCount reflects the query's estimate
        // and not how many events survived the search.
        SearchFilter searchFilter = new SearchFilter(search);

        List<LogEvent> list = result
                .getEvents()
                .stream()
                .filter(searchFilter::pass)
                .collect(Collectors.toList());

        // The page size from the query config also caps how many matching events go into the
        // reply.
        JSONArray entries = loggingEventsToJson(list, filter.getLimit());
        return logJsonObject(entries, result.getEstimatedTotalResults(), arg.optInt("page", 0), new JSONArray(searchFilter.getTerms()));
    }

    /**
     * POST form of the same query; everything, including page, size and level, is read from the
     * JSON body instead of parameters.
     */
    @Deprecated
    private JSONObject getLogsPost(RequestContext request, HttpServletResponse response) throws JSONException, IOException {

        String body = request.readBody();
        JSONObject arg = new JSONObject();
        if (StringUtils.isNotBlank(body)) {
            arg = new JSONObject(body);
        }

        if (arg.optJSONArray("filters") != null) {
            return getSessionLogs(request, arg);
        }

        GatewayContext context = request.getGatewayContext(); // on our routegroup
        LogQueryConfig filter = createFilterFromBody(arg);

        LogResults result = context.getLoggingManager().queryLogEvents(filter);
        String search = arg.optString("search", "");
        SearchFilter searchFilter = new SearchFilter(search);

        List<LogEvent> list = result
                .getEvents()
                .stream()
                .filter(searchFilter::pass)
                .collect(Collectors.toList());

        JSONArray entries = loggingEventsToJson(list, filter.getLimit());
        return logJsonObject(entries, result.getEstimatedTotalResults(), arg.optInt("page", 0), new JSONArray(searchFilter.getTerms()));
    }

    /**
     * Wraps one page of events. "highlight" carries the split search terms for the client to mark,
     * and "now" is the server clock in milliseconds.
     */
    private JSONObject logJsonObject(JSONArray entries, int resultCount, int page, JSONArray highlights) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("events", entries);
        json.put("totalItemCount", resultCount);
        json.put("highlight", highlights);
        json.put("page", page);
        json.put("now", System.currentTimeMillis());
        return json;
    }

    private boolean hasParam(RequestContext req, String param) {
        return req.getParameter(param) != null;
    }

    /**
     * Builds the query from request parameters. Example: page=2 and pageSize=50 start at offset
     * 100 and use limitTo(50); page 0 starts at 0 and uses limitPageTo instead.
     */
    private LogQueryConfig createFilterFromParams(JSONObject arg, RequestContext req) throws JSONException, UnsupportedEncodingException {
        int page = NumberUtils.toInt(req.getParameter("page"), 0);
        int size = NumberUtils.toInt(req.getParameter("pageSize"), 50);
        // A blank or absent level parameter falls back to INFO; minLevel below can override it.
        Level minLevel = Level.toLevel((String) StringUtils.defaultIfBlank(req.getParameter("level"), "INFO"));

        LogQueryConfig.LogQueryConfigBuilder query = LogQueryConfig.newBuilder()
                .atOrAbove(minLevel)
                .startingAt(page * size);
        if (page == 0) {
            query.limitPageTo(size);
        } else {
            query.limitTo(size);
        }

        if (hasParam(req, "startTime")) {
            query.newerThan(NumberUtils.toLong(req.getParameter("startTime")));
        }

        if (hasParam(req, "endTime")) {
            query.olderThan(NumberUtils.toLong(req.getParameter("endTime")));
        }

        // minLevel "ALL" (any case) is mapped to TRACE; other values go through Level.valueOf,
        // which needs the exact constant name.
        if (hasParam(req, "minLevel") && StringUtils.isNotBlank(req.getParameter("minLevel"))) {
            String level = "ALL".equals(req.getParameter("minLevel").toUpperCase())
                    ? "TRACE"
                    : req.getParameter("minLevel");
            query.atOrAbove(Level.valueOf(level));
        }

        if (hasParam(req, "queryText") && StringUtils.isNotBlank(req.getParameter("queryText"))) {
            String queryText = req.getParameter("queryText");
            // Double quotes are doubled after URL-decoding, so the input a"b reaches fromString as
            // a""b.
            String decodedQuery = URLDecoder.decode(queryText, "UTF-8").replaceAll("\"", "\"\"");
            query.fromString(decodedQuery);
        }

        // The properties list is used only when it has an even number of entries, such as four; an
        // odd count is ignored without error.
        if (hasParam(req, "properties")) {
            JSONArray properties = paramsToArray(req, "properties");
            if ((properties.length() & 1) == 0) {
                query.withAnyProperties(
                        IntStream.range(0,properties.length())
                                .mapToObj(n -> getArrayString(properties, n))
                                .toArray(String[]::new));
            }
        }

        if (hasParam(req, "allowedMarkers")) {
            JSONArray systems = paramsToArray(req, "allowedMarkers");
            query.eventsForSystems(
                    IntStream.range(0, systems.length())
                            .mapToObj(n -> getArrayString(systems, n))
                            .toArray(String[]::new));
        }

        if (hasParam(req, "loggers")) {
            JSONArray loggers = paramsToArray(req, "loggers");
            IntStream.range(0,loggers.length())
                    .mapToObj(n -> getArrayString(loggers, n))
                    .forEach(query::forLogger);
        }

        return query.build();
    }

    private JSONArray paramsToArray(RequestContext req, String param) throws JSONException {
        // Splitting on commas drops empty tokens, so "a,,b" gives [a, b], and a missing parameter
        // gives an empty array.
        String[] vals = StringUtils.split(req.getParameter(param), ",");
        if (vals == null) {
            return new JSONArray();
        }
        return new JSONArray(vals);
    }

    /**
     * Body counterpart of createFilterFromParams. It reads "size" rather than "pageSize", passes
     * queryText without decoding or quote doubling, and has no minLevel override.
     */
    private LogQueryConfig createFilterFromBody(JSONObject arg) throws JSONException {
        int page = arg.optInt("page", 0);
        int size = arg.optInt("size", 50);
        // The "level" field defaults to INFO and sets the lowest level included in the results.
        Level minLevel = Level.toLevel(arg.optString("level", "INFO"));

        LogQueryConfig.LogQueryConfigBuilder filter = LogQueryConfig.newBuilder()
                .atOrAbove(minLevel)
                .startingAt(page * size);
        if (page == 0) {
            filter.limitPageTo(size);
        } else {
            filter.limitTo(size);
        }

        if (arg.has("startTime")) {
            filter.newerThan(arg.getLong("startTime"));
        }

        if (arg.has("endTime")) {
            filter.olderThan(arg.getLong("endTime"));
        }

        if (arg.has("queryText")) {
            filter.fromString(arg.getString("queryText"));
        }

        if (arg.has("properties")) {
            JSONArray properties = arg.getJSONArray("properties");
            if ((properties.length() & 1) == 0) {
                filter.withAnyProperties(
                        IntStream.range(0,properties.length())
                                 .mapToObj(n -> getArrayString(properties, n))
                                 .toArray(String[]::new));
            }
        }

        if (arg.has("allowedMarkers")) {
            JSONArray systems = arg.getJSONArray("allowedMarkers");
            filter.eventsForSystems(
                    IntStream.range(0, systems.length())
                             .mapToObj(n -> getArrayString(systems, n))
                             .toArray(String[]::new));
        }

        if (arg.has("loggers")) {
            JSONArray loggers = arg.getJSONArray("loggers");
            IntStream.range(0,loggers.length())
                     .mapToObj(n -> getArrayString(loggers, n))
                     .forEach(filter::forLogger);
        }

        return filter.build();
    }

    /**
     * Returns null for a missing or non-string element instead of throwing, so the stream
     * pipelines above keep running.
     */
    private String getArrayString(JSONArray array, int index) {
        String val = null;
        try{
            val = array.getString(index);
        } catch (Exception e) {}
        return val;
    }

    /**
     * Serves a live view tied to the caller's HTTP session, creating the session if needed. Each
     * filter object adds a property filter and sets its level, then messages since the given point
     * are returned.
     */
    private JSONObject getSessionLogs(RequestContext request, JSONObject arg) throws JSONException, IOException {

        GatewayContext context = request.getGatewayContext(); // on our routegroup
        String sessionId = request.getRequest().getSession(true).getId();
        String sessionKey = arg.optString("sessionKey", "");
        // The monitor key joins the client's sessionKey with the HTTP session id: "tab1" and id
        // "XYZ" give "tab1-session-XYZ". The same tab in the same session reuses its monitor
        // between polls.
        MonitoringSession monitor = context.getLoggingManager().getOrCreateMonitoringSession(sessionKey + "-session-" + sessionId);

        Level level = Level.toLevel(arg.optString("level", "INFO"));
        JSONArray filters = arg.optJSONArray("filters");
        for (int i=0; i < filters.length(); i++) {
            JSONObject filter = (JSONObject) filters.get(i);
            // Only the first name returned by getNames is used, so each filter object should hold
            // a single key/value pair.
            String[] filterKeys = JSONObject.getNames(filter);
            if (filterKeys != null && filterKeys.length > 0) {
                String filterKey = filterKeys[0];
                String filterValue = filter.getString(filterKey);
                // Every filter in the request gets the same level, taken from the body's "level"
                // or INFO.
                monitor.setPropertyLevel(filterKey, filterValue, level);
                monitor.addPropertyFilter(filterKey, filterValue);
            }
        }

        // maxEvents limits how many events are serialized, and since (default 0) is handed to the
        // monitor to choose which messages to return.
        int max = arg.optInt("maxEvents", 50);
        int since = arg.optInt("since", 0);
        List<LogEvent> events = monitor.getLogMessages(since);

        JSONArray eventsJson = loggingEventsToJson(events, max);

        JSONObject json = new JSONObject();
        json.put("events", eventsJson);
        json.put("now", System.currentTimeMillis());
        return json;
    }

    /**
     * Free-text matching over loaded events. The search string is split on spaces, tabs and
     * commas, and an event passes if any term appears, ignoring case, in its logger name, message,
     * or any property key or value.
     */
    private class SearchFilter {
        private final String[] terms;

        SearchFilter(String search) {
            if (StringUtils.isNotBlank(search)) {
                // "db, timeout" becomes ["db","timeout"], because consecutive separators yield no
                // empty terms.
                terms = StringUtils.split(search, " \t,");
            } else {
                terms = new String[0];
            }
        }

        /**
         * With no terms every event passes; otherwise the first term that matches anywhere returns
         * true.
         */
        boolean pass(LogEvent event) {
            if (terms != null && terms.length > 0) {
                String logger = event.getLoggerName();
                String message = event.getMessage();
                Map props = event.getProperties();
                for (String term : terms) {
                    if (StringUtils.containsIgnoreCase(logger, term)) {
                        return true;
                    }
                    if (StringUtils.containsIgnoreCase(message, term)) {
                        return true;
                    }
                    // Property keys and values are compared through toString, so non-string
                    // properties are still searchable.
                    if (props != null) {
                        for (Object key : props.keySet()) {
                            String keyString = key.toString();
                            String valueString = props.get(key).toString();
                            if (StringUtils.containsIgnoreCase(keyString, term)) {
                                return true;
                            }
                            if (StringUtils.containsIgnoreCase(valueString, term)) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        public String[] getTerms() {
            return terms;
        }
    }

    /**
     * Converts events to the JSON shape the log pages read: ts, lvl, logger, msg, an optional
     * stack array and an optional mdc object. Serialization stops once the counter passes max.
     */
    public static JSONArray loggingEventsToJson(List<LogEvent> events, int max) throws JSONException {
        JSONArray eventsJson = new JSONArray();
        // Built once per call so each truncated message gets the same localized notice.
        final String hiddenMessage = String.format(" %s",
                BundleUtil.i18n("Status.LoggingRoutes.Message.ContentHidden"));
        int i = 0;

        for (LogEvent event : events) {
            final JSONObject json = new JSONObject();
            json.put("ts", event.getTimestamp());
            json.put("lvl", event.getLevel().toString());
            json.put("logger", event.getLoggerName());

            // Angle brackets are escaped so a message holding "<b>" is shown as text rather than
            // markup.
            String eventMessage = event.getMessage().replaceAll("<","&lt;").replaceAll(">","&gt;");
            // Messages longer than 5000 characters keep their first 5000 characters, followed by a
            // space and the notice.
            if (StringUtils.length(eventMessage) > 5000) {
                eventMessage = StringUtils.substring(eventMessage, 0, 5000) + hiddenMessage;
            }
            json.put("msg", eventMessage);

            // The stack array is built from whatever getException returns.
            if (event.getException() != null) {
                json.put("stack", new JSONArray(event.getException()));
            }
            Map props = event.getProperties();
            if (props != null && !props.isEmpty()) {
                JSONObject mdc = new JSONObject();
                for (Object key : props.keySet()) {
                    // Null property keys are skipped, and null values are written as the string
                    // "null" so every mdc entry is a string.
                    if (key != null) {
                        Object val = props.get(key);
                        mdc.put(key.toString(), val == null ? "null" : val.toString());
                    }
                }
                json.put("mdc", mdc);
            }
            eventsJson.put(json);
            if (++i > max) {
                break;
            }
        }

        return eventsJson;
    }

    /**
     * Gives events the description/status/timestamp shape, with status reduced to info, warning or
     * error.
     */
    public static JSONArray markedLogEventsToJson(List<LogEvent> events) throws JSONException {
        final JSONArray eventsJson = new JSONArray();
        for (LogEvent event : events) {
            final JSONObject ret = new JSONObject();
            ret.put("description", event.getMessage());
            ret.put("status", eventLevelToStatusLevel(event.getLevel()));
            ret.put("timestamp", event.getTimestamp());
            eventsJson.put(ret);
        }
        return eventsJson;
    }

    /**
     * Same shape as markedLogEventsToJson but built with the Gson types, for callers that use that
     * library.
     */
    public static JsonArray markedLogEventsToGson(List<LogEvent> events) {
        final JsonArray eventsJson = new JsonArray();
        for (LogEvent event : events) {
            final JsonObject ret = new JsonObject();
            ret.addProperty("description", event.getMessage());
            ret.addProperty("status", eventLevelToStatusLevel(event.getLevel()));
            ret.addProperty("timestamp", event.getTimestamp());
            eventsJson.add(ret);
        }
        return eventsJson;
    }

    /**
     * Folds log levels into three status words: TRACE, DEBUG and INFO give "info", WARN gives
     * "warning", ERROR gives "error".
     */
    public static String eventLevelToStatusLevel(Level eventLevel) {
        switch (eventLevel) {
            case TRACE:
            case DEBUG:
            case INFO:
                return "info";
            case WARN:
                return "warning";
            case ERROR:
                return "error";
        }
        // Any level not listed in the switch also becomes "info".
        return "info";
    }

    /**
     * Builds a tree of logger names split on dots, so "a.b.c" becomes the nested nodes a, b, c
     * under an empty-named root.
     */
    class LoggerTree {
        private Node rootNode;

        public LoggerTree() {
            rootNode = new Node("");
        }

        public void printTree() {
            rootNode.enumerateChildren(rootNode, 0);
        }

        /**
         * One name segment and its child segments, kept in insertion order.
         */
        class Node {
            String data;
            ArrayList<Node> children;

            public Node(String data) {
                this.data = data;
                children = new ArrayList<>();
            }

            /**
             * Linear search of the direct children by exact segment name; returns null when there
             * is no match.
             */
            protected Node getChildNode(String name) {
                for (Node node : children) {
                    if (node.data.equals(name)) {
                        return node;
                    }
                }
                return null;
            }

            /**
             * Walks the subtree depth first, going down only into children that have children of
             * their own, and tracks the depth as it goes.
             */
            public void enumerateChildren(Node nameNode, int currentDepth) {
                if (!nameNode.children.isEmpty()) {
                    nameNode.children.forEach(node -> {
                        if (!node.children.isEmpty()) {
                            enumerateChildren(node, currentDepth + 1);
                        }
                    });
                }
            }
        }

        /**
         * Dotted names reuse existing nodes at each level, so "a.b" followed by "a.c" share one
         * "a" node.
         */
        public void addLogger(String name) {
            Node currentNode = rootNode;
            // StringTokenizer skips empty tokens, so "a..b" is added as the path a, b.
            if (name.contains(".")) {
                StringTokenizer parts = new StringTokenizer(name, ".");
                while (parts.hasMoreElements()) {
                    name = (String) parts.nextElement();
                    Node child = currentNode.getChildNode(name);
                    if (child == null) {
                        currentNode.children.add(new Node(name));
                        child = currentNode.getChildNode(name);
                    }
                    currentNode = child;
                }
            } else {
                // A name without dots is appended to the root directly, without looking for an
                // existing child of the same name.
                currentNode.children.add(new Node(name));
            }
        }

        /**
         * Adds every logger name in list order and returns this tree so calls can be chained.
         */
        public LoggerTree fromLoggerList(List<Logger> loggers) {
            loggers.forEach(logger -> addLogger(logger.getName()));
            return this;
        }
    }
}
