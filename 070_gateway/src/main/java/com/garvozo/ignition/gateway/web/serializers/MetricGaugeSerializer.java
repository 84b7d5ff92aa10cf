/*
 * Writes a gauge as JSON, with a ratio-gauge branch that adds numerator and denominator, and
 * builds a schema covering both shapes through an enumerated type tag.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Gauge;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.metrics.DescriptiveRatioGauge;

import java.lang.reflect.Type;

public class MetricGaugeSerializer implements JsonSerializer<Gauge<Double>> {

    @Override
    public JsonElement serialize(Gauge gauge, Type typeOfSrc, JsonSerializationContext context) {

        JsonObject obj = new JsonObject();

        if (gauge instanceof DescriptiveRatioGauge) {
            DescriptiveRatioGauge.Ratio ratio = ((DescriptiveRatioGauge) gauge).getRatio();

            final double value = ratio.getValue();
            // A non-finite ratio, such as NaN or infinity, leaves value out, since JSON has no
            // literal for those; numerator and denominator are still written.
            if (Double.isFinite(value)) {
                obj.add("value", context.serialize(value));
            }//if

            obj.add("numerator", context.serialize(ratio.numerator));
            obj.add("denominator", context.serialize(ratio.denominator));
            obj.addProperty("type", "ratio-gauge");
        } else {
            obj.add("value", context.serialize(gauge.getValue()));
            obj.addProperty("type", "gauge");
        }//if

        // Description and units are appended after the type-specific fields in both branches.
        DescriptiveMetricSerializer.serializeDescriptiveMetric(gauge, obj);
        return obj;
    }

    public static JsonObject getJsonSchema() {
        // numerator and denominator stay optional because plain gauges never write them.
        return SchemaUtil.builder()
            .property("value", JsonType.NUMBER).required()

            .property("type", schema->schema.enumeration("gauge","ratio-gauge")).required()
            .property("numerator", JsonType.NUMBER)
            .property("denominator", JsonType.NUMBER)

            .contribute(DescriptiveMetricSerializer::addToSchema)
            .build();
    }
}
