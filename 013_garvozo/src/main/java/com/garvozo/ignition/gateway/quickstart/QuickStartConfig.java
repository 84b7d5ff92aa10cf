/*
 * Persisted Quick Start state: a finished flag plus one completion record per step, stored as a
 * singleton resource of type ignition/quickstart. META ties the record class to that type, to a
 * default config and to an OpenAPI schema whose steps example is the default step list serialized
 * with GSON.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.ResourceTypeMeta;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description;

import java.util.List;
import java.util.function.Consumer;

public record QuickStartConfig(boolean finished, List<QuickStartConfig.StepRecord> steps) {

    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "quickstart");

    /**
     * Both constants list the steps in QuickStartStep.VALUES order: all incomplete here and all
     * complete in FINISHED_CONFIG. finish compares the stored config against FINISHED_CONFIG with
     * equals.
     */
    public static final QuickStartConfig DEFAULT_CONFIG = new QuickStartConfig(
        false,
        QuickStartStep.VALUES.stream().map(step -> step.toStepRecord(false)).toList()
    );

    public static final QuickStartConfig FINISHED_CONFIG = new QuickStartConfig(
        true,
        QuickStartStep.VALUES.stream().map(step -> step.toStepRecord(true)).toList()
    );

    public static final Gson GSON = new GsonBuilder().create();

    /**
     * Static fields initialize in textual order, so this must stay below DEFAULT_CONFIG and GSON;
     * moved above them, it would read null.
     */
    private static final String STEPS_EXAMPLE = GSON.toJson(DEFAULT_CONFIG.steps());

    private static final JsonObject SCHEMA = SchemaUtil.fromType(QuickStartConfig.class, builder ->
        builder.description("Ignition Quick Start Project State Configuration")
            .property("finished", (Consumer<SchemaUtil.Builder>) finishedSchema ->
                finishedSchema.type(JsonType.BOOLEAN)
                    .description("True when the Quick Start project has been completed by the user or otherwise cancelled")
                    .example(JsonParser.parseString("false"))
            )
            .property("steps", (Consumer<SchemaUtil.Builder>) stepsSchema -> stepsSchema.type(JsonType.ARRAY)
                .description("The list of steps in the Quick Start workflow")
                .example(JsonParser.parseString(STEPS_EXAMPLE))
            )
    );

    public static final ResourceTypeMeta<QuickStartConfig> META = ResourceTypeMeta
        .newBuilder(QuickStartConfig.class)
        .resourceType(RESOURCE_TYPE)
        .singleton()
        .categoryNameKey("Resources.QuickStartConfig")
        .buildRouteDelegate(routes -> routes
            .openApiGroupName("Ignition Platform")
            .openApiTagName("quickstart")
            .configSchema(SCHEMA))
        .defaultConfig(DEFAULT_CONFIG)
        .build();

    /**
     * Marks the first step with a matching name as completed by replacing its record in place, and
     * an unknown name changes nothing. The steps list must be mutable, which lists built by
     * Stream.toList, as in the two constants above, are not.
     */
    public void setCompleted(String name) {
        for (int i = 0; i < steps.size(); i++) {
            StepRecord step = steps.get(i);
            if (step.name.equals(name)) {
                steps.set(i, new StepRecord(true, step.name));
                return;
            }
        }
    }


    public record StepRecord(
        @Description("True when the step has been completed by the user")
        boolean completed,
        @Description("The enumerated name of the step")
        String name
    ) {
        public boolean isCompleted() {
            return completed;
        }

    }
}
