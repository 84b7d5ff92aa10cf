/*
 * Builds the HTTP routes that read, describe and modify the configuration resources of one
 * resource type, under paths of the form /resources[/command]/moduleId/typeId. The constructor
 * takes a route delegate and an action set from the type metadata. CapabilityMap pairs each action
 * with the API capabilities the delegate grants, and mountRoutes mounts a route only where both
 * exist; the read and data-file routes are left to the two permitted subclasses. A modify request
 * is parsed and validated by readResourcesFromBody, turned into ModifyRequest objects and passed
 * to the Modify action, whose result variant selects the HTTP status and PushResponse. Every
 * renderer uses one shared Gson that carries serializers for metrics, health checks, resource info
 * and type info, and the error helpers write to the servlet response and return null.
 */
package com.garvozo.ignition.gateway.config.routes;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheck;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.config.ConfigurationManager;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.DecodingException;
import com.garvozo.ignition.gateway.config.ExtensionPoint;
import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;
import com.garvozo.ignition.gateway.config.ExtensionPointResourceCodec;
import com.garvozo.ignition.gateway.config.JsonResourceCodec;
import com.garvozo.ignition.gateway.config.ReferenceProperty;
import com.garvozo.ignition.gateway.config.ReferencePropertyValue;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate;
import com.garvozo.ignition.gateway.config.ResourceRouteDelegate.ApiCapability;
import com.garvozo.ignition.gateway.config.ResourceStatusDelegate;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.config.ValidationErrors;
import com.garvozo.ignition.gateway.config.ValidationException;
import com.garvozo.ignition.gateway.config.actions.ResourceAction;
import com.garvozo.ignition.gateway.config.actions.ResourceActionSet;
import com.garvozo.ignition.gateway.config.actions.StatefulModificationResponse;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PushResponse;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.RoutePushContext;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.web.nav.ExtensionPointResourceForm;
import com.garvozo.ignition.gateway.web.nav.ReactComponentInfo;
import com.garvozo.ignition.gateway.web.serializers.HealthCheckResultSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;
import com.garvozo.ignition.gateway.web.serializers.ThrowableSerializer;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Base class for the various configuration routes.
 * <p>
 * Some static values of the individual resource types can be decoupled from the route definitions by querying
 * information via the {@link ResourceTypeRoutes#meta} field. The sole exception here is the openAPI specifications.
 * Contrary to other route definitions, the openapi spec is build using the json schemas defined in the ResourceTypeMeta
 * and its tags and groups names. The definitions above are external to this route delegate.
 * <b>They should always be consistent</b>.
 *
 * @param <R> the type of the configuration object
 */
public abstract sealed class ResourceTypeRoutes<R> permits NamedTypeRoutes, SingletonTypeRoutes {
    /**
     * Query parameter read by modifyResources: only the value "true", in any letter case, skips
     * the reference checks on decoded configs. It appears in the OpenAPI description only when the
     * type declares reference properties, but the handler reads it either way.
     */
    protected static final String ALLOW_INVALID_REFS_ARGNAME = "allowInvalidReferences";

    protected final ConfigurationManager manager;
    protected final ResourceTypeMeta<R> meta;
    protected final ResourceRouteDelegate<R> routeDelegate;
    protected final CapabilityMap capabilityMap;
    protected final Gson gson;
    protected final LoggerEx log;

    protected ResourceTypeRoutes(ConfigurationManager configurationManager, ResourceTypeMeta<R> meta) {
        this.manager = configurationManager;
        this.meta = meta;
        // A type whose metadata has no route delegate fails here with NoSuchElementException from
        // Optional.orElseThrow, so these routes can only be built for types that declare one.
        this.routeDelegate = meta.getRouteDelegate().orElseThrow();

        // Built once from the delegate's capability set and the type's action set, so mountRoutes
        // and subclasses see the same pairing for the life of this object.
        this.capabilityMap = new CapabilityMap(routeDelegate.getCapabilities(), meta.getResourceActionSet());

        // Every log line from this instance carries the typeId and moduleId of the resource type
        // in its MDC, which tells apart the output of the many route objects built from this
        // class.
        log = LoggerEx.newBuilder()
            .mdcContext("typeId", meta.getResourceType().typeId(), "moduleId", meta.getResourceType().moduleId())
            .build(getClass());

        // Shared by all renderers and by resolveField. serializeNulls keeps null fields as
        // explicit JSON nulls rather than dropping them. The hierarchy adapters also cover
        // subclasses, for example any Gauge implementation. The ResourceInfo and ResourceTypeInfo
        // serializers are inner-class instances, so they read this object's meta and
        // routeDelegate.
        gson = new GsonBuilder()
            .registerTypeAdapter(ImmutableBytes.class, new ImmutableBytes.GsonAdapter())
            .registerTypeAdapter(ResourcePath.class, new ResourcePathSerializer())
            .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
            .registerTypeHierarchyAdapter(Counter.class, new MetricCounterSerializer())
            .registerTypeHierarchyAdapter(Meter.class, new MetricMeterSerializer())
            .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
            .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
            .registerTypeHierarchyAdapter(HealthCheck.Result.class, new HealthCheckResultSerializer())
            .registerTypeHierarchyAdapter(Throwable.class, new ThrowableSerializer())
            .registerTypeAdapter(ResourceInfo.class, new ResourceInfoSerializer())
            .registerTypeAdapter(ResourceTypeInfo.class, new ResourceTypeInfoSerializer())
            .registerTypeAdapter(ReactComponentInfo.class, new ReactComponentInfo.Serializer())
            .registerTypeAdapter(ExtensionPointResourceForm.class, new ExtensionPointResourceForm.Serializer())
            .setPrettyPrinting()
            .serializeNulls()
            .create();
    }

    /**
     * Joins the segments with "/" and a leading "/", and puts a colon before each extra part. For
     * example, command "type" on module "m" and type "t" with part "name" gives
     * "/resources/type/m/t/:name", while a null command and no parts give "/resources/m/t".
     */
    protected String url(@Nullable String command, String... parts) {
        StringJoiner url = new StringJoiner("/", "/", "");
        url.add("resources");
        if (command != null) {
            url.add(command);
        }
        url.add(meta.getResourceType().moduleId());
        url.add(meta.getResourceType().typeId());
        for (String part : parts) {
            url.add(":" + part);
        }
        return url.toString();
    }

    public void mountRoutes(RouteGroup routes) {
        // The OpenAPI group is registered only when both the group name and the tag name are
        // present; if either is missing, no group is added, while the routes still pass the tag,
        // or null, to their own OpenAPI builders.
        if (routeDelegate.getOpenApiGroupName().isPresent() && routeDelegate.getOpenApiTagName().isPresent()) {
            routes.addOpenApiGroup(routeDelegate.getOpenApiGroupName().get(), routeDelegate.getOpenApiTagName().get());
        }

        // Each route is mounted only when the capability map returns an action, meaning the action
        // set supplies it and the delegate grants the matching capability; otherwise that endpoint
        // does not exist for this type.
        capabilityMap.readResource().ifPresent(readAction -> mountReadRoute(routes, readAction));
        capabilityMap.listResources().ifPresent(listAction -> mountDescribeTypeRoute(routes, listAction));
        capabilityMap.modify().ifPresent(modifyAction -> mountModifyRoute(routes, modifyAction));
        capabilityMap.readDataFile().ifPresent(readAction -> mountGetDataFileRoute(routes, readAction));
        // A single Modify action backs both the single and the multiple data-file replacement
        // routes, so granting Modify_Data_File enables both at once.
        capabilityMap.modifyDataFile().ifPresent(modifyAction -> {
            mountReplaceDataFileRoute(routes, modifyAction);
            mountReplaceMultipleDataFileRoute(routes, modifyAction);
        });
        capabilityMap.removeDataFile().ifPresent(modifyAction -> mountRemoveDataFileRoute(routes, modifyAction));
    }

    /**
     * Left to subclasses because singleton and named types address their resources differently.
     */
    protected abstract void mountReadRoute(RouteGroup routes, ResourceAction.Read readAction);

    private void mountModifyRoute(RouteGroup routes, ResourceAction.Modify modifyAction) {
        // The category name is resolved with the JVM default locale when the route is mounted, so
        // the OpenAPI summary text follows the gateway's locale and not that of the caller.
        var category = meta.getResourceCategoryName(Locale.getDefault());
        // A PUT on the base URL with no command segment; it requires the delegate's write
        // permission and renders the returned PushResponse through the shared Gson.
        routes.newRoute(url(null))
            .requirePermission(routeDelegate.getWritePermission())
            .method(HttpMethod.PUT)
            .type("application/json")
            .handler((req, resp) -> modifyResources(req, resp, modifyAction))
            .renderer(gson::toJson)
            .openApi(builder -> {
                builder
                    .summary("Modify %s".formatted(category))
                    .description("Modify one or more %s resources".formatted(category))
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .requestBody("List of resources to modify", true, "application/json",
                        buildModifyBodySchema(meta.isSingleton(), routeDelegate.getConfigSchema())
                    )
                    .response(200, "Success, resource(s) modified", "application/json",
                        PushResponse.getJsonSchema())
                    .response(500, "Internal Server Error", "application/json", PushResponse.getJsonSchema())
                    .response(400, "Invalid request body")
                    .response(422, "Validation failed", "application/json", PushResponse.getJsonSchema(SchemaUtil.fromType(ValidationErrors.class)));

                // Decided at mount time from the reference delegate, so reference properties added
                // later would not change the published parameter list.
                boolean hasRefs = !meta.getReferenceDelegate().getReferenceProperties().isEmpty();
                if (hasRefs) {
                    builder.queryParameter(ALLOW_INVALID_REFS_ARGNAME, "If true, invalid references will be allowed. Default is false.", false, JsonType.BOOLEAN, new JsonPrimitive(true));
                }

            })
            .mount();
    }

    /**
     * Handles the modify PUT. It parses and validates the whole body first, builds one
     * ModifyRequest per item, then sends all of them to the action in a single call. It returns
     * null whenever an error has already been written to the response.
     */
    PushResponse modifyResources(
        RequestContext req,
        HttpServletResponse resp,
        ResourceAction.Modify modifyAction
    ) {
        // Absent, empty or any value other than "true" in any letter case leaves reference
        // checking on.
        boolean allowInvalidReferences = "true".equalsIgnoreCase(req.getParameter(ALLOW_INVALID_REFS_ARGNAME));
        // A signature is required, so each entry returned here carries one; a null list means the
        // parser has already written a 400 or validation response.
        List<JsonResourceChange<R>> resources = readResourcesFromBody(req, resp, true, allowInvalidReferences);
        if (resources == null) {
            return null;
        }

        List<ResourceAction.ModifyRequest> changes = new ArrayList<>();

        for (var change : resources) {
            ResourcePath path = meta.getPath(change.name());
            // The checks run before anything is applied, so one bad item rejects the whole request
            // and no change from the batch reaches the action.
            if (change.signature() == null) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'signature' parameter");
            } else if (change.config() == null && change.backupConfig() != null) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "You must specify 'config' in order to specify 'backupConfig'");
            }

            // This consumer runs later, inside the modify action, against the stored resource. A
            // null field leaves that part untouched. For example, {"enabled":false} changes only
            // the attribute, while a config given without backupConfig writes config.json and
            // removes backupConfig.json.
            Consumer<ResourceBuilder> resourceBuilder = builder -> {
                if (change.enabled() != null) {
                    builder.putAttribute("enabled", change.enabled());
                }
                if (change.description() != null) {
                    builder.setDocumentation(change.description());
                }
                if (change.config() != null) {
                    // Encoding uses the metadata codec through codecOrThrow, which throws
                    // IllegalStateException when that codec is not a JsonResourceCodec. The JSON
                    // is copied through JsonUtilities.createDeterministicCopy before the
                    // pretty-printing Gson writes it out.
                    JsonElement configJson = JsonUtilities.createDeterministicCopy(
                        codecOrThrow().encodeToJson(change.config()));
                    builder.putData("config.json", gson.toJson(configJson));
                    if (change.backupConfig() != null) {
                        JsonElement rawJson = codecOrThrow().encodeToJson(change.backupConfig());
                        JsonElement backupJson = JsonUtilities.createDeterministicCopy(rawJson);
                        builder.putData("backupConfig.json", gson.toJson(backupJson));
                    } else {
                        builder.removeData("backupConfig.json");
                    }
                }
            };

            // The collection may be null when the item named none; the action receives it as
            // given.
            changes.add(new ResourceAction.ModifyRequest(path, change.collection(), change.signature(), resourceBuilder));
        }

        // The push context is built from the request, and the result is one of several variants,
        // each matched to a status below.
        StatefulModificationResponse modificationResponse =
            modifyAction.modify(manager, changes, RoutePushContext.forRequest(req));
        // Success keeps the default status with the change operations, NotFound becomes 404 via
        // sendError and returns null, NotPrimary becomes 403, ValidationFailure becomes 422, and
        // any other variant becomes 500 with its problem.
        if (modificationResponse instanceof StatefulModificationResponse.Success success) {
            return PushResponse.success(success.changeOperations());
        } else if (modificationResponse instanceof StatefulModificationResponse.NotFound notFound) {
            /*
             * The return from these is a returned null since sendError(...) returns null.
             * This is just to satisfy the compiler.
             */
            return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: " + notFound.path());
        } else if (modificationResponse instanceof StatefulModificationResponse.NotPrimary notPrimary) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return PushResponse.failure(notPrimary.notPrimaryException());
        } else if (modificationResponse instanceof StatefulModificationResponse.ValidationFailure failure) {
            resp.setStatus(422);
            return PushResponse.failure(failure.problem());
        } else {
            // else must be a failure
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return PushResponse.failure(modificationResponse.problem());
        }
    }

    private void mountDescribeTypeRoute(RouteGroup routes, ResourceAction.ListResources listResources) {
        var category = meta.getResourceCategoryName(Locale.getDefault());
        // Mounted under the "type" command, for example /resources/type/moduleId/typeId, with read
        // permission; no HTTP method is set on this builder.
        routes.newRoute(url("type"))
            .requirePermission(routeDelegate.getReadPermission())
            .type("application/json")
            .handler((req, resp) -> describeType(req, listResources))
            .renderer(gson::toJson)
            .openApi(builder -> {
                builder
                    .summary("Describe %s Resource Type".formatted(category))
                    .description("Provide information about the %s resource type, including the number of resource files, overrides, etc.".formatted(category))
                    .tag(routeDelegate.getOpenApiTagName().orElse(null))
                    .response(200, "Success, type description", "application/json", buildResourceTypeInfoSchema());
            }).mount();
    }

    /**
     * Counts the resources the list action returns and, as overrides, those defined in more than
     * one collection. For example, five resources of which two also appear in an overriding
     * collection give total 5 and overrides 2. Extension point names and descriptions use the
     * request's locale.
     */
    @SuppressWarnings("unused")
    ResourceTypeInfo<R> describeType(RequestContext req, ResourceAction.ListResources listAction) {
        List<Resource> resources = listAction.getResourcesOfType(manager, meta.getResourceType());
        long total = resources.size();
        long overrides = resources.stream()
            .filter(r -> manager.getDefiningCollectionNames(r.getResourcePath()).size() > 1)
            .count();
        Locale locale = req.getRequest().getLocale();
        // Extension point types from all collections are flattened into one list; each entry
        // carries its add and edit form components, or null, its menu actions, and its default
        // profile and settings already encoded as JSON, or null.
        List<ExtensionPointInfo> extensionPoints = meta.getExtensionPointCollection().stream()
            .flatMap(collection -> collection.getTypes().stream()
                .map(e -> new ExtensionPointInfo(
                    e.typeId(),
                    e.name(locale),
                    e.description(locale),
                    e.canCreate(),
                    e.getWebUiComponent(ExtensionPoint.ComponentType.ADD_FORM).orElse(null),
                    e.getWebUiComponent(ExtensionPoint.ComponentType.EDIT_FORM).orElse(null),
                    e.getMenuActions(),
                    getAndEncodeExtensionPointDefaultProfile(e),
                    getAndEncodeExtensionPointDefaultSettings(e)
                )))
            .collect(Collectors.toList());

        ResourceStatusDelegate statusDelegate = meta.getStatusDelegate();

        // Metrics and health checks are taken at the category level from the status delegate,
        // unlike resourceToInfo, which asks for the ones of one instance.
        return new ResourceTypeInfo<>(
            meta.getResourceType().moduleId(),
            meta.getResourceType().typeId(), total, overrides,
            meta.isSingleton(), meta.allowDisableOnRestore(),
            meta.isExtensionPoint(), extensionPoints, meta.getDefaultConfig().orElse(null),
            statusDelegate.getCategoryMetrics(),
            statusDelegate.getCategoryHealthChecks());
    }

    /**
     * The data-file routes are left to subclasses. Replace, replace-multiple and remove all share
     * the Modify action that mountRoutes passes in, and they can rely on modifyDatafile for
     * signature handling and result mapping.
     */
    protected abstract void mountGetDataFileRoute(RouteGroup routes, ResourceAction.Read readAction);

    protected abstract void mountReplaceDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction);

    protected abstract void mountReplaceMultipleDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction);

    protected abstract void mountRemoveDataFileRoute(RouteGroup routes, ResourceAction.Modify modifyAction);

    /**
     * Describes the create body as an array of objects. The name is required only for named types,
     * and unlike the modify schema there is no signature property, since a new resource has none.
     */
    protected JsonObject buildCreateBodySchema(boolean singleton, JsonObject configObjectSchema) {
        var builder = SchemaUtil.builder()
            .type(JsonType.ARRAY);
        builder.items(item -> {
            item.type(JsonType.OBJECT);
            if (!singleton) {
                item.property("name", JsonType.STRING, "The name of the resource").required();
            }
            item.property("collection", JsonType.STRING, "The configuration collection to create the resource in");
            item.property("enabled", JsonType.BOOLEAN, "Whether the resource is enabled");
            item.property("description", JsonType.STRING, "The description of the resource");
            item.property("config", p -> p.copy(configObjectSchema));
            item.property("backupConfig", p -> p.copy(configObjectSchema));
        });
        return builder.build();
    }

    /**
     * Starts from the schema derived from ResourceTypeInfo and removes the properties that
     * ResourceTypeInfoSerializer leaves out for this type: defaultConfig without a default,
     * extensionPoints when the type is not an extension point, and metrics or healthchecks when no
     * aliases are declared.
     */
    private JsonObject buildResourceTypeInfoSchema() {
        return SchemaUtil.fromType(ResourceTypeInfo.class, infoSchema -> {
            if (meta.getDefaultConfig().isPresent()) {
                infoSchema.property("defaultConfig", p -> {
                    p.description("The default configuration for this resource type")
                        .copy(routeDelegate.getConfigSchema());
                });
            } else {
                infoSchema.removeProperty("defaultConfig");
            }
            if (!meta.isExtensionPoint()) {
                infoSchema.removeProperty("extensionPoints");
            }
            ResourceStatusDelegate statusDelegate = meta.getStatusDelegate();
            if (statusDelegate.getCategoryMetricAliases().isEmpty()) {
                infoSchema.removeProperty("metrics");
            } else {
                addMetricsToSchema(infoSchema, statusDelegate.getCategoryMetricAliases(), "The metrics of the resource type.");
            }
            if (statusDelegate.getCategoryHealthCheckAliases().isEmpty()) {
                infoSchema.removeProperty("healthchecks");
            } else {
                addHealthChecksToSchema(infoSchema, statusDelegate.getCategoryHealthCheckAliases(), "The health checks of the resource type.");
            }
        });
    }

    /**
     * Matches what readResourcesFromBody enforces with requireSignature set: the signature is
     * always required and the name only for named types, while config and backupConfig reuse the
     * type's config schema.
     */
    protected static JsonObject buildModifyBodySchema(boolean singleton, JsonObject configObjectSchema) {
        var builder = SchemaUtil.builder()
            .type(JsonType.ARRAY);

        builder.items(item -> {
            item.type(JsonType.OBJECT);
            if (!singleton) {
                item.property("name", JsonType.STRING, "The name of the resource").required();
            }
            item.property("collection", JsonType.STRING, "The config collection to modify the resource in");
            item.property("enabled", JsonType.BOOLEAN, "Whether the resource should be enabled");
            item.property("description", JsonType.STRING, "The description of the resource");
            item.property("signature", JsonType.STRING, "The signature of the resource").required();
            item.property("config", p -> p.copy(configObjectSchema));
            item.property("backupConfig", p -> p.copy(configObjectSchema));
        });

        return builder.build();
    }

    /**
     * Returns the extension point's default profile encoded by the codec only when it is an
     * instance of the codec's profile type; an empty default or a profile of another type gives
     * null.
     */
    private static <P extends ExtensionPointProfileConfig, S> @Nullable JsonElement getAndEncodeExtensionPointDefaultProfile(
            ExtensionPoint<S> pt,
            ExtensionPointResourceCodec<P> codec
    ) {
        var profileType = codec.getProfileType();
        return pt.defaultProfile()
                .filter(profileType::isInstance)
                .map(profileType::cast)
                .map(codec::encodeToJson)
                .orElse(null);
    }

    /**
     * Only a metadata codec that is an ExtensionPointResourceCodec can encode profiles; with any
     * other codec every extension point reports a null default profile.
     */
    private <T> @Nullable JsonElement getAndEncodeExtensionPointDefaultProfile(ExtensionPoint<T> pt) {
        return meta.getCodec() instanceof ExtensionPointResourceCodec<?> c
                ? getAndEncodeExtensionPointDefaultProfile(pt, c)
                : null;
    }

    /**
     * The default settings are encoded by the extension point itself; when there are no defaults,
     * the result is null.
     */
    private static <T> @Nullable JsonElement getAndEncodeExtensionPointDefaultSettings(ExtensionPoint<T> pt) {
        return pt.defaultSettings()
                .map(pt::encode)
                .orElse(null);
    }

    /**
     * Reads and parses the resources body of the request.
     *
     * @param req the request whose body is read
     * @param requireSignature whether the signature is required
     * @return the parsed resources, or null if an error was sent
     */
    protected @Nullable List<JsonResourceChange<R>> readResourcesFromBody(
        RequestContext req,
        HttpServletResponse resp,
        boolean requireSignature,
        boolean allowInvalidReferences
    ) {
        // The body must be a single JSON array. getAsJsonArray throws IllegalStateException for an
        // object or primitive, so a body such as {"name":"a"} ends in a 400 together with read and
        // parse failures. An empty array gives an empty list.
        JsonArray body;
        try {
            body = JsonParser.parseReader(req.getRequest().getReader()).getAsJsonArray();
        } catch (IllegalStateException | IOException | JsonParseException ex) {
            log.debug("Unable to parse body", ex);
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Unable to parse body: " + ex.getMessage());
        }

        var resources = new ArrayList<JsonResourceChange<R>>(body.size());

        for (int i = 0; i < body.size(); i++) {
            JsonElement json = body.get(i);
            // One non-object element, such as a bare string, aborts the whole request instead of
            // skipping that element.
            if (!json.isJsonObject()) {
                return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid JSON element in body array");
            }

            String name = null;
            ResourcePath path;

            // Singleton types always target the type's root path and leave the name null; named
            // types need a non-blank name, otherwise a validation error keyed on "name" is
            // written.
            if (meta.isSingleton()) {
                path = meta.getResourceType().rootPath();
            } else {
                name = JsonUtilities.readString(json, "name", null);
                if (StringUtils.isBlank(name)) {
                    return sendValidationError(resp, "name", "Missing 'name' parameter");
                }
                path = meta.getPath(name);
            }

            // Optional; when absent it stays null and is passed through to the action unchanged.
            String collection = JsonUtilities.readString(json, "collection", null);

            ImmutableBytes signature = null;
            // When a signature is required, a blank value and a value that is not valid hex both
            // produce a validation error on the "signature" field, and parsing stops at the first
            // such item.
            if (requireSignature) {
                String signatureString = JsonUtilities.readString(json, "signature", null);
                if (StringUtils.isBlank(signatureString)) {
                    return sendValidationError(resp, "signature", "Missing 'signature' parameter");
                }
                try {
                    signature = ImmutableBytes.fromHexString(signatureString);
                } catch (Exception e) {
                    log.debugf("Unable to parse signature for resource '%s'", path, e);
                    return sendValidationError(resp, "signature", "Invalid 'signature' parameter: " + e.getMessage());
                }
            }

            R config = null;
            // An absent config leaves the variable null, which in a modify request means the
            // stored config is not touched.
            JsonElement configJson = JsonUtilities.read(json, "config").orElse(null);
            if (configJson != null) {
                try {
                    // Decoded with the route delegate's codec. References are checked only after
                    // decoding succeeds and only when not explicitly allowed. A
                    // ValidationException writes its field errors, a DecodingException caused by a
                    // JSON parse failure is reported as a general validation message, and any
                    // other decoding failure becomes a 400.
                    config = routeDelegate.getCodec().decodeFromJson(configJson);
                    if (!allowInvalidReferences) {
                        checkReferences(config);
                    }
                } catch (ValidationException e) {
                    e.getValidationErrors().write(resp);
                    return null;
                } catch (DecodingException e) {
                    log.debugf("Unable to decode configuration for resource '%s'", path, e);
                    if (e.getCause() instanceof JsonParseException parseException) {
                        new ValidationErrors(List.of(parseException.getMessage()), Collections.emptyList()).write(
                            resp);
                        return null;
                    } else {
                        return sendError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "Unable to decode config: " + e.getMessage());
                    }
                }
            }

            R backupConfig = null;
            // Same decoding, reference check and error handling as for config; the log and error
            // text name the backup so the caller can tell which of the two failed.
            JsonElement backupConfigJson = JsonUtilities.read(json, "backupConfig").orElse(null);
            if (backupConfigJson != null) {
                try {
                    backupConfig = routeDelegate.getCodec().decodeFromJson(backupConfigJson);
                    if (!allowInvalidReferences) {
                        checkReferences(backupConfig);
                    }
                } catch (ValidationException e) {
                    e.getValidationErrors().write(resp);
                    return null;
                } catch (DecodingException e) {
                    log.debugf("Unable to decode backup configuration for resource '%s'", path, e);
                    if (e.getCause() instanceof JsonParseException parseException) {
                        new ValidationErrors(List.of(parseException.getMessage()), Collections.emptyList()).write(
                            resp);
                        return null;
                    } else {
                        return sendError(resp, HttpServletResponse.SC_BAD_REQUEST,
                            "Unable to decode backupConfig: " + e.getMessage());
                    }
                }
            }

            // Both are optional. A JSON null description is filtered to Java null, which
            // modifyResources treats as "not supplied", so an explicit null leaves the stored
            // description unchanged.
            Boolean enabled = JsonUtilities.read(json, "enabled").map(JsonElement::getAsBoolean).orElse(null);
            String description = JsonUtilities.read(json, "description")
                .filter(Predicate.not(JsonElement::isJsonNull))
                .map(JsonElement::getAsString).orElse(null);
            resources.add(new JsonResourceChange<>(name, collection, signature, description, enabled, config, backupConfig));
        }

        return resources;
    }

    @SuppressWarnings({"UnstableApiUsage", "RedundantSuppression"})
    private void checkReferences(R config) throws ValidationException {
        @SuppressWarnings("rawtypes")
        Collection<ReferenceProperty<R>> refProps = meta.getReferenceDelegate().getReferenceProperties();
        ValidationErrors.Builder errorCollection = ValidationErrors.newBuilder();

        for (ReferenceProperty<R> prop : refProps) {
            Collection<ReferencePropertyValue> referencePropertyValues = prop.getReferenceValues(config);
            for (ReferencePropertyValue referencePropertyValue : referencePropertyValues) {
                Optional<String> optTargetName = referencePropertyValue.getReferenceValue();
                if (optTargetName.isPresent()) {
                    String targetName = optTargetName.get();
                    if (StringUtils.isNotBlank(targetName)) {
                        if (manager.getNamedResource(prop.getTargetType(), targetName).isEmpty()) {
                            errorCollection.addFieldMessage(
                                referencePropertyValue.getPropertyName(),
                                String.format("Invalid reference: '%s'", targetName));
                        }
                    }
                }
            }
        }
        // Throws only when at least one message was collected; a config with no reference
        // properties or only valid targets passes silently.
        Optional<ValidationErrors> errors = errorCollection.buildIfNotEmpty();
        if (errors.isPresent()) {
            throw new ValidationException(errors.get());
        }
    }

    /**
     * Shared helper for the data-file routes. The collection and signature come from query
     * parameters rather than a body, a null path or a missing signature gives 400, and the result
     * variants map to the same statuses as in modifyResources.
     */
    @SuppressWarnings("UnusedReturnValue")
    protected final PushResponse modifyDatafile(
        RequestContext req,
        HttpServletResponse resp,
        ResourcePath path,
        Consumer<ResourceBuilder> resourceOperation,
        ResourceAction.Modify modifyAction
    ) {
        if (path == null) {
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing resource 'name' parameter");
        }

        String collection = req.getParameter("collection");
        String signatureString = req.getParameter("signature");
        if (signatureString == null) {
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing 'signature' parameter");
        }

        ImmutableBytes signature;
        try {
            // An unparseable hex string gives a 400 whose message includes the exception's string
            // form.
            signature = ImmutableBytes.fromHexString(signatureString);
        } catch (Exception ex) {
            return sendError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid 'signature' parameter: " + ex);
        }

        // Wraps the single change in a one-element list so it goes through the same batch modify
        // action as the body-based route.
        StatefulModificationResponse response = modifyAction.modify(manager, List.of(
                new ResourceAction.ModifyRequest(path, collection, signature, resourceOperation)
        ), RoutePushContext.forRequest(req));

        if (response instanceof StatefulModificationResponse.Success success) {
            return PushResponse.success(success.changeOperations());
        } else if (response instanceof StatefulModificationResponse.NotFound) {
            return sendError(resp, HttpServletResponse.SC_NOT_FOUND, "Resource not found: '%s'".formatted(path));
        } else if (response instanceof StatefulModificationResponse.NotPrimary notPrimary) {
            resp.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return PushResponse.failure(notPrimary.notPrimaryException());
        } else if (response instanceof StatefulModificationResponse.ValidationFailure validationFailure) {
            resp.setStatus(422);
            return PushResponse.failure(validationFailure.problem());
        }

        // else must be a failure
        resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        return PushResponse.failure(response.problem());
    }

    /**
     * Builds the view of one resource. A decode failure is logged at debug level and swallowed, so
     * the info is still returned with null config and backupConfig, which ResourceInfoSerializer
     * then leaves out.
     */
    protected final ResourceInfo<R> resourceToInfo(Resource resource) {
        DecodedResource<R> decodedResource = null;
        try {
            decodedResource = meta.getCodec().decode(resource);
        } catch (Exception ex) {
            log.debug("Unable to decode resource config", ex);
        }

        // Collections are ordered by the manager's collection comparator and data keys by natural
        // string order, so repeated reads list them in the same order.
        List<String> collections = manager.getDefiningCollectionNames(resource.getResourcePath()).stream()
            .sorted(ConfigurationManager.COLLECTION_COMPARATOR)
            .toList();

        return new ResourceInfo<>(
            resource.getResourceType(),
            resource.getResourceName(),
            resource.getDocumentation(),
            ResourceUtil.isEnabled(resource),
            resource.getVersion(),
            resource.getDefiningCollectionName(),
            collections,
            resource.getResourceSignature().signature().getAsHexString(),
            Optional.ofNullable(decodedResource).map(DecodedResource::config).orElse(null),
            Optional.ofNullable(decodedResource).flatMap(DecodedResource::backupConfig).orElse(null),
            resource.getDataKeys().stream().sorted().toList(),
            resource.getAttributes(),
            meta.getStatusDelegate().getInstanceMetrics(resource.getResourcePath()),
            meta.getStatusDelegate().getInstanceHealthChecks(resource.getResourcePath()));
    }

    /**
     * A missing or blank "name" parameter gives an empty Optional rather than a path, which
     * modifyDatafile can receive as null and reject with 400.
     */
    protected Optional<ResourcePath> getResourcePathFromNameParameter(RequestContext request) {
        return Optional.ofNullable(request.getParameter("name"))
            .filter(StringUtils::isNotBlank)
            .map(meta::getPath);
    }

    /**
     * Needed where configs are encoded straight to JSON files; any other codec type makes the
     * calling request fail with IllegalStateException.
     */
    protected JsonResourceCodec<R> codecOrThrow() {
        if (meta.getCodec() instanceof JsonResourceCodec<R> jsonCodec) {
            return jsonCodec;
        }
        throw new IllegalStateException("ResourceTypeMeta does not have a JsonResourceCodec");
    }

    /**
     * Mirrors the fields ResourceInfoSerializer writes. The metrics and healthchecks properties
     * are added only when the status delegate declares instance aliases, since the helpers below
     * add nothing for empty lists.
     */
    protected static JsonObject buildResourceInfoSchema(JsonObject configObjectSchema, ResourceStatusDelegate statusDelegate) {
        var builder = SchemaUtil.builder()
            .property("type", JsonType.STRING, "The resource's type identifier")
            .property("name", JsonType.STRING, "The name of the resource")
            .property("description", JsonType.STRING, "The description of the resource")
            .property("enabled", JsonType.BOOLEAN, "Whether the resource is enabled")
            .property("version", JsonType.INTEGER, "The version of the resource")
            .property("collection", JsonType.STRING, "The configuration collection the resource was loaded from.")
            .property("collections", prop -> prop
                .type(JsonType.ARRAY)
                .items(JsonType.STRING)
                .description("The configuration collections the resource is defined in."))
            .property("signature", JsonType.STRING, "The signature of the resource")
            .property("config", prop -> prop.copy(configObjectSchema))
            .property("backupConfig", prop -> prop.copy(configObjectSchema))
            .property("data", prop -> prop
                .type(JsonType.ARRAY)
                .items(JsonType.STRING)
                .description("The data files available for this resource"))
            .property("attributes", JsonType.OBJECT, "The attributes of the resource");
        addMetricsToSchema(builder, statusDelegate.getInstanceMetricAliases(), "The metrics of the resource instance.");
        addHealthChecksToSchema(builder, statusDelegate.getInstanceHealthCheckAliases(), "The health checks of the resource instance.");
        return builder.build();
    }

    /**
     * Adds one object property per alias, each holding a name and a metric that must match one of
     * four component schemas by reference; those component names have to exist in the OpenAPI
     * document. An empty alias list leaves the builder unchanged.
     */
    private static void addMetricsToSchema(SchemaUtil.Builder builder, List<String> metricAliases, String description) {
        if (!metricAliases.isEmpty()) {
            builder.property("metrics", objBuilder -> {
                objBuilder
                    .type(JsonType.OBJECT)
                    .description(description);
                for (String alias : metricAliases) {
                    objBuilder.property(alias, sub -> {
                        sub
                            .type(JsonType.OBJECT)
                            .property("name", JsonType.STRING, "The fully qualified name of the metric")
                            .property("metric", metric -> {
                                metric
                                    .type(JsonType.OBJECT)
                                    .oneOf(
                                        ref -> ref.ref("#/components/schemas/CounterMetric"),
                                        ref -> ref.ref("#/components/schemas/GaugeMetric"),
                                        ref -> ref.ref("#/components/schemas/MeterMetric"),
                                        ref -> ref.ref("#/components/schemas/TimerMetric"));
                            });
                    });
                }
            });
        }
    }

    /**
     * Like the metrics helper, one property per alias, but the result is described inline with
     * healthy, message, error, time and duration rather than by reference, and the error reuses
     * the Throwable serializer's schema.
     */
    private static void addHealthChecksToSchema(SchemaUtil.Builder builder, List<String> healthCheckAliases, String description) {
        if (!healthCheckAliases.isEmpty()) {
            builder.property("healthchecks", objBuilder -> {
                objBuilder
                    .type(JsonType.OBJECT)
                    .description(description);

                for (String alias : healthCheckAliases) {
                    objBuilder.property(alias, sub -> {
                        sub
                            .type(JsonType.OBJECT)
                            .property("name", JsonType.STRING, "The fully qualified name of the health check")
                            .property("result", result -> {
                                result
                                    .description("The result of the health check")
                                    .type(JsonType.OBJECT)
                                    .property("healthy", JsonType.BOOLEAN, "Whether the health check represents a healthy or unhealthy result")
                                    .property("message", JsonType.STRING, "A message describing the health check result")
                                    .property("error", p -> p.copy(ThrowableSerializer.getJsonSchema()))
                                    .property("time", JsonType.STRING, "The time the health check was last run")
                                    .property("duration", JsonType.NUMBER, "The duration of the health check in milliseconds");
                            });
                    });
                }
            });
        }
    }

    /**
     * Sends an error to the requester by sending the error via the passed context and then returning null.
     * This method is intended to be used in a handful of places where returning early is preferable and where we still
     * need a short message to the requester about what went wrong.
     *
     * @return null
     */
    protected <T> T sendError(HttpServletResponse response, int statusCode, String message) {
        try {
            response.sendError(statusCode, message);
        } catch (IOException e) {
            log.debug("Unable to send error", e);
        }
        return null;
    }

    /**
     * Writes a validation error keyed on a single field and returns null, so callers can stop
     * parsing in the same return statement.
     */
    protected <T> T sendValidationError(HttpServletResponse response, String field, String message) {
        ValidationErrors.forField(field, message).write(response);
        return null;
    }

    /**
     * Writes a path as its string form, so paths appear as plain JSON strings in every rendered
     * response.
     */
    protected static class ResourcePathSerializer implements JsonSerializer<ResourcePath> {
        @Override
        public JsonElement serialize(ResourcePath path, Type type, JsonSerializationContext context) {
            return new JsonPrimitive(path.toString());
        }
    }

    /**
     * Bound to this route object so it can check meta and encode with the route delegate's codec.
     * The name is left out for singleton types, and config and backupConfig are added only when
     * non-null, despite serializeNulls on the Gson.
     */
    protected class ResourceInfoSerializer implements JsonSerializer<ResourceInfo<R>> {
        @Override
        public JsonElement serialize(ResourceInfo<R> info, Type type, JsonSerializationContext ctx) {
            JsonObject obj = new JsonObject();

            obj.add("type", ctx.serialize(info.type().toString()));
            if (!meta.isSingleton()) {
                obj.addProperty("name", info.name());
            }
            obj.addProperty("description", info.description());
            obj.addProperty("enabled", info.enabled());
            obj.addProperty("version", info.version());
            obj.addProperty("collection", info.collection());
            obj.add("collections", ctx.serialize(info.collections()));
            obj.addProperty("signature", info.signature());
            if (info.config() != null) {
                obj.add("config", routeDelegate.getCodec().encodeToJson(info.config()));
            }
            if (info.backupConfig() != null) {
                obj.add("backupConfig", routeDelegate.getCodec().encodeToJson(info.backupConfig()));
            }
            obj.add("data", ctx.serialize(info.data()));
            obj.add("attributes", ctx.serialize(info.attributes()));
            obj.add("metrics", ctx.serialize(info.metrics()));
            obj.add("healthchecks", ctx.serialize(info.healthchecks()));

            return obj;
        }
    }

    /**
     * Keeps the JSON in step with buildResourceTypeInfoSchema: extensionPoints only for
     * extension-point types, defaultConfig only when present, and metrics or healthchecks only
     * when the maps are non-empty.
     */
    protected class ResourceTypeInfoSerializer implements JsonSerializer<ResourceTypeInfo<R>> {
        @Override
        public JsonElement serialize(ResourceTypeInfo<R> info, Type type, JsonSerializationContext ctx) {
            JsonObject obj = new JsonObject();

            obj.addProperty("module", info.module());
            obj.addProperty("typeId", info.typeId());
            obj.addProperty("total", info.total());
            obj.addProperty("overrides", info.overrides());
            obj.addProperty("singleton", info.singleton());
            obj.addProperty("allowDisableOnRestore", info.allowDisableOnRestore());
            obj.addProperty("extensionPoint", info.extensionPoint());
            if (info.extensionPoint()) {
                obj.add("extensionPoints", ctx.serialize(info.extensionPoints()));
            }
            if (info.defaultConfig() != null) {
                obj.add("defaultConfig", routeDelegate.getCodec().encodeToJson(info.defaultConfig()));
            }
            if (!info.metrics().isEmpty()) {
                obj.add("metrics", ctx.serialize(info.metrics()));
            }
            if (!info.healthchecks().isEmpty()) {
                obj.add("healthchecks", ctx.serialize(info.healthchecks()));
            }

            return obj;
        }
    }

    /**
     * Returns empty for a null info. The names name, description, enabled and collection are read
     * directly, and a null value such as a missing description also gives empty. Any other name is
     * first looked up in the config by the route delegate and then, failing that, in the top-level
     * JSON produced by serializing the whole info. For example, "version" falls through to that
     * JSON and returns its number.
     */
    protected Optional<Object> resolveField(
        @Nullable ResourceInfo<R> resourceInfo,
        String fieldName
    ) {
        return Optional.ofNullable(resourceInfo)
            .map(info -> switch (fieldName) {
                case "name" -> info.name();
                case "description" -> info.description();
                case "enabled" -> info.enabled();
                case "collection" -> info.collection();
                default -> {
                    yield Optional.ofNullable(info.config())
                        .flatMap(config -> routeDelegate.findFieldValue(config, fieldName))
                        .orElseGet(() -> {
                            // This fallback serializes the entire info, including metrics and
                            // health checks, on every call that reaches it.
                            JsonObject json = gson.toJsonTree(info).getAsJsonObject();
                            return JsonUtilities.read(json, fieldName)
                                .map(JsonUtilities::json2Java)
                                .orElse(null);
                        });
                }
            });
    }

    /**
     * Carries one parsed item of a request body. A null field means the item did not supply it;
     * the name is always null for singleton types, and the signature is null when the caller did
     * not require one.
     */
    protected record JsonResourceChange<R>(
        @Nullable String name,
        @Nullable String collection,
        @Nullable ImmutableBytes signature,
        @Nullable String description,
        @Nullable Boolean enabled,
        @Nullable R config,
        @Nullable R backupConfig
    ) {
    }

    /**
     * Each accessor returns an action only when the action set provides it and the capability set
     * contains the matching flag. Read_Resource and Read_Data_File share the same Read action, as
     * Modify_Resource, Modify_Data_File and Remove_Data_File share the Modify action.
     */
    protected static final class CapabilityMap {

        private final Set<ApiCapability> capabilities;
        private final ResourceActionSet actionSet;

        public CapabilityMap(Set<ApiCapability> capabilities, ResourceActionSet actionSet) {
            this.capabilities = capabilities;
            this.actionSet = actionSet;
        }

        public Optional<ResourceAction.Create> createResource() {
            return actionSet.create().filter(has(ApiCapability.Create_Resource));
        }

        public Optional<ResourceAction.Read> readResource() {
            return actionSet.read().filter(has(ApiCapability.Read_Resource));
        }

        public Optional<ResourceAction.Read> readDataFile() {
            return actionSet.read().filter(has(ApiCapability.Read_Data_File));
        }

        public Optional<ResourceAction.ListResources> listResources() {
            return actionSet.listResources().filter(has(ApiCapability.List_Resources));
        }

        public Optional<ResourceAction.ListResources> listNames() {
            return actionSet.listResources().filter(has(ApiCapability.List_Names));
        }

        public Optional<ResourceAction.Modify> modify() {
            return actionSet.modify().filter(has(ApiCapability.Modify_Resource));
        }

        public Optional<ResourceAction.Modify> modifyDataFile() {
            return actionSet.modify().filter(has(ApiCapability.Modify_Data_File));
        }

        public Optional<ResourceAction.Delete> delete() {
            return actionSet.delete().filter(has(ApiCapability.Remove_Resource));
        }

        public Optional<ResourceAction.Modify> removeDataFile() {
            return actionSet.modify().filter(has(ApiCapability.Remove_Data_File));
        }

        public Optional<ResourceAction.Rename> rename() {
            return actionSet.rename().filter(has(ApiCapability.Rename_Resource));
        }

        /**
         * The predicate ignores the action and only checks membership, so filter either keeps the
         * whole Optional or empties it.
         */
        private <T extends ResourceAction> @NonNull Predicate<T> has(ApiCapability apiCapability) {
            return ignored -> capabilities.contains(apiCapability);
        }
    }
}
