/*
 * Turns a handler that produces a whole collection into a route that narrows that collection by
 * query parameters and returns it as JSON. handle runs the wrapped handler first. It then feeds
 * limit, offset, each sortBy value, search and every remaining parameter (as a field filter) into
 * a FilterSortPageHelper builder and applies the built function to the items. Each surviving item
 * is serialized, and a metadata object adds counts, paging values and optional metrics. The
 * private helpers parse parameter names and values, and the ParameterObject constants describe the
 * same parameters for OpenAPI documentation.
 */
package com.garvozo.ignition.gateway.dataroutes;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metric;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.ParameterObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.web.serializers.ExceptionSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricCounterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricGaugeSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricMeterSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricSnapshotSerializer;
import com.garvozo.ignition.gateway.web.serializers.MetricTimerSerializer;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Facilitates writing routes that return a list of items that can be filtered, sorted, and paginated via query parameters.
 * Converts the supplied {@link ItemListRouteHandler} into a {@link RouteHandler}, using the {@link FieldResolver} to
 * handle field name lookups with filtering or sorting.
 */
public class FilterSortPageRouteAdapter<T> implements RouteHandler {

    /**
     * Used only for the optional metrics block. Hierarchy adapters make any subclass or
     * implementation of these metric types, and any Throwable, go through the matching serializer
     * rather than reflective field serialization.
     */
    private static final Gson METRIC_GSON = new GsonBuilder()
        .disableInnerClassSerialization()
        .registerTypeHierarchyAdapter(Gauge.class, new MetricGaugeSerializer())
        .registerTypeHierarchyAdapter(Counter.class, new MetricCounterSerializer())
        .registerTypeHierarchyAdapter(Meter.class, new MetricMeterSerializer())
        .registerTypeHierarchyAdapter(Timer.class, new MetricTimerSerializer())
        .registerTypeHierarchyAdapter(Snapshot.class, new MetricSnapshotSerializer())
        .registerTypeHierarchyAdapter(Throwable.class, new ExceptionSerializer())
        .create();

    /**
     * Name of the query parameter used to set the maximum number of items to return.
     */
    public static final String PARAM_LIMIT = "limit";

    /**
     * Name of the query parameter used to specify number of items to skip ("page offset").
     */
    public static final String PARAM_OFFSET = "offset";

    /**
     * Name of the query parameter used to specify a sorting directive. Usually in the form {@code asc(field)} or {@code desc(field)}.
     */
    public static final String PARAM_SORTBY = "sortBy";

    /**
     * Name of the query parameter used to set a search string.
     */
    public static final String PARAM_SEARCH = "search";

    /**
     * handle reads these names directly and the filter loop skips them, so limit=10 is never
     * treated as a filter on a field called limit.
     */
    private static final Set<String> STANDARD_PARAMS = Set.of(PARAM_LIMIT, PARAM_OFFSET, PARAM_SORTBY, PARAM_SEARCH);

    private final ItemListRouteHandler<T> handler;
    /**
     * Looks up an item's value by field name for filters, sorting and search; it is handed to a
     * new builder on every request.
     */
    private final FilterSortPageHelper.FieldResolver<T> fieldResolver;
    /**
     * Fields the search string is matched against, passed to the builder together with the
     * resolver.
     */
    private final Set<String> searchFields;
    private final Set<String> ignoredFields;
    /**
     * Turns each item left after filtering and paging into one element of the items array.
     */
    private final Function<T, JsonElement> itemSerializer;
    /**
     * Each function returns a name and a metric for the request. A null metric is left out, but a
     * non-empty list always adds a metrics object, which may be empty.
     */
    private final List<Function<RequestContext, Pair<String, Metric>>> metricResolvers;

    public FilterSortPageRouteAdapter(
        ItemListRouteHandler<T> handler,
        FilterSortPageHelper.FieldResolver<T> fieldResolver,
        Set<String> searchFields,
        Set<String> ignoredFields,
        Function<T, JsonElement> itemSerializer,
        List<Function<RequestContext, Pair<String, Metric>>> metricResolvers) {

        this.handler = handler;
        this.fieldResolver = fieldResolver;
        this.searchFields = searchFields;
        this.ignoredFields = ignoredFields;
        this.itemSerializer = itemSerializer;
        this.metricResolvers = metricResolvers;
    }

    @Override
    public Object handle(RequestContext requestContext, HttpServletResponse response) throws Exception {
        // Runs before any parameter parsing, so the wrapped handler's work happens even when a
        // filter later gets a 400 for an unknown operator.
        Collection<T> items = handler.handle(requestContext, response);
        if (items == null) {
            return null; // Response already handled by wrapped handler
        }

        HttpServletRequest request = requestContext.getRequest();

        var filterSortPage = FilterSortPageHelper.newBuilder(fieldResolver, searchFields);

        // Missing or non-integer values fall back to these defaults: -1 for limit and 0 for
        // offset.
        filterSortPage.limit(readIntParam(request, PARAM_LIMIT, -1));
        filterSortPage.offset(readIntParam(request, PARAM_OFFSET, 0));

        // Every sortBy value is applied in request order, so sortBy=asc(name)&sortBy=desc(age)
        // adds two sort directives, name first.
        var sortingValues = request.getParameterValues(PARAM_SORTBY);
        if (sortingValues != null) {
            for (String sort : sortingValues) {
                applySort(filterSortPage, sort);
            }
        }

        var search = request.getParameter(PARAM_SEARCH);
        if (search != null) {
            filterSortPage.search(search);
        }

        // iterate over all query params, check for field filters
        for (var entry : request.getParameterMap().entrySet()) {
            String paramName = entry.getKey();

            // skip registered params and ignored fields
            if (STANDARD_PARAMS.contains(paramName) || ignoredFields.contains(paramName)) continue;

            try {
                // For name=x the split gives (name, EQ) and for count[gt]=5 it gives (count, GT).
                // Only the first value of a repeated parameter is used.
                var pair = split(paramName);
                String value = entry.getValue()[0];

                filterSortPage.filter(pair.getLeft(), pair.getRight(), value);
            } catch (UnknownOperatorException ex) {
                // Unknown operators are client errors
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown operator");
                // Stops at the first unknown operator; later parameters are not examined and the
                // items are never filtered.
                return null;
            }
        }

        // Applies the configured filters, search, sorts and paging to the full collection; results
        // carries the returned page together with the counts written below.
        var results = filterSortPage.build().apply(items);
        var itemsArray = new JsonArray(results.items().size());
        results.items().forEach(item -> itemsArray.add(itemSerializer.apply(item)));

        var meta = new JsonObject();
        meta.addProperty("total", results.total());
        meta.addProperty("matching", results.matching());
        meta.addProperty("limit", results.limit());
        meta.addProperty("offset", results.offset());

        if (!metricResolvers.isEmpty()) {
            var metrics = new JsonObject();
            for (Function<RequestContext, Pair<String, Metric>> metricResolver : metricResolvers) {
                var pair = metricResolver.apply(requestContext);
                if (pair.getRight() != null) {
                    // The metric name becomes the key, so a repeated name replaces the earlier
                    // entry.
                    metrics.add(pair.getLeft(), METRIC_GSON.toJsonTree(pair.getRight()));
                }
            }
            meta.add("metrics", metrics);
        }

        // Resulting shape: {items: [...], metadata: {total, matching, limit, offset, metrics?}}.
        var object = new JsonObject();
        object.add("items", itemsArray);
        object.add("metadata", meta);

        return object;
    }

    /**
     * Splits a filter parameter name at the last '[' and ']'. The bracket form is used only when
     * ']' is the final character, the text before '[' is non-empty and the operator between the
     * brackets is non-empty; otherwise the whole name is the field with EQ. Examples: count[gt]
     * gives (count, GT), count[] and a[b]c keep the whole text with EQ, and a[b][lt] gives (a[b],
     * LT).
     */
    private Pair<String, FilterSortPageHelper.Operator> split(String param) throws UnknownOperatorException {
        int rBracket = param.lastIndexOf(']');
        int lBracket = param.lastIndexOf('[');

        // assume the whole string is the field name and we're using the "eq" operator
        String name = param;
        var op = FilterSortPageHelper.Operator.EQ;

        // if we don't find a pair of [] then we'll just assume the entire string is the field name
        if (rBracket > 0 && rBracket == param.length() - 1 && lBracket > 0 && lBracket < rBracket - 1) {
            // found a valid '['..']' pair
            name = param.substring(0, lBracket);
            String opName = param.substring(lBracket + 1, rBracket);

            try {
                // Operator names match the enum constants case-insensitively, so gte and GTE both
                // work. A name with no constant, such as count[xyz], becomes
                // UnknownOperatorException and then a 400 in handle.
                op = FilterSortPageHelper.Operator.valueOf(opName.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                throw new UnknownOperatorException();
            }
        }

        return Pair.of(name, op);
    }

    /**
     * Accepts asc(field), desc(field) or a bare field name, which sorts ascending. asc(name) drops
     * the four-character prefix and the closing parenthesis to give name, and desc(age) drops five
     * characters to give age with asc false. Text such as asc(name, with no closing parenthesis,
     * is used whole as the field name.
     */
    private void applySort(FilterSortPageHelper.Builder<T> filterSortPage, String sortString) {
        boolean asc = true;
        String fieldName;

        // check for sort function
        if (sortString.startsWith("asc(") && sortString.endsWith(")")) {
            fieldName = sortString.substring(4, sortString.length() - 1);
        } else if (sortString.startsWith("desc(") && sortString.endsWith(")")) {
            fieldName = sortString.substring(5, sortString.length() - 1);
            asc = false;
        } else {
            fieldName = sortString;
        }

        filterSortPage.sortBy(fieldName, asc);
    }

    /**
     * Returns defaultValue when the parameter is absent or when TypeUtilities.toInteger rejects it
     * with ClassCastException, so limit=abc behaves like no limit given.
     */
    private int readIntParam(HttpServletRequest request, String paramName, int defaultValue) {
        String stringValue = request.getParameter(paramName);
        if (stringValue == null) {
            return defaultValue;
        }
        try {
            return TypeUtilities.toInteger(stringValue);
        } catch (ClassCastException ignored) {
            return defaultValue; // invalid value? ignore it
        }
    }

    /**
     * A distinct subtype lets handle catch only the operator failure raised by split, while other
     * IllegalArgumentExceptions propagate.
     */
    private static class UnknownOperatorException extends IllegalArgumentException {}

    /**
     * Public OpenAPI descriptions of the query parameters that handle reads, which route
     * definitions can declare through OpenApiOperationBuilder.parameter.
     */
    public static final ParameterObject SORTBY_PARAM_OBJECT = new ParameterObject(
        null, // not using ref()
        PARAM_SORTBY,
        ParameterObject.In.query,
        """
            The name of a field to sort by. Use `asc(fieldName)` or `desc(fieldName)`
            to specify the sort direction as ascending or descending, respectively.
            """,
        false,
        false,
        ParameterObject.Style.form,
        true,
        true,
        SchemaUtil.builder().type(JsonType.STRING).example(new JsonPrimitive("asc(field1)")).build()
    );

    public static final ParameterObject LIMIT_PARAM_OBJECT = new ParameterObject(
        null,
        PARAM_LIMIT,
        ParameterObject.In.query,
        "The maximum number of items to return.",
        false,
        false,
        ParameterObject.Style.form,
        true,
        false,
        SchemaUtil.builder().type(JsonType.INTEGER).example(new JsonPrimitive(25)).build()
    );

    public static final ParameterObject OFFSET_PARAM_OBJECT = new ParameterObject(
        null,
        PARAM_OFFSET,
        ParameterObject.In.query,
        "The number of items to skip before returning results.",
        false,
        false,
        ParameterObject.Style.form,
        true,
        false,
        SchemaUtil.builder().type(JsonType.INTEGER).example(new JsonPrimitive(50)).build()
    );

    public static final ParameterObject SEARCH_PARAM_OBJECT = new ParameterObject(
        null,
        PARAM_SEARCH,
        ParameterObject.In.query,
        "A search string to filter items by. Terms separated by whitespace.",
        false,
        false,
        ParameterObject.Style.form,
        true,
        true,
        SchemaUtil.builder().type(JsonType.STRING).example(new JsonPrimitive("word")).build()
    );

    /**
     * Documents the filters as one object-valued parameter whose property names follow field[op]
     * with a listed operator. The pattern limits documented field names to letters, digits and
     * underscore, while split accepts any text before '['.
     */
    public static final ParameterObject FILTER_PARAM_OBJECT = new ParameterObject(
        null,
        "filter",
        ParameterObject.In.query,
        """
            Filter items by field name, using format like `fieldName[op]=value` where `op` is one of: \
            `eq` (equals), `ne` (not equals), `cn` (contains), `sw` (starts with), `ew` (ends with), \
            `gt` (greater than), `gte` (greater than or equal), `lt` (less than), `lte` (less than or equal), \
            `rgx` (regular expression).""",
        false,
        false,
        ParameterObject.Style.form,
        true,
        true,
        SchemaUtil.builder().type(JsonType.OBJECT)
            .propertyNames(nameSchema -> nameSchema.pattern("^[a-zA-Z0-9_]+\\[(eq|ne|cn|sw|ew|gt|gte|lt|lte|rgx)\\]$"))
            .additionalProperties(valueSchema -> valueSchema.oneOf(
                s -> s.type(JsonType.STRING),
                s -> s.type(JsonType.NUMBER),
                s -> s.type(JsonType.BOOLEAN)))
            .example(JsonUtilities.asJsonObject(
                "field1[eq]", "value",
                "field2[cn]", "word",
                "field3[gt]", 42
            ))
            .build()
    );
}
