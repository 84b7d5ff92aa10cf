/*
 * Builds and serves a set of HTTP routes. Each newRoute call returns a mutable builder whose
 * setters record method, content types, handler, renderer, access control, concurrency, caching,
 * compression and OpenAPI details; mount validates them and appends one Route to this group's
 * list. service picks the first mounted route whose method and path match the request and
 * delegates to it, or sends 404. itemListHandler turns a builder into a list builder whose mount
 * wraps an item producer in a FilterSortPageRouteAdapter and documents paging, sort, search and
 * filter query parameters. Routes must be mounted before requests arrive to be found, and matching
 * follows mount order.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.codahale.metrics.Metric;
import com.google.common.collect.Sets;
import com.google.common.net.MediaType;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.SystemProps;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.dataroutes.openapi.ExternalDocumentationObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.GroupObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.MediaTypeObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.OperationObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ParameterObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.RequestBodyObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ResponseObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ResponsesObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.MDC;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Subclasses supply shutdown; the package-private constructor limits subclassing to this package.
 */
public abstract class RouteGroupImpl implements RouteGroup {

    /**
     * Built per instance from getClass(), so log lines carry the concrete subclass name, including
     * that of an anonymous subclass.
     */
    LoggerEx log = LoggerEx.newBuilder().build(getClass());

    /**
     * Mount order is match order: findMatchingRoute returns the earliest matching entry, so a
     * route mounted later is shadowed by any earlier one accepting the same method and path.
     */
    private final List<Route> routes = new ArrayList<>();
    /**
     * Only collected here; getOpenApiGroups hands out this live list, so callers see groups added
     * afterwards.
     */
    private final List<GroupObject> groups = new ArrayList<>();

    @Override
    public RouteMounter newRoute(String path) {
        return new RouteMounterImpl(path);
    }

    RouteGroupImpl() {
    }

    public RouteGroup addOpenApiGroup(GroupObject group) {
        groups.add(group);
        return this;
    }

    public List<GroupObject> getOpenApiGroups() {
        return groups;
    }

    /**
     * Prefixes every path of the returned group with subGroupPath, adding a leading slash if
     * absent; the route path is appended as given, so subGroup("tags") with newRoute("/:id") gives
     * "/tags/:id" while newRoute("x") gives "/tagsx". OpenAPI groups go straight to this parent
     * group, and the returned group's methods return the subgroup for chaining.
     */
    public RouteGroup subGroup(String subGroupPath) {
        String withSlash = subGroupPath.startsWith("/") ? subGroupPath : "/" + subGroupPath;
        return new RouteGroup() {
            @Override
            public RouteMounter newRoute(String path) {
                return RouteGroupImpl.this.newRoute(withSlash + path);
            }

            public RouteGroup addOpenApiGroup(GroupObject group) {
                RouteGroupImpl.this.addOpenApiGroup(group);
                return this;
            }
        };
    }

    public int getSize() {
        return routes.size();
    }

    /**
     * Read-only view over the live list, so it reflects routes mounted after the call.
     */
    List<Route> getRoutes() {
        return Collections.unmodifiableList(routes);
    }

    /**
     * Sets the actor as MDC context for the whole request and the matched route pattern only while
     * that route runs; both keys are removed in finally blocks so a reused thread does not carry
     * them into its next request, even when the route throws. With no match the client gets 404
     * with the request path in the message.
     */
    void service(RequestContext ctx, HttpServletResponse response) throws IOException {
        MDC.put("route-actor", ctx.getActor());
        try {
            String path = ctx.getPath();
            HttpMethod method = ctx.getMethod();
            Route matchingRoute = findMatchingRoute(method, path);
            if (matchingRoute != null) {
                MDC.put("route-path", matchingRoute.getPath());
                try {
                    log.tracef("Route match found. method=\"%s\", route-path=\"%s\", request-path=\"%s\"", method, matchingRoute.getPath(), path);
                    matchingRoute.service(ctx, response);
                } finally {
                    MDC.remove("route-path");
                }
            } else {
                log.tracef("No route match found. method=\"%s\", request-path=\"%s\"", method, path);
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No route match for path: " + path);
            }
        } finally {
            MDC.remove("route-actor");
        }
    }

    /**
     * Linear scan in mount order: a route needs the same method (compared with ==) and a pattern
     * accepting the path. A request whose path matches only routes of another method also ends in
     * 404 here.
     */
    private @Nullable Route findMatchingRoute(HttpMethod method, String path) {
        return routes.stream()
            .filter(route -> route.getMethod() == method)
            .filter(route -> route.pathMatches(path))
            .findFirst()
            .orElse(null);
    }

    public abstract void shutdown();

    /**
     * Handed to each access control strategy at mount so it can check the route's method; a null
     * method makes this constructor throw NullPointerException from mount before any strategy is
     * consulted.
     */
    private record ImmutableRouteMounterContext(HttpMethod method) implements RouteMounterContext {
        private ImmutableRouteMounterContext(HttpMethod method) {
            this.method = Objects.requireNonNull(method, "method cannot be null");
        }
    }

    /**
     * Mutable builder for one route; every setter changes this instance and returns it. Defaults
     * are GET, text/plain, any accepted type, toString rendering, concurrency values from
     * SystemProps, no caching and no gzip.
     */
    private class RouteMounterImpl implements RouteMounter {

        final String path;
        HttpMethod method = HttpMethod.GET;
        String contentType = "text/plain";
        List<MediaType> acceptedTypes = List.of(MediaType.ANY_TYPE);
        RouteHandler handler = null;
        ResponseRenderer renderer = Object::toString;
        /**
         * Appended to by accessControl and requirePermission; mount requires at least one entry.
         */
        List<AccessControlStrategy> accessControlStrategies = new ArrayList<>();
        int concurrencyLimit = SystemProps.ROUTES_DEFAULT_CONCURRENCY.getValue();
        int concurrencyWait = SystemProps.ROUTES_DEFAULT_REQUEST_TIMEOUT.getValue();
        boolean nocache = false;
        boolean gzip = false;
        boolean gzipWithContentLength = false;

        /**
         * Set together by cache and checked only in mount, and only when cacheEnabled is true.
         */
        boolean cacheEnabled;
        protected long cacheTime;
        TimeUnit cacheTimeUnit;
        CacheKeyGen cacheKeyGen;

        /**
         * Stays null unless openApi is called; mount then builds an OperationObject from it.
         */
        OperationBuilderImpl openApiOperationBuilder;

        RouteMounterImpl(String path) {
            this.path = path;
        }

        /**
         * Used by itemListHandler to start a list builder from this one's settings; the accepted
         * types and access control lists are copied, so later changes on one builder do not reach
         * the other. The OpenAPI builder is not carried over, so openApi has to be called on the
         * returned list builder.
         */
        RouteMounterImpl(RouteMounterImpl copy) {
            this.path = copy.path;
            this.method = copy.method;
            this.contentType = copy.contentType;
            this.acceptedTypes = List.copyOf(copy.acceptedTypes);
            this.handler = copy.handler;
            this.renderer = copy.renderer;
            this.accessControlStrategies = new ArrayList<>(copy.accessControlStrategies);
            this.concurrencyLimit = copy.concurrencyLimit;
            this.concurrencyWait = copy.concurrencyWait;
            this.nocache = copy.nocache;
            this.gzip = copy.gzip;
            this.gzipWithContentLength = copy.gzipWithContentLength;
            this.cacheEnabled = copy.cacheEnabled;
            this.cacheTime = copy.cacheTime;
            this.cacheTimeUnit = copy.cacheTimeUnit;
            this.cacheKeyGen = copy.cacheKeyGen;
        }

        @Override
        public RouteMounter method(HttpMethod method) {
            this.method = method;

            return this;
        }

        @Override
        public RouteMounter type(String contentType) {
            this.contentType = contentType;

            return this;
        }

        @Override
        public RouteMounter acceptedTypes(String... acceptedTypes) {
            if (acceptedTypes == null || acceptedTypes.length == 0) {
                this.acceptedTypes = List.of(MediaType.ANY_TYPE);
            } else {
                this.acceptedTypes = Arrays.stream(acceptedTypes).map(MediaType::parse).toList();
            }

            return this;
        }

        @Override
        public RouteMounter handler(RouteHandler handler) {
            this.handler = handler;

            return this;
        }

        @Override
        public RouteMounter renderer(ResponseRenderer renderer) {
            this.renderer = renderer;

            return this;
        }

        /**
         * Strategies accumulate in call order and duplicates are kept; each one is validated at
         * mount.
         */
        @Override
        public RouteMounter accessControl(AccessControlStrategy accessControl) {
            accessControlStrategies.add(accessControl);

            return this;
        }

        /**
         * Adds every strategy PermissionType returns for the permission, through accessControl, so
         * they join any already added.
         */
        @Override
        public RouteMounter requirePermission(PermissionType permissionType) {
            PermissionType.getStrategies(permissionType).forEach(this::accessControl);
            return this;
        }

        @Override
        public RouteMounter nocache() {
            nocache = true;
            return this;
        }

        /**
         * A limit below 1 throws immediately, while a negative wait is clamped: concurrency(4, -5)
         * stores limit 4 and wait 0.
         */
        @Override
        public RouteMounter concurrency(int concurrencyLimit, int concurrencyWait) {
            if (concurrencyLimit < 1) {
                throw new IllegalArgumentException("Concurrency level must be at least 1");
            }

            this.concurrencyLimit = concurrencyLimit;
            this.concurrencyWait = Math.max(0, concurrencyWait);

            return this;
        }

        /**
         * Only records the values; a time below 1 or a null unit or key generator is rejected
         * later by mount.
         */
        @Override
        public RouteMounter cache(long time, TimeUnit timeUnit, CacheKeyGen keyGen) {
            cacheEnabled = true;
            cacheTime = time;
            cacheTimeUnit = timeUnit;
            cacheKeyGen = keyGen;

            return this;
        }

        @Override
        public RouteMounter gzip() {
            return gzip(false);
        }

        @Override
        public RouteMounter gzip(boolean withContentLength) {
            gzip = true;
            gzipWithContentLength = withContentLength;
            return this;
        }

        /**
         * Refuses to run once a handler is set, because a list route builds its own handler. It
         * forces GET and application/json on this builder before copying it, so the list builder
         * starts with those values; setters on the list builder can still change them. Only the
         * returned builder should be mounted, since this one still has no handler.
         */
        @Override
        public <T> ListRouteMounter<T> itemListHandler(ItemListRouteHandler<T> itemProducer) {
            if (handler != null) {
                throw new IllegalArgumentException("Cannot set an item list handler when a handler is already set");
            }

            method(HttpMethod.GET);
            type("application/json");

            return new ListRouteMounterImpl<>(this, itemProducer);
        }

        /**
         * Starts a fresh operation builder, discarding one from an earlier call, and runs the
         * delegate at once; path parameters the delegate leaves out are filled in at mount.
         */
        @Override
        public RouteMounter openApi(Consumer<OpenApiOperationBuilder> openApiConfigurationDelegate) {
            this.openApiOperationBuilder = new OperationBuilderImpl();
            openApiConfigurationDelegate.accept(this.openApiOperationBuilder);
            return this;
        }

        /**
         * Checks run in a fixed order and throw before the route list is touched, so a failed
         * mount adds nothing: blank path, missing handler, null renderer, no access control, each
         * strategy's own validation, then the cache settings. Calling mount twice adds two
         * identical routes, and only the first is ever matched.
         */
        @Override
        public void mount() {
            if (StringUtils.isBlank(path)) {
                throw new IllegalArgumentException("Path may not be blank.");
            }

            if (handler == null) {
                throw new IllegalArgumentException("Handler must be specified.");
            }

            if (renderer == null) {
                throw new IllegalArgumentException("Renderer must be specified.");
            }

            if (accessControlStrategies.isEmpty()) {
                throw new IllegalArgumentException("Access control must be specified.");
            }

            var routeMounterContext = new ImmutableRouteMounterContext(method);
            for (var accessControlStrategy : accessControlStrategies) {
                try {
                    accessControlStrategy.validate(routeMounterContext);
                } catch (Exception e) {
                    throw new IllegalArgumentException(
                        String.format("Access control strategy '%s' failed validation", accessControlStrategy), e);
                }
            }

            if (cacheEnabled) {
                // Example: cache(0, TimeUnit.SECONDS, gen) passes the setter but fails here with
                // "Cache time must be positive".
                if (cacheTime < 1L) {
                    throw new IllegalArgumentException("Cache time must be positive");
                }
                if (cacheTimeUnit == null) {
                    throw new IllegalArgumentException("No cache time unit specified.");
                }
                if (cacheKeyGen == null) {
                    throw new IllegalArgumentException("No cache key generator specified.");
                }
            }

            OperationObject operationObject = null;
            // Paths containing * get no OpenAPI operation even when openApi was called;
            // configureOpenApiOperation runs here, at mount time, so an override adds its
            // parameters against the final settings.
            if (openApiOperationBuilder != null && !path.contains("*")) {
                configureOpenApiOperation(openApiOperationBuilder);
                operationObject = openApiOperationBuilder.build();
            }

            // The Route receives a read-only view of this builder's access control list rather
            // than a copy.
            routes.add(
                new Route(
                    method,
                    path,
                    contentType,
                    acceptedTypes,
                    handler,
                    renderer,
                    Collections.unmodifiableList(accessControlStrategies),
                    concurrencyLimit,
                    concurrencyWait,
                    cacheEnabled,
                    cacheTime,
                    cacheTimeUnit,
                    cacheKeyGen,
                    nocache,
                    gzip,
                    gzipWithContentLength,
                    operationObject
                )
            );
        }

        /**
         * Declares every ":"-prefixed path segment the operation does not already list, with
         * description "n/a". For "/users/:id/items/:itemId" with id already declared, only itemId
         * is added. StringUtils.split drops empty segments, so leading or doubled slashes add
         * nothing, and names are compared without the colon.
         */
        protected void configureOpenApiOperation(OperationBuilderImpl openApiOperationBuilder) {
            Set<String> pathParams = Arrays.stream(StringUtils.split(path, '/'))
                .filter(p -> p.startsWith(":"))
                .map(p -> p.substring(1))
                .collect(Collectors.toSet());

            Set<String> definedParams = openApiOperationBuilder.getParamNames();

            Sets.difference(pathParams, definedParams).forEach(p -> openApiOperationBuilder.pathParameter(p, "n/a"));
        }

        /**
         * Collects the fields of one OpenAPI operation; build turns them into an OperationObject
         * after configureOpenApiOperation has added its parameters.
         */
        static class OperationBuilderImpl implements OpenApiOperationBuilder {

            String summary;
            String description;
            List<String> tags = new ArrayList<>();
            boolean internal = false;
            boolean deprecated = false;
            ExternalDocumentationObject externalDoc = null;
            List<ParameterObject> parameters = new ArrayList<>();
            RequestBodyObject requestBody = null;
            ResponseObject defaultResponse = null;
            Map<Integer, ResponseObject> responses = new HashMap<>();

            /**
             * Names of parameters added so far; a refParameter entry contributes null because it
             * has no name.
             */
            Set<String> getParamNames() {
                return parameters.stream().map(ParameterObject::name).collect(Collectors.toSet());
            }

            /**
             * An empty tag list is passed as null; the default response stays null unless a
             * response was added with a negative status code.
             */
            OperationObject build() {
                return new OperationObject(
                    tags.isEmpty() ? null : tags,
                    summary,
                    description,
                    externalDoc,
                    parameters,
                    requestBody,
                    new ResponsesObject(defaultResponse, responses),
                    deprecated,
                    internal
                );
            }

            @Override
            public OpenApiOperationBuilder internal() {
                this.internal = true;
                return this;
            }

            @Override
            public OpenApiOperationBuilder summary(String summary) {
                this.summary = summary;
                return this;
            }

            @Override
            public OpenApiOperationBuilder description(String description) {
                this.description = description;
                return this;
            }

            /**
             * A null tag is ignored rather than stored.
             */
            @Override
            public OpenApiOperationBuilder tag(@Nullable String tag) {
                if (tag != null) {
                    tags.add(tag);
                }
                return this;
            }

            public OpenApiOperationBuilder deprecated() {
                deprecated = true;
                return this;
            }

            public OpenApiOperationBuilder externalDocs(ExternalDocumentationObject externalDoc) {
                this.externalDoc = externalDoc;
                return this;
            }

            /**
             * Returns null when both inputs are null; otherwise an object holding "type" (the
             * JsonType's toString) and/or "example", so a type with no example gives only a "type"
             * entry.
             */
            private @Nullable JsonObject createSchema(@Nullable JsonType type, @Nullable JsonElement example) {
                JsonObject schema = null;
                if (type != null) {
                    schema = new JsonObject();
                    schema.addProperty("type", type.toString());
                }
                if (example != null) {
                    if (schema == null) schema = new JsonObject();
                    schema.add("example", example);
                }
                return schema;
            }

            public OpenApiOperationBuilder pathParameter(String name, String description) {
                return pathParameter(name, description, null, null);
            }

            @Override
            public OpenApiOperationBuilder pathParameter(
                String name,
                String description,
                boolean required,
                @Nullable JsonType type,
                @Nullable JsonElement example) {

                // A simple-style path parameter; its schema comes from createSchema and is null
                // when neither type nor example is given.
                return parameter(
                    new ParameterObject(
                        null,
                        name,
                        ParameterObject.In.path,
                        description,
                        required,
                        false,
                        ParameterObject.Style.simple,
                        false,
                        false,
                        createSchema(type, example)));
            }

            /**
             * Only the ref is set; the name stays null, so configureOpenApiOperation never counts
             * it as declaring a path segment.
             */
            public OpenApiOperationBuilder refParameter(String ref) {
                return parameter(
                        new ParameterObject(ref, null, null, null, false, false, null, false, false, null));
            }

            @Override
            public OpenApiOperationBuilder queryParameter(
                    String name,
                    String description,
                    boolean required,
                    JsonType type,
                    @Nullable JsonElement example) {

                // A form-style query parameter whose schema follows the same createSchema rules as
                // path parameters.
                return parameter(
                    new ParameterObject(
                        null,
                        name,
                        ParameterObject.In.query,
                        description,
                        required,
                        false,
                        ParameterObject.Style.form,
                        true,
                        true,
                        createSchema(type, example)));
            }

            /**
             * Appends without checking names, so adding the same parameter twice lists it twice.
             */
            @Override
            public OpenApiOperationBuilder parameter(ParameterObject parameter) {
                parameters.add(parameter);
                return this;
            }

            @Override
            public OpenApiOperationBuilder requestBody(
                String description,
                boolean required,
                String contentType,
                JsonObject schema) {
                // Same as the five-argument form with a null example.
                return requestBody(description, required, contentType, schema, null);
            }

            @Override
            public OpenApiOperationBuilder requestBody(
                String description,
                boolean required,
                String contentType,
                JsonObject schema,
                JsonElement example) {
                // Builds a body with exactly one content-type entry; Map.of throws
                // NullPointerException for a null content type.
                return requestBody(
                    new RequestBodyObject(
                        description,
                        required,
                        Map.of(
                            contentType,
                            new MediaTypeObject(schema, example, null)
                        )));
            }

            @Override
            public OpenApiOperationBuilder requestBody(RequestBodyObject requestBody) {
                // Replaces any body set earlier; bodies are not merged.
                this.requestBody = requestBody;
                return this;
            }

            @Override
            public OpenApiOperationBuilder response(int httpStatusCode, String description) {
                // A response with no content, so a later response for the same code that has
                // content replaces it entirely, description included.
                return response(httpStatusCode, new ResponseObject(description, null));
            }

            @Override
            public OpenApiOperationBuilder response(
                    int httpStatusCode, String description, String contentType, JsonObject schema) {
                return response(httpStatusCode, new ResponseObject(
                        description, Map.of(contentType, JsonUtilities.asJsonObject("schema", schema))));
            }

            /**
             * A negative status code targets the default response; others merge into the map by
             * code. Example: response(200, "OK") then response(200, "Rows", "application/json", s)
             * leaves "Rows" with JSON content because the first had none; a further 200 with
             * "text/csv" content keeps "Rows" and holds both content types.
             */
            public OpenApiOperationBuilder response(int httpStatusCode, ResponseObject response) {
                if (httpStatusCode < 0) {
                    defaultResponse = merge(defaultResponse, response);
                } else {
                    responses.merge(httpStatusCode, response, this::merge);
                }
                return this;
            }

            /**
             * Returns right when left is absent or has no content, and left when right has no
             * content; otherwise the content maps are combined with right winning on a shared
             * content type, and left's description is kept.
             */
            private ResponseObject merge(@Nullable ResponseObject left, @NonNull ResponseObject right) {
                if (left == null || left.content() == null) return right;

                if (right.content() == null) return left;

                var contentMap = new HashMap<>(left.content());
                contentMap.putAll(right.content());
                return new ResponseObject(left.description(), contentMap);
            }
        }
    }

    /**
     * List variant of the builder: it starts as a copy of the builder that created it, blocks
     * direct handler setting, and at mount installs a FilterSortPageRouteAdapter built from the
     * item producer, field resolver, search and ignored fields, serializer and metric resolvers.
     */
    private class ListRouteMounterImpl<T> extends RouteMounterImpl implements ListRouteMounter<T> {
        final ItemListRouteHandler<T> itemProducer;

        FilterSortPageHelper.FieldResolver<T> fieldResolver;

        Function<T, JsonElement> itemSerializer;

        /**
         * Both default to empty sets and are stored as passed, without copying.
         */
        Set<String> searchFields = Collections.emptySet();
        Set<String> ignoredFields = Collections.emptySet();

        JsonObject itemSchema;

        /**
         * Passed whole to the adapter; any entry also adds a "metrics" property to the documented
         * response.
         */
        List<Function<RequestContext, Pair<String, Metric>>> metricResolvers = new ArrayList<>();

        ListRouteMounterImpl(RouteMounterImpl parent, ItemListRouteHandler<T> itemProducer) {
            super(parent);
            this.itemProducer = itemProducer;
        }

        /**
         * The real handler is installed by mount, which calls super.handler to get past this
         * override.
         */
        @Override
        public RouteMounter handler(RouteHandler handler) {
            throw new IllegalArgumentException("Cannot set a handler on a list route");
        }

        @Override
        public ListRouteMounter<T> fieldResolver(FilterSortPageHelper.FieldResolver<T> fieldResolver) {
            this.fieldResolver = fieldResolver;
            return this;
        }

        /**
         * Needs itemSerializer set first because the resolver is derived from it; deepKeys picks
         * AutomaticFieldResolver.createDeep over create.
         */
        public ListRouteMounter<T> automaticFieldResolution(boolean deepKeys) {
            if (itemSerializer == null) {
                throw new IllegalArgumentException("Item serializer must be specified before automatic field resolution can be enabled");
            }

            return fieldResolver(
                    deepKeys ? AutomaticFieldResolver.createDeep(itemSerializer) :
                               AutomaticFieldResolver.create(itemSerializer));
        }

        @Override
        public ListRouteMounter<T> itemSerializer(Function<T, JsonElement> itemSerializer) {
            this.itemSerializer = itemSerializer;
            return this;
        }

        @Override
        public ListRouteMounter<T> searchFields(@NonNull Set<String> searchFields) {
            this.searchFields = searchFields;
            return this;
        }

        public ListRouteMounter<T> ignoredFields(@NonNull Set<String> ignoredFields) {
            this.ignoredFields = ignoredFields;
            return this;
        }

        /**
         * Resolvers accumulate in call order.
         */
        public ListRouteMounter<T> metadataMetric(Function<RequestContext, Pair<String, Metric>> metricResolver) {
            metricResolvers.add(metricResolver);
            return this;
        }

        @Override
        public ListRouteMounter<T> itemSchema(JsonObject itemSchema) {
            this.itemSchema = itemSchema;
            return this;
        }

        /**
         * Adds the path parameters first, then always appends the limit, offset, sort, search and
         * filter parameters, even if the caller declared parameters with those names. The 200
         * response schema is documented only when itemSchema is set: an object with an items array
         * of that schema and a metadata object of total, matching, limit and offset numbers.
         */
        @Override
        protected void configureOpenApiOperation(OperationBuilderImpl openApiOperationBuilder) {
            super.configureOpenApiOperation(openApiOperationBuilder);
            openApiOperationBuilder.parameter(FilterSortPageRouteAdapter.LIMIT_PARAM_OBJECT);
            openApiOperationBuilder.parameter(FilterSortPageRouteAdapter.OFFSET_PARAM_OBJECT);
            openApiOperationBuilder.parameter(FilterSortPageRouteAdapter.SORTBY_PARAM_OBJECT);
            openApiOperationBuilder.parameter(FilterSortPageRouteAdapter.SEARCH_PARAM_OBJECT);
            openApiOperationBuilder.parameter(FilterSortPageRouteAdapter.FILTER_PARAM_OBJECT);

            if (itemSchema != null) {
                var responseSchema =
                    SchemaUtil.builder()
                        .type(JsonType.OBJECT)
                        .property(
                            "items",
                            schema -> schema.type(JsonType.ARRAY)
                                .items(arrayItemSchema -> arrayItemSchema.copy(itemSchema)))
                        .property(
                            "metadata",
                            schema -> schema
                                .type(JsonType.OBJECT)
                                .property(
                                    "total",
                                    s -> s.type(JsonType.NUMBER).description("The total number of items available"))
                                .property(
                                    "matching",
                                    s -> s.type(JsonType.NUMBER)
                                        .description("The number of items matching the filter and/or search criteria"))
                                .property(
                                    "limit",
                                    s -> s.type(JsonType.NUMBER)
                                        .description("The maximum number of items to return, as specified in the query parameter"))
                                .property(
                                    "offset",
                                    s -> s.type(JsonType.NUMBER)
                                        .description("The number of items to skip before starting to return items, as specified in the query parameter"))
                        );

                // With metric resolvers present, each metrics entry is documented as one of four
                // metric component schemas.
                if (!metricResolvers.isEmpty()) {
                    responseSchema.property(
                        "metrics",
                        s -> s.type(JsonType.OBJECT)
                            .additionalProperties(
                                 additionalProperties -> additionalProperties.oneOf(
                                     ref -> ref.ref("#/components/schemas/CounterMetric"),
                                     ref -> ref.ref("#/components/schemas/GaugeMetric"),
                                     ref -> ref.ref("#/components/schemas/MeterMetric"),
                                     ref -> ref.ref("#/components/schemas/TimerMetric")
                                ))
                        );
                }

                // Merged with any 200 response the caller declared: if that one had content, its
                // description is kept and content types combine; if it had none, this response
                // replaces it.
                openApiOperationBuilder.response(200,
                        "Success. Returns a list of items and related metadata.",
                        "application/json",
                        responseSchema.build());
            }
        }

        /**
         * Requires an item serializer, falls back to shallow automatic field resolution when no
         * resolver was set, installs the adapter as the handler, then runs the base validation and
         * registration, which through the override documents the list parameters.
         */
        @Override
        public void mount() {
            if (itemSerializer == null) {
                throw new IllegalArgumentException("Item serializer must be specified");
            }

            if (fieldResolver == null) {
                automaticFieldResolution(false);
                // Checked only when assertions are enabled.
                assert fieldResolver != null;
            }

            super.handler(
                new FilterSortPageRouteAdapter(
                        itemProducer,
                        fieldResolver,
                        searchFields,
                        ignoredFields,
                        itemSerializer,
                        metricResolvers
                )
            );

            super.mount();
        }
    }
}
