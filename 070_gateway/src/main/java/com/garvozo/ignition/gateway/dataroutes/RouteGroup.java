/*
 * Defines how HTTP routes are declared. newRoute(path) returns a RouteMounter builder, and callers
 * chain settings onto it: method, content types, handler or renderer, access control, permission,
 * concurrency limits, caching, gzip and OpenAPI details. They then call mount, which returns void
 * and so ends the chain. itemListHandler turns the builder into a ListRouteMounter for list
 * endpoints, which adds field resolution, search and ignored fields, item serialization, an item
 * schema and metadata metrics. addOpenApiGroup collects tags into named groups for the API
 * documentation.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.GroupObject;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public interface RouteGroup {

    String TYPE_PLAIN_TEXT        = "text/plain";
    String TYPE_JSON              = "application/json";
    String TYPE_XML               = "text/xml";
    String TYPE_TEXT_HTML         = "text/html";
    String TYPE_TEXT_CSS          = "text/css";
    String TYPE_TEXT_CSV          = "text/csv";
    String TYPE_IMG_SVG_XML       = "image/svg+xml";
    String TYPE_IMG_PNG           = "image/png";
    String TYPE_ZIP               = "application/zip";
    String TYPE_OCTET_STREAM      = "application/octet-stream";

    String PLATFORM_API_GROUP = "Ignition Platform";

    /**
     * A plain int status code, so handlers can report a request that was understood but could not
     * be processed.
     */
    int SC_UNPROCESSABLE_ENTITY = 422;

    RouteMounter newRoute(String path);

    /**
     * List.of copies the tags, so no tags gives an empty list and a null tag throws
     * NullPointerException.
     */
    default RouteGroup addOpenApiGroup(String groupName, String ...tags) {
        return addOpenApiGroup(new GroupObject(groupName, List.of(tags)));
    }

    RouteGroup addOpenApiGroup(GroupObject group);

    interface ListRouteMounter<T> extends RouteMounter {
        ListRouteMounter<T> fieldResolver(FilterSortPageHelper.FieldResolver<T> fieldResolver);

        ListRouteMounter<T> automaticFieldResolution(boolean enabled);

        ListRouteMounter<T> itemSerializer(Function<T, JsonElement> serializer);

        /**
         * Uses Gson's toJsonTree as the serializer, so each list item is turned into a JSON tree
         * by the given Gson instance.
         */
        default ListRouteMounter<T> itemSerializer(Gson gson) {
            return itemSerializer(gson::toJsonTree);
        }

        ListRouteMounter<T> searchFields(Set<String> fields);

        /**
         * Set.of rejects duplicates and nulls, so searchFields("name", "name") throws
         * IllegalArgumentException.
         */
        default ListRouteMounter<T> searchFields(String ...searchFields) {
            return searchFields(Set.of(searchFields));
        }

        ListRouteMounter<T> ignoredFields(Set<String> fields);

        /**
         * Builds the set the same way as searchFields, so duplicate or null names fail in the same
         * manner.
         */
        default ListRouteMounter<T> ignoredFields(String... ignoredFields) {
            return ignoredFields(Set.of(ignoredFields));
        }

        ListRouteMounter<T> metadataMetric(Function<RequestContext, Pair<String, Metric>> metric);

        ListRouteMounter<T> itemSchema(JsonObject schema);

        /**
         * Registers one metric function per key, and the lookup is deferred until each request. A
         * key missing from the gateway registry yields a pair with a null metric, because Map.get
         * returns null.
         */
        default ListRouteMounter<T> metadataMetrics(String ...metricKeys) {
            for (String key : metricKeys) {
                metadataMetric((request) -> Pair.of(
                    key,
                    request.getGatewayContext().getMetricRegistry().getMetrics().get(key)
                ));
            }
            // Returns this builder so the chain can continue after all keys are registered.
            return this;
        }
    }

    interface RouteMounter {
        RouteMounter method(HttpMethod method);

        RouteMounter type(String type);

        RouteMounter acceptedTypes(String... types);

        RouteMounter handler(RouteHandler handler);

        <T> ListRouteMounter<T> itemListHandler(ItemListRouteHandler<T> handler);

        RouteMounter renderer(ResponseRenderer renderer);

        RouteMounter accessControl(AccessControlStrategy strategy);

        RouteMounter requirePermission(PermissionType permissionType);

        RouteMounter concurrency(int maxConcurrency, int maxQueued);

        /**
         * The default cache key is the raw query string, with null turned into "". All query-less
         * requests therefore share one entry, while "?a=1&b=2" and "?b=2&a=1" get separate
         * entries.
         */
        default RouteMounter cache(long time, TimeUnit timeUnit) {
            return cache(time, timeUnit,
                req -> StringUtils.defaultString(req.getRequest().getQueryString(), ""));
        }

        RouteMounter cache(long time, TimeUnit timeUnit, CacheKeyGen keyGen);

        RouteMounter nocache();

        RouteMounter gzip();

        RouteMounter gzip(boolean enabled);

        RouteMounter openApi(Consumer<OpenApiOperationBuilder> customizer);

        void mount();
    }

    /**
     * Maps a request to the object used as its cache key; the default in cache(long, TimeUnit)
     * returns the query string.
     */
    @FunctionalInterface
    interface CacheKeyGen {
        Object getKey(RequestContext ctx);
    }

}
