/*
 * Writes a Codahale meter as JSON: the one-, five- and fifteen-minute rates, total count, mean
 * rate, a fixed type tag and any description and units, plus a schema that requires every meter
 * field.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Meter;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;

public class MetricMeterSerializer implements JsonSerializer<Meter> {

    @Override
    public JsonElement serialize(Meter meter, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        // Each getter is read separately, so the rates and count are not one atomic snapshot of
        // the meter.
        obj.addProperty("oneMinuteRate", meter.getOneMinuteRate());
        obj.addProperty("fiveMinuteRate", meter.getFiveMinuteRate());
        obj.addProperty("fifteenMinuteRate", meter.getFifteenMinuteRate());
        obj.addProperty("count", meter.getCount());
        obj.addProperty("meanRate", meter.getMeanRate());
        // This tag must match the schema constant "meter" for output to validate.
        obj.addProperty("type", "meter");
        DescriptiveMetricSerializer.serializeDescriptiveMetric(meter, obj);
        return obj;
    }


    public static JsonObject getJsonSchema() {
        // All five numeric fields and type are required; description and units are added as
        // optional.
        return SchemaUtil.builder()
            .property("oneMinuteRate", JsonType.NUMBER).required()
            .property("fiveMinuteRate", JsonType.NUMBER).required()
            .property("fifteenMinuteRate", JsonType.NUMBER).required()
            .property("count", JsonType.NUMBER).required()
            .property("meanRate", JsonType.NUMBER).required()
            .property("type", schema->schema.constant("meter")).required()
            .contribute(DescriptiveMetricSerializer::addToSchema)
            .build();
    }
}
