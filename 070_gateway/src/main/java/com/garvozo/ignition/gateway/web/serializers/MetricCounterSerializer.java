/*
 * Writes a Codahale counter as JSON with its count, a fixed type tag and any description and
 * units, and supplies the matching JSON schema.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Counter;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;

public class MetricCounterSerializer implements JsonSerializer<Counter> {

    @Override
    public JsonElement serialize(Counter counter,
                                 Type type,
                                 JsonSerializationContext jsonSerializationContext) {

        JsonObject obj = new JsonObject();
        obj.addProperty("count", counter.getCount());
        // The type tag lets clients tell metric kinds apart; it must stay equal to the schema
        // constant below.
        obj.addProperty("type", "counter");
        DescriptiveMetricSerializer.serializeDescriptiveMetric(counter, obj);
        return obj;
    }

    public static JsonObject getJsonSchema() {
        // Only count and type are required; description and units come from the shared helper as
        // optional.
        return SchemaUtil.builder()
            .property("count", JsonType.NUMBER).required()
            .property("type", schema -> schema.constant("counter")).required()
            .contribute(DescriptiveMetricSerializer::addToSchema)
            .build();
    }
}
