/*
 * Builds a tag reference location for a block in an alarm pipeline, identified by the pipeline's
 * project resource, the referencing property and the block name.
 */
package com.garvozo.ignition.alarming.pipelines.blocks;

import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.pipelines.TrackingContext;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;

import org.jetbrains.annotations.Nullable;

public class AlarmPipelineTagReferenceLocation extends TagReferenceLocation {

    /**
     * Takes the project and pipeline names from the context's pipeline path, and the block name as
     * the function; prop may be null.
     */
    public static AlarmPipelineTagReferenceLocation from(TrackingContext trackingContext, @Nullable String prop) {
        return new AlarmPipelineTagReferenceLocation(
            trackingContext.getPipelinePath().getPathComponent("project"),
            trackingContext.getPipelinePath().getPathComponent("pipeline"),
            prop,
            trackingContext.getBlockName()
        );
    }

    /**
     * Private, so instances are created only through from.
     */
    private AlarmPipelineTagReferenceLocation(
        String project,
        String resource,
        @Nullable String prop,
        @Nullable String function
    ) {
        super(
            builder(new ProjectResourceId(project, PipelineDescriptor.RESOURCE_TYPE, resource))
                .setProperty(prop)
                .setFunction(function)
        );
    }
}
