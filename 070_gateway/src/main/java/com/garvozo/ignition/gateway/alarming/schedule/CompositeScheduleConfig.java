/*
 * Names the two schedule profiles that a composite schedule combines; both are required, and the
 * annotations supply description keys and example values for the generated OpenAPI description.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.DescriptionKey;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ExampleValue;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Required;

public record CompositeScheduleConfig(
    @DescriptionKey("CompositeScheduleConfig.SubProfile1.Name")
    @ExampleValue("BasicSchedule1")
    @Required
    String schedule1,
    @DescriptionKey("CompositeScheduleConfig.SubProfile2.Name")
    @ExampleValue("BasicSchedule2")
    @Required
    String schedule2
) {
}
