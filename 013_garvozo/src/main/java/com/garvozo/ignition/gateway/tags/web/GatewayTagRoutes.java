/*
 * Serves the export and import routes of tag configuration; mount has to be called on a RouteGroup
 * before either handler can be reached. Both handlers first require a provider parameter, parse
 * path parameters into TagPaths of that provider and answer bad input with sendError and a null
 * return. Export is handed to TagExport, which writes into an in-memory buffer and returns a
 * Result whose subtype decides the status and headers. Import is handed to the provider's
 * importTagsAsync, and the handler waits for it and returns the resulting quality codes, which the
 * route's GSON renderer writes as JSON.
 */
package com.garvozo.ignition.gateway.tags.web;

import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.tags.TagExport;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Exports and imports tag configurations through the gateway API:
 * <ul>
 *     <li>{@code GET /tags/export?provider=&path=&recursive=&type=&includeUdts=}: the configuration of the tags at
 *     the given paths of a provider, as JSON or XML ({@link TagExport})</li>
 *     <li>{@code POST /tags/import?provider=&path=&type=&collisionPolicy=}: imports the JSON or XML tag configuration
 *     of the request body under a path of a provider</li>
 * </ul>
 */
public class GatewayTagRoutes {
    public static final String API_GROUP = "tags";

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("gateway.routes.Tags");

    /**
     * One TagExport instance serves every export request of this route object.
     */
    private final TagExport tagExport = new TagExport();

    public void mount(RouteGroup routes) {
        // No renderer is set here: exportTags writes the whole response itself.
        routes.newRoute("/tags/export")
            .method(HttpMethod.GET)
            .handler(this::exportTags)
            .requirePermission(PermissionType.READ)
            .nocache()
            .openApi(api -> api.tag(API_GROUP)
                .summary("Export Tags")
                .description("Exports the configuration of tags of a tag provider as JSON or XML.")
                .queryParameter("provider", "The name of the tag provider.", true, JsonType.STRING, null)
                .queryParameter("path",
                    "The path of a tag or folder in the provider; may be given more than once. The provider's root "
                        + "when left out.",
                    false, JsonType.STRING, null)
                .queryParameter("recursive", "Include the tags below folders. Default true.",
                    false, JsonType.BOOLEAN, null)
                .queryParameter("type", "json (default) or xml.", false, JsonType.STRING, null)
                .queryParameter("includeUdts", "Include UDT definitions. Default true.",
                    false, JsonType.BOOLEAN, null)
                .response(HttpServletResponse.SC_OK, "The exported tags.")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Invalid export type or path.")
                .response(HttpServletResponse.SC_NOT_FOUND, "Tag provider not found."))
            .mount();

        // The list returned by importTags is turned into a JSON array by the GSON renderer.
        routes.newRoute("/tags/import")
            .method(HttpMethod.POST)
            .type("application/json")
            .handler(this::importTags)
            .renderer(GatewayConstants.GSON::toJson)
            .requirePermission(PermissionType.WRITE)
            .openApi(api -> api.tag(API_GROUP)
                .summary("Import Tags")
                .description("Imports the tag configuration of the request body into a tag provider.")
                .queryParameter("provider", "The name of the tag provider.", true, JsonType.STRING, null)
                .queryParameter("path", "The folder to import into. The provider's root when left out.",
                    false, JsonType.STRING, null)
                .queryParameter("type", "json (default) or xml.", false, JsonType.STRING, null)
                .queryParameter("collisionPolicy",
                    "What to do with tags that exist already: Abort (default), Overwrite, Rename, Ignore or "
                        + "MergeOverwrite.",
                    false, JsonType.STRING, null)
                .requestBody("The tag configuration.", true, "application/json",
                    SchemaUtil.builder().type(JsonType.OBJECT).build())
                .response(HttpServletResponse.SC_OK, "The quality of each imported tag.")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Invalid path, type or collision policy.")
                .response(HttpServletResponse.SC_NOT_FOUND, "Tag provider not found."))
            .mount();
    }

    private Object exportTags(RequestContext request, HttpServletResponse response) throws Exception {
        String providerName = request.getParameter("provider");
        // Null, empty and whitespace-only values are all rejected.
        if (StringUtils.isBlank(providerName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'provider'");
            return null;
        }

        List<TagPath> tagPaths = new ArrayList<>();
        // Taken from the servlet request so that every repeated path parameter is collected.
        String[] paths = request.getRequest().getParameterValues("path");
        try {
            if (paths == null || paths.length == 0) {
                // With no path given, the empty string parses to the provider's root.
                tagPaths.add(toTagPath(providerName, ""));
            } else {
                for (String path : paths) {
                    tagPaths.add(toTagPath(providerName, path));
                }
            }
        } catch (Exception e) {
            // One unparsable path rejects the whole request with the parser's message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid tag path: " + e.getMessage());
            return null;
        }

        boolean recursive = booleanParameter(request, "recursive", true);
        boolean includeUdts = booleanParameter(request, "includeUdts", true);
        // The type is passed on as given; TagExport judges it and reports an unknown one as
        // InvalidExportType.
        String exportType = StringUtils.defaultIfBlank(request.getParameter("type"), "json");

        // Written to memory first, so that a failure can still be answered with an error status.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The lookup function lets TagExport find the provider itself, and a name it cannot find
        // comes back as MissingProvider.
        TagExport.Result result = tagExport.exportTags(
            tagPaths,
            recursive,
            exportType,
            includeUdts,
            name -> request.getGatewayContext().getTagManager().getTagProvider(name),
            out);

        if (result instanceof TagExport.Result.Success) {
            // The check ignores case, so type XML yields application/xml and tags.xml; every other
            // successful type gets the JSON headers.
            boolean xml = "xml".equals(exportType.toLowerCase(Locale.ROOT));
            response.setContentType(xml ? "application/xml" : "application/json");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition",
                "attachment; filename=\"tags." + (xml ? "xml" : "json") + "\"");
            // The buffered export reaches the client only after success, so the error branches can
            // still set a status.
            out.writeTo(response.getOutputStream());
        } else if (result instanceof TagExport.Result.MissingProvider missing) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                "Tag provider '" + missing.getProvider() + "' not found");
        } else if (result instanceof TagExport.Result.InvalidExportType invalid) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST,
                "Invalid export type '" + invalid.getExportType() + "'");
        } else if (result instanceof TagExport.Result.Failure failure) {
            // The cause goes only to the log; the client sees a generic message.
            LOG.error("Error exporting tags.", failure.getThrowable());
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error exporting tags");
        }
        return null;
    }

    private Object importTags(RequestContext request, HttpServletResponse response) throws Exception {
        String providerName = request.getParameter("provider");
        if (StringUtils.isBlank(providerName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter 'provider'");
            return null;
        }
        // The provider is checked before the type, path or body is read.
        TagProvider provider = request.getGatewayContext().getTagManager().getTagProvider(providerName);
        if (provider == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "Tag provider '" + providerName + "' not found");
            return null;
        }

        // Lowercased here so that JSON or Xml is accepted; unlike export, this handler checks the
        // type itself.
        String importType = StringUtils.defaultIfBlank(request.getParameter("type"), "json").toLowerCase(Locale.ROOT);
        if (!importType.equals("json") && !importType.equals("xml")) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Invalid import type '" + importType + "'");
            return null;
        }

        TagPath path;
        CollisionPolicy policy;
        try {
            // A missing path becomes the empty string, which parses to the provider's root.
            path = toTagPath(providerName, StringUtils.defaultString(request.getParameter("path")));
            // Without a collisionPolicy, Abort is used; a name fromString rejects falls into the
            // same catch as a bad path and is answered with its message.
            policy = CollisionPolicy.fromString(
                StringUtils.defaultIfBlank(request.getParameter("collisionPolicy"), CollisionPolicy.Abort.name()));
        } catch (Exception e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return null;
        }

        // The body is read only once every parameter has passed its checks.
        String body = request.readBody();
        // get() waits for the import to finish, so the request stays open until it is done.
        List<QualityCode> results = provider.importTagsAsync(path, body, importType, policy).get();
        // One string per quality code, in the order the provider returned them.
        return results.stream().map(QualityCode::toString).toList();
    }

    private static TagPath toTagPath(String provider, String path) throws IOException {
        // A parse failure surfaces as an exception, which both handlers catch and answer with 400.
        return TagPathParser.parse(provider, path);
    }

    private static boolean booleanParameter(RequestContext request, String name, boolean defaultValue) {
        String value = request.getParameter(name);
        // Blank gives the default; any other text is true only if it equals true ignoring case, so
        // yes or 1 give false.
        return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value);
    }
}
