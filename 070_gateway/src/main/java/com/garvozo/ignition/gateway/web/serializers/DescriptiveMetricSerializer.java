/*
 * Static helpers the metric serializers share to add the optional description and units, once to
 * output objects and once to their schemas.
 */
package com.garvozo.ignition.gateway.web.serializers;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.metrics.DescriptiveMetric;

public class DescriptiveMetricSerializer {

    private DescriptiveMetricSerializer() {}

    /**
     * Non-DescriptiveMetric instances get nothing added, keeping only their own fields.
     */
    static void serializeDescriptiveMetric(Metric metric, JsonObject object) {
        if (metric instanceof DescriptiveMetric descriptiveMetric) {
            object.addProperty("description", descriptiveMetric.getDescription());
            object.addProperty("units", descriptiveMetric.getUnits());
        }
    }

    public static void addToSchema(SchemaUtil.Builder builder) {
        // Left optional, since only descriptive metrics carry these.
        builder.property("description", JsonType.STRING);
        builder.property("units", JsonType.STRING);
    }
}
