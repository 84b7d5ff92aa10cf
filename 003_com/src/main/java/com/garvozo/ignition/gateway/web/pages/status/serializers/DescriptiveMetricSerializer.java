/*
 * Adds description and units fields to a metric's JSON object when the metric carries them; the
 * counter and meter serializers call it after writing their own fields.
 */
package com.garvozo.ignition.gateway.web.pages.status.serializers;

import com.codahale.metrics.Metric;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.metrics.DescriptiveMetric;

public class DescriptiveMetricSerializer {
    static void serializeDescriptiveMetric(Metric metric, JsonObject object) {
        // Any other metric leaves the object unchanged, so callers can pass every metric here.
        if (metric instanceof DescriptiveMetric) {
            DescriptiveMetric m = (DescriptiveMetric) metric;

            object.addProperty("description", m.getDescription());
            object.addProperty("units", m.getUnits());
        }
    }
}
