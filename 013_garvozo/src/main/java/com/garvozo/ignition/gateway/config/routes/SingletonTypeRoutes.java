/*
 * Builds the HTTP routes for a resource type whose metadata is flagged as a singleton, so every
 * handler addresses the one resource through meta.getPath(null) instead of a name taken from the
 * URL. mountRoutes lets the parent mount its routes first, then adds create and delete routes only
 * when the capability map offers those actions, while the overridden mount hooks supply singleton
 * versions of the read and data-file routes. Each handler calls a ResourceAction against the
 * gateway's ConfigurationManager and maps the response type to an HTTP status plus a PushResponse
 * or PathModifyResponse body rendered by gson. The data-file write and delete routes share
 * replaceDataFileHandler and the parent's modifyDatafile.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.actions.ReadResponse;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.StatefulModificationResponse;
import com.garvozo.ignition.gateway.config.actions.StructuralModificationResponse;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PushResponse;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RoutePushContext;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;

/**
 * Routes for singleton resource types. Adds create and delete routes for the single resource and
 * replaces the read and data file routes with versions that address the singleton directly.
 */
public final class SingletonTypeRoutes<R> extends ResourceTypeRoutes<R> {

    /**
     * The parent constructor runs first and sets the shared fields such as meta; Guava's
     * checkState then throws IllegalStateException when the metadata is not marked singleton, so
     * no routes can be built for a named-resource type.
     */
    public SingletonTypeRoutes(ConfigurationManager configurationManager, ResourceTypeMeta<R> meta) {
        super(configurationManager, meta);
        Preconditions.checkState(meta.isSingleton());
    }

    @Override
    public void mountRoutes(RouteGroup routes) {
        // Parent routes are mounted before the singleton-only ones, and the create and delete
        // routes are each added only when the matching Optional from capabilityMap is present.
        super.mountRoutes(routes);
        capabilityMap.createResource().ifPresent(createSingleton -> mountCreateSingletonRoute(routes, createSingleton));
        capabilityMap.delete().ifPresent(deleteSingleton -> mountDeleteSingletonRoute(routes, deleteSingleton));
    }

    /**
     * Mounts a POST at url(null) that accepts a JSON list of resources, requires write permission
     * and renders the returned PushResponse as JSON.
     */
    private void mountCreateSingletonRoute(RouteGroup routes, ResourceAction.Create createAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());
        String description = "Create the %s resource".formatted(category);

        routes.newRoute(url(null))
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.POST)
            .type("application/json")
            .handler((req, resp) -> handleCreateSingleton(req, resp, createAction))
            .renderer(gson::toJson)
            .openApi(builder -> {
                builder.summary("Create %s".formatted(category))
                    .description(description)
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .requestBody("List of resources to create", true, "application/json",
                        buildCreateBodySchema(true, routeDelegate.getConfigSchema()))
                    .response(200, "Success, resource(s) created", "application/json",
                        PushResponse.getJsonSchema())
                    .response(500, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
                    .response(409, "Conflict", "application/json", PushResponse.getJsonSchema())
                    .response(422, "Validation failed", "application/json",
                        PushResponse.getJsonSchema(SchemaUtil.fromType(ValidationErrors.class)))
                    .response(400, "Invalid request body");

                // The allowInvalidReferences parameter is only documented when the type has
                // reference properties, but handleCreateSingleton reads it either way.
                boolean hasRefs = !meta.getReferenceDelegate().getReferenceProperties().isEmpty();
                if (hasRefs) {
                    builder.queryParameter("allowInvalidReferences",
                            "If true, invalid references will be allowed. Default is false.",
                            false,
                            JsonType.BOOLEAN,
                            new JsonPrimitive(true)
                        );
                }
            })
            .mount();
    }

    private PushResponse handleCreateSingleton(RequestContext req, HttpServletResponse resp, ResourceAction.Create createAction) {
        // Only the text "true" in any letter case turns this on; a missing parameter or a value
        // such as "1" or "yes" leaves it false.
        boolean allowInvalidReferences = "true".equalsIgnoreCase(req.getParameter("allowInvalidReferences"));

        // When the body cannot be read, readResourcesFromBody writes the error response itself, so
        // this method only has to stop.
        List<ResourceTypeRoutes.JsonResourceChange<R>> resources = this.readResourcesFromBody(req, resp, false, allowInvalidReferences);

        //noinspection ConstantValue // This shouldn't happen, but if it does, readResourcesFromBody will have already failed out
        if (resources == null) {
            // Returning null means no body is rendered by the route; the response was already
            // written.
            return null;
        }

        List<ResourceAction.CreateRequest> requests = new ArrayList<>();

        // Every entry is checked before any create request is sent, so one entry without config
        // fails the whole request with 400 and nothing is created.
        for (ResourceTypeRoutes.JsonResourceChange<R> resource : resources) {
            if (resource.config() == null) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Config is required for resource creation");
            }

            // The resource path comes from the entry's name, and a null collection falls back to
            // meta.getPreferredCollection() through Objects.toString's default argument.
            ResourceAction.CreateRequest request = new ResourceAction.CreateRequest(meta.getPath(resource.name()),
                    Objects.toString(resource.collection(), meta.getPreferredCollection()),
                    builder -> {
                        // A missing enabled flag counts as true; only an explicit false stores the
                        // resource disabled.
                        builder.putAttribute("enabled", new JsonPrimitive(resource.enabled() == null || resource.enabled()))
                                .setDocumentation(resource.description());

                        // The config is encoded by the type's codec, passed through
                        // createDeterministicCopy and stored as the config.json data file.
                        JsonElement configJson = JsonUtilities.createDeterministicCopy(codecOrThrow().encodeToJson(resource.config()));
                        builder.putData("config.json", gson.toJson(configJson));

                        // backupConfig.json is written only when the entry carries a backup
                        // config; otherwise the resource has no such file.
                        if (resource.backupConfig() != null) {
                            JsonElement backupJson = JsonUtilities.createDeterministicCopy(codecOrThrow().encodeToJson(resource.backupConfig()));
                            builder.putData("backupConfig.json", gson.toJson(backupJson));
                        }
                    });
            requests.add(request);
        }

        // All collected requests go to the create action in one call, together with a push context
        // built from the HTTP request.
        StatefulModificationResponse response = createAction.create(req.getGatewayContext().getConfigurationManager(),
                requests,
                RoutePushContext.forRequest(req));

        // Success leaves the default status, so 200; NotPrimary maps to 403, Conflict to 409,
        // ValidationFailure to 422, and any other response type to 500 with its problem.
        if (response instanceof StatefulModificationResponse.Success success) {
            return PushResponse.success(success.changeOperations());
        } else if (response instanceof StatefulModificationResponse.NotPrimary notPrimary) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return PushResponse.failure(notPrimary.notPrimaryException());
        } else if (response instanceof StatefulModificationResponse.Conflict conflict) {
            resp.setStatus(HttpServletResponse.SC_CONFLICT);
            return PushResponse.failure(conflict.pushConflictException());
        } else if (response instanceof StatefulModificationResponse.ValidationFailure failure) {
            resp.setStatus(422);
            return PushResponse.failure(failure.problem());
        } else {
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return PushResponse.failure(response.problem());
        }
    }

    /**
     * The delete URL is built by hand with the signature as a path parameter, under the module id
     * and type id of the resource type.
     */
    private void mountDeleteSingletonRoute(RouteGroup routes, ResourceAction.Delete deleteAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());
        String url = "/resources/%s/%s/:signature".formatted(meta.getResourceType().moduleId(), meta.getResourceType().typeId());

        routes.newRoute(url)
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.DELETE)
            .type("application/json")
            .handler((req, resp) -> {
                // The signature is the hex form of the resource's current signature; the delete
                // action receives it with the request.
                String signatureString = req.getParameter("signature");
                // Blank covers a missing, empty or whitespace-only value, each answered with 400.
                if (StringUtils.isBlank(signatureString)) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'signature' parameter");
                }

                ImmutableBytes signature;
                try {
                    // Any exception from hex parsing, for example on an odd-length or non-hex
                    // string, becomes a 400 that carries the parser's message.
                    signature = ImmutableBytes.fromHexString(signatureString);
                } catch (Exception e) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid 'signature' parameter: " + e.getMessage());
                }

                // A single delete request is sent for the singleton path; the collection query
                // parameter may be null when the caller omits it.
                StructuralModificationResponse response = deleteAction.delete(req.getGatewayContext()
                                .getConfigurationManager(),
                        List.of(new ResourceAction.DeleteRequest(meta.getPath(null),
                                signature,
                                req.getParameter("collection"))),
                        true,
                        RoutePushContext.forRequest(req));

                // Success returns the change operations and references; RequiresConfirmation sets
                // no status, so it is answered with 200 and a body that lists the references
                // needing confirmation.
                if (response instanceof StructuralModificationResponse.Success success) {
                    return PathModifyResponse.success(success.changeOperations(), success.references());
                } else if (response instanceof StructuralModificationResponse.RequiresConfirmation confirm) {
                    return PathModifyResponse.confirm(confirm.references());
                } else if (response instanceof StructuralModificationResponse.NotFound notFound) {
                    // NotFound is answered through sendError with 404 and the missing path; the
                    // remaining cases mirror the create route: 403, 422, then 500.
                    return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + notFound.resourcePath());
                } else if (response instanceof StructuralModificationResponse.NotPrimary failure) {
                    resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                    return PathModifyResponse.failure(failure.notPrimaryException());
                } else if (response instanceof StructuralModificationResponse.ValidationFailure failure) {
                    resp.setStatus(422);
                    return PathModifyResponse.failure(failure.problem());
                } else {
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    return PathModifyResponse.failure(response.problem());
                }
            })
            .renderer(gson::toJson)
            .openApi(builder -> builder.summary("Delete %s".formatted(category))
                    .description("Delete the %s resource.".formatted(category))
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .pathParameter("signature", "The signature of the resource", JsonType.STRING)
                    .queryParameter("collection", "The configuration collection to delete the resource from", false, JsonType.STRING, null)
                    .response(200, "Success.", "application/json", PathModifyResponse.getJsonSchema())
                    .response(404, "Resource not found")
                    .response(400, "Missing 'signature' parameter")
            )
            .mount();
    }

    /**
     * Reads the singleton at url("singleton") with read permission, in the collection given by the
     * optional collection parameter.
     */
    @Override
    protected void mountReadRoute(RouteGroup routes, ResourceAction.Read readAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());

        routes.newRoute(url("singleton"))
            .requirePermission(routeDelegate.getReadPermission())
            .type("application/json")
            .handler((request, response) -> {
                // The read always targets meta.getPath(null), so no resource name is accepted from
                // the request.
                var readResponse = readAction.read(request.getGatewayContext().getConfigurationManager(),
                        meta.getPath(null),
                        request.getParameter("collection"));

                if (readResponse instanceof ReadResponse.Success success) {
                    // A stored resource is converted to a ResourceInfo through the parent's
                    // resourceToInfo.
                    return resourceToInfo(success.resource());
                } else if (readResponse instanceof ReadResponse.NotFound notFound) {
                    // The default is used only when the type defines a default config and
                    // defaultIfUndefined parses as true; Boolean.parseBoolean ignores case, so
                    // "TRUE" works and "1" does not.
                    var useDefault = meta.getDefaultConfig().isPresent() && Boolean.parseBoolean(request.getParameter("defaultIfUndefined"));

                    if (useDefault) {
                        // Builds a ResourceInfo from empty lists, maps and strings plus the type's
                        // default config, so callers get the same JSON shape as for a stored
                        // resource.
                        return new ResourceInfo<>(meta.getResourceType(), null, null, true, 0, "",
                                Collections.emptyList(),
                                "",
                                meta.getDefaultConfig().orElseThrow(),
                                null,
                                Collections.emptyList(),
                                Collections.emptyMap(),
                                Collections.emptySortedMap(),
                                Collections.emptySortedMap());
                    }

                    // sendError writes the 404 directly; returning null keeps the renderer from
                    // writing a body after it.
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + notFound.path());
                    log.debugf("Resource not found: %s", notFound.path());
                    return null;
                } else {
                    // Any read response other than Success or NotFound surfaces as an
                    // IllegalStateException from the handler.
                    throw new IllegalStateException("Unexpected read response: " + readResponse);
                }
            })
            .renderer(gson::toJson)
            .openApi(builder -> builder.summary("Get %s Config".formatted(category))
                    .description("Retrieve configuration details about the %s resource".formatted(category))
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .queryParameter("defaultIfUndefined",
                            "If true, return the default configuration if the resource is not defined. Otherwise, return 404. Default is false.",
                            false,
                            JsonType.BOOLEAN,
                            new JsonPrimitive(false))
                    .queryParameter("collection", "The configuration collection to read the resource from", false, JsonType.STRING, new JsonPrimitive("core"))
                    .response(200, "Success, resource found", "application/json", buildResourceInfoSchema(routeDelegate.getConfigSchema(), meta.getStatusDelegate()))
                    .response(404, "Resource definition not found")
            )
            .mount();
    }

    /**
     * Serves one data file of the singleton as raw bytes; this route sets no renderer because the
     * handler writes the output stream itself.
     */
    @Override
    protected void mountGetDataFileRoute(RouteGroup routes, ResourceAction.Read readAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());

        routes.newRoute(url("datafile", "filename"))
            .requirePermission(routeDelegate.getReadPermission())
            .handler((request, resp) -> {
                var filename = request.getParameter("filename");
                // A null filename yields 400 before any read is made.
                if (filename == null) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'filename' parameter");
                }

                ReadResponse response = readAction.read(request.getGatewayContext().getConfigurationManager(),
                        meta.getPath(null),
                        request.getParameter("collection"));

                if (response instanceof ReadResponse.Success success) {
                    // An absent file in an existing resource is reported as 404, separately from a
                    // missing resource.
                    ImmutableBytes data = success.resource().getData(filename).orElse(null);
                    if (data == null) {
                        return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "File '%s' not found".formatted(filename));
                    }

                    // The content type is guessed from the file extension, for example "logo.png"
                    // gives image/png; an unknown extension such as "config.json" may give null
                    // and then falls back to application/octet-stream.
                    resp.setContentType(Optional.ofNullable(URLConnection.guessContentTypeFromName(filename))
                            .orElse("application/octet-stream"));
                    // The length is set from the stored bytes before they are streamed.
                    resp.setContentLength(data.length());

                    data.writeToStream(resp.getOutputStream());

                    // Null tells the route there is no object left to render, since the bytes are
                    // already written.
                    return null;
                } else if (response instanceof ReadResponse.NotFound) {
                    return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: '%s'".formatted(meta.getPath(null)));
                } else {
                    // Unexpected read responses are logged at error level and answered with a
                    // generic 500 message.
                    log.errorf("Unexpected response type: %s", response);
                    return sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected error retrieving data file");
                }
            })
            .openApi(builder -> builder.summary("Get %s Data File".formatted(category))
                .description("Retrieve a data file from the singleton resource")
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("filename", "The name of the data file", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to read the file from", false, JsonType.STRING, new JsonPrimitive("core"))
                .response(200, "Success, file found")
            )
            .mount();
    }

    /**
     * Mounts a PUT at url("datafile", "filename") that overwrites one named file; it shares
     * replaceDataFileHandler with the multi-file route, which branches on content type.
     */
    @Override
    protected void mountReplaceDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());

        routes.newRoute(url("datafile", "filename"))
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.PUT)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((res, req) -> replaceDataFileHandler(res, req, modifyAction))
            .openApi(builder -> builder.summary("Update %s Data File".formatted(category))
                .description("Update (overwrite) a data file in the singleton resource")
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("filename", "The name of the data file", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to modify the file in.", false, JsonType.STRING, new JsonPrimitive("core"))
                .queryParameter("signature", "The current signature of the resource.", true, JsonType.STRING, null)
                .queryParameter("rename", "An optional new name for the file", false, JsonType.STRING, null)
                .requestBody("The new contents of the file", true, "*/*", null)
                .response(200, "Success, file updated.", "application/json", PushResponse.getJsonSchema())
                .response(500, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
            )
            .mount();
    }

    /**
     * Mounts a PUT at url("datafile") with no filename segment, meant for multipart bodies in
     * which each part names its own file.
     */
    @Override
    protected void mountReplaceMultipleDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());

        routes.newRoute(url("datafile"))
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.PUT)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((res, req) -> replaceDataFileHandler(res, req, modifyAction))
            .openApi(builder -> builder.summary("Update Multiple %s Data Files".formatted(category))
                .description("Create or overwrite multiple data files in the singleton resource.")
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .queryParameter("collection", "The configuration collection to modify the file in.", false, JsonType.STRING, new JsonPrimitive("core"))
                .queryParameter("signature", "The current signature of the resource.", true, JsonType.STRING, null)
                .requestBody("Multipart form data with filenames and file data", true, ContentType.MULTIPART_FORM_DATA.getMimeType(), null)
                .response(200, "Success, file updated.", "application/json", PushResponse.getJsonSchema())
                .response(500, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
            )
            .mount();
    }

    /**
     * Both data-file PUT routes land here; a multipart body sets several files at once, and any
     * other body is stored whole as the file named in the path.
     */
    private PushResponse replaceDataFileHandler(RequestContext request, HttpServletResponse response, ResourceAction.Modify modifyAction) throws ServletException, IOException {
        HttpServletRequest servletRequest = request.getRequest();

        // Only the MIME type is compared, so parameters such as the multipart boundary do not
        // affect the check.
        String requestMimeType = ContentType.parse(servletRequest.getContentType()).getMimeType();
        if (ContentType.MULTIPART_FORM_DATA.getMimeType().equals(requestMimeType)) {
            var fileMap = new HashMap<String, ImmutableBytes>();
            // Each part is read fully into memory and keyed by its submitted file name; when two
            // parts share a name, the later one replaces the earlier in the map.
            for (Part part : servletRequest.getParts()) {
                ImmutableBytes bytes = ImmutableBytes.fromStream(part.getInputStream());
                String filename = part.getSubmittedFileName();
                // One illegal name rejects the whole request with 400 before any modification is
                // made, even if earlier parts were valid.
                if (ResourceUtil.isLegalName(filename)) {
                    fileMap.put(filename, bytes);
                } else {
                    return sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                            "Datafile name '%s' is invalid".formatted(filename));
                }
            }

            // All collected files are applied in one modification of the singleton through the
            // parent's modifyDatafile.
            return modifyDatafile(request, response, meta.getPath(null),
                    builder -> builder.putAllData(fileMap), modifyAction);
        }

        // Outside multipart, the file name must come from the path; without it the request gets
        // 400.
        String filename = request.getParameter("filename");
        if (filename == null) {
            return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing 'filename' parameter");
        }

        // The same ResourceUtil.isLegalName check as the multipart branch applies to the path file
        // name.
        if (!ResourceUtil.isLegalName(filename)) {
            return sendError(response, HttpServletResponse.SC_BAD_REQUEST,
                    "Datafile name '%s' is invalid".formatted(filename));
        }

        // The entire request body becomes the file contents, read into memory before the
        // modification is attempted.
        ImmutableBytes data = ImmutableBytes.fromStream(request.getRequest().getInputStream());

        return modifyDatafile(request, response, meta.getPath(null),
                resourceBuilder -> resourceBuilder.putData(filename, data), modifyAction);
    }

    /**
     * Mounts a DELETE at url("datafile", "filename") that removes one file from the singleton.
     */
    @Override
    protected void mountRemoveDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());

        routes.newRoute(url("datafile", "filename"))
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.DELETE)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((req, resp) -> {
                var filename = req.getParameter("filename");
                if (filename == null) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'filename' parameter");
                }

                // Removal goes through the same modifyDatafile path as the writes, so it is
                // answered with the same PushResponse-based responses.
                return modifyDatafile(req, resp, meta.getPath(null),
                    resourceBuilder -> resourceBuilder.removeData(filename), modifyAction);
            })
            .openApi(builder -> builder.summary("Delete %s Data File".formatted(category))
                .description("Deletes a data file in the singleton resource")
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("filename", "The name of the data file", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to modify the file in.", false, JsonType.STRING, new JsonPrimitive("core"))
                .queryParameter("signature", "The current signature of the resource.", true, JsonType.STRING, null)
                .response(200, "Success, file deleted.", "application/json", PushResponse.getJsonSchema())
                .response(500, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
            )
            .mount();
    }
}
