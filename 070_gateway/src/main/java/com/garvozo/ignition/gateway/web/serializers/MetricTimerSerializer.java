/*
 * Writes a Codahale timer as JSON: its meter-style rates and count at top level, then a nested
 * histogram built from the timer's snapshot with the standard deviation added, the histogram
 * values in milliseconds. The schema mirrors this by copying the snapshot schema and adding stdev.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.lang.reflect.Type;

public class MetricTimerSerializer implements JsonSerializer<Timer> {
    @Override
    public JsonElement serialize(Timer timer, Type typeOfSrc, JsonSerializationContext context) {

        // This serializer takes the input of a measurement of nanoseconds from Snapshot,
        // into milliseconds. In terms of math, 10^6 nanoseconds = 1 millisecond.
        // ===> 1E6 ns = 1 ms.
        final double N_MS = 1E6;


        JsonObject obj = new JsonObject();

        // copy meter info
        obj.addProperty("oneMinuteRate", timer.getOneMinuteRate());
        obj.addProperty("fiveMinuteRate", timer.getFiveMinuteRate());
        obj.addProperty("fifteenMinuteRate", timer.getFifteenMinuteRate());
        obj.addProperty("count", timer.getCount());
        obj.addProperty("meanRate", timer.getMeanRate());

        // serialize the histogram snapshot info
        Snapshot snapshot = timer.getSnapshot();

        // Relies on the context producing a JSON object for the snapshot, as
        // MetricSnapshotSerializer does; any other element type makes this cast throw
        // ClassCastException.
        final JsonObject histogram = (JsonObject) context.serialize(snapshot);
        // Standard deviation arrives in nanoseconds, so a stdev of 2,500,000 ns is written as 2.5
        // ms.
        histogram.addProperty("stdev", snapshot.getStdDev() / N_MS);
        obj.add("histogram", histogram);
        // Set after the histogram is attached; description and units are appended last.
        obj.addProperty("type", "timer");

        DescriptiveMetricSerializer.serializeDescriptiveMetric(timer, obj);
        return obj;
    }

    /**
     * Schema for the output above; histogram reuses MetricSnapshotSerializer.SCHEMA and requires
     * stdev on top of it.
     */
    public static JsonObject getJsonSchema() {
        return SchemaUtil.builder()
            .property("oneMinuteRate", JsonType.NUMBER).required()
            .property("fiveMinuteRate", JsonType.NUMBER).required()
            .property("fifteenMinuteRate", JsonType.NUMBER).required()
            .property("count", JsonType.NUMBER).required()
            .property("meanRate", JsonType.NUMBER).required()
            .property("type", schema->schema.constant("timer")).required()

            .property("histogram", (schema) -> schema
                .copy(MetricSnapshotSerializer.SCHEMA)
                .property("stdev", JsonType.NUMBER).required()
            ).required()

            .contribute(DescriptiveMetricSerializer::addToSchema)
            .build();
    }
}
