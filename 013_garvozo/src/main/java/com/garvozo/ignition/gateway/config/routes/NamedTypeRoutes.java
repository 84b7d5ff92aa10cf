/*
 * Registers the HTTP routes for a resource type whose instances are addressed by name, as opposed
 * to a singleton type. The routes cover reading one resource, creating, deleting one or many,
 * renaming, listing full details or brief names, and reading, replacing or removing a resource's
 * data files. mountRoutes runs the parent's mounting first, then adds each optional route only
 * when capabilityMap offers the matching ResourceAction. Each handler follows the same path: it
 * reads path and query parameters or a JSON/multipart body, builds action requests, and calls the
 * action with the configuration manager and a push context made from the request. It then maps the
 * action's response variant to an HTTP status and a body that gson renders. State shared across
 * handlers comes from the superclass: meta, routeDelegate, capabilityMap, gson, manager and log.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSyntaxException;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointCollection;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.ReferenceHandling;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.ContentType;
import org.jspecify.annotations.Nullable;

/**
 * R is the configuration type of the resource, as carried by JsonResourceChange and ResourceInfo
 * and encoded through codecOrThrow() when creating resources.
 */
public final class NamedTypeRoutes<R> extends ResourceTypeRoutes<R> {
    public NamedTypeRoutes(ConfigurationManager configurationManager, ResourceTypeMeta<R> meta) {
        super(configurationManager, meta);
        // Construction fails with IllegalStateException for singleton metadata, so none of the
        // name-based routes can ever be mounted for a type that has no names.
        Preconditions.checkState(!meta.isSingleton());
    }

    @Override
    public void mountRoutes(RouteGroup routes) {
        // The parent's routes are mounted before the optional ones below; each Optional that is
        // empty simply leaves that endpoint unregistered, so a type without a rename capability
        // exposes no rename URL at all.
        super.mountRoutes(routes);

        capabilityMap.createResource().ifPresent(createNamed -> mountCreateNamedRoute(routes, createNamed));
        // The single delete capability backs two endpoints: a DELETE addressed by name and
        // signature in the path, and a POST batch delete that reads a JSON array body.
        capabilityMap.delete().ifPresent(deleteNamed -> mountDeleteNamedRoute(routes, deleteNamed));
        capabilityMap.delete().ifPresent(deleteMultiple -> mountDeleteMultipleRoute(routes, deleteMultiple));
        capabilityMap.rename().ifPresent(renameNamed -> mountRenameRoute(routes, renameNamed));

        capabilityMap.listResources().ifPresent(listResources -> mountListRoute(routes, listResources));
        // The names route reuses the listResources capability but returns only brief entries
        // instead of full resource info.
        capabilityMap.listNames().ifPresent(listResources -> mountListNamesRoute(routes, listResources));
    }

    @Override
    protected void mountReadRoute(RouteGroup routes, ResourceAction.Read readAction) {
        // The category text in the OpenAPI summaries is resolved with the JVM default locale at
        // mount time, not per request.
        String category = meta.getResourceCategoryName(Locale.getDefault());
        final var routePath = url("find", "name");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getReadPermission())
            .type("application/json")
            .handler((request, response) -> {
                // A missing or unusable name parameter ends the request with 400 and a null
                // return, so nothing is handed to the read action.
                ResourcePath path = getResourcePathFromNameParameter(request).orElse(null);
                if (path == null) {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Name is required");
                    return null;
                }
                // The collection query parameter is passed through as-is and may be null; the
                // "core" value given in the OpenAPI block below is only the documented default.
                ReadResponse readResponse = readAction.read(request.getGatewayContext().getConfigurationManager(), path, request.getParameter("collection"));
                // Only Success and NotFound are handled as outcomes; any other ReadResponse
                // variant is treated as a programming error and throws from inside the handler.
                if (readResponse instanceof ReadResponse.Success success) {
                    return resourceToInfo(success.resource());
                } else if (readResponse instanceof ReadResponse.NotFound notFound) {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + notFound.path());
                    log.debugf("Resource not found: %s", notFound.path());
                    return null;
                } else {
                    throw new IllegalStateException("Unexpected read response: " + readResponse);
                }
            })
            .renderer(gson::toJson)
            .openApi(builder -> builder
                .summary("Get %s Config".formatted(category))
                .description("Retrieve configuration details about a specific %s resource".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("name", "The name of the resource", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to read the resource from", false,
                    JsonType.STRING, new JsonPrimitive("core"))
                .response(HttpServletResponse.SC_OK, "Success, resource found", "application/json",
                    buildResourceInfoSchema(routeDelegate.getConfigSchema(), meta.getStatusDelegate()))
                .response(HttpServletResponse.SC_NOT_FOUND, "Resource definition not found")
            )
            .mount();
    }

    /**
     * Mounts the POST create route at the type's base URL; the request body is a list, so one call
     * can create several resources.
     */
    private void mountCreateNamedRoute(RouteGroup routes, ResourceAction.Create createAction) {
        String category = meta.getResourceCategoryName(Locale.getDefault());
        String description = "Create a new %s resource".formatted(category);

        final var routePath = url((String) null);
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.POST)
            .type("application/json")
            .handler((req, resp) -> handleCreateNamed(req, resp, createAction))
            .renderer(gson::toJson)
            .openApi(builder -> {
                builder
                    .summary("Create %s".formatted(category))
                    .description(description)
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .requestBody("List of resources to create", true, "application/json",
                        buildCreateBodySchema(false, routeDelegate.getConfigSchema()))
                    .response(HttpServletResponse.SC_OK, "Success, resource(s) created", "application/json", PushResponse.getJsonSchema())
                    .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
                    .response(HttpServletResponse.SC_CONFLICT, "Conflict", "application/json", PushResponse.getJsonSchema())
                    .response(422, "Validation failed", "application/json", PushResponse.getJsonSchema(SchemaUtil.fromType(ValidationErrors.class)))
                    .response(HttpServletResponse.SC_BAD_REQUEST, "Invalid request body");

                // The allowInvalidReferences parameter is only advertised when the type declares
                // reference properties, although handleCreateNamed reads it on every request.
                var hasRefs = !meta.getReferenceDelegate().getReferenceProperties().isEmpty();
                if (hasRefs) {
                    builder
                        .queryParameter("allowInvalidReferences",
                            "If true, invalid references will be allowed. Default is false.",
                            false,
                            JsonType.BOOLEAN,
                            new JsonPrimitive(true)
                        );
                }
            })
            .mount();
    }

    /**
     * Turns a JSON body of resource changes into create requests, runs them as one batch through
     * the create action, and maps the outcome to a status code and PushResponse; returns null when
     * the body could not be read.
     */
    private @Nullable PushResponse handleCreateNamed(
        RequestContext req,
        HttpServletResponse resp,
        ResourceAction.Create createAction
    ) {
        // Only a case-insensitive "true" enables the flag; an absent parameter or any other value
        // such as "yes" or "1" leaves it false.
        boolean allowInvalidReferences = "true".equalsIgnoreCase(req.getParameter("allowInvalidReferences"));

        List<JsonResourceChange<R>> resources = readResourcesFromBody(req, resp, false, allowInvalidReferences);
        // A null list means the body was rejected while reading; this handler adds nothing further
        // and returns a null body.
        if (resources == null) {
            return null;
        }

        // All requests are built before the action is called, so a single bad item (missing config
        // or a forbidden extension type) rejects the whole batch and nothing is created.
        List<ResourceAction.CreateRequest> requests = new ArrayList<>(resources.size());
        for (JsonResourceChange<R> resource : resources) {
            if (resource.config() == null) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Config is required for resource creation");
            }

            // Extension-point configs must name a type that exists in the collection and reports
            // canCreate; a missing collection, an unknown type id, or canCreate false all collapse
            // to false and give 403.
            if (meta.isExtensionPoint() && resource.config() instanceof ExtensionPointConfig<?, ?> epConfig) {
                // The double cast widens the wildcard Optional so that flatMap can call getType on
                // ExtensionPointCollection<?>; it is an unchecked conversion.
                var canCreate = ((Optional<ExtensionPointCollection<?>>) (Optional<?>) meta.getExtensionPointCollection())
                    .flatMap(c -> c.getType(epConfig.type()))
                    .map(ExtensionPoint::canCreate)
                    .orElse(false);
                if (!canCreate) {
                    return sendError(
                        resp,
                        HttpServletResponse.SC_FORBIDDEN,
                        "Creation of resource %s with type %s is not allowed".formatted(resource.name(), epConfig.type())
                    );
                }
            }

            // Objects.toString returns the second argument for a null collection, so an item
            // without "collection" goes to meta.getPreferredCollection().
            requests.add(new ResourceAction.CreateRequest(
                meta.getPath(resource.name()),
                Objects.toString(resource.collection(), meta.getPreferredCollection()),
                builder -> {
                    // enabled defaults to true: null becomes true, an explicit false stays false;
                    // the description becomes the resource documentation.
                    builder.putAttribute("enabled", new JsonPrimitive(resource.enabled() == null || resource.enabled()))
                        .setDocumentation(resource.description());
                    var configJson = codecOrThrow().encodeToJson(resource.config());
                    // The config is encoded to JSON, copied through createDeterministicCopy, and
                    // stored as the config.json data file.
                    builder.putData("config.json", gson.toJson(JsonUtilities.createDeterministicCopy(configJson)));

                    // backupConfig.json is written only when a backup config was supplied;
                    // otherwise the resource gets no such file.
                    if (resource.backupConfig() != null) {
                        var backupConfigJson = codecOrThrow().encodeToJson(resource.backupConfig());
                        builder.putData("backupConfig.json", gson.toJson(JsonUtilities.createDeterministicCopy(backupConfigJson)));
                    }
                }
            ));
        }

        StatefulModificationResponse response = createAction.create(
            req.getGatewayContext().getConfigurationManager(),
            requests,
            RoutePushContext.forRequest(req)
        );

        // Success keeps the default status; NotPrimary maps to 403, Conflict to 409 and
        // ValidationFailure to 422. Every other variant falls to 500 with the response's own
        // problem.
        return switch (response) {
            case StatefulModificationResponse.Success n -> PushResponse.success(n.changeOperations());
            case StatefulModificationResponse.NotPrimary n -> {
                resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                yield PushResponse.failure(n.notPrimaryException());
            }
            case StatefulModificationResponse.Conflict n -> {
                resp.setStatus(HttpServletResponse.SC_CONFLICT);
                yield PushResponse.failure(n.pushConflictException());
            }
            case StatefulModificationResponse.ValidationFailure n -> {
                resp.setStatus(422);
                yield PushResponse.failure(n.problem());
            }
            default -> {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                yield PushResponse.failure(response.problem());
            }
        };
    }

    /**
     * Mounts DELETE for one resource; the resource's current signature must be supplied, and
     * confirm is needed when other resources reference it.
     */
    private void mountDeleteNamedRoute(RouteGroup routes, ResourceAction.Delete deleteAction) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());
        // The path is built from the type's ids rather than url(); for module id "m" and type id
        // "t" it is "/resources/m/t/:name/:signature".
        final var routePath = "/resources/%s/%s/:name/:signature".formatted(meta.getResourceType().moduleId(), meta.getResourceType().typeId());
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.DELETE)
            .type("application/json")
            .handler((req, resp) -> {
                String name = req.getParameter("name");
                if (StringUtils.isBlank(name)) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'name' parameter");
                }

                String signatureString = req.getParameter("signature");
                if (StringUtils.isBlank(signatureString)) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'signature' parameter");
                }

                ImmutableBytes signature;
                try {
                    // The signature is parsed as hex; any exception from the parse, whatever its
                    // type, becomes a 400 carrying the exception message.
                    signature = ImmutableBytes.fromHexString(signatureString);
                } catch (Exception e) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid 'signature' parameter: " + e.getMessage());
                }

                // parseBoolean is true only for a case-insensitive "true"; a missing parameter
                // gives false, so the first attempt on a referenced resource normally returns a
                // confirmation request.
                boolean confirm = Boolean.parseBoolean(req.getParameter("confirm"));

                // A one-item batch; the collection may be null and is left for the delete action
                // to resolve.
                StructuralModificationResponse response = deleteAction.delete(
                    req.getGatewayContext().getConfigurationManager(),
                    List.of(new ResourceAction.DeleteRequest(meta.getPath(name), signature, req.getParameter("collection"))),
                    confirm,
                    RoutePushContext.forRequest(req)
                );

                // RequiresConfirmation still answers 200, with the references listed and nothing
                // deleted; the client repeats the call with confirm=true. NotFound goes through
                // sendError with 404.
                return switch (response) {
                    case StructuralModificationResponse.Success n ->
                        PathModifyResponse.success(n.changeOperations(), n.references());
                    case StructuralModificationResponse.RequiresConfirmation n -> PathModifyResponse.confirm(n.references());
                    case StructuralModificationResponse.NotFound n ->
                        sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + n.resourcePath());
                    case StructuralModificationResponse.NotPrimary n -> {
                        resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                        yield PathModifyResponse.failure(n.notPrimaryException());
                    }
                    case StructuralModificationResponse.ValidationFailure n -> {
                        resp.setStatus(422);
                        yield PathModifyResponse.failure(n.problem());
                    }
                    default -> {
                        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                        yield PathModifyResponse.failure(response.problem());
                    }
                };
            })
            .renderer(gson::toJson)
            .openApi(builder -> builder.summary("Delete %s".formatted(category))
                .description("Delete a %s resource by name".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("name", "The name of the resource", JsonType.STRING)
                .pathParameter("signature", "The signature of the resource", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to delete the resource from", false, JsonType.STRING, null)
                .queryParameter("confirm", "Whether to confirm the deletion, required when the operation would affect other resources.",
                    false, JsonType.BOOLEAN, null)
                .response(HttpServletResponse.SC_OK, "Success or confirm required", "application/json", PathModifyResponse.getJsonSchema())
                .response(HttpServletResponse.SC_NOT_FOUND, "Resource not found")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Missing 'name' or 'signature' parameter")
            )
            .mount();
    }


    /**
     * Mounts the batch delete as a POST to the "delete" URL, because the list of names and
     * signatures travels in a JSON body.
     */
    private void mountDeleteMultipleRoute(RouteGroup routes, ResourceAction.Delete delete) {
        String category = meta.getResourceCategoryName(Locale.getDefault());
        routes.newRoute(url("delete"))
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.POST)
            .type("application/json")
            .handler((req, resp) -> deleteResources(req, resp, delete))
            .renderer(gson::toJson)
            .openApi(builder -> {
                builder.summary("Delete %s (multiple)".formatted(category))
                    .description("Delete multiple %s resources by name".formatted(category))
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .queryParameter("confirm", "Whether to confirm the deletion, required when the operation would affect other resources.",
                        false, JsonType.BOOLEAN, null)
                    .requestBody("List of resources to delete", true, "application/json",
                        SchemaUtil.builder().type(JsonType.ARRAY).items(item -> item.type(JsonType.OBJECT)
                            .property("name", JsonType.STRING, "The name of the resource")
                            .required()
                            .property("signature", JsonType.STRING, "The signature of the resource")
                            .required()
                            .property("collection", JsonType.STRING, "The configuration collection to delete the resource from (optional)")
                        ).build()
                    )
                    .response(HttpServletResponse.SC_OK, "Success, resources deleted, or confirm required", "application/json",
                        PathModifyResponse.getJsonSchema()
                    )
                    .response(HttpServletResponse.SC_BAD_REQUEST, "Invalid request body")
                    .response(HttpServletResponse.SC_NOT_FOUND, "Resource not found");
            })
            .mount();
    }

    /**
     * Parses a JSON array of {name, signature, collection} items into delete requests, runs them
     * as one batch, and maps the result the same way as the single delete route.
     */
    private PathModifyResponse deleteResources(RequestContext req, HttpServletResponse resp, ResourceAction.Delete deleteAction) {
        // Boolean.valueOf gives the same result as parseBoolean; the Optional only makes the
        // missing-parameter default explicit.
        boolean confirm = Optional.ofNullable(req.getParameter("confirm")).map(Boolean::valueOf).orElse(false);

        JsonArray body;
        try {
            // A body that is valid JSON but not an array makes getAsJsonArray fail with
            // IllegalStateException. The catch turns that, read errors and parse errors into a 400
            // with the exception message.
            var jsonObject = JsonParser.parseReader(req.getRequest().getReader());
            body = jsonObject.getAsJsonArray();
        } catch (IllegalStateException | IOException | JsonParseException ex) {
            log.debug("Unable to parse delete-multiple request body", ex);
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Unable to parse body: " + ex.getMessage());
        }

        // Items are checked in order, and the first bad one stops the whole batch before any
        // delete runs. Indexes are zero-based, so a third element without a name reports "Item 2
        // missing 'name' parameter".
        List<ResourceAction.DeleteRequest> requests = new ArrayList<>(body.size());
        for (int i = 0; i < body.size(); i++) {
            JsonElement element = body.get(i);

            // readString with a null default means an absent key and a blank value are both
            // rejected; an empty array passes validation and yields an empty request list.
            String name = JsonUtilities.readString(element, "name", null);
            if (StringUtils.isBlank(name)) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Item %d missing 'name' parameter".formatted(i));
            }

            String signatureString = JsonUtilities.readString(element, "signature", null);
            if (StringUtils.isBlank(signatureString)) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Item %d missing 'signature' parameter".formatted(i));
            }

            ImmutableBytes signature;
            try {
                signature = ImmutableBytes.fromHexString(signatureString);
            } catch (Exception e) {
                return sendError(
                    resp,
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Item %d invalid 'signature' parameter: %s".formatted(i, e.getMessage())
                );
            }

            // collection is optional per item and stays null when omitted.
            String collection = JsonUtilities.readString(element, "collection", null);
            requests.add(new ResourceAction.DeleteRequest(meta.getPath(name), signature, collection));
        }

        // This route passes the inherited manager field, whereas the single delete route takes the
        // manager from the request's gateway context.
        StructuralModificationResponse response = deleteAction.delete(manager, requests, confirm, RoutePushContext.forRequest(req));

        // Same mapping as the single delete: confirmation needed is 200 with references, not found
        // is 404, not primary is 403, validation is 422, and anything else is 500.
        return switch (response) {
            case StructuralModificationResponse.Success n ->
                PathModifyResponse.success(n.changeOperations(), n.references());
            case StructuralModificationResponse.RequiresConfirmation n -> PathModifyResponse.confirm(n.references());
            case StructuralModificationResponse.NotFound n ->
                sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + n.resourcePath());
            case StructuralModificationResponse.NotPrimary n -> {
                resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                yield PathModifyResponse.failure(n.notPrimaryException());
            }
            case StructuralModificationResponse.ValidationFailure n -> {
                resp.setStatus(422);
                yield PathModifyResponse.failure(n.problem());
            }
            default -> {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                yield PathModifyResponse.failure(response.problem());
            }
        };
    }

    /**
     * Serves one data file's raw bytes; it sets no renderer or JSON type because the handler
     * writes the body itself.
     */
    @Override
    protected void mountGetDataFileRoute(RouteGroup routes, ResourceAction.Read readAction) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());

        final var routePath = url("datafile", "name", "filename");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getReadPermission())
            .handler((request, resp) -> {
                ResourcePath path = getResourcePathFromNameParameter(request).orElse(null);
                if (path == null) {
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing resource 'name' parameter");
                    return null;
                }

                String filename = request.getParameter("filename");
                // Only absence of filename is rejected here; the lookup below decides whether such
                // a file exists.
                if (filename == null) {
                    return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'filename' parameter");
                }

                ReadResponse response = readAction.read(
                    request.getGatewayContext().getConfigurationManager(),
                    path,
                    request.getParameter("collection")
                );

                if (response instanceof ReadResponse.Success success) {
                    // A resource that exists but has no data file under this name gives 404 with
                    // the file name, which is distinct from the resource-not-found message below.
                    ImmutableBytes data = success.resource().getData(filename).orElse(null);
                    if (data == null) {
                        return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "File '%s' not found".formatted(filename));
                    }

                    // The content type is guessed from the file name's extension, for example
                    // "logo.png" gives "image/png". A name the JDK map does not recognize falls
                    // back to application/octet-stream.
                    String contentType = Optional.ofNullable(URLConnection.guessContentTypeFromName(filename))
                        .orElse("application/octet-stream");
                    resp.setContentType(contentType);
                    // The length is set from the stored bytes before streaming, so the client
                    // receives an exact Content-Length.
                    resp.setContentLength(data.length());
                    data.writeToStream(resp.getOutputStream());
                } else if (response instanceof ReadResponse.NotFound) {
                    return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: '%s'".formatted(path));
                } else {
                    log.errorf("Unexpected response type: %s", response);
                    return sendError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Unexpected error retrieving data file");
                }

                // A null return after the bytes are written means no further body is produced for
                // this request.
                return null;
            })
            .openApi(builder -> builder.summary("Get %s Data File".formatted(category))
                .description("Retrieve a data file from a specific %s resource".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("name", "The name of the resource", JsonType.STRING)
                .pathParameter("filename", "The name of the data file", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to read the file from", false, JsonType.STRING, new JsonPrimitive("core"))
                .response(HttpServletResponse.SC_OK, "Success, file found. Returns raw contents of the file, with Content-Type set to the implied type.")
                .response(HttpServletResponse.SC_NOT_FOUND, "Resource or file not found")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Missing 'name' or 'filename' parameter")
            )
            .mount();
    }

    /**
     * PUT on the same URL shape as the read and remove data-file routes; the HTTP method is what
     * separates the three.
     */
    @Override
    protected void mountReplaceDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());
        final var routePath = url("datafile", "name", "filename");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.PUT)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((req, res) -> replaceDataFileHandler(req, res, modifyAction))
            .openApi(builder -> builder.summary("Update %s Data File".formatted(category))
                .description("Update (overwrite) a data file for a named %s resource".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("name", "The name of the resource", JsonType.STRING)
                .pathParameter("filename", "The name of the data file", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to update. If omitted, the active definition's collection will be used.", false,
                    JsonType.STRING, new JsonPrimitive("core"))
                .queryParameter("signature", "The current signature of the resource.", true, JsonType.STRING, null)
                .queryParameter("rename", "An optional new name for the file", false, JsonType.STRING, null)
                .requestBody("The new contents of the file", true, "*/*", null)
                .response(HttpServletResponse.SC_OK, "Success, file updated", "application/json", PushResponse.getJsonSchema())
                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
                .response(HttpServletResponse.SC_NOT_FOUND, "Resource or file not found")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Missing 'name', 'filename', or 'signature' parameter"))
            .mount();
    }

    /**
     * Multi-file replace mounted on the URL without a filename segment; it shares
     * replaceDataFileHandler, which picks its branch from the request content type.
     */
    @Override
    protected void mountReplaceMultipleDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());
        final var routePath = url("datafile", "name");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.PUT)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((req, res) -> replaceDataFileHandler(req, res, modifyAction))
            .openApi(builder -> builder.summary("Update Multiple %s Data Files".formatted(category))
                .description("Create or overwrite multiple data files for a named %s resource.".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("name", "The name of the resource", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to update. If omitted, the active definition's collection will be used.", false,
                    JsonType.STRING, new JsonPrimitive("core"))
                .queryParameter("signature", "The current signature of the resource.", true, JsonType.STRING, null)
                .requestBody("Multipart form data with filenames and file data", true, ContentType.MULTIPART_FORM_DATA.getMimeType(), null)
                .response(HttpServletResponse.SC_OK, "Success, file updated", "application/json", PushResponse.getJsonSchema())
                .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
                .response(HttpServletResponse.SC_NOT_FOUND, "Resource or file not found")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Missing 'name', 'filename', or 'signature' parameter"))
            .mount();
    }

    /**
     * Applies uploaded file contents to a resource's data files via modifyDatafile. A multipart
     * body puts every part as a file; any other body is the raw contents of a single file named by
     * the filename parameter, optionally stored under a new name.
     */
    private PushResponse replaceDataFileHandler(RequestContext request, HttpServletResponse response, ResourceAction.Modify modifyAction) throws IOException, ServletException {
        HttpServletRequest servletRequest = request.getRequest();
        String contentTypeString = servletRequest.getContentType();
        // ContentType.parse drops parameters, so "multipart/form-data; boundary=xyz" compares as
        // "multipart/form-data"; a request with no Content-Type takes the single-file branch.
        String requestMimeType = contentTypeString != null ? ContentType.parse(contentTypeString).getMimeType() : null;
        if (ContentType.MULTIPART_FORM_DATA.getMimeType().equals(requestMimeType)) {
            Map<String, ImmutableBytes> fileMap = new HashMap<>();
            // Each part is read fully into memory before its name is checked, and any illegal name
            // rejects the request with nothing modified. Two parts with the same file name leave
            // only the later one in the map.
            for (Part part : servletRequest.getParts()) {
                ImmutableBytes bytes = ImmutableBytes.fromStream(part.getInputStream());
                String filename = part.getSubmittedFileName();
                if (ResourceUtil.isLegalName(filename)) {
                    fileMap.put(filename, bytes);
                } else {
                    return sendError(
                        response,
                        HttpServletResponse.SC_BAD_REQUEST,
                        "Datafile name '%s' is invalid".formatted(filename)
                    );
                }
            }
            // The resource path may be null when name is missing; that case is passed on to
            // modifyDatafile along with the builder callback that puts every collected file.
            return modifyDatafile(
                request, response,
                getResourcePathFromNameParameter(request).orElse(null),
                builder -> builder.putAllData(fileMap), modifyAction
            );
        } else {
            // On the multi-file URL there is no filename path segment, so a non-multipart request
            // there ends with the missing 'filename' 400 unless the parameter is supplied another
            // way.
            final String filename = request.getParameter("filename");
            if (filename == null) {
                return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing 'filename' parameter");
            } else if (!ResourceUtil.isLegalName(filename)) {
                return sendError(
                    response,
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Datafile name '%s' is invalid".formatted(filename)
                );
            }
            final String rename = request.getParameter("rename");
            // A blank rename counts as no rename; a non-blank one must pass the same legal-name
            // check as the file name.
            if (StringUtils.isNotBlank(rename) && !ResourceUtil.isLegalName(rename)) {
                return sendError(
                    response,
                    HttpServletResponse.SC_BAD_REQUEST,
                    "Datafile rename '%s' is invalid".formatted(rename)
                );
            }
            // The whole raw request body becomes the file contents, read before modifyDatafile is
            // called.
            ImmutableBytes data = ImmutableBytes.fromStream(request.getRequest().getInputStream());
            return modifyDatafile(
                request, response,
                getResourcePathFromNameParameter(request).orElse(null),
                builder -> {
                    // With filename "a.json" and rename "b.json" the old entry is removed and the
                    // data stored as "b.json". A rename equal to the filename, or none at all,
                    // overwrites "a.json" in place.
                    if (StringUtils.isNotBlank(rename) && !rename.equals(filename)) {
                        builder.removeData(filename);
                        builder.putData(rename, data);
                    } else {
                        builder.putData(filename, data);
                    }
                }, modifyAction
            );
        }
    }

    /**
     * DELETE on the data-file URL; removal goes through modifyDatafile like the replace routes, so
     * it is subject to the same resource lookup and signature handling there.
     */
    @Override
    protected void mountRemoveDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());
        final var routePath = url("datafile", "name", "filename");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.DELETE)
            .type("application/json")
            .renderer(gson::toJson)
            .handler((request, response) -> {
                final String filename = request.getParameter("filename");
                if (filename == null) {
                    return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Missing 'filename' parameter");
                }
                // The builder callback only removes the named entry; whether a missing file or
                // resource becomes 404 is decided inside modifyDatafile.
                return modifyDatafile(
                    request, response,
                    getResourcePathFromNameParameter(request).orElse(null),
                    resourceBuilder -> resourceBuilder.removeData(filename), modifyAction
                );
            })
            .openApi(builder -> {
                builder.summary("Delete %s Data File".formatted(category))
                    .description("Delete a data file for a named %s resource".formatted(category))
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .pathParameter("name", "The name of the resource", JsonType.STRING)
                    .pathParameter("filename", "The name of the data file", JsonType.STRING)
                    .queryParameter("collection", "The configuration collection to update. If omitted, the active definition's collection will be used.", false,
                        JsonType.STRING, new JsonPrimitive("core"))
                    .queryParameter("signature", "The current signature of the resource.", true, JsonType.STRING, null)
                    .response(HttpServletResponse.SC_OK, "Success, file deleted.", "application/json", PushResponse.getJsonSchema())
                    .response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
                    .response(HttpServletResponse.SC_NOT_FOUND, "Resource or file not found")
                    .response(HttpServletResponse.SC_BAD_REQUEST, "Missing 'name', 'filename', or 'signature' parameter");
            })
            .mount();
    }

    /**
     * Mounts POST on the rename URL; the new name and the reference-handling choice come from a
     * JSON body, while the old name is a path parameter.
     */
    private void mountRenameRoute(RouteGroup routes, ResourceAction.Rename renameAction) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());
        final var routePath = url("rename", "name");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getWritePermission())
            .type("application/json")
            .method(HttpMethod.POST)
            .handler((req, resp) -> renameResource(req, resp, renameAction))
            .renderer(gson::toJson)
            .openApi(builder -> builder.summary("Rename %s".formatted(category))
                .description("Change the name of a %s resource, and update all references to it".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
                .pathParameter("name", "The current name of the resource", JsonType.STRING)
                .queryParameter("collection", "The configuration collection to rename the resource in", false,
                    JsonType.STRING, null)
                .requestBody("Request body specifies new name and optional confirmation flag", true,
                    "application/json",
                    SchemaUtil.fromType(RenameRequest.class),
                    JsonUtilities.asJsonObject("name", "MyNewName", "references", "UPDATE")
                )
                .response(HttpServletResponse.SC_OK,
                    "Resource renamed successfully, OR resource not renamed if references found and no reference strategy specified",
                    "application/json",
                    PathModifyResponse.getJsonSchema())
                .response(HttpServletResponse.SC_NOT_FOUND, "Resource not found")
                .response(HttpServletResponse.SC_BAD_REQUEST, "Missing, invalid or in-use 'name' parameter or invalid body")
            )
            .mount();
    }

    /**
     * Renames one resource: reads the old name from the path and a RenameRequest from the body,
     * calls the rename action, and maps every StructuralModificationResponse variant to a status
     * and PathModifyResponse.
     */
    PathModifyResponse renameResource(RequestContext req, HttpServletResponse resp, ResourceAction.Rename renameAction) {
        String oldName = req.getParameter("name");
        if (StringUtils.isBlank(oldName)) {
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'name' parameter");
        }

        RenameRequest requestBody;
        try {
            // Malformed JSON gives 400 here; gson returns null for an empty body instead of
            // throwing, which is why the null check follows.
            requestBody = gson.fromJson(req.getRequest().getReader(), RenameRequest.class);
        } catch (IOException | JsonSyntaxException ex) {
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Unable to parse rename request body: " + ex.getMessage());
        }

        if (requestBody == null) {
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing request body");
        }

        // The new name is not validated in this method; a bad or taken name comes back from the
        // rename action as InvalidRequest or Conflict.
        String newName = requestBody.name();
        String collectionParam = req.getParameter("collection");
        // When the body omits "references", reference handling defaults to ABORT.
        ReferenceHandling referenceHandling = Optional.ofNullable(requestBody.references()).orElse(ReferenceHandling.ABORT);

        StructuralModificationResponse response = renameAction.rename(
            req.getGatewayContext().getConfigurationManager(),
            meta.getResourceType(),
            oldName,
            newName,
            referenceHandling,
            collectionParam,
            RoutePushContext.forRequest(req)
        );

        // NotFound reports the old name with 404, and Conflict reports the new name with 409.
        // InvalidRequest and ValidationFailure both become 422 with the problem as the body.
        return switch (response) {
            case StructuralModificationResponse.Success n -> PathModifyResponse.success(n.changeOperations(), n.references());
            case StructuralModificationResponse.RequiresConfirmation n -> PathModifyResponse.confirm(n.references());
            case StructuralModificationResponse.NotFound n ->
                sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + oldName);
            case StructuralModificationResponse.NotPrimary n -> {
                resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
                yield PathModifyResponse.failure(n.notPrimaryException());
            }
            case StructuralModificationResponse.Conflict n ->
                sendError(resp, HttpServletResponse.SC_CONFLICT, "Resource already exists: " + newName);
            case StructuralModificationResponse.InvalidRequest n -> {
                resp.setStatus(422);
                yield PathModifyResponse.failure(n.problem());
            }
            case StructuralModificationResponse.ValidationFailure n -> {
                resp.setStatus(422);
                yield PathModifyResponse.failure(n.problem());
            }
            default -> {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                yield PathModifyResponse.failure(response.problem());
            }
        };
    }

    /**
     * Mounts the verbose list route; the item schema is built once at mount time from the config
     * schema and status delegate.
     */
    private void mountListRoute(RouteGroup routes, ResourceAction.ListResources listResources) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());
        var itemSchema = buildResourceInfoSchema(routeDelegate.getConfigSchema(), meta.getStatusDelegate());

        final var routePath = url("list");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getReadPermission())
            .type("application/json")
            .itemListHandler((request, response) ->
                listResources.getResourcesOfType(request.getGatewayContext().getConfigurationManager(), meta.getResourceType()).stream()
                    .map(this::resourceToInfo)
                    .toList()
            )
            .itemSerializer((Function<ResourceInfo<R>, JsonElement>) gson::toJsonTree)
            .itemSchema(itemSchema)
            .fieldResolver(this::resolveField)
            .searchFields(routeDelegate.getSearchFields())
            .openApi(builder -> builder
                .summary("List %s Resources".formatted(category))
                .description("List all %s resources, in verbose format, including configuration, metrics, and health checks.".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
            )
            .mount();
    }

    /**
     * Mounts the brief names route, which returns each resource's name, enabled flag and the
     * collections that define it.
     */
    private void mountListNamesRoute(RouteGroup routes, ResourceAction.ListResources listResources) {
        final String category = meta.getResourceCategoryName(Locale.getDefault());

        final var routePath = url("names");
        routes.newRoute(routePath)
            .requirePermission(routeDelegate.getReadPermission())
            .type("application/json")
            .itemListHandler((req, resp) -> listResources.getResourcesOfType(manager, meta.getResourceType()).stream()
                .map(resource -> new ResourceInfoBrief(
                    resource.getResourceName(),
                    ResourceUtil.isEnabled(resource),
                    manager.getDefiningCollectionNames(resource.getResourcePath())
                        .stream()
                        .sorted(ConfigurationManager.COLLECTION_COMPARATOR)
                        .toList()
                ))
                .toList()
            )
            .itemSerializer((Function<ResourceInfoBrief, JsonElement>) gson::toJsonTree)
            .itemSchema(SchemaUtil.fromType(ResourceInfoBrief.class))
            .searchFields(routeDelegate.getSearchFields())
            .openApi(builder -> builder.summary("Get %s Names".formatted(category))
                .description("List all %s resources, including each resource’s name and enabled status".formatted(category))
                .tag(routeDelegate.getOpenApiTagName().orElse(null))
            )
            .mount();
    }
}
