/*
 * Serves the gateway's entity tree as JSON over HTTP. Two read routes list entities by path or by
 * UI section, and one write route changes an entity's enabled state. Each handler parses query
 * parameters and finds entities through the EntityManager: a top-level lookup by name, then a
 * case-insensitive walk down through children. Each entity is rendered by entityToJson, which
 * recurses into children up to the requested depth. The shared gson instance turns entity
 * components into JSON, and its registered adapters fix the output shape of metrics, health
 * checks, throwables and each component type.
 */
package com.garvozo.ignition.gateway.entity;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.codahale.metrics.health.HealthCheck;
import com.google.common.base.Predicates;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.model.entity.AuditComponent;
import com.garvozo.ignition.gateway.model.entity.ChildrenComponent;
import com.garvozo.ignition.gateway.model.entity.DescriptionComponent;
import com.garvozo.ignition.gateway.model.entity.DiagnosticComponent;
import com.garvozo.ignition.gateway.model.entity.EnablementComponent;
import com.garvozo.ignition.gateway.model.entity.Entity;
import com.garvozo.ignition.gateway.model.entity.EntityManager;
import com.garvozo.ignition.gateway.model.entity.NavigationComponent;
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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state; the only instance fields are the final gson and log, which every
 * request shares.
 */
public class EntityRoutes {

    /**
     * OpenAPI tag applied to all three routes registered in mount.
     */
    public static final String API_GROUP = "entity";

    /**
     * Adapters are registered by type hierarchy, so subclasses and implementations of each metric,
     * health check result, throwable or component type use the same serializer.
     * DiagnosticComponentSerializer calls context.serialize, which routes nested metrics and
     * health checks back through these adapters.
     */
    private final Gson gson = new GsonBuilder() // This lets us take control over how this is serialized
        .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
        .registerTypeHierarchyAdapter(Counter.class, new MetricCounterSerializer())
        .registerTypeHierarchyAdapter(Meter.class, new MetricMeterSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .registerTypeHierarchyAdapter(HealthCheck.Result.class, new HealthCheckResultSerializer())
        .registerTypeHierarchyAdapter(Throwable.class, new ThrowableSerializer())
        .registerTypeHierarchyAdapter(DescriptionComponent.class, new DescriptionComponentSerializer())
        .registerTypeHierarchyAdapter(DiagnosticComponent.class, new DiagnosticComponentSerializer())
        .registerTypeHierarchyAdapter(EnablementComponent.class, new EnablementComponentSerializer())
        .registerTypeHierarchyAdapter(AuditComponent.class, new AuditComponentSerializer())
        .registerTypeHierarchyAdapter(NavigationComponent.class, new NavigationComponentSerializer())
        .create();

    /**
     * Used by setEnabled for debug and warning output; sendError looks up its own logger.
     */
    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Registers three routes on the given group, each built by its own newRoute chain and finished
     * with mount(). The OpenAPI blocks only document the routes; the handler methods do the actual
     * parameter parsing and defaults.
     */
    public void mount(RouteGroup routeGroup) {
        // Read-only tree browse needing READ permission, marked nocache. No HTTP method is set
        // here, whereas the enabled route sets POST explicitly.
        routeGroup.newRoute("/entity/browse")
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .handler(this::browse)
            .openApi(api ->
                api.tag(API_GROUP)
                    .summary("Browse Entities")
                    .description("This endpoint returns a list of matching registered entities, including children up"
                        + " to the depth specified.")
                    .queryParameter("path",
                        "Path to a specific entity to browse. Use '/' to separate path components.",
                        false, JsonType.STRING, new JsonPrimitive("path/to/entity"))
                    .queryParameter("depth",
                        "The depth to browse to. Default is 1.",
                        false, JsonType.INTEGER, new JsonPrimitive(1))
                    .queryParameter("limit",
                        "When listing children, the limit of children to return. Default is 10. Zero means unlimited",
                        false, JsonType.INTEGER, new JsonPrimitive(10))
                    .queryParameter("offset",
                        "When listing children, the number of children to skip. Default is 0.",
                        false, JsonType.INTEGER, new JsonPrimitive(0))
                    .response(HttpServletResponse.SC_OK, "Success", "application/json",
                        SchemaUtil.builder()
                            .type(JsonType.ARRAY)
                            .items(item -> item.copy(ENTITY_SCHEMA))
                            .build())
            )
            .nocache()
            .mount();

        // The :section placeholder is read by browseSection through
        // request.getParameter("section"). The tag parameter can repeat, which is why the handler
        // reads it through getParameterValues.
        routeGroup.newRoute("/entity/section/:section")
            .type("application/json")
            .requirePermission(PermissionType.READ)
            .handler(this::browseSection)
            .openApi(api ->
                api.tag(API_GROUP)
                    .summary("Entities by Section")
                    .description("Returns Entities relevant to a given UI section")
                    .pathParameter("section",
                        "The UI section to find entities for",
                        true, JsonType.STRING, new JsonPrimitive("Platform"))
                    .queryParameter("depth",
                        "The depth to browse to. Default is 1.",
                        false, JsonType.INTEGER, new JsonPrimitive(1))
                    .queryParameter("limit",
                        "When listing children, the limit of children to return. Default is 10. Zero means unlimited",
                        false, JsonType.INTEGER, new JsonPrimitive(10))
                    .queryParameter("offset",
                        "When listing children, the number of children to skip. Default is 0.",
                        false, JsonType.INTEGER, new JsonPrimitive(0))
                    .queryParameter("tag",
                        "If specified, will only return entities that have the given tag. Can be specified"
                            + " multiple times.",
                        false, JsonType.STRING, new JsonPrimitive("section-overview"))
                    .response(HttpServletResponse.SC_OK, "Success", "application/json",
                        SchemaUtil.builder()
                            .type(JsonType.ARRAY)
                            .items(item -> item.copy(ENTITY_SCHEMA))
                            .build())
            )
            .nocache()
            .mount();

        // Mutating route: it needs WRITE permission and POST, and takes a bare JSON boolean as the
        // body. It is not marked nocache.
        routeGroup.newRoute("/entity/enabled")
            .type("application/json")
            .requirePermission(PermissionType.WRITE)
            .method(HttpMethod.POST)
            .handler(this::setEnabled)
            .openApi(api ->
                api.tag(API_GROUP)
                    .summary("Set Entity Enabled")
                    .description("Allows for altering the enabled state of an entity")
                    .queryParameter("path",
                        "The path of the entity to enable or disable. Use '/' to separate path components.",
                        true, JsonType.STRING, new JsonPrimitive("path/to/entity"))
                    .queryParameter("timeout",
                        "The maximum time to wait for the operation to complete, in seconds. Default is 10.",
                        false, JsonType.INTEGER, new JsonPrimitive(10))
                    .requestBody("The new enabled state of the entity",
                        true,
                        "application/json",
                        SchemaUtil.builder().type(JsonType.BOOLEAN).build(),
                        new JsonPrimitive(true))
                    .response(HttpServletResponse.SC_OK, "Success - enabled state changed.",
                        "application/json", ENTITY_SCHEMA)
                    .response(HttpServletResponse.SC_BAD_REQUEST, "Enabled state is immutable.")
                    .response(HttpServletResponse.SC_REQUEST_TIMEOUT, "State change did not complete in time.")
                    .response(HttpServletResponse.SC_NOT_FOUND, "Entity not found.")
            )
            .mount();
    }

    /**
     * Static schema shared by all three routes: the item type of both browse arrays and the
     * response of the enabled route. Nested children point back to it through a $ref to
     * "#/components/schemas/Entity", so the recursive shape is expressed by reference instead of
     * unbounded nesting.
     */
    public static final JsonObject ENTITY_SCHEMA = SchemaUtil.builder()
                .type(JsonType.OBJECT)
                .property("path", JsonType.STRING, "Full path to the entity")
                .property("name", JsonType.STRING, "The name of the entity")
                .property("description", sub -> {
                    // Keys match what DescriptionComponentSerializer writes: the two optional
                    // strings plus an always-present details object.
                    sub.type(JsonType.OBJECT)
                        .description("Description information about the entity")
                        .property("description", JsonType.STRING, "A descriptive doc string")
                        .property("iconUrl", JsonType.STRING, "A URL to an icon")
                        .property("details", JsonType.OBJECT, "Additional properties");
                })
                .property("diagnostics", sub -> {
                    // metrics and healthchecks are free-form maps whose keys are arbitrary names,
                    // so they are described with additionalProperties instead of fixed properties.
                    sub.type(JsonType.OBJECT)
                        .description("Diagnostic information about this entity")
                        .property("metrics", metrics -> {
                            metrics.type(JsonType.OBJECT)
                                .description("Diagnostic metrics")
                                .additionalProperties(addtl ->
                                    addtl.type(JsonType.OBJECT)
                                        .property("name", JsonType.STRING, "The fully qualified name of the metric" +
                                            " (if registered)")
                                        .property("metric", metric -> {
                                            // Each metric value must be one of four component
                                            // schemas referenced by name; those names have to
                                            // exist under components/schemas for the references to
                                            // resolve.
                                            metric.type(JsonType.OBJECT)
                                                .oneOf(
                                                    ref -> ref.ref("#/components/schemas/CounterMetric"),
                                                    ref -> ref.ref("#/components/schemas/GaugeMetric"),
                                                    ref -> ref.ref("#/components/schemas/MeterMetric"),
                                                    ref -> ref.ref("#/components/schemas/TimerMetric")
                                                );
                                        })
                                        .required()
                                );
                        })
                        .property("healthchecks", hc -> {
                            // Same map-of-named-entries layout as metrics, but each value holds a
                            // health check result.
                            hc.type(JsonType.OBJECT)
                                .description("Diagnostic healthchecks")
                                .additionalProperties(addtl ->
                                    addtl.type(JsonType.OBJECT)
                                        .property("name", JsonType.STRING,
                                            "The fully qualified name of the health check")
                                        .property("result", result -> {
                                            // The error property reuses a copy of
                                            // ThrowableSerializer's schema, so it matches what
                                            // that registered adapter produces.
                                            result.description("The result of the health check")
                                                .type(JsonType.OBJECT)
                                                .property("healthy", JsonType.BOOLEAN, "Whether the health check" +
                                                    " represents" +
                                                    " a healthy or unhealthy result")
                                                .property("message", JsonType.STRING, "A message describing the" +
                                                    " health check result")
                                                .property("error", p -> p.copy(ThrowableSerializer.getJsonSchema()))
                                                .property("time", JsonType.STRING, "The time the health check" +
                                                    " was last run")
                                                .property("duration", JsonType.NUMBER, "The duration of the health" +
                                                    " check in milliseconds");
                                        })
                                );
                        });
                })
            .property("enablement", sub -> {
                // Mirrors EnablementComponentSerializer: two booleans. setEnabled checks
                // enabledStateMutable before allowing a change.
                sub.type(JsonType.OBJECT)
                    .description("Information about whether this entity is enabled or disabled")
                    .property("enabled", JsonType.BOOLEAN, "Whether the entity is enabled")
                    .property("enabledStateMutable", JsonType.BOOLEAN, "Whether the enabled state is mutable");
            })
            .property("audit", sub -> {
                // lastModified is a number because AuditComponentSerializer writes
                // getLastModified().getTime() rather than a formatted string.
                sub.type(JsonType.OBJECT)
                    .description("Information about when this entity was last changed")
                    .property("lastModified", JsonType.NUMBER, "The time the entity was last modified")
                    .property("lastModifiedBy", JsonType.STRING, "The user who last modified the entity");
            })
            .property("navigation", sub -> {
                // Mirrors NavigationComponentSerializer: a section name plus a list of action/url
                // pairs.
                sub.type(JsonType.OBJECT)
                    .description("Information about navigational actions eligible for this entity")
                    .property("section", JsonType.STRING, "The section of the navigation")
                    .property("actions", actions -> {
                        actions.type(JsonType.ARRAY)
                            .items(item -> {
                                item.type(JsonType.OBJECT)
                                    .property("action", JsonType.STRING, "The action")
                                    .property("url", JsonType.STRING, "The URL");
                            });
                    });
                })
            .property("children", sub -> {
                // entityToJson always writes total when the entity has children, but writes
                // offset, limit and entities only when the remaining depth is above zero.
                sub.type(JsonType.OBJECT)
                    .description("Information about the children of this entity")
                    .property("total", JsonType.NUMBER, "The total number of children")
                    .property("offset", JsonType.NUMBER, "The offset specified by the request")
                    .property("limit", JsonType.NUMBER, "The limit specified by the request")
                    .property("entities", e ->
                        e.type(JsonType.ARRAY)
                            .items(item -> {
                                // Reference rather than inline schema, so every nesting level
                                // reuses the full entity shape.
                                item.ref("#/components/schemas/Entity");
                            })
                    );
            })
            .build();


    /**
     * Defaults when a parameter is absent: depth 1, path root, offset 0, limit 10. A non-numeric
     * depth, offset or limit makes Integer.parseInt throw NumberFormatException out of this
     * handler. The response argument is not used.
     */
    private JsonElement browse(RequestContext request, HttpServletResponse response) {
        EntityManager entityManager = request.getGatewayContext().getEntityManager();
        int depth = Optional.ofNullable(request.getParameter("depth"))
            .map(Integer::parseInt)
            .orElse(1);
        StringPath entityPath = Optional.ofNullable(request.getParameter("path"))
            .map(StringPath::parse)
            .orElse(StringPath.ROOT);

        int offset = Optional.ofNullable(request.getParameter("offset"))
            .map(Integer::parseInt)
            .orElse(0);

        int limit = Optional.ofNullable(request.getParameter("limit"))
            .map(Integer::parseInt)
            .orElse(10);

        // A root path lists every top-level entity. Any other path returns an array with at most
        // one entity, which is empty when nothing matches.
        if (entityPath.isRoot()) {
            return browseRoot(entityManager, depth, offset, limit);
        } else {
            return browsePath(entityManager, entityPath, depth, offset, limit);
        }
    }

    /**
     * Section handler. It accepts depth and tag but never reads offset or limit; the overload it
     * calls always renders matches with depth 0.
     */
    private JsonElement browseSection(RequestContext request, HttpServletResponse response) {
        EntityManager entityManager = request.getGatewayContext().getEntityManager();
        int depth = Optional.ofNullable(request.getParameter("depth"))
            .map(Integer::parseInt)
            .orElse(1);
        // With no tag parameter, every entity passes the filter and only the section test applies.
        Predicate<Entity> tagFilter = Predicates.alwaysTrue();

        String[] tags = request.getRequest().getParameterValues("tag");
        if (tags != null) {
            // Set.of throws IllegalArgumentException when the array has duplicates, so a request
            // with the same tag given twice fails here.
            Set<String> requiredTags = Set.of(tags);
            // An entity passes only if its navigation UI tags contain every requested tag. For
            // example, tag=a&tag=b accepts {a,b,c} and rejects {a}. An entity without navigation
            // gets an empty set and fails whenever any tag is given.
            tagFilter = entity -> {
                Set<String> actualTags = entity.getNavigation()
                    .map(NavigationComponent::getUiTags)
                    .orElse(Collections.emptySet());
                return actualTags.containsAll(requiredTags);
            };
        }
        // Comes from the :section path placeholder, not the query string.
        String section = request.getParameter("section");
        return browseSection(entityManager, section, depth, tagFilter);
    }

    /**
     * Lists top-level entities sorted by name, ignoring case. Offset and limit are not applied to
     * this top-level list; they are passed to each entity's children listing. Each top-level path
     * is the one-component path of the entity's own name.
     */
    private JsonElement browseRoot(
        EntityManager entityManager,
        int depth,
        int offset,
        int limit
    ) {
        JsonArray results = new JsonArray();
        entityManager.getEntities()
            .stream()
            .sorted((e1, e2) -> e1.getName().compareToIgnoreCase(e2.getName()))
            .forEach(entity -> {
                results.add(entityToJson(StringPath.of(entity.getName()), entity, depth, offset, limit));
            });
        return results;
    }

    private JsonElement browsePath(
        EntityManager entityManager,
        StringPath entityPath,
        int depth,
        int offset,
        int limit
    ) {
        // Only the first path component goes through EntityManager.find. popFirst strips that
        // component, and findByPath resolves the rest among children.
        String topNamedEntity = entityPath.getPathComponent(0);
        Optional<Entity> entity = entityManager.find(topNamedEntity)
            .flatMap(e -> findByPath(e, popFirst(entityPath)));
        JsonArray results = new JsonArray();

        // The path echoed back is the one from the request. Lower components are matched with
        // equalsIgnoreCase, so the output keeps the caller's spelling of them, which may differ in
        // case from the entity names.
        entity.ifPresent(value ->
            results.add(entityToJson(entityPath, value, depth, offset, limit)));

        return results;
    }


    /**
     * Walks every top-level entity down to depth levels and collects each visited node whose
     * navigation section equals the requested one, ignoring case, and which passes the tag filter.
     * Results keep visit order and are not sorted. Entities without a navigation component are
     * never collected.
     */
    private JsonElement browseSection(
        EntityManager entityManager,
        String section,
        int depth,
        Predicate<Entity> tagFilter
    ) {
        List<Pair<StringPath, Entity>> entitiesForSection = new ArrayList<>();

        entityManager.getEntities()
            .forEach(entity -> {
                // visit calls the visitor on the node itself before its children. With depth 0
                // only top-level entities are checked; with depth 1 their direct children are
                // checked too.
                visit(StringPath.of(entity.getName()), entity, depth, (p, e) -> {
                    e.getNavigation()
                        .ifPresent(nav -> {
                            if (tagFilter.test(e) && section.equalsIgnoreCase(nav.getSection())) {
                                entitiesForSection.add(Pair.of(p, e));
                            }
                        });
                });
            });

        JsonArray results = new JsonArray();
        // Rendered with depth 0, so a matched entity's children block holds only total, and the
        // zero offset and limit are never used.
        entitiesForSection.forEach(pair -> results.add(entityToJson(pair.getLeft(), pair.getRight(), 0, 0, 0)));
        return results;
    }

    /**
     * Recursive descent. A root path means the parent itself is the target. Otherwise, the first
     * child whose name equals the first component, ignoring case, is taken, and the rest of the
     * path is resolved from it. For example, parent P with path "a/b" takes P's child "a", then
     * that child's child "b", then hits root and returns "b". A missing children component or no
     * matching name gives an empty result.
     */
    private Optional<Entity> findByPath(Entity parent, StringPath path) {
        if (path.isRoot()) {
            return Optional.of(parent);
        } else {
            String name = path.getPathComponent(0);
            Stream<Entity> children = parent.getChildren()
                .map(ChildrenComponent::getChildren)
                .orElse(Stream.empty());

             return children
                .filter(e -> e.getName().equalsIgnoreCase(name))
                .findFirst()
                .flatMap(child -> findByPath(child, popFirst(path)));
        }
    }

    /**
     * For a one-component path this returns ROOT, which findByPath treats as the end of the walk;
     * longer paths go through subPath. Callers first read component 0 and then call this, so the
     * two must stay in step.
     */
    private static StringPath popFirst(StringPath path) {
        if (path.getPathLength() > 1) {
            return path.subPath();
        } else {
            return StringPath.ROOT;
        }
    }

    /**
     * Builds one entity object. Each component key appears only when the entity has that
     * component. Children are sorted by name ignoring case, then offset and limit are applied,
     * then each child is rendered recursively with depth - 1, offset 0 and the same limit. For
     * example, depth 2, offset 5, limit 10 lists the 6th to 15th sorted children. Each of those
     * lists its first 10 children, and those grandchildren, at depth 0, show only total.
     */
    private JsonElement entityToJson(StringPath path, Entity entity, int depth, int offset, int limit) {
        JsonObject obj = new JsonObject();
        obj.addProperty("path", path.toString());
        obj.addProperty("name", entity.getName());
        // Passing the component class explicitly makes gson pick the adapter registered for that
        // type.
        entity.getDescription().ifPresent(desc -> obj.add("description",
            gson.toJsonTree(desc, DescriptionComponent.class)));
        entity.getNavigation().ifPresent(nav -> obj.add("navigation",
            gson.toJsonTree(nav, NavigationComponent.class)));
        entity.getDiagnostics().ifPresent(diag -> obj.add("diagnostics",
            gson.toJsonTree(diag, DiagnosticComponent.class)));
        entity.getEnablement().ifPresent(enable -> obj.add("enablement",
            gson.toJsonTree(enable, EnablementComponent.class)));
        entity.getAudit().ifPresent(audit -> obj.add("audit",
            gson.toJsonTree(audit, AuditComponent.class)));

        // An entity without a children component gets no children key at all, which differs from
        // an empty children object.
        Optional<ChildrenComponent> optChildren = entity.getChildren();
        if (optChildren.isPresent()) {
            JsonObject childrenObj = new JsonObject();
            childrenObj.addProperty("total", optChildren.get().getTotal());
            // At depth 0 the children are not listed, but total still tells the client how many
            // exist.
            if (depth > 0) {
                childrenObj.addProperty("offset", offset);
                childrenObj.addProperty("limit", limit);

                JsonArray children = new JsonArray();

                Stream<Entity> childStream = optChildren.get()
                    .getChildren()
                    .sorted((e1, e2) -> e1.getName().compareToIgnoreCase(e2.getName()));
                // Guarded because Stream.skip rejects negative values; any offset of 0 or below
                // means no skip.
                if (offset > 0) {
                    childStream = childStream.skip(offset);
                }
                // A limit of 0 or below means no limit, matching the documented "Zero means
                // unlimited" and also covering negative values.
                if (limit > 0) {
                    childStream = childStream.limit(limit);
                }

                childStream
                        .forEach(child -> {
                            // The child path is built from the child's actual name, so nested
                            // paths use entity spelling even when the requested path differed in
                            // case.
                            children.add(entityToJson(
                                path.getChildPath(child.getName()),
                                child,
                                depth - 1,
                                0,
                                limit)
                            );
                        });
                childrenObj.add("entities", children);
            }
            obj.add("children", childrenObj);
        }

        return obj;
    }

    /**
     * Pre-order, depth-limited traversal: the visitor sees a node before its children, and depth
     * counts the remaining levels below it. Children are visited in the order the component
     * streams them, without sorting.
     */
    private void visit(
        StringPath path,
        Entity entity,
        int depth,
        BiConsumer<StringPath, Entity> visitor
    ) {
        visitor.accept(path, entity);
        if (depth > 0) {
            entity.getChildren()
                .ifPresent(children -> {
                    children.getChildren()
                        .forEach(child ->
                            visit(path.getChildPath(child.getName()), child, depth - 1, visitor));
                });
        }
    }

    /**
     * Validation order: path, then body, then timeout, then entity lookup, then enablement support
     * and mutability. Only then is the change started, and the handler waits up to timeout seconds
     * for it.
     */
    private JsonElement setEnabled(RequestContext request, HttpServletResponse response) {
        StringPath path = Optional.ofNullable(request.getParameter("path"))
            .map(StringPath::parse)
            .orElse(null);
        // An empty or root path is rejected as well as a missing one, since enablement applies to
        // a specific entity.
        if (path == null || path.isRoot()) {
            return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Path is required");
        } else {
            boolean newEnabledValue;
            try {
                // The body must parse as JSON and convert to a boolean. Any exception from parsing
                // or conversion becomes a 400.
                newEnabledValue = JsonParser.parseString(request.readBody())
                    .getAsBoolean();
            } catch (Exception ex) {
                return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Invalid request body");
            }

            // Read after the body is checked, so an invalid body is reported before a bad timeout.
            // A non-numeric timeout makes Integer.parseInt throw.
            int timeout = Optional.ofNullable(request.getParameter("timeout"))
                .map(Integer::parseInt)
                .orElse(10);

            EntityManager entityManager = request.getGatewayContext().getEntityManager();
            String topNamedEntity = path.getPathComponent(0);
            // Same lookup as browsePath: top-level find, then a case-insensitive descent through
            // children.
            Optional<Entity> entity = entityManager.find(topNamedEntity)
                .flatMap(e -> findByPath(e, popFirst(path)));
            if (entity.isEmpty()) {
                return sendError(response, HttpServletResponse.SC_NOT_FOUND, "Entity not found");
            } else {
                Optional<EnablementComponent> enablement = entity.get().getEnablement();
                // An entity with no enablement component gets a 400 instead of a 404, since the
                // entity itself was found.
                if (enablement.isEmpty()) {
                    return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Entity does not " +
                        "support enablement");
                } else if (!enablement.get().isEnabledStateMutable()) {
                    return sendError(response, HttpServletResponse.SC_BAD_REQUEST, "Enabled state is immutable");
                } else {
                    log.debug("Actor {} setting enabled state for entity '{}' to {}", request.getActor(),
                        path, newEnabledValue);
                    // The change is asynchronous. The caller's actor is passed along with the new
                    // value and also appears in the debug log above.
                    CompletableFuture<Void> future = enablement.get()
                        .setEnabled(newEnabledValue, request.getActor());
                    try {
                        // Waits at most timeout seconds. When the wait ends with a
                        // TimeoutException, the future is left as is and not cancelled.
                        future.get(timeout, TimeUnit.SECONDS);
                        // Get the entity again, so we can see the new value
                        Entity refreshedEntity = entityManager.find(topNamedEntity)
                            .flatMap(e -> findByPath(e, popFirst(path)))
                            .orElse(null);
                        if (refreshedEntity != null) {
                            return entityToJson(path, refreshedEntity, 0, 0, 0);
                        } else {
                            // The entity existed before the change but can no longer be found by
                            // the same path.
                            return sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "Entity went away.");
                        }
                    } catch (ExecutionException ex) {
                        // ExecutionException wraps the real failure. The cause is logged and its
                        // toString becomes the error message sent to the client.
                        log.warn("Error while setting enabled state", ex.getCause());
                        return sendError(
                            response,
                            HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            ex.getCause().toString());
                    } catch (TimeoutException ex) {
                        // Maps to HTTP 408 Request Timeout.
                        return sendError(response, HttpServletResponse.SC_REQUEST_TIMEOUT, "Operation timed out");
                    } catch (InterruptedException e) {
                        log.warn("Interrupted while waiting for setEnabled operation", e);
                        // Restores the interrupt flag that future.get cleared, so code further up
                        // the thread can still see the interruption.
                        Thread.currentThread().interrupt();
                        return sendError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                            "Operation interrupted");
                    }
                }
            }
        }
    }

    /**
     * Sends the error through the servlet response and returns null, so a handler that returns
     * this result supplies no JSON body. An IOException while sending is logged at debug level and
     * swallowed.
     */
    private JsonElement sendError(HttpServletResponse response, int errorCode, String message) {
        try {
            response.sendError(errorCode, message);
        } catch (IOException ex) {
            LoggerFactory.getLogger(getClass()).debug("Unable to send error", ex);
        }
        return null;
    }

    /**
     * The optional description and iconUrl are left out when absent. details is always written, as
     * an empty object when there are no entries, and each details entry is copied in as a
     * property.
     */
    private static class DescriptionComponentSerializer
        implements JsonSerializer<DescriptionComponent> {
        @Override
        public JsonElement serialize(
            DescriptionComponent component,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject obj = new JsonObject();

            component.getDescription().ifPresent(desc -> obj.addProperty("description", desc));
            component.getIconUrl().ifPresent(iconUrl -> obj.addProperty("iconUrl", iconUrl));

            JsonObject details = new JsonObject();
            obj.add("details", details);

            component.getDetails()
                .forEach(details::add);
            return obj;
        }
    }

    /**
     * Delegates each part to the serialization context, so the registered metric, health check and
     * throwable adapters shape the nested values. This output also includes overviewMetrics next
     * to metrics and healthchecks.
     */
    private static class DiagnosticComponentSerializer implements JsonSerializer<DiagnosticComponent> {
        @Override
        public JsonElement serialize(
            DiagnosticComponent component,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject obj = new JsonObject();
            obj.add("overviewMetrics", context.serialize(component.getOverviewMetrics()));
            obj.add("metrics", context.serialize(component.getMetrics()));
            obj.add("healthchecks", context.serialize(component.getHealthChecks()));
            return obj;
        }
    }

    /**
     * Writes the two flags that clients and setEnabled rely on: the current state and whether it
     * may be changed.
     */
    private static class EnablementComponentSerializer
        implements JsonSerializer<EnablementComponent> {
        @Override
        public JsonElement serialize(
            EnablementComponent component,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject obj = new JsonObject();
            obj.addProperty("enabled", component.isEnabled());
            obj.addProperty("enabledStateMutable", component.isEnabledStateMutable());
            return obj;
        }
    }

    /**
     * Writes lastModified as the number from getTime(). A null getLastModified() would throw
     * NullPointerException here.
     */
    private static class AuditComponentSerializer
        implements JsonSerializer<AuditComponent> {
        @Override
        public JsonElement serialize(
            AuditComponent component,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject obj = new JsonObject();
            obj.addProperty("lastModified", component.getLastModified().getTime());
            obj.addProperty("lastModifiedBy", component.getLastModifiedBy());
            return obj;
        }
    }

    /**
     * Writes the section, the UI tags and the actions. Tags are sorted so their order is stable
     * across responses; actions keep the order the component returns them in.
     */
    private static class NavigationComponentSerializer
        implements JsonSerializer<NavigationComponent> {
        @Override
        public JsonElement serialize(
            NavigationComponent component,
            Type type,
            JsonSerializationContext context
        ) {
            JsonObject obj = new JsonObject();
            obj.addProperty("section", component.getSection());
            JsonArray webUiTags = new JsonArray();
            // Natural string order, so for example tags {b, a} are written as ["a","b"].
            component.getUiTags()
                .stream()
                .sorted()
                .forEach(webUiTags::add);
            obj.add("tags", webUiTags);

            // Each action becomes an object with action and url keys, matching the navigation
            // actions item schema in ENTITY_SCHEMA.
            JsonArray actions = new JsonArray();
            component.getActions()
                .forEach(action -> {
                    JsonObject actionObj = new JsonObject();
                    actionObj.addProperty("action", action.action());
                    actionObj.addProperty("url", action.url());
                    actions.add(actionObj);
                });
            obj.add("actions", actions);

            return obj;
        }
    }
}
